/*
 * Turns tilt, joystick and on-screen button input into torque impulses on the rolling ball while
 * it is in part of the lane. Once registered as an action on the simulation's world, updateAction
 * runs each physics step. It sums the three input sources, clamps the total to [-1, 1] and hands
 * it to applySpin, which scales it by the ball's position and forward speed. setLive and setPaused
 * both go through setInputSetup, which opens the sensor or shows the spin buttons and adds or
 * removes this action. When the ball leaves the response region, the controller stops, posts
 * SPIN_CONTROL_ENDED and detaches.
 */
package com.welronix.pbachallenge.game;

import com.welronix.pbachallenge.MainApplication;
import com.welronix.pbachallenge.bullet.dynamics.dynamics.DiscreteDynamicsWorld;
import com.welronix.pbachallenge.bullet.linearmath.Vector3;
import com.welronix.pbachallenge.game.data.GameContext;
import com.welronix.pbachallenge.physics.Ball;
import com.welronix.pbachallenge.physics.BowlingSimulation;
import com.welronix.pbachallenge.ui.SpinButtons;
import com.welronix.pbachallenge.util.JoystickUtils;
import com.welronix.system.Preferences;
import com.welronix.system.crashreport.Asserts;
import com.welronix.system.sensors.Accelerometer;
import com.welronix.system.sensors.AccelerometerDataProvider;
import com.welronix.system.sensors.RotationFilter;
import com.welronix.ui.event.GamePad;
import com.welronix.util.NotificationCenter;

public class SpinController implements DiscreteDynamicsWorld.Action
{
    private static final float SPIN_CALIBRATION_SPEED = -14;
    
    /**
     * Static and overwritten by configureForBall, so every instance shares the values of the last
     * ball configured.
     */
    private static float MAX_SPIN = 10.0f;
    private static float RESPONSE = 1.0f;

    
    /**
     * Both response lengths are the same value, so responseLength is PIN_ZERO_Z whatever RESPONSE
     * is, while fullResponseLength is PIN_ZERO_Z * 0.7 * RESPONSE; with RESPONSE 0.5 that gives
     * 0.35 * PIN_ZERO_Z.
     */
    private static final float MAX_RESPONSE_LENGTH = BowlingSimulation.PIN_ZERO_Z - 0;
    private static final float MIN_RESPONSE_LENGTH = BowlingSimulation.PIN_ZERO_Z - 0;
    private static final float MAX_FULL_RESPONSE_LENGTH = (BowlingSimulation.PIN_ZERO_Z - 0) * 0.7f;
    private static final float MIN_FULL_RESPONSE_LENGTH = (BowlingSimulation.PIN_ZERO_Z - 0) * 0;

    /**
     * Deadzone for the accumulated button intent: below 0.5 it is ignored and from 10 it gives
     * full spin. Each step multiplies it by 0.975, so an intent of 10 falls to about 4.9 after 28
     * steps.
     */
    private static final float NON_TILT_ZERO_POINT = 0.5f;
    private static final float NON_TILT_ONE_POINT = 10f;
    private static final float NON_TILT_SPIN_INTENT_DECAY = 0.975f;
    
    
    /**
     * Deadzone for accelerometer x tilt: no spin below 0.25 and full spin from 1.
     */
    private static final float ZERO_POINT = 0.25f;
    private static final float ONE_POINT = 1f;

    
    private static final float TORQUE_IMPULSE_FACTOR = -0.0033333336f;

    private AccelerometerDataProvider accelerometerSpinProvider;
    private boolean inputSetup;
    
    public static final String SPIN_CONTROL_ENDED = "PBSpinControllerControlEnded";
    /**
     * One scratch vector is shared by every instance. updateAction reads the ball's z from it
     * before applySpin overwrites it.
     */
    private static final Vector3 tempVector = new Vector3();

    private GameContext context;
    
    private BowlingSimulation sim;

    private boolean live;
    private boolean paused;
    
    private float buttonSpinIntent;
    float fullResponseLength;
    float responseLength;
    /**
     * lastSpinFactor holds the clamped input before position scaling, and lastSpinInput holds it
     * after.
     */
    private float lastSpinFactor;
    private float lastSpinInput;
    
    public SpinController(BowlingSimulation simulation, GameContext aContext)
    {
        this.context = aContext;
        this.sim = simulation;
        
        if (Accelerometer.isSupported()) // Not all devices have an accelerometer
        {
            // The provider stays null on devices without an accelerometer, so every use of it
            // checks for null.
            accelerometerSpinProvider = Accelerometer.getFilteredDataProvider(1/60f, new RotationFilter());
        }
    }
    
    /**
     * The button intent is cleared only when a roll actually starts, so a repeated call leaves a
     * live roll untouched.
     */
    public void beginBowling() 
    {
        if (!live)
        {
            buttonSpinIntent = 0f;
            setLive(true);
        }
    }
    
    /**
     * Example: control 5 and hook 1 with mass 7 give RESPONSE 0.5 and MAX_SPIN (1 + 0.9) * 7 =
     * 13.3.
     */
    public void configureForBall(BowlingBall ball)
    {
        RESPONSE = ball.getEffectiveControl()*0.1f;
        MAX_SPIN = (1+0.9f*ball.getEffectiveHook())*ball.getMass();
        fullResponseLength = MIN_FULL_RESPONSE_LENGTH + (MAX_FULL_RESPONSE_LENGTH - MIN_FULL_RESPONSE_LENGTH) * RESPONSE;
        responseLength = MIN_RESPONSE_LENGTH + (MAX_RESPONSE_LENGTH - MIN_RESPONSE_LENGTH) * RESPONSE;
    }
    
    /**
     * Maps a signed input to [-1, 1] continuously. For example, tilt 0.625 with points 0.25 and 1
     * gives (0.625 - 0.25) / 0.75 = 0.5, and -0.625 gives -0.5.
     */
    private float getDeadzonedTiltValue(float tilt, float zeroPoint, float onePoint)
    {
        float spinFactor;
        
        if (Math.abs(tilt) < zeroPoint) spinFactor = 0;
        else if (Math.abs(tilt) > onePoint)
        {
            if (tilt > 0) spinFactor = 1;
            else spinFactor = -1;
        }
        else
        {
            if (tilt > 0) spinFactor = (tilt - zeroPoint)/(onePoint-zeroPoint);
            else spinFactor = (tilt + zeroPoint)/(onePoint-zeroPoint);
        }
        
        return spinFactor;
    }
    
    @Override
    public void updateAction(DiscreteDynamicsWorld world, float dt)
    {
        if (live)
        {
            Ball ball = sim.getPhysicsBall();
            
            ball.getCenterOfMassPosition(tempVector);
            float ballZ = tempVector.components[2];

            // The lengths are recomputed every step from the static RESPONSE, so a later
            // configureForBall also affects a roll already in progress.
            fullResponseLength = MIN_FULL_RESPONSE_LENGTH + (MAX_FULL_RESPONSE_LENGTH - MIN_FULL_RESPONSE_LENGTH) * RESPONSE;
            responseLength = MIN_RESPONSE_LENGTH + (MAX_RESPONSE_LENGTH - MIN_RESPONSE_LENGTH) * RESPONSE;

            
            boolean inResponseRegion = ball.spinCanBeApplied() && ballZ > responseLength;
            
            if (inResponseRegion) 
            {
                float spinFactor;
                if (accelerometerSpinProvider != null) 
                {
                    // Pausing closes the sensor and removes this action through setInputSetup, so
                    // a step arriving while paused is asserted against.
                    Asserts.CSAssert(!paused);
                }
                spinFactor = getDeadzonedTiltValue(accelerometerSpinProvider != null ? accelerometerSpinProvider.getX() : 0, ZERO_POINT, ONE_POINT);
                
                spinFactor += JoystickUtils.readXLeftJoystick(GamePad.getDefaultGamePad());
                
                // All three sources are added together, which can go past ±1; the clamp below
                // restores the range.
                spinFactor += getDeadzonedTiltValue(buttonSpinIntent, NON_TILT_ZERO_POINT, NON_TILT_ONE_POINT);
                buttonSpinIntent *= NON_TILT_SPIN_INTENT_DECAY;
                
                // Clamp
                if (spinFactor < -1) spinFactor = -1;
                else if (spinFactor > 1) spinFactor = 1;
                applySpin(spinFactor, true);
            }
            else 
            {
                setLive(false);
                // Zeroed so getEffectiveSpinInput reports no spin once control has ended.
                lastSpinInput = 0;
                NotificationCenter.getDefaultCenter().postNotification(SPIN_CONTROL_ENDED, this);
                sim.getWorld().removeAction(this);
            }
        }
    }
    
    public boolean isLive()
    {
        return live;
    }
    
    /**
     * @param spinFactor spin between -1 and 1
     * @return the spin input after scaling by the ball's position
     */
    public float applySpin(float spinFactor, boolean fromLocalUserInput)
    {
        lastSpinFactor = spinFactor;
        
        // Apply spin over time
        Ball ball = sim.getPhysicsBall();
        Vector3 torqueImpulse = tempVector;
        
        ball.getCenterOfMassPosition(torqueImpulse);
        float ballZ = torqueImpulse.components[2];
            
        // The scratch vector is reused: angular z is the current spin, and linear x gives natural
        // rolling spin as -vx / BALL_RADIUS. Linear z is read afterwards as forward speed.
        ball.getAngularVelocity(torqueImpulse.components);
        float spin = torqueImpulse.components[2];
        ball.getLinearVelocity(torqueImpulse.components);
        float vel  = torqueImpulse.components[0];
        
        float naturalSpin = -vel/Ball.BALL_RADIUS;
        float linearVelocity = torqueImpulse.components[2];
        
        boolean sameDirection = (spin < 0) == (spinFactor < 0);
        // This factor is 1 at fullResponseLength and 0 at responseLength, falling linearly between
        // them, and is capped at 1 on the fullResponseLength side.
        float positionFactor = Math.min(1-(ballZ-fullResponseLength)/(responseLength - fullResponseLength), 1.0f);
        
        spinFactor = spinFactor * positionFactor;
        
        // Torque is applied when the input matches the current spin direction, or when spin still
        // differs from natural spin by less than MAX_SPIN scaled by speed; at speed -14 the limit
        // is MAX_SPIN, and at -7 it is half.
        if (spinFactor != 0 && (sameDirection || Math.abs(spin-naturalSpin) < MAX_SPIN * (linearVelocity/SPIN_CALIBRATION_SPEED)))
        {
            // With spinFactor 1, MAX_SPIN 10 and speed -14 this is -0.0033333336 * 1.5 * 1 =
            // -0.005 about z.
            torqueImpulse.set(0, 0, (TORQUE_IMPULSE_FACTOR * spinFactor * (0.5f + MAX_SPIN*0.1f)) * (linearVelocity/SPIN_CALIBRATION_SPEED));
            // Only local input marks spin as used in the game data.
            if (fromLocalUserInput) context.gameData().setSpinUsed(true);
            ball.applyTorqueImpulse(torqueImpulse);
        }
        
        // The scaled value is recorded even when no torque was applied.
        lastSpinInput = spinFactor;
        
        return spinFactor;
    }
    
    public float getEffectiveSpinInput()
    {
        return lastSpinInput;
    }
    
    public void addSpinIntent(float amount)
    {
        buttonSpinIntent += amount;
    }
    
    public void setPaused(boolean value)
    {
        if (paused != value)
        {
            paused = value;
            
            setInputSetup(live && !paused);
        }
    }
    
    private void setLive(boolean value)
    {
        if (live != value)
        {
            live = value;
            setInputSetup(live && !paused);
        }
    }
    
    /**
     * Acts only on a change of state. The tilt sensor is used when the stored "controlsHookMethod"
     * is 0 and a sensor exists; otherwise spin buttons are used. With focus navigation and a
     * controller present, neither is set up and only the joystick feeds input. The action is added
     * in every setup case.
     */
    private void setInputSetup(boolean shouldBeSetup)
    {
        if (inputSetup != shouldBeSetup)
        {
            inputSetup = shouldBeSetup;
            
            if (shouldBeSetup)
            {
                if (!MainApplication.getMainApplication().hasFocusNavigation() || !MainApplication.getMainApplication().isControllerPresent())
                {
                    if (Preferences.getSharedPreferences().getInt("controlsHookMethod") == 0 && accelerometerSpinProvider != null)
                    {
                        accelerometerSpinProvider.open();
                    }
                    else
                    {
                        SpinButtons.setSpinButtonsVisible(context.state().saveGame.gameScene, !MainApplication.getMainApplication().hasFocusNavigation());
                        SpinButtons.setSpinController(this);
                    }
                }
                sim.getWorld().addAction(this);
            }
            else 
            {
                if (accelerometerSpinProvider != null) accelerometerSpinProvider.close();
                SpinButtons.setSpinButtonsVisible(null, false);
                SpinButtons.setSpinController(null);
                sim.getWorld().removeAction(this);
            }
        }
    }
    
    /**
     * Unlike getEffectiveSpinInput, this returns the input before position scaling.
     */
    public float getSpinInput()
    {
        return lastSpinFactor;
    }
}
