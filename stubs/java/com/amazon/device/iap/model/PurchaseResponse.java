// Stand-in for the Amazon In-App Purchasing SDK: answer to PurchasingService.purchase.
package com.amazon.device.iap.model;

public final class PurchaseResponse
{
	/**
	 * Lacks the Amazon SDK's NOT_SUPPORTED status, so code built on this stub never sees it.
	 */
	public enum RequestStatus
	{
		SUCCESSFUL,
		FAILED,
		INVALID_SKU,
		ALREADY_PURCHASED
	}

	private final RequestId requestId;
	private final RequestStatus requestStatus;
	private final Receipt receipt;
	private final UserData userData;

	public PurchaseResponse(RequestId requestId, RequestStatus requestStatus, Receipt receipt, UserData userData)
	{
		this.requestId = requestId;
		this.requestStatus = requestStatus;
		this.receipt = receipt;
		this.userData = userData;
	}

	public RequestId getRequestId()
	{
		return requestId;
	}

	public RequestStatus getRequestStatus()
	{
		return requestStatus;
	}

	/**
	 * Null unless the purchase succeeded.
	 */
	public Receipt getReceipt()
	{
		return receipt;
	}

	public UserData getUserData()
	{
		return userData;
	}
}
