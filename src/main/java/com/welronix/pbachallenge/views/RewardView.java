/*
 * Plays a queue of reward animations (spares, strikes, unlocks, level ups, payouts, completed
 * challenges, 300 rings and an end-of-game summary) by reconfiguring one shared Animation for each
 * entry. The queue methods build AnimationDetails descriptors, and queue() inserts cloud-in and
 * cloud-out entries so each entry starts with the clouds the previous one ended with.
 * startNextAnimation configures the sequences for the entry at the head of the queue and records
 * its triggerSequence. RewardAnimationDelegate.didFinishSequence reports when that sequence ends
 * and then calls animationFinished, which pops the entry and starts the next one, or removes the
 * view and posts ANIMATIONS_FINISHED_NOTIFICATION. Entries that require a tap or a button click
 * stay at the head of the queue until skipAnimation releases them.
 */
package com.welronix.pbachallenge.views;

import com.welronix.pbachallenge.MainApplication;
import com.welronix.pbachallenge.game.data.RewardType;
import com.welronix.pbachallenge.game.data.StarState;
import com.welronix.pbachallenge.scene.GameScene;
import com.welronix.pbachallenge.sounds.SoundManager;
import com.welronix.pbachallenge.ui.AnimationDelegate;
import com.welronix.pbachallenge.ui.PBAAnimationButton;
import com.welronix.pbachallenge.ui.Tutorials;
import com.welronix.pbachallenge.ui.focus.ButtonFocusLeaf;
import com.welronix.pbachallenge.ui.focus.FocusDisplayer;
import com.welronix.pbachallenge.ui.focus.FocusLayer;
import com.welronix.pbachallenge.ui.focus.FocusManager;
import com.welronix.pbachallenge.ui.focus.FocusableItem;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.pbachallenge.util.AnimationUtils;
import com.welronix.pbachallenge.util.StringUtils;
import com.welronix.system.Preferences;
import com.welronix.system.crashreport.Asserts;
import com.welronix.ui.Director;
import com.welronix.ui.View;
import com.welronix.ui.Window;
import com.welronix.ui.animation.AnimatedViewInfo;
import com.welronix.ui.animation.Animation;
import com.welronix.ui.animation.AnimationSequence;
import com.welronix.ui.animation.AnimationSequence.Property;
import com.welronix.ui.animation.AnimationView;
import com.welronix.ui.control.AnimationButton;
import com.welronix.util.Dictionary;
import com.welronix.util.NotificationCenter;
import com.welronix.util.Point;
import com.welronix.util.RGBAColor;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * This view plays the celebration animations within the game (strikes, spares, payouts, unlocks,
 * level ups, 300 rings and the end of game summary).
 */
public class RewardView extends View implements GameScene.GameSceneView {
	/**
	 * Posted with this view as the sender once the queue has drained and the view has removed
	 * itself from its parent.
	 */
	public final static String ANIMATIONS_FINISHED_NOTIFICATION = "PBRewardViewAnimationsFinished";
	
	/**
	 * A scratch point shared by every instance; display() overwrites it on each call, so it holds
	 * no value between calls.
	 */
	private static final Point tempPoint = new Point();
	
	/**
	 * This class only posts this notification (see postBonus); the key constants name the entries
	 * of its info dictionary.
	 */
	public static final String BONUS_AWARDED_NOTIFICATION = "PBBonusAwarded";
	public static final String BONUS_TYPE_KEY = "bonusType";
	public static final String BONUS_AMOUNT_KEY = "amount";
	public static final String BONUS_STYLE_KEY = "style";
	public static final String BONUS_FORTUNE_KEY = "fortune";

	/**
	 * Loaded once and shared by all instances. startNextAnimation changes texts, images and
	 * sub-sequence names inside it for each entry, and those changes persist into later entries
	 * unless something overwrites them.
	 */
	private static Animation animation = Animation.load("rewardAni.animation", false);

	/**
	 * This is a descriptor for each of the animations that will be played
	 *
	 */
	private static class AnimationDetails {
		/**
		 * The meaning of count depends on type: strike count, payout amount, or number of 300
		 * games. style holds a payout sequence name or an unlock bitmap name. animationText holds
		 * spare or strike text, a fortune, an unlock title or a challenge description.
		 */
		public RewardType rewardType;
		public int count;
		public String animationText;
		public String style;
		public AnimationType type;
		/**
		 * Decides what happens when the trigger sequence ends; only payouts and the game-over
		 * entry set anything other than this default.
		 */
		public AdvanceRequirement advanceRequirement = AdvanceRequirement.ADVANCE_AUTOMATICALLY;
		public boolean quickplay;
		public boolean isBall;
		public boolean imageNeedsSizeAdded;
		/**
		 * While such an entry plays, skipAnimation leaves the queue alone until the delegate sees
		 * its trigger sequence finish.
		 */
		public boolean nonskippable;
		public String[] sounds;
		/**
		 * Set only by makeGameOver; startNextAnimation and animationFinished read it only for
		 * GAME_OVER entries.
		 */
		GameOverInfo gameOver;

		public static AnimationDetails makeSimple(AnimationType type) {
			AnimationDetails details = new AnimationDetails();
			details.type = type;
			return details;
		}

		public static AnimationDetails makeSpare(String animationText) {
			AnimationDetails details = new AnimationDetails();
			details.type = AnimationType.SPARE;
			details.animationText = animationText;
			return details;
		}

		public static AnimationDetails makeStrike(int number, String animationText, String[] sounds) {
			AnimationDetails details = new AnimationDetails();
			details.type = AnimationType.STRIKE;
			details.count = number;
			details.animationText = animationText;
			details.sounds = sounds;
			return details;
		}

		/**
		 * Turns image substitution on and treats the item as something other than a ball.
		 */
		public static AnimationDetails makeUnlock(String itemTitle, String bitmapName, boolean isQuickplay) {
			return makeUnlock(itemTitle, bitmapName, isQuickplay, true, false);
		}

		public static AnimationDetails makeUnlock(String itemTitle, String bitmapName, boolean isQuickplay, boolean imageNeedsSize, boolean isBall) {
			AnimationDetails details = new AnimationDetails();
			details.type = AnimationType.UNLOCK;
			details.animationText = itemTitle;
			details.style = bitmapName;
			details.quickplay = isQuickplay;
			details.imageNeedsSizeAdded = imageNeedsSize;
			details.isBall = isBall;
			// Unlock entries can never be skipped mid-sequence.
			details.nonskippable = true;
			return details;
		}

		/**
		 * A null style falls back to the "payout" sequence when the entry plays; a non-null
		 * fortune turns the entry into a fortune cookie display.
		 */
		public static AnimationDetails makePayout(RewardType type, int amount, String style, String fortune, AdvanceRequirement advanceRequirement) {
			AnimationDetails details = new AnimationDetails();
			details.type = AnimationType.PAYOUT;
			details.count = amount;
			details.rewardType = type;
			details.style = style;
			details.animationText = fortune;
			details.advanceRequirement = advanceRequirement;
			return details;
		}

		public static AnimationDetails makeChallengeComplete(String description, RewardType type, int payout) {
			AnimationDetails details = new AnimationDetails();
			details.type = AnimationType.CHALLENGE_COMPLETE;
			details.count = payout;
			details.rewardType = type;
			details.animationText = description;
			details.nonskippable = true;
			return details;
		}

		public static AnimationDetails make300Ring(int pba300Games) {
			AnimationDetails details = new AnimationDetails();
			details.type = AnimationType.RING_DIAMOND_ADDED;
			details.count = pba300Games;
			details.nonskippable = true;
			return details;
		}

		public static AnimationDetails makeGameOver(String title, RGBAColor titleColor, String message, int place,
				String scoreTitle, int score, String score2Title, int score2, RewardType payoutType, int payoutAmount, String trophy) {
			AnimationDetails details = new AnimationDetails();
			details.type = AnimationType.GAME_OVER;

			details.gameOver = new GameOverInfo();
			details.gameOver.title = title;
			details.gameOver.titleColor = titleColor;
			details.gameOver.message = message;
			details.gameOver.place = place;
			details.gameOver.scoreTitle = scoreTitle;
			details.gameOver.score = score;

			details.gameOver.score2Title = score2Title;
			details.gameOver.score2 = score2;

			details.rewardType = payoutType;
			details.count = payoutAmount;

			details.gameOver.trophy = trophy;

			// The summary always holds at its end until the arrow button is pressed.
			details.advanceRequirement = AdvanceRequirement.ADVANCE_ON_BUTTON_CLICK;
			return details;
		}

		@Override
		public String toString() {
			return String.format(Locale.US, "{gameOver=%s, AnimationType=%s, rewardType=%s, count=%d, animationText=%s, style=%s, quickplay=%s, isBall-%s, imageNeedsSizeAdded=%s, nonskippable=%s, advanceRequirement=%s}",
					gameOver, type, rewardType, count, animationText, style,
					Boolean.toString(quickplay), Boolean.toString(isBall), Boolean.toString(imageNeedsSizeAdded),
					Boolean.toString(nonskippable), advanceRequirement);
		}

		private static class GameOverInfo {
			String title, message, scoreTitle, score2Title, trophy;
			RGBAColor titleColor;
			int place, score, score2;
		}
	}

	/**
	 * Controls whether animationFinished pops the entry right away or first holds it at the end of
	 * its trigger sequence.
	 */
	private static enum AdvanceRequirement {
		ADVANCE_AUTOMATICALLY,
		/**
		 * Held at its end until skipAnimation is called; no arrow button is shown.
		 */
		ADVANCE_ON_TAP,
		/**
		 * Held at its end with the arrow button shown and focused.
		 */
		ADVANCE_ON_BUTTON_CLICK
	}

	private final SaveGame saveGame;
	private RewardAnimationDelegate delegate;
	private AnimationView animationView;
	/**
	 * The head entry is the one playing; it is removed only by animationFinished, so get(0) always
	 * refers to the current entry while animating is true.
	 */
	private List<AnimationDetails> animationQueue = new ArrayList<AnimationDetails>();
	private AnimationButton tapToContinueAnimationView;
	private ButtonFocusLeaf tapToContinueFocusLeaf;
	/**
	 * Set by startNextAnimation and cleared only when the queue is empty, which lets
	 * startAnimatingIfAppropriate avoid starting a second entry on top of the current one.
	 */
	private boolean animating;
	private boolean nonskippableAnimationPlaying;
	/**
	 * Copied from the head entry when it starts, then reset to ADVANCE_AUTOMATICALLY after the
	 * first finish, so that the next animationFinished call pops the entry.
	 */
	private AdvanceRequirement advanceRequirementForCurrentAnimation;
	/**
	 * Set once addCookieCrunch has added its sound keyframe to the shared fortune cookie intro
	 * sequence.
	 */
	private boolean cookieCrunchAdded;

	/**
	 * Set by a quickplay unlock and cleared after the QUICKPLAY_UNLOCK tutorial has been shown,
	 * once the queue drains.
	 */
	private boolean unlockAnimationPlayed;
	/**
	 * True only for the duration of the Tutorials.display call inside animationFinished.
	 */
	private boolean displayingModalTutorial;
	private boolean allowTapAnywhereToContinuePastEndOfGame;

	/**
	 * The sequence whose completion ends the current entry; null between entries.
	 */
	private AnimationSequence triggerSequence;

	public RewardView(SaveGame saveGame) {
		this.saveGame = saveGame;
		delegate = new RewardAnimationDelegate();
		animationView = new AnimationView();
		animationView.setDelegate(delegate);
		animationView.setSequence(animation.getSequence("rewardAni"));

		// The arrow button calls skipAnimation by name when tapped, which is the manual way to
		// advance held entries.
		tapToContinueAnimationView = new PBAAnimationButton("arrow_next.animation");
		tapToContinueAnimationView.setTarget(this, "skipAnimation");

		tapToContinueFocusLeaf = new ButtonFocusLeaf("arrow_next");
		tapToContinueFocusLeaf.setButton(tapToContinueAnimationView);
		tapToContinueFocusLeaf.setNextFocus(FocusDisplayer.NavigationType.CANCEL, "null");
		// The focus highlight is attached to the button's grandchild view, not to the button
		// itself.
		tapToContinueFocusLeaf.setView(tapToContinueAnimationView.getSubviewAtIndex(0).getSubviewAtIndex(0));

		addSubview(animationView);
		sizeToFit();
		// Interaction stays off until showTapToContinue turns it on. The touch area is padded by a
		// full screen size on every side.
		setInteractionEnabled(false);
		setTouchAreaPadding(Director.screenSize.height, Director.screenSize.width, Director.screenSize.height, Director.screenSize.width);

		// On a first run the button tap is required and remembered; otherwise the stored preference decides
		// whether a tap anywhere continues past the end of game.
		if (MainApplication.getMainApplication().getLastBuildNumber() == 0) {
			allowTapAnywhereToContinuePastEndOfGame = false;
			Preferences.getSharedPreferences().set("requireButtonTapToContinuePastEndOfGame", true);
		} else {
			allowTapAnywhereToContinuePastEndOfGame = !Preferences.getSharedPreferences().getBoolean("requireButtonTapToContinuePastEndOfGame");
		}
	}

	@Override
	public GameScene.GameSceneLayers getGameSceneLayer() {
		return GameScene.GameSceneLayers.REWARD_ANIMATIONS;
	}

	public void queueSpareAnimation(String animationText) {
		queue(AnimationDetails.makeSpare(animationText));
	}

	public void queueStrikeAnimation(int strikeCount, String animationText, String[] sounds) {
		// A 12 count becomes two entries. For example, queueStrikeAnimation(12, "X", s) queues a
		// 1-count strike showing "X", then a 12-count strike with null text, so the second entry
		// takes the count branch and plays the 300 game sequence.
		if (strikeCount == 12) {
			queue(AnimationDetails.makeStrike(1, animationText, sounds));
			animationText = null;
		}
		queue(AnimationDetails.makeStrike(strikeCount, animationText, sounds));
	}

	public void queueUnlockAnimation(String itemTitle, String bitmapName, boolean isQuickplay) {
		queue(AnimationDetails.makeUnlock(itemTitle, bitmapName, isQuickplay));
	}

	public void queueUnlockAnimation(String itemTitle, String bitmapName, boolean isQuickplay, boolean imageNeedsSize, boolean isBall) {
		queue(AnimationDetails.makeUnlock(itemTitle, bitmapName, isQuickplay, imageNeedsSize, isBall));
	}

	public void queueLevelUpAnimation() {
		AnimationDetails animation = AnimationDetails.makeSimple(AnimationType.LEVEL_UP);
		// Level ups can't be skipped mid-sequence.
		animation.nonskippable = true;
		queue(animation);
	}

	public void queuePayoutAnimation(RewardType type, int amount, String styleName, String fortune) {
		// A fortune cookie becomes an intro that waits for a tap, followed by an exit that
		// advances by itself; both entries carry the same fortune and amount.
		if (styleName != null && styleName.equals("fortunecookie")) {
			queue(AnimationDetails.makePayout(type, amount, "fortunecookie_intro", fortune, AdvanceRequirement.ADVANCE_ON_TAP));
			queue(AnimationDetails.makePayout(type, amount, "fortunecookie_exit", fortune, AdvanceRequirement.ADVANCE_AUTOMATICALLY));
		} else {
			queue(AnimationDetails.makePayout(type, amount, styleName, fortune, AdvanceRequirement.ADVANCE_AUTOMATICALLY));
		}
	}

	public void queueChallengeCompleted(String description, RewardType rewardType, int amount) {
		queue(AnimationDetails.makeChallengeComplete(description, rewardType, amount));
	}


	public void queueRingAnimation(int numberOf300Games) {
		queue(AnimationDetails.make300Ring(numberOf300Games));
	}

	public void queueGameOverAnimation(String title, RGBAColor titleColor, String message, int place,
			String scoreTitle, int score, String score2Title, int score2, RewardType payoutType, int payoutAmount, String trophy) {
		queue(AnimationDetails.makeGameOver(title, titleColor, message, place, scoreTitle, score, score2Title, score2, payoutType, payoutAmount, trophy));
	}

	public static void postBonus(RewardType type, int amount, String style) {
		// No fortune entry is added to the dictionary here.
		postBonus(Dictionary.dictionaryWithObjectsAndKeys(type, BONUS_TYPE_KEY, amount, BONUS_AMOUNT_KEY, style, BONUS_STYLE_KEY));
	}

	public static void postBonus(Dictionary infoDictionary) {
		NotificationCenter.getDefaultCenter().postNotification(BONUS_AWARDED_NOTIFICATION, null, infoDictionary);
	}

	/**
	 * Centers this view horizontally in the target view and vertically between the limiting views,
	 * then adds it to the target view.
	 */
	public void display(View targetView, View topLimitingView, View bottomLimitingView) {
		// With no top limiting view, the top of the target view counts as the top limit.
		float top = 0;
		if (topLimitingView != null) {
			// The bottom edge of the top limiting view, converted into the target view's
			// coordinates.
			tempPoint.set(0, topLimitingView.getHeight());
			convertPoint(tempPoint, topLimitingView, targetView, tempPoint);
			top = tempPoint.y;
		}

		float bottom;
		if (bottomLimitingView != null) {
			if (bottomLimitingView.getWindow() == null) {
				// Not in a window, so use its bounding box position directly.
				bottom = bottomLimitingView.getBoundingBox().getPosition().y;
			} else {
				tempPoint.set(0, 0);
				convertPoint(tempPoint, bottomLimitingView, targetView, tempPoint);
				bottom = tempPoint.y;
			}
		} else {
			bottom = targetView.getHeight();
		}
		// For example, with a target 1024 wide, this view 600 by 400, top 100 and bottom 700, the
		// position is x = (1024 - 600) * .5 = 212 and y = (700 - 100 - 400) * .5 + 100 = 200.
		setPosition((int)((targetView.getWidth() - getWidth()) * .5f), (int)((bottom - top - getHeight()) * .5f + top));
		targetView.addSubview(this);
	}

	/**
	 * Schedule the animation for execution.   If the prior animation ends with different clouds than
	 * the next animation starts with, or if this is the first animation, add the needed cloud
	 * animations first.
	 */
	private void queue(AnimationDetails animation) {
		CloudType previousEnd;
		// An empty queue counts as ending with no clouds, so the first cloudy entry gets a
		// clouds-in entry ahead of it.
		if (animationQueue.size() == 0) {
			previousEnd = CloudType.NONE;
		} else {
			AnimationDetails lastAnimation = animationQueue.get(animationQueue.size() - 1);
			previousEnd = lastAnimation.type.endClouds;
		}

		// For example, queuing a strike on an empty queue adds CLOUDS_IN and then STRIKE. Queuing
		// a game over next adds CLOUDS_OUT, CLOUDS_WIDE_IN and GAME_OVER. A payout after a strike
		// adds CLOUDS_OUT and then the payout.
		if (previousEnd != animation.type.startClouds) {
			if (previousEnd != CloudType.NONE) {
				// Recursion stops after one level: the out entry starts with the clouds the
				// previous entry ended with, and the in entry starts with none, which matches the
				// out entry's end.
				queue(AnimationDetails.makeSimple(getCloudsOutAnimation(previousEnd)));
			}

			if (animation.type.startClouds != CloudType.NONE) {
				queue(AnimationDetails.makeSimple(getCloudsInAnimation(animation.type.startClouds)));
			}
		}
		animationQueue.add(animation);
		// Each recursive queue call also reaches this line, so an inserted cloud entry can start
		// playing before the entry that caused it has been added.
		startAnimatingIfAppropriate();
	}

	@Override
	public void didMoveFromWindow(Window oldWindow) {
		// Start any queued animations once the view has been placed in a window.
		if (oldWindow == null) {
			startAnimatingIfAppropriate();
		}
	}

	private void startAnimatingIfAppropriate() {
		// Nothing starts while the view is off screen; didMoveFromWindow tries again once the view
		// is in a window.
		if (!animating && animationQueue.size() > 0 && isVisibleOnScreen()) {
			startNextAnimation();
		}
	}

	/**
	 * This is the big massive method that pulls a animation off the queue, sets up the title, the
	 * trigger sequence of the animation and sets up the master animation so that it takes the appropriate
	 * action at the appropriate time.
	 */
	private void startNextAnimation() {
		if (animationQueue.size() == 0) {
			animating = false;
		} else {
			animating = true;

			AnimationDetails details = animationQueue.get(0);
			// Both values are re-read from each entry as it starts, so nothing carries over from
			// the previous entry.
			nonskippableAnimationPlaying = details.nonskippable;
			advanceRequirementForCurrentAnimation = details.advanceRequirement;

			if (details.type == AnimationType.CLOUDS_IN) {
				triggerSequence = animation.getSequence("blueCloudsLoopIn");
				// Cloud entries switch the blueClouds slot of the master rewardAni sequence and
				// empty its reward slot. The trigger is the cloud sequence itself.
				AnimationUtils.setProperty(animation, "rewardAni", "blueClouds", Property.SEQUENCE_NAME, "blueCloudsLoopIn");
				AnimationUtils.setProperty(animation, "rewardAni", "reward", Property.SEQUENCE_NAME, null);

				// The in variants put rewardAni back on the view, because a preceding payout or
				// challenge entry may have left its own sequence there. The out variants always
				// follow entries that ended with clouds, and those keep rewardAni on the view.
				animationView.setSequence(animation.getSequence("rewardAni"));
				recenterAnimationView();
			} else if (details.type == AnimationType.CLOUDS_OUT) {
				triggerSequence = animation.getSequence("blueCloudsLoopOut");
				AnimationUtils.setProperty(animation, "rewardAni", "blueClouds", Property.SEQUENCE_NAME, "blueCloudsLoopOut");
				AnimationUtils.setProperty(animation, "rewardAni", "reward", Property.SEQUENCE_NAME, null);
			} else if (details.type == AnimationType.CLOUDS_WIDE_IN) {
				triggerSequence = animation.getSequence("blueCloudsWideLoopIn");
				AnimationUtils.setProperty(animation, "rewardAni", "blueClouds", Property.SEQUENCE_NAME, "blueCloudsWideLoopIn");
				AnimationUtils.setProperty(animation, "rewardAni", "reward", Property.SEQUENCE_NAME, null);

				animationView.setSequence(animation.getSequence("rewardAni"));
				recenterAnimationView();
			} else if (details.type == AnimationType.CLOUDS_WIDE_OUT) {
				triggerSequence = animation.getSequence("blueCloudsWideLoopOut");
				AnimationUtils.setProperty(animation, "rewardAni", "blueClouds", Property.SEQUENCE_NAME, "blueCloudsWideLoopOut");
				AnimationUtils.setProperty(animation, "rewardAni", "reward", Property.SEQUENCE_NAME, null);
			} else if (details.type == AnimationType.PAYOUT) {
				// Payouts play their style sequence directly on the view instead of through the
				// rewardAni reward slot.
				triggerSequence = null;
				if (details.style != null) {
					triggerSequence = animation.getSequence(details.style);
				}

				// A fortune text means a fortune cookie: the crunch keyframe is added and the
				// fortune is written to both cookie views. Without a fortune, the plain reward
				// sound plays instead.
				if (details.animationText != null) {
					addCookieCrunch();
					AnimationUtils.setProperty(animation, "fortunecookie_up", "fortune", Property.TEXT, details.animationText);
					AnimationUtils.setProperty(animation, "fortunecookie_down", "fortune", Property.TEXT, details.animationText);
				} else {
					SoundManager.playSoundEffect("reward.ogg");
				}

				if (triggerSequence == null) {
					// Rewriting style makes setupPayoutAnimation configure the same fallback
					// sequence that will play.
					details.style = "payout";
					triggerSequence = animation.getSequence("payout");
				}

				setupPayoutAnimation(details);
				animationView.setSequence(triggerSequence);
				animationView.setCurrentTime(0);
				recenterAnimationView();
			} else if (details.type == AnimationType.CHALLENGE_COMPLETE) {
				triggerSequence = animation.getSequence("challengeComplete");
				setupPayoutAnimation(details);
				AnimationUtils.setProperty(animation, triggerSequence, "challengeText", Property.TEXT, details.animationText);
				animationView.setSequence(triggerSequence);
				animationView.setCurrentTime(0);
				recenterAnimationView();
			} else {
				switch (details.type) {
				case SPARE:
					SoundManager.playSoundEffect("strikespare.ogg");
					triggerSequence = animation.getSequence("spare");
					String animationText = details.animationText;
					if (animationText == null) {
						animationText = "SPARE!";
					}
					AnimationUtils.setProperty(animation, triggerSequence, "spareText", Property.TEXT, animationText);
					AnimationUtils.setProperty(animation, triggerSequence, "spareTextGlow", Property.TEXT, animationText);
					break;
				case STRIKE: {
					// The first sound plays for every strike entry except the 12 count.
					if (details.count != 12 && details.sounds != null && details.sounds.length > 0 && details.sounds[0].length() > 0) {
						SoundManager.playSoundEffect(details.sounds[0]);
					}
					if (details.animationText != null) {
						triggerSequence = animation.getSequence("strikeSingle");
						AnimationUtils.setProperty(animation, triggerSequence, "strikeText", Property.TEXT, details.animationText);
						AnimationUtils.setProperty(animation, triggerSequence, "strikeTextGlow", Property.TEXT, details.animationText);
					} else {
						String soundName = "";
						// The sound is chosen by count. For example, count 3 with a sounds array
						// of length 4 plays sounds[3]; a shorter array plays nothing extra.
						if (details.sounds != null && details.sounds.length > details.count) {
							soundName = details.sounds[details.count];
						}
						if (soundName.length() > 0) {
							SoundManager.playSoundEffect(soundName);
						}

						// Counts 1, 0 and anything above 12 fall to the default plain "STRIKE!"
						// sequence.
						switch (details.count) {
						case 12:
							triggerSequence = animation.getSequence("300Game");
							SoundManager.playSoundEffect("300.ogg");
							break;
						case 4:
							triggerSequence = animation.getSequence("strikeHambone");
							break;
						case 2:
							triggerSequence = animation.getSequence("strikeDouble");
							break;
						case 3:
							triggerSequence = animation.getSequence("strikeTurkey");
							break;
						case 5:
						case 6:
						case 7:
						case 8:
						case 9:
						case 10:
						case 11: {
							triggerSequence = animation.getSequence("strikeNBagger");
							// Count 6 shows "Six Pack!". Count 7 shows "7 BAGGER!" with images
							// strike_7.ctx and strike_7_glow.ctx.
							String strikeText = details.count == 6 ? "Six Pack!" : details.count + " BAGGER!";
							AnimationUtils.setProperty(animation, triggerSequence, "strikeText", Property.TEXT, strikeText);
							AnimationUtils.setProperty(animation, triggerSequence, "strikeTextGlow", Property.TEXT, strikeText);
							AnimationUtils.setProperty(animation, triggerSequence, "strikeNumber", Property.IMAGE_NAME, "strike_" + details.count + ".ctx");
							AnimationUtils.setProperty(animation, triggerSequence, "strikeNumberGlow", Property.IMAGE_NAME, "strike_" + details.count + "_glow.ctx");
							break;
						}
						default:
							triggerSequence = animation.getSequence("strikeSingle");
							AnimationUtils.setProperty(animation, triggerSequence, "strikeText", Property.TEXT, "STRIKE!");
							AnimationUtils.setProperty(animation, triggerSequence, "strikeTextGlow", Property.TEXT, "STRIKE!");
							break;
						}
					}
					break;
				}
				case LEVEL_UP:
					triggerSequence = animation.getSequence("levelUp");
					break;
				case UNLOCK:
					SoundManager.playSoundEffect("unlock.ogg");
					if (details.quickplay) {
						// Only quickplay unlocks queue the QUICKPLAY_UNLOCK tutorial that runs
						// after the queue drains.
						unlockAnimationPlayed = true;
					}
					triggerSequence = animation.getSequence(details.isBall ? "unlockBall" : "unlock");
					AnimationUtils.setProperty(animation, triggerSequence, "unlockedItemTitle", Property.TEXT, details.animationText);

					if (details.imageNeedsSizeAdded) {
						// Registers details.style as the substitute for the matching placeholder
						// image in the shared animation.
						AnimationUtils.addSubstituteImage(animation, details.isBall ? UNLOCKED_BALL_PLACEHOLDER_IMAGE : UNLOCKED_ITEM_PLACEHOLDER_IMAGE, details.style);
					}

					AnimationUtils.setProperty(animation, triggerSequence, details.isBall ? "unlockedBallImage" : "unlockedItemImage", Property.IMAGE_NAME, details.style);
					break;
				case RING_DIAMOND_ADDED:
					// Traces: count 1 gives 1 ring, 0 diamonds and "300ring.ctx". Count 13 gives 1
					// ring and 12 diamonds. Count 14 gives ceil(14/13) = 2 rings, 13 % 13 = 0
					// diamonds and ring number 1, so "300ring1.ctx". Count 79 gives 7 rings and
					// ring number 6 % 6 = 0, so "300ring.ctx" again. Count 0 gives ring number -1,
					// so "300ring.ctx".
					int previous300Games = details.count;
					int previous300Rings = (int)Math.ceil((float)previous300Games / 13.0f);
					int previousDiamonds = Math.max(0, previous300Games - 1) % 13;
					int ringNumber = (previous300Rings - 1) % 6;
					String ringName = ringNumber > 0 ? "300ring" + ringNumber + ".ctx" : "300ring.ctx";

					triggerSequence = animation.getSequence("300RingAni");
					AnimationUtils.setProperty(animation, "300Ring", "300ring_png", Property.IMAGE_NAME, ringName);
					for (int i = 0; i < 12; i++) {
						// Diamonds 1 through previousDiamonds + 1 are made opaque and the rest
						// transparent; for example, 0 diamonds still shows diamond 1.
						float alpha = i < previousDiamonds + 1 ? 1 : 0;
						AnimationUtils.setProperty(animation, "300Ring", "300diamond" + (i + 1), Property.COLOR_ALPHA, alpha);
					}
					break;
				case GAME_OVER: {
					// The score is always counted; a payout, place, trophy and a second score
					// (score2 of 0 or more) add one each. For example, score, payout and place
					// give "gameOver3Up", and the largest count is 5.
					int visibleItems = 1;
					visibleItems += details.count > 0 ? 1 : 0;
					visibleItems += details.gameOver.place > 0 ? 1 : 0;
					visibleItems += details.gameOver.trophy != null ? 1 : 0;
					visibleItems += details.gameOver.score2 >= 0 ? 1 : 0;

					String gameOverAnimation = "gameOver" + visibleItems + "Up";

					triggerSequence = animation.getSequence(gameOverAnimation);
					// Sets the single-score text; for two scores, the lines below overwrite it.
					AnimationUtils.setProperty(animation, "score", "gameScore", Property.TEXT, String.valueOf(details.gameOver.score));

					// Only 2 or 3 items are placed slot by slot, in the order place, score or
					// scores, payout, trophy. With 1, 4 or 5 items, only gameScoreTitle is set.
					if (visibleItems > 1 && visibleItems < 4) {
						int currentItem = 1;
						if (details.gameOver.place > 0) {
							currentItem = configureGameOverItem(currentItem, "place", "Place");
						}
						if (details.gameOver.score2 >= 0) {
							int score1 = details.gameOver.score;
							int score2 = details.gameOver.score2;
							// A tie counts as a win for the first score, so the first title goes
							// into the scoreWin slot.
							boolean win = score1 >= score2;

							int bigScore = win ? score1 : score2;
							int smallScore = win ? score2 : score1;

							currentItem = configureGameOverItem(currentItem, win ? "scoreWin" : "score", details.gameOver.scoreTitle);
							currentItem = configureGameOverItem(currentItem, win ? "score" : "scoreWin", details.gameOver.score2Title);
							AnimationUtils.setProperty(animation, "scoreWin", "gameScore", Property.TEXT, String.valueOf(bigScore));
							AnimationUtils.setProperty(animation, "score", "gameScore", Property.TEXT, String.valueOf(smallScore));

							// On a tie, the star image in the scoreWin slot is hidden.
							float opacity = details.gameOver.score == score2 ? 0 : 1;
							AnimationUtils.setProperty(animation, "scoreWin", "starRankImage", Property.COLOR_ALPHA, opacity);
						} else {
							currentItem = configureGameOverItem(currentItem, "score", details.gameOver.scoreTitle);
						}

						if (details.count > 0) {
							currentItem = configureGameOverItem(currentItem, "payout", "Payout");
						}
						if (details.gameOver.trophy != null) {
							currentItem = configureGameOverItem(currentItem, "trophy", "Trophy");
						}
					} else {
						AnimationUtils.setProperty(animation, triggerSequence, "gameScoreTitle", Property.TEXT, details.gameOver.scoreTitle);
					}

					AnimationUtils.setProperty(animation, triggerSequence, "gameOverText", Property.TEXT, details.gameOver.title);
					// Makes the title as wide as the screen.
					AnimationUtils.setProperty(animation, triggerSequence, "gameOverText", Property.SIZE_X, Director.screenSize.width);
					if (details.gameOver.titleColor != null) {
						AnimationUtils.setColor(animation, triggerSequence, "gameOverText", details.gameOver.titleColor);
					} else {
						AnimationUtils.setColor(animation, triggerSequence, "gameOverText", 1, 1, 1, 1);
					}

					AnimationUtils.setProperty(animation, triggerSequence, "gameMessageText", Property.TEXT, details.gameOver.message);

					if (details.gameOver.place > 0) {
						String starImageName = StarState.getStarForPlace(details.gameOver.place).getImageName();
						AnimationUtils.addSubstituteImage(animation, STAR_PLACEHOLDER_IMAGE, starImageName);
						AnimationUtils.setProperty(animation, "place", "starRankImage", Property.IMAGE_NAME, starImageName);
						// Place 2, for example, becomes "2" followed by the suffix from
						// StringUtils.getOrdinalSuffix.
						AnimationUtils.setProperty(animation, "place", "placeText", Property.TEXT, details.gameOver.place + StringUtils.getOrdinalSuffix(details.gameOver.place));
					}

					if (details.count > 0) {
						setupPayoutAnimation(details);
					}

					if (details.gameOver.trophy != null) {
						AnimationUtils.addSubstituteImage(animation, TROPHY_PLACEHOLDER_IMAGE, details.gameOver.trophy);
						AnimationUtils.setProperty(animation, "trophy", "trophyImage", Property.IMAGE_NAME, details.gameOver.trophy);
					}
					break;
				}
				default:
					break;
				}
				// Puts the trigger sequence into the reward slot of the master rewardAni sequence;
				// the delegate later matches the finished sequence against triggerSequence.
				AnimationUtils.setProperty(animation, "rewardAni", "reward", Property.SEQUENCE_NAME, triggerSequence.getName());
			}
		}
	}

	/**
	 * Adds the cookie crunch sound as a keyframe action on the fortune cookie intro.  This is done only once,
	 * and only when a fortune cookie is actually shown.
	 */
	private void addCookieCrunch() {
		// The crunch plays 0.3 into the intro, on the fortunecookie_up view.
		if (!cookieCrunchAdded) {
			cookieCrunchAdded = true;
			AnimationSequence sequence = animation.getSequence("fortunecookie_intro");
			AnimatedViewInfo view = animation.getView("fortunecookie_up");
			sequence.addKeyFrame(view, AnimationSequence.Property.ACTIONS, .3f, new AnimationSequence.AnimationSequenceAction() {
				public void run(AnimationSequence sequence, AnimatedViewInfo viewInfo, View view) {
					SoundManager.playSoundEffect("cookie.ogg");
				}
			});
		}
	}

	/**
	 * This changes the AnimatedViewInfo for a particular item to display.  For instance, if we want item one
	 * to show the graphic for the Payout, we would have whichItem == 1, sequenceToShow = payout and title ="Payout".
	 * Returns the number of the next item.
	 */
	private int configureGameOverItem(int whichItem, String sequenceToShow, String title) {
		// Slots are named item1Sequence, item2Sequence and so on, with matching item1Title views.
		String viewName = "item" + whichItem + "Sequence";
		AnimatedViewInfo viewInfo = animation.getView(viewName);
		// Overwrites the first SEQUENCE_NAME keyframe found from time 0, so the slot switches to
		// sequenceToShow at that keyframe's time. The title is set at time 0.
		float time = triggerSequence.getNextKeyFrame(viewInfo, Property.SEQUENCE_NAME, 0);
		triggerSequence.setProperty(viewInfo, Property.SEQUENCE_NAME, time, sequenceToShow);

		AnimatedViewInfo titleViewInfo = animation.getView("item" + whichItem + "Title");
		triggerSequence.setProperty(titleViewInfo, Property.TEXT, 0, title);

		return whichItem + 1;
	}

	/**
	 * Load up the dynamic content in each of the different payout graphics.
	 */
	protected void setupPayoutAnimation(AnimationDetails details) {
		// The same lookup startNextAnimation uses. Challenge-complete and game-over entries have a
		// null style, so they configure the "payout" sequence.
		AnimationSequence localTriggerSequence = animation.getSequence(details.style != null ? details.style : "payout");
		// Always signed: 25 becomes "+25", -5 stays "-5" and 0 becomes "+0".
		AnimationUtils.setProperty(animation, localTriggerSequence, "payoutAmount", Property.TEXT, String.format(Locale.US, "%+d", details.count));

		String payoutTypeImage;
		// rewardType must be non-null here, because switching on a null enum throws
		// NullPointerException.
		switch (details.rewardType) {
		case PINS:
			payoutTypeImage = "currency_pin.ctx";
			break;
		case ENERGY:
			payoutTypeImage = "payout_energy.ctx";
			break;
		case EXP:
			payoutTypeImage = "payout_exp_large.ctx";
			break;
		// Any reward type other than pins, energy and experience shows the ticket image.
		default:
			payoutTypeImage = "currency_ticket.ctx";
			break;
		}
		AnimationUtils.setProperty(animation, localTriggerSequence, "payoutTypeImage", Property.IMAGE_NAME, payoutTypeImage);
	}

	/**
	 * Centers the animationView within this view.
	 */
	private void recenterAnimationView() {
		// For example, a 600-wide view holding a 400-wide animation view puts it at x = 100.
		animationView.setPosition((int)(0.5f*(getWidth()-animationView.getWidth())), (int)(0.5f*(getHeight()-animationView.getHeight())));
	}

	/**
	 * Once an animation has finished, pull the next animation off the queue (if there is one), and if there isn't an
	 * animation, then remove this view from its parent.
	 */
	private void animationFinished() {
		// Ignore calls made while the modal score sheet tutorial is being displayed.
		if (!displayingModalTutorial) {
			// The head is the entry whose trigger sequence just ended or is being skipped.
			AnimationDetails animationDetails = animationQueue.get(0);
			// A trophy summary shows the score sheet tutorial every time this method handles it,
			// including the first finish of a held entry.
			if (animationDetails.type == AnimationType.GAME_OVER &&
					animationDetails.gameOver.trophy != null) {
				displayingModalTutorial = true;
				Tutorials.display(saveGame, Tutorials.Message.SCORE_SHEET, true);
				displayingModalTutorial = false;
			}

			// On the first finish of a held entry, the trigger sequence is run to its end and the
			// entry stays at the head. Because the requirement is reset afterwards, the next call
			// (from skipAnimation) pops the entry.
			if (advanceRequirementForCurrentAnimation != AdvanceRequirement.ADVANCE_AUTOMATICALLY) {
				if (triggerSequence == null) {
					Asserts.CSAssert(false, "no trigger sequence when finishing animation");
				} else {
					update(triggerSequence.getDuration());
				}

				if (advanceRequirementForCurrentAnimation == AdvanceRequirement.ADVANCE_ON_BUTTON_CLICK) {
					showTapToContinue();
				}
				advanceRequirementForCurrentAnimation = AdvanceRequirement.ADVANCE_AUTOMATICALLY;
			} else {
				nonskippableAnimationPlaying = false;
				animationQueue.remove(0);
				triggerSequence = null;

				// When the last entry ends with clouds, a clouds-out entry is inserted so the
				// clouds leave before the view is removed. For example, [STRIKE] becomes
				// [CLOUDS_OUT].
				if (animationQueue.size() == 0) {
					if (animationDetails.type.endClouds != CloudType.NONE) {
						animationQueue.add(0, AnimationDetails.makeSimple(getCloudsOutAnimation(animationDetails.type.endClouds)));
					}
				}

				if (animationQueue.size() > 0) {
					startNextAnimation();
				} else {
					animating = false;
					// Once removed, the view starts nothing new until it is placed on screen
					// again, because startAnimatingIfAppropriate checks visibility.
					removeFromParent();

					if (unlockAnimationPlayed) {
						Tutorials.display(saveGame, Tutorials.Message.QUICKPLAY_UNLOCK, true);
						unlockAnimationPlayed = false;
					}

					NotificationCenter.getDefaultCenter().postNotification(ANIMATIONS_FINISHED_NOTIFICATION, this);
				}
			}
		}
	}

	/**
	 * Once the user needs to click on a button to continue, we position the button at the lower right of the screen and then add
	 * it to the current focus so we'll get focus from the remote.
	 */
	private void showTapToContinue() {
		// The screen's bottom-right corner minus the button size, converted from key window
		// coordinates into this view's coordinates. On TV it is inset further by 5% of the screen,
		// for example 96 and 54 on a 1920 by 1080 screen.
		Point tapToContinuePos = new Point(Director.screenSize.width-tapToContinueAnimationView.getWidth(), Director.screenSize.height-tapToContinueAnimationView.getHeight());
		convertPoint(tapToContinuePos, Director.getKeyWindow(), this, tapToContinuePos);
		if (MainApplication.getMainApplication().isTVVariant()) {
			tapToContinuePos.x -= Director.screenSize.width * .05f;
			tapToContinuePos.y -= Director.screenSize.height * .05f;
		}
		tapToContinueAnimationView.setPosition(tapToContinuePos);

		// Registers the arrow with the root focus layer so a remote can press it; skipAnimation
		// undoes all three focus steps.
		FocusLayer hudLayer = FocusManager.getSharedManager().getRootLayer();
		hudLayer.addFocusItem(tapToContinueFocusLeaf);
		hudLayer.setDefaultFocus(tapToContinueFocusLeaf);
		hudLayer.setFocus(tapToContinueFocusLeaf, FocusDisplayer.NavigationType.PROGRAMMATIC);

		addSubview(tapToContinueAnimationView);
		// This view's own interaction is turned on only when tapping anywhere is not allowed;
		// otherwise it stays off.
		if (!allowTapAnywhereToContinuePastEndOfGame) {
			setInteractionEnabled(true);
		}
	}

	/**
	 * Returns the animation that takes the given kind of clouds out of the view.
	 */
	private AnimationType getCloudsOutAnimation(CloudType cloudType) {
		return cloudType == CloudType.WIDE ? AnimationType.CLOUDS_WIDE_OUT : AnimationType.CLOUDS_OUT;
	}

	/**
	 * Returns the animation that brings the given kind of clouds into the view.
	 */
	private AnimationType getCloudsInAnimation(CloudType cloudType) {
		return cloudType == CloudType.WIDE ? AnimationType.CLOUDS_WIDE_IN : AnimationType.CLOUDS_IN;
	}

	public boolean hasAnimationsQueued() {
		return animationQueue.size() > 0;
	}

	public boolean showingTapToContinue() {
		// The arrow is showing exactly when it has a superview.
		return tapToContinueAnimationView.getSuperview() != null;
	}

	@Override
	public boolean needsUpdates() {
		return !paused && super.needsUpdates();
	}

	// While paused the view gets no updates, so the animation doesn't advance.
	private boolean paused;

	public boolean getPaused() {
		return paused;
	}

	public void setPaused(boolean paused) {
		if (this.paused != paused) {
			// Records whether updates were needed before the change. setNeedsUpdates is called
			// only if pausing actually flips that result; for example, pausing a view that needed
			// updates calls setNeedsUpdates(false). The local animating hides the field of the
			// same name.
			boolean animating = needsUpdates();
			this.paused = paused;
			if (animating != needsUpdates()) {
				setNeedsUpdates(!animating);
			}
		}
	}

	public void skipAnimation() {
		// The arrow and its focus are always removed first, even when the queue is then left
		// unchanged.
		FocusLayer hudLayer = FocusManager.getSharedManager().getRootLayer();
		hudLayer.setDefaultFocus(null);
		hudLayer.setFocus((FocusableItem) null, FocusDisplayer.NavigationType.PROGRAMMATIC);
		hudLayer.removeFocusItem(tapToContinueFocusLeaf);
		tapToContinueAnimationView.removeFromParent();
		setInteractionEnabled(false);

		int previousAnimationCount = animationQueue.size();
		// An empty queue or a nonskippable entry in progress leaves the queue untouched.
		if (previousAnimationCount > 0 && !nonskippableAnimationPlaying) {
			// Only an automatic entry can be finished twice in one skip. For example, with
			// [STRIKE] alone, the first call pops the strike and inserts CLOUDS_OUT, so the size
			// stays 1, and the second call finishes CLOUDS_OUT so the view closes at once.
			boolean moreAnimationsToPlay = advanceRequirementForCurrentAnimation == AdvanceRequirement.ADVANCE_AUTOMATICALLY;
			animationFinished();
			if (moreAnimationsToPlay && previousAnimationCount == 1 && animationQueue.size() == 1) {
				animationFinished();
			}
		}
	}

	/**
	 * Skips every queued animation, including nonskippable ones.
	 */
	public void skipAllAnimations() {
		// Loops because held entries and inserted clouds-out entries each need more than one skip
		// to leave the queue.
		while (hasAnimationsQueued()) {
			nonskippableAnimationPlaying = false;	// HACK to force this to act like someone tapped the continue button.
			skipAnimation();
		}
	}

	/**
	 * This is used to determine if the user can tap anywhere to continue past the end of game summary.
	 */
	public boolean allowTapAnywhereToContinuePastEndOfGame() {
		return allowTapAnywhereToContinuePastEndOfGame;
	}

	private class RewardAnimationDelegate extends AnimationDelegate {
		@Override
		public void didFinishSequence(AnimationView animationView, AnimationSequence finishedSequence) {
			// Other sequences that finish, such as nested cloud loops, are ignored; only the
			// current trigger ends an entry.
			if (finishedSequence == triggerSequence) {
				nonskippableAnimationPlaying = false;
				// The game-over summary is not finished here: it stays at the head with the arrow
				// shown, and the requirement reset lets the next skipAnimation pop it.
				if (animationQueue.get(0).type != AnimationType.GAME_OVER) {
					animationFinished();
				} else {
					if (advanceRequirementForCurrentAnimation == AdvanceRequirement.ADVANCE_ON_BUTTON_CLICK) {
						showTapToContinue();
					}
					advanceRequirementForCurrentAnimation = AdvanceRequirement.ADVANCE_AUTOMATICALLY;
				}
			}
		}
	}

	/**
	 * The kind of cloud backdrop showing at the start or end of an animation.
	 */
	private static enum CloudType {
		NONE,
		NORMAL,
		WIDE
	}

	/**
	 * The enum that defines all of the animations and the clouds they start and end with, which decides
	 * how to transition from one animation to another
	 */
	private static enum AnimationType {
		PAYOUT              (CloudType.NONE,	CloudType.NONE),
		CHALLENGE_COMPLETE  (CloudType.NONE,	CloudType.NONE),
		CLOUDS_IN           (CloudType.NONE,	CloudType.NORMAL),
		CLOUDS_OUT          (CloudType.NORMAL,	CloudType.NONE),
		SPARE               (CloudType.NORMAL,	CloudType.NORMAL),
		STRIKE              (CloudType.NORMAL,	CloudType.NORMAL),
		LEVEL_UP            (CloudType.NORMAL,  CloudType.NORMAL),
		UNLOCK              (CloudType.NORMAL,  CloudType.NORMAL),
		RING_DIAMOND_ADDED  (CloudType.NORMAL,  CloudType.NORMAL),
		CLOUDS_WIDE_IN      (CloudType.NONE,    CloudType.WIDE),
		CLOUDS_WIDE_OUT     (CloudType.WIDE,    CloudType.NONE),
		GAME_OVER           (CloudType.WIDE,    CloudType.WIDE);

		/**
		 * queue() compares these values between neighbouring entries, and animationFinished uses
		 * endClouds to add the final clouds-out entry.
		 */
		final CloudType startClouds;
		final CloudType endClouds;

		private AnimationType(CloudType startClouds, CloudType endClouds) {
			this.startClouds = startClouds;
			this.endClouds = endClouds;
		}
	}

	/**
	 * Placeholder image names in the reward animation; these get replaced with the
	 * content of the individual event.
	 */
	private static final String UNLOCKED_ITEM_PLACEHOLDER_IMAGE = "oppQuickplay_pro_chrisBarnes.ctx";
	private static final String UNLOCKED_BALL_PLACEHOLDER_IMAGE = "ballicon_house.ctx";
	private static final String STAR_PLACEHOLDER_IMAGE = "star_gold_large.ctx";
	private static final String TROPHY_PLACEHOLDER_IMAGE = "trophy_regionalMW_gold.ctx";

}
