/*
 * Shows the local save (index 0) and the remote save (index 1) side by side so the user can choose
 * one to keep, then passes that choice to SaveManager.resolve. The constructor wraps both saves in
 * SaveGame snapshots, picks the default save by play time, pushes a focus layer, and loads and
 * stretches the scene animation. Each embedded "conflictGame" view is set up through create and
 * update with a ConflictGameAnimationDelegate, which fills labels from its own save. chooseGame
 * may ask for confirmation before chooseGameWithoutWarningUser shows a progress dialog and
 * resolves. While the scene is shown, a before-pause hook and a cloud-save notification both
 * divert to the cloud-save-not-ready scene, but the notification is ignored while a resolution is
 * running.
 */
package com.welronix.pbachallenge.scene;

import android.annotation.SuppressLint;

import com.welronix.pbachallenge.MainApplication;
import com.welronix.pbachallenge.game.Game;
import com.welronix.pbachallenge.game.HumanPlayer;
import com.welronix.pbachallenge.game.Player;
import com.welronix.pbachallenge.game.Scores;
import com.welronix.pbachallenge.game.data.GameContext;
import com.welronix.pbachallenge.game.data.TournamentResult;
import com.welronix.pbachallenge.ui.AnimationDelegate;
import com.welronix.pbachallenge.ui.PlayerImageView;
import com.welronix.pbachallenge.ui.PowerBar;
import com.welronix.pbachallenge.ui.dialogs.AnimationDialog;
import com.welronix.pbachallenge.ui.focus.FocusDisplayer;
import com.welronix.pbachallenge.ui.focus.FocusLayer;
import com.welronix.pbachallenge.ui.focus.FocusLeaf;
import com.welronix.pbachallenge.ui.focus.FocusManager;
import com.welronix.pbachallenge.ui.focus.FocusableItem;
import com.welronix.pbachallenge.userdata.ExperienceManager;
import com.welronix.pbachallenge.userdata.GameState;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.pbachallenge.userdata.SaveManager;
import com.welronix.pbachallenge.userdata.datastorage.MainData;
import com.welronix.pbachallenge.util.AnimationUtils;
import com.welronix.pbachallenge.util.IssueManager;
import com.welronix.pbachallenge.util.StringUtils;
import com.welronix.system.ConcreteApplication;
import com.welronix.system.crashreport.Asserts;
import com.welronix.ui.Director;
import com.welronix.ui.View;
import com.welronix.ui.animation.AnimatedViewInfo;
import com.welronix.ui.animation.Animation;
import com.welronix.ui.animation.AnimationSequence;
import com.welronix.ui.animation.AnimationView;
import com.welronix.ui.animation.AnimationViewCommonDelegate;
import com.welronix.ui.control.DialogView;
import com.welronix.ui.view.Scene;
import com.welronix.util.Dictionary;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;
import com.welronix.util.ReflectionUtils;
import com.welronix.util.Size;

import java.text.DateFormat;
import java.util.Locale;

public class ConflictScene extends Scene implements AnimationViewCommonDelegate.CustomViewCreator, AnimationViewCommonDelegate.CustomViewUpdater {

	/**
	 * Index 0 is always the local data and index 1 the remote data, matching the constructor
	 * arguments and the boolean that SaveManager.resolve receives.
	 */
	private MainData mainData[] = new MainData[2];
	private SaveGame saveGame[] = new SaveGame[2];
	private boolean resolvingConflict;
	/**
	 * This field is static, so every ConflictScene shares it. It holds the index of the save with
	 * more play time, which decides the initially focused keep button and the layer's default
	 * focus.
	 */
	private static int defaultIndex;
	private ConflictGameAnimationDelegate delegates[] = new ConflictGameAnimationDelegate[2];
	/**
	 * This runnable is registered with runBeforePause. When it is called off the main thread it
	 * re-posts itself to the main thread, so the dialog dismissal and scene push always happen on
	 * the main thread.
	 */
	private Runnable pauseRunnable = new Runnable() {
		public void run() {
			if (!Director.isMainThread()) {
				Director.runOnMainThread(this);
			} else {
				hideConflictSceneAndWaitForCloudSaveToBecomeReady();
			}
		}
	};
	/**
	 * The key is forwarded unchanged to SaveManager.resolve, and the value "recovery" switches the
	 * scene into recovery mode.
	 */
	private String resolveKey;
	FocusLayer myLayer;
	/**
	 * This field is static and holds whichever dialog is currently on screen, so a pause or a
	 * readiness notification can dismiss it before the not-ready scene is pushed.
	 */
	private static AnimationDialog showingDialog;
	private Animation conflictAnimation;
	private AnimationView rootAnimationView;
	private boolean isRecovery;

	public ConflictScene(MainData localData, MainData remoteData, String key) {
		mainData[0] = localData;
		mainData[1] = remoteData;
		for (int i = 0; i < saveGame.length; i++) {
			saveGame[i] = new SaveGame(mainData[i]);
		}
		resolveKey = key;
		// Ties go to the remote save: with equal timers, defaultIndex becomes 1.
		if (saveGame[0].gameTimer.getValue() > saveGame[1].gameTimer.getValue()) {
			defaultIndex = 0;
		} else {
			defaultIndex = 1;
		}
		// The layer must exist before the per-game delegates configure their keep buttons, because
		// updateFocusItem calls myLayer.setDefaultFocus.
		myLayer = FocusManager.getSharedManager().pushLayer();
		myLayer.addValidRootView(this);

		conflictAnimation = Animation.load("conflictScene.animation", true);

		AnimationSequence dummySequence = conflictAnimation.getSequence("ConflictScene");
		// The stretch is only the amount by which the screen exceeds the design size. For example,
		// a 1024-wide sequence on a 1280-wide screen stretches by 256, and a screen smaller than
		// the design gives 0, never a negative value.
		Size size = dummySequence.getSize(null);
		float xStretch = Math.max(Director.screenSize.width - size.width, 0);
		float yStretch = Math.max(Director.screenSize.height - size.height, 0);

		conflictAnimation.stretchAnimation(xStretch, yStretch);

		rootAnimationView = new AnimationView();
		AnimationDelegate delegate = new AnimationDelegate();
		// This scene creates and configures every custom view of class "conflictGame" through
		// create and update.
		delegate.setCustomViewCreator("conflictGame", this);
		delegate.setCustomViewUpdater("conflictGame", this);
		rootAnimationView.setDelegate(delegate);
		rootAnimationView.setSequence(conflictAnimation.getSequence("ConflictScene"));

		// In recovery mode the title is changed, and chooseGame warns whenever the local save is
		// kept.
		isRecovery = resolveKey == "recovery";
		if (isRecovery) {
			ModifyDialogForRecovery(conflictAnimation, rootAnimationView);
			IssueManager.LogIssue(IssueManager.IssueType.DATA_LOSS, "presented recovery conflict to user");
		} else {
			IssueManager.LogIssue(IssueManager.IssueType.DATA_LOSS, "presented data conflict to user");
		}
		addSubview(rootAnimationView);
	}

	/**
	 * The new title is written as the TEXT property at time 0 of the "Content" sequence for the
	 * "conflict_title" view.
	 */
	private void ModifyDialogForRecovery(Animation dialogAnimation, AnimationView innerView) {
		AnimationSequence sequence = dialogAnimation.getSequence("Content");

		AnimatedViewInfo whichSave = dialogAnimation.getView("conflict_title");
		sequence.setProperty(whichSave, AnimationSequence.Property.TEXT, 0.0f, "recover data?");
	}

	/**
	 * Any dialog on screen is dismissed first, so that it does not stay on top of the pushed
	 * not-ready scene.
	 */
	private void hideConflictSceneAndWaitForCloudSaveToBecomeReady() {
		if (showingDialog != null) {
			showingDialog.dismiss();
		}
		MainApplication.getMainApplication().pushCloudSaveNotReadyScene();
	}

	@Override
	public void sceneDidAppear(boolean animated) {
		// The focus displayer is only added to the key window when the application uses focus
		// navigation and the manager has a displayer.
		if (MainApplication.getMainApplication().hasFocusNavigation()) {
			FocusDisplayer displayer = FocusManager.getSharedManager().getDisplayer();
			if (displayer != null) {
				Director.getKeyWindow().addSubview(displayer);
			}
		}

		// The observer is registered by method name, so renaming cloudSavingMightBecomeReady would
		// stop the notification from reaching it.
		NotificationCenter.getDefaultCenter().addObserver(this, "cloudSavingMightBecomeReady", "SaveManagerCloudSaveMightBecomeReady", null);
		ConcreteApplication.getConcreteApplication().runBeforePause(pauseRunnable);

		// focus the keep button of the game with more play time
		myLayer.setFocus("KeepButton" + defaultIndex, FocusDisplayer.NavigationType.PROGRAMMATIC);
	}

	@Override
	public void sceneDidDisappear(boolean animated) {
		// Both registrations made in sceneDidAppear are undone here, so a hidden scene no longer
		// reacts to pauses or readiness notifications.
		ConcreteApplication.getConcreteApplication().removeRunnableListener(pauseRunnable);
		NotificationCenter.getDefaultCenter().removeObserver(this);
	}

	/**
	 * Only an empty AnimationView is returned here, and update fills it in once the creation
	 * parameters are known.
	 */
	public View create(AnimationViewCommonDelegate creator, String className, Dictionary creationParameters, AnimationView root, AnimatedViewInfo info) {
		return new AnimationView();
	}

	public void update(AnimationViewCommonDelegate delegate, String className, Dictionary creationParameters, AnimationView root, AnimatedViewInfo info, View target) {
		if (target instanceof AnimationView) {
			AnimationView view = (AnimationView) target;
			// The "index" parameter from the animation data selects which save this embedded view
			// shows. It must be 0 or 1, because delegates has two slots.
			int index = creationParameters.getInt("index");
			delegates[index] = new ConflictGameAnimationDelegate(index);
			view.setDelegate(delegates[index]);
			view.setSequence(delegates[index].getMainSequence());
		}
	}

	/**
	 * The confirmation text depends on isRecovery, and only the "Yes" result (OK) goes on to
	 * resolve.
	 */
	private AnimationDialog createDialog(int index) {
		return AnimationDialog.createDialog(null,
				"Are you sure?",
				isRecovery? "The data you chose is not the recovery data we sent you." : "The game you chose has less play time than the one that will be discarded.", "Are you sure?", "Yes", "Cancel");
	}

	/**
	 * This dialog has no buttons, so it stays up until the resolve callback dismisses it.
	 */
	private AnimationDialog createResolvingConflictDialog(int index) {
		return AnimationDialog.createDialog(null,
				"Resolving conflict...", "Please wait while the conflict is resolved", "Resolving Conflict...", null, null);
	}

	/**
	 * A warning is shown when the discarded save has more than 180 seconds of extra play time, or,
	 * in recovery mode, whenever the local save is kept.
	 */
	public void chooseGame(final int index) {
		double index0Value = saveGame[0].gameTimer.getValue();
		double index1Value = saveGame[1].gameTimer.getValue();

		// Seconds of play time that may be discarded without a warning
		double threshold = 180;

		boolean warning = false;
		boolean recoveryWarning = false;
		if (!isRecovery) {
			// For example, keeping the remote save (index 1) with timers of 1000 and 700 warns,
			// because 1000 > 700 + 180. Timers of 1000 and 900 do not warn, because 1000 is not
			// greater than 1080.
			if (index == 1 && index0Value > index1Value + threshold) {
				warning = true;
			} else if (index != 1 && index1Value > index0Value + threshold) {
				warning = true;
			}
		} else {
			// In recovery mode the remote save is the recovery data, so only keeping index 0 is
			// questioned.
			if (index != 1) {
				recoveryWarning = true;
			}
		}

		if (warning || recoveryWarning) {
			showingDialog = createDialog(index);
			// This callback runs when the dialog closes. It clears showingDialog and only proceeds
			// when the user confirmed.
			showingDialog.showNonModal(new Runnable() {
				// The dialog is captured when the callback is created, so its result is still read
				// from the right dialog after the static showingDialog has been cleared or
				// replaced.
				AnimationDialog dialog = showingDialog;

				public void run() {
					showingDialog = null;
					if (dialog.getResult() == DialogView.DialogResult.OK) {
						chooseGameWithoutWarningUser(index);
					}
				}
			});
		} else {
			chooseGameWithoutWarningUser(index);
		}
	}

	/**
	 * The chosen save is resolved directly, with no play-time check; a progress dialog stays up
	 * until SaveManager reports a result.
	 */
	public void chooseGameWithoutWarningUser(final int index) {
		AnimationDialog dialog = createResolvingConflictDialog(index);
		final AnimationDialog resolvingConflictDialog = dialog;
		showingDialog = dialog;
		resolvingConflictDialog.showNonModal(null);
		// While this flag is set, readiness notifications do not divert to the not-ready scene, so
		// the resolution that is already running is not interrupted.
		resolvingConflict = true;
		// The boolean is true when the remote save (index 1) is kept.
		SaveManager.getInstance().resolve(index == 1, resolveKey, new SaveManager.OpenResultListener() {
			public void run(SaveManager.OpenResult result) {
				resolvingConflict = false;
				resolvingConflictDialog.dismiss();
				showingDialog = null;
				// CONFLICT, ERROR and FAILED each show an informational dialog, and any other
				// result leaves nothing further on screen from this scene.
				switch (result) {
				case CONFLICT:
					showingDialog = AnimationDialog.createDialog(null,
							"Conflict", "Another conflict was encountered while attempting to resolve the conflict. Please choose a game to keep again.", "Choose Again", "OK", null);
					showingDialog.showNonModal(null);
					break;
				case ERROR:
				case FAILED:
					showingDialog = AnimationDialog.createDialog(null,
							"Error", "An error occurred resolving the conflict. Please be sure you are connected to the internet and try again.", "Try Again", "OK", null);
					showingDialog.showNonModal(null);
					break;
				default:
				}
			}
		});
	}

	/**
	 * NotificationCenter reaches this private method by name, and the MethodRunner calls the next
	 * step by name as well, so both strings must match the method names.
	 */
	private void cloudSavingMightBecomeReady(Notification note) {
		// may be called on any thread; continue on the main thread
		ReflectionUtils.MethodRunner runner = new ReflectionUtils.MethodRunner(this, "blockUserInteractionBecauseCloudSavingMightBecomeReady");
		Director.runOnMainThread(runner, false);
	}

	/**
	 * A resolution already in progress is allowed to finish, and its own callback then decides
	 * what is shown.
	 */
	private void blockUserInteractionBecauseCloudSavingMightBecomeReady() {
		if (!resolvingConflict) {
			hideConflictSceneAndWaitForCloudSaveToBecomeReady();
		}
	}

	/**
	 * This scene can't be popped.
	 */
	@Override
	public boolean popScene() {
		return false;
	}

	/**
	 * This delegate fills one side of the comparison from the save at myGameIndex and wires that
	 * side's keep button into focus navigation.
	 */
	private class ConflictGameAnimationDelegate extends AnimationDelegate {

		private int myGameIndex;
		private MainData mainData;
		private SaveGame saveGame;
		private Animation animation;

		public ConflictGameAnimationDelegate(int gameIndex) {
			myGameIndex = gameIndex;
			mainData = ConflictScene.this.mainData[gameIndex];
			saveGame = ConflictScene.this.saveGame[gameIndex];
		}

		public AnimationSequence getMainSequence() {
			return getAnimation().getSequence("game");
		}

		/**
		 * The shared "KeepButton" identifier becomes "KeepButton0" or "KeepButton1", which is what
		 * sceneDidAppear and the left/right links refer to.
		 */
		protected String getFocusIdentifier(AnimationView animationView, AnimatedViewInfo info, View view, Dictionary creationParameters) {
			if ("KeepButton".equals(info.getIdentifier())) {
				return "KeepButton" + myGameIndex;
			}
			return super.getFocusIdentifier(animationView, info, view, creationParameters);
		}

		/**
		 * The animation is loaded and filled only on the first call and then cached, so its labels
		 * reflect the save as it was at that moment.
		 */
		private Animation getAnimation() {
			if (animation == null) {
				animation = Animation.load("conflictGame.animation", true);
				AnimationSequence mainSequence = animation.getSequence("game");

				DateFormat df;
				// The medium date and time style is only used when the default locale is the
				// Locale.US constant; every other locale gets the short style.
				if (Locale.getDefault() == Locale.US) {
					df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM);
				} else {
					df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
				}
				String sequenceName = null;
				{
					AnimatedViewInfo view;
					view = animation.getView("saving_device_name");
					mainSequence.setProperty(view, AnimationSequence.Property.TEXT, 0, mainData.getMetadata().savingDeviceName);

					view = animation.getView("date");
					mainSequence.setProperty(view, AnimationSequence.Property.TEXT, 0, df.format(mainData.getMetadata().saveDate));

					view = animation.getView("play_time");
					mainSequence.setProperty(view, AnimationSequence.Property.TEXT, 0, formatPlayTime(saveGame.gameTimer.getValue()));
				}
				{
					// The sub-sequence is chosen from the save's state: no state gives "noGame",
					// no running game gives "betweenRounds", more than one player gives
					// "elimination", and otherwise "pinfall".
					GameState currentState = saveGame.gameStates.getCurrentState();
					if (currentState == null) {
						sequenceName = "noGame";
					} else {

						GameContext context = currentState.getCurrentGameContext();
						Game game = (context == null) ? null : context.game();
						if (game == null) {
							sequenceName = "betweenRounds";
						} else if (game.getPlayerCount() > 1) {
							sequenceName = "elimination";
						} else {
							sequenceName = "pinfall";
						}

						AnimatedViewInfo view;
						AnimationSequence subSequence = animation.getSequence(sequenceName);
						// The human's place is only shown in a tournament. For example, place 2
						// becomes "2", then its ordinal suffix, then " place". Outside a
						// tournament the "place" view is removed.
						if (currentState.getTournament() != null) {
							TournamentResult result = currentState.getTournamentResult();
							int humanIndex = result.getPlayerIndex("human");
							int place = result.getPlaceForPlayer(humanIndex);
							String text = place + StringUtils.getOrdinalSuffix(place) + " place";
							AnimationUtils.setProperty(animation, subSequence, "place", AnimationSequence.Property.TEXT, text);
						} else {
							view = animation.getView("place");
							animation.removeView(view);
						}
						// The image named "location_quickplay_theDive.ctx" in the animation is
						// swapped for the series location's image, and a missing image name
						// triggers an assert.
						String locationDrawableName = currentState.getSeries().getLocation().getQuickplayImageName();
						if (locationDrawableName != null) {
							AnimationUtils.addSubstituteImage(animation, "location_quickplay_theDive.ctx", locationDrawableName);
						} else {
							Asserts.CSAssert(false, "No location available for %s (%s)", currentState.getSeries(), currentState.getSeries().getLocation());
						}
						AnimationUtils.setProperty(animation, subSequence, "location", AnimationSequence.Property.IMAGE_NAME, locationDrawableName);

						String seriesName = currentState.getSeries().getSeriesDisplayName();
						AnimationUtils.setProperty(animation, subSequence, "tournamentName", AnimationSequence.Property.TEXT, seriesName);

						// The average is the human's score divided by the rounds played. For
						// example, 540 over 3 rounds gives "180.0 average". With zero rounds or no
						// result, the view is removed instead, which avoids dividing by zero.
						TournamentResult result = currentState.getTournamentResult();
						if (result != null) {
							int roundsPlayed = result.getRoundsPlayed();
							if (roundsPlayed > 0) {
								float average = (float) (result.getScoreForPlayer(result.getPlayerIndex("human"))) / (float) roundsPlayed;
								String text = String.format("%.1f average", average);
								AnimationUtils.setProperty(animation, subSequence, "average", AnimationSequence.Property.TEXT, text);
							} else {
								view = animation.getView("average");
								animation.removeView(view);
							}
						} else {
							view = animation.getView("average");
							animation.removeView(view);
						}

						if (result != null) {
							String roundText = null;

							// With 2 of 5 rounds played the text is "Round 3", and with 5 of 5
							// played it is "Completed".
							if (result.getRoundsPlayed() < result.getTotalRounds()) {
								roundText = "Round " + (result.getRoundsPlayed() + 1);
							} else {
								roundText = "Completed";
							}

							AnimationUtils.setProperty(animation, subSequence, "round", AnimationSequence.Property.TEXT, roundText);
						} else {
							view = animation.getView("round");
							animation.removeView(view);
						}

						// The frame label adds 1 to getFrame(), and the score is taken through
						// frame 9. Opponent labels are only set when the game has a non-human
						// player.
						if (game != null) {
							Scores scores = game.getScoresForPlayer(HumanPlayer.getSharedHumanPlayer());

							AnimationUtils.setProperty(animation, subSequence, "frame", AnimationSequence.Property.TEXT, "Frame " + (scores.getFrame() + 1));

							AnimationUtils.setProperty(animation, subSequence, "score", AnimationSequence.Property.TEXT, "Score: " + scores.getScoreThroughFrame(9));

							Player opponent = game.getNonHumanPlayer();
							if (opponent != null) {
								AnimationUtils.setProperty(animation, subSequence, "opponentName", AnimationSequence.Property.TEXT, opponent.getName());
								AnimationUtils.setProperty(animation, subSequence, "proStatus", AnimationSequence.Property.TEXT, opponent.getSkillLevelName());
							}
						}
					}
					// The main sequence's "playing" slot is pointed at the sub-sequence chosen
					// above. This line runs even when there is no state, in which case the name is
					// "noGame".
					AnimationUtils.setProperty(animation, mainSequence, "playing", AnimationSequence.Property.SEQUENCE_NAME, sequenceName);
				}
				{
					// The basic currency balance goes to "ticketTotal" and the premium balance to
					// "pinTotal".
					AnimationSequence currencySequence = animation.getSequence("LevelAndCash");
					AnimatedViewInfo view;
					view = animation.getView("ticketTotal");
					currencySequence.setProperty(view, AnimationSequence.Property.TEXT, 0, String.valueOf(saveGame.currency.basic.getBalance()));

					view = animation.getView("pinTotal");
					currencySequence.setProperty(view, AnimationSequence.Property.TEXT, 0, String.valueOf(saveGame.currency.premium.getBalance()));
				}
				{
					AnimationSequence lvlStatic = animation.getSequence("lvlStatic");
					AnimatedViewInfo view;
					view = animation.getView("levelNumber");
					lvlStatic.setProperty(view, AnimationSequence.Property.TEXT, 0, String.valueOf(saveGame.experienceManager.getLevel()));
				}
			}

			return animation;
		}

		@SuppressLint("DefaultLocale")
		private String formatPlayTime(double seconds) {
			int totalSeconds = (int) seconds;
			int days = totalSeconds / (60 * 60 * 24);
			totalSeconds -= days * (60 * 60 * 24);

			int hours = totalSeconds / (60 * 60);
			totalSeconds -= hours * (60 * 60);

			int minutes = totalSeconds / 60;
			totalSeconds -= minutes * 60;

			if (days > 0) {
				return String.format("%d days %d:%02d:%02d", days, hours, minutes, totalSeconds);
			} else if (hours > 0) {
				return String.format("%d:%02d:%02d", hours, minutes, totalSeconds);
			} else if (minutes > 0) {
				return String.format("%d:%02d", minutes, totalSeconds);
			} else {
				return String.format("%d s", totalSeconds);
			}

		}

		@Override
		protected FocusableItem updateFocusItem(AnimationView animationView, AnimatedViewInfo info, View view, Dictionary creationParameters, FocusableItem existingFocusItem, String identifier) {
			FocusLeaf item = (FocusLeaf) super.updateFocusItem(animationView, info, view, creationParameters, existingFocusItem, identifier);
			if ("KeepButton".equals(info.getIdentifier())) {
				if (myGameIndex == 0) {
					item.setNextFocus(FocusDisplayer.NavigationType.RIGHT, "KeepButton1");
				} else {
					item.setNextFocus(FocusDisplayer.NavigationType.LEFT, "KeepButton0");
				}
				if (myGameIndex == defaultIndex) {
					myLayer.setDefaultFocus(item);
				}
			}
			return item;
		}

		/**
		 * The "opponentImage" view is replaced by a PlayerImageView of the current game's
		 * non-human player. Every other view loads normally.
		 */
		public View willLoadView(AnimationView animationView, AnimatedViewInfo info) {
			View result = null;
			if (info.getIdentifier().equals("opponentImage")) {
				result = new PlayerImageView();
				((PlayerImageView) result).setPlayer(saveGame.gameStates.getCurrentGame().getNonHumanPlayer());
			} else {
				result = super.willLoadView(animationView, info);
			}
			return result;
		}

		@Override
		public void applyStaticConfig(AnimationView animationView, AnimatedViewInfo info, View view) {
			super.applyStaticConfig(animationView, info, view);
			// The experience bar shows progress within the current level as a fraction. For
			// example, if the level base is 1000 and the next-level span is 2000, then 1500
			// experience gives (1500 - 1000) / 2000 = 0.25.
			if (info.getIdentifier().equals("expBar")) {
				PowerBar expBar = (PowerBar) view;

				long experience = saveGame.experienceManager.getExperience();
				int currentLevel = ExperienceManager.getLevelForExperience(experience);
				long expToThisLevel = ExperienceManager.getBaseLevelExperience(currentLevel);
				long expToNextLevel = ExperienceManager.getExperienceToNextLevel(currentLevel);
				float val = (float) ((experience - expToThisLevel) / ((double) expToNextLevel));

				expBar.setValue(val, false);
			}
		};

		/**
		 * This re-enters chooseGame for this delegate's save, including its warning checks.
		 */
		private void resume() {
			ConflictScene.this.chooseGame(myGameIndex);
		};

	}

}
