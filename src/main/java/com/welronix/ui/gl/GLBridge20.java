/*
 * Implements the GLBridge.GLAPI interface over native GL entry points. It keeps a Java-side mirror
 * of some fixed-function state: which client arrays are enabled, the GLArray last set for each,
 * the current color and whether blending is on. The GLArray setters record the array in a static
 * slot, then forward to a native overload chosen by whether the data lives in a buffer object.
 * Matrix reads go the other way, with native code filling a static float array that is handed back
 * to the caller. All mirrored state is static, so every instance shares it, while each constructor
 * still runs bridgeInit.
 */
package com.welronix.ui.gl;

import java.nio.Buffer;

class GLBridge20 implements GLBridge.GLAPI
{
	/**
	 * Slot numbers for arrays and arrayEnabled. The public methods index both by (enum -
	 * GL_VERTEX_ARRAY), so each slot must equal that difference for the setters and getters to
	 * reach the same entry.
	 */
	private static final int VERTEX_ARRAY = 0;
	private static final int NORMAL_ARRAY = 1;
	private static final int COLOR_ARRAY = 2;
	private static final int TEXTURE_COORD_ARRAY = 4;
	
	// All slots start out sharing one empty array; index 3 is unused.
	private static final GLArray arrays[];
	/**
	 * Until a pointer setter runs, getArrayState returns this one placeholder for the vertex,
	 * normal, color and texture slots, and null for slot 3.
	 */
	static
	{
		GLArray array = new GLArray(0, 0, 0, 0, null);
		arrays = new GLArray[] { array, array, array, null, array };
	}
	                     
	/**
	 * Vertex arrays start enabled and the others disabled. In this class the flags change only
	 * through glEnableClientState and glDisableClientState.
	 */
	private static final boolean arrayEnabled[] = { true, false, false, false, false };
	
	/**
	 * Reused output buffers for getMatrix, one per matrix mode; each read overwrites the same
	 * array.
	 */
	private static final float modelview[] = new float[16];
	private static final float projection[] = new float[16];
	private static final float texture[] = new float[16];
	
	/**
	 * Starts as opaque white, the GL initial current color, and in this class only glColor4f
	 * changes it.
	 */
	private static final float currentColor[] = { 1.0f, 1.0f, 1.0f, 1.0f };
	
	private static boolean currentBlendingEnabled = false;
	
	/**
	 * It is static so the static native callback below can reach it. Assigning it directly skips
	 * the native flag that setCustomPrepareToDraw keeps in step with it.
	 */
	public static Runnable customPrepareToDrawRunnable;
	
	GLBridge20()
	{
		// Runs on every construction, while the static Java-side state above is neither reset nor
		// rebuilt.
		bridgeInit();
	}
	
	public void glEnableClientState(int array)
	{
		// The enum is mapped to a slot before the native call, so an enum outside the five-slot
		// range throws ArrayIndexOutOfBoundsException and nothing reaches native code.
		// GL_VERTEX_ARRAY + 3 is accepted here even though arrays holds null at that slot.
		arrayEnabled[array - GLES11.NativeConstants.GL_VERTEX_ARRAY] = true;
		
		nativeGLEnableClientState(array);
	}
	
	public void glDisableClientState(int array)
	{
		arrayEnabled[array - GLES11.NativeConstants.GL_VERTEX_ARRAY] = false;
		
		nativeGLDisableClientState(array);
	}
	
	public void glVertexPointer(GLArray array) 
	{
		// The array is recorded first, so getArrayState(GL_VERTEX_ARRAY) returns this same object
		// afterwards. A vbo of 0 means the data is in client memory and inlineBuffer is sent; any
		// other value names a buffer object, and offset is sent with that id, e.g. vbo 5 with
		// offset 12 sends (size, type, stride, 12, 5).
		arrays[VERTEX_ARRAY] = array;
		
		if(array.vbo == 0)
		{
			glVertexPointer(array.size, array.type, array.stride, array.offset, array.inlineBuffer);
		}
		else
		{
			glVertexPointer(array.size, array.type, array.stride, array.offset, array.vbo);
		}
	}

	public void glNormalPointer(GLArray array)
	{
		// Same pattern as glVertexPointer, but normals have no size component, so only type,
		// stride and offset go with the buffer or vbo.
		arrays[NORMAL_ARRAY] = array;

		if(array.vbo == 0)
		{
			glNormalPointer(array.type, array.stride, array.offset, array.inlineBuffer);
		}
		else
		{
			glNormalPointer(array.type, array.stride, array.offset, array.vbo);
		}
	}

	public void glColorPointer(GLArray array)
	{
		// Same record-then-forward pattern, filling the color slot that
		// getArrayState(GL_COLOR_ARRAY) reads.
		arrays[COLOR_ARRAY] = array;
		
		if(array.vbo == 0)
		{
			glColorPointer(array.size, array.type, array.stride, array.offset, array.inlineBuffer);
		}
		else
		{
			glColorPointer(array.size, array.type, array.stride, array.offset, array.vbo);
		}
	}
	
	public void glTexCoordPointer(GLArray array)
	{
		// Same record-then-forward pattern for the texture-coordinate slot, index 4.
		arrays[TEXTURE_COORD_ARRAY] = array;
		if(array.vbo == 0)
		{
			glTexCoordPointer(array.size, array.type, array.stride, array.offset, array.inlineBuffer);
		}
		else
		{
			glTexCoordPointer(array.size, array.type, array.stride, array.offset, array.vbo);
		}
	}

	public void glColor4f(float red, float green, float blue, float alpha)
	{
		// getColor reads this mirror rather than querying native state, so it is updated on every
		// call.
		currentColor[0] = red;
		currentColor[1] = green;
		currentColor[2] = blue;
		currentColor[3] = alpha;
		
		nativeColor4f(red, green, blue, alpha);
	}

	public float[] getMatrix(int matrixType)
	{
		float matrix[];
		
		// Picks the static buffer for the mode, then lets native code fill it. Any other mode
		// throws before native code runs.
		switch(matrixType)
		{
		case GLES11.NativeConstants.GL_MODELVIEW:
			matrix = modelview;
			break;
		case GLES11.NativeConstants.GL_PROJECTION:
			matrix = projection;
			break;
		case GLES11.NativeConstants.GL_TEXTURE:
			matrix = texture;
			break;
		default:
			throw new IllegalArgumentException("getMatrix(): matrix must be one of GL_MODELVIEW, GL_PROJECTION and GL_TEXTURE");
		}
		
		getMatrix(matrixType, matrix);
		
		// This is the shared static array, so the next getMatrix call with the same mode
		// overwrites what the caller holds; copy it to keep it.
		return matrix;
	}
	
	public GLArray getArrayState(int arrayType) 
	{
		// Constants other than the client-state arrays give out-of-range indices and throw.
		return arrays[arrayType - GLES11.NativeConstants.GL_VERTEX_ARRAY];
	}

	public boolean getArrayEnabled(int arrayType) 
	{
		// Unlike getArrayState, slot 3 yields a real flag here: false unless glEnableClientState
		// set it.
		return arrayEnabled[arrayType - GLES11.NativeConstants.GL_VERTEX_ARRAY];
	}

	public float[] getColor() 
	{
		// Returns the live mirror array, so writing into it changes what later calls see without
		// any native call.
		return currentColor;
	}

	public void setBlendingEnabled(boolean enabled)
	{
		currentBlendingEnabled = enabled;
		// Only this method and contextLost change the cached flag. A direct glEnable or glDisable
		// of GL_BLEND goes to native code and leaves getBlendingEnabled unchanged.
		if(currentBlendingEnabled)
		{
			glEnable(GLES11.GL_BLEND);
		}
		else
		{
			glDisable(GLES11.GL_BLEND);
		}
	}
	public boolean getBlendingEnabled()
	{
		return currentBlendingEnabled;
	}
	
	public void setCustomPrepareToDraw(Runnable runnable)
	{
		customPrepareToDrawRunnable = runnable;
		// Passes false to the native side for a null runnable and true otherwise, after the field
		// is stored.
		setCustomPrepareToDraw(runnable != null);
	}
	
	// Invoked from native code.
	private static void runCustomPrepareToDrawRunnable()
	{
		// Reads the static field at call time, so the latest runnable set is the one run. If the
		// field is null, run() throws NullPointerException.
		customPrepareToDrawRunnable.run();
	}
	
	public void contextLost() 
	{
		// A fresh GL context starts with blending disabled, so this flag is reset to match. The
		// array slots, enabled flags and color mirror keep their old values.
		currentBlendingEnabled = false;
	}
	
	public void glVertexAttribPointer(int index, GLArray array, boolean normalized)
	{
		// Chooses the overload by vbo as the pointer setters do, but records nothing in arrays, so
		// getArrayState does not reflect generic attributes.
		if(array.vbo == 0)
		{
			glVertexAttribPointer(index, array.size, array.type, normalized, array.stride, array.offset, array.inlineBuffer);
		}
		else
		{
			glVertexAttribPointer(index, array.size, array.type, normalized, array.stride, array.offset, array.vbo);
		}
	}
	
	private native void bridgeInit();
	
	private native void nativeGLEnableClientState(int array);
	private native void nativeGLDisableClientState(int array);
	
	/**
	 * Each pointer native comes in a pair: the int overload takes a buffer object id, and the
	 * Buffer overload takes client memory. The GLArray wrappers above pick one by vbo.
	 */
	private native void glVertexPointer(int size, int type, int stride, int offset, int vbo);
	private native void glVertexPointer(int size, int type, int stride, int offset, Buffer buffer);

	private native void glNormalPointer(int type, int stride, int offset, int vbo);
	private native void glNormalPointer(int type, int stride, int offset, Buffer buffer);

	private native void glColorPointer(int size, int type, int stride, int offset, int vbo);
	private native void glColorPointer(int size, int type, int stride, int offset, Buffer buffer);

	private native void glTexCoordPointer(int size, int type, int stride, int offset, int vbo);
	private native void glTexCoordPointer(int size, int type, int stride, int offset, Buffer buffer);
	
	private native void nativeColor4f(float red, float green, float blue, float alpha);

	/**
	 * Native overload behind getMatrix(int); it writes the requested matrix into the array passed
	 * in.
	 */
	private native void getMatrix(int matrixType, float matrix[]);
	
	/**
	 * Called from setCustomPrepareToDraw with whether a runnable is present.
	 */
	private native void setCustomPrepareToDraw(boolean set);
	
	public native void setVerboseLoggingEnabled(boolean enable);
	public native void clearProgramHistory();
	public native void glLoadIdentity();

	public native void glLoadMatrixf(float[] m); 
	public native void glMultMatrixf(float[] m); 
	public native void glMatrixMode(int mode);
	public native void glPushMatrix();
	public native void glPopMatrix();
	public native void glTranslatef(float x, float y, float z);
	public native void glScalef(float x, float y, float z);
	public native void glRotatef(float angle, float x, float y, float z);
	public native void glActiveTexture(int n); 
	public native void glEnable(int cap);
	public native void glDisable(int cap);
	public native void glBindBuffer(int target, int buffer);
	public native void glBlendFunc(int sfactor, int dfactor);
	public native void glBufferData(int target, int size, Buffer data, int usage);
	public native void glBufferSubData(int target, int offset, int size, Buffer data, int data_offset);
	public native void glClear(int mask);
	public native void glClearColor(float red, float green, float blue, float alpha);
	public native void glOrthof(float left, float right, float bottom, float top, float nearZ, float farZ);
	public native void glDeleteBuffers(int n, int buffers[], int offset);
	public native void glDeleteTextures(int n, int textures[], int offset);
	public native void glViewport(int x, int y, int width, int height);
	
	public native void glFrontFace(int mode);
	public native void glCullFace(int mode);
	public native void glPolygonOffset(float factor, float units);
	public native void glGenTextures(int n, int textures[], int offset);
	public native void glBindTexture(int target, int texture);
	public native void glTexParameteri(int target, int pname, int param);
	public native void glLineWidth(float width);

	public native String glGetString(int name);
	public native int glGetError();
	public native void glGetIntegerv(int pname, int params[], int offset);

	public native void glHint(int target, int mode);
	public native void glTexImage2D(int target, int level, int internalformat,
            int width, int height, int border, int format,
            int type, Buffer pixels);
	public native void glColorMask(boolean red, boolean green, boolean blue,
			boolean alpha);
	public native boolean glIsEnabled(int cap);
	public native void glScissor(int x, int y, int width, int height);

	public native void glGenBuffers(int n, int[] buffers, int offset);
	
	public native void glDrawArrays(int mode, int first, int count);

	public native boolean glIsBuffer(int buffer);
	public native void glGetFloatv(int pname, float[] params, int offset);

	public native void glPixelStorei(int pname, int param);
	public native void glDeleteRenderbuffers(int n, int[] renderbuffers, int offset);
	public native void glDeleteFramebuffers(int n, int[] framebuffers, int offset);
	public native void glGenFramebuffers(int n, int[] framebuffers, int offset);
	public native void glGenRenderbuffers(int n, int[] renderbuffers, int offset);
	public native void glBindFramebuffer(int target, int framebuffer);
	public native void glBindRenderbuffer(int target, int renderbuffer);
	public native void glRenderbufferStorage(int target, int internalformat, int width, int height);
	public native void glFramebufferRenderbuffer(int target, int attachment, int renderbuffertarget, int renderbuffer);
	public native void glFramebufferTexture2D(int target, int attachment, int textarget, int texture, int level);
	public native void glCompressedTexImage2D(int target, int level, int internalformat, int width, int height, int border, int imageSize, Buffer data);
	public native void glStencilFunc(int func, int ref, int mask);
	public native void glStencilOp(int fail, int zfail, int zpass);
	public native void glStencilMask(int mask);
	public native void glClearStencil(int s);
	public native void glCopyTexImage2D(int target, int level, int internalFormat, int x, int y, int width, int height, int border);
	public native void glCopyTexSubImage2D(int target, int level, int xoffset, int yoffset, int x, int y, int width, int height);
	public native void glTexSubImage2D(int target, int level, int xoffset, int yoffset, int width, int height, int format, int type, Buffer pixels);
	public native int glCheckFramebufferStatus(int target);
	public native void glDrawElements(int mode, int count, int type, Buffer indices);
	public native void glDrawElements(int mode, int count, int type, int offset);
	public native void glGetBooleanv(int pname, boolean[] params, int offset);
	public native void glStencilFuncSeparate(int face, int func, int ref, int mask);
	public native void glStencilOpSeparate(int face, int sfail, int dpfail, int dppass);
	public native boolean glIsTexture(int texture);
	public native void glGetFramebufferAttachmentParameteriv(int target, int attachment, int pname, int[] params, int offset);
	public native void glClearDepthf(float depth);
	public native void glSampleCoverage(float value, boolean invert);
	public native void glBlendFuncSeparate(final int srcRGB, final int dstRGB, final int srcAlpha, final int dstAlpha);
	public native boolean glIsRenderbuffer(int renderbuffer);
	public native void glGetTexParameterfv(int target, int pname, float[] params, int offset);
	public native boolean glIsFramebuffer(int framebuffer);
	public native void glDepthFunc(int func);
	public native void glDepthMask(boolean flag);
	public native void glDepthRangef(float zNear, float zFar);
	public native void glStencilMaskSeparate(final int face, final int mask);
	public native void glGetTexParameteriv(final int target, final int pname, final int[] params, final int offset);
	public native void glGetBufferParameteriv(final int target, final int pname, final int[] params, final int offset);
	public native void glGetRenderbufferParameteriv(final int target, final int pname, final int[] params, final int offset);
	public native void glCompressedTexSubImage2D(final int target, final int level, final int xoffset, final int yoffset, final int width, final int height, final int format, final int imageSize, final java.nio.Buffer data);
	public native void glFlush();
	public native void glFinish();
	public native void glReadPixels(final int x, final int y, final int width, final int height, final int format, final int type, final java.nio.Buffer pixels);
	
	
	public native void bindStandardAttributeToLocation(int attribute, int location);
	public native void getProjectionModelViewMatrix(float matrix[]);
	public native void getNormalMatrix(float matrix[]);
	public native void prepareToDraw();
	public native String getNativeLibraryVersion();
	public native void setMaxActiveAttribute(int index);
	public native int getMaxActiveAttribute();
	/**
	 * Generic-attribute natives with the same buffer-or-vbo split as the fixed-function pointer
	 * natives; the GLArray overload above selects between them.
	 */
	public native void glVertexAttribPointer(int index, int size, int type, boolean normalized, int stride, int offset, Buffer pointer);
	public native void glVertexAttribPointer(int index, int size, int type, boolean normalized, int stride, int offset, int vbo);
}
