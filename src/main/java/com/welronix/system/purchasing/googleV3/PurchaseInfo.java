/*
 * Parses one purchase's JSON data once in the constructor and keeps its order id and purchase
 * token for the getters.
 */
package com.welronix.system.purchasing.googleV3;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase as the billing service reports it: its JSON purchase data and signature, with the
 * order id and purchase token read from that data (empty when the data can't be read).
 */
public class PurchaseInfo
{
	private final String orderId;
	private final String token;

	public PurchaseInfo(String purchaseData, String signature)
	{
		JSONObject json;
		try
		{
			// Unreadable data is replaced by an empty object, so both fields become empty strings
			// instead of the constructor failing.
			json = new JSONObject(purchaseData);
		}
		catch (JSONException e)
		{
			json = new JSONObject();
		}
		orderId = json.optString("orderId");
		token = json.optString("purchaseToken");
	}

	public String getOrderId()
	{
		return orderId;
	}

	public String getToken()
	{
		return token;
	}
}
