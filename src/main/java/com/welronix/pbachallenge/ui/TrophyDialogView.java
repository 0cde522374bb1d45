/*
 * Builds a modal dialog from one animation file that shows either a 300-game ring (diamonds, ring
 * image and count) or a tournament trophy (place text, description and image), depending on which
 * constructor runs. Both constructors edit the loaded animation and then call
 * finishSetupAnimationView, which starts the open sequence, stores a focus layer and positions the
 * dialog. display attaches the dialog to the game scene and activates that layer. Escape plays the
 * close sequence, and when that sequence finishes the delegate tears the dialog down and runs the
 * caller's callback. tournamentName stays null for the ring dialog, which is how the share actions
 * choose their message.
 */
package com.welronix.pbachallenge.ui;

import com.welronix.pbachallenge.MainApplication;
import com.welronix.pbachallenge.game.data.Tournament;
import com.welronix.pbachallenge.scene.GameScene;
import com.welronix.pbachallenge.sounds.SoundManager;
import com.welronix.pbachallenge.ui.focus.FocusLayer;
import com.welronix.pbachallenge.ui.focus.FocusManager;
import com.welronix.pbachallenge.ui.navcontent.TrophyRoom;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.pbachallenge.util.AnimationUtils;
import com.welronix.pbachallenge.util.ShareContext;
import com.welronix.pbachallenge.util.ShareUtil;
import com.welronix.pbachallenge.util.StringUtils;
import com.welronix.ui.Director;
import com.welronix.ui.View;
import com.welronix.ui.animation.AnimatedViewInfo;
import com.welronix.ui.animation.Animation;
import com.welronix.ui.animation.AnimationSequence;
import com.welronix.ui.animation.AnimationSequence.Property;
import com.welronix.ui.animation.AnimationView;
import com.welronix.ui.control.AbstractButton;
import com.welronix.ui.event.KeyEvent;

public class TrophyDialogView extends View implements GameScene.GameSceneView {

	/**
	 * Image name the trophy animation is authored with; the tournament constructor substitutes the
	 * tournament's own trophy image for it.
	 */
	private static final String PLACEHOLDER_TROPHY_IMAGE = "trophy_regionalMW_gold.ctx";
	private Animation animation;
	private AnimationView animationView;
	/**
	 * Handles sequence completion, dismissal and sharing for this dialog; escapePressed reaches it
	 * to close.
	 */
	private TrophyDialogAnimationDelegate delegate;
	private Runnable runOnClose;
	/**
	 * Set on the first dismiss so repeated escape presses cannot restart the close sequence.
	 */
	private boolean dismissing;
	private final SaveGame saveGame;
	/**
	 * Focus layer captured during setup; it is pushed only by display and removed when the close
	 * sequence ends.
	 */
	private FocusLayer myLayer;

	/**
	 * Trophy text used in tournament share posts: the metal name when the tournament awards three
	 * trophy places, otherwise the full place text.
	 */
	private String trophyName;
	/**
	 * Set only by the tournament constructor, so null means this dialog shows a ring.
	 */
	private String tournamentName;

	/**
	 * Ring dialog: the trophyContent slot is switched to the ringContent sequence, and the diamond
	 * count is clamped to 0..TrophyRoom.MAX_RING_DIAMONDS before the diamond views are pruned.
	 */
	public TrophyDialogView(SaveGame saveGame, int diamondCount, int ringCount, int brandRing) {
		animation = Animation.load("dialog_trophyRoom.animation", true);
		animationView = new AnimationView();
		delegate = new TrophyDialogAnimationDelegate();
		animationView.setDelegate(delegate);
		setSize(Director.screenSize);

		addSubview(animationView);

		this.saveGame = saveGame;

		AnimationUtils.setPropertyInAllSequences(animation, "trophyContent", Property.SEQUENCE_NAME, "ringContent");
		AnimationUtils.setPropertyInAllSequences(animation, "dialogTitle", Property.TEXT, "Ring Info");
		
		if (diamondCount < 0)
			diamondCount = 0;
		if (diamondCount > TrophyRoom.MAX_RING_DIAMONDS)
			diamondCount = TrophyRoom.MAX_RING_DIAMONDS;
			
		// render diamonds appropriately
		for(int i=diamondCount; i<TrophyRoom.MAX_RING_DIAMONDS; i++) {
			// Diamond views are numbered from 1, so for diamondCount 5 this removes 300diamond6 up
			// to the last one, leaving five visible.
			animation.removeView(animation.getView("300diamond" + (i + 1)));
		}
		
		String ringImage;
		// With no 300 games the empty ring is shown and the share buttons are removed. brandRing 0
		// picks the default ring; any other value builds a numbered name, e.g. 2 gives
		// 300ring2.ctx.
		if (saveGame.gameData.stats.getPBA300Games() <= 0) {
			ringImage = "300ring_empty.ctx";
			removeShare();
		} else if (brandRing == 0) {
			ringImage = "300ring.ctx";
		} else {
			ringImage = "300ring" + brandRing + ".ctx";
		}		
		
		// The substitute replaces the default ring image wherever the animation references it, and
		// the ringContent view is also given the chosen image directly.
		AnimationUtils.addSubstituteImage(animation, "300ring.ctx", ringImage);
		AnimationUtils.setProperty(animation, "ringContent", "300ring_png", Property.IMAGE_NAME, ringImage);
		
		String labelText;
		// More than one ring shows the ring count, e.g. "Rings: 3". Otherwise the clamped diamond
		// count is shown against 12, e.g. "Diamonds: 5/12".
		if(ringCount > 1) {
			labelText = "Rings: " + String.valueOf(ringCount);
		} else {
			labelText = "Diamonds: " + String.valueOf(diamondCount) + "/12";
		}
		
		
		AnimationUtils.setProperty(animation, "ringContent", "diamondTotal", Property.TEXT, labelText);
		
		if(MainApplication.getMainApplication().isAmazonBuild()) {
			AnimationUtils.removeView(animation, "button_google");
		}
		
		// Runs last so the open sequence starts from the animation as edited above.
		finishSetupAnimationView();
		
	}
	
	/**
	 * Removes every share button; used when there is no ring or trophy to announce.
	 */
	private void removeShare() {
		AnimationUtils.removeView(animation, "button_facebook");
		AnimationUtils.removeView(animation, "button_twitter");
		AnimationUtils.removeView(animation, "button_google");
	}

	/**
	 * Tournament dialog, built from the player's best recorded place in that tournament.
	 */
	public TrophyDialogView(SaveGame saveGame, Tournament tournament) {
		animation = Animation.load("dialog_trophyRoom.animation", true);
		animationView = new AnimationView();
		delegate = new TrophyDialogAnimationDelegate();
		animationView.setDelegate(delegate);
		setSize(Director.screenSize);

		addSubview(animationView);

		this.saveGame = saveGame;

		AnimationSequence trophyContentSequence = animation.getSequence("trophyContent");
		
		int place = saveGame.tournamentResults.getBestPlace(tournament.getIdentifier());
		String trophyPlaceText;
		// Sets the prefix of the place text. It is "No Trophy | " (with share buttons removed)
		// when the place earns nothing, the metal name when the minimum trophy place is 3, and
		// empty otherwise. Example: place 2 in such a tournament gives trophyName "SILVER" and the
		// text "SILVER | SECOND PLACE".
		if(!tournament.hasTrophyForPlace(place)) {
			trophyPlaceText = "No Trophy | ";
			removeShare();
		} else if(tournament.getMinimumTrophyPlace() == 3) {
			trophyName = place == 1 ? "GOLD" : place == 2 ? "SILVER" : "BRONZE";
			trophyPlaceText = trophyName + " | ";
		} else {
			trophyPlaceText = "";
		}
		
		if(place == 1) {
			trophyPlaceText += "FIRST PLACE";
		} else if(place == 2) {
			trophyPlaceText += "SECOND PLACE";
		} else if(place == 3) {
			trophyPlaceText += "THIRD PLACE";
		} else if(place == 0) {
			trophyPlaceText += "Incomplete";
		} else {
			trophyPlaceText += place + StringUtils.getOrdinalSuffix(place) + " PLACE";
		}
		
		// Without a metal name, the share text uses the whole place text as the trophy.
		if(trophyName == null) {
			trophyName = trophyPlaceText;
		}
		tournamentName = tournament.getName();
		
		AnimationUtils.setProperty(animation, trophyContentSequence, "placeText", Property.TEXT, trophyPlaceText);
		AnimationUtils.setProperty(animation, trophyContentSequence, "tourneyName", Property.TEXT, tournamentName);
		AnimationUtils.setProperty(animation, trophyContentSequence, "trophyDescription", Property.TEXT, tournament.getTrophyDescription(place));
		
		String trophyImage = tournament.getTrophyImage(place);
		// Swaps the placeholder trophy image for this tournament's image for the player's place.
		AnimationUtils.addSubstituteImage(animation, PLACEHOLDER_TROPHY_IMAGE, trophyImage);
		AnimationUtils.setProperty(animation, trophyContentSequence, "trophyImage", Property.IMAGE_NAME, trophyImage);
		
		if(MainApplication.getMainApplication().isAmazonBuild()) {
			AnimationUtils.removeView(animation, "button_google");
		}
		
		finishSetupAnimationView();
	}

	public GameScene.GameSceneLayers getGameSceneLayer() {
		return GameScene.GameSceneLayers.DIALOG;
	}
	
	/**
	 * Attaches the dialog to the game scene, makes it the key view so escape reaches it, and
	 * activates its focus layer. runAfterClosing may be null; it runs after the close sequence
	 * finishes.
	 */
	public void display(Runnable runAfterClosing) {
		runOnClose = runAfterClosing;
		saveGame.gameScene.addSubview(TrophyDialogView.this);
		saveGame.gameScene.pushKeyView(TrophyDialogView.this);
		FocusManager.getSharedManager().pushLayer(myLayer);
	}

	private void finishSetupAnimationView() {
		// A fresh focus layer is pushed around setting the open sequence and popped straight into
		// myLayer, so it stays inactive until display pushes it again.
		FocusManager.getSharedManager().pushLayer();
		
		animationView.setSequence(animation.getSequence("dialog open"));
		
		myLayer = FocusManager.getSharedManager().popLayer();

		View topBar = TopBar.getSharedTopBar();
		// Centres the dialog horizontally and vertically within the space under the top bar.
		// Example: a top bar at y 0 with height 80 on a 720-high screen leaves 640; a 400-high
		// dialog gets y = 120 + 80 = 200.
		float topConstraint = topBar.getY() + topBar.getHeight();
		float availableSpace = Director.screenSize.height - topConstraint;
		
		animationView.setPosition((int) ((Director.screenSize.width - animationView.getWidth()) * 0.5f), (int) ((availableSpace - animationView.getHeight()) * 0.5f) + topConstraint);
	}

	private class TrophyDialogAnimationDelegate extends AnimationDelegate {
		public void didFinishSequence(AnimationView animationView,
				AnimationSequence sequence) {
			String name = sequence.getName();
			// Only the close sequence triggers teardown: the key view, the view tree and the focus
			// layer are released before the callback runs.
			if (name.equals("dialog close")) {
				saveGame.gameScene.popKeyView(TrophyDialogView.this);
				TrophyDialogView.this.removeFromParent();
				FocusManager.getSharedManager().removeLayer(myLayer);
				if (runOnClose != null)
					runOnClose.run();
			}
		}

		private void dismiss(AbstractButton<?> button) {
			if (!dismissing) {
				// A null button means escape closed the dialog, so no confirm sound plays.
				if (button != null)
					SoundManager.playConfirm();
				dismissing = true;
				animationView.setSequence(animation.getSequence("dialog close"));
			}
		}
		
		private ShareContext makeTournamentShareContext() {
			return new ShareContext(trophyName, tournamentName, "");
		}
		
		private ShareContext make300RingContext() {
			// Fills the two %s slots in the ring messages with the count and a plural suffix: 1
			// gives "1" and "", while 3 gives "3" and "s".
			int rings = saveGame.gameData.stats.getPBA300Games();
			String ringsPerformed = String.valueOf(rings);
			String rings_s = rings == 1 ? "" : "s";
			return new ShareContext(ringsPerformed, rings_s, "");
		}

		private void shareFacebook() {
			// tournamentName decides between the trophy message and the ring message; the string
			// array is passed along with each message.
			if(tournamentName != null) {
				ShareUtil.shareFacebook(makeTournamentShareContext(), new String[]{"trophy", tournamentName}, "I got the %s trophy in %s in PBA\u00AE Bowling Challenge\u2122 on Android!", "Download it FREE and see how well you can do!");
			}
			else {
				ShareUtil.shareFacebook(make300RingContext(), new String[]{"300ring"}, "I've bowled %s perfect game%s in PBA\u00AE Bowling Challenge\u2122 on Android!", "Download it FREE and see how well you can do!");
			}
		}

		private void shareTwitter() {
			if(tournamentName != null) {
				ShareUtil.shareTwitter(makeTournamentShareContext(), new String[]{"trophy", tournamentName}, "I got the %s trophy in %s in PBA\u00AE Bowling Challenge\u2122!", null);
			}
			else {
				ShareUtil.shareTwitter(make300RingContext(), new String[]{"300ring"}, "I've bowled %s perfect game%s in PBA\u00AE Bowling Challenge\u2122!", null);
			}			
		}

		private void shareGoogle() {
			if(tournamentName != null) {
				ShareUtil.shareGoogle(makeTournamentShareContext(), new String[]{"trophy", tournamentName}, "I got the %s trophy in %s in PBA\u00AE Bowling Challenge\u2122 on Android! Download it FREE and see how well you can do!");
			}
			else {
				ShareUtil.shareGoogle(make300RingContext(), new String[]{"300ring"}, "I've bowled %s perfect game%s in PBA\u00AE Bowling Challenge\u2122 on Android! Download it FREE and see how well you can do!");
			}			
		}
		
		protected AnimationSequence getCustomViewSequence(
				AnimationView animationView, AnimatedViewInfo viewInfo,
				AnimationView customAnimationView,
				Animation customAnimation) {
			// Every custom nested animation plays its "content" sequence.
			return customAnimation.getSequence("content");
		}		
	}

	public boolean escapePressed(KeyEvent event) {
		// Closes the dialog without a sound and consumes the key event.
		delegate.dismiss(null);
		return true;
	}

}
