/*
 * Draws a stencil-masked planar reflection. The mirror first writes stencil value 1 with colour
 * and depth writes off. The reflected objects are then drawn flipped on Y with front-face culling,
 * only where the stencil equals 1. Next comes the translucent mirror with depth function
 * GL_ALWAYS, or, when reflections are off, the plain mirror with colour on. Last, the objects are
 * drawn again unflipped unless imageOnly is set. The CheatCodes flags can skip or isolate these
 * passes.
 */
package com.welronix.pbachallenge.object;

import android.opengl.GLES20;

import com.welronix.pbachallenge.game.CheatCodes;
import com.welronix.ui.Object3D;
import com.welronix.ui.OpenGLState;

public class Reflector extends Object3D {

	private Object3D mirror;
	private Object3D translucentMirror;
	private Object3D reflectedObjects;
	private boolean imageOnly;
	private boolean doReflection = true;

	private OpenGLState mirrorMaskState;
	private OpenGLState noReflectionMaskState;
	private OpenGLState reflectedState;
	private OpenGLState mirrorNormalState;
	
	public Reflector(Object3D mirror, Object3D translucentMirror, Object3D reflectedObjects, boolean imageOnly) {
		this.mirror = mirror;
		this.translucentMirror = translucentMirror;
		this.reflectedObjects = reflectedObjects;
		this.imageOnly = imageOnly;

		// GL constants: 519 = GL_ALWAYS, 514 = GL_EQUAL, 7681 = GL_REPLACE
		mirrorMaskState = new OpenGLState();
		mirrorMaskState.setStencilTestEnabled(true);
		mirrorMaskState.setStencilFunc(GLES20.GL_ALWAYS, 1, -1);
		mirrorMaskState.setStencilOp(GLES20.GL_REPLACE, GLES20.GL_REPLACE, GLES20.GL_REPLACE);
		mirrorMaskState.setColorMask(false, false, false, false);
		mirrorMaskState.setDepthMask(false);
		
		noReflectionMaskState = new OpenGLState();
		noReflectionMaskState.setStencilTestEnabled(true);
		noReflectionMaskState.setStencilFunc(GLES20.GL_ALWAYS, 1, -1);
		// Same stencil write as the mask, but colour and depth writes stay on so the mirror itself
		// is visible.
		noReflectionMaskState.setStencilOp(GLES20.GL_REPLACE, GLES20.GL_REPLACE, GLES20.GL_REPLACE);

		reflectedState = new OpenGLState();
		reflectedState.setStencilTestEnabled(true);
		reflectedState.setStencilFunc(GLES20.GL_EQUAL, 1, -1);
		reflectedState.setCullingMode(OpenGLState.CullingMode.FRONT);

		mirrorNormalState = new OpenGLState();
		mirrorNormalState.setDepthFunction(GLES20.GL_ALWAYS);

		addObject3D(mirror);
		addObject3D(translucentMirror);
		addObject3D(reflectedObjects);
	}

	public void setDoReflection(boolean doReflection) {
		this.doReflection = doReflection;
	}
	
	@Override
	protected boolean needsRender() {
		return true;
	}
	
	@Override
	public void render() {
		if (!transformationValid)
			recomputeTransformation();
		
		int bitsUnknownAfterFirstPass = 0;
		if (CheatCodes.reflectionsEnabled && doReflection) {
			// Step 1: mark the mirror area in the stencil buffer
			mirrorMaskState.push();
			mirror.render();
			mirrorMaskState.pop();

			// Step 2: render reflected objects
			reflectedState.push();
			reflectedObjects.setScaleY(-1);					// Reflect them along their Y axis		
			// Marks all cached GL state unknown so the reflected pass reapplies its state rather
			// than trusting earlier values.
			unknownStateBits = -1;
			reflectedObjects.render();
			// Kept so the final pass can fold the reflected pass's unknown bits back in.
			bitsUnknownAfterFirstPass = unknownStateBits;
			reflectedState.pop();
		}
		
		if (!CheatCodes.reflectionsOnly) {
		// Step 3: render mirror images
			if (CheatCodes.reflectionsEnabled && doReflection) {
				mirrorNormalState.push();
				translucentMirror.render();
				mirrorNormalState.pop();
			}
			else {
				noReflectionMaskState.push();
				mirror.render();
				noReflectionMaskState.pop();
			}
		}

		// Step 4: render the objects unreflected
		if (!imageOnly && !CheatCodes.reflectionsOnly) {
			// Undoes the Y flip from step 2 before the normal draw.
			reflectedObjects.setScaleY(1);
			unknownStateBits = -1;
			reflectedObjects.render();
			// State left unknown by the reflected pass is still counted as unknown after this
			// pass.
			unknownStateBits |= bitsUnknownAfterFirstPass;
		}
	}
}
