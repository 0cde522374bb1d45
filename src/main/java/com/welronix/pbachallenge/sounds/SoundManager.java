package com.welronix.pbachallenge.sounds;

import com.welronix.system.Preferences;
import com.welronix.system.crashreport.Asserts;
import com.welronix.system.sound.SoundEffect;
import com.welronix.system.sound.SoundEffectInstance;
import com.welronix.ui.Director;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;

import java.util.HashMap;

/**
 * Manages non-haptic sounds, both in-game and ambient sound effects, and ambient music.
 * 
 * All public methods must be called on the main thread. Some are already protected with an assertion, but some are not yet.
 */
public class SoundManager
{
    public static final String MENU_MUSIC = "music.ogg";
    public static final String END_GAME_MUSIC = "musicEndLoop.ogg";
    public static final String AMBIENT_LOUD		= "ambience_intensity_high.ogg";
    public static final String AMBIENT_MEDIUM	= "ambience_intensity_med.ogg";
    public static final String AMBIENT_QUIET	= "ambience_intensity_low.ogg";
    
    public static final String AMBIENT_DAILY_SPIN	= "dailySpinIntro.ogg";

	/**
	 * Seconds for a full 0 to 1 volume swing in each fader.
	 */
	private static final float CROSSFADE_DURATION = 0.5f;
	
	//Shared common stuff
	private static SoundEffectInstance SHARED_CONFIRM_INSTANCE;
	
	// Music control stuff
	private static HashMap<String, MusicFader> ambientMusicFaderMap = new HashMap<String, MusicFader>();

	private static String currentMusic;
	private static boolean musicDisabled;
	private static boolean muteMusic;
	private static boolean muteSfx;
	
	/**
	 * Receipt of the observer added by the last FADE_OUT transition; removed at the next transition.
	 */
	private static Object fadeNotificationReceipt;

	public static SoundEffectInstance getSharedConfirmInstance()
	{
		if (SHARED_CONFIRM_INSTANCE == null) {
			SoundEffect effect = SoundEffect.getSoundEffectNamed("confirm.ogg");
			if (effect != null) {
				SHARED_CONFIRM_INSTANCE = effect.instantiate();
			}
		}
		return SHARED_CONFIRM_INSTANCE;
	}

	public static void playConfirm() 
	{
		playSoundEffect(getSharedConfirmInstance());
	}
	
	private static class LoopInfo
	{
		public final int introFrame;
		public final int loopStartFrame;
		public final int loopEndFrame;
		
		public LoopInfo(int introFrame, int loopStartFrame, int loopEndFrame)
		{
			this.introFrame = introFrame;
			this.loopStartFrame = loopStartFrame;
			this.loopEndFrame = loopEndFrame;
		}
	}
	
	private static LoopInfo getLoopInfo(String musicName)
	{
		// Only this track has custom loop points; every other track loops the whole file through
		// the Integer.MAX_VALUE end frame in getFader.
		if (musicName.endsWith("rocknbowl.ogg"))
		{
			return new LoopInfo(0, 16665, 1604267);
		}
		
		return null;
	}
	
	/**
	 * One fader per track name for the whole session, so volume and fade state persist across
	 * switches.
	 */
	private static MusicFader getFader(String musicName)
	{
		MusicFader fader = ambientMusicFaderMap.get(musicName);
		if (fader == null)
		{
			LoopInfo loop = getLoopInfo(musicName);
			if (loop != null)
			{
				fader = new MusicFader(musicName, CROSSFADE_DURATION, true, loop.introFrame, loop.loopStartFrame, loop.loopEndFrame);
			}
			else
			{
				fader = new MusicFader(musicName, CROSSFADE_DURATION, true, 0, 0, Integer.MAX_VALUE);
			}
			ambientMusicFaderMap.put(musicName, fader);
		}
		return fader;
	}
	
	/** Sets the music, possibly using a fade to transition to it. */
	public static void setMusic(String newMusic, CrossfadeStyle style)
	{
        Asserts.CSAssert(Director.isMainThread());
		if (!musicDisabled)
		{
			// While muted only the name is recorded; unmuting then plays it with no transition.
			if (muteMusic)
			{
				currentMusic = newMusic;
			}
			else if (newMusic != currentMusic && (newMusic == null || !newMusic.equals(currentMusic)))
			{
				if (fadeNotificationReceipt != null)
				{
					NotificationCenter.getDefaultCenter().removeObserver(fadeNotificationReceipt);
					fadeNotificationReceipt = null;
				}
				if (style == CrossfadeStyle.NONE)
				{
					if (currentMusic != null)
					{
						getFader(currentMusic).stop();
					}
					currentMusic = newMusic;
					if (newMusic != null)
					{
						getFader(newMusic).play();
					}
				}
				else if (style == CrossfadeStyle.FADE_OUT)
				{
					if (currentMusic != null)
					{
						getFader(currentMusic).fadeOut();
						// The observer is bound to this fader, and its callback plays whatever
						// currentMusic is when the fade ends, which is the new track set just
						// below.
						fadeNotificationReceipt = NotificationCenter.getDefaultCenter().addObserver(MusicFader.FADE_COMPLETED_NOTIFICATION, getFader(currentMusic), new NotificationCenter.NotificationRunnable()
						{
							public void run(Notification notification)
							{
								if (currentMusic != null)
								{
									// play() brings the volume back to full, undoing the fade out
									// before the new track starts.
									getFader(currentMusic).play();
								}
							}
						});
					}
					else
					{
						// A null newMusic would throw here, since getLoopInfo calls endsWith on
						// the name.
						getFader(newMusic).play();
					}
					currentMusic = newMusic;
				}
				else
				{
					// CROSS_FADE: the old track fades out while the new one fades in concurrently.
					if (currentMusic != null)
					{
						getFader(currentMusic).fadeOut();
					}
					currentMusic = newMusic;
					if (newMusic != null)
					{
						getFader(newMusic).fadeIn();
					}
				}
			}
		}
	}
	
	/** Disables all future music for the current session. Once called, music cannot be enabled again. */
	public static void disableMusic()
	{
        Asserts.CSAssert(Director.isMainThread());
		musicDisabled = true;
		if (currentMusic != null)
		{
			// currentMusic is left set, but setMusic ignores all calls from here on.
			getFader(currentMusic).stop();
		}
	}
	
	/**
	 * Applies the stored mute flags; the setters themselves never save.
	 */
	public static void initializeSoundStates()
	{
		Preferences p = Preferences.getSharedPreferences();
		setMusicMuted(p.getBoolean("musicMuted"));
		setSfxMuted(p.getBoolean("sfxMuted"));
	}
	
	/** Sets whether the music is currently muted or not. Does not persist this */
	public static void setMusicMuted(boolean isMuted)
	{
        Asserts.CSAssert(Director.isMainThread());
		if (muteMusic != isMuted)
		{
			muteMusic = isMuted;
			if (currentMusic != null)
			{
				if (muteMusic)
				{
					getFader(currentMusic).stop();
				}
				else
				{
					getFader(currentMusic).play();
				}
			}
		}
	}
	
	/** Gets whether or not the music is currently muted. */
	public static boolean musicMuted()
	{
		return muteMusic;
	}

	/** Sets whether or not sound effects should be currently muted. Does not persist that state. */
	public static void setSfxMuted(boolean isMuted)
	{
		// Unlike setMusicMuted, no sound already playing is silenced; the flag only gates later
		// plays.
		muteSfx = isMuted;
	}

	/** Gets whether or not sound effects are currently muted or not. */
	public static boolean sfxMuted()
	{
		return muteSfx;
	}

	public static void playSoundEffect(String name)
	{
		playSoundEffect(SoundEffect.getSoundEffectNamed(name));
	}

	public static void playSoundEffect(SoundEffect sound)
	{
		if (!muteSfx && sound != null)
		{
			sound.play();
		}
	}
	
	public static void playSoundEffect(SoundEffectInstance sound)
	{
		if (!muteSfx && sound != null)
		{
			sound.play();
		}
	}
	
	/** Styles of transitioning between two music tracks. */
	public enum CrossfadeStyle
	{
		/** Do not crossfade, but use a hard cut between items. */
		NONE,
		
		/** Cross fade between items by fading out the previous item while fading in the next. */
		CROSS_FADE,
		
		/** Fade out the previous music, and once that is complete, start the new music. */
		FADE_OUT
	}
}
