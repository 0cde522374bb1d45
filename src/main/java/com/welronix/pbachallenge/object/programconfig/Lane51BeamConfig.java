package com.welronix.pbachallenge.object.programconfig;

import com.welronix.pbachallenge.object.ShaderManager;
import com.welronix.ui.gl.Program;

public class Lane51BeamConfig extends ProgramConfig {

	private static final int ATTRIBUTE_VERTEX_INDEX = 0;
	private static final int ATTRIBUTE_TEX_COORD_INDEX = 1;
	private static final int UNIFORM_MODEL_VIEW_PROJECTION_MATRIX_INDEX = 0;
	private static final int UNIFORM_TIME_INDEX = 1;
	
	public Lane51BeamConfig() {
		super(ShaderManager.ShaderProgramType.LANE_51_BEAM);
	}
	
	@Override
	public ShaderManager.ShaderProgramType getType() {
		return ShaderManager.ShaderProgramType.LANE_51_BEAM;
	}

	@Override
	public void resetToDefaults() {
		//default attributes
		setAttribute(ATTRIBUTE_VERTEX_INDEX, Program.StandardVertexAttribute.VERTEX);
		setAttribute(ATTRIBUTE_TEX_COORD_INDEX, Program.StandardVertexAttribute.TEXTURE);
		//default uniforms
		setUniform(UNIFORM_MODEL_VIEW_PROJECTION_MATRIX_INDEX, Program.StandardUniform.PROJECTION_MODEL_VIEW_MATRIX);
		// Starts time at 0 so the uniform always holds a value before the first draw.
		setTime(0f);
	}

	/**
	 * Method to set the time for the noise texture so it can "scroll". Just send 
	 * in an accumulated time variable from the view.
	 * @param time	Time for the noise texture to be keyframed off of.
	 */
	public void setTime(float time) {
		// Time is passed through unchanged, with no wrapping.
		setUniform(UNIFORM_TIME_INDEX, Program.UniformSize.SIZE_1X1, new float[] {time});
	}

	
}
