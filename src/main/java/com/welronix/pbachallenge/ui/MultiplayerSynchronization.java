package com.welronix.pbachallenge.ui;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.welronix.pbachallenge.game.Game;
import com.welronix.pbachallenge.game.StoreData;
import com.welronix.pbachallenge.ui.dialogs.AnimationDialog;
import com.welronix.pbachallenge.ui.dialogs.MultiplayerSyncDialog;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.system.ConcreteApplication;
import com.welronix.system.analytics.Analytics;
import com.welronix.system.crashreport.Asserts;
import com.welronix.ui.Director;
import com.welronix.ui.control.DialogView;
import com.welronix.util.Dictionary;
import com.welronix.util.Log;
import com.welronix.util.NotificationCenter;

/**
 * Tracks which event the local player is waiting for in an online multiplayer game and
 * shows a sync dialog while the wait lasts.
 */
public class MultiplayerSynchronization {
	public static final String LEAVE_GAME_NOTIFICATION = "PBAMultiplayerSynchronizationLeaveGame";
	public static final String BOOT_REMOTE_PLAYER_AND_FINISH_ALONE_NOTIFICATION = "PBAMultiplayerSynchronizationBootRemote";
	public static final String NO_INTERNET_CONNECTION_NOTIFICATION = "PBAMultiplayerSynchronizationNoNet";
	
	public enum Event {
		NOT_WAITING,
		CRITICAL_PHYSICS_UPDATE,
		FINISH_TURN,
		ANY_UPDATE,
		BOWL
	}
	
	/** PRIVATE STATIC DATA */
	// Event that we are currently waiting for.
	private static Event waitingFor = Event.NOT_WAITING;
	
	private static boolean waiting;
	
	/**
	 * Set when the sync dialog is shown and cleared when endWaiting dismisses it.
	 */
	private static AnimationDialog currentDialog;
	
	private static MultiplayerSynchronizationDelegate multiplayerSynchronizationDelegate;
	
	private static Object runReceipt;
	private static Object checkInternetConnectionRunReceipt;
	
	/**
	 * Seconds left on the dialog timer for ANY_UPDATE and BOWL waits. endWaiting stores what was
	 * left over, so grace used up in one wait carries into the next until resetGrace runs.
	 */
	private static float throwTimerGrace = 30f;
	/**
	 * Seconds left on the dialog timer for every other event, carried over between waits in the
	 * same way as throwTimerGrace.
	 */
	private static float connectionTimerGrace = 30f;
	
	private static ConnectivityManager service;
	
	private static final Runnable checkInternetConnectionRunnable = new Runnable() {
		@Override
		public void run() {
			// Cleared first so that a later endWaiting does not try to cancel a run that has
			// already fired.
			checkInternetConnectionRunReceipt = null;
			// The connectivity query runs off the main thread. Only the resulting notification
			// goes back to the main thread.
			Director.runOnBackgroundThread(new Runnable() {
				@Override
				public void run() {
					// If we have still been waiting this long, and there is no internet connection
					// available, do something about it.
					if (!connectedToInternet())
						NotificationCenter.getDefaultCenter().postNotificationOnMainThread(NO_INTERNET_CONNECTION_NOTIFICATION, null);
				}
			});
		}
	};
	
	public static interface MultiplayerSynchronizationDelegate {
		public boolean allowWaitingFor(Event waitingForEvent);
	}
	
	/** PUBLIC STATIC METHODS */
	public static boolean connectedToInternet() {
		// The ConnectivityManager is looked up once and cached. If the lookup returns null, it is
		// tried again on the next call.
		if (service == null)
			service = (ConnectivityManager) ConcreteApplication.getConcreteApplication().getSystemService("connectivity");
		boolean connectedToInternet = (service != null);
		
		if(connectedToInternet) {
			NetworkInfo info = service.getActiveNetworkInfo();

			// If there is no current connection information or the current connection information is not available... 
			if(info == null || !info.isAvailable()) { 
				connectedToInternet = false; 
			} else { 
				// We have connection information. The device is connected to the internet if there is a connection.
				connectedToInternet = info.isConnected();
			}
		}

		return connectedToInternet;
	}
	
	/**
	 * Returns false and raises a soft assert when there is no current game or the game is not
	 * online multiplayer. Callers use the return value to bail out, so execution goes on after the
	 * assert.
	 */
	public static boolean assertInMultiplayerGame(SaveGame saveGame) {
		boolean onlineMultiplayer = false;
		Game game = saveGame.gameStates.getCurrentGame();
		if (game == null || !game.isOnlineMultiplayer()) {
			Asserts.CSAssert(false, "Trying to start waiting, but we weren't even in a multiplayer game!");
		} else
			onlineMultiplayer = true;
		
		return onlineMultiplayer;
	}
	
	/**
	 * Will begin waiting for the given event. The waiting dialog is shown only if the wait
	 * is not ended shortly afterwards.
	 */
	public static void beginWaitingFor(final SaveGame saveGame, final Event event) {
		Log.d("Waiting for %s", event);
		if (assertInMultiplayerGame(saveGame)) {
			// The delegate can veto a wait. Nothing is then scheduled and no state changes. With
			// no delegate set, every wait is allowed.
			if (multiplayerSynchronizationDelegate != null && !multiplayerSynchronizationDelegate.allowWaitingFor(event))
				Log.d("NOT actually waiting for %s because we are not allowed to do so.", event);
			else {
				Game game = saveGame.gameStates.getCurrentGame();
				// The game is checked a second time after the delegate call, which runs between
				// the two checks.
				if (game != null && game.isOnlineMultiplayer()) {
					waitingFor = event;
					waiting = true;
					
					// Show the waiting dialog only if the wait lasts longer than half a second.
					runReceipt = Director.runOnMainThread(new Runnable() {
						public void run() {
							runReceipt = null;
							MultiplayerSynchronization.displaySyncDialog(saveGame);
						}
					}, 0.5f);
					
					// Check the internet connection after two seconds of waiting.
					checkInternetConnectionRunReceipt = Director.runOnMainThread(checkInternetConnectionRunnable, 2f);
				} else
					Asserts.CSAssert(false, "Trying to start waiting, but we weren't even in a multiplayer game!");
			}
		}
	}
	
	/**
	 * Once we've received whatever we're waiting for, this method should be called and
	 * we'll stop waiting.
	 */
	public static void endWaiting() {
		if (waiting) {
			Log.d("No longer waiting (was waiting for %s)", waitingFor);
			// If the current dialog is a multiplayer sync dialog, retrieve the amount of time remaining.
			if (currentDialog instanceof MultiplayerSyncDialog) {
				float timeRemaining = ((MultiplayerSyncDialog) currentDialog).getTimeRemaining();
				if (useThrowTimerGraceForEvent(waitingFor))
					throwTimerGrace = timeRemaining;
				else
					connectionTimerGrace = timeRemaining;
			}
			waitingFor = Event.NOT_WAITING;
			waiting = false;
			
			// Both runs are cancelled so no dialog or no-internet notice appears after the wait
			// has ended.
			Director.cancelRunOnMainThread(runReceipt);
			Director.cancelRunOnMainThread(checkInternetConnectionRunReceipt);
			if (currentDialog != null)
				currentDialog.dismiss();
			currentDialog = null;
		}
	}
	
	public static void changeWaitingFor(Event newToWaitFor) {
		Log.d("Was waiting for %s, will now be waiting for %s instead", waitingFor, newToWaitFor);
		// changeWaitingFor only retargets a wait that is already active. It never starts or ends a
		// wait.
		Asserts.CSAssert(newToWaitFor != Event.NOT_WAITING);
		Asserts.CSAssert(waitingFor != Event.NOT_WAITING);
		waitingFor = newToWaitFor;
	}
	
	public static Event getWaitingFor() {
		return waitingFor;
	}
	
	public static void resetGrace() {
		// Passing true presumably creates the "multiplayer.timer" dictionary if it is missing, so
		// the defaults apply: 5 s for throws and 15 s for connections.
		Dictionary throwData = StoreData.getStoreData().getChildDictionary("multiplayer.timer", true);
		throwTimerGrace = throwData.getFloat("throwTimerGrace", 5f);
		connectionTimerGrace = throwData.getFloat("connectionTimerGrace", 15f);
	}
	
	/**
	 * BOWL and ANY_UPDATE draw on the throw grace. CRITICAL_PHYSICS_UPDATE and FINISH_TURN draw on
	 * the connection grace.
	 */
	private static boolean useThrowTimerGraceForEvent(Event event) {
		return event == Event.ANY_UPDATE || event == Event.BOWL;
	}
	
	/** PRIVATE STATIC METHODS */
	private static void displaySyncDialog(final SaveGame saveGame) {
		// The wait is checked again when the delayed run fires. Both the wait and the delegate's
		// permission may have changed during the 0.5 s delay.
		if (waiting && (multiplayerSynchronizationDelegate == null || multiplayerSynchronizationDelegate.allowWaitingFor(waitingFor))) {
			final Game game = saveGame.gameStates.getCurrentGame();
			
			boolean assertContinue = assertInMultiplayerGame(saveGame);
			
			if (assertContinue) {
				// Use the remaining grace time for this kind of event as the dialog's timer.
				boolean hasTimer = game != null;
				if (hasTimer) {	
					float timeRemaining;
					if (useThrowTimerGraceForEvent(waitingFor))
						timeRemaining = throwTimerGrace;
					else
						timeRemaining = connectionTimerGrace;
					
					currentDialog = new MultiplayerSyncDialog(timeRemaining);
				} else
					currentDialog = AnimationDialog.createDialog(saveGame, "Waiting...", "Waiting for other player. The connection might have failed or the other player might have paused. You can wait or leave the game. If you leave the game, your energy for this match will be refunded.", "Waiting...", "Leave Game", null);
				// Escape is disabled so the player must pick either to continue or to leave.
				currentDialog.setCanDismissWithEscape(false);
				
				final AnimationDialog dialog = currentDialog;
	
				currentDialog.showNonModal(new Runnable() {
					public void run() {
						// With a timer, OK means finishing the game alone. Without a timer, OK is
						// the "Leave Game" button and is handled the same as CANCEL.
						if (hasTimer && dialog.getResult() == DialogView.DialogResult.OK) {
							Analytics.logEvent("Multiplayer Game Disconnected", "Continue", "action");
							NotificationCenter.getDefaultCenter().postNotification(BOOT_REMOTE_PLAYER_AND_FINISH_ALONE_NOTIFICATION, null);
						} else if (dialog.getResult() == DialogView.DialogResult.CANCEL || (!hasTimer && dialog.getResult() == DialogView.DialogResult.OK)) {
							if (hasTimer)
								Analytics.logEvent("Multiplayer Game Disconnected", "Leave", "action");
							else
								Analytics.logEvent("Multiplayer Game Disconnected");
							NotificationCenter.getDefaultCenter().postNotification(LEAVE_GAME_NOTIFICATION, null);
						}
					}
				});
			}
		}
	}
	
	public static void setMultiplayerSynchronizationDelegate(
			MultiplayerSynchronizationDelegate multiplayerSynchronizationDelegate) {
		MultiplayerSynchronization.multiplayerSynchronizationDelegate = multiplayerSynchronizationDelegate;
	}
	
	public static MultiplayerSynchronizationDelegate getMultiplayerSynchronizationDelegate() {
		return multiplayerSynchronizationDelegate;
	}
}
