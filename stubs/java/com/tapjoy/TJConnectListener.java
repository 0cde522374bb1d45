// Stand-in for the Tapjoy SDK: hears the outcome of Tapjoy.connect.
package com.tapjoy;

public interface TJConnectListener
{
	void onConnectSuccess();

	void onConnectFailure();
}
