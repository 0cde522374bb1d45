/*
 * Chooses and plays the sounds and haptic feedback for one kind of bowling ball through a roll:
 * selection, equipping, rolling, gutter entry, pin hits, explosion and removal. Each ball kind is
 * a single static BallSoundSet, found by name through getSoundSet, whose event methods the game
 * calls on a GameSoundsContext. Its six sound slots are filled by an AlleySoundSet, first the
 * normal alley in the constructor and then the location's alley through applyAlleySoundOverrides.
 * The flag rolling, set by ballRolled and cleared by stopRollingSound, makes the roll-stopping
 * work happen once per roll, and subclasses layer looping or timed sounds on top of it.
 */
package com.welronix.pbachallenge.sounds;

import com.welronix.pbachallenge.game.Location;
import com.welronix.system.sound.SoundEffect;
import com.welronix.system.sound.SoundEffectInstance;
import com.welronix.ui.Director;
import com.welronix.util.Random;

import java.util.HashMap;

public class BallSoundSet
{
  /**
   * Sound slots written only by AlleySoundSet.apply and UFOSounds; several sets may hold the very
   * same shared instance objects.
   */
  private SoundEffectInstance ballSelectedSound;
	private SoundEffectInstance ballAddedSound;
	private SoundEffectInstance ballRolledSound;
	private SoundEffectInstance ballEnteredGutterSound;
	private SoundEffectInstance ballRollEnded;
	private SoundEffectInstance ballRollEndedInGutter;

	/**
	 * Returns a fresh instance of the named effect, or null when no effect has that name, so every
	 * caller must allow for null.
	 */
	private static SoundEffectInstance getSoundEffectInstance(String soundEffectName)
	{
		SoundEffect soundEffect = SoundEffect.getSoundEffectNamed(soundEffectName);
		return soundEffect != null ? soundEffect.instantiate() : null;
	}

	/**
	 * Same lookup as getSoundEffectInstance, but marks the instance to loop; null passes through
	 * untouched.
	 */
	private static SoundEffectInstance getLoopingSoundEffectInstance(String soundEffectName)
	{
		SoundEffectInstance soundEffect = getSoundEffectInstance(soundEffectName);
		if (soundEffect != null)
			soundEffect.setLoop(true);
		return soundEffect;
	}

  /**
   * These shared instances are created during static initialization and must stay declared above
   * the ball sets, because each BallSoundSet constructor applies the normal alley, which copies
   * them into its slots.
   */
  private static final SoundEffectInstance SHARED_BALL_ROLL_INSTANCE = getSoundEffectInstance("bowl_start_fade.ogg");
  private static final SoundEffectInstance SHARED_ENTER_GUTTER_INSTANCE = getSoundEffectInstance("gutterball_start.ogg");
  private static final SoundEffectInstance SHARED_ROLL_END_INSTANCE = getSoundEffectInstance("gutterball_end.ogg");
  /**
   * Not final: ballExploded creates it on first use, and every ball set then reuses it.
   */
  private static SoundEffectInstance SHARED_EXPLOSION_INSTANCE;
  private static final SoundEffectInstance SHARED_BALL_SELECT_INSTANCE = getSoundEffectInstance("ball_select.ogg");

	/**
	 * The alley sets must be initialized before the ball sets below, since the BallSoundSet
	 * constructor calls NORMAL_ALLEY_SOUNDS.apply.
	 */
	private static final AlleySoundSet NORMAL_ALLEY_SOUNDS = new NormalAlleySoundSet();
	private static final AlleySoundSet GRASS_ALLEY_SOUNDS = new GrassAlleySoundSet();
	private static final AlleySoundSet SPACE_ALLEY_SOUNDS = new SpaceAlleySoundSet();
	private static final AlleySoundSet BLACKBEARDS_COVE_ALLEY_SOUNDS = new BlackbeardsCoveAlleySoundSet();

	public static final BallSoundSet NORMAL_BALL_SOUNDS = new BallSoundSet();
	public static final BallSoundSet GOOSE_EGG_SOUNDS = new GooseEggSounds();
	public static final BallSoundSet LIGHTNING_BALL_SOUNDS = new LightningBallSounds();
	public static final BallSoundSet FUSED_BOMB_BALL_SOUNDS = new BombBallSounds();
	public static final BallSoundSet TURKEY_BALL_SOUNDS = new TurkeyBallSounds();
	public static final BallSoundSet PIG_BALL_SOUNDS = new HamboneBallSounds();
	public static final BallSoundSet KINGPIN_BALL_SOUNDS = new KingpinSounds();
	public static final BallSoundSet NUKE_BALL_SOUNDS = new NukeSounds();
	public static final BallSoundSet CAT_BALL_SOUNDS = new CatSounds();
	public static final BallSoundSet DOG_BALL_SOUNDS = new DogSounds();
	public static final BallSoundSet UFO_BALL_SOUNDS = new UFOSounds();

	/**
	 * Maps the names accepted by getSoundSet to the single instance of each ball kind.
	 */
	private static final HashMap<String, BallSoundSet> namedSoundSets = new HashMap<String, BallSoundSet>();
	static
	{
		namedSoundSets.put("normal", NORMAL_BALL_SOUNDS);
		namedSoundSets.put("egg", GOOSE_EGG_SOUNDS);
		namedSoundSets.put("lightning", LIGHTNING_BALL_SOUNDS);
		namedSoundSets.put("bomb", FUSED_BOMB_BALL_SOUNDS);
		namedSoundSets.put("turkey", TURKEY_BALL_SOUNDS);
		namedSoundSets.put("pig", PIG_BALL_SOUNDS);
		namedSoundSets.put("kingpin", KINGPIN_BALL_SOUNDS);
		namedSoundSets.put("nuke", NUKE_BALL_SOUNDS);
		namedSoundSets.put("cat", CAT_BALL_SOUNDS);
		namedSoundSets.put("dog", DOG_BALL_SOUNDS);
		namedSoundSets.put("ufo", UFO_BALL_SOUNDS);
	}

	/**
	 * Keys are the values Location.getAlleySoundSet may return; unknown keys fall back to the
	 * normal alley.
	 */
	private static final HashMap<String, AlleySoundSet> alleySoundSets = new HashMap<String, AlleySoundSet>();
	static
	{
		alleySoundSets.put("normal", NORMAL_ALLEY_SOUNDS);
		alleySoundSets.put("grass", GRASS_ALLEY_SOUNDS);
		alleySoundSets.put("space", SPACE_ALLEY_SOUNDS);
		alleySoundSets.put("blackbeardscove", BLACKBEARDS_COVE_ALLEY_SOUNDS);
	}

	/**
	 * Starts every set with the normal alley's sounds, so the slots are filled even before any
	 * alley override is applied.
	 */
	public BallSoundSet()
	{
		NORMAL_ALLEY_SOUNDS.apply(this);
	}

	public void ballSelected(GameSoundsContext context)
	{
		context.playInstance(ballSelectedSound);
	}

	public void ballEquipped(GameSoundsContext context)
	{
		context.playInstance(ballAddedSound);
	}

	/**
	 * Hook for balls that react to being added; BombBallSounds starts ticking here.
	 */
	public void ballAdded(GameSoundsContext context)
	{
		//don't do anything by default
	}

	/**
	 * A name that is absent from alleySoundSets, including null, selects the normal alley. Some
	 * alley sets replace only one or two slots, so the result can depend on what was applied
	 * before.
	 */
	public void applyAlleySoundOverrides(Location location)
	{
		String setName = location.getAlleySoundSet();
		AlleySoundSet alleySounds = alleySoundSets.get(setName);
		if (alleySounds == null)
			alleySounds = NORMAL_ALLEY_SOUNDS;

		alleySounds.apply(this);
	}

	/**
	 * rolling is true from ballRolled until the next stopRollingSound; continueRollAtEnd is set by
	 * the alley sets and lets a non-looping roll sound play out.
	 */
	protected boolean rolling;
	protected boolean continueRollAtEnd;

	/**
	 * Marks the roll as started before playing, so any later stop event knows there is something
	 * to stop.
	 */
	public void ballRolled(GameSoundsContext context)
	{
    rolling = true;
    context.playInstance(ballRolledSound);
    Haptics.playGameFeedback(context.currentPlayer, Haptics.IMPACT_WOOD_33);
	}

	public void ballEnteredGutter(GameSoundsContext context)
	{
		// Stops the roll sound before the gutter sound so the two do not overlap.
		stopRollingSound(context);
		context.playInstance(ballEnteredGutterSound);
		
		Haptics.playGameFeedback(context.currentPlayer, Haptics.DOUBLE_SHARP_CLICK_66);
	}

	public void ballRollEnded(boolean onGutterball, GameSoundsContext context)
	{
		stopRollingSound(context);
		context.playInstance(onGutterball ? ballRollEndedInGutter : ballRollEnded);
	}

	public void ballExploded(GameSoundsContext context)
	{
		// Lazily loads the explosion sound on the first explosion of any ball.
		if (SHARED_EXPLOSION_INSTANCE == null)
		{
			SHARED_EXPLOSION_INSTANCE = getSoundEffectInstance("bombblow.ogg");
		}

		context.playInstance(SHARED_EXPLOSION_INSTANCE);
		stopRollingSound(context);
		Haptics.playGameFeedback(context.currentPlayer, Haptics.EXPLOSION7);
	}

	/**
	 * Does its work only once per roll and returns whether it did, which lets subclasses stop
	 * their own loops exactly once. The roll sound is stopped when it loops or when the alley has
	 * not asked it to continue; for example, the space alley sets continueRollAtEnd to true with a
	 * non-looping sound, so that sound plays to its end.
	 */
	protected boolean stopRollingSound(GameSoundsContext context)
	{
		boolean stopped = false;
		if (rolling)
		{
			rolling = false;
			if (ballRolledSound != null && (ballRolledSound.getLoop() || !continueRollAtEnd))
				context.stopInstance(ballRolledSound);
			Haptics.stopAll();
			stopped = true;
		}

		return stopped;
	}

	public void ballRemoved(GameSoundsContext context)
	{
		stopRollingSound(context);
	}

	/**
	 * Returns null for names not registered in namedSoundSets.
	 */
	public static BallSoundSet getSoundSet(String name)
	{
		return namedSoundSets.get(name);
	}

	/**
	 * Picks a sound by count: 1 gives the single-pin sound, anything below 8 (0 included) gives
	 * the few-pins sound, and 8 or more gives the many-pins sound; for example, 5 pins plays
	 * pins_few.ogg.
	 */
	public void playSoundForHittingPins(int numPins, GameSoundsContext context)
	{
	    if (numPins == 1)
	      context.playSound(SoundEffect.getSoundEffectNamed("single_pin.ogg"));
	    else if (numPins < 8)
	      context.playSound(SoundEffect.getSoundEffectNamed("pins_few.ogg"));
	    else
	      context.playSound(SoundEffect.getSoundEffectNamed("pins_many.ogg"));
	    
	    playHapticForHittingPins(numPins, context);
	}
	
	/**
	 * Haptic tiers: 1 pin gives a sharp click, up to 3 (0 included) a triple click, 4 to 6
	 * EXPLOSION5, and 7 or more EXPLOSION1. Subclasses override this to suppress or replace it.
	 */
	protected void playHapticForHittingPins(int numPins, GameSoundsContext context)
	{
		if (numPins == 1)
			Haptics.playGameFeedback(context.currentPlayer, Haptics.SHARP_CLICK_100);
		else if (numPins <= 3)
			Haptics.playGameFeedback(context.currentPlayer, Haptics.TRIPLE_STRONG_CLICK_33);
		else if (numPins <= 6)
			Haptics.playGameFeedback(context.currentPlayer, Haptics.EXPLOSION5);
		else
			Haptics.playGameFeedback(context.currentPlayer, Haptics.EXPLOSION1);
	}

	/**
	 * Replaces the roll and end sounds with its own looping hum and end sound, and clears the
	 * gutter-entry sound.
	 */
	private static final class UFOSounds extends BallSoundSet
	{
		private SoundEffectInstance ufoRollingLoop;
		private SoundEffectInstance ufoEnd;

		public UFOSounds()
		{
			resetUFOSounds();
		}

		/**
		 * Loads the two instances only once, then writes them into the inherited slots each time
		 * it is called, so the alley's values are overwritten.
		 */
		private void resetUFOSounds()
		{
			if (ufoRollingLoop == null)
			{
				ufoRollingLoop = SoundEffect.getSoundEffectNamed("ufo_roll.ogg").instantiate();
				ufoRollingLoop.setLoop(true);
				ufoEnd = SoundEffect.getSoundEffectNamed("ufo_end.ogg").instantiate();
			}

			super.ballRolledSound = ufoRollingLoop;
			super.ballEnteredGutterSound = null;
			super.ballRollEnded = ufoEnd;
			super.ballRollEndedInGutter = ufoEnd;
		}

		/**
		 * Does not call stopRollingSound, so the rolling loop and its haptics continue through the
		 * gutter until the roll ends.
		 */
		@Override
		public void ballEnteredGutter(GameSoundsContext context)
		{
			//overrides old behavior of playing gutterball sound upon entering gutter.
			context.playInstance(super.ballEnteredGutterSound);
		}

		@Override
		public void applyAlleySoundOverrides(Location location)
		{
			// The alley is applied first and the UFO sounds afterwards, so the UFO sounds win over
			// any alley choice.
			super.applyAlleySoundOverrides(location);

			resetUFOSounds();
		}

		@Override
		public void ballRollEnded(boolean onGutterball, GameSoundsContext context)
		{
			super.ballRollEnded(onGutterball, context);

			context.stopInstance(super.ballEnteredGutterSound);
		}
	}

	
	/**
	 * Plays a random pig noise over and over while rolling; the same two effects are reused for
	 * selection and equipping.
	 */
	private static final class HamboneBallSounds extends RandomRollingSoundSet
	{
		/**
		 * Set after the super constructor has assigned effects, so it refers to the same array.
		 */
		private SoundEffect[] pig = effects;

		public HamboneBallSounds()
		{
			super(new SoundEffect[]{SoundEffect.getSoundEffectNamed("pig_oinks.ogg"), SoundEffect.getSoundEffectNamed("pig_squeal.ogg")});
		}

		/**
		 * Index 0 (oinks) on selection and index 1 (squeal) on equipping, played through
		 * SoundManager rather than the context.
		 */
		public void ballSelected(GameSoundsContext context)
		{
			SoundManager.playSoundEffect(pig[0]);
		}

		public void ballEquipped(GameSoundsContext context)
		{
			SoundManager.playSoundEffect(pig[1]);
		}

	}

	/**
	 * Turkey noises repeat at random while rolling; the first two are also used for selection and
	 * equipping.
	 */
	private static final class TurkeyBallSounds extends RandomRollingSoundSet
	{
		private SoundEffect[] turkey = effects;

		public TurkeyBallSounds()
		{
			super(new SoundEffect[]{SoundEffect.getSoundEffectNamed("turkey1.ogg"), SoundEffect.getSoundEffectNamed("turkey2.ogg"), SoundEffect.getSoundEffectNamed("turkey3.ogg"), });
		}

		public void ballSelected(GameSoundsContext context)
		{
			context.playSound(turkey[0]);
		}

		public void ballEquipped(GameSoundsContext context)
		{
			context.playSound(turkey[1]);
		}
	}

	/**
	 * Adds a siren while the ball rolls: a start clip followed by a loop. It fizzles when the roll
	 * ends or reaches the gutter, and goes silent without a fizzle on an explosion or removal.
	 */
	private static final class NukeSounds extends BallSoundSet
	{
		private SoundEffectInstance sirenStart;
		private SoundEffectInstance sirenLoop;
		private boolean sirenSounding;
		private SoundEffect bombFizzle;

		@Override
		public void ballRolled(GameSoundsContext context)
		{
			// The siren starts before the normal roll sound and haptics.
			startSiren(context);

			super.ballRolled(context);
		}

		/**
		 * sirenSounding keeps repeated rolls from restarting the siren. The runnable first runs
		 * after the start clip's duration. If the clip has finished and the game is not paused, it
		 * switches to the loop; otherwise it tries again after the remaining time, for example
		 * duration 3.0 minus current time 2.5 gives a recheck after 0.5. The chain ends once
		 * stopSiren clears sirenSounding.
		 */
		private void startSiren(final GameSoundsContext context)
		{
			if (sirenStart == null)
			{
				sirenStart = getSoundEffectInstance("nuke_start.ogg");
				sirenLoop = getLoopingSoundEffectInstance("nuke_loop.ogg");
			}

			if (!sirenSounding)
			{
				sirenSounding = true;
				context.playInstance(sirenStart);

				Runnable continueSirenRunnable = new Runnable()
				{
					public void run()
					{
						if (sirenSounding)
						{
							if (!sirenStart.getPlaying() && !context.isPaused())
							{
								context.playInstance(sirenLoop);
							}
							else
							{
								float time = sirenStart.getCurrentTime();
								float duration = sirenStart.getSoundEffect().getDuration();
								Director.runOnMainThread(this, duration - time);
							}
						}
					}
				};

				Director.runOnMainThread(continueSirenRunnable, sirenStart.getSoundEffect().getDuration());
			}
		}

		private void stopSiren(GameSoundsContext context)
		{
			if (sirenSounding)
			{
				sirenSounding = false;
				context.stopInstance(sirenStart);
				context.stopInstance(sirenLoop);
			}
		}

		/**
		 * Plays the fizzle only if the siren is still on, so a siren already stopped by an
		 * explosion or removal ends silently.
		 */
		private void fizzle(GameSoundsContext context)
		{
			if (sirenSounding)
			{
				stopSiren(context);

				if (bombFizzle == null)
					bombFizzle = SoundEffect.getSoundEffectNamed("bomb_fizzle.ogg");

				context.playSound(bombFizzle);
			}
		}

		@Override
		protected void playHapticForHittingPins(int numPins, GameSoundsContext context)
		{
			//suppress haptics
		}

		@Override
		public void ballRemoved(GameSoundsContext context)
		{
			super.ballRemoved(context);
			stopSiren(context);
		}
		
		@Override
		public void ballEnteredGutter(GameSoundsContext context)
		{
			fizzle(context);

			super.ballEnteredGutter(context);
		}

		/**
		 * Stops the siren before exploding, which also means a later ballRollEnded will not
		 * fizzle.
		 */
		@Override
		public void ballExploded(GameSoundsContext context)
		{
			stopSiren(context);
			super.ballExploded(context);
		}
		
		@Override
		public void ballRollEnded(boolean onGutterball, GameSoundsContext context)
		{
			fizzle(context);

			super.ballRollEnded(onGutterball, context);
		}
	}

	/**
	 * Adds a looping dog sound under the normal roll sound and stops it together with the roll.
	 */
	private static class DogSounds extends BallSoundSet
	{
		private SoundEffectInstance rollingLoop;
		@Override
		public void ballRolled(GameSoundsContext context)
		{
			if (rollingLoop == null)
				rollingLoop = getLoopingSoundEffectInstance("dog.ogg");

			context.playInstance(rollingLoop);

			super.ballRolled(context);
		}

		@Override
		protected boolean stopRollingSound(GameSoundsContext context)
		{
			// The loop is stopped only when the base method actually ended a roll, so it is not
			// stopped twice.
			if (super.stopRollingSound(context))
			{
				if (rollingLoop != null)
					context.stopInstance(rollingLoop);
				return true;
			}

			return false;
		}
	}

	/**
	 * Same pattern as DogSounds, with the cat loop.
	 */
	private static class CatSounds extends BallSoundSet
	{
		private SoundEffectInstance rollingLoop;
		@Override
		public void ballRolled(GameSoundsContext context)
		{
			if (rollingLoop == null)
				rollingLoop = getLoopingSoundEffectInstance("cat.ogg");

			context.playInstance(rollingLoop);

			super.ballRolled(context);
		}

		@Override
		protected boolean stopRollingSound(GameSoundsContext context)
		{
			if (super.stopRollingSound(context))
			{
				if (rollingLoop != null)
					context.stopInstance(rollingLoop);
				return true;
			}

			return false;
		}
	}

	
	/**
	 * Adds a looping kingpin sound during the roll and plays an end sound when the roll stops. The
	 * instances are static, so they are loaded once for the class.
	 */
	private static final class KingpinSounds extends BallSoundSet
	{
		private static SoundEffectInstance rollingLoop;
		private static SoundEffectInstance endSound;

		@Override
		public void ballRolled(GameSoundsContext context)
		{
			if (rollingLoop == null)
			{
				rollingLoop = getLoopingSoundEffectInstance("kingpin.ogg");
				endSound = getSoundEffectInstance("kingpinend.ogg");
			}

			context.playInstance(rollingLoop);

			super.ballRolled(context);
		}

		@Override
		protected boolean stopRollingSound(GameSoundsContext context)
		{
			if (super.stopRollingSound(context))
			{
				if (rollingLoop != null)
					context.stopInstance(rollingLoop);
				// The end sound plays only when a roll was really in progress, because this branch
				// runs only when the base method reports a stop.
				context.playInstance(endSound);
				return true;
			}

			return false;
		}
	}

	/**
	 * Keeps playing randomly chosen effects, one after another, for as long as rolling stays true.
	 */
	private static class RandomRollingSoundSet extends BallSoundSet
	{
		private SoundEffectInstance randomInstance;

		protected SoundEffect[] effects;

		public RandomRollingSoundSet(SoundEffect[] sounds)
		{
			effects = sounds;
		}

		@Override
		public void ballRolled(GameSoundsContext context)
		{
			playRandomNoise(context);

			super.ballRolled(context);
		}

		/**
		 * The runnable stops once rolling is cleared. When the current noise has finished and the
		 * game is not paused, it starts a new random noise, which schedules the same kind of check
		 * again. Otherwise it rechecks after the noise's remaining time.
		 */
		private void playRandomNoise(final GameSoundsContext context)
		{
			Runnable runnable = new Runnable()
			{
				public void run()
				{
					if (rolling)
					{
						if (!randomInstance.getPlaying() && !context.isPaused())
							playRandomNoise(context);
						else
						{
							float time = randomInstance.getCurrentTime();
							float duration = randomInstance.getSoundEffect().getDuration();
							Director.runOnMainThread(this, duration - time);
						}
					}
				}
			};
			playRandomNoise(context, runnable);
		}

		/**
		 * Picks an entry of effects with Random.sharedRandom. A null entry plays nothing and
		 * schedules nothing, which ends the chain. Each noise gets its own new instance, and
		 * randomInstance tracks the latest one for the runnable.
		 */
		private void playRandomNoise(GameSoundsContext context, Runnable playNextNoise)
		{
			SoundEffect soundEffect = effects[Random.sharedRandom.nextInt(effects.length)];

			if (soundEffect != null)
			{
				randomInstance = soundEffect.instantiate();
				context.playInstance(randomInstance);

				Director.runOnMainThread(playNextNoise, randomInstance.getSoundEffect().getDuration());
			}
		}
	}


	/**
	 * Plays a ticking loop from the moment the ball is equipped or added until the roll ends, the
	 * ball reaches the gutter, explodes or is removed. Only the gutter and roll-end paths play a
	 * fizzle.
	 */
	private static final class BombBallSounds extends BallSoundSet
	{
		private SoundEffectInstance bombTickLoop;
		private boolean bombTicking;
		private SoundEffect bombFizzle;

		@Override
		public void ballEquipped(GameSoundsContext context)
		{
			super.ballEquipped(context);
			startTicking(context);
		}

		@Override
		public void ballAdded(GameSoundsContext context)
		{
			startTicking(context);
		}

		/**
		 * bombTicking prevents a second playback when both ballEquipped and ballAdded fire.
		 */
		private void startTicking(GameSoundsContext context)
		{
			if (bombTickLoop == null)
				bombTickLoop = getLoopingSoundEffectInstance("bombloop.ogg");
			if (!bombTicking)
			{
				bombTicking = true;
				context.playInstance(bombTickLoop);
			}
		}

		private void fizzle(GameSoundsContext context)
		{
			if (bombTicking)
			{
				bombTicking = false;
				context.stopInstance(bombTickLoop);

				if (bombFizzle == null)
					bombFizzle = SoundEffect.getSoundEffectNamed("bomb_fizzle.ogg");

				context.playSound(bombFizzle);
			}
		}

		@Override
		protected void playHapticForHittingPins(int numPins, GameSoundsContext context)
		{
			//do nothing -- suppress haptics.
		}

		/**
		 * Stops the tick without a fizzle.
		 */
		@Override
		public void ballRemoved(GameSoundsContext context)
		{
			super.ballRemoved(context);
			if (bombTicking)
			{
				bombTicking = false;
				context.stopInstance(bombTickLoop);
			}
		}

		@Override
		public void ballEnteredGutter(GameSoundsContext context)
		{
			fizzle(context);

			super.ballEnteredGutter(context);
		}

		/**
		 * Stops the tick silently so the explosion is not preceded by a fizzle.
		 */
		@Override
		public void ballExploded(GameSoundsContext context)
		{
			if (bombTicking)
			{
				bombTicking = false;
				context.stopInstance(bombTickLoop);
			}
			super.ballExploded(context);
		}
		
		@Override
		public void ballRollEnded(boolean onGutterball, GameSoundsContext context)
		{
			fizzle(context);

			super.ballRollEnded(onGutterball, context);
		}

	}

	/**
	 * Replaces the base roll with a looping lightning sound and an engine haptic. It sets rolling
	 * itself because it does not call the base ballRolled.
	 */
	private static final class LightningBallSounds extends BallSoundSet
	{
		private static SoundEffectInstance rollingLoop;

		/**
		 * True while the roll haptic should be cut when the roll stops; a pin hit clears it so its
		 * explosion haptic can keep playing.
		 */
		private boolean stopHapticsOnRollEnd;

		@Override
		public void ballRolled(GameSoundsContext context)
		{
			rolling = true;
			stopHapticsOnRollEnd = true;
			if (rollingLoop == null)
				rollingLoop = getLoopingSoundEffectInstance("lightningball_loop.ogg");
			context.playInstance(rollingLoop);
			Haptics.playGameFeedback(context.currentPlayer, Haptics.ENGINE1_33);
		}

		/**
		 * Stops only this class's loop, not the inherited ballRolledSound, which is never started
		 * for this ball.
		 */
		@Override
		protected boolean stopRollingSound(GameSoundsContext context)
		{
			boolean stopped = false;
			if (rolling)
			{
				rolling = false;
				if (rollingLoop != null)
					context.stopInstance(rollingLoop);

				if (stopHapticsOnRollEnd)
				{
					Haptics.stopAll();
				}
				stopped = true;
			}
			return stopped;
		}

		@Override
		protected void playHapticForHittingPins(int numPins, GameSoundsContext context)
		{
			// Cuts the engine haptic, plays a single explosion haptic whatever the pin count, and
			// keeps the roll end from stopping it.
			Haptics.stopAll();
			stopHapticsOnRollEnd = false;
			Haptics.playGameFeedback(context.currentPlayer, Haptics.EXPLOSION7);
		}

	}

	/**
	 * Uses the base behaviour unchanged.
	 */
	private static final class GooseEggSounds extends BallSoundSet
	{
	}

	/**
	 * Fills some or all of a BallSoundSet's sound slots for one alley theme.
	 */
	private static interface AlleySoundSet
	{
		public void apply(BallSoundSet soundSet);
	}

	private static class NormalAlleySoundSet implements AlleySoundSet
	{
		/**
		 * Fills all six slots and clears continueRollAtEnd, so it fully resets a set; the gutter
		 * and non-gutter roll ends share one instance.
		 */
		public void apply(BallSoundSet soundSet)
		{
			soundSet.ballSelectedSound = SHARED_BALL_SELECT_INSTANCE;
			soundSet.ballAddedSound = SoundManager.getSharedConfirmInstance();
			soundSet.ballRolledSound = SHARED_BALL_ROLL_INSTANCE;
			soundSet.ballEnteredGutterSound = SHARED_ENTER_GUTTER_INSTANCE;
			soundSet.ballRollEnded = SHARED_ROLL_END_INSTANCE;
			soundSet.ballRollEndedInGutter = SHARED_ROLL_END_INSTANCE;
      soundSet.continueRollAtEnd = false;
		}
	}

	private static class GrassAlleySoundSet extends NormalAlleySoundSet
	{
		private static SoundEffectInstance grassRolledSound;
		private static SoundEffectInstance grassRollEndedSound;

		/**
		 * Starts from the normal alley, then swaps in a looping grass roll and its own end sound;
		 * the gutter end keeps the shared one.
		 */
		public void apply(BallSoundSet soundSet)
		{
			super.apply(soundSet);
			if (grassRolledSound == null)
			{
				grassRolledSound = getLoopingSoundEffectInstance("package://gridiron.tar.gz:gridirongrass.ogg");
				grassRollEndedSound = getSoundEffectInstance("package://gridiron.tar.gz:gridirongrassend.ogg");
			}
			soundSet.ballRolledSound = grassRolledSound;
			soundSet.ballRollEnded = grassRollEndedSound;
		}
	}


	private static class BlackbeardsCoveAlleySoundSet extends NormalAlleySoundSet
	{
		private static SoundEffectInstance gutterBallSound;

		/**
		 * Changes only the gutter-entry sound and does not call the normal apply, so the other
		 * slots keep their earlier values.
		 */
		public void apply(BallSoundSet soundSet)
		{
			if (gutterBallSound == null)
				gutterBallSound = getSoundEffectInstance("package://blackbeardscove_v2.tar.gz:pirate_gutterball.ogg");
			soundSet.ballEnteredGutterSound = gutterBallSound;
		}
	}

	private static class SpaceAlleySoundSet extends NormalAlleySoundSet
	{
		private static SoundEffectInstance spaceRolledSound;

		/**
		 * Replaces only the roll sound, which is not set to loop, and sets continueRollAtEnd so
		 * stopRollingSound lets it play to its end.
		 */
		public void apply(BallSoundSet soundSet)
		{
			if (spaceRolledSound == null)
				spaceRolledSound = getSoundEffectInstance("package://space.tar.gz:space_ball.ogg");
			soundSet.ballRolledSound = spaceRolledSound;
      soundSet.continueRollAtEnd = true;
		}
	}
}
