package com.welronix.pbachallenge.util;

import com.welronix.util.Dictionary;

public class ShareContext {
	
	private String[] substitutions;
	/**
	 * The strings are used as String.format arguments, in the order given. The varargs array is
	 * kept, not copied.
	 */
	public ShareContext(String... contextStrings) {
		substitutions = contextStrings;
	}
	

	/**
	 * Return a string formatted with the internal context strings.
	 * The getFormattedString will look for a substring in text by combining the key with a 1-indexed number.
	 * First check the key itself, then key2, key3, etc. We will stop concatenating text when we hit the
	 * first key not found in text.
	 * Defaults to defaultText if it returns the empty string
	 */
	public String getFormattedString(Dictionary text, String textKey, String defaultText ) {
		StringBuilder sb = new StringBuilder();
		int count = 1;
		String specificText;
		// Keys are tried as textKey, textKey2, textKey3 and so on. The loop stops at the first
		// missing one, so a gap ends the text early: if key3 is absent, key4 is never read. A null
		// dictionary yields no text.
		do {
			String specificKey = textKey;
			if (count > 1) {
				specificKey = specificKey + count;
			}
			specificText = text == null ? null : text.getString(specificKey);
			if (specificText != null) {
				sb.append(specificText);
			}
			count++;
		} while (specificText != null);
		
		String finalText = sb.toString();
		if (finalText.length() == 0) {
			finalText = defaultText;
		}
		// A format failure, such as a missing argument or a bad pattern, is swallowed and the
		// unformatted text is returned. If defaultText is null, format throws and null is
		// returned.
		try {
			finalText = String.format(finalText, (Object[])substitutions);
		} catch (Exception x) {
			x.printStackTrace();
		}
		
		return finalText;
	}
}
