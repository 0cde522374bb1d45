package com.welronix.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public class IOUtils
{
   /**
    * Gets all data in a stream as a single byte array.
    * 
    * @param in
    *           The stream to read.
    * @return A byte array containing all data in the stream.
    * @throws IOException
    */
   public static byte[] streamToByteArray(InputStream in) throws IOException
   {
      return streamToByteArray(in, null);
   }

   /**
    * Gets all data in a stream as a single byte array. More efficient than streamToByteArray((in) because this method
    * can avoid a copy of the data from the buffer to the final array if there is sufficient space in the buffer. If the
    * length array parameter is provided, it is initialized with the size of the data in the array.
    * 
    * @param in
    *           The stream to read.
    * @param length
    *           An array to store the actual length of the data in the stream
    * @return A byte array containing all data in the stream.
    * @throws IOException
    */
   public static byte[] streamToByteArray(InputStream in, int[] length) throws IOException
   {
      return streamToByteArray(in, length, 0);
   }

   /**
    * Gets all data in a stream as a single byte array. More efficient than streamToByteArray((in) because this method
    * can avoid a copy of the data from the buffer to the final array if there is sufficient space in the buffer. If the
    * length array parameter is provided, it is initialized with the size of the data in the array.
    * 
    * @param in
    *           The stream to read.
    * @param length
    *           An array to store the actual length of the data in the stream (can be null)
    * @param hint
    *           A hint to the size of the data in the stream. May be 0 if you don't know.
    * @return A byte array containing all data in the stream.
    * @throws IOException
    */
   public static byte[] streamToByteArray(InputStream in, int[] length, int hint) throws IOException
   {
      int size = 16384;
      // Without a positive hint the buffer starts at 16384 bytes.
      if (hint > 0) size = hint;
      byte[] data = new byte[size];
      int offset = 0;
      int bytesRead;
      try
      {
         while (true)
         {
            // The buffer is grown only when completely full, so the next read always has room.
            if (offset == data.length)
            {
               // Grows by half plus one, so 16384 becomes 24577 and a length of 1 still grows to
               // 2.
               int newLength = data.length * 3 / 2 + 1;
               try
               {
                  data = Arrays.copyOf(data, newLength);
               }
               catch (OutOfMemoryError e)
               {
                  // Running out of memory is reported as an IOException so callers need to handle
                  // only one failure type.
                  throw new IOException("Ran out of memory allocating " + newLength
                        + " bytes for buffer while trying to read stream", e);
               }
            }
            bytesRead = in.read(data, offset, data.length - offset);
            if (bytesRead >= 0)
            {
               offset += bytesRead;
            }
            else
            {
               break;
            }
         }
      }
      finally
      {
         // The stream is closed even when reading fails.
         in.close();
      }
      // With a length array the oversized buffer is returned as is and the caller must use
      // length[0]; without one it is trimmed to fit exactly.
      if (length != null)
      {
         length[0] = offset;
      }
      else if (offset != data.length)
      {
         byte[] newData = new byte[offset];
         System.arraycopy(data, 0, newData, 0, offset);
         data = newData;
      }
      return data;
   }
}
