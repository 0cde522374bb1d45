/*
 * Extends DataOutputStream so that written bytes can be held back in a segment buffer and sent on
 * later as one block. The constructor swaps the stream's inner target for a private wrapper, so
 * every write, including the typed ones inherited from DataOutputStream, passes through it.
 * Between beginSegment and endSegment the wrapper appends bytes to a growable array instead of
 * forwarding them, and writeSegment then copies that array to the real stream. A positive
 * maxSegmentLength caps a segment, and beginning a segment twice or ending one never begun throws
 * SegmentException.
 */
package com.welronix.util;

import com.welronix.system.time.Timestamp;

import java.io.DataOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;

/**
 * DataOutputStream with support for buffered segments.
 * 
 */
public class ExtendedDataOutputStream extends DataOutputStream
{
   /**
    * Zero or negative means segments have no length limit, as checked in checkBufferLength.
    */
   private int maxSegmentLength;
   
   public ExtendedDataOutputStream(OutputStream out)
   {
      this(out, 0);
   }
   
   public ExtendedDataOutputStream(OutputStream out, int maxSegmentLength)
   {
      super(out);
      // Replacing the inherited out field after super(out) sends all writes through the wrapper,
      // and the casts in the segment methods rely on this.
      this.out = new OutputStreamWrapper(this.out);
      this.maxSegmentLength = maxSegmentLength;
   }
   
   public void writeUnsignedLong(BigInteger value) throws IOException
   {
      // Only the low 64 bits are written, so a value above Long.MAX_VALUE comes out as the same
      // eight bytes as a negative long.
      writeLong(value.longValue());
   }
   
   public void writeUnsignedInt(long value) throws IOException
   {
      // The cast keeps the low 32 bits; for example 4294967295 becomes -1 and is written as four
      // 0xFF bytes.
      writeInt((int) value);
   }
   
   public void writeTimestamp(Timestamp timestamp) throws IOException
   {
      // Milliseconds are cut to whole seconds, and the time type is written as its ordinal plus
      // one so that 0 can mark a null timestamp, which writes five zero bytes.
      if (timestamp != null)
      {
         writeUnsignedInt(timestamp.getTimestamp() / 1000);
         writeByte(timestamp.getTimeType().ordinal() + 1);
      }
      else
      {
         writeUnsignedInt(0);
         writeByte(0);
      }
   }
   
   public void beginSegment()
   {
      ((OutputStreamWrapper) out).beginSegment();
   }
   
   public void endSegment()
   {
      ((OutputStreamWrapper) out).endSegment();
   }
   
   public int getSegmentLength()
   {
      return ((OutputStreamWrapper) out).getSegmentLength();
   }
   
   /**
    * Writes nothing for an empty segment; the length is reset only by beginSegment, so calling
    * this again writes the same bytes again.
    */
   public void writeSegment() throws IOException
   {
      ((OutputStreamWrapper) out).writeSegment();
   }
   
   private class OutputStreamWrapper extends FilterOutputStream
   {
      private boolean segmented = false;
      private byte[] segmentBuffer;
      private int segmentLength;
      
      public OutputStreamWrapper(OutputStream out)
      {
         super(out);
      }
      
      @Override
      public void write(int data) throws IOException
      {
         if (segmented)
         {
            checkBufferLength(1);
            segmentBuffer[segmentLength] = (byte) data;
            segmentLength++;
         }
         else
         {
            super.write(data);
         }
      }
      
      @Override
      public void write(byte[] buffer, int offset, int length) throws IOException
      {
         if (segmented)
         {
            checkBufferLength(length);
            System.arraycopy(buffer, offset, segmentBuffer, segmentLength, length);
            segmentLength += length;
         }
         else
         {
            super.write(buffer, offset, length);
         }
      }
      
      /**
       * When the limit would be passed, the segment is ended first so later writes go straight
       * through, and the bytes of this write are not stored; the first buffer holds at least 1000
       * bytes.
       */
      private void checkBufferLength(int additional) throws IOException
      {
         if (maxSegmentLength > 0 && (segmentLength + additional) > maxSegmentLength)
         {
            endSegment();
            throw new SegmentException("The max length of the segment has been exceeded.");
         }

         if (segmentBuffer == null)
         {
            segmentBuffer = new byte[Math.max(additional, 1000)];
         }
         else if ((segmentLength + additional) > segmentBuffer.length)
         {
            grow(segmentLength + additional);
         }
      }

      private void grow(int minimumCapacity)
      {
         // overflow-conscious code
         int newCapacity = segmentBuffer.length << 1;
         // Doubling is used unless the request is larger; for example a 1000-byte buffer asked for
         // 2500 bytes grows to 2500, not 2000.
         if (newCapacity - minimumCapacity < 0)
            newCapacity = minimumCapacity;
         // A negative capacity means the doubling overflowed; a negative minimum means the needed
         // size itself overflowed.
         if (newCapacity < 0)
         {
            if (minimumCapacity < 0) // overflow
               throw new OutOfMemoryError();
            newCapacity = Integer.MAX_VALUE;
         }
         byte[] newBuffer = new byte[newCapacity];
         if (segmentLength > 0)
         {
            System.arraycopy(segmentBuffer, 0, newBuffer, 0, segmentLength);
         }
         segmentBuffer = newBuffer;
      }
      
      public int getSegmentLength()
      {
         return segmentLength;
      }

      public void beginSegment()
      {
         if (segmented)
         {
            throw new SegmentException("Already segmented");
         }
         
         // Starting a segment drops any bytes still buffered from the previous one, while the
         // array is kept for reuse.
         segmentLength = 0;
         segmented = true;
      }
      
      public void endSegment()
      {
         if (!segmented)
         {
            throw new SegmentException("Not segmented during endSegment call.");
         }
         segmented = false;
      }
      
      public void writeSegment() throws IOException
      {
         if (segmentLength > 0)
         {
            out.write(segmentBuffer, 0, segmentLength);
         }
      }
      
   }
}
