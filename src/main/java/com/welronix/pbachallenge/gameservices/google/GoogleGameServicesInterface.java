/*
 * Connects the game's services layer to Google Play Games through one static GameHelper.
 * initialize creates the helper once, installs the per-feature managers, registers this object as
 * the ServicesManager instance, and hooks activity results and activity start/stop. Sign-in
 * outcomes arrive through Callbacks, which record the user's choice in shared preferences and post
 * authentication-changed and authentication-finished notifications. Failures that need user action
 * post a notification that this instance turns into a sign-back-in dialog, shown at once in a
 * GameScene or else on the next uiAvailable. A connection lock count, shared by lockConnection and
 * unlockConnection, defers helper.onStop while any caller holds the connection, unless the
 * activity is finishing.
 */
package com.welronix.pbachallenge.gameservices.google;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;

import com.welronix.pbachallenge.MainApplication;
import com.welronix.pbachallenge.gameservices.ServicesManager;
import com.welronix.pbachallenge.scene.GameScene;
import com.welronix.pbachallenge.ui.dialogs.AnimationDialog;
import com.welronix.pbachallenge.userdata.SaveBacking;
import com.welronix.pbachallenge.userdata.SaveManager;
import com.welronix.pbachallenge.util.IssueManager;
import com.welronix.system.ActivityResultListener;
import com.welronix.system.ConcreteApplication;
import com.welronix.system.Preferences;
import com.welronix.system.analytics.Analytics;
import com.welronix.ui.Director;
import com.welronix.ui.control.DialogView;
import com.welronix.util.Log;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;
import com.welronix.util.PropertyListFetcher;
import com.welronix.util.ReflectionUtils;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.images.ImageManager;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.OnInvitationReceivedListener;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;

public class GoogleGameServicesInterface extends ServicesManager {
	
	private static final String TAG = "GameServicesInterface";
	
	public static final String MULTIPLAYER_INVITATION_RECEIVED = "CSGoogleGameServicesMultiplayerInviteReceived";
	public static final String MULTIPLAYER_INVITATION_RECEIVED_ON_LAUNCH = "CSGoogleGameServicesMultiplayerInviteReceivedOnLaunch";
	public static final String MULTIPLAYER_INVITATION_REMOVED = "CSGoogleGameServicesMultiplayerInviteRemoved";
	public static final String INVITATION_KEY = "invite";
	public static final String ROOM_INVITE_ID_KEY = "roomID";
	public static final String SIGN_BACK_IN_REQUIRED_NOTIFICATION = "CSGoogleGameServicesSignBackInRequired";
	
	/**
	 * Set once by initialize; getSignedIn, getSigningIn, getApiClient and reconnect check it for
	 * null, while the other static methods expect initialize to have run.
	 */
	private static GameHelper helper;
	/**
	 * A non-null value marks initialize as done, so a second call throws.
	 */
	private static Callbacks callbacks;
	/**
	 * Set by the before-stop hook and cleared by the before-start hook; when it is true, the last
	 * unlockConnection performs the deferred stop.
	 */
	private static boolean shouldStop;
	/**
	 * True once doOnStop has run, so the next before-start hook knows it must call helper.onStart
	 * again.
	 */
	private static boolean stopped = true;
	/**
	 * Total of lockConnection calls minus unlockConnection calls; while it is above zero, a stop
	 * is deferred.
	 */
	private static int connectionLock;
	/**
	 * Per-caller lock counts, so that unlockConnection can reject a caller that unlocks more often
	 * than it locked.
	 */
	private static HashMap<Object, Integer> connectionLockDebugging = new HashMap<Object, Integer>();
	private static ImageManager manager;
	private static ImageManager.OnImageLoadedListener imageLoadListener;
	/**
	 * Keeps each in-flight image listener referenced until its onImageLoaded removes it.
	 */
	private static HashSet<ImageManager.OnImageLoadedListener> pendingImageListeners = new HashSet<ImageManager.OnImageLoadedListener>();
		
	/**
	 * The observer is added before helper.setup and helper.onStart, so a sign-back-in notification
	 * from an early sign-in failure reaches this instance.
	 */
	public static void initialize(int clientsToUse) {
		if (callbacks != null)
			throw new IllegalStateException("GoogleGameServicesInterface.initialize() must only be called once.");
		
		callbacks = new Callbacks();
		
		helper = new GameHelper(ConcreteApplication.getConcreteApplication(), clientsToUse);
		helper.setMaxAutoSignInAttempts(1);
		
		ConfigManager.setConfigManager(new ConfigManager());
		AchievementManager.setAchievementManager(new AchievementManager());
		LeaderboardsManager.setLeaderboardsManager(new LeaderboardsManager());
		MultiplayerManager.setMultiplayerManager(new MultiplayerManager());
		InviteManager.setInviteManager(new InviteManager());
		GoogleUtils.setGoogleUtils(new GoogleUtils());
		LocalPlayerInfo.setLocalPlayerInfo(new LocalPlayerInfo());
		
		QuestManager.setQuestManager(new QuestManager());
		
		GoogleGameServicesInterface servicesInterface = new GoogleGameServicesInterface();
		setInstance(servicesInterface);
		
		NotificationCenter.getDefaultCenter().addObserver(servicesInterface, "signBackInRequired", SIGN_BACK_IN_REQUIRED_NOTIFICATION, null);
		
		helper.setup(callbacks);
		
		ConcreteApplication.getConcreteApplication().runOnActivityResult(new ActivityResultListener() {
			
			// Every result goes to the helper first. For the listed request codes, a result code
			// of 10001 disconnects the client and re-checks the signed-in state, so observers hear
			// of the change.
			public void receivedActivityResult(int requestCode, int resultCode, Intent data) {
				helper.onActivityResult(requestCode, resultCode, data);
				
				if (requestCode == 9002 || requestCode == 9003 || requestCode == 10001 || requestCode == 10000) {

					if (resultCode == 10001) {
						helper.disconnect();
						sendAuthenticationChangedIfNecessary();
					}
				}
			}
		});
		
		
		ConcreteApplication.getConcreteApplication().runBeforeStart(new Runnable() {
			
			// Clearing shouldStop cancels a stop still waiting on a lock; the helper is restarted
			// only if doOnStop actually ran.
			public void run() {
				synchronized (GoogleGameServicesInterface.class) {
					shouldStop = false;
					if (stopped) {
						stopped = false;
						helper.onStart(ConcreteApplication.getConcreteApplication());
					}
				}
			}
		});
		// Starts the helper for the current activity right away; later starts go through the
		// before-start hook.
		helper.onStart(ConcreteApplication.getConcreteApplication());
		
		ConcreteApplication.getConcreteApplication().runBeforeStop(new Runnable() {
			
			// If the activity is finishing or no lock is held, the stop happens now; otherwise the
			// unlockConnection that brings the count to zero calls doOnStop.
			public void run() {
				synchronized (GoogleGameServicesInterface.class) {
					shouldStop = true;
					
					if (ConcreteApplication.getConcreteApplication().isFinishing() || connectionLock == 0)
						doOnStop();
				}
			}
		});
		
	}

	@Override
	protected SaveBacking createSaveBacking() {
		return new CloudSaveUpgradeBacking();
	}

	/**
	 * Marks stopped so the next start restarts the helper, and re-checks sign-in because stopping
	 * may change the reported state.
	 */
	private static void doOnStop() {
		Log.tagD(TAG, "stopping now");
		stopped = true;
		helper.onStop();
		sendAuthenticationChangedIfNecessary();
	}
	
	/**
	 * Called with a null image when the URI is null or the drawable is not a bitmap; requestData
	 * is the context given to downloadImage.
	 */
	public interface ImageDownloadListener {
		public void loadFinished(Bitmap image, Object requestData);
	}
	
	/**
	 * Picks the hi-res or icon URI of the current player and passes null as the request data.
	 */
	public static void downloadPlayerImage(boolean large, final ImageDownloadListener onCompleteOrFail) {
		Player player = Games.Players.getCurrentPlayer(helper.getApiClient());
		
		downloadImage(large ? player.getHiResImageUri() : player.getIconImageUri(), onCompleteOrFail, null);
	}
	
	/**
	 * A null URI reports at once on the caller's thread; otherwise loading is started on the UI
	 * thread and the result arrives through the listener.
	 */
	public static void downloadImage(final Uri imageURI, final ImageDownloadListener onCompleteOrFail, final Object context) {
		if (imageURI == null) {
			if (onCompleteOrFail != null)
				onCompleteOrFail.loadFinished(null, context);
		} else {
	      Log.tagD(TAG, "Loading Image URI: %s", imageURI);
        Director.runOnUiThread(new Runnable() {

					public void run() {
						// A listener is built for each call and captures that call's
						// onCompleteOrFail and context; it is held until it has been called.
							imageLoadListener = new ImageManager.OnImageLoadedListener() {
								
								public void onImageLoaded(Uri uri, Drawable drawable, boolean fromNote) {
									pendingImageListeners.remove(this);
									Bitmap bitmap = null;				
									// A null drawable also fails this test, so the listener still
									// runs, with a null bitmap.
									if (drawable instanceof BitmapDrawable)
										bitmap = ((BitmapDrawable)drawable).getBitmap();
									else
									  Log.tagW(TAG, "Useless drawable returned: %s", drawable);
									if (onCompleteOrFail != null)
										onCompleteOrFail.loadFinished(bitmap, context);
								}
							};
							
						// Created lazily on the UI thread and shared by every later download.
						if (manager == null)
							manager = ImageManager.create(ConcreteApplication.getConcreteApplication());
						
						pendingImageListeners.add(imageLoadListener);
						manager.loadImage(imageLoadListener, imageURI);
					}
				}, false);
			
		}
	}
	
	/**
	 * Last state reported to observers. It starts false, so a first check while signed out posts
	 * nothing, and false to true posts exactly once.
	 */
	private static boolean wasSignedIn;
	private static void sendAuthenticationChangedIfNecessary() {
		boolean isSignedIn = helper.isSignedIn();
		if (wasSignedIn != isSignedIn) {
			wasSignedIn = isSignedIn;
			// The notification is always delivered on the main thread, directly when already
			// there, otherwise through the UI thread.
			if (Looper.myLooper() == Looper.getMainLooper()) {
				NotificationCenter.getDefaultCenter().postNotification("CSServicesManagerAuthenticationChanged", null);
			} else {
				Director.runOnUiThread(new Runnable() {
					
					public void run() {
						NotificationCenter.getDefaultCenter().postNotification("CSServicesManagerAuthenticationChanged", null);
					}
				}, false);
			}
		}
	}
	
	/**
	 * Records whether the user chose Google sign-in: set true on sign-in success, false by
	 * signOut.
	 */
	private static final String AUTO_SIGN_IN_PREFERENCE_KEY = "CSGoogleGameServicesAutoSignIn";
	
	public static boolean getUserIsUsingGoogleSignIn() {
		return Preferences.getSharedPreferences().getBoolean(AUTO_SIGN_IN_PREFERENCE_KEY);
	}
	
	public static void setUserIsUsingGoogleSignIn(boolean newUsing) {
		Preferences.getSharedPreferences().set(AUTO_SIGN_IN_PREFERENCE_KEY, newUsing);
	}
	
	@Override
	public boolean getSignedIn() {
		// All three must hold, so after signOut the cleared preference makes this false at once,
		// before helper.signOut has run on the UI thread.
		return helper != null && getUserIsUsingGoogleSignIn() && helper.isSignedIn();
	}
	
	@Override
	public boolean getSigningIn() {
		// Before initialize this falls back to the stored preference; afterwards it is the
		// helper's connecting state.
		return helper == null ? getUserIsUsingGoogleSignIn() : helper.isConnecting();
	}
	
	public static void beginUserInitiatedSignIn() {
	  IssueManager.LogIssue(IssueManager.IssueType.DATA_LOSS, "User initiated sign-in");
	  // Logs a data-loss issue, then calls the helper method by name on the UI thread.
	  Director.runOnUiThread(new ReflectionUtils.MethodRunner(helper, "beginUserInitiatedSignIn"), false);
	}
	
  private static void onInvitedToRoom(Invitation invitation) {
    debugLog("onInvitedToRoom(" + invitation.getInvitationId() + "," + invitation.getInvitationType() + "," + invitation.getInviter() + ")");
    
    // Invitations reach the UI only as notifications; the Invitation object goes under
    // INVITATION_KEY.
    NotificationCenter.getDefaultCenter().postNotification(MULTIPLAYER_INVITATION_RECEIVED, null, Collections.singletonMap(INVITATION_KEY, invitation));
  }
  
  private static void onUninvited(String invitationID) {
    debugLog("onUninvited(" + invitationID + ")");
    NotificationCenter.getDefaultCenter().postNotification(MULTIPLAYER_INVITATION_REMOVED, null, Collections.singletonMap(ROOM_INVITE_ID_KEY, invitationID));
  }
  
  private static void onInvitedToRoomOnLaunch(String invitationID) {
    debugLog("onInvitedToRoomOnLaunch(" + invitationID + ")");
    // A launch invitation carries only its ID, under the same ROOM_INVITE_ID_KEY used for
    // removals.
    NotificationCenter.getDefaultCenter().postNotification(MULTIPLAYER_INVITATION_RECEIVED_ON_LAUNCH, null, Collections.singletonMap(ROOM_INVITE_ID_KEY, invitationID));
  }
  
  private static void debugLog(String message) {
  	Log.tagD(TAG, message);
  }

	public static void showAchievements() {
		// Request code 9002 is one of the codes checked by the activity-result listener set up in
		// initialize.
		ConcreteApplication.getConcreteApplication().startActivityForResult(Games.Achievements.getAchievementsIntent(helper.getApiClient()), 9002);
	}

	public static void showLeaderboards(String leaderboardID) {
		Intent intent;
		// A null ID opens the list of all leaderboards instead of a single one.
		if (leaderboardID != null) {
			intent = Games.Leaderboards.getLeaderboardIntent(helper.getApiClient(), leaderboardID);
		} else {
			intent = Games.Leaderboards.getAllLeaderboardsIntent(helper.getApiClient());
		}
		ConcreteApplication.getConcreteApplication().startActivityForResult(intent, 9002);
	}
	
	private static class Callbacks implements GameHelper.GameHelperListener, OnInvitationReceivedListener
	{
		
		public void onInvitationReceived(Invitation invitation) {
      onInvitedToRoom(invitation);
		}
		
		public void onSignInFailed() {
		  // A missing connection result is logged as "null" and treated as code 0, which is not in
		  // the list below, so no sign-back-in prompt follows.
		  String errorString = helper.mConnectionResult == null ? "null" : String.valueOf(helper.mConnectionResult.getErrorCode());
		  int errorCode = helper.mConnectionResult == null ? 0 : helper.mConnectionResult.getErrorCode();
		  Log.tagD(TAG, "signInFailed(%s)", errorString);
			
			sendAuthenticationChangedIfNecessary();
			// Connection result codes that require the user to act before signing in again
      boolean userHasToDoSomething = errorCode == 4 || errorCode == 8 || 
      		errorCode == 6 || errorCode == 7 || errorCode == 3 ||
      		errorCode == 1 || errorCode == 2;
			// The prompt is requested only if the user had chosen Google sign-in; otherwise the
			// failure is just logged.
			if (getUserIsUsingGoogleSignIn() && userHasToDoSomething)
        NotificationCenter.getDefaultCenter().postNotification(SIGN_BACK_IN_REQUIRED_NOTIFICATION, null);
			else
			  Log.tagD(TAG, "Not posting sign back in required (getUserIsUsingGoogleSignIn=%s)", getUserIsUsingGoogleSignIn());
			// Posted after the changed check whatever the outcome, so waiting screens learn the
			// attempt ended.
			sendAuthenticationAttemptFinished();
		}
    
		
		private void sendAuthenticationAttemptFinished() {
	    Director.runOnUiThread(new Runnable() {
        
        public void run() {
          NotificationCenter.getDefaultCenter().postNotification("CSServicesManagerAuthenticationFinished", null);
        }
      }, false);
		}
		
		public void onSignInSucceeded() 
		{
			// The preference is set before the changed notification because getSignedIn requires
			// it; observers reading getSignedIn would otherwise still see false.
			setUserIsUsingGoogleSignIn(true);			
			sendAuthenticationChangedIfNecessary();
			sendAuthenticationAttemptFinished();
			// If either exception is thrown, it is printed and the remaining steps, including
			// listener registration, are skipped.
			try {
				String playerID = Games.Players.getCurrentPlayerId(helper.getApiClient());
				Analytics.getAnalytics().setUserAppInstanceValueI("googlePlayerID", playerID);
				Log.tagI(TAG, "Signed in as player ID %s", playerID);
				// An invitation the helper holds is posted as a launch invitation before live
				// invitations are listened for.
				if (helper.getInvitationId() != null)
				  onInvitedToRoomOnLaunch(helper.getInvitationId());
				Games.Invitations.registerInvitationListener(helper.getApiClient(), this);
				Games.Quests.registerQuestUpdateListener(GoogleGameServicesInterface.getApiClient(), QuestManager.getInstance());
			} catch (IllegalStateException err) {
				err.printStackTrace();
			} catch (SecurityException e) {
        e.printStackTrace();
      }
		}


		public void onInvitationRemoved(String invitationID) {
			onUninvited(invitationID);
		}
	}
	
	public static GoogleApiClient getApiClient() {
		// Null before initialize.
		return helper == null ? null : helper.getApiClient();
	}

	@Override
	public synchronized void lockConnection(Object whoFrom) {
		connectionLockDebugging.put(whoFrom, PropertyListFetcher.convertToInt(connectionLockDebugging.get(whoFrom), 0) + 1);
		connectionLock++;
	}
	
	@Override
	public synchronized void unlockConnection(Object whoFrom) {
		// Example: one lock and then two unlocks from the same caller; the second computes -1 and
		// throws before any count changes.
		int newLockCount = PropertyListFetcher.convertToInt(connectionLockDebugging.get(whoFrom), 0) - 1;
		if (newLockCount < 0)
			throw new IllegalStateException("You unlocked it more than you locked it! (From " + whoFrom + ")");
		connectionLockDebugging.put(whoFrom, newLockCount);
		connectionLock--;
		// When the last lock is released while a stop is pending, the stop happens now.
		if (connectionLock == 0 && shouldStop)
			doOnStop();
	}
	
	/**
	 * Pending-prompt flag: set when the sign-back-in notification arrives, cleared once a dialog
	 * is created.
	 */
	private boolean signBackInRequired;
	private GoogleSignInDialog signBackInDialog;
	
	/**
	 * Reached by name through the observer registered in initialize; it runs on the main thread
	 * and prompts only in a GameScene, otherwise waiting for uiAvailable.
	 */
	private void signBackInRequired(Notification note) {
		Director.runOnMainThread(new Runnable() {
			
			public void run() {
				signBackInRequired = true;
				if (Director.getCurrentScene() instanceof GameScene)
					promptUserToSignBackIn();
			}
		});
	}
	
	@Override
	public void uiAvailable() {
		if (signBackInRequired)
			promptUserToSignBackIn();
	}
	
	private void promptUserToSignBackIn() {
		// At most one sign-back-in dialog at a time; the field is cleared on sign-in, or by
		// didntSignBackIn once the user has answered.
		if (signBackInDialog == null) {
			signBackInDialog = new GoogleSignInDialog();
			signBackInDialog.setRunOnCloseIfNotSignedIn(new ReflectionUtils.MethodRunner(this, "didntSignBackIn"));
			signBackInDialog.display(new Runnable() {
				
				public void run() {
					signBackInDialog = null;
				}
			});
			// Clearing here keeps uiAvailable from opening a second prompt; if a dialog is already
			// open the flag stays set.
			signBackInRequired = false;
		}
	}
	
	@Override
	public boolean isSigningUserBackIn() {
		// True from the notification until the prompt dialog closes.
		return signBackInRequired || signBackInDialog != null;
	}
	
	/**
	 * Run by name when the prompt closes while not signed in. OK prompts again; otherwise the game
	 * returns to the profile page, the save is signed out and reset, services sign out and the
	 * save reopens.
	 */
	private void didntSignBackIn() {
	  final AnimationDialog dialog = AnimationDialog.createDialog(SaveManager.getCurrentSaveGameOrNull(), "Are you sure?", "If you don't sign in, your game progress will not be loaded.", "Do you want to sign in?", "Sign In", "Cancel");
	  dialog.showNonModal(new Runnable() {
      
      public void run() {
        // Clearing first lets promptUserToSignBackIn create a fresh dialog.
        signBackInDialog = null;
        if (dialog.getResult() == DialogView.DialogResult.OK)
          promptUserToSignBackIn();
        else {
          MainApplication.getMainApplication().returnToProfilePageOnReload();
          SaveManager.getInstance().signOutAndResetGame();
          ServicesManager.getInstance().signOut();
          SaveManager.getInstance().reopen();
          // Created after reopen, so the dialog is tied to the reopened save game.
          AnimationDialog resetDialog = AnimationDialog.createDialog(SaveManager.getCurrentSaveGameOrNull(), "Game Data Reset", "To continue playing your previous game, you must sign back in to Google. You can do so from the profile page.", "Game Data Reset", "OK", null);
          resetDialog.showNonModal(null);
        }
      }
    });
	}
	
	@Override
	public void promptSignIn(Runnable runOnCloseIfSignedIn) {
		// Separate from the tracked sign-back-in dialog and without a not-signed-in callback.
		GoogleSignInDialog dialog = new GoogleSignInDialog();
		dialog.display(runOnCloseIfSignedIn);
	}

	@Override
	public boolean getSignsInAutomatically() {
		return getUserIsUsingGoogleSignIn();
	}

	@Override
	public void signOut() {
		// Cleared synchronously so getSignedIn and getSignsInAutomatically turn false at once; the
		// helper sign-out, the promptedAutomatchIdentification reset and the changed notification
		// follow on the UI thread.
		setUserIsUsingGoogleSignIn(false);
		Director.runOnUiThread(new Runnable() {
			
			public void run() {
				helper.signOut();
				Preferences.getSharedPreferences().set("promptedAutomatchIdentification", false);
				sendAuthenticationChangedIfNecessary();
			}
		}, false);
	}

	@Override
	public void reconnect() {
		// Does nothing before initialize.
		if (helper != null)
			Director.runOnUiThread(new ReflectionUtils.MethodRunner(helper, "reconnectClient"), false);
	}

	@Override
	public void signIn() {
		beginUserInitiatedSignIn();
	}

}
