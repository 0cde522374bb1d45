package com.welronix.util;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.Locale;

/**
 * A stream class that writes its output to a file, but only to some limited size.  When the
 * limit is reached, it starts writing at the beginning of the file, overwriting existing data.
 * It can be read using a {@link CircularFileInputStream}.
 * 
 *
 */
public class CircularFileOutputStream extends OutputStream
{
    
    /**
     * The tag is followed by a 4-byte big-endian write position; together they make up
     * HEADER_SIZE.
     */
    static final byte[] HEADER_TAG = "\0\0CF".getBytes();
    static final int HEADER_SIZE = HEADER_TAG.length + 4;

    private RandomAccessFile file;
    private int maxSize;

    /**
     * Creates a new CircularFileOutputStream.  It will wrap to the beginning of the file
     * when the amount of data written reaches maxSize.
     * 
     * @param outputFile the output file
     * @param maxSize the maximum size to write to the file
     * @throws IOException if the file cannot be accessed for any reason
     */
    public CircularFileOutputStream(File outputFile, int maxSize) throws IOException
    {
        // A maxSize of 0 is accepted; every write is then truncated to nothing.
        if (maxSize < 0) {
            throw new IOException("Invalid max file size");
        }
        
        file = new RandomAccessFile(outputFile, "rw");
        this.maxSize = maxSize;
        
        // Starting past any possible length forces a fresh header unless a valid tag supplies a
        // position.
        int offset = Integer.MAX_VALUE;
        if (file.length() >= HEADER_SIZE) {
            byte[] tag = new byte[HEADER_TAG.length];
            file.read(tag);
            if (Arrays.equals(tag, HEADER_TAG)) {
                offset = file.readInt();
                // A file larger than the new limit is trimmed so old data cannot sit past the wrap
                // point.
                if (file.length() > HEADER_SIZE + maxSize) {
                    file.setLength(HEADER_SIZE + maxSize);
                }
            }
        }
        
        // A missing tag or a stored position past the end means the file is discarded and started
        // again.
        if (offset > file.length()) {
            offset = HEADER_SIZE;
            file.setLength(0);
            // If we're writing to a new or corrupted file, write the header
            file.write(HEADER_TAG);
            file.writeInt(offset);
        } else {
            // This compares against maxSize without HEADER_SIZE, so it only matches when the
            // length equals maxSize.
            if (offset == file.length() && file.length() == maxSize) {
                // If we start writing at the end of the file and it's the max size, wrap to the beginning
                offset = HEADER_SIZE;
            }
            
            file.seek(offset);
        }
    }
    
    private byte[] SINGLE_BYTE_BUFFER = new byte[] { 0 };

    @Override
    public void write(int b) throws IOException
    {
        SINGLE_BYTE_BUFFER[0] = (byte)b;
        write(SINGLE_BYTE_BUFFER, 0, 1);
    }

    @Override
    public void write(byte[] buffer) throws IOException
    {
        write(buffer, 0, buffer.length);
    }

    @Override
    public void write(byte[] buffer, int offset, int length) throws IOException
    {
        // Make sure this operation can fit; if it can't, just write the last part of the data
        if (length > maxSize) {
            offset += length - maxSize;
            length = maxSize;
        }
        
        // The int cast assumes the file position plus length stays within int range.
        int end = (int) (file.getFilePointer() + length);
        if (end > maxSize + HEADER_SIZE) {
            // Example: maxSize 100, header 8, pointer 98, length 20 gives end 118; 10 bytes go at
            // the end and 10 wrap to the start.
            int writeAtStart = end - maxSize - HEADER_SIZE;
            int writeAtEnd = length - writeAtStart;
            if (writeAtStart < 0 || writeAtEnd < 0) {
                throw new IOException(String.format(Locale.US, "Trying to write %d bytes out of %d at offset %d, but offsets are incorrect: File pointer: %d; proposed end: %d; max size: %d; write at start: %d; write at end: %d", length, buffer.length, offset, file.getFilePointer(), end, maxSize, writeAtStart, writeAtEnd));
            }
            file.write(buffer, offset, writeAtEnd); 
            // The header is updated after each write so a reader opened later finds the current
            // position.
            file.seek(HEADER_TAG.length);
            file.writeInt(HEADER_SIZE + writeAtStart);
            file.write(buffer, offset + writeAtEnd, writeAtStart);
        } else {
            file.write(buffer, offset, length);
            int pos = (int) file.getFilePointer();
            file.seek(HEADER_TAG.length);
            file.writeInt(pos);
            file.seek(pos);
        }
    }
    
    @Override
    public void close() throws IOException
    {
        file.close();
    }
}
