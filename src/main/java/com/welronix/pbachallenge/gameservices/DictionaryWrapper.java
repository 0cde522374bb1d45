/*
 * Converts a Dictionary to and from bytes by wrapping it in a savable object whose state is a
 * single encoded dictionary entry. toData encodes a fresh wrapper as the archive root. fromData
 * decodes an archive and unwraps the dictionary, and if decoding throws, it parses the same bytes
 * as a property list instead.
 */
package com.welronix.pbachallenge.gameservices;

import com.welronix.system.saving.StateSaverException;
import com.welronix.system.saving.propertylist.PLSavable;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;
import com.welronix.util.Dictionary;
import com.welronix.util.Log;
import com.welronix.util.PropertyList;

import java.io.IOException;

public class DictionaryWrapper implements PLSavable {
    private Dictionary dictionary;
	
	public DictionaryWrapper (Dictionary dict) {
		dictionary = dict;
	}
	
	/**
	 * Leaves dictionary null until initWithStateLoader reads the saved entry.
	 */
	public DictionaryWrapper(PLStateLoader load) {}

	@Override
	public void saveState(PLStateSaver saver) throws StateSaverException {
		saver.putEncodedDictionary("dictionary", dictionary);
	}

	public void initWithStateLoader(PLStateLoader load) throws StateSaverException
	{
		dictionary = load.getSavedDictionary("dictionary");
	}
	
	public static Dictionary fromData(byte[] saveData) {
		return (saveData != null ? fromData(saveData, saveData.length, null, false) : null);
	}
	
	/**
	 * Returns null for null or empty input, for a decoded root that is not a wrapper and is not
	 * wrapped, and when the property-list fallback fails or its root is not a Dictionary. With
	 * wrapNonDictionaryArchives set, any other non-null root comes back under the single key root.
	 */
	public static Dictionary fromData(byte[] saveData, int length, PLStateLoader.Delegate delegate, boolean wrapNonDictionaryArchives) {
		if(saveData != null && saveData.length != 0) {
			try {
				Object ret = PLStateLoader.decodeObjectWithData(saveData, 0, length, delegate);
				if(ret instanceof DictionaryWrapper) {
					return ((DictionaryWrapper) ret).dictionary;
				} else if(wrapNonDictionaryArchives && ret != null) {
					return Dictionary.dictionaryWithObjectsAndKeys(ret, "root");
				} else {
					ret = null;
				}
			} catch(StateSaverException e) {
				Log.w("Couldn't load as saved state archive, trying as property list. (" + e + ")");
				try {
					Object root = (new PropertyList(saveData, length, false)).getRootObject();
					if(root instanceof Dictionary) {
						return (Dictionary) root;
					}
				} catch(IOException e2) {
					e2.printStackTrace();
				}
			}
		}
		return null;
	}

	public static byte[] toData(Dictionary data) throws StateSaverException {
		return PLStateSaver.encodedDataWithRootObject(new DictionaryWrapper(data));
	}
}
