// Stand-in for the Samsung In-App Purchase SDK. It answers unpaid: every payment ends canceled by
// the user (code 1). Only a test's own setPaid call makes the next payment of that item succeed
// (code 0). The outcome reaches the listener on the main thread.
package com.samsung.android.sdk.iap.lib.helper;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.samsung.android.sdk.iap.lib.listener.OnPaymentListener;
import com.samsung.android.sdk.iap.lib.vo.ErrorVo;
import com.samsung.android.sdk.iap.lib.vo.PurchaseVo;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class SamsungIapHelper
{
	private static final int PAYMENT_SUCCESS = 0;
	private static final int PAYMENT_CANCELED = 1;

	private static SamsungIapHelper instance;
	private static final Set<String> paidItems = new HashSet<String>();

	private SamsungIapHelper()
	{
	}

	/**
	 * The one helper; the mode (test or production) makes no difference here.
	 */
	public static synchronized SamsungIapHelper getInstance(Context context, int mode)
	{
		if (instance == null)
			instance = new SamsungIapHelper();
		return instance;
	}

	/**
	 * For tests only: the next payment of itemId ends paid.
	 */
	public static synchronized void setPaid(String itemId)
	{
		paidItems.add(itemId);
	}

	public void startPayment(String itemId, boolean showSuccessDialog, final OnPaymentListener listener)
	{
		final ErrorVo error;
		final PurchaseVo purchase;
		synchronized (SamsungIapHelper.class)
		{
			if (paidItems.remove(itemId))
			{
				error = new ErrorVo(PAYMENT_SUCCESS);
				purchase = new PurchaseVo(itemId, UUID.randomUUID().toString());
			}
			else
			{
				error = new ErrorVo(PAYMENT_CANCELED);
				purchase = new PurchaseVo(itemId, null);
			}
		}
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				listener.onPayment(error, purchase);
			}
		});
	}
}
