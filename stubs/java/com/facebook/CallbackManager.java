// Stand-in for the Facebook SDK (core): routes activity results to the SDK's callbacks.
package com.facebook;

import android.content.Intent;

public interface CallbackManager
{
	/**
	 * Returns true when the result belonged to the SDK. The stand-in starts no activity, so no
	 * result is ever its own.
	 */
	boolean onActivityResult(int requestCode, int resultCode, Intent data);

	class Factory
	{
		public static CallbackManager create()
		{
			return new CallbackManager()
			{
				@Override
				public boolean onActivityResult(int requestCode, int resultCode, Intent data)
				{
					return false;
				}
			};
		}
	}
}
