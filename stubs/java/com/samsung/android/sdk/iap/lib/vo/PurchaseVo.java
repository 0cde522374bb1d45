// Stand-in for the Samsung In-App Purchase SDK: the item of a payment and, once paid, its purchase id.
package com.samsung.android.sdk.iap.lib.vo;

public class PurchaseVo
{
	private final String itemId;
	private final String purchaseId;

	public PurchaseVo(String itemId, String purchaseId)
	{
		this.itemId = itemId;
		this.purchaseId = purchaseId;
	}

	public String getItemId()
	{
		return itemId;
	}

	public String getPurchaseId()
	{
		return purchaseId;
	}
}
