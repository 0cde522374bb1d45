// Stand-in for the InMobi SDK: hears that a rewarded interstitial was watched through.
package com.inmobi.monetization;

import java.util.Map;

public interface IMIncentivisedListener
{
	void onIncentCompleted(IMInterstitial interstitial, Map<Object, Object> rewards);
}
