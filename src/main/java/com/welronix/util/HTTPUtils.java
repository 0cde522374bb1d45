package com.welronix.util;

import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

public class HTTPUtils {

    
    /**
     * Splits a content type header into its type and charset, falling back to the default values.
     * The results array is filled as [type, charset]; only as many entries as the array holds are written.
     * @param contentType The HTTP Content-Type Header, such as "text/plain;charset=UTF-8"
     * @param defaultType The default file type, such as "text/plain"
     * @param defaultCharset The default charset, such as "UTF-8"
     * @param results The array that receives the type and charset
     */
    public static void parseHTTPContentType(String contentType, String defaultType, String defaultCharset, String[] results){
        // A null or empty results array leaves nothing to fill, so the call returns without
        // touching the content type.
        if (results == null || results.length == 0) return;
        // find where the type ends
        int typeEndIndex = contentType != null ? contentType.indexOf(';') : -1;
        if(contentType != null && typeEndIndex != -1){
            // For "text/plain;charset=UTF-8" the type becomes "text/plain"; whitespace around it
            // is kept.
            results[0] = contentType.substring(0, typeEndIndex);
        }else if(contentType != null){
            results[0] = contentType;
        }else{
            results[0] = defaultType;
        }
        
        if (results.length > 1){
            int charsetStart = contentType != null ? contentType.indexOf("charset=") : -1;
            if (contentType != null && charsetStart != -1){
                // The charset runs to the end of the header, so "a/b;charset=UTF-8;x=1" yields
                // "UTF-8;x=1".
                results[1] = contentType.substring(charsetStart + "charset=".length(), contentType.length());
            } else{
                results[1] = defaultCharset;
            }
        }
    }
    
    /**
     * Read the entire contents of the networked resource at the given URL.
     * @param url
     * @return a byte[] with the contents, or null if there's an I/O error. The stream will be closed after this call.
     */
    public static byte[] readContentsOfURL(URL url){
        byte[] urlData = null;
        try {
            InputStream urlStream = url.openStream();
            // available() is used only as a size hint; streamToByteArray closes the stream in
            // every case.
            urlData = IOUtils.streamToByteArray(urlStream, null, urlStream.available());
        } catch (IOException e) {
            Log.tagE("HTTPUtils", "Error while reading contents of URL", e);
        }
        return urlData;
    }
    
    
    /**
     * Read the entire contents of the networked resource at the given URL.
     * @param urlString
     * @return a byte[] with the contents. The stream will be closed after this call. Null will be returned if the url is malformed or there's an I/O error when reading the data.
     */
    public static byte[] readContentsOfURL(String urlString){
        byte[] urlData = null;
        try {
            // A malformed URL yields null with nothing logged, unlike the I/O error path.
            URL url = new URL(urlString);
            urlData = readContentsOfURL(url);
        } catch (MalformedURLException e) {
        }
        return urlData;
    }
    
   /**
    * Converts a map of parameters to a URL query.  
    * The map keys will be the key names, values the values.
    * @param parameters
    * @return A String with the URL query.
    */
   public static String createURLQuery(Map<String, ?> parameters){
       StringBuilder query = new StringBuilder();
       boolean first = true;
       for (Map.Entry<String, ?> param : parameters.entrySet()){
           // A null value throws a NullPointerException here; entries whose key or value is empty
           // are skipped.
           String paramValue = param.getValue().toString();
           if (param.getKey().length() > 0 && paramValue.length() > 0){
               // The separator is added only before the second and later kept entries, so skipped
               // entries leave no stray '&'.
               if (!first)
                   query.append('&');
               first = false;
               query.append(Uri.encode(param.getKey()));
               query.append('=');
               query.append(Uri.encode(paramValue.toString()));
           }
       }
       return query.toString();
   }
   
   
   /**
    * Create an URL by appending the parameters to the query part of the given URL string
    * @param parameters
    * @param urlString
    * @return A created URL or null if the urlString isn't a well formed URL
    */
   public static URL createURLByAppendingParameters(Map<String, ?> parameters, String urlString){
       StringBuilder builder = new StringBuilder(urlString);
       // An existing '?' means a query is already present, so the new parameters are joined with
       // '&'.
       if (urlString.lastIndexOf('?') == -1)
           builder.append('?');
       else
           builder.append('&');
       builder.append(HTTPUtils.createURLQuery(parameters));
       URL result = null;
       try {
           result = new URL(builder.toString());
       } catch (MalformedURLException e) {
           e.printStackTrace();
       }
       return result;
   }
}
