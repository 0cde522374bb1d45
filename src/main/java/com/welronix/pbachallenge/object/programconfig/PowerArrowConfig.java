/*
 * Configures the power arrow shader program with vertex and texture attributes, the
 * projection-model-view matrix and one float power value.
 */
package com.welronix.pbachallenge.object.programconfig;

import com.welronix.pbachallenge.object.ShaderManager;
import com.welronix.ui.gl.Program;

public class PowerArrowConfig extends ProgramConfig {
	
	private static final int UNIFORM_MODEL_VIEW_PROJECTION_MATRIX_INDEX = 0;
	private static final int UNIFORM_POWER_VALUE_INDEX = 1;
	
	private static final int ATTRIBUTE_VERTEX_INDEX = 0;
	private static final int ATTRIBUTE_TEXTURE_INDEX = 1;
	
	/**
	 * A one-element array created by resetToDefaults. setPowerValue writes element 0 and passes
	 * the whole array to setUniform, so the array must exist before the first call.
	 */
	private float[] powerValue;

	public PowerArrowConfig() {
		super(ShaderManager.ShaderProgramType.POWER_ARROW);
	}
	
	public ShaderManager.ShaderProgramType getType() {
		return ShaderManager.ShaderProgramType.POWER_ARROW;
	}
	
	public void resetToDefaults() {
		//default attributes
		setAttribute(ATTRIBUTE_VERTEX_INDEX, Program.StandardVertexAttribute.VERTEX);
		setAttribute(ATTRIBUTE_TEXTURE_INDEX, Program.StandardVertexAttribute.TEXTURE);
		//default uniforms
		setUniform(UNIFORM_MODEL_VIEW_PROJECTION_MATRIX_INDEX, Program.StandardUniform.PROJECTION_MODEL_VIEW_MATRIX);
		powerValue = new float[] {0};
		setPowerValue(powerValue[0]);
	}
	
	public void setPowerValue(float powerValue) {
		this.powerValue[0] = powerValue;
		setUniform(UNIFORM_POWER_VALUE_INDEX, Program.UniformSize.SIZE_1X1, this.powerValue); 
	}
	
	public float getPowerValue() {
		return powerValue[0];
	}
}
