package com.welronix.pbachallenge.object.programconfig;

import com.welronix.pbachallenge.object.ShaderManager;
import com.welronix.ui.gl.Program;

public class Lane51PinConfig extends StandardLightingConfig {
	
	/**
	 * Indices continue after the slots used by StandardLightingConfig.
	 */
	private static final int UNIFORM_NOISE_TEXTURE_INDEX = 9;
	private static final int UNIFORM_TIME_INDEX = 10;
	
	public Lane51PinConfig() {
		super(ShaderManager.ShaderProgramType.LANE_51_PIN);
	}

	@Override
	public ShaderManager.ShaderProgramType getType() {
		return ShaderManager.ShaderProgramType.LANE_51_PIN;
	}

	@Override
	public void resetToDefaults() {
		super.resetToDefaults();
		// Texture unit 1 by default; the value is a sampler unit, not a texture name.
		setNoiseTextureIndex(1);
		setTime(0.0f);
	}
	
	/**
	 * Method to set the texture index of the noise texture used to warp the pin texture
	 * @param noiseTextureIndex	index of the noise texture
	 */
	public void setNoiseTextureIndex(int noiseTextureIndex) {
		setUniform(UNIFORM_NOISE_TEXTURE_INDEX, Program.UniformSize.SIZE_1X1, new int[] {noiseTextureIndex});
	}
	
	/**
	 * Method to set the time for the noise texture so it can "scroll". Just send 
	 * in an accumulated time variable from the view.
	 * @param time	Time for the noise texture to be keyframed off of.
	 */
	public void setTime(float time) {
		setUniform(UNIFORM_TIME_INDEX, Program.UniformSize.SIZE_1X1, new float[] {time});
	}
	
}
