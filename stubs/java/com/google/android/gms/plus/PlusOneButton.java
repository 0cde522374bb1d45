// Stand-in for Google Play services (Google+): the +1 button. There is no +1 service on this
// device, so a tap hands the listener no intent to start.
package com.google.android.gms.plus;

import android.content.Context;
import android.content.Intent;
import android.view.View;

public class PlusOneButton extends View
{
	public interface OnPlusOneClickListener
	{
		void onPlusOneClick(Intent intent);
	}

	public PlusOneButton(Context context)
	{
		super(context);
	}

	public void initialize(String url, final OnPlusOneClickListener plusOneClickListener)
	{
		setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				plusOneClickListener.onPlusOneClick(null);
			}
		});
	}
}
