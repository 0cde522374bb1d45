/*
 * Configures the bump-mapped lighting shader variant that also samples a specular map. It keeps
 * all the parent's bindings and adds one integer sampler uniform in slot 12 that names the texture
 * unit holding the specular map.
 */
package com.welronix.pbachallenge.object.programconfig;

import com.welronix.pbachallenge.object.ShaderManager;
import com.welronix.ui.gl.Program;

public class StandardBumpSpecMapLightingConfig extends StandardBumpMapLightingConfig {
	protected static final int UNIFORM_SPEC_TEXTURE_INDEX = 12;
	
	private int specMapTexture;
	
	public StandardBumpSpecMapLightingConfig() {
		super(ShaderManager.ShaderProgramType.STANDARD_BUMP_SPEC_MAP_LIGHTING);
	}

	@Override
	public ShaderManager.ShaderProgramType getType() {
		return ShaderManager.ShaderProgramType.STANDARD_BUMP_SPEC_MAP_LIGHTING;
	}
	
	@Override
	public void resetToDefaults() {
		super.resetToDefaults();
		// This runs after the parent's reset so the inherited bindings are in place first, then
		// sets the specular map to texture unit 2.
		setSpecMapTexture(2);
	}

	public int getSpecMapTexture() {
		return specMapTexture;
	}
	public void setSpecMapTexture(int textureUnit) {
		// Stores the unit and uploads it as a single int in one expression, so the getter and the
		// uniform always hold the same value.
		setUniform(UNIFORM_SPEC_TEXTURE_INDEX, Program.UniformSize.SIZE_1X1, new int[] { specMapTexture = textureUnit });
	}
}
