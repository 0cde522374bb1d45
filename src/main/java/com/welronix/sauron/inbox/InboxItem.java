package com.welronix.sauron.inbox;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.welronix.sauron.Sauron;
import com.welronix.sauron.URLCache;
import com.welronix.system.StringFetcher;
import com.welronix.system.analytics.concrete.AppInstanceInfo;
import com.welronix.system.saving.StateSaverException;
import com.welronix.system.saving.propertylist.PLSavable;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;
import com.welronix.ui.Director;
import com.welronix.ui.Image;
import com.welronix.ui.gl.BitmapTextureDataProvider;
import com.welronix.ui.gl.Texture2D;
import com.welronix.util.Dictionary;
import com.welronix.util.HTTPUtils;
import com.welronix.util.Log;
import com.welronix.util.NotificationCenter;
import com.welronix.util.PropertyListFetcher;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * A class with information about an Inbox item.
 *
 */
public class InboxItem implements PLSavable {
	public static final String CONTENT_DID_LOAD_NOTIFICATION = "CSInboxItemContentDidLoadNotification";
	public static final String CONTENT_DID_FAIL_TO_LOAD_NOTIFICATION = "CSInboxItemContentDidFailToLoadNotification";
	public static final String CONTENT_KEY = "CSInboxItemContentKey";
	public static final String CONTENT_HEADERS_KEY = "CSInboxItemContentHeadersKey";
	public static final String URL_KEY = "CSInboxItemURLKey";
	
	public static final String ICON_DID_CHANGE_NOTIFICATION = "CSInboxItemIconDidChangeNotification";
	
	private enum IconType {
		DEFAULT("csmarketing_icon_generic.ctx");
		
		private String file;
		IconType(String filename) {
			file = filename;
		}
		
		public String getFileName() {
			return file;
		}
	}
	
	private String subject;
	private String summary;
	private Date date;
	private String messageID;
	private IconType iconType = IconType.DEFAULT;
	private String iconName;
	
	private boolean read;
	
	private boolean cachingForbidden;
	private String contentName;
	
	private boolean loading;
	
	/**
	 * Leaves every field at its default; initWithStateLoader is expected to fill the item in.
	 */
	public InboxItem(PLStateLoader stateLoader) {
		
	}
	
	public String getSubject() {
		return subject;
	}
	
	/**
	 * Equality that allows null: two nulls are equal, and null never equals a non-null value.
	 */
	private boolean safeEquals(Object a, Object b) {
		return (a == null && b == null) || (a != null && a.equals(b));
	}
	
	/**
	 * Returns true only when the value actually changed, which lets updateWithDictionary add up
	 * the changes.
	 */
	private boolean setSubject(String string) {
		boolean changed = false;
		if (!safeEquals(subject, string)) {
			subject = string;
			changed = true;
		}
		return(changed);
	}
	
	public String getSummary() {
		return summary;
	}
	
	private boolean setSummary(String string) {
		boolean changed = false;
		if (!safeEquals(summary, string)) {
			summary = string;
			changed = true;
		}
		
		return(changed);
	}
	
	public String getMessageID() {
		return messageID;
	}
	
	private void setMessageID(String string) {
		messageID = string;
	}
	
	public Date getDate() {
		return date;
	}
	
	private boolean setDate(Date date) {
		boolean changed = false;
		if (!safeEquals(this.date, date)) {
			this.date = date;
			changed = true;
		}
		return changed;
	}
	
	private boolean setContentName(String string) {
		boolean changed = false;
		
		if (!safeEquals(contentName, string)) {
			contentName = string;
			changed = true;
		}
		
		return(changed);
	}
	
	private String getExternalIconName() {
		return iconName;
	}
	
	private boolean setExternalIconName(String string) {
		boolean changed = false;
		
		if (!safeEquals(iconName, string)) {
			iconName = string;
			changed = true;
		}

		return(changed);
	}
	
	/**
	 * Returns an image that should be displayed for the icon
	 * on the inbox list.
	 * 
	 * This may return null if no icon is available for the
	 * provided size and the standard icon cannot be loaded.
	 * 
	 * @param pixelSize the size that the icon is allowed to be, in device pixels
	 * @return an image for the icon, or null if no image is available
	 */
	public Image loadIcon(int pixelSize) {
		Image icon = null;

		// iconName is the externally provided file name, which can be null.  If it is not
		// null, we want to to display that icon.  However, that icon may not be loaded, so
		// we should queue up some action to go and fetch that icon, and notify listeners
		// when the icon is loaded.
		String iconName = getExternalIconName();
		if (iconName == null) {
			// If there's no named icon, we should just use the default icon based on the icon
			// type
			icon = getStandardIcon();
		} else {
			// First, determine the key to look up the icon using the caching layer.
			String textureName = "csinbox:" + iconName + ":" + pixelSize;
			Texture2D texture = Texture2D.getTextureForKey(textureName);
			
			if (texture != null) {
				icon = new Image(texture);
			} else {
				URL[] urls = new URL[1];
				urls[0] = getExternalIconURLForSize(pixelSize);
				boolean needsFetch = true;
				
				// Determine if the URL is present in the cache.  If it is not, we must fetch it.
				URL usedURL = URLCache.getSharedCache().getFileURLForCachedDataForURL(urls, false);
				
				if (usedURL != null) {
					Bitmap tempBitmap = null;
					BitmapFactory.Options options = new BitmapFactory.Options();
					// Turns off density scaling so the bitmap keeps the icon's real pixel size.
					options.inScaled = false;
					try {
						tempBitmap = BitmapFactory.decodeStream(usedURL.openStream(), null, options);
					} catch (IOException e) {
					}
					
					if (tempBitmap != null) {
						needsFetch = false;
						
						BitmapTextureDataProvider provider = BitmapTextureDataProvider.createWithBitmap(tempBitmap, BitmapTextureDataProvider.Format.AUTO);
						
						texture = Texture2D.createTextureWithProvider(provider, textureName);
						
						return(new Image(texture));
					} else {
						Log.tagD("InboxItem", "Incomprehensible icon: %s", iconName);
						// Data that cannot be decoded is dropped from the cache so the fetch below
						// can download it again.
						URLCache.getSharedCache().removeURLFromCache(urls[0]);
					}
				} 
				
				if (needsFetch) {
					boolean doDownloadIcon = false;
					
					/*
					 * Check if there's a download queued up, and if not, queue one up
					 */
					synchronized (this) {
						if (!fetchingIcon)
							doDownloadIcon = true;
						
						if (doDownloadIcon)
							fetchingIcon = true;
					}
					
					if (doDownloadIcon) {
						Director.runOnBackgroundThread(new Runnable() {
							@Override
							public void run() {
								doFetchIcon(iconName, pixelSize);
							}
						});
					}
					
					// The standard icon stands in until ICON_DID_CHANGE_NOTIFICATION tells
					// listeners to ask again.
					icon = getStandardIcon();
				}
			}
		}
				
		return(icon);
	}
	
	private boolean fetchingIcon;
	/**
	 * Runs on a background thread. It downloads the icon with a network fetch allowed, builds the
	 * texture under the same key that loadIcon uses, and posts ICON_DID_CHANGE_NOTIFICATION only
	 * when that works. fetchingIcon is cleared on every path so later calls can try again.
	 */
	private void doFetchIcon(String iconName, int pixelSize) {
		Bitmap tempBitmap = null;
		
		URL[] urls = new URL[1];
		urls[0] = getExternalIconURLForSize(pixelSize);
		
		if (urls[0] != null) {
			URL fileURL = URLCache.getSharedCache().getFileURLForCachedDataForURL(urls, true);

			if (fileURL != null) {
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inScaled = false;
				try {
					tempBitmap = BitmapFactory.decodeStream(fileURL.openStream(), null, options);
				} catch (IOException e) {
				}
			}
		}
		
		if (tempBitmap != null) {
			String textureName = "csinbox:" + iconName + ":" + pixelSize;

			BitmapTextureDataProvider provider = BitmapTextureDataProvider.createWithBitmap(tempBitmap, BitmapTextureDataProvider.Format.AUTO);
			
			if (Texture2D.createTextureWithProvider(provider, textureName) != null) {
				NotificationCenter.getDefaultCenter().postNotification(ICON_DID_CHANGE_NOTIFICATION, this);
			}
		}

		fetchingIcon = false;		
	}
	
	
	public boolean isCachingForbidden() {
		return false;
	}
		
	/**
	 * Starts at most one content load at a time; the result is reported by
	 * CONTENT_DID_LOAD_NOTIFICATION or CONTENT_DID_FAIL_TO_LOAD_NOTIFICATION, posted from the
	 * background thread.
	 */
	synchronized void loadContent() {
		if (!loading) {
			loading = true;
			
			Director.runOnBackgroundThread(new Runnable() {
				@Override
				public void run() {
					doLoadContent();
				}
			});
		}
	}
	
	private void doLoadContent() {
		URL[] urls = new URL[1];
		urls[0] = getContentURL();
		byte[] data = URLCache.getSharedCache().getCachedDataForURL(urls, true);
		// Cleared before the notifications are posted so a listener can call loadContent again.
		loading = false;
		
		if (data == null) {
			NotificationCenter.getDefaultCenter().postNotification(CONTENT_DID_FAIL_TO_LOAD_NOTIFICATION, this);
		} else {
			Map<String, Object> userInfo = new HashMap<String, Object>();
			userInfo.put(CONTENT_KEY, data);
			userInfo.put(URL_KEY, urls[0]);
			Map<String, String> headers = URLCache.getSharedCache().getCachedHeadersForURL(urls[0], true);
			// The headers entry is present only when the cache holds headers, so listeners must
			// allow for it being absent.
			if (headers != null) {
				userInfo.put(CONTENT_HEADERS_KEY, headers);
			}
			
			NotificationCenter.getDefaultCenter().postNotification(CONTENT_DID_LOAD_NOTIFICATION, this, userInfo);
		}
	}
	
	public void setRead(boolean value) {
		read = value;
		InboxManager.getSharedManager().setInboxItemRead(messageID, read);
	}
	
	public boolean getRead() {
		return read;
	}
	
	public void deleteItem() {
		InboxManager.getSharedManager().removeInboxItem(messageID);
	}
	
	InboxItem(Dictionary dict) {
		updateWithDictionary(dict);
	}
	
	void setInitialReadValue(boolean value) {
		read = value;
	}
	
	/*
	 * 
	 * Actually updates the values using data from the Dictionary. If the icon changed,
	 * it posts a notification about it on the main thread.
	 * 
	 * It returns true if data is changed, false if otherwise.
	 * 
	 */
	boolean updateWithDictionary(Dictionary dict) {
		boolean sendMainThreadNotification = false;
		boolean iconDidChange = false;
		boolean somethingChanged = false;
		
		sendMainThreadNotification |= setSubject(PropertyListFetcher.convertToLocalizedString(dict.getString("subject")));
		somethingChanged |= sendMainThreadNotification;
		
		// Java's |= is applied right to left: the setter's result is added to
		// sendMainThreadNotification first, and that total is then added to somethingChanged.
		somethingChanged |= sendMainThreadNotification |= setSummary(PropertyListFetcher.convertToLocalizedString(dict.getString("summary")));
		
		setMessageID(dict.getString("messageID", null));
		
		somethingChanged |= sendMainThreadNotification |= setDate(PropertyListFetcher.convertToDate(dict.get("date"), null));
		
		somethingChanged |= sendMainThreadNotification |= iconDidChange |= setExternalIconName(dict.getString("iconName", null));
		String newIconName = dict.getString("icon");
		IconType iconType = this.iconType;
		if ("default".equals(newIconName)) {
			this.iconType = IconType.DEFAULT;
		} else {
			this.iconType = IconType.DEFAULT;
		}
		iconDidChange |= iconType != this.iconType;
		somethingChanged |= sendMainThreadNotification |= iconDidChange;
		
		// A change to the content name counts as a change, but it does not by itself set
		// sendMainThreadNotification until the check below.
		somethingChanged |= setContentName(dict.getString("contentName"));
		
		boolean cachingWasForbidden = cachingForbidden;
		cachingForbidden = dict.getBoolean("doNotCache");
		
		// A change in doNotCache alone is also enough to require the notification.
		if (somethingChanged || (cachingWasForbidden != cachingForbidden)) {
			sendMainThreadNotification = true;
		}
		
		if (iconDidChange) {
			Director.runOnMainThread(new Runnable() {
				public void run() {
					NotificationCenter.getDefaultCenter().postNotification(ICON_DID_CHANGE_NOTIFICATION, InboxItem.this);
				}
			});
		}
		
		// Filled in after the change checks, so a missing date is not reported as a change here.
		if (date == null) {
			date = new Date();
		}
		
		// The caller is responsible for posting the notification on the main thread if the update method returns this.
		return sendMainThreadNotification;
	}
		
	URL getExternalIconURLForSize(int pixelSize) {
		URL url = null;
		
		if (iconName != null) {
			// Builds the URL as base + "icons/" + size + "/" + name, for example base +
			// "icons/64/star.png"; it returns null when there is no icon name or the URL is
			// malformed.
			String urlStr = Sauron.getServerBaseURL() + "icons/" + pixelSize + "/" + iconName;
			try {
				url = new URL(urlStr);
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}			
		}
		
		return(url);
	}
	
	URL getContentURL() {
		String language = StringFetcher.getLanguage();
		Map<String, String> map = new HashMap<String, String>();		
		AppInstanceInfo info = AppInstanceInfo.getCurrentAppInstanceInfo();
		// The app-instance parameters are added to the query of the URL
		// content/<language>/<contentName>.
		info.getParametersForServer(false, false, map);
		return HTTPUtils.createURLByAppendingParameters(map, 
				Sauron.getServerBaseURL() + "content/" + language + "/" + contentName + "?");
	}
	
	private Image getStandardIcon() {
		return Image.getImage(iconType.getFileName());
	}
	
	@Override
	public void saveState(PLStateSaver state) {
		state.putString("subject", subject);
		state.putString("summary", summary);
		state.putDate("date", date);
		state.putString("messageID", messageID);
		// The icon type is saved by its ordinal, so changing the order of IconType changes how
		// saved items are read back.
		state.putInt("icon", iconType.ordinal());
		state.putString("iconName", iconName);
		state.putString("contentName", contentName);
	}
	
	@Override
	public void initWithStateLoader(PLStateLoader stateLoader) throws StateSaverException {
		subject = stateLoader.getString("subject");
		summary = stateLoader.getString("summary");
		date = stateLoader.getDate("date");
		if (date == null) {
			date = new Date();	// if we can't parse the date, just assume now
		}
		// messageID is the only required field; subject, summary, iconName and contentName may
		// come back as null.
		messageID = stateLoader.getRequiredString("messageID");
		int index = stateLoader.getInt("icon");
		IconType[] types = IconType.values();
		// An ordinal that is out of range falls back to DEFAULT instead of throwing.
		if(index<types.length && index>=0)
			iconType = types[index];
		else
			iconType = IconType.DEFAULT;
		
		iconName = stateLoader.getString("iconName");
		contentName = stateLoader.getString("contentName");
	}
}
