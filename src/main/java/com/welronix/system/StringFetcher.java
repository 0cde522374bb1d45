package com.welronix.system;

import com.welronix.system.layout.Layout;
import com.welronix.system.saving.StateSaverException;
import com.welronix.system.saving.propertylist.PLSavable;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;
import com.welronix.util.Dictionary;
import com.welronix.util.Log;
import com.welronix.util.PropertyList;
import com.welronix.util.WeakValueHashMap;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Locale;

/**
 * A class to load localized strings from a property list file on disk.
 */
public class StringFetcher implements PLSavable.Replaceable {

	/**
	 * Never null after reload(): a missing or unreadable file leaves an empty dictionary.
	 */
	private Dictionary strings;
	private String stringFile;

	public static final String DEFAULT_LANGUAGE = "en";

	/**
	 * language is always the two-letter code; fullLanguage holds the five-character form such as
	 * "en_gb", or null when only a language was set.
	 */
	private static String language, fullLanguage;

	/**
	 * Weak values let unused fetchers be collected while setLanguage can still reload the live
	 * ones.
	 */
	private static WeakValueHashMap<String, StringFetcher> allStringFetchers;

	public static void initStatics() {
		// Only checks and warns; the dictionary it looks up is not kept.
		loadFromLayout();

		// Cleared first, so resetLanguage below cannot be skipped by the same-language check.
		language = null;
		allStringFetchers = new WeakValueHashMap<String, StringFetcher>();
		resetLanguage();
	}

	private static void loadFromLayout() {
		Dictionary stringDict = Layout.getDefaultResources().getDictionary("strings", false);
		if(stringDict == null) {
			Log.tagW("StringFetcher", "No strings information for this screen size. Strings should be normally be defined globally.");
		}
	}
	
	/**
	 * @return The current language
	 */
	public static String getLanguage() {
		return language;
	}
	
	/**
	 * @return The full language, with country, if provided
	 */
	public static String getFullLanguage() {
		return fullLanguage;
	}

	/**
	 * Resets the language back to the device's default.
	 */
	public static void resetLanguage() {
		String lang = Locale.getDefault().getLanguage();
		String country = Locale.getDefault().getCountry();
		// Countries without a two-letter code are dropped, leaving only the language, for example
		// "en" rather than "en_" and a number.
		if(country.length() == 2)
			lang += "_" + country;
		
		setLanguage(lang);
	}

	/**
	 * Sets a new language. StringFetchers currently in use will be updated to
	 * use the new language. This change is temporary and is not saved in system
	 * preferences.
	 * <p>
	 * The specified language should be an ISO 639 alpha-2 language code.
	 * <p>
	 * For languages that have different forms depending on the country (such as
	 * English vs. British English) a second ISO 3166 alpha-2 country code can
	 * be included, separated by an underscore. (Example: <tt>en_GB</tt>) If the
	 * string file includes strings for that country, then it will be loaded,
	 * but if it doesn't exist, it will fall back to the file for that language.
	 */
	public static void setLanguage(String lang) {
		if (lang == null)
			return;

		lang = lang.toLowerCase();
		// Only strings of length 2 or 5 are accepted; anything else, or the language already set,
		// returns without reloading.
		if ((lang.length() != 2 && lang.length() != 5)
				|| lang.equals(language) || lang.equals(fullLanguage))
			return;
		
		if(lang.length() == 2) {
			language = lang;
			fullLanguage = null;
		} else {
			fullLanguage = lang;
			// For "pt_br", language becomes "pt" and fullLanguage "pt_br".
			language = lang.substring(0, 2);
		}

		for (StringFetcher sf : allStringFetchers)
			sf.reload();
	}

	/**
	 * Gets a StringFetcher for the given strings file.
	 * 
	 * @param fileName
	 *            The filename for the strings file. The actual file read in
	 *            will be based on the current language.
	 *            (e.g., If the file is named "strings" then the file "strings_it.plist"
	 *            will be read in if the current language is
	 *            "it" for Italian.)
	 */
	public static StringFetcher getStringFetcher(String fileName) {
		StringFetcher sf = allStringFetchers.get(fileName);
		if (sf == null) {
			sf = new StringFetcher(fileName);
			allStringFetchers.put(fileName, sf);
		}
		return sf;
	}

	private StringFetcher(PLStateLoader stateLoader) {

	}

	private StringFetcher(String fileName) {
		stringFile = fileName;
		reload();
	}

	/**
	 * Lookup order: file_full.plist, then file_lang.plist, then file_en.plist, and finally an
	 * empty dictionary.
	 */
	private void reload() {
		PropertyList plist;
		strings = null;

		ResourceLoader resourceLoader = ResourceLoader.getInstance();

		//Try to load full language with Country code first (e.g. en_US)
		InputStream in = null;
		if(fullLanguage != null && fullLanguage.length() == 5) {
			in = resourceLoader.loadResourceNamed(stringFile + "_" + fullLanguage + ".plist");
		}
		
		// If no Country-specific file, or it doesn't exist, load the language-only file
		if (in == null) {
			in = resourceLoader.loadResourceNamed(stringFile + "_" + language
				+ ".plist");
		}

		// If |stringFile|_|language| was not found, use the default language,
		// Americanized English ("en")
		if (in == null && !DEFAULT_LANGUAGE.equals(language))
			in = resourceLoader.loadResourceNamed(stringFile + "_"
					+ DEFAULT_LANGUAGE + ".plist");

		// If we still don't have one, we're screwed!
		if (in == null) {
			strings = new Dictionary();
			return;
		}

		try {
			plist = new PropertyList(in);
			// A root object that is not a dictionary throws a ClassCastException, which this catch
			// does not handle.
			strings = (Dictionary) plist.getRootObject();
		} catch (IOException ex) {
			strings = new Dictionary();
		}
	}

	/**
	 * Returns the localized string for key <tt>key</tt>.
	 * 
	 * @param key
	 *            The key of the value to return
	 * @return The localized string or null if there is no value present for the
	 *         key.
	 */
	public String getString(String key) {
		// Values that are present but not strings give null, the same as missing keys.
		Object value = strings.get(key);
		if (value instanceof String)
			return value.toString();
		else
			return null;
	}

	/**
	 * Returns the localized string list for key <tt>key</tt>.
	 * 
	 * @param key
	 *            The key of the value to return
	 */

	public List<String> getStringList(String key) {
		return strings.getList(key);
	}

	public void saveState(PLStateSaver saver) throws StateSaverException {
		saver.putString("stringFile", stringFile);
	}

	public void initWithStateLoader(PLStateLoader stateLoader) throws StateSaverException {

	}

	/**
	 * On load, the saved file name is swapped for the shared fetcher of the current language, so
	 * loaded objects never hold strings in the saved language.
	 */
	public PLSavable replacementObject(PLStateLoader stateLoader) throws StateSaverException {
		String myStringFile = stateLoader.getString("stringFile");
		return StringFetcher.getStringFetcher(myStringFile);
	}
}
