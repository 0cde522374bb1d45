/*
 * Looks up text and text lists in the "messages" string table, which is loaded once when the class
 * initializes. Missing entries fall back to the key itself.
 */
package com.welronix.pbachallenge;

import com.welronix.system.StringFetcher;

import java.util.Collections;
import java.util.List;

public class Strings
{
	private static final StringFetcher messages;
    
    static
    {
        messages = StringFetcher.getStringFetcher("messages");
    }

	public static String getString(String key)
	{
		String ret = messages.getString(key);
		return ret != null ? ret : key;
	}
	
	public static List<String> getStringArray(String key)
	{
		List<String> ret = messages.getStringList(key);
		// A missing list becomes an immutable one-element list holding the key.
		return ret != null ? ret : Collections.singletonList(key);
	}
}
