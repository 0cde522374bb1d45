/*
 * Gives each pin its own space-pin shader config, which fades pins in and out through a dissolve
 * amount and runs a shared time value for the shader. configurePinModels must run first, because
 * it fills the per-pin arrays that swapPin, resetPin, pinKnockedOver and setupPins index into. A
 * never-ending composite action, added once to the alley's decoration actions, moves every
 * config's time forward. Knocking a pin over starts its dissolve action. setupPins dissolves all
 * pins fully, then brings each one back after a staggered wait.
 */
package com.welronix.pbachallenge.object.pinmanagers;

import com.welronix.pbachallenge.game.Location;
import com.welronix.pbachallenge.object.PinModel;
import com.welronix.pbachallenge.object.ShaderManager;
import com.welronix.pbachallenge.object.programconfig.GildedPinLightingConfig;
import com.welronix.pbachallenge.object.programconfig.SpacePinLightingConfig;
import com.welronix.pbachallenge.views.AlleyView;
import com.welronix.ui.action.Action;
import com.welronix.ui.action.BezierAction;
import com.welronix.ui.action.CompositeAction;
import com.welronix.ui.action.DurationAction;
import com.welronix.ui.action.WaitAction;
import com.welronix.ui.gl.CubeMap;
import com.welronix.ui.gl.Program;
import com.welronix.ui.gl.Texture2D;
import com.welronix.util.CollectionUtilities;
import com.welronix.util.RGBAColor;

import java.util.List;

public class Space extends PinManager {

	/**
	 * These three arrays are indexed by pin number and are filled together; swapPin keeps them
	 * lined up.
	 */
	private SpacePinLightingConfig[] spacePinConfigs;
	private Action[] spaceDissolvingActions;
	private Action spaceAnimationAction;
	private Action[] spaceResolvingActions;
	
	public Space(AlleyView alley) {
		super(alley);
	}
	
	@Override
	public void configurePinModels(List<PinModel> pins, Location location) {
		Program spacePinProgram = ShaderManager.getInstance().getProgram(ShaderManager.ShaderProgramType.SPACE_PIN_LIGHTING);
		// Unlike the base class, each pin gets its own config, so each pin's dissolve amount and
		// time are independent.
		spacePinConfigs = new SpacePinLightingConfig[10];
		spaceDissolvingActions = new Action[10];
		spaceResolvingActions = new Action[10];
		Action[] spaceAnimationActions = new Action[10];

		RGBAColor diffuseColor = getDiffuseColor(location);
		RGBAColor ambientColor = getAmbientColor(location);
		RGBAColor specColor = getSpecularColor(location);

		Program gildedPinProgram = createGildedPinProgram();
		GildedPinLightingConfig gildedPinLightingConfig = createGildedPinLightingConfig();
		CubeMap gildedPinTexture = createGildedPinTexture(location);
		Texture2D alleyTexture = location.getAlleyTexture();

		for (int i = 0; i < 10; i++) {
		    SpacePinLightingConfig config = (SpacePinLightingConfig) ShaderManager.getInstance().createConfigForProgram(ShaderManager.ShaderProgramType.SPACE_PIN_LIGHTING);

		    config.setDiffuseColor(diffuseColor);
		    config.setAmbientColor(ambientColor);
		    config.setSpecularColor(specColor);
		    
		    spacePinConfigs[i] = config;
		    // Dissolving moves the amount from 0 to 1 over 0.5.
		    Action action = SpacePinChangeSolvencyAction.dissolveConfig(config, 0.5f);
		    spaceDissolvingActions[i] = action;

		    // Resolving waits 0.8 + i/10 before it starts, from 0.8 for pin 0 up to 1.7 for pin 9.
		    // It then moves the amount from 1 back to 0 over 0.5.
		    action = new WaitAction(0.8f + i / 10.0f).then(SpacePinChangeSolvencyAction.resolveConfig(config, 0.5f));
		    spaceResolvingActions[i] = action;
		    Action animationAction = new SpacePinAnimateAction(config);
		    spaceAnimationActions[i] = animationAction;
		    
		    // Gives each pin a different starting time between -1 and 1. The product stays far
		    // within int range for i up to 9.
		    config.setTime((float) Math.sin(i * 41389));

		    PinModel pin = pins.get(i);
			pin.setGildedProgram(gildedPinProgram, gildedPinLightingConfig);
			pin.setGildedTexture(gildedPinTexture);
			pin.setNormalProgram(spacePinProgram, config);
			pin.setNormalTexture(alleyTexture);
			pin.setBlendingEnabled(true);
		}

		// The animation actions are kept only inside this composite. They hold their config
		// directly, so they keep working after swapPin moves configs between indices.
		spaceAnimationAction = new CompositeAction(spaceAnimationActions);
		alley.addDecorationAction(spaceAnimationAction);
	}

	@Override
	public void swapPin(int pin1, int pin2) {
		// Swaps all three per-pin arrays together, so the config and both actions stay with the
		// same physical pin.
		CollectionUtilities.swap(spacePinConfigs, pin1, pin2);
		CollectionUtilities.swap(spaceDissolvingActions, pin1, pin2);
		CollectionUtilities.swap(spaceResolvingActions, pin1, pin2);
	}
	
	@Override
	public void resetPin(int pin) {
		// Stops any dissolve in progress first, so it cannot overwrite the fully solid amount of 0
		// set next.
		alley.removeAction(spaceDissolvingActions[pin]);
		spacePinConfigs[pin].setDissolveAmount(0);
	}

	@Override
	public void pinKnockedOver(int pin) {
		// Removes a pending resolve so it cannot bring the pin back while it is dissolving. The
		// dissolve is rewound so it can run again from 0.
		alley.removeAction(spaceResolvingActions[pin]);
		
		
		Action dissolveAction = spaceDissolvingActions[pin];
		dissolveAction.rewind();
		alley.addAction(dissolveAction);
	}

	@Override
	public void setupPins() {
		for (int i = 0; i < 10; i++) {
			// Starts each pin fully dissolved and removes any dissolve still running. The rewound
			// resolve action then fades the pin in after its own wait.
			spacePinConfigs[i].setDissolveAmount(1);
			alley.removeAction(spaceDissolvingActions[i]);
			
			Action resolveAction = spaceResolvingActions[i];
			resolveAction.rewind();
			alley.addAction(resolveAction);
		}
	}
	
	/**
	 * Advances one config's shader time by each frame's dt.
	 */
	private static class SpacePinAnimateAction extends DurationAction {
	    
	    SpacePinLightingConfig config;
	    
	    public SpacePinAnimateAction(SpacePinLightingConfig aConfig) {
	        // An infinite duration keeps the action from ever ending by itself; finish is the only
	        // way it marks itself done.
	        super(Float.POSITIVE_INFINITY);
	        config = aConfig;
        }
	    
	    @Override
	    public void finish() {
	        setDone();
	    }
	    
	    @Override
	    public void update(float dt) {
	        config.setTime(config.getTime() + dt);
	    }
	}

	/**
	 * Moves one config's dissolve amount along a one-channel Bézier from the first control value
	 * to the second.
	 */
	private static class SpacePinChangeSolvencyAction extends BezierAction {

		private SpacePinLightingConfig config;

		public static SpacePinChangeSolvencyAction dissolveConfig(SpacePinLightingConfig config, float duration) {
			return new SpacePinChangeSolvencyAction(duration, config, 0, 1);
		}

		public static SpacePinChangeSolvencyAction resolveConfig(SpacePinLightingConfig config, float duration) {
			return new SpacePinChangeSolvencyAction(duration, config, 1, 0);
		}


		private SpacePinChangeSolvencyAction(float duration, SpacePinLightingConfig aConfig, float from, float to) {
			super(duration, new float[][]{{from, to}});
			config = aConfig;
		}

		@Override
		protected void prepareForFirstUpdate() {
			// Sets the starting value before the first interpolated update. When a resolve runs
			// after its wait, the pin's amount is therefore 1 at the moment it begins.
			config.setDissolveAmount(controlPoints[0][0]);
		}
		
		@Override
		protected void update(float[] outputValues) {
			config.setDissolveAmount(outputValues[0]);
		}

	}

}
