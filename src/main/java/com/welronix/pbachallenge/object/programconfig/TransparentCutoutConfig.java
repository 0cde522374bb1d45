/*
 * Describes the transparent cutout shader program to its ProgramConfig base. It binds only vertex
 * positions and texture coordinates as attributes, and the combined projection and model-view
 * matrix as its single uniform, with no lighting values.
 */
package com.welronix.pbachallenge.object.programconfig;

import com.welronix.pbachallenge.object.ShaderManager;
import com.welronix.ui.gl.Program;

public class TransparentCutoutConfig extends ProgramConfig {
	
	private static final int ATTRIBUTE_VERTEX_INDEX = 0;
	private static final int ATTRIBUTE_TEX_COORD_INDEX = 1;
	private static final int UNIFORM_MODEL_VIEW_PROJECTION_MATRIX_INDEX = 0;
	
	public TransparentCutoutConfig() {
		super(ShaderManager.ShaderProgramType.TRANSPARENT_CUTOUT);
	}
	
	@Override
	public ShaderManager.ShaderProgramType getType() {
		return ShaderManager.ShaderProgramType.TRANSPARENT_CUTOUT;
	}
	
	@Override
	public void resetToDefaults() {
		// Attribute slots are 0 for position and 1 for texture coordinates; there is no normal
		// slot, unlike the lit configurations.
		setAttribute(ATTRIBUTE_VERTEX_INDEX, Program.StandardVertexAttribute.VERTEX);
		setAttribute(ATTRIBUTE_TEX_COORD_INDEX, Program.StandardVertexAttribute.TEXTURE);
		setUniform(UNIFORM_MODEL_VIEW_PROJECTION_MATRIX_INDEX, Program.StandardUniform.PROJECTION_MODEL_VIEW_MATRIX);
	}

}
