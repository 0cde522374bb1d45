/*
 * Adapts the GL API to OpenGL ES 1.x, sending most calls straight to native code and handling a
 * few in Java. Alongside the native calls it keeps a Java-side copy of the client-array pointers,
 * their enabled flags, the current color and the blending flag, so the getters can answer without
 * querying GL. That copy lives in static fields, so every instance reads and writes the same
 * state. Each setter records its value first and then makes the matching native call. contextLost
 * puts the copy back to its starting values. Operations that exist only for shader programs either
 * throw UnsupportedOperationException or do nothing.
 */
package com.welronix.ui.gl;

import android.opengl.GLES10;
import android.opengl.GLES11;

import java.nio.Buffer;
import java.util.Arrays;

class GLBridge10 implements GLBridge.GLAPI {
	/**
	 * bridgeInit runs before any other native method on this instance can be called, so native
	 * setup is done before the first GL call goes through this object.
	 */
	GLBridge10() {
		bridgeInit();
	}
	
	// Native functions
	private native void bridgeInit();

	/**
	 * Each pointer call has two private native overloads: the int form passes a buffer object
	 * name, and the Buffer form passes client memory. The public GLArray overloads below choose
	 * between them.
	 */
	private native void glColorPointer(int size, int type, int stride, int offset, int vbo);
	private native void glColorPointer(int size, int type, int stride, int offset, Buffer inlineBuffer);
	private native void glNormalPointer(int type, int stride, int offset, int vbo);
	private native void glNormalPointer(int type, int stride, int offset, Buffer inlineBuffer);
	private native void glTexCoordPointer(int size, int type, int stride, int offset, int vbo);
	private native void glTexCoordPointer(int size, int type, int stride, int offset, Buffer inlineBuffer);
	private native void glVertexPointer(int size, int type, int stride, int offset, int vbo);
	private native void glVertexPointer(int size, int type, int stride, int offset, Buffer inlineBuffer);
	/**
	 * These natives change only GL; the public wrappers update the Java copy first and then call
	 * them.
	 */
	private native void nativeGLEnableClientState(int array);
	private native void nativeGLDisableClientState(int array);
	private native void nativeColor4f(float red, float green, float blue, float alpha);
	
	@Override
	public native String getNativeLibraryVersion();

	@Override
	public native void glActiveTexture(int texture);

	@Override
	public native void glBindBuffer(int target, int buffer);

	@Override
	public native void glBindFramebuffer(int target, int framebuffer);

	@Override
	public native void glBindRenderbuffer(int target, int renderbuffer);

	@Override
	public native void glBindTexture(int target, int texture);

	@Override
	public native void glBlendFunc(int sfactor, int dfactor);

	@Override
	public native void glBufferData(int target, int size, Buffer data, int usage);

	@Override
	public native void glBufferSubData(int target, int offset, int size, Buffer data, int Offset);

	@Override
	public native int glCheckFramebufferStatus(int target);

	@Override
	public native void glClear(int mask);

	@Override
	public native void glClearColor(float red, float green, float blue, float alpha);

	@Override
	public native void glClearDepthf(float depth);

	@Override
	public native void glClearStencil(int s);

	@Override
	public native void glColorMask(boolean red, boolean green, boolean blue, boolean alpha);

	@Override
	public native void glCompressedTexImage2D(int target, int level, int internalformat, int width, int height,
			int border, int imageSize, Buffer data);

	@Override
	public native void glCompressedTexSubImage2D(int target, int level, int xoffset, int yoffset, int width, int height,
			int format, int imageSize, Buffer data);

	@Override
	public native void glCopyTexImage2D(int target, int level, int internalformat, int x, int y, int width, int height,
			int border);

	@Override
	public native void glCopyTexSubImage2D(int target, int level, int xoffset, int yoffset, int x, int y, int width,
			int height);

	@Override
	public native void glCullFace(int mode);

	/**
	 * As with the other array-taking calls, n names are read from the array starting at index
	 * offset.
	 */
	@Override
	public native void glDeleteBuffers(int n, int[] buffers, int offset);

	@Override
	public native void glDeleteFramebuffers(int n, int[] framebuffers, int offset);

	@Override
	public native void glDeleteRenderbuffers(int n, int[] renderbuffers, int offset);

	@Override
	public native void glDeleteTextures(int n, int[] textures, int offset);

	@Override
	public native void glDepthFunc(int func);

	@Override
	public native void glDepthMask(boolean flag);

	@Override
	public native void glDepthRangef(float zNear, float zFar);

	@Override
	public native void glDisable(int cap);

	@Override
	public native void glDrawArrays(int mode, int first, int count);

	/**
	 * With this int form, indices is a byte offset into the element array buffer that is currently
	 * bound, not a pointer into client memory.
	 */
	@Override
	public native void glDrawElements(int mode, int count, int type, int indices);

	/**
	 * This form reads the indices from the given client-side Buffer instead of a bound buffer
	 * object.
	 */
	@Override
	public native void glDrawElements(int mode, int count, int type, Buffer indices);

	@Override
	public native void glEnable(int cap);

	@Override
	public native void glFinish();

	@Override
	public native void glFlush();

	@Override
	public native void glFramebufferRenderbuffer(int target, int attachment, int renderBuffertarget, int renderbuffer);

	@Override
	public native void glFramebufferTexture2D(int target, int attachment, int textarget, int texture, int level);

	@Override
	public native void glFrontFace(int mode);

	/**
	 * Writes n new names into the array starting at index offset.
	 */
	@Override
	public native void glGenBuffers(int n, int[] buffers, int offset);

	@Override
	public native void glGenFramebuffers(int n, int[] framebuffers, int offset);

	@Override
	public native void glGenRenderbuffers(int n, int[] renderbuffers, int offset);

	@Override
	public native void glGenTextures(int n, int[] textures, int offset);

	@Override
	public native void glGetBooleanv(int value, boolean[] data, int offset);
	@Override
	public native void glGetBufferParameteriv(int target, int value, int[] data, int offset);

	@Override
	public native int glGetError();

	@Override
	public native void glGetFloatv(int value, float[] data, int offset);

	@Override
	public native void glGetFramebufferAttachmentParameteriv(int target, int attachment, int value, int[] data,
			int offset);

	@Override
	public native void glGetIntegerv(int value, int[] data, int offset);

	@Override
	public native void glGetRenderbufferParameteriv(int target, int value, int[] data, int offset);

	@Override
	public native String glGetString(int name);

	@Override
	public native void glGetTexParameterfv(int target, int value, float[] data, int offset);

	@Override
	public native void glGetTexParameteriv(int target, int value, int[] data, int offset);

	@Override
	public native void glHint(int target, int mode);

	@Override
	public native boolean glIsBuffer(int buffer);

	@Override
	public native boolean glIsEnabled(int cap);

	@Override
	public native boolean glIsFramebuffer(int framebuffer);

	@Override
	public native boolean glIsRenderbuffer(int renderbuffer);

	@Override
	public native boolean glIsTexture(int texture);

	@Override
	public native void glLineWidth(float width);
	@Override
	public native void glLoadIdentity();

	/**
	 * The matrix is a flat array of 16 floats in column-major order, as in standard GL.
	 */
	@Override
	public native void glLoadMatrixf(float[] matrix);

	@Override
	public native void glMatrixMode(int mode);

	@Override
	public native void glMultMatrixf(float[] matrix);

	@Override
	public native void glOrthof(float left, float right, float bottom, float top, float zNear, float zFar);

	@Override
	public native void glPixelStorei(int pname, int param);

	@Override
	public native void glPolygonOffset(float factor, float units);

	@Override
	public native void glPopMatrix();

	@Override
	public native void glPushMatrix();

	@Override
	public native void glReadPixels(int x, int y, int width, int height, int format, int type, Buffer pixels);

	@Override
	public native void glRenderbufferStorage(int target, int internalFormat, int width, int height);

	@Override
	public native void glRotatef(float angle, float x, float y, float z);

	@Override
	public native void glScalef(float x, float y, float z);

	@Override
	public native void glSampleCoverage(float value, boolean invert);

	@Override
	public native void glScissor(int x, int y, int width, int height);


	@Override
	public native void glStencilFunc(int func, int ref, int mask);

	@Override
	public native void glStencilMask(int mask);

	@Override
	public native void glStencilOp(int fail, int zfail, int zpass);

	@Override
	public native void glTexImage2D(int target, int level, int internalFormat, int width, int height,
			int border, int format, int type, Buffer pixels);

	@Override
	public native void glTexParameteri(int target, int pname, int param);

	@Override
	public native void glTexSubImage2D(int target, int level, int xoffset, int yoffset, int width, int height,
			int format, int type, Buffer pixels);

	@Override
	public native void glTranslatef(float x, float y, float z);

	@Override
	public native void glViewport(int x, int y, int width, int height);
	
	// Indices relative to GL_VERTEX_ARRAY
	static private final int VERTEX_ARRAY = 0;
	/**
	 * Slots are found by subtracting GL_VERTEX_ARRAY from the GL enum. GL_TEXTURE_COORD_ARRAY is
	 * four above it, so slot 3 is never assigned. It stays null in arrays and false in
	 * arrayEnabled.
	 */
	static private final int NORMAL_ARRAY = 1;
	static private final int COLOR_ARRAY = 2;
	static private final int TEXTURE_COORD_ARRAY = 4;
	
	/**
	 * Holds the last GLArray passed to each pointer setter. Any enum outside the four handled
	 * values gives a wrong slot or an ArrayIndexOutOfBoundsException when used as an index.
	 */
	static private final GLArray[] arrays = new GLArray[5];
	static {
		// One shared all-zero descriptor with a null buffer marks each slot as not yet set, so
		// getArrayState returns a non-null value for the four used slots.
		GLArray invalid = new GLArray(0, 0, 0, 0, null);
		arrays[VERTEX_ARRAY] = invalid;
		arrays[NORMAL_ARRAY] = invalid;
		arrays[COLOR_ARRAY] = invalid;
		arrays[TEXTURE_COORD_ARRAY] = invalid;
	}
	/**
	 * At the start only the vertex array is marked enabled; the other slots default to false.
	 */
	static private final boolean[] arrayEnabled = new boolean[5];
	static {
		arrayEnabled[VERTEX_ARRAY] = true;
	}
	/**
	 * Starts as opaque white, (1, 1, 1, 1).
	 */
	static private final float[] currentColor = new float[4];
	static {
		Arrays.fill(currentColor, 1.0f);
	}
	/**
	 * Tracks only what setBlendingEnabled was last given. Direct glEnable or glDisable calls on
	 * GL_BLEND do not change it.
	 */
	static private boolean currentBlendingEnabled = false;
	
	
	/**
	 * Left empty: with no shader program to set up, there is nothing to prepare before a draw.
	 */
	@Override
	public void prepareToDraw() {
		
	}
	
	@Override
	public GLArray getArrayState(int array) {
		// Returns the recorded descriptor rather than asking GL. For example, GL_NORMAL_ARRAY
		// minus GL_VERTEX_ARRAY is 1, which gives the NORMAL_ARRAY slot.
		return arrays[array - GLES10.GL_VERTEX_ARRAY];
	}

	@Override
	public boolean getArrayEnabled(int array) {
		return arrayEnabled[array - GLES10.GL_VERTEX_ARRAY];
	}

	@Override
	public float[] getColor() {
		// Returns the shared array itself, so a caller that writes into it changes the recorded
		// color without making any GL call.
		return currentColor;
	}

	@Override
	public float[] getMatrix(int which) {
		// Unlike the other getters, this one reads live from GL through GLES11 and fills a new
		// 16-float array on each call.
		float[] matrix = new float[16];
		switch (which) {
		case GLES10.GL_MODELVIEW:
			GLES11.glGetFloatv(GLES11.GL_MODELVIEW_MATRIX, matrix, 0);
			break;
		case GLES10.GL_PROJECTION:
			GLES11.glGetFloatv(GLES11.GL_PROJECTION_MATRIX, matrix, 0);
			break;
		case GLES10.GL_TEXTURE:
			GLES11.glGetFloatv(GLES11.GL_TEXTURE_MATRIX, matrix, 0);
			break;
		default:
			// Any mode other than modelview, projection or texture gives null instead of a matrix.
			matrix = null;
			break;
		}
		return matrix;
	}

	@Override
	public void getNormalMatrix(float[] matrix) {
		// Callers must not use this on ES 1.x; it always throws.
		throw new UnsupportedOperationException("normalMatrix is only available in OpenGL ES 2.0.");
	}

	@Override
	public void getProjectionModelViewMatrix(float[] matrix) {
		throw new UnsupportedOperationException("projectionModelViewMatrix is only available in OpenGL ES 2.0.");
	}

	@Override
	public int getMaxActiveAttribute() {
		// Reports zero because ES 1.x has no generic vertex attributes, and the setter below
		// ignores its value.
		return 0;
	}

	@Override
	public void setMaxActiveAttribute(int max) {
	}

	@Override
	public void glEnableClientState(int array) {
		// The flag is recorded before the native call. If the enum is outside the handled range,
		// the index throws and GL is left unchanged.
		arrayEnabled[array - GLES10.GL_VERTEX_ARRAY] = true;
		nativeGLEnableClientState(array);
	}

	@Override
	public void glDisableClientState(int array) {
		arrayEnabled[array - GLES10.GL_VERTEX_ARRAY] = false;
		nativeGLDisableClientState(array);
	}

	@Override
	public void glVertexPointer(GLArray array) {
		// The descriptor is stored whichever path is taken, so getArrayState returns exactly the
		// object passed in.
		arrays[VERTEX_ARRAY] = array;

		// vbo 0 means no buffer object: the data comes from inlineBuffer in client memory. Any
		// other value makes offset a byte offset into that buffer.
		if(array.vbo == 0)
			glVertexPointer(array.size, array.type, array.stride, array.offset, array.inlineBuffer);
		else
			glVertexPointer(array.size, array.type, array.stride, array.offset, array.vbo);
	}

	@Override
	public void glNormalPointer(GLArray array) {
		arrays[NORMAL_ARRAY] = array;
		// Normals have no size argument in GL, so array.size is ignored on both paths.
		if(array.vbo == 0)
			glNormalPointer(array.type, array.stride, array.offset, array.inlineBuffer);
		else
			glNormalPointer(array.type, array.stride, array.offset, array.vbo);

	}

	@Override
	public void glColorPointer(GLArray array) {
		arrays[COLOR_ARRAY] = array;
		// Same dispatch on vbo as the other pointer setters.
		if (array.vbo == 0)
			glColorPointer(array.size, array.type, array.stride, array.offset, array.inlineBuffer);
		else
			glColorPointer(array.size, array.type, array.stride, array.offset, array.vbo);
	}

	@Override
	public void glTexCoordPointer(GLArray array) {
		arrays[TEXTURE_COORD_ARRAY] = array;
		// Only one texture-coordinate slot exists, so the descriptor is recorded for whichever
		// texture unit is active at the time.
		if (array.vbo == 0)
			glTexCoordPointer(array.size, array.type, array.stride, array.offset, array.inlineBuffer);
		else
			glTexCoordPointer(array.size, array.type, array.stride, array.offset, array.vbo);
	}

	@Override
	public void glColor4f(float red, float green, float blue, float alpha) {
		// The copy is updated before GL so that getColor matches the last call, even if the native
		// call fails.
		currentColor[0] = red;
		currentColor[1] = green;
		currentColor[2] = blue;
		currentColor[3] = alpha;
		nativeColor4f(red, green, blue, alpha);
	}

	/**
	 * Left empty because this class has no program cache to clear.
	 */
	@Override
	public void clearProgramHistory() {
		
	}

	@Override
	public void setVerboseLoggingEnabled(boolean verboseLoggingEnabled) {
		
	}

	@Override
	public void glVertexAttribPointer(int index, GLArray array, boolean clampToNormal) {
		// Generic attributes do not exist in ES 1.x; callers must use the fixed-function pointer
		// setters.
		throw new UnsupportedOperationException("glVertexAttribPointer is only supported on OpenGL ES 2.0");
	}
	
	@Override
	public void bindStandardAttributeToLocation(int variable, int location) {
	}

	@Override
	public void contextLost() {
		// Makes no GL calls, only resetting the Java copy to the values set in the static
		// initializers. Each used slot again shares one new all-zero descriptor.
		GLArray invalid = new GLArray(0, 0, 0, 0, null);
		arrays[VERTEX_ARRAY] = arrays[NORMAL_ARRAY] = arrays[COLOR_ARRAY] = arrays[TEXTURE_COORD_ARRAY] = invalid;
		
		// Matches the starting state: only the vertex array is marked enabled.
		arrayEnabled[VERTEX_ARRAY] = true;
		arrayEnabled[NORMAL_ARRAY] = arrayEnabled[COLOR_ARRAY] = arrayEnabled[TEXTURE_COORD_ARRAY] = false;
		
		// Back to opaque white, the same as the starting value of currentColor.
		currentColor[0] = currentColor[1] = currentColor[2] = currentColor[3] = 1.0f;
		
		// The flag is cleared without calling glDisable, since this method makes no GL calls.
		currentBlendingEnabled = false;
	}

	@Override
	public void glBlendFuncSeparate(int srcRGB, int dstRGB, int srcAlpha, int dstAlpha) {
		// ES 1.x blending has only one factor pair, so srcAlpha and dstAlpha are dropped and the
		// RGB factors apply to all four channels.
		glBlendFunc(srcRGB, dstRGB);
	}

	@Override
	public void glStencilFuncSeparate(int face, int func, int ref, int mask) {
		// face is ignored, so the function applies to both front and back faces.
		glStencilFunc(func, ref, mask);
	}

	@Override
	public void glStencilMaskSeparate(int face, int mask) {
		// face is ignored, so the mask applies to both faces.
		glStencilMask(mask);
	}

	@Override
	public void glStencilOpSeparate(int face, int fail, int zfail, int zpass) {
		// face is ignored, so the three operations apply to both faces.
		glStencilOp(fail, zfail, zpass);
	}

	@Override
	public void setBlendingEnabled(boolean enabled) {
		// The flag is recorded before GL_BLEND is switched, so getBlendingEnabled returns the
		// requested value.
		currentBlendingEnabled = enabled;
		if (enabled)
			glEnable(GLES10.GL_BLEND);
		else
			glDisable(GLES10.GL_BLEND);
	}

	@Override
	public boolean getBlendingEnabled() {
		// Read from the Java copy, not from glIsEnabled.
		return currentBlendingEnabled;
	}

	@Override
	public void setCustomPrepareToDraw(Runnable runnable) {
		// There is no program stage to hook into on ES 1.x, so this always throws.
		throw new UnsupportedOperationException("Custom programs not supported in OpenGL ES 1.0");
	}

}
