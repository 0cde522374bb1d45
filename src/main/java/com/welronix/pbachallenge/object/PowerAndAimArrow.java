/*
 * Builds a three-part power-and-aim arrow that shares one texture. The top piece writes stencil
 * value 2 wherever it draws. The indicator draws only where the stencil equals 2, with depth
 * testing off, so it shows only over the top piece. setPositionPowerAndAngle places and turns the
 * whole arrow, slides the indicator along Z by power, and feeds the shader a matching power value.
 */
package com.welronix.pbachallenge.object;

import android.opengl.GLES20;

import com.welronix.pbachallenge.object.programconfig.PowerArrowConfig;
import com.welronix.pbachallenge.util.TextureManager;
import com.welronix.ui.Object3D;
import com.welronix.ui.OpenGLState;
import com.welronix.ui.gl.BitmapTextureDataProvider;
import com.welronix.ui.gl.Texture2D;
import com.welronix.ui.objects.Model;

public class PowerAndAimArrow extends Object3D {
	private Model arrowBottom, arrowTop, arrowIndicator;
	private PowerArrowConfig config;
	private float minPowerIndicatorZ;
	private float maxPowerIndicatorZ;

	private static final float texturePower0 = 0.84f;
	private static final float texturePower1 = 0.0f;


	public PowerAndAimArrow() {
		arrowBottom = new Model("arrow_bottom.cmdl");
		arrowTop = new Model("arrow_top.cmdl");
		arrowIndicator = new Model("arrow_indicator.cmdl");
		
		Texture2D arrowTexture = TextureManager.getTexture("arrow.ctx", BitmapTextureDataProvider.Format.OPAQUE);
		arrowBottom.setTexture(arrowTexture);
		arrowTop.setTexture(arrowTexture);
		arrowIndicator.setTexture(arrowTexture);
		
		// The indicator's Z runs from a spot where its min Z meets the top's max Z (power 0) to
		// one where its max Z meets the top's min Z (power 1).
		minPowerIndicatorZ = arrowTop.getMaxZ() - arrowIndicator.getMinZ();
		maxPowerIndicatorZ = arrowTop.getMinZ() - arrowIndicator.getMaxZ();

		OpenGLState topState = arrowTop.getOpenGLState();
		topState.setStencilTestEnabled(true);
		// GL_ALWAYS
		topState.setStencilFunc(GLES20.GL_ALWAYS, 2, -1);
		// GL_REPLACE, GL_KEEP, GL_REPLACE
		topState.setStencilOp(GLES20.GL_REPLACE, GLES20.GL_KEEP, GLES20.GL_REPLACE);
		
		OpenGLState indicatorState = arrowIndicator.getOpenGLState();
		indicatorState.setStencilTestEnabled(true);
		// GL_EQUAL
		indicatorState.setStencilFunc(GLES20.GL_EQUAL, 2, -1);
		indicatorState.setDepthTestEnabled(false);
		
		arrowTop.setCustomProgram(ShaderManager.getInstance().getProgram(ShaderManager.ShaderProgramType.POWER_ARROW));
		config = (PowerArrowConfig)ShaderManager.getInstance().createConfigForProgram(ShaderManager.ShaderProgramType.POWER_ARROW);
		arrowTop.setCustomProgramConfig(config);
		
		addObject3D(arrowBottom);
		addObject3D(arrowTop);
		addObject3D(arrowIndicator);
	}
	
	public void setPositionPowerAndAngle(float x, float power, float angle) {
		setX(x);
		resetRotation();
		rotateParentY(angle);
		// Linear interpolation, so for example power 0.5 puts the indicator midway between the two
		// limits.
		arrowIndicator.setZ(minPowerIndicatorZ + (maxPowerIndicatorZ - minPowerIndicatorZ) * power);
		
		// Maps power 0 to 0.84 and power 1 to 0; for example, power 0.5 gives 0.42.
		float powerValue = -texturePower0 * power + texturePower0;
		config.setPowerValue(powerValue);
	}
	
}
