// Stand-in for Google Analytics: takes the install referrer broadcast. Hits would go over the
// network, which the stand-in never calls, so the referrer is dropped.
package com.google.android.gms.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class CampaignTrackingReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
	}
}
