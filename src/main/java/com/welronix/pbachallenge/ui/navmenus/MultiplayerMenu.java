/*
 * Runs the lobby for an online match. It binds to the room held by the game state's multiplayer
 * series, joins that room if needed, and reacts to room and remote-player notifications posted
 * through the default NotificationCenter. Local and remote start requests meet in bowlPressed and
 * remoteStartGame, which share the gameStarted, remotelyStarted and playerOrderDetermined flags.
 * When a game starts, startGame charges the entry fee, fills in the series and hands a new
 * controller to the game scene. The poppedMenuForLeave flag records that the menu is already
 * closing, so later failure handlers skip a second pop, and menuWillDisappear uses it to leave the
 * room and discard an unplayed series.
 */
package com.welronix.pbachallenge.ui.navmenus;

import android.os.SystemClock;

import com.welronix.pbachallenge.MainApplication;
import com.welronix.pbachallenge.game.GameController;
import com.welronix.pbachallenge.game.GameControllerFactory;
import com.welronix.pbachallenge.game.GameSeries;
import com.welronix.pbachallenge.game.Location;
import com.welronix.pbachallenge.game.OilPattern;
import com.welronix.pbachallenge.game.RemotePlayer;
import com.welronix.pbachallenge.gamedata.VenuePackageLoader;
import com.welronix.pbachallenge.gameservices.MultiplayerRoom;
import com.welronix.pbachallenge.gameservices.PBARoom;
import com.welronix.pbachallenge.ui.MenuView;
import com.welronix.pbachallenge.ui.dialogs.AnimationDialog;
import com.welronix.pbachallenge.ui.dialogs.VenueDownloadingDialog;
import com.welronix.pbachallenge.ui.focus.ButtonFocusLeaf;
import com.welronix.pbachallenge.ui.focus.FocusDisplayer;
import com.welronix.pbachallenge.ui.focus.FocusLayer;
import com.welronix.pbachallenge.ui.focus.FocusableItem;
import com.welronix.pbachallenge.ui.navcontent.MultiplayerSetup;
import com.welronix.pbachallenge.ui.navcontent.QuickplaySetup;
import com.welronix.pbachallenge.userdata.GameState;
import com.welronix.pbachallenge.userdata.LocalMultiplayerStatsManager;
import com.welronix.pbachallenge.userdata.SaveManager;
import com.welronix.pbachallenge.util.StringUtils;
import com.welronix.sauron.Sauron;
import com.welronix.system.ConcreteApplication;
import com.welronix.system.analytics.Analytics;
import com.welronix.system.crashreport.Asserts;
import com.welronix.ui.Director;
import com.welronix.ui.control.AnimationButton;
import com.welronix.ui.control.DialogView;
import com.welronix.util.Dictionary;
import com.welronix.util.Log;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;

import java.util.ArrayList;

/**
 * Reuses the quick-play menu's opponentItem, oilItem and locationItem and its slideout handling,
 * with a MultiplayerSetup as the setup content.
 */
public class MultiplayerMenu extends QuickPlayMenu {
	private GameState gameState;
	private GameSeries.MultiplayerGameSeries series;
	private PBARoom room;
	/**
	 * Time the menu was created, from the monotonic elapsedRealtime clock. startGame reports the
	 * wait since then once and resets it to zero, so later starts log nothing.
	 */
	private long startWaitTime;
	private boolean isAutomatch;
	
	private MultiplayerSetup setup;
	/**
	 * Set when the room was found in an unusable state during setup. menuOpen then pops the menu
	 * and shows this text instead of the lobby.
	 */
	private String initialError;
	private DialogView currentDialog;
	/**
	 * Non-null while a venue download dialog is showing. The download callbacks clear it, and a
	 * remote start dismisses it.
	 */
	private VenueDownloadingDialog currentDownloadDialog;
	
	/**
	 * Marks that the menu is closing because the match is ending or being left. Each handler pops
	 * the menu at most once, and menuWillDisappear uses the flag to leave the room.
	 */
	private boolean poppedMenuForLeave;
	/**
	 * Set once the main menu has closed after a game start. menuWillDisappear then returns at
	 * once, so the room stays open for the game.
	 */
	private boolean menuDisappearedForGameStart;
	/**
	 * gameStarted means the local side pressed Bowl and sent its configuration, or startGame ran.
	 * remotelyStarted means the opponent's game info arrived. When both are true the match is
	 * under way and peer departures no longer close this menu.
	 */
	private boolean gameStarted;
	private boolean remotelyStarted;
	/**
	 * True while the "Game Starting" prompt is up, so a Bowl press during it is ignored.
	 */
	private boolean remotelyStartedDialogVisible;
	/**
	 * Guards rematchChallengeAccepted so the order and player-info messages go out only once.
	 */
	private boolean challengeAccepted;
	private boolean playerOrderDetermined;
	private boolean incompatibleVersion;
	
	/**
	 * Binding to the room happens in the constructor, so the join or any initial error is decided
	 * before the menu first appears.
	 */
	public MultiplayerMenu(final MenuView view, final GameState gameState) {
		super("Multiplayer", view);
		
		setupMenuForGame(gameState);
		
		startWaitTime = SystemClock.elapsedRealtime();
	}
	
	public void setIsAutomatch(boolean isAutomatch) {
		this.isAutomatch = isAutomatch;
	}
	
	private void setupMenuForGame(final GameState gameState) {
		this.gameState = gameState;
		
		// The cast below needs a multiplayer series; any other series fails the assertion first.
		Asserts.CSAssert(gameState.getSeries() instanceof GameSeries.MultiplayerGameSeries);
		series = (GameSeries.MultiplayerGameSeries)gameState.getSeries();
        room = series.getRoom();
        // Uses the setup field, which only createSetup assigns, so setup must already exist when
        // this runs. The automatch refresh calls this method again with a fresh room.
        setup.setRoom(room);
		MultiplayerRoom mpRoom = room.getRoom();
		
		// Handlers are registered by method name. The room ones are scoped to this MultiplayerRoom
		// as sender, while remote-player, version and invitation notifications are taken from any
		// sender (null).
		NotificationCenter noteCenter = NotificationCenter.getDefaultCenter();
		noteCenter.addObserver(this, "enteredRoom", "PBARoomJoined", mpRoom);
		noteCenter.addObserver(this, "failedToEnterRoom", "PBARoomJoinFailed", mpRoom);
		noteCenter.addObserver(this, "peerLeft", "PBARoomPeerLeft", mpRoom);
		noteCenter.addObserver(this, "invitationDeclined", "PBARoomPeerDeclined", mpRoom);
		noteCenter.addObserver(this, "leftRoom", "PBARoomLeft", mpRoom);
		noteCenter.addObserver(this, "roomStateChanged", "PBARoomStateChanged", mpRoom);
		
		noteCenter.addObserver(this, "playerOrderDetermined", "PBARemotePlayerOrderDetermined", null);
		noteCenter.addObserver(this, "remoteStartGame", "PBARemotePlayerGameInfoDetermined", null);
		noteCenter.addObserver(this, "incompatibleVersionDetected", "PBAPlayerIncompatibleVersion", null);
		noteCenter.addObserver(this, "rematchChallengeAccepted", "PBARemotePlayerRematchRequested", null);
		noteCenter.addObserver(this, "multiplayerInviteAccepted", "PBAMultiplayerInvitationAccepted", null);
		
		// An unjoined room is joined, and enteredRoom or failedToEnterRoom follows. A connected
		// room proceeds here only on a rematch request: it is accepted at once and the join
		// observers are dropped, since no join result will come. Mid-join states and all other
		// states become an initialError.
		MultiplayerRoom.State state = room.getRoom().getRoomState();
		if (state == MultiplayerRoom.State.NOT_JOINED) {
			room.getRoom().join();
		} else if (state == MultiplayerRoom.State.CONNECTED) {
			if (room.getRemotePlayer().getWantsRematch()) {
				rematchChallengeAccepted(null);
				joinFinished();
			}
		} else if (state == MultiplayerRoom.State.WAITING_TO_JOIN || state == MultiplayerRoom.State.JOINING || state == MultiplayerRoom.State.JOINED){
			initialError = "An application error occurred. The room was in an unexpected state (" + state + ")";
		} else {
			initialError = "Your opponent has left the match.";
		}
	}
	
	@Override
	public void menuDidAppear() {
		menuOpen();
		super.menuDidAppear();
	}
	
	@Override
	public void menuDidReappear() {
		menuOpen();
		super.menuDidReappear();
	}
	
	/**
	 * Runs each time the menu appears or reappears. With an initialError it pops the menu once and
	 * shows the error; otherwise it selects the opponent slideout.
	 */
	private void menuOpen() {
		if (initialError != null) {
			if (!poppedMenuForLeave) {
				poppedMenuForLeave = true;
				view.popMenu();
				AnimationDialog.createDialog(view.saveGame, "Error", initialError, "Error", "OK", null).show();
			}
		} else {
			opponent();
		}
	}
	
	/**
	 * Mirrors the setup's opponent name into the opponent item's subtitle.
	 */
	private void opponentNameUpdated(Notification note) {
		opponentItem.setSubtitle(setup.getOpponentName());
	}
	
	/**
	 * The join succeeded, so the join-result observers are dropped and the opponent panel is
	 * filled from the remote player.
	 */
	private void enteredRoom(Notification note) {
		Log.d("Entered room!");
		joinFinished();
		setup.setupMultiplayerInfo(room.getRemotePlayer());

		Analytics.logEvent("Multiplayer Match Joined");
	}
	
	/**
	 * Also called with a null note from setupMenuForGame. It sends the order and player-info
	 * messages, then logs both players' stats.
	 */
	private void rematchChallengeAccepted(Notification note) {
		if (challengeAccepted) return;
		challengeAccepted = true;
		RemotePlayer.sendDeterminePlayerOrderMessage();
		RemotePlayer.sendPlayerInfoMessage(view.saveGame, room.getRemotePlayer());
		
		RemotePlayer remotePlayer = room.getRemotePlayer();
		
		// Averages are kept as tenths in an int and printed as whole.tenth. A score of 1234 over 7
		// games gives round(12340/7) = 1763, printed as 176.3; no games gives 0.0. Our average is
		// truncated, not rounded, so 176.38 becomes 1763.
		int otherPlayerAverage = remotePlayer.getTotalGames() == 0 ? 0 : Math.round(remotePlayer.getScore() * 10.0f / remotePlayer.getTotalGames());
		int ourAverage = (int)(view.saveGame.gameData.stats.getMultiplayerAverage() * 10.0);
		
		Analytics.logEvent("Multiplayer Rematch Accepted", 
				String.valueOf(view.saveGame.gameData.stats.getMultiplayerGamesExplicitlyWon()), "player win",
				String.format("%d.%d", ourAverage / 10, ourAverage % 10), "player average",
				String.valueOf(view.saveGame.experienceManager.getLevel()), "player level",
				String.valueOf(remotePlayer.getWins()), "opponent win",
				String.format("%d.%d", otherPlayerAverage / 10, otherPlayerAverage % 10), "opponent average",
				String.valueOf(remotePlayer.getLevel()), "opponent level");
	}
	
	/**
	 * A "remote" reason means the opponent's build is incompatible; any other reason means ours
	 * is.
	 */
	private void incompatibleVersionDetected(Notification note) {
		incompatibleVersion = true;
		if (note.getUserInfo().get("reason") == "remote") {
			
			// Automatch refresh defaults to on when no app config is loaded or the key is absent.
			boolean autorefreshAutomatches = true;
			Dictionary appConfig = Sauron.getAppConfig();
			if (null != appConfig) {
				autorefreshAutomatches = appConfig.getBoolean("autoRefreshAutomatch", true);
			}
			
			// An automatched opponent with an incompatible version is dropped and a new automatch is started.
			if (room.getRemotePlayer().wasAutomatched() && autorefreshAutomatches) {
				// Observers are removed first so the old room's leave notifications don't reach
				// this menu. The rest runs later on the main thread, after the given delay.
				stopObservingAll();
				Director.runOnMainThread(new Runnable() {
					public void run() {
						room.getRoom().leave();
						
						// Clears the per-match flags before rebinding, because setupMenuForGame
						// does not reset them.
						playerOrderDetermined = false;
						gameStarted = false;
						remotelyStarted = false;
						incompatibleVersion = false;
			
						ArrayList<String> participants = new ArrayList<String>();
						PBARoom tempRoom = new PBARoom(view.saveGame, participants, 
								1, 1);

						// Rebinds the menu to a new series around the fresh room. setupMenuForGame
						// then acts on that room's state as it does on first entry.
						setupMenuForGame(new GameState(view.saveGame, new GameSeries.MultiplayerGameSeries(tempRoom)));
					}
				}, 5.f);
				// Returns before popping, so the menu stays open for the new automatch.
				return;
			} else {
				currentDialog = AnimationDialog.createDialog(view.saveGame, "Can't connect",
	           			"Your opponent needs to update their game to the latest version before you can play.", "", "OK", null);
				currentDialog.showModal();
			}
		} else {
			currentDialog = AnimationDialog.createDialog(view.saveGame, "Game Update Required",
        			"You need to update to the latest version before you can play multiplayer.", "Update Now?", "Update", "Don't Play");
			// On Update the device opens the update page. Either answer still reaches the pop
			// below.
			if (currentDialog.showModal().getResult() == DialogView.DialogResult.OK) {
				ConcreteApplication.getConcreteApplication()
						.gotoURL("http://www.publisher.example/redir/pbavc_android_update.html");
			}
		}
		if(!poppedMenuForLeave) {
			view.popMenu();
		}
	}
	
	/**
	 * The title and wording depend on whether this device created the room, and the reason from
	 * the notification is appended.
	 */
	private void failedToEnterRoom(Notification note) {
		Log.d("failedToEnterRoom");
		joinFinished();
		if (room.getRoom().createdLocally()) {
			currentDialog = AnimationDialog.createDialog(view.saveGame, "Failed to Create Game",
					"Couldn't create the room. " + note.getUserInfo().get("reason"), "", "OK", null);
		} else {
			currentDialog = AnimationDialog.createDialog(view.saveGame, "Failed to Join Game",
					"Couldn't join the room. " + note.getUserInfo().get("reason"), "", "OK", null);
		}
		currentDialog.showModal();
		if(!poppedMenuForLeave) {
			view.popMenu();
		}
		Analytics.logEvent("Multiplayer Match Join Failed");
	}
	
	/**
	 * Bowl can only be pressed once the turn order is known.
	 */
	private void playerOrderDetermined(Notification note) {
		playerOrderDetermined = true;
		setup.setBowlButtonEnabled(true);
	}
	
	/**
	 * The purchase check runs only for a local start; after a remote start the purchase step is
	 * skipped.
	 */
	private void bowlPressed(Notification note) {
		if (gameStarted || remotelyStartedDialogVisible) return;
		if (!remotelyStarted && !setup.purchaseSelectedItemsIfNecessary()) return;
		
		downloadVenueIfNecessaryThen(setup.getLocation(), new Runnable() {
			public void run() {
				// Checked again because the venue download can finish after a remote start or
				// after another Bowl press.
				if (gameStarted || remotelyStartedDialogVisible) return;
				
				setup.setBowlButtonEnabled(false);
				
				if (!remotelyStarted) setup.saveSelectedValues();
				gameStarted = true;
				disableUIForGameStart();

				
				// Sends our location and oil to the opponent. The game starts here only if the
				// opponent has already started and the order is known; otherwise remoteStartGame
				// starts it when the opponent's info arrives.
				RemotePlayer.sendConfigureGameMessage(setup.getLocation(), setup.getOil());
	
				if (playerOrderDetermined && remotelyStarted) {
					startGame(setup.getLocation(), setup.getOil());
				}
				
				currentDownloadDialog = null;
			}
		});
	}
	
	/**
	 * Handles the opponent's game info once. If we have not started, it adopts their settings and
	 * asks whether to join. If we already sent ours, the game starts at once with the settings of
	 * whoever goes first.
	 */
	private void remoteStartGame(Notification note) {
		if (remotelyStarted) return;
		remotelyStarted = true;

		final RemotePlayer remotePlayer = room.getRemotePlayer();
		final Location selectedLocation = remotePlayer.getRemoteLocation();
		final OilPattern selectedOil = remotePlayer.getRemoteOilPattern();
		
		if (!gameStarted) {
			oilItem.setSubtitle(selectedOil.getDisplayName());
			locationItem.setSubtitle(selectedLocation.getName());
			disableUIForGameStart();
			
			setup.updateValues(selectedLocation, selectedOil);
			
			remotelyStartedDialogVisible = true;
			
			// Dismiss the download dialog if there's one, since the game will start soon if they answer "bowl".
			if (currentDownloadDialog != null) {
				currentDownloadDialog.dismiss();
				currentDownloadDialog = null;
			}

	        currentDialog = AnimationDialog.createDialog(view.saveGame, "Game Starting",
	      			remotePlayer.getName() + " has started the game. Press \"Bowl\" to enter now.", "Begin Game?", "Bowl*",
	      			"Cancel");
	       	// On OK the venue download path runs; once the alley has loaded, it echoes the remote
	       	// settings back and starts the game. Cancel leaves the UI locked.
	       	if (currentDialog.showModal().getResult() == DialogView.DialogResult.OK) {
	       		downloadVenueIfNecessaryThen(selectedLocation, new Runnable() {
	       			public void run() {
	       				view.saveGame.gameScene.getAlley().waitAlleyLoaded();
	       				RemotePlayer.sendConfigureGameMessage(selectedLocation, selectedOil);
	       				startGame(selectedLocation, selectedOil);
	       				
	       				currentDownloadDialog = null;
	       			}});
	       	}
       		// Cleared once the prompt is answered, which lets bowlPressed act again.
       		remotelyStartedDialogVisible = false;
		} else {
			if (remotePlayer.getRemotePlayerGoesFirst()) {
	       		startGame(selectedLocation, selectedOil);
			} else {
				startGame(setup.getLocation(), setup.getOil());
			}
		}
		Analytics.logEvent("Multiplayer Remote Started Game");
	}
	
	/**
	 * Runs afterDownload at once when the venue can be loaded. Otherwise it asks the player,
	 * starts the download on OK and hands afterDownload to the downloading dialog. On Cancel,
	 * afterDownload never runs.
	 */
	private void downloadVenueIfNecessaryThen(final Location selectedLocation, final Runnable afterDownload) {
       	if (!VenuePackageLoader.getInstance().canLoadLocation(selectedLocation)) {
			currentDialog = AnimationDialog.createDialog(view.saveGame, "Download", "You must download " +
					selectedLocation.getName() + " (free, " + StringUtils
					.formatSize(VenuePackageLoader.getInstance().sizeOfLocation(selectedLocation)) +
					") to play.", "Download now?", "OK", "Cancel");
			if (currentDialog.showModal().getResult() == DialogView.DialogResult.OK) {
				VenuePackageLoader.getInstance().download(selectedLocation);
				currentDownloadDialog = new VenueDownloadingDialog(view.saveGame, selectedLocation, null, afterDownload);
				currentDownloadDialog.display();
			}
		} else {
			afterDownload.run();
		}
	}
	
	/**
	 * Locks the settings and the oil and location items, and moves selection back to the opponent
	 * item and its slideout.
	 */
	private void disableUIForGameStart() {
		setup.setSettingsLocked(true);
		oilItem.setEnabled(false);
		locationItem.setEnabled(false);
		setSelectedItemIndex(0, true);
		showSlideoutContent("slideout_multiplayerOpponentInfo", setup.getDelegate());
	}
	
	/**
	 * Both start paths end here.
	 */
	private void startGame(Location loc, OilPattern oil) {
		LocalMultiplayerStatsManager.updateMultiplayerState(view.saveGame, false, 0);
		
		view.saveGame.getProShop().closeProShop();
		
		view.saveGame.multiplayer.setChallengeExpirationAllowed(false);
		gameStarted = true;
		// The fee is read before updateFeesAndPayouts runs, and that earlier value is what gets
		// spent.
		int entryFee = view.saveGame.multiplayer.getEntryFee();
		room.updateFeesAndPayouts();
		view.saveGame.energy.spendEnergy(entryFee);
		
		RemotePlayer remotePlayer = room.getRemotePlayer();
		series.setRemotePlayerFirst(remotePlayer.getRemotePlayerGoesFirst());
		series.setLocation(loc);
		series.setOilPattern(oil);
		
		gameState.startNextGame();
		
		SaveManager.getInstance().setLockedOpenForMultiplayer(true);
		
		view.setOnScreen(false);
		visibleContent = null;
		SaveManager.getInstance().saveData();
		
		// Any existing controller is disposed and detached before the game scene gets a new one
		// built from the game state.
		GameController gameController = MainApplication.getMainApplication().getCurrentGameController();
		if (gameController != null) {
			gameController.setState(GameController.GameControllerState.DISPOSED);
			MainApplication.getMainApplication().setCurrentGameController(null);
		}
		view.saveGame.gameScene.setController(GameControllerFactory.makeController(gameState));
		
		// startWaitTime is zero after the first logged start, so this event is logged once per
		// menu. For example, 83500 ms elapsed logs 83.5 as waitTime.
		if (startWaitTime > 0) {
			RemotePlayer remotePlayer2 = room.getRemotePlayer();
			int otherPlayerAverage = remotePlayer2.getTotalGames() == 0 ? 0 : Math.round(remotePlayer2.getScore() * 10.0f / remotePlayer2.getTotalGames());
			int ourAverage = (int)(view.saveGame.gameData.stats.getMultiplayerAverage() * 10.0);
			
			Analytics.logEvent("Multiplayer Game Started", 
					String.valueOf((SystemClock.elapsedRealtime() - startWaitTime) / 1000.f), "waitTime", 
					isAutomatch ? "1" : "0", "isAutomatch",
					String.valueOf(view.saveGame.gameData.stats.getMultiplayerGamesExplicitlyWon()), "player win",
					String.format("%d.%d", ourAverage / 10, ourAverage % 10), "player average",
					String.valueOf(view.saveGame.experienceManager.getLevel()), "player level",
					String.valueOf(remotePlayer2.getWins()), "opponent win",
					String.format("%d.%d", otherPlayerAverage / 10, otherPlayerAverage % 10), "opponent average",
					String.valueOf(remotePlayer2.getLevel()), "opponent level");
			startWaitTime = 0;
		}
		
   		view.saveGame.gameData.stats.recordStartOfMultiplayerGame();
		
        // From here on, this menu only listens for the main menu disappearing, which finishes the
        // hand-off.
        stopObservingAll();
		NotificationCenter.getDefaultCenter().addObserver(this, "mainMenuClosedAfterGameStart", "PBMainMenuViewDidDisappear", 
				view.saveGame.gameScene.getMainMenu());
	}
	
	/**
	 * Clears focus and drops every observer, including the setup ones. It also flags the
	 * disappearance so menuWillDisappear leaves the room alone when the main menu pops to its
	 * root.
	 */
	void mainMenuClosedAfterGameStart(Notification note) {
		FocusLayer layer = view.getMenuFocusLayer();
		if (layer != null) {
			layer.setFocus((FocusableItem)null, FocusDisplayer.NavigationType.PROGRAMMATIC);
			layer.setDefaultFocus(null);
		}
		NotificationCenter.getDefaultCenter().removeObserver(this);
		menuDisappearedForGameStart = true;
		view.saveGame.gameScene.getMainMenu().popToRoot();
	}
	
	/**
	 * Ignored once both sides have started, and during an incompatible-version exit, which pops
	 * the menu itself.
	 */
	private void peerLeft(Notification note) {
		if (gameStarted && remotelyStarted) return;
		
		if (incompatibleVersion) return;

		if (currentDialog != null) currentDialog.dismiss();
		currentDialog = AnimationDialog.createDialog(view.saveGame, "Opponent left", 
				"Your opponent has left", "", "OK", null);
		currentDialog.showModal();
		if (!poppedMenuForLeave) {
			poppedMenuForLeave = true;
			room.getRoom().leave();
			view.popMenu();
		}
		
		Analytics.logEvent("Multiplayer Peer Left");
	}
	
	/**
	 * Uses a generic name when no remote player is known.
	 */
	private void invitationDeclined(Notification note) {
		RemotePlayer remotePlayer = room.getRemotePlayer();
		String opponentName = "The person you invited";
		if (remotePlayer != null) {
			opponentName = remotePlayer.getName();
		}
		currentDialog = AnimationDialog.createDialog(view.saveGame, "Invitation Declined", 
				opponentName + " has declined your invitation.", "", "OK", null);
		currentDialog.showModal();
		if (!poppedMenuForLeave) {
			view.popMenu();
		}
	}
	
	
	/**
	 * Join results are one-shot, so removing these observers stops a late result from being
	 * handled again.
	 */
	private void joinFinished() {
		stopObserving("PBARoomJoined", "PBARoomJoinFailed");
	}
	
	/**
	 * PBAMultiplayerInvitationAccepted and the two setup notifications are not in this list, so
	 * they stay registered.
	 */
	private void stopObservingAll() {
		stopObserving("PBARoomJoined", 
				"PBARoomJoinFailed",
				"PBARoomPeerLeft", 
				"PBARoomPeerDeclined",
				"PBARoomLeft",
				"PBARoomStateChanged",
				"PBARemotePlayerOrderDetermined",
				"PBARemotePlayerGameInfoDetermined",
				"PBAPlayerIncompatibleVersion",
				"PBARemotePlayerRematchRequested");
	}
	
	/**
	 * Removes this observer for each name, whatever the sender.
	 */
	private void stopObserving(String... names) {
		NotificationCenter noteCenter = NotificationCenter.getDefaultCenter();
		for (String name : names) {
			noteCenter.removeObserver(this, name, null);
		}
	}
	
	/**
	 * Leaves the room unless the match is under way and the room is still connected. In that case
	 * poppedMenuForLeave matters only if some handler has already set it.
	 */
	@Override
	public void menuWillDisappear() {
		if (menuDisappearedForGameStart) return;
		if (gameStarted && remotelyStarted) {
			if (room.getRoom().getRoomState() != MultiplayerRoom.State.CONNECTED) {
				poppedMenuForLeave = true;
				stopObservingAll();
				room.getRoom().leave();
			}
		} else {
			poppedMenuForLeave = true;
			stopObservingAll();
			room.getRoom().leave();
		}
		// When leaving, a valid series with no game begun is discarded and the cancellation is
		// logged. A series that already has a game context fails the assertion instead.
		if (poppedMenuForLeave) {
			if (gameState.getValidity() != GameState.Validity.VALID) return;
			
			if (gameState.getCurrentGameContext() == null) {
				view.saveGame.gameStates.finishGameSeries(gameState, GameState.GameFinishReason.DISCARDED);
				RemotePlayer remotePlayer = room.getRemotePlayer();
				if (remotePlayer != null) {
					int otherPlayerAverage = remotePlayer.getTotalGames() == 0 ? 0 : Math.round(remotePlayer.getScore() * 10.0f / remotePlayer.getTotalGames());
					int ourAverage = (int)(view.saveGame.gameData.stats.getMultiplayerAverage() * 10.0);
					Analytics.logEvent("Multiplayer Game Cancelled", 
							String.valueOf(view.saveGame.gameData.stats.getMultiplayerGamesExplicitlyWon()), "player win",
							String.format("%d.%d", ourAverage / 10, ourAverage % 10), "player average",
							String.valueOf(view.saveGame.experienceManager.getLevel()), "player level",
							String.valueOf(remotePlayer.getWins()), "opponent win",
							String.format("%d.%d", otherPlayerAverage / 10, otherPlayerAverage % 10), "opponent average",
							String.valueOf(remotePlayer.getLevel()), "opponent level");
				}
			} else {
				Asserts.CSAssert(false, "game = %s", gameState.getCurrentGameContext().game());
			}
		}
	}
	
	/**
	 * Pops the menu and reports only if no other path has already closed it.
	 */
	private void leftRoom(Notification note) {
		Log.d("Left room!");
		if (!poppedMenuForLeave) {
			poppedMenuForLeave = true;
			view.popMenu();
			currentDialog = AnimationDialog.createDialog(view.saveGame, "Room Disconnected",
					"You have been disconnected from the multiplayer game.", "", "OK", null);
			currentDialog.showModal();
			
			Analytics.logEvent("Multiplayer User Left");
		}
	}
	
	/**
	 * Only the disconnect-type states act; any other state is just logged.
	 */
	private void roomStateChanged(Notification note) {
		MultiplayerRoom.State state = room.getRoom().getRoomState();
		Log.d("Room state changed! (" + state + ")");
		switch (state) {
		case DISCONNECTED:
		case LEAVING:
		case LEFT:
			if (!poppedMenuForLeave) {
				poppedMenuForLeave = true;
				view.popMenu();
				currentDialog = AnimationDialog.createDialog(view.saveGame, "Room Disconnected",
						"You have been disconnected from the multiplayer game.", "", "OK", null);
				currentDialog.showModal();
			}
		}
	}
	
	/**
	 * Another invitation was accepted, so this lobby is being replaced. Setting poppedMenuForLeave
	 * stops later handlers from popping the menu or showing leave dialogs, and any open dialog is
	 * dismissed.
	 */
	private void multiplayerInviteAccepted(Notification note) {
		poppedMenuForLeave = true;
		
		if (currentDialog != null) {
			currentDialog.dismiss();
		}
	}
	
	@Override
	protected QuickplaySetup createSetup() {
		// Built once and reused. Its name-updated and Bowl notifications are scoped to this setup
		// instance.
		if (setup == null) {
			setup = new MultiplayerSetup(view.saveGame, view.getAnimation());
			NotificationCenter.getDefaultCenter().addObserver(this, "opponentNameUpdated", "PBAMultiplayerSetupPlayerNameUpdated", setup);
			NotificationCenter.getDefaultCenter().addObserver(this, "bowlPressed", "PBAMultiplayerSetupBowl", setup);
		}
		return setup;
	}
	
	@Override
	public FocusableItem createMenuFocusItem(int itemIndex, AnimationButton button, FocusableItem fromItem) {
		ButtonFocusLeaf item = (ButtonFocusLeaf)super.createMenuFocusItem(itemIndex, button, fromItem);
		// The first item, the opponent entry, has no left move, and right moves into the setup
		// content.
		if (itemIndex == 0) {
			item.setNavigationAction(FocusDisplayer.NavigationType.LEFT, null);
			item.setNavigationAction(FocusDisplayer.NavigationType.RIGHT, "focusRightContent");
		}
		item.setTarget(this);
		item.setClickOnFocus(true);
		return item;
	}
	
	@Override
	protected void focusRightContent() {
		// Focus moves to the Bowl button only when it is enabled; otherwise focus stays where it
		// is.
		if (setup.getBowlButtonEnabled()) {
			view.getMenuFocusLayer().setFocus("button_multiplayerBowl", FocusDisplayer.NavigationType.CONFIRM);
		}
	}
	
	@Override
	protected void opponent() {
		showSlideoutContent("slideout_multiplayerOpponentInfo", setup.getDelegate());
		setSelectedItemIndex(0, false);
	}
	
	@Override
	protected void showSlideout(QuickplaySetup.Mode mode) {
		// The opponent mode has its own slideout. Other modes switch the setup's mode and share
		// the multiplayer slideout.
		if (mode == QuickplaySetup.Mode.OPPONENT) {
			showSlideoutContent("slideout_multiplayerOpponentInfo", setup.getDelegate());
		} else {
			setup.setMode(view.getAnimation(), mode);
			showSlideoutContent("slideout_multiplayer", setup.getDelegate());
		}
		
	}
}
