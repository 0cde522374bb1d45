/*
 * Shows the Google sign-in dialog and dismisses itself as soon as an authentication change leaves
 * the user signed in. When it disappears it runs one of two callbacks, chosen by the signed-in
 * state at that moment. The required flag only changes the title, and the delegate's login action
 * starts user-initiated sign-in.
 */
package com.welronix.pbachallenge.gameservices.google;

import com.welronix.pbachallenge.ui.dialogs.Dialog;
import com.welronix.pbachallenge.ui.focus.FocusManager;
import com.welronix.pbachallenge.userdata.SaveManager;
import com.welronix.pbachallenge.util.AnimationUtils;
import com.welronix.pbachallenge.util.IssueManager;
import com.welronix.ui.Director;
import com.welronix.ui.animation.AnimationSequence;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;
import com.welronix.util.ReflectionUtils;

public class GoogleSignInDialog extends Dialog {
	
	private Runnable onCloseAndNotSignedIn;
	private Runnable onCloseAndSignedIn;
	/**
	 * The no-argument constructor sets this to true; it affects only the title text.
	 */
	private boolean required;
	
	public GoogleSignInDialog() {
		this(true);
	}
	
	public GoogleSignInDialog(boolean required) {
		super(SaveManager.getCurrentSaveGameOrNull());
		
		this.required = required;
		
		// Each dialog adds its own observer, called by method name.
		NotificationCenter.getDefaultCenter().addObserver(this, "authenticationChanged", "CSServicesManagerAuthenticationChanged", null);
	}
	
	@Override
	protected String getAnimationFileName() {
		return "dialog_google.animation";
	}

	@Override
	protected DialogDelegateInterface createDelegate() {
		return new GoogleSignInAnimationDelegate();
	}
	
	public void display(Runnable runOnCloseIfSignedIn) {
		this.onCloseAndSignedIn = runOnCloseIfSignedIn;
		super.display();
	}
	
	@Override
	protected void dialogWillAppear() {
	  IssueManager.LogIssue(IssueManager.IssueType.DATA_LOSS, "Google sign-in dialog shown");
		AnimationUtils.setPropertyInAllSequences(getAnimation(), "dialogTitle", AnimationSequence.Property.TEXT, required ? "Google Play Games Sign-in Required" : "Sign in to Google Play Games");
	}
	
	/**
	 * Sign-outs are ignored; only a signed-in state closes the dialog, by calling doDismiss by
	 * name on the main thread.
	 */
	private void authenticationChanged(Notification note) {
		if (GoogleGameServicesInterface.getInstance().getSignedIn())
			Director.runOnMainThread(new ReflectionUtils.MethodRunner(this, "doDismiss"));
	}
	
	@Override
	protected void dialogDidDisappear() {
		boolean loggedIn = GoogleGameServicesInterface.getInstance().getSignedIn();

		// Either callback may be null, and then nothing runs.
		final Runnable toRun = loggedIn ? onCloseAndSignedIn : onCloseAndNotSignedIn;
		if (toRun != null) {
			// Finish the displayer's pending actions on the main thread, then run the callback.
			Director.runOnMainThread(new Runnable() {
				
				public void run() {
					FocusManager.getSharedManager().getDisplayer().finishAllActions();
					toRun.run();
				}
			});
		}
	}
	
	public void setRunOnCloseIfNotSignedIn(Runnable toRunOnCloseIfNotSignedIn) {
		this.onCloseAndNotSignedIn = toRunOnCloseIfNotSignedIn;
	}

	private class GoogleSignInAnimationDelegate extends DialogDelegate {
		/**
		 * A successful sign-in posts the changed notification, which closes this dialog through
		 * authenticationChanged.
		 */
		private void googleLogin() {
			GoogleGameServicesInterface.beginUserInitiatedSignIn();
		}
	}

}
