/*
 * A CausticReflection built from the tropical water model that reports it never needs blending and
 * installs the tropical-water shader program. setupProgram puts the new config in the inherited
 * myConfig field and also installs it, so parent code that reads myConfig works with this config.
 */
package com.welronix.pbachallenge.object.decorations;

import com.welronix.pbachallenge.object.ShaderManager;
import com.welronix.pbachallenge.object.programconfig.BlackbeardsCoveWaterReflectionConfig;
import com.welronix.system.saving.propertylist.PLStateLoader;

public class TropicalWater extends CausticReflection {

	public TropicalWater() {
		super("package://tropical_v2.tar.gz:tropical_water.cmdl");
	}

	public TropicalWater(PLStateLoader loader) {
		super(loader);
	}

	@Override
	public boolean needsBlending() {
		return false;
	}
	
	@Override
	protected void setupProgram() {
		setCustomProgram(ShaderManager.getInstance().getProgram(ShaderManager.ShaderProgramType.TROPICAL_WATER));
		// The cast assumes ShaderManager returns a BlackbeardsCoveWaterReflectionConfig for
		// TROPICAL_WATER, and it throws ClassCastException if not.
		BlackbeardsCoveWaterReflectionConfig config = (BlackbeardsCoveWaterReflectionConfig) ShaderManager.getInstance().createConfigForProgram(ShaderManager.ShaderProgramType.TROPICAL_WATER);
		myConfig = config;
		setCustomProgramConfig(config);
	}
}
