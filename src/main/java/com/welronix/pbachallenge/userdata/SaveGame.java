/*
 * Holds one player's saved data in three parts (game, discardable and mergeable) and builds one
 * manager per feature around it; each manager is handed this object so it can reach the data and
 * the other managers. becomeCurrentGame activates the save: it turns on the thread check, rebinds
 * any game in progress, starts the managers' live behaviour and resumes the timer.
 * resignCurrentGame stops the invitation display and the managers' observers. Many methods here
 * and in the managers call checkThread first.
 */
package com.welronix.pbachallenge.userdata;

import android.graphics.Bitmap;

import com.welronix.pbachallenge.MainApplication;
import com.welronix.pbachallenge.game.components.RewardAnimationsComponent;
import com.welronix.pbachallenge.gameservices.InviteDisplayer;
import com.welronix.pbachallenge.scene.GameScene;
import com.welronix.pbachallenge.ui.proshop.ProShop;
import com.welronix.pbachallenge.userdata.datastorage.DiscardableData;
import com.welronix.pbachallenge.userdata.datastorage.GameData;
import com.welronix.pbachallenge.userdata.datastorage.MainData;
import com.welronix.pbachallenge.userdata.datastorage.MergeableData;
import com.welronix.pbachallenge.util.DailySpinnerManager;
import com.welronix.pbachallenge.util.NewUserHandler;
import com.welronix.system.crashreport.Asserts;
import com.welronix.ui.Director;

public class SaveGame {
	private boolean active;
	/**
	 * Set by becomeCurrentGame and never cleared here, so once a save has been current the thread
	 * check stays on even after it resigns.
	 */
	private boolean mainThreadUseOnly;
	/**
	 * One extra thread that checkThread lets through besides the main thread; each call to
	 * allowUseFromAdditionalThread replaces the previous one.
	 */
	private Thread additionalSafeThread;

	public final GameData gameData;
	public final DiscardableData discardableData;
	public final MergeableData mergeableData;

	public final CurrencyManager currency;
	public final InventoryManager inventory;
	public final ExperienceManager experienceManager;
	public final EnergyManager energy;
	public final GameTimer gameTimer;
	public final TournamentResultManager tournamentResults;
	public final DailySpinnerManager dailySpin;
	public final BowlingBallManager bowlingBalls;
	public final FavoriteBallsManager favorites;
	public final MultiplayerDataManager multiplayer;
	public final SaveGameStateManager gameStates;
	public final MoneyTreeManager moneyTreeManager;
	
	public Bitmap screenshot;
	public GameScene gameScene;
	public InviteDisplayer inviteDisplayer;
	public ProShop proShop;

	/**
	 * The MainData this save was loaded from; only the MainData constructor sets it, and the
	 * three-part constructor leaves it null.
	 */
	MainData lastSaveData;

	public SaveGame(MainData data) {
		this.gameData = data.getGameData();
		this.discardableData = data.getDiscardableData();
		this.mergeableData = data.getMergeableData();

		currency = new CurrencyManager(this);
		inventory = new InventoryManager(this);
		experienceManager = new ExperienceManager(this);
		energy = new EnergyManager(this);
		gameTimer = new GameTimer(this);
		tournamentResults = new TournamentResultManager(this);
		dailySpin = new DailySpinnerManager(this);
		bowlingBalls = new BowlingBallManager(this);
		favorites = new FavoriteBallsManager(this);
		multiplayer = new MultiplayerDataManager(this);
		gameStates = new SaveGameStateManager(this);
		moneyTreeManager = new MoneyTreeManager(this);

		lastSaveData = data;
	}

	public SaveGame(GameData gameData, DiscardableData discardableData, MergeableData mergeableData) {
		this.gameData = gameData;
		this.discardableData = discardableData;
		this.mergeableData = mergeableData;

		currency = new CurrencyManager(this);
		inventory = new InventoryManager(this);
		experienceManager = new ExperienceManager(this);
		energy = new EnergyManager(this);
		gameTimer = new GameTimer(this);
		tournamentResults = new TournamentResultManager(this);
		dailySpin = new DailySpinnerManager(this);
		bowlingBalls = new BowlingBallManager(this);
		favorites = new FavoriteBallsManager(this);
		multiplayer = new MultiplayerDataManager(this);
		gameStates = new SaveGameStateManager(this);
		moneyTreeManager = new MoneyTreeManager(this);
	}

	public void becomeCurrentGame() {
		active = true;
		// Switched on before checkThread, so the call right below already asserts that activation
		// runs on an allowed thread.
		mainThreadUseOnly = true;
		checkThread();

		// A game in progress that was loaded with the data is pointed back at this save.
		if (gameData.currentGame != null) {
			gameData.currentGame.setSaveGame(this);
		}

		// Invitations are shown only when game services are present; otherwise inviteDisplayer
		// stays null, which resignCurrentGame tolerates.
		if (MainApplication.getMainApplication().hasGoogleGameServices()) {
			inviteDisplayer = new InviteDisplayer(this);
		}

		dailySpin.becomeCurrentGame();
		energy.becomeCurrentGame();
		bowlingBalls.becomeCurrentGame();
		tournamentResults.becomeCurrentGame();
		experienceManager.becomeCurrentGame();

		gameTimer.resume();
		RewardAnimationsComponent.resetLastRewardedLevel(experienceManager.getLevel());
		NewUserHandler.gamesPlayedLoadedFromStats(gameData.stats.getTotalGamesPlayed());
	}
	
	public void updateScreenshot() {
    }

	public void resignCurrentGame() {
		active = false;
		if (inviteDisplayer != null) {
			inviteDisplayer.stopDisplayingInvitations();
			inviteDisplayer = null;
		}
		
		dailySpin.resignCurrentGame();
		energy.resignCurrentGame();
		bowlingBalls.resignCurrentGame();
		tournamentResults.resignCurrentGame();
	}

	/**
	 * Only the mergeable part is combined, and the other save's game and discardable data are
	 * ignored; the premium balance is told to recheck because a merge may change it.
	 */
	public void merge(SaveGame otherSaveGame) {
		mergeableData.merge(otherSaveGame.mergeableData);
		currency.premium.balanceMayHaveChanged();
	}

	public void merge(MainData modificationCopy) {
		mergeableData.merge(modificationCopy.getMergeableData());
		currency.premium.balanceMayHaveChanged();
	}

	/**
	 * All three parts must validate, and evaluation stops at the first part that fails.
	 */
	public boolean validate() {
		return gameData.validate() && discardableData.validate() && mergeableData.validate();
	}

	public ProShop getProShop() {
		checkThread();
		if (proShop == null) {
			proShop = new ProShop(this);
		}
		return proShop;
	}

	public boolean isActive() {
		return active;
	}

	/**
	 * Passes when the save has never been made current, when called on the main thread, or when
	 * called on the thread registered through allowUseFromAdditionalThread; otherwise Asserts
	 * reports the message.
	 */
	public void checkThread() {
		Asserts.CSAssert(!mainThreadUseOnly || Director.isMainThread() || additionalSafeThread == Thread.currentThread(), "SaveGame is being used from the wrong thread.");
	}

	void allowUseFromAdditionalThread(Thread safeThread) {
		additionalSafeThread = safeThread;
	}
}
