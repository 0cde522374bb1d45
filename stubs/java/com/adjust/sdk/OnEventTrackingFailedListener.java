// Stand-in for the Adjust SDK: never called here, since nothing is sent.
package com.adjust.sdk;

public interface OnEventTrackingFailedListener
{
	void onFinishedEventTrackingFailed(AdjustEventFailure eventFailureResponseData);
}
