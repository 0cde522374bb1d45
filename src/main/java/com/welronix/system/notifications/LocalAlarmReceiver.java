/*
 * Handles the broadcast fired by a scheduled alarm: it reads the identifier from the Intent, finds
 * the pending notification with that identifier, and shows it now. Below Honeycomb it does
 * nothing.
 */
package com.welronix.system.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.welronix.system.ConcreteApplication;
import com.welronix.util.Log;

public class LocalAlarmReceiver extends BroadcastReceiver {
	static final String EXTRA_IDENTIFIER_KEY = "com.welronix.LocalNotification.identifier";
	
	@Override
	public void onReceive(Context context, Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
        	try {
        		Context defaultContext = ConcreteApplication.getDefaultContext();
        		// The receiver can run before any default context exists, so the broadcast's
        		// context is installed first.
        		if(defaultContext == null)
        			ConcreteApplication.setDefaultContext(context);
        		int identifier = intent.getExtras().getInt(EXTRA_IDENTIFIER_KEY);
        		LocalNotification notification = LocalNotification.getPendingNotification(identifier);
        		if(notification == null) {
        			Log.tagW("LocalAlarmReceiver", "Received alarm for notification with ID %d, but no pending notification with that identifier.", identifier);
        		} else {
        			notification.presentNow(context);
        		}
        	} catch(Throwable t) {
        		// Any throwable, including one from a missing extras bundle, is logged here
        		// instead of leaving onReceive.
        		Log.tagE("LocalAlarmReceiver", "Exception handling alarm (for notification)", t);
        	}
        }
	} 
}
