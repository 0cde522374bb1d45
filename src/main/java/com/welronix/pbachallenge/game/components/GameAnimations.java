/*
 * Drives the alley's presentation of game state changes: the camera intro and game-over shots,
 * music and crowd sounds, and the rake and pinsetter sequence between rolls. As a controller
 * component it holds back some transitions while a camera animation or rake sequence is still
 * running, starts the matching animation in didTransition, and advances the controller itself when
 * a camera animation finishes or the rake sequence ends. Rake and setter actions live in one
 * ActionRunner that is attached to the alley view only while the state is active and unpaused.
 * skipAnimations sets a flag that lets the held-back rake transition through early.
 */
package com.welronix.pbachallenge.game.components;

import com.welronix.pbachallenge.game.Game;
import com.welronix.pbachallenge.game.GameController;
import com.welronix.pbachallenge.game.GameController.GameComponentAdapter;
import com.welronix.pbachallenge.game.GameController.GameControllerState;
import com.welronix.pbachallenge.game.HumanPlayer;
import com.welronix.pbachallenge.game.Location;
import com.welronix.pbachallenge.game.Pins;
import com.welronix.pbachallenge.object.CameraController;
import com.welronix.pbachallenge.object.CameraController.CameraAnimation;
import com.welronix.pbachallenge.object.CameraController.CameraAnimation.OnFinishDelegate;
import com.welronix.pbachallenge.object.PinModel;
import com.welronix.pbachallenge.physics.BowlingSimulation;
import com.welronix.pbachallenge.sounds.SoundManager;
import com.welronix.pbachallenge.sounds.SoundManager.CrossfadeStyle;
import com.welronix.pbachallenge.ui.focus.FocusLayer;
import com.welronix.pbachallenge.ui.focus.FocusManager;
import com.welronix.pbachallenge.ui.proshop.ProShop;
import com.welronix.pbachallenge.views.AlleyView;
import com.welronix.system.crashreport.Asserts;
import com.welronix.system.sound.SoundEffect;
import com.welronix.ui.Director;
import com.welronix.ui.Object3D;
import com.welronix.ui.action.Action;
import com.welronix.ui.action.ActionRunner;
import com.welronix.ui.action.CallFunctionAction;
import com.welronix.ui.action.CompositeAction;
import com.welronix.ui.action.DistortTimeAction;
import com.welronix.ui.action.Move3DAction;
import com.welronix.ui.action.WaitAction;
import com.welronix.util.Point3D;

public class GameAnimations extends GameComponentAdapter implements OnFinishDelegate
{
    /**
     * Holds every rake and setter action chain; detaching it from the view in setAnimationsPaused
     * is how those chains are paused.
     */
    protected ActionRunner animations;
    protected GameController controller;
    /**
     * True from lowerRakeAndSetter until removeRakeAndSetter; while set, shouldTransition refuses
     * ADVANCE_AFTER_BOWLING unless a skip was requested.
     */
    protected boolean rakeAnimationsInProgress;
    /**
     * Set when this component joins a controller already in SWEEP_PINS_INACTIVE, so the next
     * ADVANCE_AFTER_BOWLING still cancels the rake even though no sequence was started here.
     */
    private boolean loadedInSweepPins;
    /**
     * Set when joining in RAKE_ADDED_INACTIVE, so the next RAKE_ADDED lowers the rake whatever the
     * previous state; cleared once used.
     */
    private boolean loadedInRakeAdded;
    /**
     * Set by skipAnimations in BOWLING, RAKE_ADDED or SWEEP_PINS; cleared on entering SETUP or
     * when a transition is canceled.
     */
    private boolean skipRakeIfNecessary;
    /**
     * The state the current camera animation belongs to, or SWEEP_PINS once a sweep starts;
     * shouldTransition, skipAnimations and cameraFinishedAnimation only act on the animation when
     * this is NEW_GAME or GAME_OVER.
     */
    private GameControllerState stateForCameraAnimation;
    private CameraAnimation currentCameraAnimation;
    private CameraController camera;
    /**
     * Focus layer pushed on entering NEW_GAME and removed on leaving it.
     */
    private FocusLayer emptyLayer;
    
    public GameAnimations()
    {
        animations = new ActionRunner();
        animations.setFinishable(true);
    }

    /**
     * Waits for the alley to load before reading its camera controller, then remembers whether the
     * controller was already in one of the two inactive rake states.
     */
    @Override
    public void addedToController(GameController controller)
    {
        this.controller = controller;
        this.controller.getAlley().waitAlleyLoaded();
        this.camera = controller.getAlley().getAlleyView().getCameraController();
        if (controller.getState() == GameControllerState.SWEEP_PINS_INACTIVE)
        {
            loadedInSweepPins = true;
        }
        else if (controller.getState() == GameControllerState.RAKE_ADDED_INACTIVE)
        {
            loadedInRakeAdded = true;
        }
    }

    /**
     * Returns false only to hold back three moves: NEW_GAME to SETUP while the intro camera
     * animation is unfinished, any move to AFTER_GAME_OVER while the game-over animation is
     * unfinished, and any move to ADVANCE_AFTER_BOWLING while the rake sequence runs without a
     * skip. A null animation or one recorded for another state never blocks.
     */
    @Override
    public boolean shouldTransition(GameController controller, GameControllerState oldState, GameControllerState newState)
    {
        boolean result = false;
        
        if (oldState == GameControllerState.NEW_GAME && newState == GameControllerState.SETUP)
        {
            if (stateForCameraAnimation != GameControllerState.NEW_GAME || currentCameraAnimation == null || currentCameraAnimation.isFinished())
            {
                result = true;
            }
        }
        else if (newState == GameControllerState.AFTER_GAME_OVER)
        {
            if (stateForCameraAnimation != GameControllerState.GAME_OVER || currentCameraAnimation == null || currentCameraAnimation.isFinished())
            {
                result = true;
            }
        }
        else if (newState == GameControllerState.ADVANCE_AFTER_BOWLING)
        {
            if (!rakeAnimationsInProgress || skipRakeIfNecessary)
            {
                result = true;
            }
        }
        else
        {
            result = true;
        }
        
        return result;
    }

    @Override
    public void didTransition(GameController controller, GameControllerState oldState, GameControllerState newState)
    {
        controller.getAlley().getAlleyView().waitAlleyLoaded();
        
        // Rake and setter
        if (oldState.isInactive() && !newState.isInactive() && newState != GameControllerState.DISPOSED)
        {
            SoundManager.setMusic(controller.getGame().getLocation().getAmbientMusic(), CrossfadeStyle.CROSS_FADE);
            controller.getAlley().getAlleyView().setRakeAndSetterHidden(false);
        }
        else if (!oldState.isInactive() && (newState.isInactive() || newState == GameControllerState.DISPOSED))
        {
            controller.getAlley().getAlleyView().setRakeAndSetterHidden(true);
        }
        
        // Runs before the state switch so actions queued below start on an attached runner when
        // the new state is active.
        setAnimationsPaused(newState.isInactive() || newState.isPaused() || newState == GameControllerState.DISPOSED);
        
        setupCameraAnimation();
        
        switch (newState)
        {
        case NEW_GAME:
            resetPins();
            // While in NEW_GAME an empty focus layer sits on top and the pro shop open/close
            // handler is off the key window; both are restored after the switch once NEW_GAME is
            // left.
            emptyLayer = FocusManager.getSharedManager().pushLayer();
            Director.getKeyWindow().removeEventHandler(ProShop.OPEN_CLOSE_HANDLER);
            break;
        case SETUP:
            skipRakeIfNecessary = false;
            break;
        case RAKE_ADDED:
            // Lowers the rake only after a roll or when loaded straight into RAKE_ADDED; the load
            // flag is cleared so it applies a single time.
            if (oldState == GameControllerState.BOWLING || loadedInRakeAdded)
            {
                loadedInRakeAdded = false;
                lowerRakeAndSetter();
            }
            break;
        case SWEEP_PINS:
            if (oldState == GameControllerState.PINS_COUNTED)
            {
                runRakeAndSetter();
                // Overwriting the recorded state means a late finish callback from the earlier
                // camera animation no longer changes state, and skipAnimations no longer skips
                // that animation.
                stateForCameraAnimation = GameControllerState.SWEEP_PINS;
            }
            break;
        case ADVANCE_AFTER_BOWLING:
            // Either a skipped sequence is still running, or the component was loaded mid-sweep
            // with no sequence of its own; both need the rake and pins put right at once.
            if (rakeAnimationsInProgress || loadedInSweepPins)
            {
                cancelRakeAndSetter();
            }
            break;
        case GAME_OVER:
            SoundManager.setMusic("musicEndLoop.ogg", CrossfadeStyle.NONE);
            if (controller.getRules().getGameOverCrowdIsHappy())
            {
                SoundManager.playSoundEffect("crowd_yay.ogg");
            }
            else
            {
                SoundManager.playSoundEffect("crowd_sad.ogg");
            }
            break;
        case DISPOSED:
            controller.getAlley().getAlleyView().removeRakeAndSetter();
            break;
        default:
            break;
        }
        
        // Runs for every transition out of NEW_GAME, after the switch has handled the new state.
        if (oldState == GameControllerState.NEW_GAME)
        {
            FocusManager.getSharedManager().removeLayer(emptyLayer);
            Director.getKeyWindow().addEventHandler(ProShop.OPEN_CLOSE_HANDLER);
            emptyLayer = null;
        }
    }
    
    @Override
    public void canceledTransition(GameController controller, GameControllerState oldState, GameControllerState newState)
    {
        // Without this, a skip requested before a canceled transition would still let a later
        // ADVANCE_AFTER_BOWLING through while the rake runs.
        skipRakeIfNecessary = false;
    }
    
    private void setAnimationsPaused(boolean paused)
    {
        if (paused)
        {
            animations.removeFromNode();
        }
        else
        {
            animations.addToNode(controller.getAlley().getAlleyView());
        }
    }

    /**
     * Skips the camera animation only for the intro or game-over. During a roll or rake the skip
     * flag makes shouldTransition accept ADVANCE_AFTER_BOWLING; in SWEEP_PINS that move is
     * requested at once, and didTransition then cancels the rake. In BOWLING or RAKE_ADDED the
     * flag waits for the later advance.
     */
    @Override
    public void skipAnimations(GameController controller)
    {
        if (stateForCameraAnimation == GameControllerState.NEW_GAME || stateForCameraAnimation == GameControllerState.GAME_OVER)
        {
            currentCameraAnimation.skipAnimation();
        }
        
        GameControllerState state = controller.getState();
        if (state == GameControllerState.BOWLING || state == GameControllerState.RAKE_ADDED || state == GameControllerState.SWEEP_PINS)
        {
            skipRakeIfNecessary = true;
            
            if (state == GameControllerState.SWEEP_PINS)
            {
                controller.setState(GameControllerState.ADVANCE_AFTER_BOWLING);
            }
        }
    }

    @Override
    public void cameraFinishedAnimation(CameraAnimation animation)
    {
        // Callbacks from an animation that has since been replaced are ignored, as is any callback
        // after disposal.
        if (animation == currentCameraAnimation)
        {
            if (controller.getState() != GameControllerState.DISPOSED)
            {
                if (stateForCameraAnimation == GameControllerState.NEW_GAME)
                {
                    controller.setState(GameControllerState.SETUP);
                }
                if (stateForCameraAnimation == GameControllerState.GAME_OVER)
                {
                    controller.setState(GameControllerState.AFTER_GAME_OVER);
                }
            }
        }
    }
    
    /**
     * If the recorded state equals the current one the existing animation is handed back to the
     * camera again; otherwise a new one is built for NEW_GAME or GAME_OVER, and all other states
     * leave the current animation and its recorded state untouched.
     */
    private void setupCameraAnimation()
    {
        if (stateForCameraAnimation == controller.getState())
        {
            camera.setCurrentAnimation(currentCameraAnimation);
        }
        else
        {
            GameControllerState state = controller.getState();
            switch (state) {
                case NEW_GAME: {
                    Game game = controller.getGame();
                    Asserts.CSAssert(game != null, "game is null");
                    Location location = game.getLocation();
                    // The intro path depends on the location and on whether the current player is
                    // a HumanPlayer.
                    setCurrentCameraAnimation(camera.createMenuToGameAnimationForLocation(location, game.getCurrentPlayer() instanceof HumanPlayer));
                    currentCameraAnimation.setOnFinishDelegate(this);
                    break;
                }
                case GAME_OVER: {
                    Game game = controller.getGame();
                    Asserts.CSAssert(game != null, "game is null");
                    Location location = game.getLocation();
                    setCurrentCameraAnimation(camera.createGameOverCameraAnimation(location));
                    currentCameraAnimation.setOnFinishDelegate(this);
                    break;
                }
                default: {
                }
            }
        }
    }
    
    public void setCurrentCameraAnimation(CameraAnimation animation)
    {
        // Records the controller's next state, not its current one, as the owner of this
        // animation; every later comparison uses this value.
        stateForCameraAnimation = controller.getNextState();
        currentCameraAnimation = animation;
        camera.setCurrentAnimation(currentCameraAnimation);
    }
    
    public CameraAnimation getCurrentCameraAnimation()
    {
        return this.currentCameraAnimation;
    }
    
    // ===========================================================================================
    // Rake animations
    // ===========================================================================================

    private static final float RAKE_UP_Y = 0.6529832f;
    /**
     * The rake's raise and lower take the same time; distances and times here feed Move3DAction
     * and WaitAction directly.
     */
    private static final float RAKE_LIFT_TIME = 1.3333334f;
    private static final float RAKE_DOWN_TIME = 1.3333334f;
    private static final float SETTER_LIFT_TIME = 0.73333335f;
    private static final float SETTER_DOWN_TIME = 1;
    private static final float RAKE_LOWER_DELAY = 2;
    private static final float PIN_SENSE_TIME = 0.33333334f;
    /**
     * The setter rests at PIN_SETTER_SENSE_Y while sensing and putting pins back, and goes lower
     * to PIN_SETTER_RESET_Y when setting a fresh rack.
     */
    private static final float PIN_SETTER_SENSE_Y = 0.2716022f;
    private static final float PIN_SETTER_REPLACE_TIME = 0.8f;
    private static final float PIN_SETTER_RESET_Y = 0.0f;
    private static final float PIN_SETTER_RAISE_TIME = 1f;
    
    /**
     * After a 0.6666666 wait the rake and setter are added to the alley; the rake then moves down
     * from RAKE_UP_Y to 0 at z -17.83 while, in a parallel branch, the setter waits 1.0 and eases
     * down to the sensing height.
     */
    protected void lowerRakeAndSetter()
    {
        rakeAnimationsInProgress = true;
        
        AlleyView alley = controller.getAlley().getAlleyView();
        Object3D rake = alley.getRake();
        Object3D setter = alley.getSetter();
        
        Action addRakeAndSetter = new WaitAction(0.6666666f).thenRun(alley, "addRakeAndSetter").then(new Move3DAction(rake, RAKE_DOWN_TIME,
                0, RAKE_UP_Y, -17.83f, 0, 0, -17.83f).and(new WaitAction(1.0f).then(
                        DistortTimeAction.easeInEaseOut(new Move3DAction(setter, SETTER_DOWN_TIME, 0, 0.5881878f,
                        AlleyView.PIN_SETTER_Z, 0, PIN_SETTER_SENSE_Y, AlleyView.PIN_SETTER_Z)))));
        
        animations.addAction(addRakeAndSetter);
    }
    
    protected void runRakeAndSetter()
    {
        // Bit set of pins to keep standing, read per index with Pins.getPin; zero means a full new
        // rack.
        int pinsToSave = controller.getRules().getPinsToSave();
        
        // Three parallel branches: the pinsetter sound, the setter lifting any kept pins, and
        // after PIN_SENSE_TIME the physics sweep followed by RAKE_LOWER_DELAY and then either
        // putting kept pins back or resetting the rack.
        animations.addAction(new CallFunctionAction(new Runnable() {
            public void run()
            {
                // Checked when the action runs rather than when it is queued, so no sound plays if
                // the state has already moved on.
                if (controller.getState() == GameControllerState.SWEEP_PINS)
                {
                    controller.getSounds().getSounds().playSound(SoundEffect.getSoundEffectNamed("pinsetter.ogg"));
                }
            }
            
        }).and(createPinSetterUpFromSenseAction(pinsToSave)).and(new WaitAction(PIN_SENSE_TIME).thenRun(this, "beginRakeSweep").thenWait(RAKE_LOWER_DELAY).then((pinsToSave != 0) ? createPinSetterPutBackPinsAction(pinsToSave) : createPinSetterResetPinsAction())));
    }
    
    /**
     * Copies the animated rake's motion state into the physics rake so the simulated sweep starts
     * exactly where the model is.
     */
    protected void beginRakeSweep()
    {
        AlleyView alley = controller.getAlley().getAlleyView();
        
        BowlingSimulation simulation = controller.getSimulation().getSimulation();
        simulation.getRake().setMotionState(alley.getRake().getMotionState());
        simulation.doRakeSweep();
    }
    
    /**
     * Scratch points shared by every instance and reused on each pin, to avoid allocating per
     * move.
     */
    private static Point3D tempPoint1 = new Point3D();
    private static Point3D tempPoint2 = new Point3D();
    
    /**
     * With no pins the result is just the setter rising from sensing height to its top height.
     * Otherwise each selected pin moves from its current world position to its rack centre raised
     * by 0.3165856, in step with the setter; for example three kept pins give an array of four
     * actions. Ease-out is applied to the whole group.
     */
    protected Action createPinSetterUpFromSenseAction(int pinsToInclude)
    {
        AlleyView view = controller.getAlley().getAlleyView();
        Object3D setter = view.getSetter();
        
        Action moveActions = new Move3DAction(setter, PIN_SETTER_RAISE_TIME, 0, PIN_SETTER_SENSE_Y, AlleyView.PIN_SETTER_Z, 0, 0.5881878f, AlleyView.PIN_SETTER_Z);
        
        if (pinsToInclude != 0)
        {
            int count = Pins.countPins(pinsToInclude);
            
            int actionIndex;
            // Sized from Pins.countPins, so it holds the setter move plus exactly one slot per pin
            // the loop below selects.
            Action[] actions = new Action[count + 1];

            actions[0] = moveActions;
            actionIndex = 1;
            for (int i = 0; i < 10; i++)
            {
                if (Pins.getPin(pinsToInclude, i))
                {
                    Point3D p = tempPoint1.set(Pins.getPinCenter(i));
                    PinModel pin = view.getPin(i);
                    Point3D ap = pin.getWorldPosition(tempPoint2);
                    p.y += 0.3165856f;
                    actions[actionIndex++] = new Move3DAction(pin, PIN_SETTER_RAISE_TIME,
                            ap,
                            p);
                }
            }
            moveActions = new CompositeAction(actions);
        }
        
        return DistortTimeAction.easeOut(moveActions);
    }
    
    /**
     * Mirror of the lift: the setter eases from its top height to sensing height while each kept
     * pin drops from the same raised point to its rack centre, so pins land where the lift left
     * them. After a 0.1 pause the setter and rake lift starting from sensing height. Only called
     * with a non-zero pin set.
     */
    protected Action createPinSetterPutBackPinsAction(int pinsToPutBack)
    {
        AlleyView view = controller.getAlley().getAlleyView();
        Object3D setter = view.getSetter();
        
        Action moveActions = new Move3DAction(setter, PIN_SETTER_REPLACE_TIME, 
                0, 0.5881878f, AlleyView.PIN_SETTER_Z,
                0, PIN_SETTER_SENSE_Y, AlleyView.PIN_SETTER_Z);
        
        int count = Pins.countPins(pinsToPutBack);
        int actionIndex;
        
        Action[] actions = new Action[count + 1];
        actions[0] = moveActions;
        actionIndex = 1;
        for (int i = 0; i < 10; i++)
        {
            if (Pins.getPin(pinsToPutBack, i))
            {
                Point3D p = tempPoint1.set(Pins.getPinCenter(i));
                Point3D pUp = tempPoint2.set(p);
                pUp.y += 0.3165856f;
                actions[actionIndex++] = new Move3DAction(view.getPin(i), PIN_SETTER_REPLACE_TIME,
                        pUp,
                        p);
            }
        }
        
        moveActions = new CompositeAction(actions);
        
        Action setDown = DistortTimeAction.easeOut(moveActions);
        
        return setDown.thenWait(0.1f).then(createLiftSetterAndRakeAction(PIN_SETTER_SENSE_Y));
    }
    
    /**
     * Used when no pins are kept: the setter drops to the lower reset height, pauses 0.1, rebuilds
     * the pins through resetPins, then lifts starting from that same height.
     */
    protected Action createPinSetterResetPinsAction()
    {
        AlleyView view = controller.getAlley().getAlleyView();
        Object3D setter = view.getSetter();
        
        return new Move3DAction(setter, PIN_SETTER_REPLACE_TIME, 
                0, 0.5881878f, AlleyView.PIN_SETTER_Z, 
                0, PIN_SETTER_RESET_Y, AlleyView.PIN_SETTER_Z).thenWait(0.1f).thenRun(this, "resetPins").then(createLiftSetterAndRakeAction(PIN_SETTER_RESET_Y));
    }
    
    /**
     * Lifts the rake from 0 to RAKE_UP_Y alongside the setter rising from pinSetterY to its top
     * height, then removes both. pinSetterY must match where the setter was left, or it would jump
     * at the start of the move.
     */
    protected Action createLiftSetterAndRakeAction(float pinSetterY)
    {
        AlleyView view = controller.getAlley().getAlleyView();
        Object3D rake = view.getRake();
        Object3D setter = view.getSetter();
        
        return DistortTimeAction.easeOut(new Move3DAction(rake, RAKE_LIFT_TIME, 
                0, 0, -17.83f, 0, RAKE_UP_Y, -17.83f)).
                and(DistortTimeAction.easeInEaseOut(new Move3DAction(setter, SETTER_LIFT_TIME,
                        0, pinSetterY, AlleyView.PIN_SETTER_Z,
                        0, 0.5881878f, AlleyView.PIN_SETTER_Z))).
                thenRun(this, "removeRakeAndSetter");
    }
    
    /**
     * Detaches whichever models exist and then advances the game.
     */
    protected void removeRakeAndSetter()
    {
        AlleyView view = controller.getAlley().getAlleyView();
        Object3D rake = view.getRake();
        Object3D setter = view.getSetter();
        
        if (rake != null)
        {
            rake.removeFromParent();
        }
        if (setter != null)
        {
            setter.removeFromParent();
        }
        
        // Cleared before setState, since shouldTransition refuses ADVANCE_AFTER_BOWLING while this
        // is true and no skip is set.
        rakeAnimationsInProgress = false;
        // When called from cancelRakeAndSetter the controller is already entering
        // ADVANCE_AFTER_BOWLING, so no second request is made.
        if (controller.getState() != GameControllerState.ADVANCE_AFTER_BOWLING)
        {
            controller.setState(GameControllerState.ADVANCE_AFTER_BOWLING);
        }
    }

    /**
     * Finishes the running actions up to their next break point, removes the physics rake,
     * rebuilds pins when none are kept, and removes the models. This replaces the rest of the
     * normal sequence on a skip or a mid-sweep load.
     */
    protected void cancelRakeAndSetter()
    {
        loadedInSweepPins = false;
        
        animations.finishToNextBreakPoint();
        controller.getSimulation().getSimulation().removeRake();
        resetPins();
        removeRakeAndSetter();
    }
    
    /**
     * Only acts when no pins are kept. The view's pins are rebuilt, then each pin in the reset set
     * is matched to its physics pin's pose and made visible; pins outside the set keep whatever
     * state setupPins left.
     */
    protected void resetPins()
    {
        if (controller.getRules().getPinsToSave() == 0)
        {
            int pinsToReset = controller.getRules().getPinsToReset();
            AlleyView view = controller.getAlley().getAlleyView();
            
            view.setupPins();
            
            BowlingSimulation simulation = controller.getSimulation().getSimulation();
            for (int i = 0; i < 10; i++)
            {
                if (Pins.getPin(pinsToReset, i))
                {
                    PinModel pin = view.getPin(i);
                    pin.updateFromPhysics(simulation.getBowlingPin(i));
                    pin.setVisible(true);
                }
            }
        }
    }
}
