package com.welronix.ui.gl;

import android.opengl.GLES10;

import java.nio.Buffer;

/**
 * Describes one vertex attribute array, sourced either from a client-side buffer or from a VBO,
 * with an offset into it.
 */
public class GLArray {
	public static final GLArray DUMMY_ARRAY = new GLArray(1, GLES10.GL_FLOAT, 0, 0, 0);

	/**
	 * Size of each vertex/color/etc.
	 */
	public final int size;
	
	/**
	 * Type of each dimension of the data (GL_BYTE, GL_SHORT, GL_FIXED, GL_FLOAT).
	 */
	public final int type;
	
	/**
	 * Stride between each element in this array. 0 indicates the array does not have interleaved data.
	 */
	public final int stride;
	
	/**
	 * Offset to the first element of this array. Useful for finding, for example, texture coordinates in an interleaved
	 * array.
	 */
	public final int offset; 
	
	/**
	 * The buffer holding the vertices, if not using VBO.
	 */
	public final Buffer inlineBuffer;
	
	/**
	 * The VBO holding the vertices.
	 */
	public final int vbo;

	/**
	 * Creates a VBO-backed array; inlineBuffer is null.
	 */
	public GLArray(int size, int type, int stride, int offset, int vbo) {
		this.size = size;
		this.type = type;
		this.stride = stride;
		this.offset = offset;
		inlineBuffer = null;
		this.vbo = vbo;
	}

	/**
	 * Creates a client-side array; vbo is 0, meaning no buffer object is used.
	 */
	public GLArray(int size, int type, int stride, int offset, Buffer inlineBuffer) {
		this.size = size;
		this.type = type;
		this.stride = stride;
		this.offset = offset;
		this.inlineBuffer = inlineBuffer;
		this.vbo = 0;
	}
}
