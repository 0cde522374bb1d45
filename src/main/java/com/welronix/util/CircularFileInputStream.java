package com.welronix.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.Arrays;

/**
 * An InputStream that reads from a CircularFileOutputStream.  Due to the nature of
 * CircularFileOutputStream, this class doesn't guarantee any way to read the whole thing
 * if the data has wrapped, because some of it might be overwritten.
 *
 */
public class CircularFileInputStream extends InputStream
{

    private RandomAccessFile file;
    private int length;
    private int remaining;

    /**
     * Creates a new CircularFileInputStream, reading from the specified file.  If the file
     * could not be read for any reason, or it was not in the format used by CircularFileOutputStream,
     * or the format is not understood, an IOException is thrown.
     */
    public CircularFileInputStream(File inputFile) throws IOException
    {
        // The file is opened read-only, so reading never changes the writer's header or data.
        file = new RandomAccessFile(inputFile, "r");
        if (inputFile.length() < CircularFileOutputStream.HEADER_SIZE) {
            throw new IOException("File was not parsable as circular.");
        }
        final byte[] tag = new byte[CircularFileOutputStream.HEADER_TAG.length];
        file.read(tag);
        if (!Arrays.equals(tag, CircularFileOutputStream.HEADER_TAG)) {
            throw new IOException("File was not parsable as circular.");
        }
        // The header stores the writer's next write position, which marks the oldest data once
        // wrapped; reading starts there.
        int offset = file.readInt();
        // A stored position at or past the end of the file has nothing after it, so reading starts
        // at the first data byte.
        if (offset >= file.length()) {
            offset = CircularFileOutputStream.HEADER_SIZE;
        }
        
        file.seek(offset);
        // Every data byte past the header is counted once, whether or not the data has wrapped.
        length = (int) (file.length() - CircularFileOutputStream.HEADER_SIZE);
        remaining = length;
    }
    
    /**
     * Returns the total number of bytes in the file.  This value will never change.
     */
    public int size() throws IOException
    {
        return length;
    }
    
    /**
     * Returns the number of bytes remaining to be read; the file has no known bytes past this number.
     * If the data has wrapped, more data may be available, but it can't be guaranteed, since the
     * data may have been overwritten by the time this method is called.
     */
    public int getRemaining()
    {
        return remaining;
    }
    
    private byte[] SINGLE_BYTE_BUFFER = new byte[] { 0 };
    
    @Override
    public long skip(long n) throws IOException
    {
        long skipped = 0;
        while (n > 0) {
            int skip = (int)Math.min(Integer.MAX_VALUE, n);
            // A null buffer makes read skip bytes, so skipping also wraps past the end of the
            // file.
            skip = read(null, 0, skip);
            // Stops once read returns -1 because every byte has been consumed.
            if (skip < 0) {
                break;
            } else {
                n -= skip;
                skipped += skip;
            }
        }
        return skipped;
    }
    
    @Override
    public int available() 
    {
        return remaining;
    }
    
    @Override
    public int read(byte[] buffer) throws IOException
    {
        return read(buffer, 0, buffer.length);
    }
    
    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException
    {
        int result = -1;
        if (remaining > 0) {
            result = 0;
            while (length > 0 && remaining > 0) {
                int count;
                if (buffer == null) {
                    count = file.skipBytes(Math.min(length, remaining));
                } else {
                    count = file.read(buffer, offset, Math.min(length, remaining));
                }
                length -= count;
                remaining -= count;
                offset += count;
                result += count;
                // Reaching the physical end of the file wraps back to just after the header,
                // continuing the ring.
                if (file.length() == file.getFilePointer()) {
                    file.seek(CircularFileOutputStream.HEADER_SIZE);
                }
            }
        }
        return result;
    }
    
    @Override
    public int read() throws IOException
    {
        int result = -1;
        // The shared one-byte buffer makes this method unsafe to call from several threads at
        // once.
        if (remaining > 0 && read(SINGLE_BYTE_BUFFER, 0, 1) > 0) {
            result = SINGLE_BYTE_BUFFER[0] & 0xFF;
        }
        return result;
    }
    
    @Override
    public void close() throws IOException
    {
        file.close();
    }

}
