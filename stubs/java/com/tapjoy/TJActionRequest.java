// Stand-in for the Tapjoy SDK: a purchase or reward that content asks the app for.
package com.tapjoy;

public interface TJActionRequest
{
	String getRequestId();

	void cancelled();
}
