package com.welronix.util;

import android.content.Context;

import com.welronix.system.saving.Store;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * <p>
 * IssueDebug is a convenient way to log information about a particular subsystem or feature. IssueDebug
 * keeps up to maxBytes (set during setup) of log records in a circular file.
 * To begin using IssueDebug, you call {@link #setupIssueDebug(String, int)} with a name and
 * maxBytes for the debugging information. Once you've set up IssueDebug for use in your subsystem, your
 * code can add records with the {@link #log(String)} method. The log method will also generate a timestamp
 * and format your record as follows:
 * </p>
 * <blockquote>1970-01-01 00:05:00 UTC Your record text<br>
 * </blockquote>
 * <p>
 * IssueDebug creates one record for every call of {@link #log(String)}. Multiline records should be avoided
 * so that it's easier to parse later. Records can be retrieved in their entirety using the {@link #getContents()}
 * method.
 * </p>
 * <p>
 * Here's an example of how to use IssueDebug. We have two functions, one to initialize debugging, and another
 * to log records.
 * 
 * <pre>
 * IssueDebug setupDebug()
 * {
 *    return IssueDebug.setupIssueDebug("SpecialFeature", 4096);
 * }
 * 
 * void handleRecord(String text)
 * {
 *    IssueDebug.getIssueDebug(&quot;SpecialFeature&quot;).log(text);
 * }
 * </pre>
 * 
 * </p>
 * <p>
 * If you need to free up the resources used by IssueDebug, call {@link #cleanUp()}.
 * When using IssueDebug to debug a specific problem, you should take care to only {@link #log(String)} records
 * when absolutely necessary to avoid overusing disk space.
 * </p>
 * 
 */
public class IssueDebug
{
   private static final String FILENAME_PREFIX = "issueDebug";
   /**
    * Each issue name maps to its own file, and every file shares the prefix that resetForUnitTests
    * matches.
    */
   private static final String FILENAME_FORMAT = FILENAME_PREFIX + "_%s.gz";
   
   /** The maxBytes used by {@link #log(String, String)}. */
   private static final int DEFAULT_MAX_BYTES = 102800;

   /**
    * Access is guarded by the class lock held by the synchronized static methods.
    */
   private static Map<String, IssueDebug> debugsByIssue = new HashMap<String, IssueDebug>();

   /**
    * Enables debugging for a named issue or subsystem. If you call this more than once with the same name, the
    * existing IssueDebug object will be returned. This method is synchronized so that multiple calls will return the
    * same IssueDebug object.
    * 
    * @return The IssueDebug object that was already set up or that was created.
    */
   public static synchronized IssueDebug setupIssueDebug(String name, int maxBytes)
   {
      IssueDebug d = debugsByIssue.get(name);
      // If the name already exists, the earlier maxBytes is kept and the new one is ignored.
      if (d == null)
      {
         d = new IssueDebug(name, maxBytes);
         debugsByIssue.put(name, d);
      }

      return d;
   }

   /**
    * Releases any resources allocated when IssueDebug was set up. This does not disable IssueDebug, subsequent calls
    * to {@link #getIssueDebug(String)} will return the same object.
    */
   public static synchronized void cleanUp()
   {
      // The objects stay registered; each one reopens its stream on the next log call.
      for (IssueDebug d : debugsByIssue.values())
      {
         d.close();
      }
   }

   /**
    * Gets the IssueDebug object for the issue or subsystem with the given name. Most callers will store the returned
    * value so that they don't need to call this each time. This method is synchronized like
    * {@link #setupIssueDebug(String, int)} so that callers can't get a partially initialized object.
    * 
    * @return The IssueDebug object for the requested issue, or null if IssueDebug wasn't set up for that name.
    */
   public static synchronized IssueDebug getIssueDebug(String name)
   {
      return debugsByIssue.get(name);
   }

   private String issueName;
   private int maxBytes;
   private File file;
   private CircularFileOutputStream outputStream;

   private IssueDebug(String name, int maxBytes)
   {
      this.issueName = name;
      this.maxBytes = maxBytes;

      // The file is only located here; it is not opened until the first log call.
      file = Store.getFile(String.format(FILENAME_FORMAT, name), Store.StoreLocationType.APPLICATION);
   }

   /**
    * Logs the given text with a timestamp. If IssueDebug wasn't set up for the given name yet, it is set up
    * with the default maxBytes.
    * 
    * @param issueDebugName
    *           The name of the issue or subsystem.
    * @param text
    *           The text to log.
    */
   public static void log(String issueDebugName, String text)
   {
      IssueDebug debug = IssueDebug.setupIssueDebug(issueDebugName, DEFAULT_MAX_BYTES);
      debug.log(text);
   }
   
   /**
    * Logs the given text with a timestamp.
    * 
    * @param text
    *           The text to log.
    */
   public synchronized void log(String text)
   {
      // Each record is one line ending in CRLF: the date, time and time zone, then the text.
      // Encoding uses the platform default charset.
      byte[] bytes = String.format("%1$tF %1$tT %1$tZ %2$s\r\n", new Date(), text).getBytes();

      try
      {
         if (outputStream == null)
         {
            // The stream is opened lazily, after any close, so a record logged later goes on in
            // the same circular file.
            outputStream = new CircularFileOutputStream(file, maxBytes);
         }
         outputStream.write(bytes);
      }
      catch (IOException exc)
      {
         Log.e("Error logging to IssueDebug " + issueName, exc);
      }
   }

   /**
    * Closes the output stream for this IssueDebug object. This is called from
    * {@link #cleanUp()}.
    */
   public synchronized void close()
   {
      // The stream is only opened on the first log call, so outputStream may be null.
      if (outputStream != null)
      {
         try
         {
            outputStream.close();

         }
         catch (IOException exc)
         {
            Log.e("Error closing outputStream for " + issueName, exc);
         }
         outputStream = null;
      }
   }

   public String getIssueName()
   {
      return issueName;
   }

   /**
    * Returns all the recorded data for this IssueDebug object. After calling this, the {@link #log(String)} method can
    * still be used to add more records.
    * 
    * @return The recorded text, trimmed.
    */
   public synchronized String getContents() throws IOException
   {
      // The write stream is closed first so every record is on disk before reading; the next log
      // reopens it.
      close();
      CircularFileInputStream stream = new CircularFileInputStream(file);
      try
      {
         // At most maxBytes are read with a single read call; trim removes the unused zero
         // padding.
         byte[] bytes = new byte[maxBytes];
         stream.read(bytes);
         
         return new String(bytes).trim();
      }
      finally
      {
         stream.close();
      }
   }

   public static void resetForUnitTests(Context context)
   {
      for (String fn : context.fileList())
      {
         // Deletes every file with the shared prefix, whatever the issue name.
         if (fn.startsWith(FILENAME_PREFIX))
            context.deleteFile(fn);
      }
   }
}
