// Stand-in for Google Play services (common api): a status code (0 is success) with a message.
package com.google.android.gms.common.api;

public class Status
{
	private final int statusCode;
	private final String statusMessage;

	public Status(int statusCode, String statusMessage)
	{
		this.statusCode = statusCode;
		this.statusMessage = statusMessage;
	}

	public int getStatusCode()
	{
		return statusCode;
	}

	public String getStatusMessage()
	{
		return statusMessage;
	}

	public boolean isSuccess()
	{
		return statusCode <= 0;
	}

	@Override
	public String toString()
	{
		return "Status{statusCode=" + statusCode + ", statusMessage=" + statusMessage + "}";
	}
}
