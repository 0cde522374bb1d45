// Stand-in for Google Play services (common images). Images would be fetched from the network,
// which the stand-in never calls: every load reports no image through the main Looper.
package com.google.android.gms.common.images;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

public class ImageManager
{
	public interface OnImageLoadedListener
	{
		void onImageLoaded(Uri uri, Drawable drawable, boolean isRequestedDrawable);
	}

	private ImageManager()
	{
	}

	public static ImageManager create(Context context)
	{
		return new ImageManager();
	}

	public void loadImage(final OnImageLoadedListener listener, final Uri uri)
	{
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				listener.onImageLoaded(uri, null, false);
			}
		});
	}
}
