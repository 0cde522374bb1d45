// Stand-in for the AppFlood SDK: a banner view; it stays empty.
package com.appflood;

import android.content.Context;
import android.view.View;

public class AFBannerView extends View
{
	public AFBannerView(Context context, int bannerSize)
	{
		super(context);
	}
}
