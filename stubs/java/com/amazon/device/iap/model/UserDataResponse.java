// Stand-in for the Amazon In-App Purchasing SDK: answer to PurchasingService.getUserData.
package com.amazon.device.iap.model;

public final class UserDataResponse
{
	/**
	 * No NOT_SUPPORTED status here, unlike Amazon's SDK.
	 */
	public enum RequestStatus
	{
		SUCCESSFUL,
		FAILED
	}

	private final RequestId requestId;
	private final RequestStatus requestStatus;

	public UserDataResponse(RequestId requestId, RequestStatus requestStatus)
	{
		this.requestId = requestId;
		this.requestStatus = requestStatus;
	}

	public RequestId getRequestId()
	{
		return requestId;
	}

	public RequestStatus getRequestStatus()
	{
		return requestStatus;
	}
}
