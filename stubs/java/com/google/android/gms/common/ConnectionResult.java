// Stand-in for Google Play services (common): the outcome of a failed connection attempt.
package com.google.android.gms.common;

public class ConnectionResult
{
	private final int errorCode;

	public ConnectionResult(int errorCode)
	{
		this.errorCode = errorCode;
	}

	public int getErrorCode()
	{
		return errorCode;
	}
}
