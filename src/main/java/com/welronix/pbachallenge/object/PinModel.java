package com.welronix.pbachallenge.object;

import com.welronix.pbachallenge.object.programconfig.GildedPinLightingConfig;
import com.welronix.pbachallenge.object.programconfig.ProgramConfig;
import com.welronix.pbachallenge.physics.Pin;
import com.welronix.pbachallenge.util.Units;
import com.welronix.ui.gl.CubeMap;
import com.welronix.ui.gl.Program;
import com.welronix.ui.gl.Texture2D;
import com.welronix.ui.view.View3D;

/**
 * A model class specifically for the different pin renderings
 * (normal wood or gilded). This handles setting the correct
 * program as well as the correct texture for the original
 * program and the gilded program. It allows toggling between
 * the two programs/textures as well.
 */
public class PinModel extends PhysicsBoundModel {

	// Program and texture for normal mode of the pin
	private ProgramConfig normalConfig;
	private Program normalProgram;
	private Texture2D normalTexture;

	// Program and texture for gilded mode of the pin
	private GildedPinLightingConfig gildedConfig;
	private Program gildedProgram;
	private CubeMap gildedTexture;

	// This tracks whether the pin is currently in gilded mode
	// or normal mode.
	private boolean gilded;
	
	// Reference position that the recentering offset is measured from
	private static final float[] BASE_CENTER = new float[] {
		0,
		Pin.PIN_HEIGHT * 0.5f,
		Units.feetToM((float)(-60.0 - 1.5 * Math.sqrt(3.0) * 0.5))
	};
	
	// Scale applied to the pin's offset from BASE_CENTER
	private static final float INVERSE_RECENTER_DISTANCE = 0.35f;
	private static final float RECENTER_DISTANCE = 1.0f;

	private View3D displayingView;
	
	/**
	 * displayingView is kept for the camera matrix the gilded lighting needs at render time.
	 */
	public PinModel(View3D displayingView, String path) {
		super(path);
		this.displayingView = displayingView;
	}
	
	/**
	 * Set the pin as gilded (TRUE) or as normal pin (FALSE)
	 * @param value TRUE for gilded, FALSE for normal
	 */
	public void setGilded(boolean value) {
		// Only a real change swaps program, config and texture, so repeated calls with the same
		// value do nothing.
		if (gilded != value) {
			gilded = value;
			if (gilded) {
				setCustomProgram(gildedProgram);
				setCustomProgramConfig(gildedConfig);
				setTexture(gildedTexture);
			} else {
				setCustomProgram(normalProgram);
				setCustomProgramConfig(normalConfig);
				setTexture(normalTexture);
			}
		}
	}
	
	/**
	 * Sets the program for gilded rendering, and the associated config
	 * @param gildedProgram The program
	 * @param gildedConfig The config
	 */
	public void setGildedProgram(Program gildedProgram, GildedPinLightingConfig gildedConfig) {
		this.gildedProgram = gildedProgram;
		this.gildedConfig = gildedConfig;
		// The new program takes effect at once only while gilded; otherwise it waits for
		// setGilded(true).
		if (gilded) {
			setCustomProgram(gildedProgram);
			setCustomProgramConfig(gildedConfig);
		}
	}
	
	/**
	 * Sets the texture for gilded rendering
	 * @param gildedTexture The texture
	 */
	public void setGildedTexture(CubeMap gildedTexture) {
		this.gildedTexture = gildedTexture;
		if (gilded) {
			setTexture(gildedTexture);
		}
	}
	
	/**
	 * Sets the program for normal rendering, and the associated config
	 * @param normalProgram The program
	 * @param normalConfig The config
	 */
	public void setNormalProgram(Program normalProgram, ProgramConfig normalConfig) {
		this.normalProgram = normalProgram;
		this.normalConfig = normalConfig;
		// Applied immediately only in normal mode, mirroring the gilded setters.
		if (!gilded) {
			setCustomProgram(normalProgram);
			setCustomProgramConfig(normalConfig);
		}
	}
	
	/**
	 * Sets the texture for normal rendering
	 * @param normalTexture The texture
	 */
	public void setNormalTexture(Texture2D normalTexture) {
		this.normalTexture = normalTexture;
		if (!gilded) {
			setTexture(normalTexture);
		}
	}
	
	/**
	 * Rebind the program/config that match the gilded/normal state that we're in
	 */
	public void resetProgram() {
		if (gilded) {
			setCustomProgram(gildedProgram);
			setCustomProgramConfig(gildedConfig);
		} else {
			setCustomProgram(normalProgram);
			setCustomProgramConfig(normalConfig);
		}
	}
	
	@Override
	public void render() {
		// Gilded mode assumes the current custom config is a GildedPinLightingConfig; the cast
		// fails if another config was set.
		if (gilded) {
			// The pin's offset from BASE_CENTER, scaled, used to recenter the gilded lighting.
			GildedPinLightingConfig myConfig = (GildedPinLightingConfig)getCustomProgramConfig();
			// The pin's translation t[12..14] minus BASE_CENTER, scaled by 0.35; a pin 1 m to the
			// side of the base center gives a recenter x of 0.35.
			float[] recentering = new float[] {
				(t[12] - BASE_CENTER[0]) * INVERSE_RECENTER_DISTANCE,
				(t[13] - BASE_CENTER[1]) * INVERSE_RECENTER_DISTANCE,
				(t[14] - BASE_CENTER[2]) * INVERSE_RECENTER_DISTANCE
			};
			// Now, update the program's config with the camera matrix and
			// set the amount of drift of the pin.
			myConfig.updateUndoCameraRotationMatrix(displayingView);
			myConfig.setRecenter(recentering);
		}
		
		super.render();
	}

}
