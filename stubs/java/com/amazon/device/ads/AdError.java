// Stand-in for the Amazon Mobile Ads SDK: why an ad failed to load.
package com.amazon.device.ads;

public class AdError
{
	public enum ErrorCode
	{
		NO_FILL,
		INTERNAL_ERROR
	}

	private final ErrorCode code;
	private final String message;

	AdError(ErrorCode code, String message)
	{
		this.code = code;
		this.message = message;
	}

	public ErrorCode getCode()
	{
		return code;
	}

	@Override
	public String toString()
	{
		return code + ": " + message;
	}
}
