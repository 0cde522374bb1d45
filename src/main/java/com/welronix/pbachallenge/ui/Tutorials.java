/*
 * Shows one-time tutorial overlays and records in shared preferences which of them the player has
 * already seen. Each Message value supplies a title, the animation sequence names of its screens
 * and the preference key holding its seen flag; display() checks that flag, sets it before
 * showing, and adds a TutorialView to the key window. The view steps through the screens by
 * editing the shared tutorial animation and gives itself its own focus layer. While attached it is
 * counted in a static counter that shouldTransition reads to hold the game in setup. The
 * interactive controls tutorial keeps separate flags, one per bowl and hook method value.
 */
package com.welronix.pbachallenge.ui;

import com.welronix.pbachallenge.MainApplication;
import com.welronix.pbachallenge.game.GameController;
import com.welronix.pbachallenge.ui.focus.FocusLayer;
import com.welronix.pbachallenge.ui.focus.FocusManager;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.pbachallenge.util.AnimationUtils;
import com.welronix.system.Preferences;
import com.welronix.system.analytics.Analytics;
import com.welronix.ui.Director;
import com.welronix.ui.View;
import com.welronix.ui.Window;
import com.welronix.ui.animation.Animation;
import com.welronix.ui.animation.AnimationSequence;
import com.welronix.ui.animation.AnimationView;
import com.welronix.ui.control.AnimationButton;
import com.welronix.ui.event.KeyEvent;

public class Tutorials extends GameController.GameComponentAdapter {

    /**
     * Number of TutorialViews currently attached to a window; raised and lowered in
     * didMoveFromWindow and shared by all instances.
     */
    private static int tutorialsDisplayed = 0;
    /**
     * Loaded once by getAnimation and shared, so setupScreen's property edits affect every
     * tutorial view.
     */
    private static Animation animation;

    public enum Message {
      /**
       * On TV the seen flag depends on whether a controller is present; otherwise it is tracked
       * separately for the current bowl method value and the current hook method value.
       */
      CONTROLS("CONTROLS", "controls1", "controls2", "controls3") {
        @Override
        public boolean needsDisplay() {
          if(MainApplication.getMainApplication().isTVVariant()) {
            // Side effect: getDisplayedPreferenceKey and getSequences read this field on TV, so
            // needsDisplay must run before them, as display() does.
            displayForController = MainApplication.getMainApplication().isControllerPresent();
            return super.needsDisplay();
          } else {
            Preferences prefs = Preferences.getSharedPreferences();
            int controlsBowlMethod = prefs.getInt("controlsBowlMethod");
            int controlsHookMethod = prefs.getInt("controlsHookMethod");

            boolean oldShown = prefs.getBoolean(getDisplayedPreferenceKey());

            // The generic flag only stands in for method 0. Example: bowl method 0 with the
            // generic flag set counts as seen, but bowl method 1 needs its own key.
            boolean displayedWithCurrentBowlMethod = prefs.getBoolean( getDisplayedPreferenceKey("controlsBowlMethod", controlsBowlMethod) ) || (oldShown && controlsBowlMethod == 0);
            boolean displayedWithCurrentHookMethod = prefs.getBoolean( getDisplayedPreferenceKey("controlsHookMethod", controlsHookMethod) ) || (oldShown && controlsHookMethod == 0);

            // Shows again if either the bowl or the hook method has changed to a value not yet
            // seen.
            return !displayedWithCurrentBowlMethod || !displayedWithCurrentHookMethod;
          }
        }

        @Override
        public void setDisplayed(boolean displayed) {
          if(MainApplication.getMainApplication().isTVVariant()) {
            super.setDisplayed(displayed);
          } else {
            Preferences prefs = Preferences.getSharedPreferences();
            int controlsBowlMethod = prefs.getInt("controlsBowlMethod");
            int controlsHookMethod = prefs.getInt("controlsHookMethod");

            // Only the keys for the current method values are written; keys for other values keep
            // their state.
            prefs.set( getDisplayedPreferenceKey("controlsBowlMethod", controlsBowlMethod), displayed );
            prefs.set( getDisplayedPreferenceKey("controlsHookMethod", controlsHookMethod), displayed );
            // Setting false also clears the generic flag, so the method-0 fallback in needsDisplay
            // stops applying.
            if(!displayed) {
              prefs.set(getDisplayedPreferenceKey(), displayed);
            }
          }
        }

        @Override
        String getDisplayedPreferenceKey() {
          if(MainApplication.getMainApplication().isTVVariant()) {
            return displayForController ? "PBATutorials:displayed:controller" : "PBATutorials:displayed:remote";
          } else {
            return super.getDisplayedPreferenceKey();
          }
        }

        // Example: ("controlsBowlMethod", 1) gives "PBTutorials:displayed:controlsBowlMethod:1".
        private String getDisplayedPreferenceKey(String controlOption, int value) {
          return "PBTutorials:displayed:" + controlOption + ":" + value;
        }

        private boolean displayForController;
        private String[] remoteSequences = { "remote1", "remote2", "remote3", "remote4" };
        private String[] controllerSequences = { "controller1", "controller2", "controller3" };

        @Override
        public String[] getSequences() {
          if(MainApplication.getMainApplication().isTVVariant()) {
            return displayForController ? controllerSequences : remoteSequences;
          } else {
            Preferences prefs = Preferences.getSharedPreferences();
            int controlsBowlMethod = prefs.getInt("controlsBowlMethod");
            int controlsHookMethod = prefs.getInt("controlsHookMethod");

            // Rewrites the enum's own array in place: method 0 picks the base screen, and any
            // other value picks the "a" variant, e.g. hook method 2 gives "controls3a".
            sequences[1] = controlsBowlMethod == 0 ? "controls2" : "controls2a";
            sequences[2] = controlsHookMethod == 0 ? "controls3" : "controls3a";
            return sequences;
          }
        }
      },
      BOWLING_BALLS("BOWLING BALLS", "bowlingBalls1"),
      SPECIAL_BALLS("SPECIAL BALLS", "bowlingBalls2"),
      LIGHTNING_BALL("LIGHTNING BALL", "lightning"),
      SPLIT_BALL("SPLIT BALL", "split") {

        @Override
        public String[] getSequences() {
          // Builds a new one-element array on each call instead of using the stored one.
          return new String[] { MainApplication.getMainApplication().isTVVariant() ? "splitController" : "split" };
        }
      },
      BOMB_BALL("BOMB BALL", "bomb"),
      FAVORITES("FAVORITES", "favorites"),
      SCORE_SHEET("TROPHY ROOM", "scoreSheet"),
      QUICKPLAY_UNLOCK("PRACTICE", "quickplayUnlock"),
      QUICKPLAY_MENU("PRACTICE", "quickplayMenu"),
      ENERGY("ENERGY", "energy")
      ;
      
      private String title;
      /**
       * Package-visible so CONTROLS can rewrite entries for the current control methods.
       */
      String sequences[];
      
      private Message(String title, String ...sequences) {
        this.title = title;
        this.sequences = sequences;
      }

      /**
       * A tutorial needs display until its flag is stored as true.
       */
      public boolean needsDisplay() {
        return !Preferences.getSharedPreferences().getBoolean(getDisplayedPreferenceKey());
      }
      
      String getDisplayedPreferenceKey() {
        return "PBTutorials:displayed:" + name();
      }
      
      public void setDisplayed(boolean displayed) {
        Preferences.getSharedPreferences().set(getDisplayedPreferenceKey(), displayed);
      }
      
      public String[] getSequences() {
        return sequences;
      }
    }

    /**
     * The hook side counts as seen when hook method is 1, and the result is always false on TV.
     * Example: bowl 1, hook 1 needs display only if the "interactive:bowl:1" key is false.
     */
    public static boolean getInteractiveControlsNeedsDisplay() {
      Preferences prefs = Preferences.getSharedPreferences();

      int controlsBowlMethod = prefs.getInt("controlsBowlMethod");
      int controlsHookMethod = prefs.getInt("controlsHookMethod");
      boolean oldShown = prefs.getBoolean("PBTutorials:displayed:interactive");
      
      boolean displayedWithCurrentBowlMethod = prefs.getBoolean( "PBTutorials:displayed:interactive:bowl:"+controlsBowlMethod) || (oldShown && controlsBowlMethod == 0);
      boolean displayedWithCurrentHookMethod = prefs.getBoolean( "PBTutorials:displayed:interactive:hook:"+controlsHookMethod) || (oldShown && controlsHookMethod == 0)|| (controlsHookMethod == 1);

      return !(displayedWithCurrentBowlMethod && displayedWithCurrentHookMethod) &&
          !MainApplication.getMainApplication().isTVVariant();
    }

    /**
     * The legacy flag is only cleared, never set; hook method 1 writes no key, matching the check
     * above that treats it as already seen.
     */
    public static void setInteractiveControlsDisplayed(boolean displayed) {

      Preferences prefs = Preferences.getSharedPreferences();
      int controlsBowlMethod = prefs.getInt("controlsBowlMethod");
      int controlsHookMethod = prefs.getInt("controlsHookMethod");

      if (!displayed) {
        prefs.set("PBTutorials:displayed:interactive", displayed);
      }

      prefs.set("PBTutorials:displayed:interactive:bowl:"+controlsBowlMethod, displayed);
      if (controlsHookMethod != 1) {
        prefs.set("PBTutorials:displayed:interactive:hook:"+controlsHookMethod, displayed);
      }
    }

    /**
     * setDisplayed(false) clears only the current method values, so the loop and the last line
     * also clear bowl methods 0 and 1 and hook method 0 whatever is selected.
     */
    public static void resetTutorials() {
      for(Message m: Message.values()) {
        m.setDisplayed(false);
      }
      setInteractiveControlsDisplayed(false);
      
      Preferences prefs = Preferences.getSharedPreferences();
      // Clear the interactive flags for every bowl method as well
      for (int i = 0; i < 2; ++i) {
        prefs.set("PBTutorials:displayed:interactive:bowl:"+i, false);
      }
      prefs.set("PBTutorials:displayed:interactive:hook:0", false);
    }
    
    public static void display(SaveGame game, Message tutorial, boolean makeModal) {
      if(tutorial.needsDisplay()) {
        // Marked seen before the view exists, so a repeated call does not stack a second copy.
        tutorial.setDisplayed(true);
        TutorialView view = new TutorialView(game, tutorial);
        Director.getKeyWindow().addSubview(view);
        if(makeModal) {
          view.modal = true;
          // The matching stop is in didMoveFromWindow, which runs only when the modal flag was
          // set.
          Director.startRunningModalInputHandler();
        }
      }
    }
    
    public static Animation getAnimation() {
    	if(animation == null) {
    		animation = Animation.load("tutorials.animation", true);
        // On TV the controller layout takes over the "tutorialMaster" name, so setupScreen uses
        // one sequence name on every device.
        if (MainApplication.getMainApplication().isTVVariant()) {
          animation.removeSequence(animation.getSequence("tutorialMaster"));
          animation.renameSequence(animation.getSequence("tutorialMasterController"), "tutorialMaster");
        }
    	}
    	return animation;
    }
    
    private static class TutorialView extends View {
    	private int screenIndex = 0;
    	private final SaveGame saveGame;
    	private Message message;
    	private AnimationView animationView;
    	private TutorialAnimationDelegate delegate;
      private FocusLayer myLayer;
      private boolean modal;
    	
    	public TutorialView(SaveGame game, Message m) {
    		saveGame = game;
    		// Makes sure the static animation is loaded before the field is used below.
    		Tutorials.getAnimation();
    		message = m;
    		setSize(Director.screenSize);
    		animationView = new AnimationView();
    		delegate = new TutorialAnimationDelegate();
    		animationView.setDelegate(delegate);
    		addSubview(animationView);
    		setupScreen(0);
        // Bracketing setSequence with push and pop collects the focus items created by the intro
        // sequence into a separate layer, kept in myLayer and pushed again when the view is
        // attached.
        FocusManager.getSharedManager().pushLayer();
        animationView.setSequence(animation.getSequence("tutorialsIn"));
        myLayer = FocusManager.getSharedManager().popLayer();
    		// Centers the animation view: half of the space left over on each axis.
    		animationView.setPosition((int) ((Director.screenSize.width - animationView.getWidth()) * 0.5f), 
           (int) ((Director.screenSize.height - animationView.getHeight()) * 0.5f));
    	}
    	
    	private void setupScreen(int screenIndex) {
    	  AnimationUtils.setProperty(Tutorials.getAnimation(), "tutorialMaster", "tutorialSequence",
    	      AnimationSequence.Property.SEQUENCE_NAME, message.getSequences()[screenIndex]);
    	  // The last screen gets a dismiss button. Example: three sequences, index 2 gives 2 + 1
    	  // == 3, so "buttonDismiss".
    	  AnimationUtils.setProperty(Tutorials.getAnimation(), "tutorialMaster", "tutorialButton",
    	      AnimationSequence.Property.SEQUENCE_NAME, (screenIndex + 1) == message.getSequences().length ? "buttonDismiss" : "buttonNext");
    	  AnimationUtils.setProperty(Tutorials.getAnimation(), "tutorialMaster", "tutorialTitle", 
    	      AnimationSequence.Property.TEXT, message.title);
    	}

        @Override
        public void didMoveFromWindow(Window fromWindow) {
          // Newly attached: count it, receive key events, restore its focus layer and move key
          // focus to it; the detach branch undoes each step.
          if(fromWindow == null && getWindow() != null) {
            tutorialsDisplayed ++;
            getWindow().setSendKeyEvents(this, true);
            FocusManager.getSharedManager().pushLayer(myLayer);
            FocusManager.getSharedManager().getDisplayer().setNextKeyView(this);
          } else if(fromWindow != null && getWindow() == null) {
            tutorialsDisplayed --;
            saveGame.gameScene.resetKeyView();
            FocusManager.getSharedManager().removeLayer(myLayer);
            if(modal) {
              Director.stopRunningModalInputHandler();
            }
          }
        }
        
        @Override
        public boolean escapePressed(KeyEvent event) {
          // Escape only closes from the last screen, but the key is always consumed.
          if(screenIndex + 1 == message.getSequences().length) {
            delegate.dismiss(null);
          }
          return true;
        }

        private class TutorialAnimationDelegate extends AnimationDelegate {
    		
    		@Override
    		public void didFinishSequence(AnimationView animationView, AnimationSequence sequence) {
    			if(sequence.getName().equals("tutorialsOut")) {
    				// Removal happens once the out animation ends, which triggers the detach
    				// cleanup in didMoveFromWindow.
    				removeFromParent();
    			}    			
    		}
    		
    		private void next(AnimationButton sender) {
          // Ignore presses on a button whose container is (nearly) invisible
          if(sender == null || sender.getSuperview() == null || !(sender.getSuperview().getOpacity() < 0.1f)) {
            screenIndex++;
            // Moving past the last screen plays the out animation instead of another screen.
            if(screenIndex >= message.getSequences().length) {
              animationView.setSequence(animation.getSequence("tutorialsOut"));
            } else {
              setupScreen(screenIndex);
            }
          }
    		}

    		private void dismiss(AnimationButton sender) {
    			// Logs once the controls tutorial is seen while the special balls tutorial is
    			// still unseen.
    			if (!Tutorials.Message.CONTROLS.needsDisplay() && Tutorials.Message.SPECIAL_BALLS.needsDisplay()) {
    				Analytics.logEvent("Controls tutorial finished");
    			}
    			next(sender);
    		}
    	}
    }
    
    /**
     * Only the SETUP to BOWLING change is blocked, and only while at least one tutorial view is
     * attached.
     */
    @Override
    public boolean shouldTransition(GameController controller,
        GameController.GameControllerState oldState, GameController.GameControllerState newState) {
        // We don't allow the user to proceed from setup to bowling until any pending tutorials are finished
      return tutorialsDisplayed == 0 || oldState != GameController.GameControllerState.SETUP || newState != GameController.GameControllerState.BOWLING;
    }

}
