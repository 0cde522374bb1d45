/*
 * Runs a key-driven ball roll as a chain of phases: sliding the ball across the lane, setting
 * power and aim, then stopping an accuracy meter that decides how much random error is added
 * before the roll. Each phase has its own Handler in an enum map, and keyEvent sends every key
 * event to the current phase's handler, except button A and, while positioning, up/down. setPhase
 * deactivates the old handler before activating the new one, so each handler adds and removes its
 * own on-screen pieces. The Handler base class turns a held direction key into a repeating,
 * accelerating callback on the main thread, tracked per key code. power and angle are shared by
 * the aim arrow and the roll, and they are restored after each roll.
 */
package com.welronix.pbachallenge.views;

import android.os.SystemClock;
import android.util.SparseArray;
import android.util.SparseBooleanArray;

import com.welronix.pbachallenge.object.PowerAndAimArrow;
import com.welronix.pbachallenge.ui.SpinButtons;
import com.welronix.pbachallenge.ui.focus.FocusDisplayer;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.pbachallenge.util.JoystickUtils;
import com.welronix.ui.Director;
import com.welronix.ui.Window;
import com.welronix.ui.event.JoystickEvent;
import com.welronix.ui.event.KeyEvent;
import com.welronix.util.AnchorAlignment;
import com.welronix.util.Random;

import java.util.EnumMap;

public class MultistepBallRollView extends NonTouchScreenBallRollView {
    /**
     * Hold time before repeats start, and also the unit of the acceleration factor: a key held for
     * 1000 ms gives 1000 / 200 = 5.
     */
    private static final int REPEAT_DELAY_MILLIS = 200;

    /**
     * Phases in the order the player steps through them; NONE uses the plain Handler, whose
     * repeatPress returns false, so no key is handled.
     */
    private enum Phase {
        NONE,
        SET_POSITION,
        SET_POWER_AND_ANGLE,
        SET_ACCURACY,
    }

    private Phase phase = Phase.NONE;
    private EnumMap<Phase, Handler> handlers = new EnumMap<MultistepBallRollView.Phase, Handler>(Phase.class);
    /**
     * Kept within ±0.07853982 by adjustAngle and by the accuracy perturbation.
     */
    private float angle = 0;
    /**
     * Kept within 0..1 by adjustPower; starts each view at 0.8.
     */
    private float power = 0.8f;
    private PowerAndAimArrow powerAndAimArrow;

    public MultistepBallRollView(SaveGame saveGame, AlleyView alleyView) {
        super(saveGame, alleyView);

        handlers.put(Phase.NONE, new Handler());
        handlers.put(Phase.SET_POSITION, new Handler() {
            @Override
            public boolean repeatPress(KeyEvent event, float accelerationAmount) {
                boolean handled = true;
                switch (FocusDisplayer.NavigationType.fromKeyCode(event.getKeyCode())) {
                    case LEFT:
                        // A single press passes 1, which moveBall turns into 0.5% of the lane
                        // width.
                        moveBall(-accelerationAmount);
                        break;
                    case RIGHT:
                        moveBall(accelerationAmount);
                        break;
                    // CONFIRM is not a repeating key (see shouldRepeat), so it fires once per key
                    // down.
                    case CONFIRM:
                        setPhase(Phase.SET_POWER_AND_ANGLE);
                        break;
                    default:
                        // The base repeatPress returns false, so keys not listed here are reported
                        // as unhandled.
                        handled = super.repeatPress(event, accelerationAmount);
                }
                return handled;
            }
            
            @Override
            public void setActive(boolean newActive) {
                if (newActive) {
                    // The arrows are added on every activation, but on deactivation they are only
                    // hidden, not removed.
                    arrowsView.showArrows();
                    addSubview(arrowsView);
                } else {
                    arrowsView.hideArrows();
                }
                super.setActive(newActive);
            }
        });
        handlers.put(Phase.SET_POWER_AND_ANGLE, new Handler() {
            @Override
            public boolean repeatPress(KeyEvent event, float accelerationAmount) {
                boolean handled = true;
                switch (FocusDisplayer.NavigationType.fromKeyCode(event.getKeyCode())) {
                    case UP:
                        adjustPower(accelerationAmount);
                        break;
                    case DOWN:
                        adjustPower(-accelerationAmount);
                        break;
                    case LEFT:
                        // LEFT raises the angle and RIGHT lowers it; the signs are the reverse of
                        // the ones used by moveBall.
                        adjustAngle(accelerationAmount);
                        break;
                    case RIGHT:
                        adjustAngle(-accelerationAmount);
                        break;
                    case CONFIRM:
                        setPhase(Phase.SET_ACCURACY);
                        break;
                    default:
                        handled = super.repeatPress(event, accelerationAmount);
                }
                return handled;
            }
            
            @Override
            protected boolean wantsCancelPresses() {
                return true;
            }

            @Override
            protected boolean cancelPressed(KeyEvent event) {
                // BACK steps back to positioning; deactivating this handler takes the arrow out of
                // the alley.
                setPhase(Phase.SET_POSITION);
                return true;
            }
            
            @Override
            public void setActive(boolean newActive) {
                if (newActive) {
                    // The arrow is set to the current ball position, power and angle before it is
                    // added to the 3D alley.
                    getPowerAndAimArrow().setPositionPowerAndAngle(delegate.getBallPosition(), power, angle);
                    saveGame.gameScene.getAlley().addObject3D(getPowerAndAimArrow());
                } else {
                    getPowerAndAimArrow().removeFromParent();
                }
                super.setActive(newActive);
            }
        });
        handlers.put(Phase.SET_ACCURACY, new Handler() {
            // Created lazily by getAccuracyWidget; stopped blocks a second CONFIRM while the
            // widget is already stopping.
            AccuracyWidget accuracyWidget;
            boolean stopped = false;

            // Stopping the meter between 0.4 and 0.6 leaves power and angle untouched; outside
            // this band, error grows with the distance from it.
            private static final float PERFECT_MIN = 0.4f;
            private static final float PERFECT_MAX = 0.6f;

            @Override
            public boolean press(KeyEvent event) {
                boolean handled = true;
                switch (FocusDisplayer.NavigationType.fromKeyCode(event.getKeyCode())) {
                    case CONFIRM:
                        if (!stopped) {
                            stopped = true;
                            SpinButtons.resetSpin();
                            // The callback given to stop performs the roll, using the key event's
                            // timestamp.
                            getAccuracyWidget().stop(event.getTimestamp(), new Runnable() {
                                @Override
                                public void run() {
                                    // Deactivating this handler detaches the widget but keeps the
                                    // field, so getCurrentPosition can still be read below.
                                    setPhase(Phase.NONE);
                                    // The player's own settings are saved so the perturbation only
                                    // affects this one roll; they are restored after ballRolled.
                                    float originalPower = power;
                                    float originalAngle = angle;
                                    float position = accuracyWidget.getCurrentPosition();
                                    // Distance outside the band is scaled to 0..1: a position of
                                    // 0.8 gives (0.8 - 0.6) / 0.4 = 0.5, and 0.1 gives (0.4 - 0.1)
                                    // / 0.4 = 0.75. High positions lower the angle and low
                                    // positions raise it.
                                    if (position > PERFECT_MAX) {
                                        perturbPowerAndAngle((position - PERFECT_MAX) / (1 - PERFECT_MAX), false);
                                    } else if (position < PERFECT_MIN) {  
                                        perturbPowerAndAngle((PERFECT_MIN - position) / PERFECT_MIN, true);
                                    }
                                    delegate.ballRolled(power, angle);
                                    power = originalPower;
                                    angle = originalAngle;
                                }

                                private void perturbPowerAndAngle(float amount, boolean errorToTheLeft) {
                                    // Subtracting 2 centres the factor near -2, so power usually
                                    // drops: a gaussian of 0 with amount 0.5 changes power by -2 ×
                                    // 0.5 × 0.1 = -0.1. Only the lower bound is clamped here.
                                    power += (float) (Random.sharedRandom.nextGaussian() - 2) * amount * 0.1f;
                                    if (power < 0) {
                                        power = 0;
                                    }

                                    // The error is always positive before the sign is chosen; with
                                    // a gaussian of 0 and amount 1 it is 2 × 0.2 × 0.07853982 ≈
                                    // 0.0314.
                                    float angleError = (Math.abs((float) Random.sharedRandom.nextGaussian()) + 2) * amount * 0.2f * 0.07853982f;
                                    if (errorToTheLeft) {
                                        angle += angleError;
                                    } else {
                                        angle -= angleError;
                                    }

                                    // Same limits as adjustAngle.
                                    if (angle > 0.07853982f)
                                        angle = 0.07853982f;
                                    if (angle < -0.07853982f)
                                        angle = -0.07853982f;
                                }
                            });
                        }
                        break;
                    default:
                        handled = super.press(event);
                }
                return handled;
            }

            @Override
            protected boolean wantsCancelPresses() {
                return true;
            }

            @Override
            protected boolean cancelPressed(KeyEvent event) {
                // BACK returns to aiming; deactivation removes the meter.
                setPhase(Phase.SET_POWER_AND_ANGLE);
                return true;
            }

            @Override
            public void setActive(boolean newActive) {
                if (newActive) {
                    // Cleared on each activation so the meter can be stopped again after stepping
                    // back and returning.
                    stopped = false;
                    getAccuracyWidget().reset();
                    addSubview(accuracyWidget);
                } else {
                    getAccuracyWidget().removeFromParent();
                }
                super.setActive(newActive);
            }
            
            private AccuracyWidget getAccuracyWidget() {
                if (accuracyWidget == null) {
                    accuracyWidget = new AccuracyWidget();
                    // Centred on the screen according to the widget's own size.
                    accuracyWidget.setPosition(AnchorAlignment.align(AnchorAlignment.MIDDLE_CENTER, accuracyWidget.getSize(), Director.screenSize));
                }
                return accuracyWidget;
            }
        });
    }

    @Override
    public boolean joystickEvent(JoystickEvent event) {
        // Any horizontal movement on either stick hands control to the gamepad roll view; every
        // joystick event is reported as handled.
        if (JoystickUtils.readXLeftJoystick(event) != 0.0f || JoystickUtils.readXRightJoystick(event) != 0.0f)
            delegate.changeToGamePadBallRollView();
        return true;
    }

    @Override
    public void didMoveFromWindow(Window oldWindow) {
        super.didMoveFromWindow(oldWindow);
        // The arrow lives in the 3D alley, not in this view, so it has to be detached by hand when
        // the view leaves its window.
        if (getWindow() == null) {
            if (powerAndAimArrow != null)
                powerAndAimArrow.removeFromParent();
        }
    }
    
    private void adjustAngle(float directionAndMagnitude) {
        float originalAngle = angle;
        // One input unit moves the angle by 1% of its limit: 0.01 × 0.07853982 ≈ 0.000785.
        angle += directionAndMagnitude * 0.01f * 0.07853982f;
        if (angle > 0.07853982f) {
            angle = 0.07853982f;
        } else if (angle < -0.07853982f) {
            angle = -0.07853982f;
        }
        // The arrow is redrawn only on a real change, so holding a key at the limit does no work.
        if (angle != originalAngle) {
            getPowerAndAimArrow().setPositionPowerAndAngle(delegate.getBallPosition(), power, angle);
        }
    }

    private void adjustPower(float directionAndMagnitude) {
        float originalPower = power;
        // One input unit changes power by 0.01; a press from 0.8 gives 0.81.
        power += directionAndMagnitude * 0.01f;
        if (power > 1)
            power = 1;
        else if (power < 0)
            power = 0;
        if (power != originalPower) {
            getPowerAndAimArrow().setPositionPowerAndAngle(delegate.getBallPosition(), power, angle);
        }
    }

    private PowerAndAimArrow getPowerAndAimArrow() {
        if (powerAndAimArrow == null) {
            powerAndAimArrow = new PowerAndAimArrow();
        }
        return powerAndAimArrow;
    }

    @Override
    protected void cancelUpdates() {
        // Only the current phase's handler has its repeats cancelled; the base class calls this
        // when focus leaves.
        getHandler().cancelAllRepeats();
    }

    @Override
    public boolean keyEvent(KeyEvent event) {
        boolean handled;
        int code = event.getKeyCode();
        // button A, or up/down while positioning, hand control back to screen navigation
        if (code == KeyEvent.KEY_BUTTON_A
                || (phase == Phase.SET_POSITION && (code == KeyEvent.KEY_DOWN || code == KeyEvent.KEY_UP))) {
            // The switch happens only on PRESSED, but DOWN and UP are also consumed, so the
            // handler never sees these keys.
            if (event.getPhase() == KeyEvent.Phase.PRESSED) {
                switchToScreenNavigation();
            }
            handled = true;
        } else {
            handled = getHandler().keyEvent(event);
        }
        return handled;
    }


    /**
     * The order matters: the outgoing handler is deactivated under the old phase. Passing the
     * current phase deactivates and reactivates the same handler, which resets it.
     */
    public void setPhase(Phase phase) {
        getHandler().setActive(false);
        this.phase = phase;
        getHandler().setActive(true);
    }

    private Handler getHandler() {
        // The constructor fills every Phase, so this never returns null.
        return handlers.get(phase);
    }

    @Override
    public void updateCoordinates() {
        // Whenever no phase is active, for example after a roll, positioning starts again.
        if (phase == Phase.NONE) {
            setPhase(Phase.SET_POSITION);
        }
        super.updateCoordinates();
    }
    
    /**
     * Per-phase key logic: subclasses override press or repeatPress, shouldRepeat,
     * wantsCancelPresses, cancelPressed and setActive, and the base class does the DOWN/UP/PRESSED
     * bookkeeping.
     */
    private class Handler {
        /**
         * Per key code, records whether the last DOWN was handled, so that UP, CANCELED and
         * PRESSED answer consistently.
         */
        private SparseBooleanArray handledLastDown = new SparseBooleanArray();

        private class KeyPressInfo {
            long initialDownTime;
            Object runReceipt;
        }
        
        /**
         * Keys with a live repeat timer; while a key is in here, further DOWN events for it do not
         * press again.
         */
        private SparseArray<KeyPressInfo> keysPressed = new SparseArray<KeyPressInfo>();

        public boolean keyEvent(KeyEvent event) {
            boolean handled;

            switch (event.getPhase()) {
                case UP:
                    handled = keyUp(event);
                    break;

                case DOWN:
                    handled = keyDown(event);
                    break;

                case PRESSED:
                    handled = keyPressed(event);
                    break;
                    
                case CANCELED:
                    handled = keyCanceled(event);
                    break;

                default:
                    handled = false;
                    break;
            }
            return handled;
        }

        public boolean keyDown(KeyEvent event) {
            boolean returnValue = true;
            final int code = event.getKeyCode();
            
            // press runs only if the key is not already repeating; a repeat is scheduled only when
            // press handled the key and it is a direction key. A DOWN for a key that is already
            // repeating skips press and is reported as handled.
            if (keysPressed.get(code) == null && ((returnValue = press(event))) && shouldRepeat(event)) {
                final KeyPressInfo info = new KeyPressInfo();
                info.initialDownTime = SystemClock.elapsedRealtime();
                // The first run comes after 200 ms (the delay is given in seconds). Each run then
                // reschedules itself almost at once and stores the new receipt, so cancelRepeat
                // always cancels the latest one.
                info.runReceipt = Director.runOnMainThread(new Runnable() {
                    private long lastTime;

                    @Override
                    public void run() {
                        long now = SystemClock.elapsedRealtime();
                        long timeSinceDown = now - info.initialDownTime;
                        long elapsedMillis = now - lastTime;
                        // The first run has no previous time, so it assumes one frame of 17 ms.
                        if (lastTime == 0) {
                            elapsedMillis = 17;
                        }
                        lastTime = now;

                        // Grows with hold time: 200 ms gives 1 and 1 s gives 5, with a cap of 20
                        // (4 s).
                        float acceleratedAmount = (float) timeSinceDown / (float) REPEAT_DELAY_MILLIS;
                        if (acceleratedAmount > 20) {
                            acceleratedAmount = 20;
                        }

                        // Scales the step by the real time elapsed, with 17 ms giving 1.02, so
                        // movement per second does not depend on frame rate. At 1 s held, a 17 ms
                        // tick moves 5 × 1.02 = 5.1 units.
                        float timeMultiplier = elapsedMillis * (0.06f);
                        repeatPress(event, acceleratedAmount * timeMultiplier);
                        info.runReceipt = Director.runOnMainThread(this, 0.001f);
                    }
                }, REPEAT_DELAY_MILLIS / 1000.0f);
                keysPressed.put(code, info);
            } else if (wantsCancelPresses() && KeyEvent.KEY_MAP.get(code, code) == KeyEvent.KEY_BACK) {
                returnValue = true;
            }
            if (returnValue) {
                handledLastDown.put(event.getKeyCode(), true);
            } else {
                handledLastDown.delete(event.getKeyCode());
            }
            return returnValue;
        }
        
        public boolean keyUp(KeyEvent event) {
            // cancelRepeat runs first so the timer always stops; the result is true if a repeat
            // was ended or the last DOWN was handled.
            return cancelRepeat(event) || handledLastDown(event);
        }

        public boolean keyCanceled(KeyEvent event) {
            return cancelRepeat(event) || handledLastDown(event);
        }


        public boolean keyPressed(KeyEvent event) {
            int code = event.getKeyCode();
            // Acts only if this handler took the matching DOWN; BACK is then routed to
            // cancelPressed.
            if (handledLastDown(event)) {
                if (KeyEvent.KEY_MAP.get(code, code) == KeyEvent.KEY_BACK) {
                    return cancelPressed(event);
                } else {
                    return true;
                }
            }
            return false;
        }

        
        protected boolean press(KeyEvent event) {
            // A single press counts as one acceleration unit.
            return repeatPress(event, 1);
        }
        
        protected boolean repeatPress(KeyEvent event, float accelerationAmount) {
            return false;
        }

        protected boolean shouldRepeat(KeyEvent event) {
            boolean repeat;
            switch (FocusDisplayer.NavigationType.fromKeyCode(event.getKeyCode())) {
                case UP:
                case DOWN:
                case LEFT:
                case RIGHT:
                    repeat = true;
                    break;
                default:
                    repeat = false;
            }
            return repeat;
        }
  
        
        protected boolean wantsCancelPresses() {
            return false;
        }
        
        protected boolean cancelPressed(KeyEvent event) {
            return true;
        }

        private boolean cancelRepeat(KeyEvent event) {
            boolean cancelled;
            KeyPressInfo info = keysPressed.get(event.getKeyCode());
            if (info != null) {
                Director.cancelRunOnMainThread(info.runReceipt);
                keysPressed.remove(event.getKeyCode());
                cancelled = true;
            } else {
                cancelled = false;
            }
            return cancelled;
        }


        private boolean handledLastDown(KeyEvent event) {
            // Keys never recorded read as false.
            Boolean b = handledLastDown.get(event.getKeyCode());
            if (b == null) {
                return false;
            }
            return b;
        }

        public void setActive(boolean newActive) {
            if (!newActive) {
                cancelAllRepeats();
            }
        }

        public void cancelAllRepeats() {
            // The count is taken up front and index 0 is removed each time, because removal shifts
            // the entries. Clearing handledLastDown keeps later UP or PRESSED events for these
            // keys from being claimed.
            int count = keysPressed.size();
            for (int i = 0; i < count; i++) {
                int code = keysPressed.keyAt(0);
                KeyPressInfo info = keysPressed.get(code);
                if (info.runReceipt != null) {
                    Director.cancelRunOnMainThread(info.runReceipt);
                }
                keysPressed.remove(keysPressed.keyAt(0));
                handledLastDown.delete(code);
            }
        }
    }
}
