// Stand-in for Google Play services (Google+): sharing. The share becomes a plain ACTION_SEND
// intent with the text and the link, for whatever app on the device takes it.
package com.google.android.gms.plus;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class PlusShare
{
	public static class Builder
	{
		private String type;
		private CharSequence text;
		private Uri contentUrl;

		public Builder(Context context)
		{
		}

		public Builder setType(String mimeType)
		{
			type = mimeType;
			return this;
		}

		public Builder setText(CharSequence text)
		{
			this.text = text;
			return this;
		}

		public Builder setContentUrl(Uri uri)
		{
			contentUrl = uri;
			return this;
		}

		public Intent getIntent()
		{
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType(type);
			String message = text == null ? "" : text.toString();
			if (contentUrl != null)
				message = message.length() == 0 ? contentUrl.toString() : message + " " + contentUrl;
			intent.putExtra(Intent.EXTRA_TEXT, message);
			return intent;
		}
	}

	private PlusShare()
	{
	}
}
