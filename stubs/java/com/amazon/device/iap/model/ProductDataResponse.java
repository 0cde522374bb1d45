// Stand-in for the Amazon In-App Purchasing SDK: answer to PurchasingService.getProductData.
package com.amazon.device.iap.model;

import java.util.Map;

/**
 * Gives no request id, user data or unavailable SKUs, unlike Amazon's class.
 */
public final class ProductDataResponse
{
	public enum RequestStatus
	{
		SUCCESSFUL,
		FAILED,
		NOT_SUPPORTED
	}

	private final RequestId requestId;
	private final RequestStatus requestStatus;
	private final Map<String, Product> productData;

	public ProductDataResponse(RequestId requestId, RequestStatus requestStatus, Map<String, Product> productData)
	{
		this.requestId = requestId;
		this.requestStatus = requestStatus;
		this.productData = productData;
	}

	public RequestStatus getRequestStatus()
	{
		return requestStatus;
	}

	public Map<String, Product> getProductData()
	{
		return productData;
	}
}
