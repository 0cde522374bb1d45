/*
 * Builds share text for Facebook, Google Plus and Twitter from the app config and opens the
 * matching share action. Each method gets a string dictionary from the config under a
 * service-specific root key. It fills each text through ShareContext.getFormattedString, which
 * falls back to the given default when no text is found. The dictionary lookup and formatting
 * happen at call time, except for Google Plus, where the work is posted to the UI thread.
 */
package com.welronix.pbachallenge.util;

import com.welronix.sauron.Sauron;
import com.welronix.sauron.social.FacebookInterface;
import com.welronix.system.ConcreteApplication;
import com.welronix.ui.Director;
import com.welronix.util.Dictionary;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Shares text content for social media
 */
public class ShareUtil {
	/**
	 * Takes the config dictionary under rootKey and merges in each sub-dictionary named in
	 * keyPrecedence, in array order. With no app config or no root, the result is null, and
	 * getFormattedString then uses the caller's default text.
	 */
	private static Dictionary getStrings(String rootKey, String[] keyPrecedence) {
		Dictionary config = Sauron.getAppConfig();
		Dictionary root = config == null ? null : config.getDictionary(rootKey);
		if (root != null && keyPrecedence != null) {
			for (String key : keyPrecedence) {
				Dictionary strings = root.getDictionary(key,false);
				root = root.getMergedDictionary(strings);
			}
		}
		return root;
	}
	
	/**
	 * Shares text via a Facebook wall post
	 */
	public static void shareFacebook(ShareContext context, String[] textKeyPrecedence, String defaultTop, String defaultBottom) {
		Dictionary strings = getStrings("facebookShareText", textKeyPrecedence);
		
		// Both lines use the same context substitutions, so the same placeholders fill the top and
		// bottom text.
		String topText = context.getFormattedString(strings, "fbTop", defaultTop );
		String bottomText = context.getFormattedString(strings, "fbBottom", defaultBottom );
		
		String url = "https://share.example/game";
				FacebookInterface.postToWall(topText, bottomText, url);
	}
	/**
	 * The context and key array are captured by the runnable, so lookup and formatting happen when
	 * the UI thread runs it, not at call time.
	 */
	public static void shareGoogle(final ShareContext context, final String[] textKeyPrecedence, final String defaultMessage) {
		//Google plus sharing is run on the UI thread
		Director.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				Dictionary strings = getStrings("googleShareText", textKeyPrecedence);
				String tweet = context.getFormattedString(strings, "text", defaultMessage );				
			    
			    String url = "https://share.example/game";
			    
				GoogleUtils.sharePlus(tweet, url);
				
			}
		},false);
	}

	/**
	 * Shares some text to twitter via a share url.
	 * The tweet text is looked up under tweetKey ("tweet" if null) and formatted with the context strings.
	 */
	public static void shareTwitter(ShareContext context, String[] textKeyPrecedence, String defaultTweet, String tweetKey) {
		// A null tweetKey reads the text stored under "tweet".
		if (tweetKey == null) {
			tweetKey = "tweet";
		}
		Dictionary strings = getStrings("twitterShareText", textKeyPrecedence);
		String tweetKeyString = context.getFormattedString(strings, tweetKey, defaultTweet );
		String related = context.getFormattedString(strings, "related", "ExampleStudio" );
		String url = "https://share.example/game";
		
		 try {
			// The tweet text is URL-encoded as UTF-8 before it becomes the text parameter. UTF-8
			// is always supported in Java, so the catch below does not run for this encoding name.
			ConcreteApplication.getConcreteApplication().gotoURL("https://twitter.com/share?url="+url+"&text=" + URLEncoder.encode(tweetKeyString, "utf-8")+"&related="+related);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}	
}
