/*
 * Keeps the inbox message list and a per-message read/deleted record, loads both from the store
 * when constructed, refreshes the list from the server on a background thread and writes changed
 * state back before the application pauses. A fetch runs doCheckMail, then updateInboxItems, which
 * calls cleanInboxItems, cleanReadList, updateUnreadCount and cleanCache, with change
 * notifications posted on the main thread. Changes to the item list swap in a new list rather than
 * editing the old one in place. The two dirty flags decide which stores the pause hook rewrites.
 * It also opens the inbox view, including from push notification extras.
 */
package com.welronix.sauron.inbox;

import android.os.Bundle;

import com.welronix.sauron.FileUtils;
import com.welronix.sauron.Sauron;
import com.welronix.sauron.URLCache;
import com.welronix.system.ConcreteApplication;
import com.welronix.system.analytics.Analytics;
import com.welronix.system.analytics.concrete.AppInstanceInfo;
import com.welronix.system.saving.StateSaverException;
import com.welronix.system.saving.Store;
import com.welronix.system.saving.propertylist.PLSavable;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;
import com.welronix.ui.Director;
import com.welronix.util.Dictionary;
import com.welronix.util.HTTPUtils;
import com.welronix.util.Log;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;
import com.welronix.util.PropertyList;
import com.welronix.util.PropertyListFetcher;
import com.welronix.util.PropertyListWriter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class InboxManager {
	
	/**
	 * Item and unread-count notifications are posted on the main thread with this manager as the
	 * object; the view notifications use the InboxView as the object.
	 */
	public static final String INBOX_ITEMS_CHANGED_NOTIFICATION = "CSInboxManagerInboxItemsChangedNotification";
	public static final String UNREAD_COUNT_CHANGED_NOTIFICATION = "CSInboxManagerUnreadCountChangedNotification";
	public static final String INBOX_VIEW_WILL_APPEAR_NOTIFICATION = "CSInboxManagerInboxViewWillAppearNotification";
	public static final String INBOX_VIEW_DID_DISAPPEAR_NOTIFICATION = "CSInboxManagerInboxViewDidDisappearNotification";
	
	/**
	 * Store keys: the read list is saved as a property list, the item list through the PL state
	 * saver.
	 */
	private static final String INBOX_READLIST_STORE = "CSInboxReadlist";
	private static final String INBOX_ITEMS_STORE = "CSInboxItems";
	
	private static InboxManager sharedManager;

	/**
	 * Set when the matching in-memory state changes; the before-pause hook in the constructor
	 * writes only the stores whose flag is set.
	 */
	private boolean readListDirty;
	private boolean inboxItemsDirty;
	
	private List<InboxItem> items;
	/**
	 * Maps message ID to a dictionary with boolean "read" and "deleted" entries; it is kept apart
	 * from the items so a deleted message stays hidden when the server sends it again.
	 */
	private Dictionary readList;
	private int unreadCount;
	/**
	 * Stops overlapping fetches; set under the lock in checkForMailNow and cleared at the end of
	 * doCheckMail.
	 */
	private boolean checkingForMail;
	private InboxView currentInboxView;
	private String FAMURL;
	
	/**
	 * Creates the manager lazily under the class lock, then starts the first mail check after
	 * leaving the lock, and only in the call that created the instance.
	 */
	public static InboxManager getSharedManager() {
		boolean doCheckForMail = false;
		synchronized (InboxManager.class) {
			if (sharedManager == null) {
				sharedManager = new InboxManager();
				doCheckForMail = true;
			}
		}
		if (doCheckForMail) {
			sharedManager.checkForMailNow();
		}
		return sharedManager;
	}

	/**
	 * Returns at once if a check is already running; otherwise marks one running and runs
	 * doCheckMail on a background thread.
	 */
	public void checkForMailNow() {
		synchronized (this) {
			if (checkingForMail)
				return;
			checkingForMail = true;
		}
		
		Director.runOnBackgroundThread(new Runnable() {
			@Override
			public void run() {
				doCheckMail();
			}
		});
	}

	public void showInbox() {
		// With nothing unread the item is null, so only the list is shown.
		showInbox(getNewestUnreadMessage());
	}
	
	public boolean isInboxShowing() {
		// The view reference is kept until inboxDidDisappear clears it, so a view with no
		// superview also counts as not showing.
		return currentInboxView != null && currentInboxView.getSuperview() != null;
	}

	/**
	 * Only a call made while no view exists creates the view, observes its did-disappear
	 * notification, announces it and adds it to the key window; later calls reuse it and just open
	 * the given message.
	 */
	public void showInbox(InboxItem item) {
		if (currentInboxView == null) {
			currentInboxView = new InboxView();
			NotificationCenter.getDefaultCenter().addObserver(this, "inboxDidDisappear", INBOX_VIEW_DID_DISAPPEAR_NOTIFICATION, currentInboxView);
			NotificationCenter.getDefaultCenter().postNotification(INBOX_VIEW_WILL_APPEAR_NOTIFICATION, currentInboxView);
			
			Director.getKeyWindow().addSubview(currentInboxView);
			currentInboxView.getWindow().setSendKeyEvents(currentInboxView, true);
			
			Analytics.logEvent("Inbox Opened");
		}
		if (item != null) {
			currentInboxView.openMessage(item);
		}
	}

	public List<InboxItem> getInboxItems() {
		// Returns the current list reference; because updates swap in a new list, a caller's list
		// is not changed by later fetches.
		return items;
	}

	public int getUnreadCount() {
		return unreadCount;
	}

	public void setFAMURL(String FAMURL) {
		this.FAMURL = FAMURL;
	}

	public String getFAMURL() {
		return this.FAMURL;
	}

	/**
	 * Counts unread items under the lock and posts UNREAD_COUNT_CHANGED on the main thread only
	 * when the count differs, so going from 3 unread to 3 unread posts nothing.
	 */
	void updateUnreadCount() {
		int i = 0;
		synchronized (this) {
			for (InboxItem item : items) {
				if (!item.getRead())
					i++;
			}
		}
		final boolean postUnreadCountChangedNotification = (i != unreadCount);
		unreadCount = i;
		if (postUnreadCountChangedNotification) {
			Director.runOnMainThread(new Runnable() {
				@Override
				public void run() {
					NotificationCenter.getDefaultCenter().postNotification(
							UNREAD_COUNT_CHANGED_NOTIFICATION, InboxManager.this);
				}
			});
		}
	}

	/**
	 * Lets the item list be encoded as a root object under key "i"; the constructor decodes stored
	 * data back into it.
	 */
	private static class InboxSaverHelper implements PLSavable {
		public List<InboxItem> items;

		@Override
		public void saveState(PLStateSaver saver) throws StateSaverException {
			saver.putEncodedList("i", items);
		}

		@Override
		public void initWithStateLoader(PLStateLoader loader) throws StateSaverException {
			items = loader.getRequiredList("i");
		}

		public InboxSaverHelper() {
		}

		public InboxSaverHelper(PLStateLoader loader) {
		}
	}

	/**
	 * Each key falls back to the previous framework's store when the current one has no data; any
	 * exception is logged and leaves that state empty instead of failing construction.
	 */
	private InboxManager() {
		try {
			byte data[] = Store.readData(INBOX_READLIST_STORE);
			if (data == null) {
				data = Store.upgradeFromPreviousFramework(INBOX_READLIST_STORE);
			}
			if (data != null) {
				PropertyList lst = new PropertyList(data);
				readList = (Dictionary)lst.getRootObject();
			}

			data = Store.readData(INBOX_ITEMS_STORE);
			if (data == null) {
				data = Store.upgradeFromPreviousFramework(INBOX_ITEMS_STORE);
			}
			if (data != null) {
				// When the stored class name cannot be instantiated, the delegate supplies a fresh
				// helper so the data still decodes into an InboxSaverHelper.
				InboxSaverHelper saverHelper = (InboxSaverHelper) PLStateLoader.decodeObjectWithData(data, 0, data.length, new PLStateLoader.Delegate() {
					@Override
					public void willReplaceObject(PLStateLoader loader, PLSavable object, PLSavable replaceWith) throws StateSaverException {}
					@Override
					public void willFinishDecoding(PLStateLoader loader) throws StateSaverException {}
					@Override
					public void didFinishDecoding(PLStateLoader loader) throws StateSaverException {}
					@Override
					public PLSavable didDecodeObject(PLStateLoader loader, PLSavable object) throws StateSaverException {return null;}
					@Override
					public PLSavable cannotInstantiateObject(PLStateLoader loader, String className) throws StateSaverException {return new InboxSaverHelper();}
					@Override
					public Class<? extends PLSavable> cannotDecodeObject(PLStateLoader loader, String className) throws StateSaverException {return null;}
				});
				items = saverHelper.items;
			}
		} catch (Exception e) {
			Log.tagE("InboxManager", "Caught exception loading inbox", e);
		}
		if (readList == null) {
			readList = new Dictionary();
		}
		if (items == null) {
			items = new ArrayList<InboxItem>();
		}
		// Applies the saved read flags to the loaded items before the first unread count.
		for (InboxItem item : items) {
			String messageID = item.getMessageID();
			Dictionary entry = readList.getDictionary(messageID, true);
			if (entry.getBoolean("read")) {
				item.setInitialReadValue(true);
			}
		}
		updateUnreadCount();
		// A failed read-list write leaves its dirty flag set, so the next pause tries again.
		ConcreteApplication.getConcreteApplication().runBeforePause(
				new Runnable() {
					@Override
					public void run() {
						if (inboxItemsDirty) {
							InboxSaverHelper saverHelper = new InboxSaverHelper();
							saverHelper.items = items;
							byte[] data;
							try {
								data = PLStateSaver.encodedDataWithRootObject(saverHelper);
							} catch (StateSaverException e) {
								e.printStackTrace();
								data = null;
							}
							Store.writeData(data, INBOX_ITEMS_STORE);
							inboxItemsDirty = false;
						}
						if (readListDirty) {
							ByteArrayOutputStream out = new ByteArrayOutputStream();
							try {
								PropertyListWriter.writeObjectToStream(readList, out);
								Store.writeData(out.toByteArray(), INBOX_READLIST_STORE);
								readListDirty = false;
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
				});
		// Every resume starts a fresh mail check, subject to the overlap guard.
		ConcreteApplication.getConcreteApplication().runBeforeResume(new Runnable() {
			@Override
			public void run() {
				checkForMailNow();
			}
		});
		// Default redirect page built from the app name; setFAMURL can replace it.
		setFAMURL("http://www.redirect-host.example/redir/" + AppInstanceInfo.getCurrentAppInstanceInfo().getAppName() + "_android_concrete.html");
	}

	/**
	 * Only a strictly later date replaces the current pick, so among unread items with equal dates
	 * the one earlier in the list wins.
	 */
	private InboxItem getNewestUnreadMessage() {
		List<InboxItem> items = getInboxItems();
		InboxItem newest = null;
		for (InboxItem item : items) {
			if (!item.getRead() && (newest == null || item.getDate().compareTo(newest.getDate()) > 0)) {
				newest = item;
			}
		}
		return newest;
	}

	// Invoked by name through the NotificationCenter.
	@SuppressWarnings("unused")
	private void inboxDidDisappear(Notification notification) {
		// Unregisters only for the view that posted, and clears the current reference only if it
		// is that same view, so a newer view is left alone.
		InboxView view = (InboxView)notification.getObject();
		NotificationCenter.getDefaultCenter().removeObserver(this, INBOX_VIEW_DID_DISAPPEAR_NOTIFICATION, view);
		if (view == currentInboxView) {
			currentInboxView = null;
		}
	}

	/**
	 * Sends the app's server parameters to requestInbox.php; a null response leaves the items as
	 * they are but still clears the checking flag.
	 */
	private void doCheckMail() {
		HashMap<String,String> params = new HashMap<String,String>();
		AppInstanceInfo.getCurrentAppInstanceInfo().getParametersForServer(false, false, params);
		Dictionary dict = FileUtils.createDictionaryWithContentsOfURL(HTTPUtils.createURLByAppendingParameters(params, Sauron.getServerBaseURL() + "requestInbox.php?"));
		if (dict != null) {
			updateInboxItems(dict);
		}
		checkingForMail = false;
	}

	/**
	 * Existing items are updated by ID, unknown IDs become new items unless marked deleted, and
	 * items or read-list entries whose ID is absent from the response are dropped.
	 */
	private void updateInboxItems(Dictionary responseDict) {
		List<?> messages = responseDict.getList("messages");
		if (messages == null) {
			// If we don't have any messages, don't update items at all.
			return;
		}

		// IDs seen in this response, used afterwards to prune items and read-list entries.
		Set<String> validIDs = new HashSet<String>(messages.size());

		List<InboxItem> newItems = null;
		boolean didSomething = false;
		for (Object obj : messages) {
			Dictionary message = PropertyListFetcher.convertToDictionary(obj, null);
			if (message == null)
				continue;
			String messageID = message.getString("messageID");
			if (messageID == null) {
				Log.tagD("InboxManager", "Illegal message; missing messageID. message = %s", message);
				continue;
			}
			validIDs.add(messageID);

			synchronized (this) {
				boolean updated = false;
				// is this an existing item?
				int index = -1;
				// update existing values
				for (int i = 0, len = items.size(); i < len; i++) {
					if (items.get(i).getMessageID().equals(messageID)) {
						index = i;
						break;
					}
				}
				if (index != -1) {
					// The returned flag says whether anything changed, which decides sorting,
					// saving and notifying.
					updated = items.get(index).updateWithDictionary(message);
				} else {
					// find out whether we've already deleted this item
					Dictionary entry = readList.getDictionary(messageID, true);
					// Messages the user deleted are not added again.
					if (!entry.getBoolean("deleted")) {
						updated = true;
						if (newItems == null) {
							newItems = new Vector<InboxItem>();
						}
						newItems.add(new InboxItem(message));
					}
				}
				didSomething = didSomething || updated;
			}
		}
		// New items are placed ahead of the existing ones, then sorted newest first when any item
		// was added or changed.
		if (newItems != null || didSomething) {
			if (newItems == null) {
				newItems = new ArrayList<InboxItem>(items);
			} else {
				newItems.addAll(items);
			}
			if (didSomething) {
				Collections.sort(newItems, new Comparator<InboxItem>() {
					@Override
					public int compare(InboxItem object1, InboxItem object2) {
						return object2.getDate().compareTo(object1.getDate());
					}
				});
			}
			items = newItems;
		}
		// Either pruning or a merge change counts as a content change, which marks the items store
		// dirty and triggers the recount, cache refresh and notification.
		boolean reloadContent = cleanInboxItems(validIDs) || didSomething;
		inboxItemsDirty = reloadContent || inboxItemsDirty;
		cleanReadList(validIDs);
		if (reloadContent) {
			updateUnreadCount();
		}
		if (reloadContent) {
			cleanCache();
			Director.runOnMainThread(new Runnable() {
				@Override
				public void run() {
					NotificationCenter.getDefaultCenter().postNotification(
							INBOX_ITEMS_CHANGED_NOTIFICATION, InboxManager.this);
				}
			});
		}
	}

	/**
	 * Returns true when at least one item was removed; removal swaps in a filtered copy under the
	 * lock.
	 */
	private boolean cleanInboxItems(Set<String> validIDs) {
		// this set contains all the items we're going to remove.
		List<InboxItem> itemsToRemove = null;

		List<InboxItem> allItems = getInboxItems();
		for (InboxItem item : allItems) {
			if (!validIDs.contains(item.getMessageID())) {
				if (itemsToRemove == null) {
					itemsToRemove = new ArrayList<InboxItem>();
				}
				itemsToRemove.add(item);
			}
		}
		if (itemsToRemove != null) {
			synchronized (this) {
				List<InboxItem> newArray = new ArrayList<InboxItem>(items);
				newArray.removeAll(itemsToRemove);
				items = newArray;
			}
		}
		return itemsToRemove != null;
	}

	/**
	 * Drops read-list entries for IDs the server no longer lists, so a deleted flag lasts only
	 * while the server still sends that message.
	 */
	private void cleanReadList(Set<String> validIDs) {
		List<String> toRemove = null;
		synchronized (readList) {
			Set<String> keys = readList.keySet();
			for (String key : keys) {
				if (!validIDs.contains(key)) {
					if (toRemove == null) {
						toRemove = new ArrayList<String>();
					}
					toRemove.add(key);
				}
			}
			if (toRemove != null) {
				// Keys are collected first and removed afterwards, because removing while
				// iterating the key set would disturb the iteration.
				for (String key : toRemove) {
					readList.remove(key);
				}
				readListDirty = true;
			}
		}
	}

	/**
	 * Rebuilds the cache's required URLs from the current items: each icon at the inbox row size
	 * plus each content URL not forbidden from caching.
	 */
	private void cleanCache() {
		URLCache cache = URLCache.getSharedCache();
		Set<URL> validURLs = new HashSet<URL>();
		int size = InboxRowView.getInboxIconSize();
		for (InboxItem item : getInboxItems()) {
			URL url = item.getExternalIconURLForSize(size);
			if (url != null) {
				validURLs.add(url);
			}
			if (!item.isCachingForbidden() && item.getContentURL() != null) {
				validURLs.add(item.getContentURL());
			}
		}
		cache.clearRequiredURLs();
		for (URL url : validURLs) {
			cache.addRequiredURLToCache(url);
		}
	}

	/**
	 * Creates and stores an empty entry when none exists, so later puts land in the read list.
	 */
	private Dictionary getReadListEntry(String messageID) {
		Dictionary entry = readList.getDictionary(messageID, false);
		if (entry == null) {
			entry = new Dictionary();
			readList.putDictionary(messageID, entry);
		}
		return entry;
	}

	/**
	 * Only a real change marks the read list dirty and recounts.
	 */
	void setInboxItemRead(String messageID, boolean value) {
		Dictionary entry = getReadListEntry(messageID);
		
		if (entry.getBoolean("read") != value) {
			entry.putBoolean("read", value);
			readListDirty = true;
			updateUnreadCount();
		}
	}

	/**
	 * Records the deletion before touching the list, so the next fetch will not add the message
	 * back even if it is not in the current list.
	 */
	void removeInboxItem(String messageID) {
		Dictionary entry = getReadListEntry(messageID);
		entry.putBoolean("deleted", true);
		readListDirty = true;
		
		synchronized (this) {
			int index = -1;
			for (int i = 0, numItems = items.size(); i < numItems; i++) {
				if (items.get(i).getMessageID().equals(messageID)) {
					index = i;
					break;
				}
			}
			if (index != -1) {
				List<InboxItem> newArray = new Vector<InboxItem>(items);
				newArray.remove(index);
				items = newArray;
				inboxItemsDirty = true;
				Director.runOnMainThread(new Runnable() {
					@Override
					public void run() {
						NotificationCenter.getDefaultCenter().postNotification(INBOX_ITEMS_CHANGED_NOTIFICATION, InboxManager.this);
					}
				});
			}
		}
	}

	/**
	 * This method looks for Tapjoy-specific info in the bundle and uses it to decide whether the inbox should show,
	 * and which message to show.
	 * @param bundle the push notification extras
	 */
	public void showInboxInResponseToPushNotification(Bundle bundle) {
		if (bundle != null) {
			// The payload must parse as a JSON object; any other value or a parse failure shows
			// nothing.
			String payload = bundle.getString("com.tapjoy.PUSH_PAYLOAD");
			if (payload != null) {
				// We might need to show the inbox
				try {
					JSONTokener tokener = new JSONTokener(payload);
					Object obj = tokener.nextValue();
					if (obj instanceof JSONObject) {
						JSONObject json = (JSONObject)obj;
						Analytics.logEvent("Notification Launched App");
						InboxItem item = null;
						// A missing or unknown msgID falls back to showing the newest unread
						// message.
						if (json.has("msgID")) {
							String messageID = json.getString("msgID");
							if (messageID != null) {
								List<InboxItem> items = getInboxItems();
								for (InboxItem inboxItem : items) {
									if (inboxItem.getMessageID().equals(messageID)) {
										item = inboxItem;
										break;
									}
								}
							}
						}
						
						if (item != null) {
							showInbox(item);
						} else {
							showInbox();
						}
					}
				} catch (JSONException ex) {
					// Ignore if parsing failed
				}
			}
		}
	}

}
