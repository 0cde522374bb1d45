/*
 * Reads the DataInput primitives from a wrapped stream with the least significant byte first. Each
 * fixed-size read fills the shared eight-byte buffer through readForSure, which loops until all
 * bytes arrive or throws EOFException, and then builds the value from that buffer. readUTF8 reads
 * a zero-terminated string rather than a length-prefixed one, and readLine and readUTF throw
 * UnsupportedOperationException.
 */
package com.welronix.util;

import java.io.DataInput;
import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Basically, this is a DataInputStream that is little endian.
 */
public class LittleEndianDataInputStream extends FilterInputStream implements DataInput
{
   /**
    * Scratch space for one primitive; eight bytes fit the widest, a long or double.
    */
   private byte[] buffer = new byte[8];
   public LittleEndianDataInputStream(InputStream is)
   {
      super(is);
   }
   
   public boolean readBoolean() throws IOException
   {
      readForSure(1);
      return buffer[0] != 0;
   }
   
   public byte readByte() throws IOException
   {
      readForSure(1);
      return buffer[0];
   }
   
   public char readChar() throws IOException
   {
      readForSure(2);
      // buffer[1] is left signed, but the char cast keeps only the low 16 bits, dropping the sign
      // extension; bytes 0x34 0x12 give 0x1234.
      return (char)( (buffer[1] << 8) | (buffer[0] & 0xff) );
   }
   
   public double readDouble() throws IOException
   {
      long data = readLong();
      return Double.longBitsToDouble(data);
   }
   
   public float readFloat() throws IOException
   {
      int data = readInt();
      return Float.intBitsToFloat(data);
   }
   
   public int readInt() throws IOException
   {
      readForSure(4);
      // Each byte is masked so that sign extension cannot spill into higher bits; bytes 01 00 00
      // 80 give 0x80000001.
      return ( (buffer[3] & 0xff) << 24) |
      ( (buffer[2] & 0xff) << 16) |
      ( (buffer[1] & 0xff) << 8) |
      (buffer[0] & 0xff);
   }
   
   public long readLong() throws IOException
   {
      readForSure(8);
      return ( (long)(buffer[7] & 0xff) << 56) |
      ( (long)(buffer[6] & 0xff) << 48) |
      ( (long)(buffer[5] & 0xff) << 40) |
      ( (long)(buffer[4] & 0xff) << 32) |
      ( (long)(buffer[3] & 0xff) << 24) | 
      ( (long)(buffer[2] & 0xff) << 16) | 
      ( (long)(buffer[1] & 0xff) << 8 ) | 
      ( (long)(buffer[0] & 0xff) );
   }
   
   public short readShort() throws IOException
   {
      readForSure(2);
      return (short)((buffer[1] << 8) | (buffer[0] & 0xff) );
   }
   
   public int readUnsignedByte() throws IOException
   {
      readForSure(1);
      return buffer[0] & 0xff;
   }
   
   public int readUnsignedShort() throws IOException
   {
      readForSure(2);
      return ( (buffer[1] & 0xff) << 8 ) | (buffer[0] & 0xff);
   }
   
   // Reads a zero-terminated UTF-8 string.
   public String readUTF8() throws IOException 
   {
      // Begins in the shared eight-byte buffer and moves to a doubled copy when full, so the
      // shared buffer itself is never enlarged.
      byte[] buf = buffer;
      int buflen = 0;
      int c;

      do
      {
         c = in.read();
         // A zero byte ends the string, and end of stream (-1) ends it too without an error;
         // neither is stored.
         if (c > 0)
         {
            if (buflen >= buf.length)
            {
               byte[] grown = new byte[buf.length * 2];
               System.arraycopy(buf, 0, grown, 0, buf.length);
               buf = grown;
            }
            buf[buflen++] = (byte) c;
         }
      } while (c > 0);
      // Only the gathered bytes are decoded, so a string whose first byte is the terminator yields
      // an empty string.
      return new String(buf, 0, buflen, "UTF-8");
   }
   
   private final void readForSure(int nBytes) throws IOException
   {
      readForSure(buffer, 0, nBytes);
   }

   private final void readForSure(byte[] target, int offset, int nBytes) throws IOException
   {
      int nBytesRead = 0;
      while (nBytesRead < nBytes)
      {
         // read may return fewer bytes than asked, so the loop carries on from where the last call
         // stopped.
         int val = in.read(target, offset + nBytesRead, nBytes - nBytesRead);
         if (val < 0)
         {
            throw new EOFException("End of file reached: trying for "+nBytes+" bytes, but only "+nBytesRead+" bytes remained in the file.");
         }
         
         nBytesRead += val;
      }
   }

   public void readFully(byte[] buf) throws IOException
   {
      readForSure(buf, 0, buf.length);
   }

   public void readFully(byte[] buf, int off, int len) throws IOException
   {
      readForSure(buf, off, len);
   }

   public String readLine() throws IOException
   {
      throw new UnsupportedOperationException();
   }

   public String readUTF() throws IOException
   {
      throw new UnsupportedOperationException();
   }

   public int skipBytes(int n) throws IOException
   {
      // skip may skip fewer than n bytes, none at end of stream, and the count actually skipped is
      // what is returned.
      return (int)super.skip(n);
   }
}
