package com.welronix.pbachallenge.sounds;

import com.welronix.system.sound.LongSound;
import com.welronix.util.NotificationCenter;

/**
 * This is a class used to manage the fading music, keeping track of the volume and fade state of a single music track.
 */
public class MusicFader
{
	/**
	 * Milliseconds waited between volume steps.
	 */
	private static final int FADE_STEP_LENGTH = 30;
	public static final String FADE_COMPLETED_NOTIFICATION = "PBMusicFaderFadeCompleted";

	private float fadeDuration;
	
	private float currentVolume = 1.0f;
	private float targetVolume = 1.0f;
	
	private LongSound music;
	private boolean shouldLoop;
	private int introFrame;
	private int startLoopFrame;
	private int endLoopFrame;
	
	private boolean musicFading;
	private int fadeGeneration;
	
	private String musicFileName;
	
	/**
	 * 
	 * @param musicFile NOTE: the music is not actually loaded in the constructor, it is loaded the first time one of the play or fade methods gets called.
	 */
	public MusicFader(String musicFile, float fadeDuration, boolean shouldLoop, int introFrame, int startLoopFrame, int endLoopFrame)
	{
		this.musicFileName = musicFile;
		this.fadeDuration = fadeDuration;
		this.shouldLoop = shouldLoop;
		this.introFrame = introFrame;
		this.startLoopFrame = startLoopFrame;
		this.endLoopFrame = endLoopFrame;
	}
	
	private void loadMusic()
	{
		if (music == null)
		{
			music = new LongSound(musicFileName, introFrame, startLoopFrame, endLoopFrame);
			music.setLoop(shouldLoop);
			music.setVolume(currentVolume);
		}
	}
	
	public void play()
	{
		// The lock makes loading and starting atomic against setTargetVolume; clearing musicFading
		// makes the fade thread stop stepping on its next wake.
		synchronized(this)
		{
			loadMusic();
			
			if (musicFading)
			{
				musicFading = false;
			}
			setVolume(1.0f);
			if (!music.getPlaying())
			{
				// Rewinds only when not already playing, so play() on a running track keeps its
				// position.
				music.setCurrentTime(0);
				music.play();
			}
		}
	}
	
	private void setVolume(float volume)
	{
		currentVolume = volume;
		if (music != null)
		{
			music.setVolume(volume);
		}
	}
	
	private void setTargetVolume(float volume)
	{
		// A running fade picks up the new target on its next step and reverses if needed.
		synchronized(this)
		{
			targetVolume = volume;
			loadMusic();
			if (!music.getPlaying())
			{
				if (targetVolume > 0)
				{
					setVolume(0);
				}
				music.play();
			}
			
			if (musicFading == false && currentVolume != targetVolume)
			{
				startFadingLocked();
			}
		}
	}

	/**
	 * Must be called holding the lock. At most one fade thread runs at a time; later target
	 * changes just redirect it.
	 */
	private void startFadingLocked()
	{
		if (musicFading == false)
		{
			musicFading = true;
			final int generation = ++fadeGeneration;

			new Thread(new Runnable()
			{
				public void run()
				{
					long fadeStartTime = System.currentTimeMillis();
					// Locks the MusicFader, so steps exclude play, stop and setTargetVolume.
					synchronized(MusicFader.this)
					{
						boolean isFadeComplete = false;
						while (musicFading && generation == fadeGeneration && !isFadeComplete)
						{
							try
							{
								MusicFader.this.wait(FADE_STEP_LENGTH);
							}
							catch (InterruptedException e)
							{
								// It's fine to just continue if anyone interrupts us.
							}
							
							if (musicFading && generation == fadeGeneration)
							{
								// The step is the measured elapsed time, not FADE_STEP_LENGTH, so
								// late wakeups do not slow the fade. With fadeDuration 0.5 and a
								// 30 ms step, volume moves 0.03/0.5 = 0.06, about 17 steps for a
								// full fade.
								long timeInterval = System.currentTimeMillis() - fadeStartTime;
								fadeStartTime += timeInterval;
								float delta = timeInterval * .001f;
								float newVal = currentVolume;
								
								if (newVal < targetVolume)
								{
									newVal += delta / fadeDuration;
									
									if (newVal >= targetVolume)
									{
										newVal = targetVolume;
										isFadeComplete = true;
									}
								}
								else if (newVal > targetVolume)
								{
									newVal -= delta / fadeDuration;
									
									if (newVal <= targetVolume)
									{
										newVal = targetVolume;
										isFadeComplete = true;
									}
								}
								else
								{
									isFadeComplete = true;
								}
	
								if (isFadeComplete)
								{
									NotificationCenter.getDefaultCenter().postNotification(FADE_COMPLETED_NOTIFICATION, MusicFader.this);
									// A fade out that reaches zero stops playback, so a later
									// play() rewinds to the start.
									if (newVal == 0 && music != null)
									{
										music.stop();
									}
								}
								setVolume(newVal);
							}
						}
						
						if (generation == fadeGeneration)
						{
							musicFading = false;
						}
					}
				}
				
			}, "musicFadeThread").start();
		}
	}
	
	public void stop()
	{
		if (music != null)
		{
			music.stop();
		}
		// Makes any running fade thread exit without touching the volume again.
		synchronized(this)
		{
			musicFading = false;
		}
	}

	public void fadeIn()
	{
		setTargetVolume(1.0f);
	}

	public void fadeOut()
	{
		setTargetVolume(0);
	}
	
	public LongSound getMusic()
	{
		loadMusic();
		return music;
	}
}
