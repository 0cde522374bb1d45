/*
 * Reads big-endian primitives like DataInputStream, but routes every byte through
 * InputStreamWrapper, which can fence off a segment of known length. Reads that would pass the
 * segment's end throw SegmentException, and ending a segment early skips the rest. Calls run
 * beginSegment, reads, then endSegment or skipToEndOfSegment, with one segment open at a time.
 * Unsigned int and long reads and a five-byte timestamp format are added on top.
 */
package com.welronix.util;

import com.welronix.system.time.Timestamp;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;

public class ExtendedDataInputStream extends DataInputStream {

    public ExtendedDataInputStream(InputStream in) {
        super(in);
        // Replaces the in field that DataInputStream reads from, so every inherited read is
        // counted against the current segment.
        this.in = new InputStreamWrapper(in);
    }
    
    public BigInteger readUnsignedLong() throws IOException {
        return NumberUtil.getPositiveBigInteger(readLong());
    }
    
    public long readUnsignedInt() throws IOException {
        return NumberUtil.getUnsignedInt(readInt());
    }
    
    /**
     * Reads four bytes of unsigned seconds and one type byte. Types 1 to 4 select TimestampType
     * values 0 to 3, and seconds become milliseconds: 90 with type 2 gives 90000 ms of the second
     * type. Any other type byte gives null, but all five bytes are still consumed.
     */
    public Timestamp readTimestamp() throws IOException {
        Timestamp result = null;
        long seconds = readUnsignedInt();
        int timeType = readByte();
        if (timeType > 0 && timeType <= 4) {
            timeType--;
            result = new Timestamp(seconds * 1000l, Timestamp.TimestampType.values()[timeType]);
        }
        return result;
    }
    
    public void beginSegment(int segmentLength) {
        ((InputStreamWrapper)in).beginSegment(segmentLength);
    }
    
    public void endSegment() throws SegmentException, IOException {
        ((InputStreamWrapper)in).endSegment(true);
    }
    
    public void skipToEndOfSegment() throws SegmentException, IOException {
        ((InputStreamWrapper)in).skipToEndOfSegment();
    }
    
    public int getSegmentLengthRemaining() {
        return ((InputStreamWrapper)in).getSegmentLengthRemaining();
    }
    
    /**
     * A wrapper around any input stream to give additional segment-oriented
     * functionality.
     */
    public class InputStreamWrapper extends FilterInputStream {

        /**
         * Both counters are -1 whenever no segment is active.
         */
        private int segmentLength = -1;
        private int segmentLengthRemaining = -1;
        private boolean segmented = false;
        
        public InputStreamWrapper(InputStream in) {
            super(in);
        }

        @Override
        public int read() throws IOException {
            // One byte must remain in the segment before the stream is touched; end of stream is
            // not counted.
            if(segmented) {
                checkRemainingLength(1);
            }

            int readValue;
            readValue = super.read();
            
            if(segmented && readValue != -1) {
                segmentLengthRemaining--;
            }
            
            return readValue;
        }

        @Override
        public int read(byte[] buf, int offset, int length) throws IOException {
            // The full requested length must fit even if the stream would return fewer bytes: with
            // 6 left in the segment, asking for 8 throws.
            if(segmented) {
                checkRemainingLength(length);
            }

            int readValue;
            readValue = super.read(buf, offset, length);
            
            if(segmented) 
                segmentLengthRemaining -= readValue;
            
            return readValue;
        }
        
        /**
         * On overflow the segment is closed non-strictly before throwing, so the stream is left
         * unsegmented and a new beginSegment is allowed.
         */
        private void checkRemainingLength(int readLength) throws IOException {
            if(segmentLengthRemaining - readLength < 0) {
                endSegment(false);
                throw new SegmentException("The end of the segment has been overflowed.");
            }
        }
        
        /**
         * Returns the underlying input stream.
         */
        public InputStream release() {
            return in;
        }
        
        public int getSegmentLength() {
            return segmentLength;
        }
        
        public int getSegmentLengthRemaining() {
            return segmentLengthRemaining;
        }
        
        public void beginSegment(int length) throws SegmentException {
            if(segmented) {
                throw new SegmentException("A segment has already been set.");
            }
            
            segmentLength = length;
            segmentLengthRemaining = segmentLength;
            
            segmented = true;
        }
        
        /**
         * Strict mode throws when no segment is open, or after skipping any bytes left unread. The
         * finally block clears the segment even when skipping throws, so a failed end never leaves
         * a stale segment.
         */
        public void endSegment(boolean strict) throws SegmentException, IOException {
            if(!segmented) {
                if(strict)
                    throw new SegmentException("No segment has been set.");
                else
                    return;
            }
            
            try {
                if(segmentLengthRemaining > 0) {
                    skipToEndOfSegment();
                    
                    if(strict)
                        throw new SegmentException("End of segment had not been reached. Skipped to end.");
                }
            } finally {
                segmentLength = -1;
                segmentLengthRemaining = -1;
                
                segmented = false;
            }
        }
        
        /**
         * skip is not overridden, so counting is done here by hand. When skip makes no progress,
         * one byte is read directly to tell a stall from end of stream, which raises EOFException
         * while bytes are still owed.
         */
        public void skipToEndOfSegment() throws SegmentException, IOException {
            if(!segmented)
                throw new SegmentException("No segment has been set.");
            while(segmentLengthRemaining > 0) {
                long skipped = skip(segmentLengthRemaining);
                if(skipped <= 0) {
                    if(super.read() == -1)
                        throw new EOFException("End of stream reached before end of segment.");
                    skipped = 1;
                }
                segmentLengthRemaining -= (int)skipped;
            }
            segmentLengthRemaining = 0;
        }
        
    }
}
