/*
 * Runs the profile slide-out panel. getSequenceName() picks which animation sequence to show from
 * the login state and fills its text fields as it does so. Between activate() and deactivate() the
 * panel listens for authentication and name notifications. The inner delegate handles logout,
 * builds the profile image and the name EditText, and copies typed names into HumanPlayer.
 * loginValid, nameField, placeholderText and originalName are shared by both classes. Every
 * login-state change goes through setLoginValid, which posts this class's two notifications with
 * the Profile as sender.
 */
package com.welronix.pbachallenge.ui.navcontent;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.welronix.pbachallenge.MainApplication;
import com.welronix.pbachallenge.game.HumanPlayer;
import com.welronix.pbachallenge.gameservices.LocalPlayerInfo;
import com.welronix.pbachallenge.gameservices.ServicesManager;
import com.welronix.pbachallenge.gameservices.google.SnapshotsSaveBacking;
import com.welronix.pbachallenge.ui.AnimationDelegate;
import com.welronix.pbachallenge.ui.PlayerImageView;
import com.welronix.pbachallenge.ui.focus.FocusDisplayer;
import com.welronix.pbachallenge.ui.focus.FocusLayer;
import com.welronix.pbachallenge.ui.focus.FocusManager;
import com.welronix.pbachallenge.ui.focus.FocusableItem;
import com.welronix.pbachallenge.userdata.SaveManager;
import com.welronix.pbachallenge.util.AnimationUtils;
import com.welronix.sauron.social.FacebookInterface;
import com.welronix.system.ConcreteApplication;
import com.welronix.ui.Director;
import com.welronix.ui.animation.AnimatedViewInfo;
import com.welronix.ui.animation.Animation;
import com.welronix.ui.animation.AnimationSequence.Property;
import com.welronix.ui.animation.AnimationView;
import com.welronix.util.Dictionary;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;

public class Profile {
	/**
	 * Posted only on a real transition of loginValid. LOGIN_CONFIRMED_NOTIFICATION is posted
	 * whenever the caller asks to continue, even if the value did not change.
	 */
	public static final String LOGIN_STATUS_CHANGED_NOTIFICATION = "PBProfileLoginStatusChanged";
	public static final String LOGIN_CONFIRMED_NOTIFICATION = "PBProfileLoginConfirmed";
	
	private ProfileAnimationDelegate delegate;
	private Animation animation;
    /**
     * Seeded from HumanPlayer at construction. After that it changes only through setLoginValid.
     */
    private boolean loginValid = HumanPlayer.hasLoginInfo();
    private EditText nameField;
    /**
     * Read only when setupEditText builds the field. configureLocalScreen switches it to "Edit
     * Name", so that must run before the field is created for the new hint to show.
     */
    private String placeholderText = "Enter Name";
    /**
     * Last committed name. It is set when an empty field gains focus while logged in, and on a
     * non-empty editor action. It is the fallback when the field is cleared.
     */
    private String originalName;
    
	public Profile(Animation mainAnimation) {
		animation = mainAnimation;
		delegate = new ProfileAnimationDelegate();
	}

	public AnimationView.Delegate getDelegate() {
		return delegate;
	}
	
	/**
	 * Each addObserver here must be matched by a removeObserver in deactivate() with the same name
	 * and sender. Otherwise the handlers stay registered.
	 */
	public void activate() {
		NotificationCenter.getDefaultCenter().addObserver(this, "googleAuthenticationChanged", "CSServicesManagerAuthenticationChanged", null);
		NotificationCenter.getDefaultCenter().addObserver(this, "facebookAuthenticationChanged", "FacebookAuthenticatedChanged", null);
		NotificationCenter.getDefaultCenter().addObserver(this, "nameChanged", "nameChanged", HumanPlayer.getSharedHumanPlayer());
	}
	
	public void deactivate() {
		NotificationCenter.getDefaultCenter().removeObserver(this, "CSServicesManagerAuthenticationChanged", null);
		NotificationCenter.getDefaultCenter().removeObserver(this, "FacebookAuthenticatedChanged", null);
		NotificationCenter.getDefaultCenter().removeObserver(this, "nameChanged", HumanPlayer.getSharedHumanPlayer());
	}
	
	/**
	 * While the Facebook login is live but ServicesManager does not sign in automatically, a
	 * temporary "Loading..." name is shown. In every case it re-checks login info and asks to
	 * continue.
	 */
	private void facebookAuthenticationChanged(Notification note) {
		if (FacebookInterface.isLoggedIn() && !ServicesManager.getInstance().getSignsInAutomatically()) {
			HumanPlayer.getSharedHumanPlayer().setTemporaryName("Loading...");
		}
		setLoginValid(HumanPlayer.hasLoginInfo(), true);
	}
	
	private void googleAuthenticationChanged(Notification note) {
		// With cloud save on, the logout flow in the delegate handles authentication changes.
		if (SnapshotsSaveBacking.getCloudSaveMode() == SnapshotsSaveBacking.CloudSaveMode.OFF) {
			setLoginValid(HumanPlayer.hasLoginInfo(), true);
		}
	}
	
	/**
	 * Example: if loginValid is already true and this is called with (true, true), only
	 * LOGIN_CONFIRMED_NOTIFICATION is posted. With (false, false), only the status-changed notice
	 * is posted, and only if the value was true.
	 */
	private void setLoginValid(final boolean newValid, final boolean continueToNextScreenIfInitialLogin) {
		Runnable toRun = new Runnable() {
			public void run() {
				// loginValid is updated before the notification is posted, so observers calling
				// getLoginValid() during it see the new value.
				if (loginValid != newValid) {
					loginValid = newValid;
					NotificationCenter.getDefaultCenter().postNotification(LOGIN_STATUS_CHANGED_NOTIFICATION, Profile.this);
				}
				if (continueToNextScreenIfInitialLogin) {
					NotificationCenter.getDefaultCenter().postNotification(LOGIN_CONFIRMED_NOTIFICATION, Profile.this);
				}
			}
		};
		
		// On the main thread, observers run before this method returns. Off it, the update and
		// both posts happen later.
		if (Director.isMainThread()) {
			toRun.run();
		} else {
			Director.runOnMainThread(toRun);
		}
	}
	
	public boolean getLoginValid() {
		return loginValid;
	}
	
	/**
	 * Unlike setLoginValid, this always defers to the main thread. It writes the name into every
	 * sequence that shows one, not just the visible one, so whichever sequence appears next is
	 * current.
	 */
	private void nameChanged(Notification note) {
	    Director.runOnMainThread(new Runnable() {
            public void run() {
            	String name = HumanPlayer.getSharedHumanPlayer().getName();
            	
                AnimationUtils.setProperty(animation, "slideout_loggedInFB",      "fbName",    Property.TEXT, name);
                AnimationUtils.setProperty(animation, "slideout_loggedInGP",      "fbName",    Property.TEXT, name);
                AnimationUtils.setProperty(animation, "slideout_profileGPFB",     "fbName",    Property.TEXT, name);

                AnimationUtils.setProperty(animation, "slideout_loggedInLocal",     "localName", Property.TEXT, name);
                AnimationUtils.setProperty(animation, "slideout_loggedInLocalNoFB", "localName", Property.TEXT, name);
                AnimationUtils.setProperty(animation, "slideout_loggedInLocalGP",   "localName", Property.TEXT, name);
                AnimationUtils.setProperty(animation, "slideout_loggedInLocalGPFB", "localName", Property.TEXT, name);
            }
        });
	}
	
	/**
	 * Filling in fields is a side effect of choosing the sequence. Superclean and TV builds are
	 * treated alike. Example: no login info, not superclean, Google game services present gives
	 * "slideout_profileLoginGPL". When Google game services exist, the Facebook branch is never
	 * reached for a logged-in player.
	 */
	public String getSequenceName() {
		boolean superclean = MainApplication.getMainApplication().isSuperclean() || MainApplication.getMainApplication().isTVVariant();
		boolean hasGoogleGameServices = MainApplication.getMainApplication().hasGoogleGameServices();
		
		String sequenceName;
		if (!HumanPlayer.hasLoginInfo()) {
			configureNotLoggedInScreen();

			sequenceName = superclean ?
					"slideout_profileLoginNoFB" : hasGoogleGameServices ? "slideout_profileLoginGPL" : "slideout_profileLogin";
		} else if (hasGoogleGameServices) {
			// Automatic sign-in selects the Google sequence; otherwise the local-name variant for
			// Google builds is used.
			boolean signsInAutomatically = ServicesManager.getInstance().getSignsInAutomatically();
			if (signsInAutomatically) {
				configureGooglePlayScreen();
				sequenceName = "slideout_loggedInGP";
			} else {
				configureLocalScreen();
				sequenceName = "slideout_loggedInLocalGP";
			}
		} else if (FacebookInterface.isLoggedIn()) {
			configureFacebookScreen();
			sequenceName = "slideout_loggedInFB";
		} else {
			configureLocalScreen();
			sequenceName = superclean ?
					"slideout_loggedInLocalNoFB" : "slideout_loggedInLocal";
		}
		return sequenceName;
	}
	
	private void configureFacebookScreen() {
        AnimationUtils.setProperty(animation, "slideout_loggedInFB", "fbName", Property.TEXT, HumanPlayer.getSharedHumanPlayer().getName());
	}
	
	private void configureGooglePlayScreen() {
        AnimationUtils.setProperty(animation, "slideout_loggedInGP", "fbName", Property.TEXT, HumanPlayer.getSharedHumanPlayer().getName());
    	String text;
    	// Any mode other than ON gets the not-saved message.
    	if (SnapshotsSaveBacking.getCloudSaveMode() == SnapshotsSaveBacking.CloudSaveMode.ON) {
    		text = "Your game is saved to your account. If you sign out, you will start a new game. Sign back in " +
    				"to resume this game.";
    	} else {
    		text = "Your game is NOT being saved to your account. To sync between devices, enable cloud save from the settings menu.";
    	}
        AnimationUtils.setProperty(animation, "slideout_loggedInGP", "fbLogoutText", Property.TEXT, text);
	}
	
	/**
	 * The name goes into all four local sequences, whichever one getSequenceName returns.
	 * fbLoginText is overwritten only when cloud save is OFF and is otherwise left as loaded.
	 */
	private void configureLocalScreen() {
		placeholderText = "Edit Name";
		
        AnimationUtils.setProperty(animation, "slideout_loggedInLocal",     "localName", Property.TEXT, HumanPlayer.getSharedHumanPlayer().getName());
        AnimationUtils.setProperty(animation, "slideout_loggedInLocalGP",   "localName", Property.TEXT, HumanPlayer.getSharedHumanPlayer().getName());
        AnimationUtils.setProperty(animation, "slideout_loggedInLocalNoFB", "localName", Property.TEXT, HumanPlayer.getSharedHumanPlayer().getName());
        AnimationUtils.setProperty(animation, "slideout_loggedInLocalGPFB", "localName", Property.TEXT, HumanPlayer.getSharedHumanPlayer().getName());
        
        if (SnapshotsSaveBacking.getCloudSaveMode() == SnapshotsSaveBacking.CloudSaveMode.OFF) {
        	AnimationUtils.setProperty(animation, "slideout_loggedInLocalGP", "fbLoginText", 
            		Property.TEXT, "Enable multiplayer, leaderboards, achievements, and quests.");
        }
	}
	
	private void configureNotLoggedInScreen() {
		// The connect text is replaced only with cloud save OFF; in other modes the sequence keeps
		// its own text.
		if (SnapshotsSaveBacking.getCloudSaveMode() == SnapshotsSaveBacking.CloudSaveMode.OFF) {
			AnimationUtils.setProperty(animation, "slideout_profileLoginGPL", "fbConnectText", 
	        		Property.TEXT, "Enable multiplayer, leaderboards, achievements, and quests.");
		}
	}
	
    /**
     * Expects the current focus layer to contain an item named "contentGroup".
     */
    public void focusFromList() {
        FocusLayer layer = FocusManager.getSharedManager().getCurrentLayer();
        layer.setFocus(layer.getFocusItem("contentGroup"), FocusDisplayer.NavigationType.RIGHT);
    }
	
	/**
	 * Observers it registers use the delegate, not the Profile, as the observing object, so they
	 * are removed separately from deactivate().
	 */
	private class ProfileAnimationDelegate extends AnimationDelegate {
		private void fbLogin() {
			FacebookInterface.loginOnly();
		}
		
		private void fbLogout() {
			FacebookInterface.logout();
		}
		
		private void googleLogin() {
			// Sets the return flag before signing in, so it is in place for any reload the sign-in
			// triggers.
			MainApplication.getMainApplication().returnToProfilePageOnReload();
			ServicesManager.getInstance().signIn();
		}
		
		/**
		 * Example with cloud save on and currently signed in: save, reset the game, then wait for
		 * both "backingClosed" and the authentication-change notice. The reopen happens in
		 * googleLogoutCompleted. If not signed in, no authentication notice is awaited, so reopen
		 * runs at once.
		 */
		private void googleLogout() {
			if (SnapshotsSaveBacking.getCloudSaveMode() != SnapshotsSaveBacking.CloudSaveMode.OFF) {
				// With cloud save, save first, then sign out and reopen the save backings.
				SaveManager.getInstance().saveData();
				
				MainApplication.getMainApplication().returnToProfilePageOnReload();
				SaveManager.getInstance().signOutAndResetGame();
				
				// An authentication change notice is only expected if we are currently signed in.
				boolean expectAuthenticationChangedMessage = ServicesManager.getInstance().getSignedIn();
				if (expectAuthenticationChangedMessage) {
					NotificationCenter.getDefaultCenter().addObserver(this, "googleLogoutCompleted", "CSServicesManagerAuthenticationChanged", null);
				}
				NotificationCenter.getDefaultCenter().addObserver(this, "snapshotBackingClosed", "backingClosed", null);
				
				if (!expectAuthenticationChangedMessage) {
					// No authentication change notice is coming, so reopen now.
					SaveManager.getInstance().reopen();
				}
			} else {
				// Without cloud save, sign out directly.
				ServicesManager.getInstance().signOut();
			}
		}
		
		private void snapshotBackingClosed(Notification note) {
			// Now that our game data backing is closed, we can sign out.
			ServicesManager.getInstance().signOut();
			// Removing itself limits the handler to one run per logout.
			NotificationCenter.getDefaultCenter().removeObserver(this, "backingClosed", null);
		}
		
		private void googleLogoutCompleted(Notification note) {
			// Deregisters before reopening so a later authentication change does not trigger
			// another reopen.
			NotificationCenter.getDefaultCenter().removeObserver(this, "CSServicesManagerAuthenticationChanged", null);
			SaveManager.getInstance().reopen();
		}
		
		@Override
	    public com.welronix.ui.View willLoadView(AnimationView animationView, AnimatedViewInfo animatedView) {
	        com.welronix.ui.View view;
	        // Only the "profileImage" view is replaced, by a PlayerImageView bound to the shared
	        // player. All other identifiers get the superclass view.
	        if (animatedView.getIdentifier().equals("profileImage")) {
	            PlayerImageView playerImageView = new PlayerImageView();
	            view = playerImageView;
	            playerImageView.setPlayer(HumanPlayer.getSharedHumanPlayer());
	        } else {
	            view = super.willLoadView(animationView, animatedView);
	        }
	        return view;
	    }

		private void focusEditText() {
			Director.runOnMainThread(new Runnable() {
				public void run() {
					// Clears the focus layer's selection so the native field can take input focus.
					FocusManager.getSharedManager().getCurrentLayer().setFocus((FocusableItem)null, FocusDisplayer.NavigationType.PROGRAMMATIC);
				}
			});
			Director.runOnUiThread(new Runnable() {
				public void run() {
					// nameField stays null until setupEditText has run.
					if (nameField != null) {
						nameField.requestFocus();
					}
				}
			}, false);
		}
		
	    @Override
		protected EditText setupEditText(Dictionary properties, AnimationView animationView, AnimatedViewInfo animatedView) {
	    	// Kept so focusEditText and the focus listener can reach the field later.
	    	nameField = super.setupEditText(properties, animationView, animatedView);
	    	
	    	nameField.setHint(placeholderText);
	    	
	    	nameField.setOnFocusChangeListener(focusChangeListener);
	    	// Shows "Save" on the keyboard action key, using the IME_ACTION_NEXT action id.
	    	nameField.setImeActionLabel("Save", EditorInfo.IME_ACTION_NEXT);
	    	
	    	// Prefills from LocalPlayerInfo only when there is no login info and the known name is
	    	// non-empty.
	    	if (!HumanPlayer.hasLoginInfo()) {
	    		String knownName = LocalPlayerInfo.getInstance().getName();
	    		if (knownName != null && knownName.length() > 0) {
	    			nameField.setText(knownName);
	    		}
	    	}
	    	
	    	return nameField;
		}
	    
	    private View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {
			// Runs on both gaining and losing focus, since hasFocus is not checked. It acts only
			// when the field is empty.
			public void onFocusChange(View v, boolean hasFocus) {
				EditText field = (EditText)v;
				String currentString = field.getText().toString();
				boolean fieldUnedited = currentString.length() == 0;
				
				if (fieldUnedited && HumanPlayer.hasLoginInfo()) {
					originalName = HumanPlayer.getSharedHumanPlayer().getName();
    				field.setText(originalName);
    			} else if (fieldUnedited && !HumanPlayer.hasLoginInfo()) {
    				String knownName = LocalPlayerInfo.getInstance().getName();
    				if (knownName != null && knownName.length()>0) {
    					nameField.setText(knownName);
    				}
    			}
			}
		};
	    
	    @Override
	    protected void onTextFieldTextChanged(EditText editText, CharSequence text, int start, int lengthBefore, int lengthAfter) {
	    	// Runs on each text change. Example: the user clears the field while originalName is
	    	// null, so nameValid is false and the player's name stays unchanged. loginValid
	    	// becomes false with no confirm notice.
	    	String newName = text.toString();
	    	if (newName.length() == 0) {
	    		newName = originalName;
	    	}
			boolean nameValid = newName != null && newName.length() > 0;
			if (nameValid) {
				HumanPlayer.getSharedHumanPlayer().setName(newName);
			}
		    setLoginValid(nameValid, false);
	    }
	    
	    @Override
	    protected boolean onTextFieldEditorAction(AnimationView animationView, AnimatedViewInfo animatedView, TextView v, int actionId, KeyEvent event) {
    		boolean valid;
	    	// Hides the soft keyboard first, whatever the outcome of the edit.
	    	InputMethodManager imm = (InputMethodManager)ConcreteApplication.getConcreteApplication().getSystemService(Activity.INPUT_METHOD_SERVICE);
		    imm.hideSoftInputFromWindow(v.getWindowToken(),0);
		    
    		String newName = v.getText().toString();
			// An empty entry is still reported as invalid after restoring originalName. Because
			// continue is true, LOGIN_CONFIRMED_NOTIFICATION is posted anyway.
			valid = newName.length() > 0;
			if (valid) {
				originalName = newName;
				HumanPlayer.getSharedHumanPlayer().setName(newName);
			} else if (originalName != null) {
				HumanPlayer.getSharedHumanPlayer().setName(originalName);
			}
			setLoginValid(valid, true);
			delegate.focusEditText();
	    	
	    	// Returning true marks the action as handled.
	    	return true;
	    }
	}
}
