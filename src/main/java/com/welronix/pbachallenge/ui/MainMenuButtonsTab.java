/*
 * Builds the main menu's corner tab from an animation file, chosen and trimmed by app variant. It
 * enters and leaves the game scene through the menuTabIn and menuTabOut sequences, and detaches
 * itself only when menuTabOut finishes. The inner delegate creates custom views for the animation
 * and sends button taps to its private methods, which the buttons name by string. The plus-one
 * native button is refreshed on the UI thread before resume and on authentication changes, and is
 * rebuilt after a logged-out tap. Opening settings takes two steps: close the main menu, then add
 * the settings view when the menu's disappear notification arrives.
 */
package com.welronix.pbachallenge.ui;

import com.welronix.pbachallenge.MainApplication;
import com.welronix.pbachallenge.gameservices.AchievementManager;
import com.welronix.pbachallenge.gameservices.LeaderboardsManager;
import com.welronix.pbachallenge.gameservices.QuestManager;
import com.welronix.pbachallenge.scene.GameScene;
import com.welronix.pbachallenge.ui.dialogs.AboutView;
import com.welronix.pbachallenge.ui.dialogs.AchievementsLeaderboardsDialog;
import com.welronix.pbachallenge.ui.dialogs.InboxDialog;
import com.welronix.pbachallenge.ui.dialogs.InstructionsView;
import com.welronix.pbachallenge.ui.focus.FocusDisplayer;
import com.welronix.pbachallenge.ui.focus.FocusLayer;
import com.welronix.pbachallenge.ui.focus.FocusManager;
import com.welronix.pbachallenge.ui.focus.FocusableItem;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.pbachallenge.util.AnimationUtils;
import com.welronix.pbachallenge.util.GoogleUtils;
import com.welronix.sauron.inbox.InboxManager;
import com.welronix.system.ConcreteApplication;
import com.welronix.system.analytics.Analytics;
import com.welronix.ui.Director;
import com.welronix.ui.View;
import com.welronix.ui.animation.AnimatedViewInfo;
import com.welronix.ui.animation.Animation;
import com.welronix.ui.animation.AnimationSequence;
import com.welronix.ui.animation.AnimationView;
import com.welronix.ui.control.AnimationButton;
import com.welronix.ui.view.NativeViewWrapper;
import com.welronix.util.Dictionary;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;
import com.welronix.util.ReflectionUtils;

public class MainMenuButtonsTab extends View implements GameScene.GameSceneView {
	private static final String URL_TO_PLUS_ONE = "https://market.android.com/details?id=com.example.app";
	public final SaveGame saveGame;
	/**
	 * Cleared as soon as hide starts, although the view stays attached until menuTabOut finishes.
	 */
	private boolean onScreen;
	private Animation animation;
	private MainMenuButtonsAnimationDelegate delegate;
	private AnimationView animationView;
	/**
	 * Created lazily by the wrapper's creator and cached; setting it to null forces the next
	 * createView to build a fresh one.
	 */
	private android.view.View plusOneButton;
	private NativeViewWrapper plusOneButtonWrapper;

	public MainMenuButtonsTab(SaveGame saveGame) {
		this.saveGame = saveGame;
		MainApplication mainApp = MainApplication.getMainApplication();
		
		if (mainApp.isSuperclean()) {
			animation = Animation.load("menuTabNoSocial.animation", true);
		}
		else {
			animation = Animation.load("menuTab.animation", true);
			// The TV variant drops the three social buttons from the loaded animation.
			if (MainApplication.getMainApplication().isTVVariant()) {
				animation.removeView(animation.getView("button_facebook"));
				animation.removeView(animation.getView("button_twitter"));
				animation.removeView(animation.getView("button_google"));
			}
		}
		// When the social page cannot be opened, each content button's upward focus link points to
		// button_plus2. The quests button exists only in the sequence with game services, hence
		// its separate check.
		if (mainApp.isSuperclean() || !mainApp.canViewURLs()) {
			String tabSequence;
			if (mainApp.hasGoogleGameServices()) {
				tabSequence = "menuTabContentGoogle";
			}
			else {
				tabSequence = "menuTabContent";
			}
			
			AnimationUtils.setStaticProperty(animation, tabSequence, "button_info", "nextUp", "button_plus2");
			AnimationUtils.setStaticProperty(animation, tabSequence, "button_achievements", "nextUp", "button_plus2");
			AnimationUtils.setStaticProperty(animation, tabSequence, "button_leaderboards", "nextUp", "button_plus2");
			AnimationUtils.setStaticProperty(animation, tabSequence, "button_settings", "nextUp", "button_plus2");
			if (mainApp.hasGoogleGameServices()) {
				AnimationUtils.setStaticProperty(animation, tabSequence, "button_quests", "nextUp", "button_plus2");
			}
			AnimationUtils.setStaticProperty(animation, tabSequence, "instructionsButton", "nextUp", "button_plus2");
		}
		
		animationView = new AnimationView();
		delegate = new MainMenuButtonsAnimationDelegate();
		animationView.setDelegate(delegate);
		addSubview(animationView);
		animationView.setSequence(animation.getSequence("menuTabIn"));
		sizeToFit();
		// Anchors the tab to the bottom-right corner: on a 1280x720 screen a 300x200 tab lands at
		// (980, 520).
		setPosition(Director.screenSize.width - getWidth(), Director.screenSize.height - getHeight());
		setPassThroughTouches(true);
		animationView.setPassThroughTouches(true);

		// The observer method is named by string, so renaming the private authenticationChanged
		// breaks the hookup.
		NotificationCenter.getDefaultCenter().addObserver(this, "authenticationChanged", "CSServicesManagerAuthenticationChanged", null);
		ConcreteApplication.getConcreteApplication().runBeforeResume(new Runnable() {
			@Override
			public void run() {
				updatePlusOneButtonOnUIThread();
			}
		});
	}

	public GameScene.GameSceneLayers getGameSceneLayer() {
		return GameScene.GameSceneLayers.MENU;
	}

	public void show() {
		// The guard stops a second add to the scene; each show restarts menuTabIn and registers
		// the buttons for focus, which hide later removes.
		if (!onScreen) {
			saveGame.gameScene.addSubview(this);
			onScreen = true;
			animationView.setSequence(animation.getSequence("menuTabIn"));
			delegate.updateAllFocusItems(animationView);
		}
	}

	public void hide() {
		if (onScreen) {
			onScreen = false;
			animationView.setSequence(animation.getSequence("menuTabOut"));
			delegate.removeAllFocusItems(animationView);
		}
	}
	
	private void authenticationChanged(Notification note) {
		updatePlusOneButtonOnUIThread();
	}

	public float getTabHeight() {
		// Picks the content sequence by the same game-services flag as the constructor, then reads
		// its height.
		return animation.getSequence(MainApplication.getMainApplication().hasGoogleGameServices() ? "menuTabContentGoogle" : "menuTabContent").getSize(null).height;
	}

	public float getSideWidth() {
		AnimationSequence sideContent = animation.getSequence("menuSideContent");
		// Yields 0 when the animation has no side-content sequence.
		return sideContent == null ? 0f : sideContent.getSize(null).width;
	}	
	
	private void updatePlusOneButtonOnUIThread() {
		// The target is named by string, which is why updatePlusOneButton is not private-renamed
		// freely: its name must match this string.
		Director.runOnUiThread(new ReflectionUtils.MethodRunner(this, "updatePlusOneButton"), false);
	}

	void updatePlusOneButton() {
		GoogleUtils.updatePlusOneButton(plusOneButton, plusOneDelegate);
	}
	
	private GoogleUtils.PlusOneDelegate plusOneDelegate = new GoogleUtils.PlusOneDelegate() {
		// Logs the tap. When logged out, it clears the cached native button and installs a new
		// wrapper under PlusOneButton in the side content, so the wrapper's creator builds a fresh
		// button.
		public boolean tapped(boolean loggedIn) {
			Analytics.logEvent("Button Tapped", "+1", "identifier", loggedIn ? "YES" : "NO", "loggedIn");
			if (!loggedIn) {
				plusOneButton = null; // force it to be re-created
				((AnimationView) animationView.getView("menuSideContent")).setView(makePlusOneButtonWrapper(), "PlusOneButton");
			}
			return true;
		}

		public String getURLToPlusOne() {
			return URL_TO_PLUS_ONE;
		}
	};

	private NativeViewWrapper makePlusOneButtonWrapper() {
		NativeViewWrapper wrapper = new NativeViewWrapper(new NativeViewWrapper.NativeViewCreator() {
			@Override
			public android.view.View createView() {
				// Lazy creation: every wrapper reuses the same native button while it stays
				// cached.
				if (plusOneButton == null) {
					plusOneButton = GoogleUtils.createPlusOneButton(plusOneDelegate);
				}
				return plusOneButton;
			}
		});
		wrapper.setAutoHideOnObscure(true);
		return wrapper;
	}

	private class MainMenuButtonsAnimationDelegate extends AnimationDelegate {

		public void didFinishSequence(AnimationView animationView, AnimationSequence sequence) {
			// Only the outgoing sequence, matched by name, detaches the tab; menuTabIn finishing
			// does nothing.
			if (sequence.getName().equals("menuTabOut")) {
				MainMenuButtonsTab.this.removeFromParent();
			}
		}

		protected View createCustomView(String type, Dictionary properties, AnimationView animationView,
				AnimatedViewInfo animatedView) {
			View view;
			if (type.equals("inbox")) {
				// Without an inbox an empty View still fills the slot the animation expects.
				if (MainApplication.getMainApplication().hasInbox()) {
					view = new com.welronix.sauron.inbox.InboxButton();
				}
				else {
					view = new View();
				}
			}
			else if (type.equals("plusOne")) {
				// One wrapper is cached per tab and handed back on every later request.
				if (plusOneButtonWrapper == null) {
					plusOneButtonWrapper = makePlusOneButtonWrapper();
				}
				view = plusOneButtonWrapper;
			}
			else {
				String identifier = animatedView.getIdentifier();
				if (identifier.equals("button_achievements")) {
					view = makeButton("button_achievements.animation", "button_achievements.ctx", "button_achievements_basic.ctx", "button_achievements_down.ctx", "button_achievements_down_basic.ctx", "achievements");
				}
				else if (identifier.equals("button_leaderboards")) {
					view = makeButton("button_leaderboards.animation", "button_leaderboards.ctx", "button_leaderboards_basic.ctx", "button_leaderboards_down.ctx", "button_leaderboards_down_basic.ctx", "leaderboards");
				}
				else if (identifier.equals("button_button_achievementsleaderboards")) {
					// The animation file is chosen by the game-services flag, and the tap calls
					// achievementsLeaderboards.
					Animation animation = Animation.load(MainApplication.getMainApplication().hasGoogleGameServices() ? "button_achievementsleaderboards.animation" : "button_achievements.animation", true);
					AnimationButton button = new AnimationButton(animation);
					view = button;
					button.setTarget(this, "achievementsLeaderboards");
				}
				else if (identifier.equals("button_mail")) {
					view = new InboxButton();
				}
				else {
					// Any other identifier falls back to the base delegate's creation.
					view = super.createCustomView(type, properties, animationView, animatedView);
				}
			}
			return view;
		}

		private View makeButton(String animationName, String originalUp, String newUp, String originalDown, String newDown, String action) {
			Animation animation = Animation.load(animationName, true);
			// Without game services, both the up and down images are swapped for their basic
			// versions: substitutes are registered, and the up and down sequences' button image is
			// set to match.
			if (!MainApplication.getMainApplication().hasGoogleGameServices()) {
				AnimationUtils.addSubstituteImage(animation, originalDown, newDown);
				AnimationUtils.addSubstituteImage(animation, originalUp, newUp);
				AnimationUtils.setProperty(animation, "up", "button", AnimationSequence.Property.IMAGE_NAME, newUp);
				AnimationUtils.setProperty(animation, "down", "button", AnimationSequence.Property.IMAGE_NAME, newDown);
			}
			AnimationButton button = new AnimationButton(animation);
			// The action string names a private method of this delegate, so "achievements" calls
			// achievements(); renaming one side breaks the tap.
			button.setTarget(this, action);
			return button;
		}

		public void updateCustomView(String type, Dictionary properties, AnimationView animationView,
				AnimatedViewInfo animatedView, View view) {
			// Views built specially above skip the base update. button_mail gets the base update
			// and then its own configureAnimation.
			if (!type.equals("inbox") && !type.equals("plusOne")) {
				String identifier = animatedView.getIdentifier();
				if (!identifier.equals("button_achievements") && !identifier.equals("button_leaderboards")) {
					super.updateCustomView(type, properties, animationView, animatedView, view);
					if (identifier.equals("button_mail")) {
						((InboxButton) view).configureAnimation();
					}
				}
			}
		}

		/**
		 * This method and those below it are reached only through the action strings given to
		 * buttons.
		 */
		private void instructions() {
			InstructionsView instructionsView = new InstructionsView(saveGame);
			instructionsView.display();
		}

		private void achievements() {
			AchievementManager.showAchievements();
		}

		private void leaderboards() {
			LeaderboardsManager.showLeaderboards();
		}

		private void google() {
			ConcreteApplication.getConcreteApplication().gotoURL("http://www.publisher.example/redir/pbavc_android_googleplus.html");
		}

		private void quests() {
			QuestManager.showAvailableQuests();
		}

		private void facebook() {
			// The achievement is unlocked before the link opens, so it counts even if the link is
			// never followed.
			AchievementManager.unlock(AchievementManager.StandardAchievement.FACEBOOK);
			MainApplication.getMainApplication().gotoURL("http://www.publisher.example/redir/pbavc_android_facebook.html");
		}

		private void twitter() {
			AchievementManager.unlock(AchievementManager.StandardAchievement.TWITTER);
			MainApplication.getMainApplication().gotoURL("http://www.publisher.example/redir/pbavc_android_twitter.html");
		}

		private void inbox() {
			AchievementManager.unlock(AchievementManager.StandardAchievement.INBOX);
			InboxManager.getSharedManager().showInbox();
		}

		private void aboutScreen() {
			AboutView aboutView = new AboutView(saveGame);
			aboutView.display();
		}

		private void achievementsLeaderboards() {
			AchievementsLeaderboardsDialog dialog = new AchievementsLeaderboardsDialog(saveGame);
			dialog.display();
		}
		
		private void social() {
			InboxDialog inboxView = new InboxDialog(saveGame);
			inboxView.display();
		}

		private void settings() {
			FocusLayer layer = FocusManager.getSharedManager().getCurrentLayer();
			// Clears both the default and current focus so nothing in the closing menu keeps
			// focus.
			layer.setDefaultFocus(null);
			layer.setFocus((FocusableItem) null, FocusDisplayer.NavigationType.PROGRAMMATIC);
			saveGame.gameScene.getMainMenu().setOnScreen(false);

			// The settings view waits for the menu's disappear notification rather than opening
			// over the closing menu.
			NotificationCenter.getDefaultCenter().addObserver(this, "showSettingsAfterMenuClose",
					"PBMainMenuViewDidDisappear", null);
		}

		private void showSettingsAfterMenuClose(Notification note) {
			// Unregistering first makes the observer fire once per settings tap; without it a
			// later menu close would open settings again.
			NotificationCenter.getDefaultCenter()
					.removeObserver(this, "PBMainMenuViewDidDisappear", null);
			SettingsMenuView view = new SettingsMenuView(saveGame);
			saveGame.gameScene.addSubview(view);
			view.setOnScreen(true);
		}
	}
}
