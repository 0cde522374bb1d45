// Stand-in for the Amazon In-App Purchasing SDK. It answers unpaid: a purchase ends FAILED, product
// data FAILED, and purchase updates hold no receipts. Only a test's own setPaid call makes the next
// purchase of that SKU end SUCCESSFUL. Answers reach the listener on the main thread, after the
// request's id has been returned.
package com.amazon.device.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class PurchasingService
{
	private static final String USER_ID = "stand-in-user";

	private static PurchasingListener listener;
	private static final Set<String> paidSkus = new HashSet<String>();

	private PurchasingService()
	{
	}

	/**
	 * For tests only: the next purchase of sku ends paid.
	 */
	public static synchronized void setPaid(String sku)
	{
		paidSkus.add(sku);
	}

	public static void registerListener(Context context, PurchasingListener purchasingListener)
	{
		listener = purchasingListener;
	}

	public static RequestId getUserData()
	{
		final RequestId requestId = new RequestId();
		answer(new Runnable()
		{
			@Override
			public void run()
			{
				// The answer carries no UserData here, unlike the Amazon SDK, whose successful
				// UserDataResponse holds the user's id and marketplace.
				listener.onUserDataResponse(new UserDataResponse(requestId, UserDataResponse.RequestStatus.SUCCESSFUL));
			}
		});
		return requestId;
	}

	public static RequestId getProductData(Set<String> skus)
	{
		final RequestId requestId = new RequestId();
		answer(new Runnable()
		{
			@Override
			public void run()
			{
				listener.onProductDataResponse(new ProductDataResponse(requestId, ProductDataResponse.RequestStatus.FAILED,
						Collections.<String, Product>emptyMap()));
			}
		});
		return requestId;
	}

	/**
	 * reset is ignored, since there are no receipts either way; the Amazon SDK returns all past
	 * receipts when it is true and only those since the last call when false.
	 */
	public static RequestId getPurchaseUpdates(boolean reset)
	{
		final RequestId requestId = new RequestId();
		answer(new Runnable()
		{
			@Override
			public void run()
			{
				listener.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(requestId, PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL,
						Collections.<Receipt>emptyList(), false));
			}
		});
		return requestId;
	}

	public static RequestId purchase(String sku)
	{
		final RequestId requestId = new RequestId();
		final PurchaseResponse response;
		synchronized (PurchasingService.class)
		{
			if (paidSkus.remove(sku))
				response = new PurchaseResponse(requestId, PurchaseResponse.RequestStatus.SUCCESSFUL,
						new Receipt(sku, "receipt-" + requestId, false), new UserData(USER_ID));
			else
				response = new PurchaseResponse(requestId, PurchaseResponse.RequestStatus.FAILED, null, new UserData(USER_ID));
		}
		answer(new Runnable()
		{
			@Override
			public void run()
			{
				listener.onPurchaseResponse(response);
			}
		});
		return requestId;
	}

	/**
	 * Nothing is owned here, so there is nothing to record.
	 */
	public static void notifyFulfillment(String receiptId, FulfillmentResult result)
	{
	}

	private static void answer(final Runnable toListener)
	{
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				if (listener != null)
					toListener.run();
			}
		});
	}
}
