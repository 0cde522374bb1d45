/*
 * Drives the on-screen ball through a throw. A state change runs stateDidChange. That method
 * either binds the model to the physics ball or parks it at the setup position, then shows or
 * hides it, starts or stops the drop-in and bounce actions, and passes the change on to the
 * particle displayers and components. Pin contacts and gutter notifications move the state forward
 * from bowling. A displayer restored from data keeps only its state and setup position; nothing
 * visual happens until initAfterLoading builds the model and replays the change from NOT_ADDED.
 */
package com.welronix.pbachallenge.object.balldisplay;

import com.welronix.pbachallenge.bullet.collision.narrowphase.Manifold;
import com.welronix.pbachallenge.game.BowlingBall;
import com.welronix.pbachallenge.game.Location;
import com.welronix.pbachallenge.gamedata.ResourceLoader;
import com.welronix.pbachallenge.object.BumpMapPhysicsBoundModel;
import com.welronix.pbachallenge.object.PhysicsBoundModel;
import com.welronix.pbachallenge.object.ShaderManager;
import com.welronix.pbachallenge.object.balldisplay.BallParticleDisplayerManager.BallParticleDisplayer;
import com.welronix.pbachallenge.object.balldisplay.BallParticleDisplayerManager.Timing;
import com.welronix.pbachallenge.object.programconfig.StandardBumpMapLightingConfig;
import com.welronix.pbachallenge.object.programconfig.StandardLightingConfig;
import com.welronix.pbachallenge.physics.Ball;
import com.welronix.pbachallenge.physics.BowlingSimulation;
import com.welronix.pbachallenge.physics.PhysicsSimulation;
import com.welronix.pbachallenge.sounds.GameSoundsContext;
import com.welronix.pbachallenge.ui.BallBounceAction;
import com.welronix.pbachallenge.views.BallDisplayingView;
import com.welronix.ui.action.Action;
import com.welronix.ui.action.CallFunctionAction;
import com.welronix.ui.action.Move3DAction;
import com.welronix.ui.gl.Texture2D;
import com.welronix.util.Dictionary;
import com.welronix.util.Log;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;
import com.welronix.util.Point3D;
import com.welronix.util.RGBAColor;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

/**
 * Shows a bowling ball on a BallDisplayingView: its model with textures and lighting, the
 * components attached to it and its particles. The state says where the ball is in a throw;
 * while bowling the model follows the physics ball through its motion state.
 */
public class BallDisplayer {

	/**
	 * Each state a ball can be seen in has a hidden twin, used while the game is not shown.
	 * The ordinal is saved, so the order is fixed.
	 */
	public enum BallState {
		NOT_ADDED,
		ADDING,
		/**
		 * Each hidden constant must come directly after the state it hides, because getStateHidden
		 * finds it at the shown state's ordinal plus one. Any new pair has to keep this layout,
		 * and the ordinals are also saved.
		 */
		ADDING_HIDDEN(ADDING),
		SETUP,
		SETUP_HIDDEN(SETUP),
		REMOVING,
		REMOVING_HIDDEN(REMOVING),
		BOWLING,
		BOWLING_HIDDEN(BOWLING),
		IN_GUTTER,
		IN_GUTTER_HIDDEN(IN_GUTTER),
		AFTER_HIT_PINS,
		AFTER_HIT_PINS_HIDDEN(AFTER_HIT_PINS),
		AFTER_FINISH,
		AFTER_FINISH_HIDDEN(AFTER_FINISH),
		DISPOSED;

		/**
		 * The visible twin of a hidden constant. It is null for shown states and for NOT_ADDED and
		 * DISPOSED.
		 */
		private final BallState shown;

		BallState() {
			shown = null;
		}

		BallState(BallState shown) {
			this.shown = shown;
		}

		/**
		 * The hidden or shown form of this state. NOT_ADDED and DISPOSED have only one form.
		 */
		public BallState getStateHidden(boolean hidden) {
			// For example, BOWLING_HIDDEN.getStateHidden(false) resolves shownState to BOWLING and
			// returns it. BOWLING.getStateHidden(true) returns values()[BOWLING.ordinal() + 1],
			// which is BOWLING_HIDDEN.
			BallState shownState = shown == null ? this : shown;
			if (shownState == NOT_ADDED || shownState == DISPOSED) {
				return this;
			}
			return hidden ? values()[shownState.ordinal() + 1] : shownState;
		}

		boolean isHidden() {
			return shown != null;
		}
	}

	/**
	 * The duration given to the drop-in Move3DAction while the state is ADDING.
	 */
	private static final float ADDING_TIME = 0.3f;
	/**
	 * The extra height above the setup height at which the drop-in starts.
	 */
	private static final float ADDING_DROP = 0.3f;
	/**
	 * The model's centre is placed at this height plus Ball.BALL_RADIUS, so the bottom of the ball
	 * rests at SETUP_HEIGHT.
	 */
	private static final float SETUP_HEIGHT = 0.04f;

	protected BowlingBall ball;
	protected PhysicsSimulation simulation;
	protected BallDisplayingView alley;
	protected GameSoundsContext sounds;
	/**
	 * May be null. It is changed through setPhysics, which moves the pin contact listener and the
	 * physics binding over to the new ball.
	 */
	protected Ball physics;
	/**
	 * Null until initAfterLoading. applyState skips stateDidChange while it is null.
	 */
	protected BumpMapPhysicsBoundModel model;

	/**
	 * Saved and restored by ordinal in saveData and the Dictionary constructor.
	 */
	private BallState state = BallState.NOT_ADDED;
	/**
	 * Used as the x coordinate of the model whenever it is not bound to physics.
	 */
	private float setupPosition;
	private boolean ballVisible;
	/**
	 * Can only be true while physics is non-null; setBallBoundToPhysics enforces this.
	 */
	private boolean ballBoundToPhysics;

	private ResourceLoader.TextureResourceLoader textureLoader;
	private ResourceLoader.TextureResourceLoader bumpMapLoader;
	private ResourceLoader.TextureResourceLoader specMapLoader;
	private final List<BallComponent> components = new ArrayList<BallComponent>();
	/**
	 * Particle effects live as definitions crossed with sources. There is one displayer per pair,
	 * so 2 sources and 3 definitions make 6 displayers.
	 */
	private final List<Dictionary> particleDefinitions = new ArrayList<Dictionary>();
	private final List<PhysicsBoundModel> particleSources = new ArrayList<PhysicsBoundModel>();
	private final List<BallParticleDisplayer> particleDisplayers = new ArrayList<BallParticleDisplayer>();
	/**
	 * Non-null exactly while the state is the shown SETUP.
	 */
	private BallBounceAction bounceAction;
	/**
	 * Non-null only while the state is ADDING. It is cancelled as soon as any other state is
	 * entered.
	 */
	private Action addingAction;

	/**
	 * Only the first contact counts. After it the state is AFTER_HIT_PINS, so later contacts fail
	 * the check and ON_HIT_PINS is sent once per throw.
	 */
	private final Ball.BallPinContactListener pinContactListener = new Ball.BallPinContactListener() {
		@Override
		public void contacted(PhysicsSimulation contactSimulation, Manifold[] manifolds) {
			BallState shownState = state.getStateHidden(false);
			if (shownState == BallState.BOWLING || shownState == BallState.IN_GUTTER) {
				// Keeps the hidden or shown form of the current state. BOWLING_HIDDEN, for
				// example, becomes AFTER_HIT_PINS_HIDDEN.
				setState(BallState.AFTER_HIT_PINS.getStateHidden(state.isHidden()));
				sendParticleEvent(Timing.ON_HIT_PINS);
			}
		}
	};

	public BallDisplayer(BowlingBall bowlingBall, PhysicsSimulation sim, BallDisplayingView theAlley, GameSoundsContext theSounds) {
		initAfterLoading(bowlingBall, sim, theAlley, theSounds);
	}

	/**
	 * Restores the state and setup position written by saveData; initAfterLoading must follow
	 * before the displayer is used.
	 */
	public BallDisplayer(Dictionary data) {
		// A missing "state" key gives NOT_ADDED and a missing position gives 0. The model is still
		// null, so nothing is applied until initAfterLoading.
		state = BallState.values()[data.getInt("state", BallState.NOT_ADDED.ordinal())];
		setupPosition = data.getFloat("setupPosition", 0);
	}

	public void saveData(Dictionary dict) {
		dict.putInt("state", state.ordinal());
		dict.putFloat("setupPosition", setupPosition);
	}

	/**
	 * Builds the model, its textures, lighting, components and particles, and shows the ball as
	 * its state asks.
	 */
	public void initAfterLoading(BowlingBall bowlingBall, PhysicsSimulation sim, BallDisplayingView theAlley, GameSoundsContext theSounds) {
		ball = bowlingBall;
		simulation = sim;
		alley = theAlley;
		sounds = theSounds;

		model = new ResourceLoader.PhysicsModelResourceLoader(ball.getCustomModel(), "ball.cmdl", ball.getBallModelClass()).getResource();
		textureLoader = new ResourceLoader.TextureResourceLoader(ball.getTextureName(), "ball_house.ctx");
		// The model is retextured whenever one of the loaders reports that its loaded resource
		// changed. texturesChanged is named here and is reached through the notification center.
		NotificationCenter.getDefaultCenter().addObserver(this, "texturesChanged", ResourceLoader.LOADED_RESOURCE_CHANGED_NOTIFICATION, textureLoader);
		if (ball.getBumpMapName() != null) {
			bumpMapLoader = new ResourceLoader.TextureResourceLoader(ball.getBumpMapName(), (Texture2D) null);
			NotificationCenter.getDefaultCenter().addObserver(this, "texturesChanged", ResourceLoader.LOADED_RESOURCE_CHANGED_NOTIFICATION, bumpMapLoader);
		}
		if (ball.getSpecMapName() != null) {
			specMapLoader = new ResourceLoader.TextureResourceLoader(ball.getSpecMapName(), (Texture2D) null);
			NotificationCenter.getDefaultCenter().addObserver(this, "texturesChanged", ResourceLoader.LOADED_RESOURCE_CHANGED_NOTIFICATION, specMapLoader);
		}
		// Applies the textures and the matching shader now, without waiting for a change
		// notification.
		texturesChanged(null);

		// Components are wrapped in willAddToModel and didAddToModel around being attached as
		// children of the model. Disposal later reverses this in the same bracketed order.
		List<Dictionary> componentDicts = ball.getComponents();
		if (componentDicts != null) {
			for (Dictionary componentDict : componentDicts) {
				BallComponent component = createComponent(componentDict);
				if (component != null) {
					components.add(component);
					component.willAddToModel(model);
					model.addObject3D(component);
					component.didAddToModel(model);
				}
			}
		}

		// The model itself is the first particle source. Each particle definition added below
		// therefore gets a displayer on it right away.
		particleSources.add(model);
		List<Dictionary> particles = ball.getParticles();
		if (particles != null) {
			for (Dictionary particle : particles) {
				addParticleDefinition(particle);
			}
		}

		// Gutter notifications exist only for a BowlingSimulation, and only those posted by this
		// simulation are observed.
		if (simulation instanceof BowlingSimulation) {
			NotificationCenter.getDefaultCenter().addObserver(this, "gutterBall", BowlingSimulation.GUTTER_BALL_NOTIFICATION, simulation);
		}
		// setPhysics skips the listener while model is null, so a physics ball set before this
		// call is hooked up here.
		if (physics != null) {
			physics.addContactListener(pinContactListener);
		}
		// Replays the change from NOT_ADDED to the current state. A restored displayer therefore
		// gets the same binding, visibility and actions it would have reached live.
		applyState(BallState.NOT_ADDED, state);
	}

	/**
	 * A component dictionary names its class under "class" / "java"; the class needs a
	 * (Dictionary, BallDisplayer) constructor. One that cannot be built is logged and left out.
	 */
	private BallComponent createComponent(Dictionary componentDict) {
		// The class name is read from the "java" entry of the component's "class" dictionary.
		String className = componentDict.getDictionary("class", true).getString("java");
		try {
			// asSubclass throws if the class is not a BallComponent, and a missing constructor or
			// a throwing constructor also ends in the catch. All of these give null, and the
			// caller then skips the component.
			Constructor<? extends BallComponent> constructor = Class.forName(className).asSubclass(BallComponent.class)
					.getConstructor(Dictionary.class, BallDisplayer.class);
			return constructor.newInstance(componentDict, this);
		} catch (Exception e) {
			Log.e("Unable to create ball component %s", e, className);
			return null;
		}
	}

	@SuppressWarnings("unused")
	private void texturesChanged(Notification note) {
		// Also called directly with a null note, which is never read. Optional maps whose loader
		// was never made are cleared to null.
		model.setTexture(textureLoader.getResource());
		model.setBumpMapTexture(bumpMapLoader == null ? null : bumpMapLoader.getResource());
		model.setSpecMapTexture(specMapLoader == null ? null : specMapLoader.getResource());
		// Rerun after every texture change because the chosen program depends on which maps are
		// present.
		setupShader(model);
	}

	/**
	 * Gives a ball model the lighting program that matches its bump and spec maps, lit with the
	 * ball's colours where it has them and the venue's ball colours otherwise.
	 */
	protected void setupShader(BumpMapPhysicsBoundModel ballModel) {
		// Program choice: bump and spec give STANDARD_BUMP_SPEC_MAP_LIGHTING, bump only gives
		// STANDARD_BUMP_MAP_LIGHTING, spec only gives STANDARD_SPEC_MAP_LIGHTING, and neither
		// gives STANDARD_LIGHTING.
		boolean bump = ballModel.getBumpMapTexture() != null;
		boolean spec = ballModel.getSpecMapTexture() != null;
		ShaderManager.ShaderProgramType type;
		if (bump) {
			type = spec ? ShaderManager.ShaderProgramType.STANDARD_BUMP_SPEC_MAP_LIGHTING : ShaderManager.ShaderProgramType.STANDARD_BUMP_MAP_LIGHTING;
		} else {
			type = spec ? ShaderManager.ShaderProgramType.STANDARD_SPEC_MAP_LIGHTING : ShaderManager.ShaderProgramType.STANDARD_LIGHTING;
		}
		StandardLightingConfig config = (StandardLightingConfig) ShaderManager.getInstance().createConfigForProgram(type);
		Location location = alley.getAlleyLocation();
		RGBAColor diffuse = ball.getDiffuseColor();
		RGBAColor specular = ball.getSpecularColor();
		// The ball's ambient colour is used only when the ball asks to override the venue;
		// otherwise the location supplies it.
		RGBAColor ambient = ball.getOverrideVenueAmbientLuminosity() ? ball.getAmbientColor() : null;
		// Without a location, any colour the ball leaves null is not set, and the config keeps its
		// own value.
		if (location != null) {
			if (diffuse == null) {
				diffuse = location.getBallDiffuseColor();
			}
			if (specular == null) {
				specular = location.getBallSpecularColor();
			}
			if (ambient == null) {
				ambient = location.getBallAmbientColor();
			}
		}
		if (diffuse != null) {
			config.setDiffuseColor(diffuse);
		}
		if (specular != null) {
			config.setSpecularColor(specular);
		}
		if (ambient != null) {
			config.setAmbientColor(ambient);
		}
		// A negative shininess means the ball gives none.
		if (ball.getShininess() >= 0) {
			config.setShininess(ball.getShininess());
		}
		// Relies on the config created for a bump program being a StandardBumpMapLightingConfig.
		if (bump) {
			((StandardBumpMapLightingConfig) config).setBumpMapHeight(ball.getBumpHeight());
		}
		ballModel.setCustomProgram(ShaderManager.getInstance().getProgram(type));
		ballModel.setCustomProgramConfig(config);
	}

	/**
	 * Only a displayer made for the ball's current special type is valid; the base displayer
	 * shows balls without one.
	 */
	public boolean isValid() {
		return ball.getSpecialType() == BowlingBall.SpecialType.NONE;
	}

	public BallState getState() {
		return state;
	}

	public void setState(BallState newState) {
		// Setting the current state again does nothing, so side effects such as starting actions
		// are not repeated.
		if (newState != state) {
			BallState oldState = state;
			state = newState;
			applyState(oldState, newState);
		}
	}

	private void applyState(BallState oldState, BallState newState) {
		if (model != null) {
			stateDidChange(oldState, newState);
		}
	}

	/**
	 * Subclasses add their own reaction and call this.
	 */
	protected void stateDidChange(BallState oldState, BallState newState) {
		// For example, AFTER_HIT_PINS_HIDDEN maps to AFTER_HIT_PINS. The model stays bound to
		// physics, but the visibility check below hides it because the state is hidden.
		BallState shownState = newState.getStateHidden(false);

		setBallBoundToPhysics(shownState == BallState.BOWLING || shownState == BallState.IN_GUTTER
				|| shownState == BallState.AFTER_HIT_PINS);
		if (!ballBoundToPhysics) {
			// Only the shown ADDING starts ADDING_DROP higher, matching the start point of the
			// drop-in action. ADDING_HIDDEN is placed straight at the setup height and gets no
			// action.
			placeAtSetupPosition(newState == BallState.ADDING ? ADDING_DROP : 0);
		}
		// Visible only in the shown ADDING, SETUP, REMOVING, BOWLING, IN_GUTTER and AFTER_HIT_PINS
		// states.
		setBallVisible(!newState.isHidden() && newState != BallState.NOT_ADDED && newState != BallState.AFTER_FINISH
				&& newState != BallState.DISPOSED);
		// The bounce runs only in the shown SETUP; SETUP_HIDDEN stops it.
		setBouncing(newState == BallState.SETUP);

		// Cancels an unfinished drop-in when the state moves on early, so its callback never runs.
		if (addingAction != null && newState != BallState.ADDING) {
			alley.removeAction(addingAction);
			addingAction = null;
		}
		if (newState == BallState.ADDING) {
			// Moves from (setupPosition, SETUP_HEIGHT + radius + ADDING_DROP, 0) down to the same
			// point without the drop over ADDING_TIME, then switches to SETUP. The state check
			// skips the switch if the state changed meanwhile.
			addingAction = new Move3DAction(model, ADDING_TIME, setupPosition, SETUP_HEIGHT + Ball.BALL_RADIUS + ADDING_DROP, 0,
					setupPosition, SETUP_HEIGHT + Ball.BALL_RADIUS, 0).then(new CallFunctionAction(new Runnable() {
						@Override
						public void run() {
							if (state == BallState.ADDING) {
								setState(BallState.SETUP);
							}
						}
					}));
			alley.addAction(addingAction);
		}

		// Particles and components hear about the change only after the model has been bound or
		// placed and shown.
		for (BallParticleDisplayer displayer : particleDisplayers) {
			displayer.ballTransitionedState(oldState, newState);
		}
		for (BallComponent component : components) {
			component.ballTransitionedState(oldState, newState);
		}

		// DISPOSED is final. After displayers and components have been told, observers and the pin
		// listener are dropped and every component is detached.
		if (newState == BallState.DISPOSED) {
			NotificationCenter.getDefaultCenter().removeObserver(this);
			if (physics != null) {
				physics.removeContactListener(pinContactListener);
			}
			for (BallComponent component : components) {
				component.willRemoveFromModel(model);
				component.removeFromParent();
				component.didRemoveFromModel(model);
			}
			components.clear();
		}
	}

	@SuppressWarnings("unused")
	private void gutterBall(Notification note) {
		// Only a bowling ball goes to the gutter. A ball already in AFTER_HIT_PINS keeps that
		// state, and a hidden state stays hidden.
		if (state.getStateHidden(false) == BallState.BOWLING) {
			setState(BallState.IN_GUTTER.getStateHidden(state.isHidden()));
		}
	}

	private void placeAtSetupPosition(float extraHeight) {
		// Clears any spin left from bowling before the ball is parked.
		model.resetRotation();
		model.setPosition(setupPosition, SETUP_HEIGHT + Ball.BALL_RADIUS + extraHeight, 0);
	}

	private void setBouncing(boolean bouncing) {
		// At most one bounce action is ever active. Repeated calls with the same value do nothing.
		if (bouncing && bounceAction == null) {
			bounceAction = new BallBounceAction(model, this);
			alley.addAction(bounceAction);
		} else if (!bouncing && bounceAction != null) {
			alley.removeAction(bounceAction);
			bounceAction = null;
		}
	}

	public float getSetupPosition() {
		return setupPosition;
	}

	/**
	 * The ball's place across the lane while it is being set up.
	 */
	public void setSetupPosition(float position) {
		setupPosition = position;
		// Ignored while bound, because physics drives the model then. During ADDING the drop-in
		// action owns the position.
		if (model != null && !ballBoundToPhysics && state != BallState.ADDING) {
			placeAtSetupPosition(0);
		}
	}

	public Ball getPhysics() {
		return physics;
	}

	public void setPhysics(Ball newPhysics) {
		if (physics != newPhysics) {
			// Unbinding first clears the motion state on the old ball while physics still refers
			// to it. Rebinding then applies to the new ball, or stays off if the new ball is null.
			boolean bound = ballBoundToPhysics;
			setBallBoundToPhysics(false);
			if (physics != null) {
				physics.removeContactListener(pinContactListener);
			}
			physics = newPhysics;
			// Before initAfterLoading the listener is added there.
			if (physics != null && model != null) {
				physics.addContactListener(pinContactListener);
			}
			setBallBoundToPhysics(bound);
		}
	}

	public boolean isBallBoundToPhysics() {
		return ballBoundToPhysics;
	}

	private void setBallBoundToPhysics(boolean bound) {
		// For example, asking to bind with no physics ball resolves to false and leaves the model
		// free.
		bound = bound && physics != null;
		if (ballBoundToPhysics != bound) {
			ballBoundToPhysics = bound;
			if (bound) {
				// The model takes the physics pose first so it does not jump. The physics ball
				// then moves the model through its motion state until setMotionState(null)
				// detaches it.
				model.updateFromPhysics(physics);
				physics.setMotionState(model.getMotionState(true));
			} else {
				physics.setMotionState(null);
			}
			ballBoundToPhysicsDidChange(bound);
		}
	}

	/**
	 * Hook for subclasses. It is called only when the binding actually changes.
	 */
	protected void ballBoundToPhysicsDidChange(boolean shouldBeBound) {
	}

	public boolean isBallVisible() {
		return ballVisible;
	}

	public void setBallVisible(boolean visible) {
		if (ballVisible != visible) {
			ballVisible = visible;
			ballVisibleDidChange(visible);
		}
	}

	/**
	 * Adds the model to the view's reflected group or takes it out.
	 */
	protected void ballVisibleDidChange(boolean shouldBeVisible) {
		if (shouldBeVisible) {
			// The parent check avoids adding the model to the reflected group a second time.
			if (model.getParentNode() == null) {
				alley.getReflectedGroup().addObject3D(model);
			}
		} else {
			model.removeFromParent();
		}
	}

	public Point3D getBallLocation(Point3D ballLocation) {
		return model.getWorldPosition(ballLocation);
	}

	/**
	 * Used by the preview after the physics ball was moved back: the particles and components
	 * start over at the new place.
	 */
	public void teleportBallBackwards() {
		// Each displayer swaps its particle system, and each component restarts, so trails are not
		// drawn across the jump.
		for (BallParticleDisplayer displayer : particleDisplayers) {
			displayer.swapSystemForPreview();
		}
		for (BallComponent component : components) {
			component.teleportBackwardsForPreview();
		}
	}

	/**
	 * Adds a particle effect, emitted from every particle source.
	 */
	protected void addParticleDefinition(Dictionary definition) {
		particleDefinitions.add(definition);
		// Every source present now gets a displayer. Sources added later receive this definition
		// in addParticleSource.
		for (PhysicsBoundModel source : particleSources) {
			addParticleDisplayer(source, definition);
		}
	}

	/**
	 * Every particle effect is also emitted from this model.
	 */
	protected void addParticleSource(PhysicsBoundModel source) {
		// A duplicate source is ignored, which keeps effects from being emitted twice from one
		// model.
		if (!particleSources.contains(source)) {
			particleSources.add(source);
			for (Dictionary definition : particleDefinitions) {
				addParticleDisplayer(source, definition);
			}
		}
	}

	/**
	 * The model's particles stop; those already in the air fade out as usual.
	 */
	protected void removeParticleSource(PhysicsBoundModel source) {
		particleSources.remove(source);
		// Walks backwards so that remove(i) does not shift displayers that have not been visited
		// yet.
		for (int i = particleDisplayers.size() - 1; i >= 0; i--) {
			BallParticleDisplayer displayer = particleDisplayers.get(i);
			if (displayer.getModel() == source) {
				// A transition to NOT_ADDED is how a displayer is told to stop emitting.
				displayer.ballTransitionedState(state, BallState.NOT_ADDED);
				particleDisplayers.remove(i);
			}
		}
	}

	private void addParticleDisplayer(PhysicsBoundModel source, Dictionary definition) {
		BallParticleDisplayer displayer = BallParticleDisplayerManager.makeBallParticleDisplayer(source, alley, definition);
		// The manager may return null, for example for a definition it cannot use; that source and
		// definition pair is then skipped.
		if (displayer != null) {
			particleDisplayers.add(displayer);
			// Brings the new displayer up to the current state, as if the ball had just been
			// added.
			displayer.ballTransitionedState(BallState.NOT_ADDED, state);
		}
	}

	protected void sendParticleEvent(Timing event) {
		for (BallParticleDisplayer displayer : particleDisplayers) {
			displayer.sendEvent(event);
		}
	}
}
