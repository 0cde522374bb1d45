package com.welronix.util;

public class MathUtilities {
	private static final int[] factorials = {1, 1, 2, 6, 24, 120, 720, 5040, 40320, 362880, 3628800, 39916800, 479001600};

	/**
	 * Multiplies the top factors and divides by the smaller factorial, for example binomial(5,2) =
	 * (4*5)/2 = 10. The smaller of k and n-k must be 12 or less, or the factorial lookup goes out
	 * of range, and the product can overflow int.
	 */
	public static int binomial(int n, int k) {
		int p;
		int pMax;
		if (k > (n - k)) {
			p = k + 1;
			pMax = factorial(n - k);
		} else {
			p = (n - k) + 1;
			pMax = factorial(k);
		}
		int retVal = 1;
		while (p <= n) {
			retVal *= p++;
		}
		retVal /= pMax;
		return retVal;
	}
	
	public static float convertDegreesToRadians(float degrees) {
		return (float)(degrees * Math.PI / 180);
	}

	public static float convertRadiansToDegrees(float radians) {
		return (float)(radians / Math.PI * 180);
	}

	/**
	 * Brings an angle into [-180, 180). For example, 190 becomes -170.
	 */
	public static float clampAngleDeg(float result) {
		if (result < -180f) {
			int factor = (int) Math.ceil((result + 180f) / -360);
			result = result + (factor * 360);
		} else if (result >= 180f) {
			int factor = (int) ((result + 180f) / 360);
			result = result - (factor * 360);
		}
		return result;		
	}
	
	/**
	 * Only inputs 0 through 12 are valid; 13! does not fit in an int.
	 */
	public static int factorial(int input) {
		return factorials[input];
	}

	public static boolean isPowerOfTwo(int x) {
		// Also returns true for 0.
		return ((x - 1) & x) == 0;
	}

	/**
	 * Values below 2 give 1. Smearing the high bit down gives the next power of two at or above x,
	 * for example 100 becomes 128. Inputs above 2^30 overflow.
	 */
	public static int nextPowerOfTwo(int x) {
		if(x < 2) {
			return 1;
		}

		x--;
		x |= x >> 1;
		x |= x >> 2;
		x |= x >> 4;
		x |= x >> 8;
		x |= x >> 16;

		return x + 1;
	}
		
	/**
	 * Returns the floor of the base-2 log, and 0 for any x below 2.
	 */
	public static int log2(int x) {
		int retVal = 0;
		if(x >= 2) {
			while(x != 1) {
				x >>= 1;
				retVal++;
			}
		}

		return retVal;
	}

	public static int roundDynamic(int value) {
		if (value < 0) {
			return -roundDynamic(-value);
		}
		if (value <= 10) {
			return value;
		}
		// For numbers up to 50, round to the nearest 5
		if (value <= 50) {
			return 5 * Math.round(value * 0.2f);
		}
		// for numbers between 50 and 100, round to nearest 10
		if (value <= 100) {
			return 10 * Math.round(value * 0.1f);
		}
		// For numbers > 100, pick the power of 10 one digit below the magnitude, and then recursively
		// determine the dynamic round of the quotient
		int roundTo = (int) Math.round(Math.pow(10, (int) (Math.log10(value) - 1)));
		return roundTo * roundDynamic(value / roundTo);
	}
}
