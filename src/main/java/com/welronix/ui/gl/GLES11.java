/*
 * Every value is copied from android.opengl.GLES11. The nested class keeps the matrix modes and
 * the vertex-array flag apart from GL_BLEND.
 */
package com.welronix.ui.gl;

/**
 * The OpenGL ES 1.1 constants that the bridges use, with the values the native GL takes.
 * {@link NativeConstants} holds those that switch statements need as compile-time constants.
 */
class GLES11
{
	public static final int GL_BLEND = android.opengl.GLES11.GL_BLEND;

	static class NativeConstants
	{
		public static final int GL_VERTEX_ARRAY = android.opengl.GLES11.GL_VERTEX_ARRAY;
		public static final int GL_MODELVIEW = android.opengl.GLES11.GL_MODELVIEW;
		public static final int GL_PROJECTION = android.opengl.GLES11.GL_PROJECTION;
		public static final int GL_TEXTURE = android.opengl.GLES11.GL_TEXTURE;
	}
}
