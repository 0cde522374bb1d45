/*
 * Configures the specular-mapped variant of the standard lighting shader. It keeps every parent
 * binding and adds an integer sampler uniform in slot 10, just after the parent's last slot (9),
 * that names the texture unit of the specular map.
 */
package com.welronix.pbachallenge.object.programconfig;

import com.welronix.pbachallenge.object.ShaderManager;
import com.welronix.ui.gl.Program;

public class StandardSpecMapLightingConfig extends StandardLightingConfig {
	protected static final int UNIFORM_SPEC_TEXTURE_INDEX = 10;
	
	private int specMapTexture;
	
	public StandardSpecMapLightingConfig() {
		super(ShaderManager.ShaderProgramType.STANDARD_SPEC_MAP_LIGHTING);
	}
	
	@Override
	public ShaderManager.ShaderProgramType getType() {
		return ShaderManager.ShaderProgramType.STANDARD_SPEC_MAP_LIGHTING;
	}
	
	@Override
	public void resetToDefaults() {
		super.resetToDefaults();
		// Defaults the specular map to texture unit 1, one above the base texture's unit 0 set by
		// the parent reset.
		setSpecMapTexture(1);
	}

	public int getSpecMapTexture() {
		return specMapTexture;
	}
	public void setSpecMapTexture(int textureUnit) {
		// Assigns the field and uploads the same value in a single expression.
		setUniform(UNIFORM_SPEC_TEXTURE_INDEX, Program.UniformSize.SIZE_1X1, new int[] { specMapTexture = textureUnit });
	}
}
