/*
 * Supplies the Android Google+ versions of the shared GoogleUtils hooks: it reports support,
 * builds a +1 button tied to a delegate, and opens a share dialog. A +1 button flows from
 * createPlusOneButtonImp into updatePlusOneButtonImp, which attaches the listener from
 * wrapDelegate. That listener either asks the user to sign in or lets the delegate decide whether
 * the +1 activity starts.
 */
package com.welronix.pbachallenge.gameservices.google;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.welronix.system.ConcreteApplication;
import com.welronix.ui.Director;
import com.welronix.util.Log;
import com.google.android.gms.plus.PlusOneButton;
import com.google.android.gms.plus.PlusShare;

public class GoogleUtils extends com.welronix.pbachallenge.util.GoogleUtils {

	@Override
	protected boolean getSupportedImp() {
		return true;
	}

	@Override
	protected View createPlusOneButtonImp(final PlusOneDelegate delegate) {
		View result;
		// If building or initializing the PlusOneButton throws, a plain empty View is returned so
		// the caller still has a view to lay out. Later updates pass over that view because it is
		// not a PlusOneButton.
		try{
			result = new PlusOneButton(ConcreteApplication.getConcreteApplication());
			updatePlusOneButtonImp(result, delegate);
		}catch(Exception e){
			Log.e("Error initializing +1 button.", e);
			result = new View(ConcreteApplication.getConcreteApplication());
		}
		return result;
	}

	@Override
	protected void updatePlusOneButtonImp(Object button, PlusOneDelegate delegate) {
		// Only real PlusOneButton instances are initialized, so the empty fallback view from
		// createPlusOneButtonImp is left untouched.
		if(button instanceof PlusOneButton){
			((PlusOneButton)button).initialize(delegate.getURLToPlusOne(), wrapDelegate(delegate));
		}

	}
	private PlusOneButton.OnPlusOneClickListener wrapDelegate(final PlusOneDelegate delegate){
		return new PlusOneButton.OnPlusOneClickListener() {
			public void onPlusOneClick(Intent intent) {
				// A null intent is handled like being signed out: the sign-in dialog is shown and
				// the delegate gets tapped(false).
				boolean signedIn = intent != null && GoogleGameServicesInterface.getInstance().getSignedIn();
				if(!signedIn){
					// The dialog and the delegate call both run on the main thread, and the
					// delegate is told the tap did not go through.
					Director.runOnMainThread(new Runnable() {
						public void run() {
							new GoogleSignInDialog().display(null);
							delegate.tapped(false);
						}
					});
				}else if(delegate.tapped(true)){
					ConcreteApplication.getConcreteApplication().startActivityForResult(intent, 15000);
				}
			}
		};
	}

	protected void sharePlusImp(final String shareMessage, final String sharedUrl) {
		// The share intent is built and started inside the runnable passed to runOnUiThread, with
		// false as that call's second argument.
		Director.runOnUiThread(new Runnable() {
			public void run() {
				PlusShare.Builder builder = new PlusShare.Builder(ConcreteApplication.getConcreteApplication());

				//set message and url
				builder.setType("text/plain");
				builder.setText(shareMessage);
				builder.setContentUrl(Uri.parse(sharedUrl));

				//call native share dialog
				ConcreteApplication.getConcreteApplication().startActivity(builder.getIntent());
			}
		},  false);
	}
}
