/*
 * Makes the store's billing service bindable under Robolectric. It registers a service component
 * in the store package with an intent filter for the billing bind action. It then tells the shadow
 * application to connect a bind of that action, aimed at the store package, to a new
 * IInAppBillingService.Stub. Call it on the application before the activity is set up.
 */
package com.welronix.pbachallenge.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import com.android.vending.billing.IInAppBillingService;

import org.robolectric.shadows.ShadowPackageManager;

/**
 * The device's store app: its billing service answers the billing bind intent with the billing
 * stand-in, as the store's own service would.
 */
class HostBilling
{
	private static final String ACTION = "com.android.vending.billing.InAppBillingService.BIND";
	private static final String STORE = "com.android.vending";

	static void install(Application application)
	{
		ComponentName service = new ComponentName(STORE, "com.android.vending.billing.InAppBillingService");
		ShadowPackageManager packages = shadowOf(application.getPackageManager());
		packages.addServiceIfNotPresent(service);
		packages.addIntentFilterForService(service, new IntentFilter(ACTION));
		// The bind intent must name both the action and the store package, because only an intent
		// equal to this one is connected to the service.
		shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(new Intent(ACTION).setPackage(STORE), service,
				new IInAppBillingService.Stub());
	}
}
