/*
 * Reuses the Blackbeard's Cove water reflection configuration unchanged for the tropical water
 * program; it differs only in the program type it passes up and reports.
 */
package com.welronix.pbachallenge.object.programconfig;

import com.welronix.pbachallenge.object.ShaderManager;

public class TropicalWaterConfig extends BlackbeardsCoveWaterReflectionConfig {

	public TropicalWaterConfig() {
		super(ShaderManager.ShaderProgramType.TROPICAL_WATER);
	}
	
	@Override
	public ShaderManager.ShaderProgramType getType() {
		return ShaderManager.ShaderProgramType.TROPICAL_WATER;
	}

}
