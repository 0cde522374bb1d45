// Stand-in for the Adjust SDK: never called here, since nothing is sent.
package com.adjust.sdk;

public interface OnSessionTrackingFailedListener
{
	void onFinishedSessionTrackingFailed(AdjustSessionFailure sessionFailureResponseData);
}
