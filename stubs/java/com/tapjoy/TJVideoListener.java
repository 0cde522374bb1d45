// Stand-in for the Tapjoy SDK: hears about video ads playing.
package com.tapjoy;

public interface TJVideoListener
{
	void onVideoStart();

	void onVideoError(int errorCode);

	void onVideoComplete();
}
