/*
 * Plays vibration effects through a launcher, gated by an enabled flag and by device support.
 * initialize must run before play: it reads the enabled state from shared preferences, checks
 * vibration support and creates the launcher. setHapticsEnabled writes the same preference key and
 * can turn haptics on only while support holds. playGameFeedback adds a check that the current
 * player is the local human.
 */
package com.welronix.pbachallenge.sounds;

import com.welronix.pbachallenge.game.Player;
import com.welronix.system.ConcreteApplication;
import com.welronix.system.Preferences;
import com.welronix.system.sound.Sound;
import com.welronix.util.Log;
import com.dortara.uhl.Launcher;

public class Haptics {

    /**
     * Effect ids passed unchanged to the launcher's play method.
     */
    public static final int SHARP_CLICK_100 = 0;
    public static final int DOUBLE_SHARP_CLICK_66 = 13;
    public static final int TRIPLE_STRONG_CLICK_33 = 23;
    public static final int SHORT_BUZZ_33 = 32;
    public static final int LONG_TRANSITION_RAMP_DOWN_33 = 41;
    public static final int ENGINE1_33 = 114;
    public static final int EXPLOSION1 = 73;
    public static final int EXPLOSION5 = 77;
    public static final int EXPLOSION7 = 79;
    public static final int SHARP_CLICK_33 = 2;
    public static final int IMPACT_WOOD_33 = 95;
    public static final int IMPACT_METAL_66 = 97;
    
    private static com.dortara.uhl.Launcher launcher;
    private static boolean supported = true;
    private static boolean enabled = true;

    /** Initializes the Haptics framework. Call this once, when the game starts up. */
    public static void initialize()
    {
        // Stored negated under hapticsDisabled, the same key that setHapticsEnabled writes.
        enabled = !Preferences.getSharedPreferences().getBoolean("hapticsDisabled");

        // If we don't have support for vibrating, then we can't play haptic effects.
        try {
            supported = Sound.getVibrationSupported();
            if (supported) {
                launcher = new Launcher(ConcreteApplication.getConcreteApplication());
            }
            else {
                enabled = false;
            }
        }
        catch (Error e) {
            // It appears they claim to support vibration, but really don't, since this failed. So, disable haptics.
            Log.e("Error creating launcher. Disabling haptics", e);
            // An Error from the support check or from building the launcher turns haptics off, and
            // clearing supported keeps setHapticsEnabled from turning them back on.
            enabled = false;
            supported = false;
        }
    }
    
    public static void playGameFeedback(Player currentPlayer, int effect)
    {
        // Only play game feedback for the local human player.
        if (enabled && (currentPlayer != null) && currentPlayer.isLocalHuman()) {
            play(effect);
        }
    }
    
    public static void play(int effect)
    {
        if (enabled) {
            // Relies on initialize having created the launcher whenever enabled is true.
            launcher.play(effect);
        }
    }
    
    public static void stopAll()
    {
        // The launcher stays null when vibration is unsupported or initialize has not run.
        if (launcher != null) {
            launcher.stop();
        }
    }
    
    public static void setHapticsEnabled(boolean hapticsOn)
    {
        // Asking for on while unsupported stores false, writing hapticsDisabled as true.
        enabled = hapticsOn && supported;
        Preferences.getSharedPreferences().set("hapticsDisabled", !enabled);
        if (!enabled) {
            // Stops any effect that is still running when haptics are switched off.
            stopAll();
        }
    }
    
    public static boolean getHapticsEnabled()
    {
        return enabled;
    }
    
    public static boolean getHapticsSupported()
    {
        return supported;
    }
    
}
