/*
 * Turns a particle configuration into one of two displayers that drive BallParticle instances from
 * ball state changes and events. The configured timing names map to Timing values. Looping timings
 * yield an action that, while the ball is in a matching state, runs every frame to keyframe the
 * producer at the ball's position and pauses emission when the ball is out of range. Event timings
 * yield a displayer that plays a fresh particle at the ball's position each time a matching event
 * arrives. Owners forward state transitions and events through the BallParticleDisplayer
 * interface.
 */
package com.welronix.pbachallenge.object.balldisplay;

import com.welronix.pbachallenge.object.PhysicsBoundModel;
import com.welronix.pbachallenge.object.balldisplay.BallDisplayer.BallState;
import com.welronix.pbachallenge.views.BallDisplayingView;
import com.welronix.system.crashreport.Asserts;
import com.welronix.ui.action.Action;
import com.welronix.ui.action.WaitAction;
import com.welronix.ui.particles.ParticleProducer;
import com.welronix.util.Dictionary;
import com.welronix.util.Point3D;
import com.welronix.util.Rect;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BallParticleDisplayerManager {
	/**
	 * Looping timings are ball states during which particles are produced continuously;
	 * non-looping ones are one-off events delivered through sendEvent.
	 */
	public static enum Timing {
		SETUP("setup", true),
		BOWLING("bowling", true),
		IN_GUTTER("inGutter", true),
		AFTER_HIT_PINS("afterHitPins", true),
		ON_HIT_PINS("onHitPins", false),
		ON_EXPLODE("onExplode", false);
	    
	    private final boolean isLooping;
		
	    Timing(String name, boolean loops) {
		    isLooping = loops;
		    // Each constant registers its configuration name in the shared map, so getTiming can
		    // look it up by that name.
		    timingByName.put(name, this);
		}
		
		public boolean isLooping() {
			return isLooping;
		}
		
		public boolean isEvent() {
			return !isLooping;
		}
		
		/**
		 * A null list gives an empty set; unknown names raise an assertion and are skipped, and
		 * repeated names collapse into one entry.
		 */
		static public EnumSet<Timing> getTimingFromArray(List<String> names) {
			EnumSet<Timing> ret = EnumSet.noneOf(Timing.class);
			if (names != null) {
				for (String name : names) {
					Timing timing = Timing.getTiming(name);
					Asserts.CSAssert(timing != null, "Invalid timing: %s", name);
					if (timing != null) {
						ret.add(timing);
					}
				}
			}
			return ret;
		}
		
		static public Timing getTiming(String name) {
			return timingByName.get(name);
		}
	}
	
	private static Map<String, Timing> timingByName = new HashMap<String, Timing>();
	
	public static BallParticleDisplayer makeBallParticleDisplayer(PhysicsBoundModel model, BallDisplayingView alley, Dictionary configuration) {
		List<String> timingConfig = configuration.getList("timing");
		EnumSet<Timing> timing = Timing.getTimingFromArray(timingConfig);
		BallParticleDisplayer ret;
		// An empty set, from a missing list or from only unknown names, asserts and yields null,
		// so callers must handle a null displayer.
		if (timing.size() == 0) {
			Asserts.CSAssert(false, "No timing (or invalid config) for this particle: %s", configuration);
			ret = null;
		} else {
			boolean looping = false;
			boolean event = false;
			for (Timing t : timing) {
				if (t.isLooping()) {
					looping = true;
				} else {
					event = true;
				}
			}
			// Mixing looping and event timings only asserts and construction goes on with the
			// looping displayer, so ["bowling", "onExplode"] gives an UpdateBallParticlesAction
			// that never plays a particle on explode.
			if (looping == event) {
				Asserts.CSAssert(false, "Invalid timing: %s", timingConfig);
			}
			if (looping) {
				ret = new UpdateBallParticlesAction(model, alley, configuration, timing);
			} else {
				ret = new OneShotBallParticleDisplayer(model, alley, configuration, timing);
			}
		}		
		return ret;
	}
	
	public interface BallParticleDisplayer {
		void setModel(PhysicsBoundModel aModel);
		public PhysicsBoundModel getModel();
		void ballTransitionedState(BallState oldState, BallState newState);
		void sendEvent(Timing event);
		
		/**
		 * Swaps in a new particle system for this. Used for the preview.
		 */
		void swapSystemForPreview();
	}
	
	
	/**
	 * The UpdateBallParticles action keeps the location of the ball particle in the correct position.  
	 * It turns particle production on and off based on the ball's state and position.
	 */
	private static class UpdateBallParticlesAction extends Action implements BallParticleDisplayer {
		private BallParticle particle;
		/**
		 * Seconds since the last restart, plus any loop-boundary nudges; the position within the
		 * producer's loop is this value modulo duration.
		 */
		private float elapsed;
		private EnumSet<Timing> timing;
		private BallDisplayingView alley;
		
		// Production pauses while the ball is outside this rect
		private final Rect producingRect;
		
		private boolean paused;
		private float pausedTime;
		
		// Emission rate of the producer while it is producing
		private float normalProducerRate;
		private float longestLifespan;
		
		private float duration;
		/**
		 * Counts rolls for this displayer and advances each time the ball leaves AFTER_HIT_PINS.
		 */
		private int currentRoll;
		
		private int loopCount;
		/**
		 * Loop time of the newest position keyframe; keyframeToDelete holds the one before it,
		 * which the next update removes, with -1 meaning none.
		 */
		private float lastKeyFrame = 0;
		private float keyframeToDelete = -1;
		/**
		 * True while this action is registered with the alley; restart and remove check it, so
		 * repeated calls do nothing.
		 */
		private boolean added;
		/**
		 * Roll on which the ball exploded; production stays off for that roll, and -1 means no
		 * explosion.
		 */
		private int blownUpRoll = -1;
		
		private Point3D worldPos = new Point3D();
		
		public UpdateBallParticlesAction(PhysicsBoundModel aModel, BallDisplayingView theAlley, Dictionary configuration, EnumSet<Timing> particleTiming) {
			particle = new BallParticle(aModel, theAlley, configuration);
			producingRect = configuration.getRect("validRect");
			
			alley = theAlley;
			timing = particleTiming;
			ParticleProducer producer = particle.getProducer();
			// Property values are read at loop time 0, where the rate keyframe lives.
			normalProducerRate = producer.getFloatProperty(ParticleProducer.PROPERTY_PRODUCER_RATE, 0);
			// The longest a particle can live: a 2 second lifespan with 0.5 variation gives 3
			// seconds; remove uses it so particles already emitted can finish.
			longestLifespan = producer.getFloatProperty(ParticleProducer.PROPERTY_PARTICLE_LIFESPAN, 0) * (1 + producer.getFloatProperty(ParticleProducer.PROPERTY_PARTICLE_LIFESPAN_VARIATION, 0));
			duration = producer.getSequenceLength();
		}
		
		
		
		@Override
		public void setModel(PhysicsBoundModel aModel) {
			particle.setModel(aModel);
		}
		
		@Override
		public PhysicsBoundModel getModel() {
			return particle.model;
		}
		
		@Override
		public void ballTransitionedState(BallState oldState, BallState newState) {
			// Production is compared before and after the transition, so only a change toggles the
			// producer; for timing {BOWLING}, going from BOWLING to AFTER_HIT_PINS turns it off.
			boolean wasProducing = shouldProduceParticles(oldState, currentRoll);
			// The roll counter advances before the new state is judged, which also lifts an
			// explosion block left from the previous roll.
			if (oldState.getStateHidden(false) == BallState.AFTER_HIT_PINS && newState.getStateHidden(false) != BallState.AFTER_HIT_PINS) {
				currentRoll ++;
			}
			boolean shouldBeProducingNow = shouldProduceParticles(newState, currentRoll);
			if (wasProducing != shouldBeProducingNow) {
				if (shouldBeProducingNow) {
					restart();
				} else {
					remove();
				}
			}
		}
		
		/**
		 * Should we turn the producer on, or turn the producer off?
		 */
		private boolean shouldProduceParticles(BallState state, int rollNumber) {
			boolean shouldProduce = false;
			if (rollNumber != blownUpRoll) {
				// States not listed here produce nothing, and ADDING and REMOVING count as SETUP.
				switch (state.getStateHidden(false)) {
					case BOWLING:
						shouldProduce = timing.contains(Timing.BOWLING);
						break;
					case AFTER_HIT_PINS:
						shouldProduce = timing.contains(Timing.AFTER_HIT_PINS);
						break;
					case ADDING:
					case REMOVING:
					case SETUP:
						shouldProduce = timing.contains(Timing.SETUP);
						break;
					case IN_GUTTER:
						shouldProduce = timing.contains(Timing.IN_GUTTER);
						break;
				}
			}
			return shouldProduce;
		}
		
		@Override
		public void sendEvent(Timing event) {
			// Only the explode event matters here: production stops at once and stays off for the
			// rest of this roll.
			if (event == Timing.ON_EXPLODE) {
				remove();
				blownUpRoll = currentRoll;
			}
		}

		public void restart() {
			if (!added) {
				paused = false;
				added = true;
				alley.addAction(this);
				// If the old producer is still in the system, for instance fading out after
				// remove, it is left to finish without looping and a fresh producer from the same
				// file takes over, so the fading particles are not cut off.
				if (particle.system.getProducers().contains(particle.producer)) {
					particle.producer.setLoops(false);
					particle.producer = new ParticleProducer(particle.particleFile);
				}
				// Undoes what remove changed: the full sequence length, looping and the configured
				// rate, starting from time 0 at the ball's current position.
				particle.producer.setSequenceLength(duration);
				particle.producer.setLoops(true);
				particle.producer.setProperty(ParticleProducer.PROPERTY_PRODUCER_RATE, 0.0f, normalProducerRate);
				particle.producer.setCurrentTime(0);
				elapsed = 0;
				loopCount = 0;
				particle.addPositionKeyFrames(0);
				particle.system.addProducer(particle.producer);
			}
		}
		
		public void remove() {
			if (added) {
				alley.removeAction(this);
				added = false;
				// Stops emission and shortens the sequence to the time production ran plus the
				// longest lifespan, so the now non-looping producer ends once its last particles
				// die; stopping at 1.2 s with a 3 s lifespan gives 4.2 s.
				particle.producer.setProperty(ParticleProducer.PROPERTY_PRODUCER_RATE, 0, 0);
				// If production was already paused, pausedTime already marks when emission stopped
				// and is kept.
				if (!paused) {
					pausedTime = elapsed;
				}
				particle.producer.setSequenceLength(pausedTime + longestLifespan);
				paused = false;
				particle.producer.setLoops(false);
				// Clears the pending keyframes and then adds one at time 0 at the ball's current
				// position.
				if (keyframeToDelete >= 0) {
					particle.removeKeyFrame(keyframeToDelete);
					keyframeToDelete = -1;
				}
				particle.removeKeyFrame(lastKeyFrame);
				lastKeyFrame = 0;
				particle.addPositionKeyFrames(0);
			}
		}
		
		private void setProductionPaused(boolean shouldBePaused) {
			if (paused != shouldBePaused) {
				paused = shouldBePaused;
				if (paused) {
					pausedTime = elapsed;
				}
				// The rate is set as its time-0 keyframe, switching emission between zero and the
				// normal rate.
				particle.producer.setProperty(ParticleProducer.PROPERTY_PRODUCER_RATE, 0, shouldBePaused ? 0 : normalProducerRate);
			}
		}
		
		/**
		 * Re-keys the position held at oldTime onto newTime; update uses this to carry the latest
		 * position to the start of a new loop.
		 */
		private void moveKeyFrames(float oldTime, float newTime) {
			float x, y, z;
			x = particle.producer.getFloatProperty(ParticleProducer.PROPERTY_PRODUCER_POSITION_X, oldTime);
			y = particle.producer.getFloatProperty(ParticleProducer.PROPERTY_PRODUCER_POSITION_Y, oldTime);
			z = particle.producer.getFloatProperty(ParticleProducer.PROPERTY_PRODUCER_POSITION_Z, oldTime);
			particle.removeKeyFrame(oldTime);
			particle.addKeyFrame(newTime, x, y, z);
		}
		
		@Override
		public void update(float dt) {
			elapsed += dt;
			// Splits elapsed into whole loops and time within the loop; with duration 2 and
			// elapsed 4.5, that is loop 2 at 0.5 s.
			int newLoopCount = (int) (elapsed / duration);
			float now = elapsed - newLoopCount * duration;
			// On entering a new loop, the newest keyframe moves to time 0 so the restarted
			// sequence begins where the ball is; landing exactly on the boundary also nudges the
			// system and elapsed forward by 0.001 s.
			if (newLoopCount > loopCount) {
				loopCount = newLoopCount;
				if (now == 0) {
					float fudge = 0.001f - now; // step slightly past the start of the loop
					particle.system.update(fudge);
					elapsed += 0.001f;
				}
				moveKeyFrames(lastKeyFrame, 0);
				lastKeyFrame = 0;
			}
			
			// Drops the keyframe from two updates ago, so after this update only the previous and
			// current positions remain.
			if (keyframeToDelete >= 0) {
				particle.removeKeyFrame(keyframeToDelete);
			}
			
        	particle.model.getWorldPosition(worldPos);
			boolean pauseProduction;
        	// A world y below -0.05 pauses emission; otherwise the optional rect, tested on x and
        	// z, decides.
        	if (worldPos.y < -0.05f) {
        		pauseProduction = true;
        	} else {
        		pauseProduction = false;
        	}
        	
			if (!pauseProduction && producingRect != null) {
				if (!producingRect.contains(worldPos.x, worldPos.z)) {
					pauseProduction = true;
				} else {
					pauseProduction = false;
				}
			}
			// Pausing only changes the rate, so keyframing goes on and the emitter keeps following
			// the ball while paused.
			setProductionPaused(pauseProduction);
			particle.addPositionKeyFrames(now);
			keyframeToDelete = lastKeyFrame;
			lastKeyFrame = now;
		}
		
		@Override
		public float getDuration() {
			// Infinite, so the alley never ends this action on its own; only remove takes it off.
			return Float.POSITIVE_INFINITY;
		}
		
		@Override
		public float getElapsed() {
			return elapsed;
		}
		
		@Override
		public void swapSystemForPreview() {
			// A producer still in the old system is stopped through remove and cleared, so
			// updateSystem builds a new one and picks the system again; restart then begins
			// production there.
			boolean producing = particle.system.getProducers().contains(particle.producer);
			if (producing) {
				remove();
				particle.producer = null;
			}
			particle.updateSystem(alley);
			// The stored keyframe time belonged to the old producer, so nothing should be removed
			// on the next update.
			keyframeToDelete = -1;
			restart();
		}
	}
	

	/**
	 * OneShotBallParticleDisplayer does not keep the location of the
	 * ball particle in the correct position. When one of its timing events
	 * is sent, it plays a new particle at the ball's current position.
	 * 
	 */
	private static class OneShotBallParticleDisplayer implements BallParticleDisplayer {
		private EnumSet<Timing> timing;
		private BallDisplayingView alley;
		private PhysicsBoundModel model;
		private float startTime;
		private Dictionary config;
		
		public OneShotBallParticleDisplayer(PhysicsBoundModel aModel, BallDisplayingView theAlley, Dictionary configuration, EnumSet<Timing> particleTiming) {
			model = aModel;
			alley = theAlley;
			config = configuration;
			timing = particleTiming;
			// Delay in seconds before a played particle starts; zero or less starts it at once.
			startTime = configuration.getFloat("startTime");
		}
		
		@Override
		public void setModel(PhysicsBoundModel aModel) {
			model = aModel;
		}
		
		@Override
		public PhysicsBoundModel getModel() {
			return model;
		}

		@Override
		public void ballTransitionedState(BallState oldState, BallState newState) {
			// ignored
		}
		
		@Override
		public void sendEvent(Timing event) {
			// Each matching event builds a fresh BallParticle, so overlapping events play
			// independently, each fixed at the ball's position when the event arrived.
			if (timing.contains(event)) {
				BallParticle particle = new BallParticle(model, alley, config);
				// We have no update step. Add particle at the time.
				particle.addPositionKeyFrames(0);
				if (startTime > 0) {
					// The wait action refers to the particle's start method by name and runs it
					// after startTime seconds.
					alley.addAction((new WaitAction(startTime)).thenRun(particle, "start"));
				} else {
					particle.start();
				}
			}
		}

		@Override
		public void swapSystemForPreview() {
			// do nothing
		}
	}


}
