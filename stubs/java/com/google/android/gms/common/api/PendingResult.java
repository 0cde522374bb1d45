// Stand-in for Google Play services (common api). The stand-in services answer from local data,
// so every result is ready when the call returns and is handed to the callback synchronously, on
// the thread that sets it.
package com.google.android.gms.common.api;

public class PendingResult<R extends Result>
{
	private final R result;

	public PendingResult(R result)
	{
		this.result = result;
	}

	public void setResultCallback(ResultCallback<? super R> callback)
	{
		callback.onResult(result);
	}
}
