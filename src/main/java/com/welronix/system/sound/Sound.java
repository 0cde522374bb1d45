/*
 * Holds global audio and vibration settings and pauses and resumes all sound when the application
 * loses focus or is paused. The static initializer loads the sound and vibrate preferences and
 * registers lifecycle callbacks that call setAudioInterrupted. It also makes a first check for
 * other apps' music. setAudioInterrupted counts nested interruptions: it pauses SoundEffect
 * instances and LongSound music on the first one and resumes them when the count falls back to
 * zero. isOtherAudioPlaying, refreshed on focus gain and resume, lets LongSound hold back music
 * while another app plays.
 */
package com.welronix.system.sound;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.os.Vibrator;

import com.welronix.system.ConcreteApplication;
import com.welronix.system.Preferences;

import java.util.Collection;

public abstract class Sound {
	static boolean masterAudioEnabled = true;
	private static boolean vibrateEnabled = true;
	private static Vibrator vibrator;
	/**
	 * Number of active interruptions from focus loss, pause and direct callers; sounds stay paused
	 * while it is above zero.
	 */
	private static int interruptionCount = 0;
	private static Collection<SoundEffectInstance> interruptedInstances;
	private static boolean vibratorInitialized;
	/**
	 * Guard flags so that focus loss and pause each add at most one interruption and only remove
	 * the one they added, keeping interruptionCount balanced.
	 */
	static boolean hasFocus, paused;
	static boolean isOtherAudioPlaying;
	private static boolean checkingForOtherAudio;

	static {
		Preferences sharedPreferences = Preferences.getSharedPreferences();
		masterAudioEnabled = !sharedPreferences.getBoolean("soundDisabled");
		vibrateEnabled = !sharedPreferences.getBoolean("vibrateDisabled");

		vibratorInitialized = false;
		
		hasFocus = true;
		paused = false;
		ConcreteApplication.getConcreteApplication().runBeforeFocusLost(new Runnable() {

			@Override
			public void run() {
				if (hasFocus) {
					setAudioInterrupted(true);
					hasFocus = false;
				}
			}});
		ConcreteApplication.getConcreteApplication().runBeforeFocusGained(new Runnable() {

			@Override
			public void run() {
				if (!hasFocus) {
					checkOtherAudioPlaying();
					// Other audio is checked again before the count drops, so the music resumed
					// below sees the current state.
					setAudioInterrupted(false);
					hasFocus = true;
				}
			}});

		ConcreteApplication.getConcreteApplication().runBeforePause(new Runnable() {

			@Override
			public void run() {
				if (!paused) {
					setAudioInterrupted(true);
					paused = true;
				}
			}});
		ConcreteApplication.getConcreteApplication().runBeforeResume(new Runnable() {

			@Override
			public void run() {
				if (paused) {
					checkOtherAudioPlaying();
					setAudioInterrupted(false);
					paused = false;
				}
			}});
		// Set before the first check, so music another app is already playing is seen at start.
		checkingForOtherAudio = true;
		checkOtherAudioPlaying();
	}

	private Sound() {}

	public static boolean getMasterAudioEnabled() {
		return masterAudioEnabled;
	}
	public static void setMasterAudioEnabled(boolean masterAudioEnabled) {
		// The field is set before notifying LongSound because LongSound.soundsEnabledToggled reads
		// it back through getMasterAudioEnabled; the preference stores the inverse.
		Sound.masterAudioEnabled = masterAudioEnabled;
		SoundEffect.soundsEnabledToggled(masterAudioEnabled);
		LongSound.soundsEnabledToggled();

		Preferences.getSharedPreferences().set("soundDisabled", !masterAudioEnabled);
	}

	public static boolean getVibrateEnabled() {
		return vibrateEnabled;
	}
	public static void setVibrateEnabled(boolean enabled) {
		vibrateEnabled = enabled;
		Preferences.getSharedPreferences().set("vibrateDisabled", !vibrateEnabled);
	}

	public static void vibrate() {
		Sound.vibrate(400);
	}

	public static void vibrate(int milliseconds) {
		if (getVibrationSupported() && vibrateEnabled) {
			vibrator.vibrate(milliseconds);
		}
	}

	@SuppressLint("NewApi")
	public static boolean getVibrationSupported() {
		if (!vibratorInitialized) {
			// A failed lookup leaves vibrator null, and the flag below is still set, so the lookup
			// is never retried.
			try {
				vibrator = (Vibrator)ConcreteApplication.getConcreteApplication().getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
			} catch (Exception e) {
				// do nothing - vibration is not supported
			}
			vibratorInitialized = true;
		}
		// From Honeycomb on, a device can report that it has no vibrator, so getting the service
		// is not enough there.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			return vibrator != null && vibrator.hasVibrator();
		} else {
			return vibrator != null;
		}
	}

	public static void setAudioInterrupted(boolean interrupted) {
		boolean pauseNow = false;
		boolean resumeNow = false;
		// Example: pause then focus loss gives counts 1 then 2, pausing only at 1. Focus gain
		// gives 1 and nothing resumes; resume gives 0, which resumes everything. The pause and
		// resume work runs outside the lock.
		synchronized (Sound.class) {
			if (interrupted) {
				interruptionCount++;
				pauseNow = (interruptionCount == 1);
			} else {
				interruptionCount--;
				resumeNow = (interruptionCount == 0);
			}
		}
		if (resumeNow)
			resumePausedSounds();
		if (pauseNow) {
			pauseSounds();
		}
	}

	public static int getAudioInterruptionCount() {
		return interruptionCount;
	}

	private static synchronized void pauseSounds() {
		// Snapshot of the instances still playing, kept so that resumePausedSounds restarts only
		// those.
		interruptedInstances = SoundEffect.getPlayingInstances();
		for (SoundEffectInstance effect : interruptedInstances) {
			effect.pause();
		}
		LongSound.interruptMusic();
	}

	private static synchronized void resumePausedSounds() {
		if (interruptedInstances != null) {
			for (SoundEffectInstance effect : interruptedInstances) {
				effect.play();
			}

			interruptedInstances = null;
		}
		LongSound.restartInterruptedMusic();
	}
	
	private static void checkOtherAudioPlaying() {
		if (checkingForOtherAudio) {
			AudioManager am = (AudioManager)ConcreteApplication.getConcreteApplication().getSystemService(Context.AUDIO_SERVICE);
			// With checks disabled, the last result stays in effect.
			isOtherAudioPlaying = am != null && am.isMusicActive();
		}
	}
	
	public static void disableChecksForOtherAudio() {
		checkingForOtherAudio = false;
	}

	public static void otherAudioMayHaveFinished() {
		// Queries again only while the flag is true, so this can clear a stale true but never set
		// it from false.
		if (isOtherAudioPlaying) {
			checkOtherAudioPlaying();
		}
	}

	public static boolean isOtherAudioPlaying() {
		return isOtherAudioPlaying;
	}
}
