/*
 * Shows a cheat console: a text field plus a scrollable list of earlier cheats, built by cloning a
 * prototype button from an animation file. The history is read from the store under "cheats"
 * before the buttons are built, and falls back to a default set. Tapping a row once copies its
 * text into the field, and tapping the same row again runs it; submitting the field runs its text.
 * A run tries the name=value or name:value form first and then a plain cheat. Cheats that succeed
 * move to the front of the history, which is trimmed and saved, and the scene then removes itself
 * from the director's scene stack.
 */
package com.welronix.pbachallenge.scene;

import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import com.welronix.pbachallenge.game.CheatCodes;
import com.welronix.pbachallenge.ui.AnimationDelegate;
import com.welronix.pbachallenge.ui.TopBar;
import com.welronix.pbachallenge.ui.focus.FocusLayer;
import com.welronix.pbachallenge.ui.focus.FocusManager;
import com.welronix.system.saving.Store;
import com.welronix.ui.Director;
import com.welronix.ui.View;
import com.welronix.ui.animation.AnimatedViewInfo;
import com.welronix.ui.animation.Animation;
import com.welronix.ui.animation.AnimationSequence;
import com.welronix.ui.animation.AnimationView;
import com.welronix.ui.control.AbstractButton;
import com.welronix.ui.control.AnimationButton;
import com.welronix.ui.control.ScrollView;
import com.welronix.ui.view.NativeViewWrapper;
import com.welronix.ui.view.Scene;
import com.welronix.util.Dictionary;
import com.welronix.util.PropertyList;
import com.welronix.util.PropertyListFetcher;
import com.welronix.util.PropertyListWriter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CheatScene extends Scene {
	/**
	 * Tag of the row tapped last. -1 means none, so the first tap on any row only fills the text
	 * field.
	 */
	private int lastClickedButton = -1;
	private CheatSceneAnimationDelegate delegate = new CheatSceneAnimationDelegate();
	private Animation animation = Animation.load("cheatScene.animation", true);
	private AnimationView animationView;
	private FocusLayer myLayer;
	/**
	 * Most recent first; a row's tag is its index in this list.
	 */
	private List<String> pastCheats;

	private static final String CHEAT_BUTTON_IDENTIFIER_PREFIX = "button_cheat";

	public CheatScene() {
		AnimationSequence sequence = animation.getSequence("cheatScene");
		// Widens the animation by the gap between the screen width and the designed width, so it
		// spans the screen.
		float diff = Director.screenSize.width - sequence.getWidth();
		animation.stretchAnimation(diff, 0);
		// The history must load first, because configureAnimation builds one row per entry.
		loadHistory();
		configureAnimation();

		animationView = new AnimationView();
		animationView.setDelegate(delegate);
		// The layer pushed before setSequence and popped after it is kept as myLayer. It is pushed
		// again on appear and removed on disappear.
		FocusManager.getSharedManager().pushLayer();
		animationView.setSequence(sequence);
		myLayer = FocusManager.getSharedManager().popLayer();
		addSubview(animationView);
	}

	private void configureAnimation() {
		AnimationSequence scrollView = animation.getSequence("scrollViewContent");
		AnimatedViewInfo prototypeItem = animation.getView(CHEAT_BUTTON_IDENTIFIER_PREFIX + 0);
		AnimatedViewInfo secondItem = animation.getView(CHEAT_BUTTON_IDENTIFIER_PREFIX + 1);
		// The first two prototype buttons give the starting position and the step between rows.
		float firstItemY = scrollView.getFloatProperty(prototypeItem, AnimationSequence.Property.POSITION_Y, 0f);
		float secondItemY = scrollView.getFloatProperty(secondItem, AnimationSequence.Property.POSITION_Y, 0f);
		// TODO: This is hard coded to the spacing of the prototype cheat buttons and should probably be changed to be more robust and represent the actual defined layout
		float spacing = secondItemY - firstItemY;

		Dictionary prototypeConfig = scrollView.getStaticConfig(prototypeItem);
		// The naming convention for cheat buttons is "button_cheat" + pastCheats position
		int i = 0;
		for (String cheat : pastCheats) {
			String viewName = CHEAT_BUTTON_IDENTIFIER_PREFIX + i;
			AnimatedViewInfo itemView = animation.getView(viewName);
			// If the view doesn't exist, duplicate the first view
			if (itemView == null) {
				// Rows beyond the declared prototypes are cloned from button_cheat0 and placed at
				// firstItemY + i * spacing. For example, with 10 and 40, row 3 sits at 130.
				itemView = new AnimatedViewInfo(animation, viewName, AnimatedViewInfo.Type.CUSTOM);
				scrollView.copyView(prototypeItem, itemView);
				// Set the position after the model has been created, but before the view has been referenced. You don't have to do this if the views are declared explicitly (so they will have a position property) 
				scrollView.setProperty(itemView, AnimationSequence.Property.POSITION_Y, 0, firstItemY + i * spacing);
			}
			Dictionary config = new Dictionary(prototypeConfig); // Create a clone so we don't change the config values of another view
			config.put("title", cheat);
			// The tag is the row's index into pastCheats, which is read back when the row is
			// tapped.
			config.put("tag", Integer.valueOf(i));
			// Only the first row links up to the text field and takes the default focus.
			if (i == 0) {
				// Set the keyboard focus info
				config.put("nextUp", "textField");
				config.put("defaultFocus", Boolean.TRUE);
			}
			scrollView.setStaticConfig(config, itemView);
			i++;
		}
		// The content already holds two rows, so its height changes by (count - 2) rows. Five
		// cheats add three spacings, one cheat removes one, and none removes two.
		scrollView.setHeight(scrollView.getHeight() + (i - 2) * spacing);
		// Remove unused extra prototypes
		while (i < 2) {
			String viewName = CHEAT_BUTTON_IDENTIFIER_PREFIX + i;
			AnimatedViewInfo itemView = animation.getView(viewName);
			animation.removeView(itemView);
			i++;
		}
	}

	/**
	 * If the stored data is missing or cannot be parsed, pastCheats stays null. Only in that case
	 * are the defaults copied in.
	 */
	private void loadHistory() {
		byte[] data = Store.readData("cheats");
		if (data != null) {
			try {
				PropertyList plist = new PropertyList(data);
				pastCheats = PropertyListFetcher.convertToList(plist.getRootObject(), null);
			} catch (IOException e) {
			}
		}

		if (pastCheats == null) {
			pastCheats = new ArrayList<String>();
			for (String cheat : getDefaultCheats()) {
				pastCheats.add(cheat);
			}
		}
	}

	/**
	 * Writes the whole list as a property list under the same key that loadHistory reads. The
	 * store write still runs if serialization threw, using whatever bytes were produced.
	 */
	private void saveHistory() {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		try {
			PropertyListWriter.writeObjectToStream(pastCheats, os);
		} catch (IOException e) {
			e.printStackTrace();
		}
		Store.writeData(os.toByteArray(), "cheats");
	}

	/**
	 * The index is taken before the cheat runs. The compound form is tried first, and because of
	 * ||, doCheat runs only if that fails. Only cheats that succeed are recorded: an existing copy
	 * is removed, the cheat is reinserted at the front, and the oldest entries past
	 * getCheatHistoryLength are dropped.
	 */
	private void cheatEntered(String cheat) {
		int index = pastCheats.indexOf(cheat);
		if (parseAndDoCompoundCheat(cheat) || doCheat(cheat)) {
			if (index > -1) {
				pastCheats.remove(index);
			}
			pastCheats.add(0, cheat);
			int maxSize = getCheatHistoryLength();
			while (pastCheats.size() > maxSize) {
				pastCheats.remove(pastCheats.size() - 1);
			}
			saveHistory();
		}

		// Whether or not the cheat worked, the scene leaves the stack. A copy of the stack is
		// edited and then handed back through setSceneStack.
		List<Scene> stack = new ArrayList<Scene>(Director.getSceneStack());
		stack.remove(this);
		Director.setSceneStack(stack);
	}

	/**
	 * Splits at the first '=', or at the first ':' if there is no '='. For example, "pins=1000"
	 * gives "pins" and "1000", and "a:b=c" gives "a:b" and "c". A separator at the very start or
	 * end returns false without trying the cheat.
	 */
	protected boolean parseAndDoCompoundCheat(String cheat) {
		int index = cheat.indexOf('=');
		if (index == -1) {
			index = cheat.indexOf(':');
		}
		if (index > 0 && cheat.length() > index + 1) {
			String variable = cheat.substring(0, index).trim();
			String value = cheat.substring(index + 1).trim();
			return doCompoundCheat(variable, value);
		}
		return false;
	}

	/**
	 * Returns false here, so every compound form falls through to doCheat unless a subclass
	 * overrides this method.
	 */
	protected boolean doCompoundCheat(String variable, String value) {
		return false;
	}

	protected boolean doCheat(String cheat) {
		return CheatCodes.doCheat(cheat);
	}

	/**
	 * Seed list, used only when no history could be loaded. Its order becomes the order of the
	 * rows.
	 */
	protected String[] getDefaultCheats() {
		return new String[] { "DownloadGameData:t8YAKz", "UploadGameDataWithSupportEmail",
				"pins=1000", "tickets=1000", "addEXP:10000", "energy=793", "ownBall:crazy", "pba300Games=13", "setDailyChallengeIndex:0", "setDailyChallengeDay:1",
				"setDailySpinDays:1", "makeBombBall", "winAllTournaments", "setMultiplayerGamesExplicitlyWon:0", "setMultiplayerGamesWonByforfeit:0",
				"setMultiplayerGamesExplicitlyLost:0", "setMultiplayerGamesForfeit:0", "setMultiplayerGamesTied:0", "resetLevel", "useLocalTime:yes", "refreshStoreLocal", "loadStore:store.plist",
				"resetTutorials", "testGoogleConfig:on", "zapzap", "startOnLastFrame:yes", "startOnLastFrame:no", "allStrikesForSkippedFrames:on", "allStrikesForSkippedFrames:off", "skipToLastFrame",
				"goAnywhere", "gild", "refreshStore", "showImageAd", "tonsOfAds:on", "tdf:0.1", "showfps:yes", "showfps:no", "lockQuickplayItems", "uncompleteChallenge", "resetLogin", "reset300ring",
				"resetUniqueLockedBalls", "ballVisible:no", "hookIndicatorVisible:no", "venueVisible:no", "reflections:on", "reflections:off", "reflectionsOnly:yes", "reflectionsOnly:no",
				"floor:0.9", "lanes:0.8", "bc:club_sheik", "quickplayAmateurs:on", "pinLights:0.35", "admirePins", "TopBar", "hidePins", "setCamera: 0,0.625,-60.275,1,0,0", "setFOV: 90",
				"resetCurrency", "resetBalls", "resetProgress", "debugScene", "disableMusic", "buyBall:terriball", "iap_revenue=0", "offerwall_revenue=0",
				"googleSignIn", "googleSignOut","startMultiplayerGame", "setPins:154", "setMultiplayerWinsToday:5", "treatInvitedPlayersAsAutomatched:on", "resetCloudData", "reupgradeCloudData",
				"fakePurchase:pbavc_pins_100", "purchase:pbavc_pins_100", "unownBall:google", "resetMultiplayerStats", "setMultiplayerMaxConsecutiveChallengesCompleted:0", "haptics:on", "quickplayScreenshot", 
				"useBall:house", "time", "setBallPreviewCamera:-0.375,1,12,0.03", "setBonusEnergy:0", "setMoonOffset:14.765293981481481", "kickRemotePlayer", "showAllBalls:yes", "unloadVenues",
				"disableDirectInteraction:yes", "showSafeRegion:yes", "forceConsole:yes", "unseeBall:wild_thing", 
				"sendEventPins:1000", "sendEventStrikes:100", "sendEventPerfectGames:10",	"setJackpotWeight:20000", "setCloudSavingDelay:0", "setCloudSavingDelay:random(0, 2.5)", "showSnapshotsUI", "UploadGameData",
				"discardIncompatibleData:yes", "showPins", "setSamsungTestIAP:yes", "setLastSpinDayOffsetBy:1", "useTestSauronServer:yes", "unlockOldBonusCircuits", "setReflectionBufferSize:1024", "setBufferedReflectionsEnabled:YES",
				"autotune", "setDaysWhereAllVideoAdsHaveBeenViewed:10", "crash", "crash2", "enableSandboxModeForAdjust:YES", "showNewUserBundle", "showAppLaunchAd",
				"setContestExpiration:86400", "useTestServerForOnlineContest:YES"
		};
	}
	
	/**
	 * The maximum number of entries kept after a cheat succeeds; the list is trimmed only then.
	 */
	protected int getCheatHistoryLength() {
		return 150;
	}

	private class CheatSceneAnimationDelegate extends AnimationDelegate {
		/**
		 * Set on the first editor action so that the entered text runs only once; later actions
		 * return false.
		 */
		private boolean acted;
		/**
		 * Kept from setupEditText so that the editor action can read the field and tapped rows can
		 * set it.
		 */
		private EditText nativeTextInput;
		
		protected View createCustomView(String className, Dictionary config, AnimationView animationView, AnimatedViewInfo animatedViewInfo) {
			View view = super.createCustomView(className, config, animationView, animatedViewInfo);
			if (view instanceof NativeViewWrapper) {
				// Keep the native view shown even when it is obscured
				((NativeViewWrapper)view).setAutoHideOnObscure(false);
			}
			return view;
		}

		protected EditText setupEditText(Dictionary properties, AnimationView animationView, AnimatedViewInfo animatedViewInfo) {
			nativeTextInput = super.setupEditText(properties, animationView, animatedViewInfo);
			return nativeTextInput;
		}

		protected boolean onTextFieldEditorAction(AnimationView animationView, AnimatedViewInfo animationViewInfo, TextView v, int actionId, KeyEvent event) {
			if (!acted) {
				acted = true;
				// Process the cheat on the main thread; it also alters the scene stack.
				Director.runOnMainThread(new Runnable() {
					public void run() {
						cheatEntered(nativeTextInput.getText().toString());
					}
				});
				return true;
			}
			return false;
		}
		
		/**
		 * Builds the rows as a nested AnimationView on the scrollViewContent sequence, using this
		 * same delegate. It then sizes the content and resets the scroll extent to fit the rows.
		 */
		protected void configureScrollViewContent(AnimationView animationView, AnimatedViewInfo scrollViewAnimatedView, ScrollView scrollView, Dictionary properties) {
			AnimationView view = new AnimationView();
			view.setDelegate(this);
			view.setSequence(animation.getSequence("scrollViewContent"));
			scrollView.getContentView().addSubview(view);
			scrollView.getContentView().sizeToFit();
			scrollView.resetScrollSize();
		}

		/**
		 * Two taps on the same row run it. The first stores the tag and copies the cheat into the
		 * text field on the UI thread; the second, with an equal tag, calls cheatEntered. Tapping
		 * another row in between only moves the selection.
		 */
		private void cheat(AbstractButton<AnimationButton> sender) {
			if (lastClickedButton == sender.tag) {
				cheatEntered((String)pastCheats.get(sender.tag));
			} else {
				lastClickedButton = sender.tag;
				final String clickedCheat = (String)pastCheats.get(sender.tag);
				Director.runOnUiThread(new Runnable() {
					public void run() {
						nativeTextInput.setText(clickedCheat);
					}
				}, false);
			}
		}
	}

	/**
	 * Hides the top bar and puts this scene's focus layer back on top, with the scene as the next
	 * key view; sceneDidDisappear undoes both.
	 */
	public void sceneDidAppear(boolean animated) {
		TopBar.getSharedTopBar().setVisible(false);
		FocusManager.getSharedManager().pushLayer(myLayer);
		FocusManager.getSharedManager().getDisplayer().setNextKeyView(this);
	}
	public void sceneDidDisappear(boolean animated) {
		TopBar.getSharedTopBar().setVisible(true);
		FocusManager.getSharedManager().removeLayer(myLayer);
	}
}
