// Stand-in for the AdColony pub-services SDK: the activity that shows a modal toast.
package com.adcolony.pubservices;

import android.app.Activity;

public class AdColonyPubServicesModalActivity extends Activity
{
}
