/*
 * Shows an animated pause menu over the game and carries out its button actions. The constructor
 * builds the animation view and a focus layer but leaves that layer off the focus stack.
 * displayInParent attaches the view, fills in the challenge and oil details from the game
 * controller, pushes the layer and plays pauseIn. After that, the inner animation delegate runs
 * the flow. Its button handlers act only while the animating flag is false. Resuming plays
 * pauseOut and then calls the delegate's resume, while the other actions fade to black, remove the
 * screen and switch the scene's controller.
 */
package com.welronix.pbachallenge.ui;

import com.welronix.pbachallenge.MainApplication;
import com.welronix.pbachallenge.game.Game;
import com.welronix.pbachallenge.game.GameController;
import com.welronix.pbachallenge.game.components.GameRules;
import com.welronix.pbachallenge.game.data.GameContext;
import com.welronix.pbachallenge.game.data.RewardType;
import com.welronix.pbachallenge.scene.GameScene;
import com.welronix.pbachallenge.scene.MenuController;
import com.welronix.pbachallenge.ui.dialogs.AnimationDialog;
import com.welronix.pbachallenge.ui.dialogs.InstructionsView;
import com.welronix.pbachallenge.ui.focus.FocusDisplayer;
import com.welronix.pbachallenge.ui.focus.FocusLayer;
import com.welronix.pbachallenge.ui.focus.FocusManager;
import com.welronix.pbachallenge.ui.focus.FocusableItem;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.pbachallenge.util.AnimationUtils;
import com.welronix.pbachallenge.views.AlleyView;
import com.welronix.system.analytics.Analytics;
import com.welronix.system.crashreport.Asserts;
import com.welronix.ui.Director;
import com.welronix.ui.View;
import com.welronix.ui.animation.AnimatedViewInfo;
import com.welronix.ui.animation.Animation;
import com.welronix.ui.animation.AnimationSequence;
import com.welronix.ui.animation.AnimationView;
import com.welronix.ui.control.AbstractButton;
import com.welronix.ui.control.AnimationButton;
import com.welronix.ui.control.DialogView;
import com.welronix.ui.event.KeyEvent;
import com.welronix.util.Log;
import com.welronix.util.RGBAColor;

public class PauseScreen extends View implements GameScene.GameSceneView {

    /**
     * Callbacks to the owner: resume runs once pauseOut has finished, and forfeit runs inside the
     * fade after the player confirms a forfeit.
     */
    public interface PauseScreenDelegate {
        void resume();

        void forfeit();
    }

    /**
     * Actions that fadeOutAnd carries out once the screen has gone black.
     */
    public enum PauseMenuAction {
        GOTO_MAIN_MENU,
        FORFEIT_GAME,
        GOTO_SETTINGS
    }

    private PauseScreenDelegate delegate;
    private AnimationView animationView;
    private Animation animation;
    private FocusLayer myLayer;
    private PauseScreenAnimationDelegate animationDelegate;

    public final SaveGame saveGame;

    /**
     * Set from display until pauseIn ends, and again from any exit action onward; while it is
     * true, escape and every menu button handler do nothing.
     */
    private boolean animating;

    /**
     * Taken from the controller in configureForGame; toggleOil and forfeitGame read it, so they
     * depend on displayInParent having run first.
     */
    private GameContext gameContext;

    public PauseScreen(SaveGame saveGame) {
        this.saveGame = saveGame;
        setSize(Director.screenSize);
        // Pushed here only so this view can be registered as the layer's root view; the layer is
        // removed again a few lines below and pushed for real in displayInParent.
        myLayer = FocusManager.getSharedManager().pushLayer();
        myLayer.addValidRootView(this);
        animation = Animation.load("pauseScreen.animation",true);
        animationDelegate = new PauseScreenAnimationDelegate();
        animationView = new AnimationView();
        animationView.setDelegate(animationDelegate);
        animationView.setSequence(animation.getSequence("pauseIn"));
        // Centers the animation on the screen for now; displayInParent later re-centers it
        // vertically between two given views.
        animationView.setPosition((int)((Director.screenSize.width - animationView.getWidth()) * 0.5f), 
                                  (int)((Director.screenSize.height - animationView.getHeight()) * 0.5f));
        FocusManager.getSharedManager().removeLayer(myLayer);
        setPassThroughTouches(true);
        addSubview(animationView);
    }

    @Override
    public GameScene.GameSceneLayers getGameSceneLayer() {
        return GameScene.GameSceneLayers.PAUSE_SCREEN;
    }

    /**
     * Refreshes the oil label and writes the challenge panel into every sequence of the shared
     * animation, so the values appear in whichever sequence plays next. With no challenge
     * description, the status sub-sequence is cleared and the description and reward properties
     * are left as they were.
     */
    public void configureForGame(GameController gameController) {
    	updateOilText();
    	gameContext = gameController.getGameContext();
    	GameRules rules = gameController.getRules();
    	String challengeDescription = rules.getChallengeDescription();
    	RewardType challengeRewardType = rules.getChallengeRewardType();
    	int challengeRewardAmount = rules.getChallengeRewardAmount();
    	boolean challengeCompleted = rules.getChallengeCompleted();
    	
    	if (challengeDescription == null) {
    		AnimationUtils.setPropertyInAllSequences(animation, "challengeStatus", AnimationSequence.Property.SEQUENCE_NAME, null);
    	}
    	else {
    		AnimationUtils.setPropertyInAllSequences(animation, "challengeDescription", AnimationSequence.Property.TEXT, challengeDescription);
    		AnimationUtils.setPropertyInAllSequences(animation, "challengeStatus", AnimationSequence.Property.SEQUENCE_NAME, challengeCompleted ? "challengeComplete" : "challengeIncomplete");
    		AnimationUtils.setProperty(animation, "challengeReward", "rewardAmt", AnimationSequence.Property.TEXT, String.valueOf(challengeRewardAmount));
    		String rewardImageName;
    		// Picks the reward icon; any reward type other than PINS, TICKETS or EXP gets the
    		// energy bolt image.
    		switch (challengeRewardType) {
    		case PINS:
    			rewardImageName = "currency_pin_small_rotated.ctx";
    			break;
    		case TICKETS:
    			rewardImageName = "currency_ticket_small.ctx";
    			break;
    		case EXP:
    			rewardImageName = "text_exp.ctx";
    			break;
    		default:
    			rewardImageName = "energy_bolt.ctx";
    			break;
    		}
    		AnimationUtils.setProperty(animation, "challengeReward", "rewardType", AnimationSequence.Property.IMAGE_NAME, rewardImageName);
    	}
    }
    
    /**
     * The above and below views must already be laid out, because the animation is centered
     * vertically in the gap between above's bottom edge and below's top edge. Example: above
     * ending at y 100, below starting at 500 and an animation 200 tall gives y = 100 + (400 - 200)
     * / 2 = 200.
     */
    public void displayInParent(View parent,
                                GameController gameController,
                                View above,
                                View below) {
        Analytics.logEvent("View Shown", "Pause Menu", "view");
        FocusManager.getSharedManager().reactivateDisplayer();
        parent.addSubview(this);
        // Set before configuring, so escape and the buttons stay ignored until didFinishSequence
        // sees pauseIn end.
        animating = true;

        configureForGame(gameController);
        
        // Takes key input and focus for the pause menu, starting on the menu button, and points
        // the top bar's left navigation at the menu group while clearing the middle and right
        // targets.
        saveGame.gameScene.pushKeyView(this);
        myLayer.setFocus("pauseMenuButton", FocusDisplayer.NavigationType.PROGRAMMATIC);
        FocusManager.getSharedManager().pushLayer(myLayer);
        TopBar.getSharedTopBar().setFocusNavigationLeft("pauseMenuGroup");
        TopBar.getSharedTopBar().setFocusNavigationMiddle(null);
        TopBar.getSharedTopBar().setFocusNavigationRight(null);
        TopBar.getSharedTopBar().moveFocusItems();

        // Restarts pauseIn from time zero, because an earlier showing may have left the view on
        // pauseOut or with no sequence at all.
        animationView.setSequence(animation.getSequence("pauseIn"));
        animationView.setCurrentTime(0);
        float topY = above.getY() + above.getHeight();
        float bottomY = below.getY();
        float height = bottomY - topY;
        animationView.setPosition((int)((Director.screenSize.width - animationView.getWidth()) * 0.5f),
                                  (int)(topY + (height - animationView.getHeight()) * 0.5f));
    }

    public void setDelegate(PauseScreenDelegate aDelegate) {
        delegate = aDelegate;
    }

    public PauseScreenDelegate getDelegate() {
        return delegate;
    }

    /**
     * Always reports the key as handled, so escape never reaches the views below, even while it is
     * being ignored during an animation.
     */
    @Override
    public boolean escapePressed(KeyEvent event) {
        if (!animating)
            animationDelegate.resumeGame();
        return true;
    }

    public boolean isShowing() {
        return isVisibleOnScreen();
    }
    
    /**
     * Writes the label into every sequence so it matches whichever one is shown; it runs on each
     * configure and after each oil toggle.
     */
    private void updateOilText() {
    	AnimationUtils.setPropertyInAllSequences(animation, "oilText", AnimationSequence.Property.TEXT, saveGame.gameScene.getAlley().getOilShowing()? "Oil: ON" : "Oil: OFF");
    }

    /**
     * Removes the screen at once, with no pauseOut and no resume callback; it does nothing if the
     * view is not on screen.
     */
    public void instantlyHidePauseScreen() {
        if( isShowing())
            animationDelegate.removePauseScreen();
    }
    
    private class PauseScreenAnimationDelegate extends AnimationDelegate {
        @Override
        public void didFinishSequence(AnimationView animationView, AnimationSequence sequence) {
            // The end of pauseOut is the only path that calls the delegate's resume; the end of
            // pauseIn re-enables input.
            if (sequence.getName().equals("pauseOut")) {
                removePauseScreen();
                delegate.resume();
            } else if( sequence.getName().equals("pauseIn"))
                animating = false;
        }

        /**
         * Blocks further input, then fades to black over a quarter second. In the fade callback it
         * clears the sequence, tears the screen down and performs the action before fading back
         * in.
         */
        public void fadeOutAnd(final PauseMenuAction action) {
            animating = true;
            Director.fadeOut(0.25f, new RGBAColor(0, 0, 0, 1), new Runnable() {
                    public void run() {
                        animationView.setSequence(null);
                        removePauseScreen();
                        switch( action) {
                        // There is no break here, so after the delegate forfeits, control
                        // continues into the main-menu steps as well.
                        case FORFEIT_GAME:
                            delegate.forfeit();
                        case GOTO_MAIN_MENU:
                            saveGame.gameScene.getMainMenu().popToRoot();
                            saveGame.gameScene.setController(new MenuController(saveGame));
                            MainApplication.getMainApplication().showRateInterstitial();
                            break;
                        case GOTO_SETTINGS:
                            // The game's current controller is captured before switching to
                            // settings, so the done callback can restore it after its own fade.
                            SettingsMenuView settings = new SettingsMenuView(saveGame);
                            final GameScene.Controller controller = saveGame.gameScene.getController();
                            settings.setRunWhenDone(new Runnable() {
                                    public void run() {
                                        // Input stays off while the screen fades out, so taps cannot
                                        // reach the settings view while it is being replaced. It is
                                        // back on before the game's controller returns, since that may
                                        // show a modal tutorial (a new way to bowl or hook) which waits
                                        // for a tap.
                                        Director.getKeyWindow().setInteractionEnabled(false);
                                        Director.fadeOut(0.25f, new RGBAColor(0, 0, 0, 1), new Runnable() {
                                                public void run() {
                                                    Director.getKeyWindow().setInteractionEnabled(true);
                                                    Director.fadeIn(0.25f);
                                                    saveGame.gameScene.setController(controller);
                                                }
                                            });
                                    }
                                });
                            // Settings becomes the active controller; the game's controller comes
                            // back only through the runWhenDone callback above.
                            saveGame.gameScene.setController(settings.getController());
                            break;
                        }
                        // Runs after every action once the controller switch is done, revealing
                        // the new state.
                        Director.fadeIn(0.25f);
                    }
                });
        }

        /**
         * Makes the fourth menu button a switch whose selected state mirrors whether oil is
         * showing on the alley; this is redone each time the static config is applied.
         */
        @Override
        public void applyStaticConfig(final AnimationView animationView,
                                      AnimatedViewInfo animatedView,
                                      final View view) {
            super.applyStaticConfig(animationView, animatedView, view);
            if( animatedView.getIdentifier().equals("pauseMenuButton4")  ) {
                AnimationButton oilButton = (AnimationButton) view;
                oilButton.setBehavior(AbstractButton.Behavior.SWITCH);
                oilButton.setSelected(saveGame.gameScene.getAlley().getOilShowing());
            }
        }

        /**
         * Clears focus and plays pauseOut; the screen is removed and the delegate resumed only
         * when that sequence finishes.
         */
        private void resumeGame() {
            if( !animating ) {
                FocusManager.getSharedManager().getCurrentLayer().setFocus((FocusableItem)null, FocusDisplayer.NavigationType.PROGRAMMATIC);
                animating = true;
                animationView.setSequence(animation.getSequence("pauseOut"));
            }
        }

        @SuppressWarnings("unused") // methods called by reflection
		private void mainMenu() {
            if( !animating ) {
                fadeOutAnd(PauseMenuAction.GOTO_MAIN_MENU);
            }
        }

        /**
         * Undoes displayInParent: it gives up key input, pops the focus layer, refreshes the top
         * bar's focus items and detaches the view. It never calls the delegate, so each caller
         * decides whether to resume.
         */
        protected void removePauseScreen() {
            saveGame.gameScene.popKeyView(PauseScreen.this);
            FocusManager.getSharedManager().removeLayer(myLayer);
            TopBar.getSharedTopBar().moveFocusItems();
            removeFromParent();
            Analytics.logEvent("View Hidden", "Pause Menu", "view");
        }

        @SuppressWarnings("unused") // methods called by reflection
		private void instructions() {
            if( !animating) {
                // Opens the instructions over the pause screen without touching the animating
                // flag.
                InstructionsView instructions = new InstructionsView(saveGame);
                instructions.display();
            }
        }

        @SuppressWarnings("unused") // methods called by reflection
		private void toggleOil() {
            if( !animating) {
                GameScene gameScene = saveGame.gameScene;
                AlleyView alley = gameScene.getAlley();
                Game game = gameContext.game();
                // Flips the oil display on the alley using the current game's oil pattern, then
                // rewrites the label to match.
                alley.setOilShowing( game.getOilPattern(), !alley.getOilShowing());
                updateOilText();
            }
        }

        @SuppressWarnings("unused") // methods called by reflection
		private void forfeitGame() {
            if( !animating) {
                // A forfeit needs a running game; without one it logs, asserts and returns,
                // leaving the menu open.
                if (gameContext.game() == null) {
                	Log.tagD("PauseScreen", "Not allowing forfeit because there is no game.");
                	Asserts.CSAssert(false);
                	return;
                }
                String warning;
                if (gameContext.tournament() != null) {
                	warning = "You will lose this game and withdraw from the tournament.";
                } else {
                	warning = "You will lose this game.";
                }
                // The result comes back from the call itself, so the fade starts only after the
                // player picks OK; Cancel or any other result leaves the menu open.
                DialogView.DialogResult result = AnimationDialog.showDialog( saveGame, "Forfeit Game?", warning, "Give up?", "OK", "Cancel");
                if( result == DialogView.DialogResult.OK) {
                    fadeOutAnd(PauseMenuAction.FORFEIT_GAME);
                }
            }
        }

        @SuppressWarnings("unused") // methods called by reflection
		private void settings() {
            if( !animating ) {
                fadeOutAnd(PauseMenuAction.GOTO_SETTINGS);
            }
        }
    }
}
