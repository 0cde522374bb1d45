/*
 * A pin model that can play a timed materialize effect. rematerialize switches the pin to the
 * LANE_51_PIN shader program and config and turns blending on. update then feeds the shader
 * elapsed time as a fraction of 2 seconds and, once that time has passed, turns blending off and
 * resets the program. While the effect runs, render binds a noise texture to texture unit 1.
 */
package com.welronix.pbachallenge.object;

import android.opengl.GLES20;

import com.welronix.pbachallenge.object.programconfig.Lane51PinConfig;
import com.welronix.pbachallenge.util.TextureManager;
import com.welronix.ui.gl.GLBridge;
import com.welronix.ui.gl.Program;
import com.welronix.ui.gl.Texture2D;
import com.welronix.ui.view.View3D;

public class Lane51PinModel extends PinModel {
	private boolean rematerializing;
	private static final float TOTAL_MATERIALIZE_TIME = 2;
	private float rematerializingTime;
	private Texture2D noiseTexture;
	private Program materializingProgram;
	private Lane51PinConfig materializingConfig;
	public Lane51PinModel(View3D view, String modelName) {
		super(view, modelName);
		noiseTexture = TextureManager.getTexture("package://lane51_v2.tar.gz:lane51_noise.jpg");
		materializingProgram = ShaderManager.getInstance().getProgram(ShaderManager.ShaderProgramType.LANE_51_PIN);
		materializingConfig = (Lane51PinConfig)ShaderManager.getInstance().createConfigForProgram(ShaderManager.ShaderProgramType.LANE_51_PIN);
	}
	public Lane51PinConfig getMaterializingConfig() { return materializingConfig; }
	public void rematerialize() {
		boolean updated = needsUpdates();
		rematerializing = true;
		setCustomProgram(materializingProgram);
		setCustomProgramConfig(materializingConfig);
		materializingConfig.setTime(0);
		setBlendingEnabled(true);
		rematerializingTime = 0;
		// Rematerializing forces needsUpdates() to true. setNeedsUpdates is called only when that
		// value changed; for example, a pin that was idle is now switched on for updates.
		if (updated != needsUpdates()) {
			setNeedsUpdates(!updated);
		}
	}
	@Override
	protected boolean needsUpdates() {
		return rematerializing||super.needsUpdates();
	}
	@Override
	public void update(float dt) {
		super.update(dt);
		rematerializingTime += dt;
		// On the last frame the fraction passes 1 slightly, e.g. 2.016 s gives 1.008, before the
		// program is reset.
		materializingConfig.setTime(rematerializingTime/TOTAL_MATERIALIZE_TIME);
		if (rematerializingTime > TOTAL_MATERIALIZE_TIME) {
			rematerializing = false;
			setBlendingEnabled(false);
			resetProgram();
			if (!needsUpdates()) {
				setNeedsUpdates(false);
			}
		}
	}
	@Override
	public void render() {
		if (rematerializing) { // Bind the noise texture to texture unit 1 for the materializing shader.
			GLBridge.gl.glActiveTexture(GLES20.GL_TEXTURE1);
			noiseTexture.bind();
			// Unit 0 is made active again, so later texture binds use unit 0.
			GLBridge.gl.glActiveTexture(GLES20.GL_TEXTURE0);
		}
		super.render();
	}
}
