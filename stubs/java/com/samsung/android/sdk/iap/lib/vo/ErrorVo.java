// Stand-in for the Samsung In-App Purchase SDK: outcome code of a request (0 success, 1 canceled by
// the user).
package com.samsung.android.sdk.iap.lib.vo;

public class ErrorVo
{
	private final int errorCode;

	public ErrorVo(int errorCode)
	{
		this.errorCode = errorCode;
	}

	public int getErrorCode()
	{
		return errorCode;
	}
}
