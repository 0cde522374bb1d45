package com.welronix.util;

import java.math.BigInteger;
import java.nio.ByteBuffer;

/**
 * A single class to handle various conversion utilities for the specific types.
 */
public class NumberUtil {
  
  /**
   * For making a long from an int, but taking into account that the int being passed in might be an unsigned int in a signed variable. This makes sure
   * that the value you end up is unsigned too.
   * @param intValue The int you want to convert to a long.
   * @return A long that has the same bit structure as the given int.
   */
  public static long getUnsignedInt(int intValue) {
    // The long mask keeps the sign bit from spreading, so -1 becomes 4294967295 rather than -1.
    return intValue & 0x00000000ffffffffL;
  }
  
  /**
   * Reads the 64 bits as unsigned, so -1L gives 2^64 - 1 (18446744073709551615).
   */
  public static BigInteger getPositiveBigInteger(long longValue) {
      byte bytes[] = ByteBuffer.allocate(8).putLong(longValue).array();
      // Signum 1 makes the big-endian bytes a magnitude, so the result is never negative.
      return new BigInteger(1, bytes);
  }
  
}
