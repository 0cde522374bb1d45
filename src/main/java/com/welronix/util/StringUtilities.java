/*
 * String helpers for left padding and for joining a list.
 */
package com.welronix.util;

import java.util.List;

public class StringUtilities {
	/**
	 * Strings already at least length long come back unchanged and are never truncated. For
	 * example, leftPad("7", 3, '0') gives "007".
	 */
	public static String leftPad(String s, int length, char padChar)
	{
		if (s.length() < length)
		{
			StringBuilder b = new StringBuilder(length);
			int padCharNeeded = length - s.length();
			for (int i = 0; i < padCharNeeded; i++) {
				b.append(padChar);
			}
			return b.append(s).toString();
		}
		return s;
	}
	
	public static String componentsJoinedByString(List<String> components, String joinString)
	{
		StringBuffer buffer = new StringBuffer();
		int count = components.size();
		for(int i = 0; i < count; i++)
		{
			buffer.append(components.get(i));
			// The separator goes only between items, so an empty list gives "".
			if(i+1 < count)
				buffer.append(joinString);
		}
		return buffer.toString();
	}
}
