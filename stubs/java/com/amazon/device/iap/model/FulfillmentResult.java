// Stand-in for the Amazon In-App Purchasing SDK: how the app handled a receipt.
package com.amazon.device.iap.model;

public enum FulfillmentResult
{
	FULFILLED,
	UNAVAILABLE
}
