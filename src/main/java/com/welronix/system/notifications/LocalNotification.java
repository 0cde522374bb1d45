package com.welronix.system.notifications;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;

import com.welronix.system.ConcreteApplication;
import com.welronix.system.saving.StateSaverException;
import com.welronix.system.saving.Store;
import com.welronix.system.saving.propertylist.PLSavable;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;
import com.welronix.util.Dictionary;
import com.welronix.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class LocalNotification implements PLSavable {
    
	private static final String STORE_NAME = "CSPendingNotifications";
	
    private static Context mainContext;
    
    private final int identifier;
    private Date fireDate;
    /**
     * Holds -1 until it is resolved from smallIconName, or when no icon is set.
     */
    private int smallIcon = -1;
    private String smallIconName = "icon";
    private Bitmap largeIcon;
    private String largeIconName = "icon";
    private String title;
    private String body;

    private Dictionary extras;
    
    /**
     * Loaded from storage when the class initializes. It holds copies of scheduled notifications,
     * one per identifier.
     */
    private static List<LocalNotification> pendingNotifications = loadPendingNotifications();
    private static boolean pendingNotificationsDirty;
    
    public static void setMainContext(Context context) {
        mainContext = context;
        // When the context is a ConcreteApplication, saves are deferred to before pause and
        // changes only set the dirty flag. Otherwise every change is written at once.
        if(mainContext instanceof ConcreteApplication) {
        	// Save the pending notification list before the application pauses, if it has changed.
        	((ConcreteApplication)mainContext).runBeforePause(new Runnable() {
			
				@Override
				public void run() {
				if(pendingNotificationsDirty) {
					savePendingNotifications();
				}
			}
		}, Integer.MAX_VALUE);
        }
    }
    
    public LocalNotification(int identifier) {
        this.identifier = identifier;
    }
    
    public LocalNotification(LocalNotification copyFrom) {
    	this.identifier = copyFrom.identifier;
    	this.fireDate = copyFrom.fireDate;
    	this.smallIcon = copyFrom.smallIcon;
    	this.smallIconName = copyFrom.smallIconName;
    	this.largeIcon = copyFrom.largeIcon;
    	this.largeIconName = copyFrom.largeIconName;
        this.title = copyFrom.title;
        this.body = copyFrom.body;
        if(copyFrom.extras != null)
        	this.extras = new Dictionary(copyFrom.extras);
    }
    
    public void saveState(PLStateSaver saver) throws StateSaverException {
    	saver.putInt("identifier", identifier);
    	saver.putDate("fireDate", fireDate);
		// The name is preferred over the numeric id, because resource ids may change between
		// builds.
		if (smallIconName != null) {
            saver.putString("smallIconName", smallIconName);
        } else if (smallIcon != -1) {
            saver.putInt("smallIcon", smallIcon);
        }
		// A large icon set by name is stored by name. Only a bitmap with no name is stored, as PNG
		// bytes.
		if (largeIconName != null) {
            saver.putString("largeIconName", largeIconName);
        } else if (largeIcon != null) {
        	ByteArrayOutputStream output = new ByteArrayOutputStream();
            largeIcon.compress(Bitmap.CompressFormat.PNG, 100, output);
            try {
            	output.close();
            } catch (IOException e) {
            }
            saver.putData("largeIcon", output.toByteArray());
        }
    	saver.putString("title", title);
    	saver.putString("body", body);
    	if(extras != null)
    		saver.putEncodedDictionary("extras", extras);
    }
    
    /**
     * Only the identifier is read here, because it is final. The other fields come from
     * initWithStateLoader.
     */
    public LocalNotification(PLStateLoader loader) {
    	this.identifier = loader.getInt("identifier");
    }
    
    public void initWithStateLoader(PLStateLoader loader) throws StateSaverException {
    	this.fireDate = loader.getDate("fireDate");
        this.smallIconName = loader.getString("smallIconName");
        if(this.smallIconName == null)
        	this.smallIcon = loader.getInt("smallIcon", -1);
        this.largeIconName = loader.getString("largeIconName");
        if (this.largeIconName == null) {
            byte[] largeIconData = loader.getData("largeIcon");
            if (largeIconData != null) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // With inScaled false, the saved bitmap is decoded at its stored pixel size,
                // without density rescaling.
                options.inScaled = false;
                largeIcon = BitmapFactory.decodeByteArray(largeIconData, 0, largeIconData.length, options);
            }
        }
        this.title = loader.getString("title");
        this.body = loader.getString("body");
        this.extras = loader.getSavedDictionary("extras");
    }
    
    
    /**
     * Gets the unique, integer identifier for this notification.  Can be used to cancel
     * a pending notification.
     * @return the notification's identifier
     */
    public int getIdentifier() {
        return identifier;
    }
    
    /**
     * Gets the fire date for this notification.  The notification must be scheduled
     * before it will fire.
     * @return the date that this notification will fire
     */
    public Date getFireDate() {
        return fireDate;
    }
    
    /**
     * Sets the fire date for this notification.  If set to null, this notification
     * will fire as soon as it is scheduled.
     * @param fireDate the date at which to fire the notification, or null to fire immediately
     */
    public void setFireDate(Date fireDate) {
        this.fireDate = fireDate;
    }
    
    /**
     * Sets the small icon to use in the status bar.  If not set, the drawable named
     * "icon" is used.
     * @param smallIcon an id for a drawable resource.
     */
    public void setSmallIcon(int smallIcon) {
    	smallIconName = null;
        this.smallIcon = smallIcon;
    }
    
    /**
     * Similar to {@link #setSmallIcon(int)} except uses a resource name instead of id.
     * 
     * @param smallIconName The name of a drawable to use as the small icon.
     */
    public void setSmallIcon(String smallIconName) {
    	this.smallIconName = smallIconName;
    	this.smallIcon = -1;
    }
    
    public int getSmallIcon() {
    	return getSmallIcon(mainContext);
    }
    
    private int getSmallIcon(Context context) {
    	// Resolves the name lazily and caches the result. getIdentifier returns 0 for an unknown
    	// name, and that 0 is cached too.
    	if(smallIconName != null && smallIcon == -1)
    		smallIcon = context.getResources().getIdentifier(smallIconName, "drawable", context.getPackageName());
    	return smallIcon;
    }
    
    public String getSmallIconName() {
    	return smallIconName;
    }
    
    /**
     * Sets the large icon to use in the status bar.  If not set, the drawable named
     * "icon" is used.
     * @param largeIcon A bitmap for the notification's large icon.
     */
    public void setLargeIcon(Bitmap largeIcon) {
    	this.largeIcon = largeIcon;
    	largeIconName = null;
    }
    
    public void setLargeIconName(String largeIconName) {
    	// Checks identity first so that two nulls count as equal. Only a real change discards the
    	// cached bitmap.
    	if(this.largeIconName != largeIconName && (this.largeIconName == null || !this.largeIconName.equals(largeIconName))) {
    		this.largeIcon = null;
    		this.largeIconName = largeIconName;
    	}
    }
    
    public Bitmap getLargeIcon() {
    	return getLargeIcon(mainContext);
    }
    
    private Bitmap getLargeIcon(Context context) {
    	// Decodes the named drawable on first use and caches it. An unknown name yields identifier
    	// 0.
    	if(largeIcon == null && largeIconName != null) {
    		Resources resources = context.getResources();
    		int identifier = resources.getIdentifier(largeIconName, "drawable", context.getPackageName());
    		largeIcon = BitmapFactory.decodeResource(resources, identifier);
    	}
    	return largeIcon;
    }
    
    public String getLargeIconName() {
    	return this.largeIconName;
    }
    
    
    /**
     * Sets the title for this notification, shown as part of the notification.
     * @param title The title for this notification.
     */
    public void setTitle(String title) {
        this.title = title;
    }
    
    /**
     * Gets the title for this notification.
     * @return The title for this notification, or null if one wasn't set.
     */
    public String getTitle() {
        return title;
    }
    
    /**
     * Sets the body text for this notification, shown as part of the notification.
     * @param body the body text for this notification
     */
    public void setBody(String body) {
        this.body = body;
    }
    
    /**
     * Gets the body text for this notification.
     * @return The body text for this notification, or null if none was set.
     */
    public String getBody() {
        return body;
    }
    
    /**
     * Sets a string extra for the notification.  This will be passed to the Intent used
     * to launch the application.  A null value removes the extra.
     * @param key The key to be used for this attribute.
     * @param value The value for this extra attribute.
     */
    public void setStringExtra(String key, String value) {
    	// The extras Dictionary exists only while it holds at least one entry.
    	if(extras == null && value != null)
    		extras = new Dictionary();
    	if(value != null)
			extras.put(key, value);
    	else if(extras != null) {
    		extras.remove(key);
    		if(extras.size() == 0)
    			extras = null;
    	}
    }
    
    /**
     * Gets a string extra for the notification.
     * @param key The key to be used for this attribute.
     * @return The value for this extra attribute.
     */
    public String getStringExtra(String key) {
    	return extras != null ? extras.getString(key) : null;
    }
    
    private static AlarmManager getAlarmManager() {
    	// Throws NullPointerException if setMainContext was never called.
    	return (AlarmManager) mainContext.getSystemService(Context.ALARM_SERVICE);
    }
    
    public void schedule() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
        	if(fireDate == null) // we can't schedule this in the future, so just present it now
        		presentNow();
        	else {
        		AlarmManager alarmManager = getAlarmManager();
        		if (alarmManager != null) {
        			PendingIntent pendingIntent = getAlarmPendingIntent(identifier, extras);
        			// Converts the wall-clock fire date into the elapsed-realtime clock. For
        			// example, a fire date 60000 ms from now becomes elapsedRealtime() + 60000. A
        			// past date gives an earlier time, which the alarm manager fires right away.
        			alarmManager.set(AlarmManager.ELAPSED_REALTIME, fireDate.getTime() - System.currentTimeMillis() + SystemClock.elapsedRealtime(), pendingIntent);
        			// A copy is stored, so later edits to this object do not change the scheduled
        			// notification.
        			addPendingNotification(new LocalNotification(this));
        		}
        	}
        }
    }
    
    private static PendingIntent getAlarmPendingIntent(int identifier, Dictionary extras) {
    	String packageName = mainContext.getPackageName();
    	Intent alarmIntent = new Intent(mainContext, LocalAlarmReceiver.class);
        // The per-identifier data URI makes each alarm's Intent distinct. Without it,
        // FLAG_UPDATE_CURRENT with request code 0 would make all alarms share one PendingIntent.
        alarmIntent.setData(Uri.parse("csapps_" + packageName + "://" + identifier));
        alarmIntent.putExtra(LocalAlarmReceiver.EXTRA_IDENTIFIER_KEY, identifier);
        putExtras(extras, alarmIntent);
        
        // cancel builds this same PendingIntent, with null extras, to find the alarm. Extras do
        // not take part in the match, but the data URI does.
        return PendingIntent.getBroadcast(mainContext, 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
    
    private static void putExtras(Dictionary extras, Intent intent) {
    	if(extras != null) {
	    	for(Iterator i = extras.keySet().iterator(); i.hasNext();) {
	    		String key = (String)i.next();
	    		// Every extra is written as a string.
	    		intent.putExtra(key, extras.getString(key));
	    	}
    	}
    }
    
    /**
     * Calling this method will cause the title and body text to appear immediately as a notification.
     */
    public void presentNow() {
    	presentNow(mainContext);
    }
    
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    protected void presentNow(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            String packageName = context.getPackageName();
            Intent notificationIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
            putExtras(extras, notificationIntent);
            // FLAG_ACTIVITY_NEW_TASK is set on the Intent; the request code keeps each identifier's PendingIntent distinct.
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent contentIntent = PendingIntent.getActivity(context, identifier, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    
            Notification.Builder builder = new Notification.Builder(context).setAutoCancel(true);
            if (getSmallIcon(context) != -1) {
            	builder.setSmallIcon(getSmallIcon(context));
            }
            if (title != null) {
            	builder.setContentTitle(title);
            }
            if (body != null) {
            	builder.setContentText(body);
            }
            if (getLargeIcon(context) != null) {
			    builder.setLargeIcon(getLargeIcon(context));
            }
			builder.setContentIntent(contentIntent);
			
            Notification notification = builder.getNotification();
            
            NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Posting again with the same identifier replaces the shown notification.
            notificationManager.notify(identifier, notification);
            
        	// Once shown, the notification is no longer pending. This also applies when presentNow
        	// is called directly.
        	removePendingNotification(identifier);
        }
    }

    /**
     * Cancels this notification if it is scheduled.
     */
    public void cancel() {
        cancel(this.getIdentifier());
    }

    /**
     * Cancels a notification that has the given identifier if it is scheduled.
     * @param identifier The identifier of the notification to cancel.
     */
    public static void cancel(int identifier) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Throws NullPointerException if the main context was never set.
            getAlarmManager().cancel(getAlarmPendingIntent(identifier, null));
            removePendingNotification(identifier);
        }
    }
    
    /**
     * Cancels all notifications that have been scheduled.
     */
    public static synchronized void cancelAll() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            if ( pendingNotifications.size() > 0 ) {
                // Each alarm is cancelled with a PendingIntent matching the one it was scheduled with.
                AlarmManager manager = getAlarmManager();
                for( LocalNotification notice : pendingNotifications )
                    manager.cancel(getAlarmPendingIntent(notice.identifier, null));
                pendingNotifications.clear();
                markPendingNotificationsDirty();
            }
        }
    }
    
    /**
     * Linear search. The list holds at most one entry per identifier.
     */
    static synchronized LocalNotification getPendingNotification(int identifier) {
    	int count = pendingNotifications.size();
    	for(int i = 0; i < count; i++) {
    		LocalNotification notice = pendingNotifications.get(i);
    		if( notice.identifier == identifier ) {
    			return notice;
    		}
    	}
    	return null;
    }
    
    private static synchronized void addPendingNotification(LocalNotification notice) {
    	int count = pendingNotifications.size();
    	// Store a copy of each LocalNotification so that the user can keep editing the object and re-schedule
    	// it without needing to worry about messing up this notification.
		int i;
		for(i = 0; i < count; i++) {
			if(pendingNotifications.get(i).identifier == notice.identifier) {
				pendingNotifications.set(i, notice);
				break;
			}
		}
		if(i == count) {
			pendingNotifications.add(notice);
		}
		markPendingNotificationsDirty();
    }
    
    private static synchronized void removePendingNotification(int identifier) {
        int count = pendingNotifications.size();
		int i;
		for(i = 0; i < count; i++) {
			if(pendingNotifications.get(i).identifier == identifier) {
				pendingNotifications.remove(i);
				break;
			}
		}
		// The list is marked dirty only when something was actually removed.
		if(i != count) {
			markPendingNotificationsDirty();
		}
    }
    
    private static void markPendingNotificationsDirty() {
    	if(mainContext instanceof ConcreteApplication) {
    		pendingNotificationsDirty = true;
    	} else {
    		savePendingNotifications();
    	}
    }
    
    private static Dictionary toSave;
    private static synchronized void savePendingNotifications() {
    	pendingNotificationsDirty = false;
    	// The wrapper references the live list rather than a snapshot, so it is built once and
    	// later saves reuse it.
    	if(toSave == null) {
    		toSave = new Dictionary();
    		toSave.putInt("version", 0);
    		toSave.putList("pendingNotifications", pendingNotifications);
    	}
    	Store.StoreOutputStream stream = Store.openDataForWriting(STORE_NAME, Store.StoreLocationType.APPLICATION);
    	try {
			// SaveHelper writes toSave under the key "r".
			PLStateSaver.encodeRootObjectToStream(new SaveHelper(), stream);
		} catch (Exception e) {
			Log.tagE("LocalNotification", "Error saving pending notifications", e);
			// Aborts the partial write. close is still called afterwards.
			stream.abort();
		}
		if(stream != null) {
			try {
				stream.close();
			} catch (IOException e) {
			}
		}
    }
    
    private static List<LocalNotification> loadPendingNotifications() {
    	List<LocalNotification> notifications = null;
    	InputStream stream = Store.openDataForReading(STORE_NAME, Store.StoreLocationType.APPLICATION);
    	if(stream != null) {
    		try {
    			// A stored root that is not a SaveHelper raises ClassCastException, which is
    			// logged. The list then starts empty.
    			SaveHelper loaded = (SaveHelper)PLStateLoader.decodeObjectFromStream(stream);
    			if(loaded.loadedDictionary != null)
    				notifications = loaded.loadedDictionary.getList("pendingNotifications");
			} catch (Exception e) {
				Log.tagE("LocalNotification", "Error loading pending notifications", e);
			}
    	}
    	
		return notifications == null ? new ArrayList<LocalNotification>() : notifications;
    }
    
    private static class SaveHelper implements PLSavable {
    	public Dictionary loadedDictionary;
    	public SaveHelper() {
    	}
    	
    	public SaveHelper(PLStateLoader loader) {
    	}
    	
		public void saveState(PLStateSaver saver) throws StateSaverException {
			saver.putEncodedDictionary("r", toSave);
		}
		public void initWithStateLoader(PLStateLoader loader) throws StateSaverException {
			loadedDictionary = loader.getRequiredDictionary("r");
		}
    }
}
