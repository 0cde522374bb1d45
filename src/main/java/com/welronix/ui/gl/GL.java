/*
 * Collects the GL ES 1.0 values the texture code needs in one package-private class, each copied
 * from android.opengl.GLES10, so it always equals the platform constant the GL calls take.
 */
package com.welronix.ui.gl;

import android.opengl.GLES10;

/**
 * The OpenGL constants that the texture code passes to {@link GLBridge#gl}, with the values
 * both bridges take.
 */
class GL
{
	/**
	 * A standard wrap mode: CLAMP_TO_EDGE holds coordinates at the border texel, while REPEAT
	 * tiles the texture.
	 */
	public static final int GL_CLAMP_TO_EDGE = GLES10.GL_CLAMP_TO_EDGE;
	public static final int GL_LINEAR = GLES10.GL_LINEAR;
	public static final int GL_MODELVIEW = GLES10.GL_MODELVIEW;
	/**
	 * A standard filter mode: NEAREST takes the closest texel, while LINEAR blends its neighbours.
	 */
	public static final int GL_NEAREST = GLES10.GL_NEAREST;
	public static final int GL_REPEAT = GLES10.GL_REPEAT;
	public static final int GL_RGB = GLES10.GL_RGB;
	public static final int GL_TEXTURE = GLES10.GL_TEXTURE;
	public static final int GL_TEXTURE_2D = GLES10.GL_TEXTURE_2D;
	public static final int GL_TEXTURE_MAG_FILTER = GLES10.GL_TEXTURE_MAG_FILTER;
	public static final int GL_TEXTURE_MIN_FILTER = GLES10.GL_TEXTURE_MIN_FILTER;
	public static final int GL_TEXTURE_WRAP_S = GLES10.GL_TEXTURE_WRAP_S;
	public static final int GL_TEXTURE_WRAP_T = GLES10.GL_TEXTURE_WRAP_T;
	public static final int GL_UNSIGNED_BYTE = GLES10.GL_UNSIGNED_BYTE;
}
