// Stand-in for the Vungle SDK: hears ad availability and playback events.
package com.vungle.publisher;

public interface EventListener
{
	void onAdPlayableChanged(boolean isAdPlayable);

	void onAdUnavailable(String reason);

	void onAdStart();

	void onVideoView(boolean isCompletedView, int watchedMillis, int videoDurationMillis);

	void onAdEnd(boolean wasCallToActionClicked);
}
