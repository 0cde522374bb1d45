/*
 * Animates the Lane 51 probe beam by feeding a looping time value to a custom shader config. Both
 * constructors set up the beam texture, blending and program the same way through sharedInit.
 */
package com.welronix.pbachallenge.object.decorations;

import com.welronix.pbachallenge.object.ShaderManager;
import com.welronix.pbachallenge.object.programconfig.Lane51BeamConfig;
import com.welronix.pbachallenge.util.TextureManager;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.ui.gl.BitmapTextureDataProvider;
import com.welronix.ui.objects.Model;

/**
 * Implements the beam from the alien probe on Lane 51.
 */
public class Lane51Beam extends Model {
	public Lane51Beam(PLStateLoader loader) {
		super(loader);
		sharedInit();
	}

	public Lane51Beam(String modelName) {
		super(modelName);
		sharedInit();
	}
	
	private void sharedInit() {
		setTexture(TextureManager.getTexture("package://lane51_v2.tar.gz:lane51_beam.jpg", BitmapTextureDataProvider.Format.L8));
		
		setBlendingEnabled(true);
		
		setCustomProgram(ShaderManager.getInstance().getProgram(ShaderManager.ShaderProgramType.LANE_51_BEAM));
		config = (Lane51BeamConfig) ShaderManager.getInstance().createConfigForProgram(ShaderManager.ShaderProgramType.LANE_51_BEAM);
		setCustomProgramConfig(config);
	}
	
	@Override
	protected boolean needsUpdates() {
		return true;
	}
	
	@Override
	public void update(float dt) {
		// Time grows by 0.2 per second and keeps only its fraction once it passes 1, so one cycle
		// lasts 5 s; for example, 0.98 plus 0.1 gives 1.08, which becomes 0.08.
		time += dt*SPEED;
		if (time > 1) {
			time -= (int)time;
		}
		
		config.setTime(time);
	}
	
	private float time;
	private Lane51BeamConfig config;
	
	private static final float SPEED = 0.2f;
}
