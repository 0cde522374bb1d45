/*
 * Receives install-source broadcasts and passes every one unchanged to the inherited receiver,
 * adding no handling of its own.
 */
package com.welronix.pbachallenge;

import android.content.Context;
import android.content.Intent;

import com.welronix.system.InstallSourceBroadcastReceiver;

public class CustomInstallSourceBroadcastReceiver extends InstallSourceBroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		super.onReceive(context, intent);
	}
}
