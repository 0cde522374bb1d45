/*
 * Plays a piece of music through a streamed SoundEffect and one instance of it, with a cache by
 * name and a shared static list of sounds the caller wants playing. play, pause and stop update
 * that list through setInPlayingList. play starts audio only when master audio is on and no other
 * app's audio blocks it. Sound calls interruptMusic and restartInterruptedMusic on lifecycle
 * interruptions, and soundsEnabledToggled when master audio is switched. Listed sounds then
 * resume, or stop when another app's audio is playing and they may not play over it.
 */
package com.welronix.system.sound;

import com.welronix.util.WeakValueHashMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class LongSound {
	private static WeakValueHashMap<String, LongSound> cache = new WeakValueHashMap<String, LongSound>();

	/**
	 * Every sound in this list has its playing field true, since setInPlayingList adds and sets
	 * true together and interruptMusic restores both.
	 */
	private static List<LongSound> playingSounds = new ArrayList<LongSound>();

	private final String name;
	private int sampleRate;
	
	private SoundEffect effect;
	private SoundEffectInstance instance;
	private boolean playsOverOtherApplications;
	/**
	 * True while the sound is wanted playing, even when the instance is silent because of an
	 * interruption or other audio.
	 */
	private boolean playing;
	private final int introStartFrame;
	private final int loopStartFrame;
	private final int loopEndFrame;

	public LongSound(final String name) {
		this.name = name;
		introStartFrame = 0;
		loopStartFrame = 0;
		// This constructor does not enable looping or send these loop times to the instance.
		loopEndFrame = 0x7fffffff;
		setupSound(name);
	}

	private void setupSound(final String name) {
		// The true argument creates the effect as streamed; this object owns a single instance
		// instead of going through the SoundEffect name cache.
		effect = new SoundEffect(name, true);
		instance = effect.instantiate();
	}

	/**
	 * Creates a new looping LongSound from the given sound name, backed by a streaming SoundEffect.
	 * Playback starts at the intro frame and then loops between the loop start and loop end frames.
	 * @param name the sound name
	 * @param introStartFrame the frame where playback starts
	 * @param loopStartFrame the frame where the loop starts
	 * @param loopEndFrame the frame where the loop ends and jumps back to the loop start; must be greater than loopStartFrame
	 */
	public LongSound(final String name, final int introStartFrame, final int loopStartFrame, final int loopEndFrame) {
		this.name = name;
		
		// Equal frames are rejected too, so loopStartFrame 100 with loopEndFrame 100 throws.
		if (loopStartFrame >= loopEndFrame)
			throw new IllegalArgumentException("endFrame must be greater than loopFrame");
		this.introStartFrame = introStartFrame;
		this.loopStartFrame = loopStartFrame;
		this.loopEndFrame = loopEndFrame;

		setupSound(name);
		instance.setLoop(true);
		instance.setLoopTimes(introStartFrame, this.loopStartFrame, this.loopEndFrame);
	}

	public static LongSound getLongSoundNamed(String name) {
		synchronized (cache) {
			LongSound sound = cache.get(name);
			if (sound == null) {
				sound = new LongSound(name);
				if (sound != null) {
					cache.put(name, sound);
				}
			}
			return sound;
		}
	}
	
	public static Collection<LongSound> getPlayingSounds() {
		// Returns the live list, not a copy.
		return playingSounds;
	}

	static void interruptMusic() {
		synchronized(playingSounds) {
			// pause removes each sound from playingSounds, so the loop runs over a copy; the
			// sounds are then put back and marked playing so restartInterruptedMusic finds them.
			List<LongSound> soundsToPlay = new ArrayList<LongSound>(playingSounds);
			for (LongSound sound: soundsToPlay) {
				sound.pause();
			}

			playingSounds.addAll(soundsToPlay);
			for (LongSound sound: playingSounds) {
				sound.playing = true;
			}
		}
	}
	
	static void restartInterruptedMusic() {
		synchronized(playingSounds) {
			// play leaves the list unchanged here because each listed sound is already marked
			// playing, so iterating playingSounds directly is not disturbed. doStop stops the
			// audio but keeps the sound listed for a later restart.
			for (LongSound sound: playingSounds) {
				if (Sound.isOtherAudioPlaying && !sound.getPlaysOverOtherApplications()) {
					sound.doStop();
				} else {
					sound.play();
				}
			}
		}
	}

	static void soundsEnabledToggled() {
		// Sound.setMasterAudioEnabled stores the new flag before calling this, so the check sees
		// the new value.
		if (Sound.getMasterAudioEnabled()) {
			restartInterruptedMusic();
		} else {
			interruptMusic();
		}
	}
	
	public String getName() {
		return name;
	}
	
	public float getDuration() {
		return effect.getDuration();
	}
	
	public boolean getLoop() {
		return instance.getLoop();
	}
	
	public void setLoop(boolean loop) {
		instance.setLoop(loop);
	}
	
	public float getVolume() {
		return instance.getVolume();
	}
	
	public void setVolume(float volume) {
		instance.setVolume(volume);
	}
	
	public boolean getPlaysOverOtherApplications() {
		return playsOverOtherApplications;
	}
	
	public void setPlaysOverOtherApplications(boolean playsOverOtherApplications) {
		if (this.playsOverOtherApplications != playsOverOtherApplications) {
			this.playsOverOtherApplications = playsOverOtherApplications;
			if (playsOverOtherApplications) {
				if (playing && Sound.getMasterAudioEnabled()) {
					play();
				}
			} else if (playing && Sound.isOtherAudioPlaying() && Sound.getMasterAudioEnabled()) {
				pause();
				setInPlayingList(true);
			}
		}
	}
		
	public boolean getPlaying() {
		return instance.getPlaying();
	}
	
	public void setPlaying(boolean playing) {
		if (playing != getPlaying()) {
			if (playing) {
				play();
			} else {
				pause();
			}
		}
	}
	
	public float getCurrentTime() {
		return instance.getCurrentTime();
	}
	
	public void setCurrentTime(float currentTime) {
		instance.setCurrentTime(currentTime);
	}

	public int getIntroStartFrame() {
		return introStartFrame;
	}

	public int getLoopStartFrame() {
		return loopStartFrame;
	}

	public int getLoopEndFrame() {
		return loopEndFrame;
	}

	public int getFramesPerSecond() {
		return sampleRate;
	}
	
	private void setInPlayingList(boolean isPlaying) {
		synchronized (playingSounds) {
			if (playing != isPlaying) {
				if (isPlaying)
					playingSounds.add(this);
				else
					playingSounds.remove(this);
				playing = isPlaying;
			}
		}
	}
	
	public void prepare() {
		
	}
	
	public void play() {
		setInPlayingList(true);
		// Example: master audio on, another app playing and playsOverOtherApplications false gives
		// a sound that is marked playing but silent.
		if (Sound.getMasterAudioEnabled() && !(Sound.isOtherAudioPlaying() && !getPlaysOverOtherApplications()))
			instance.play();
	}
	
	public void pause() {
		setInPlayingList(false);
		instance.pause();
	}
	
	public void stop() {
		setInPlayingList(false);
		doStop();
	}
	
	private void doStop() {
		instance.stop();
	}
}
