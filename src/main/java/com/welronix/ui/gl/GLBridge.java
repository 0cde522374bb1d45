/*
 * Chooses an OpenGL ES 2.0 or ES 1.x implementation of GLAPI when the class is first loaded, then
 * loads the matching native library, links it and checks the version it reports. The steps share
 * one running message, so any failure ends up as user-facing text in initializationError. The
 * chosen implementation is kept in gl. OPEN_GL_VERSION, OPEN_GL_20 and GL_STREAM_DRAW are set by
 * the static block to match that choice. The package-private validate helpers throw
 * IllegalArgumentException or IndexOutOfBoundsException on bad arguments and change no state.
 */
package com.welronix.ui.gl;

import android.app.ActivityManager;
import android.content.Context;
import android.opengl.GLES10;
import android.opengl.GLES20;
import android.os.Build;

import com.welronix.system.ConcreteApplication;
import com.welronix.util.Log;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.DoubleBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.LongBuffer;
import java.nio.ShortBuffer;
import java.util.EnumSet;

/**
 * All members are static, and the static block runs once, on first use of the class, so the fields
 * below are filled before any caller can read them.
 */
public class GLBridge {
    /**
     * Expected value of the string returned by gl.getNativeLibraryVersion(); any other value, null
     * included, makes initialization report a corrupt install.
     */
    private static final String NATIVE_BRIDGE_VERSION = "2017-01-19 13:20:02.331";

    /**
     * Set to 20 on the ES 2.0 path and 11 on the 1.x path, and passed unchanged to
     * linkNativeBridge.
     */
    public static int OPEN_GL_VERSION;
    public static boolean OPEN_GL_20;
    /**
     * Null when instantiating the chosen implementation class throws; otherwise an instance of
     * GLBridge20 or GLBridge10.
     */
    public static final GLAPI gl;
    /**
     * Null only when every step succeeded; otherwise it holds the message from the last step that
     * failed, because each later failure overwrites an earlier one.
     */
    public static final String initializationError;

    /**
     * Usage hint for streamed buffer data: GLES20.GL_STREAM_DRAW on the 2.0 path and
     * GLES20.GL_DYNAMIC_DRAW on the 1.x path.
     */
    public static int GL_STREAM_DRAW;
    public static final int GL_ARRAY_BUFFER = 34962;
    public static final int GL_ELEMENT_ARRAY_BUFFER = 34963;

    static {
        ConcreteApplication app = ConcreteApplication.getConcreteApplication();
        // reqGlEsVersion keeps the major version in its upper 16 bits, so 0x00020000 means ES 2.0.
        // The two emulator product names count as 2.0-capable whatever they report.
        boolean gl20 = ((ActivityManager)app.getSystemService(Context.ACTIVITY_SERVICE)).getDeviceConfigurationInfo().reqGlEsVersion >= 0x00020000 ||
                "sdk_x86".equals(Build.PRODUCT) ||
                "google_sdk".equals(Build.PRODUCT);
        // The 2.0 path needs both device support and this set to contain OpenGLES20; otherwise the
        // 1.x path is used.
        EnumSet<ConcreteApplication.GLAPIVersion> supportedGLVersions = app.getSupportedGLVersion();
                
        int glVersion;
        String glApiClass;
        String libraryName;
        String unsupportedDeviceMessage;
        if (gl20 && supportedGLVersions.contains(ConcreteApplication.GLAPIVersion.OpenGLES20)) {
            unsupportedDeviceMessage = null;
            glVersion = 20;
            glApiClass = "com.welronix.ui.gl.GLBridge20";
            libraryName = "csglbridge20";
            GL_STREAM_DRAW = GLES20.GL_STREAM_DRAW;
            OPEN_GL_20 = true;
        } else {
            // The 1.x path is taken even when the app does not list OpenGLES10, and only the
            // message records that the device can't run it. Example: a device reporting 0x00010001
            // with an app listing only OpenGLES20 gets glVersion 11 plus the unsupported-device
            // message.
            if (!supportedGLVersions.contains(ConcreteApplication.GLAPIVersion.OpenGLES10)) {
                unsupportedDeviceMessage = "This device is unsupported: application requires OpenGL ES 2.0 or better.";
            } else {
                unsupportedDeviceMessage = null;
            }

            glVersion = 11;
            glApiClass = "com.welronix.ui.gl.GLBridge10";
            libraryName = "csglbridge10";
            GL_STREAM_DRAW = GLES20.GL_DYNAMIC_DRAW;
            OPEN_GL_20 = false;
        }
        OPEN_GL_VERSION = glVersion;

        // error carries the outcome through the steps below; each one may replace it, so their
        // order decides which message is kept.
        String error = unsupportedDeviceMessage;

        // If the native library can't be loaded, the installation is reported as corrupt.
        try {
            System.loadLibrary(libraryName);

            // Once the native library has been loaded, we must link the shared library instance with the Java
            // API classes. This links function calls in the Java API to the correct native functions.
            linkNativeBridge(OPEN_GL_VERSION, app.getApplicationInfo().nativeLibraryDir + "/lib" + libraryName + ".so");

        } catch (UnsatisfiedLinkError linkError) {
            Log.e("Couldn't load GLBridge library", linkError);
            error = "Your installation appears to be corrupt. Please uninstall and reinstall or contact support@app-vendor.example for assistance.";
        }

        GLAPI api;
        try {
            // The class is created by name through reflection, so it needs an accessible
            // no-argument constructor. Any failure is caught as Exception, leaves api null and
            // sets the message to the exception text.
            api = (GLAPI) Class.forName(glApiClass).newInstance();
        } catch (Exception e) {
            e.printStackTrace();
            api = null;
            error = "Unexpected error initializing OpenGL. (" + e + ")";
        }
        // A static final field can't be assigned in both a try and its catch, so the result goes
        // through the local api and is assigned once here.
        gl = api;

        String libVersion = null;
        try {
            // An UnsatisfiedLinkError here, for example after loadLibrary failed above, leaves
            // libVersion null, which the check below treats as a mismatch.
            libVersion = gl.getNativeLibraryVersion();
        } catch (UnsatisfiedLinkError linkError) {
            Log.e("Couldn't check GLBridge library version", linkError);
        }
        Log.i("Loaded GLBridge library version %s", libVersion);
        // A native library version that doesn't match the expected one is reported as a corrupt install.
        if (!NATIVE_BRIDGE_VERSION.equals(libVersion)) {
            Log.w("GLBridge library version mismatch: expected %s got %s", NATIVE_BRIDGE_VERSION, libVersion);
            // This check runs last, so a failed load or version check replaces any earlier
            // message, the unsupported-device one included.
            error = "Your installation appears to be corrupt. Please uninstall and reinstall or contact support@app-vendor.example for assistance.";
        }

        // Written once, after every check, so readers only ever see the final outcome.
        initializationError = error;
    }

    // This method links the native versions of functions defined in the GLAPI interface to the local native GLBridge
    // library. This must be done before the library can be used.
    static native void linkNativeBridge(int openGLVersion, String libraryPath);
    static native String getNativeLibraryVersions();

    /**
     * Accepts exactly the three matrix modes. Any other value throws IllegalArgumentException with
     * the bad value in the message.
     */
    static void validateGLMatrixMode(int mode) {
        switch (mode) {
            case GLES11.NativeConstants.GL_MODELVIEW:
            case GLES11.NativeConstants.GL_PROJECTION:
            case GLES11.NativeConstants.GL_TEXTURE:
                // values are valid, do nothing.
                break;
            default:
                throw new IllegalArgumentException("glMatrixMode(): mode must be GL_MODELVIEW, GL_PROJECTION, or GL_TEXTURE (got " + mode + ")");
        }
    }

    /**
     * Requires at least 16 floats, one 4x4 matrix, and accepts longer arrays. Reading length on a
     * null array throws NullPointerException. Example: a 9-element array throws with "(9, 16
     * required)".
     */
    static void validateGLMultMatrixf(float[] matrix) {
        if (matrix.length < 16) {
            throw new IndexOutOfBoundsException("glMultMatrixf: matrix too short (" + matrix.length + ", 16 required)");
        }
    }

    /**
     * enable only picks the function name used in the message, so one validator serves both
     * glEnableClientState and glDisableClientState. The four array kinds are the only values
     * accepted.
     */
    static void validateSetClientState(int array, boolean enable) {
        switch (array) {
            case GLES10.GL_VERTEX_ARRAY:
            case GLES10.GL_TEXTURE_COORD_ARRAY:
            case GLES10.GL_NORMAL_ARRAY:
            case GLES10.GL_COLOR_ARRAY:
                // values are valid, do nothing.
                break;

            default:
                throw new IllegalArgumentException((enable ? "glEnableClientState" : "glDisableClientState") +
                        ": array must be GL_VERTEX_ARRAY, GL_TEXTURE_COORD_ARRAY, GL_NORMAL_ARRAY, or GL_COLOR_ARRAY, but it was " + array);
        }
    }

    /**
     * Returns the size of each element in the given buffer in bytes.
     * @param buffer the buffer to check.
     * @return the size in bytes of each element in the buffer.
     */
    private static int getBufferElementSize(Buffer buffer) {
        // Subclass checks map each NIO buffer type to its element width in bytes; a buffer of any
        // other type throws IllegalArgumentException.
        if (buffer instanceof ByteBuffer) {
            return 1;
        } else if (buffer instanceof ShortBuffer) {
            return 2;
        } else if (buffer instanceof IntBuffer) {
            return 4;
        } else if (buffer instanceof FloatBuffer) {
            return 4;
        } else if (buffer instanceof DoubleBuffer) {
            return 8;
        } else if (buffer instanceof LongBuffer) {
            return 8;
        } else if (buffer instanceof CharBuffer) {
            return 2;
        } else {
            throw new IllegalArgumentException("Unsupported buffer type: " + buffer);
        }
    }

    /**
     * dataSize is in bytes and is compared with capacity times element width, so position and
     * limit are ignored. Example: a direct FloatBuffer of capacity 100 covers 400 bytes, so 400
     * passes and 401 throws IndexOutOfBoundsException.
     */
    static void validateBufferSize(Buffer buffer, int dataSize) {
        // The directness check comes first, so a heap buffer that is also too short reports the
        // allocateDirect error.
        if (!buffer.isDirect()) {
            throw new IllegalArgumentException("Buffers used with OpenGL MUST be allocated using ByteBuffer.allocateDirect.");
        }
        if (buffer.capacity()*getBufferElementSize(buffer) < dataSize) {
            throw new IndexOutOfBoundsException("Buffer too short to buffer " + dataSize + " bytes from this buffer: " + buffer);
        }
    }

    /**
     * Operations each implementation must provide: standard GL calls plus engine calls that set or
     * return matrix, color, array and attribute state.
     */
    public interface GLAPI {
        void glActiveTexture(int texture);

        void glBindBuffer(int target, int buffer);

        void glBindTexture(int target, int texture);

        void glBlendFunc(int sfactor, int dfactor);

        void glBufferData(int target, int size, Buffer data, int usage);

        /**
         * Unlike the standard GL call, this takes an extra bufferSize argument after the data
         * Buffer.
         */
        void glBufferSubData(int target, int offset, int size, Buffer data, int bufferSize);

        void glClear(int mask);

        void glClearColor(float r, float g, float b, float a);

        void glClearStencil(int s);

        void glColorMask(boolean r, boolean g, boolean b, boolean a);

        void glCullFace(int mode);

        /**
         * Array-taking calls read or write n entries starting at offset in the given array.
         */
        void glDeleteBuffers(int n, int[] buffers, int offset);

        void glDeleteTextures(int n, int[] textures, int offset);

        void glDepthFunc(int func);

        void glDepthMask(boolean flag);

        void glDisable(int cap);

        void glEnable(int cap);

        void glFinish();

        void glFlush();

        void glFrontFace(int mode);

        void glGenBuffers(int n, int[] buffers, int offset);

        void glGenTextures(int n, int[] textures, int offset);

        void glGetBooleanv(int pname, boolean[] params, int offset);

        void glGetFloatv(int pname, float[] params, int offset);

        void glGetIntegerv(int pname, int[] params, int offset);

        void glGetTexParameterfv(int target, int pname, float[] params, int offset);

        void glGetTexParameteriv(int target, int pname, int[] params, int offset);

        void glBindFramebuffer(int target, int framebuffer);

        void glBindRenderbuffer(int target, int renderbuffer);

        void glCopyTexImage2D(int target, int level, int internalformat, int x, int y, int width, int height, int border);

        void glCopyTexSubImage2D(int target, int level, int xoffset, int yoffset, int x, int y, int width, int height);

        void glDeleteFramebuffers(int n, int[] framebuffers, int offset);

        void glDeleteRenderbuffers(int n, int[] renderbuffers, int offset);

        void glFramebufferRenderbuffer(int target, int attachment, int renderbuffertarget, int renderbuffer);

        void glFramebufferTexture2D(int target, int attachment, int textarget, int texture, int level);

        void glGenFramebuffers(int n, int[] framebuffers, int offset);

        void glGenRenderbuffers(int n, int[] renderbuffers, int offset);

        int glCheckFramebufferStatus(int target);

        void glGetRenderbufferParameteriv(int target, int pname, int[] params, int offset);

        void glGetFramebufferAttachmentParameteriv(int target, int attachment, int pname, int[] params, int offset);

        void glGetBufferParameteriv(int target, int pname, int[] params, int offset);

        void glHint(int target, int mode);

        boolean glIsEnabled(int cap);

        boolean glIsBuffer(int buffer);

        boolean glIsFramebuffer(int framebuffer);

        boolean glIsRenderbuffer(int renderbuffer);

        boolean glIsTexture(int texture);

        void glLineWidth(float width);

        void glPixelStorei(int pname, int param);

        void glPolygonOffset(float factor, float units);

        void glReadPixels(int x, int y, int width, int height, int format, int type, Buffer pixels);

        void glRenderbufferStorage(int target, int internalformat, int width, int height);

        void glSampleCoverage(float value, boolean invert);

        void glScissor(int x, int y, int width, int height);

        void glStencilFunc(int func, int ref, int mask);

        void glStencilFuncSeparate(int face, int func, int ref, int mask);

        void glStencilMask(int mask);

        void glStencilMaskSeparate(int face, int mask);

        void glStencilOp(int fail, int zfail, int zpass);

        void glStencilOpSeparate(int face, int fail, int zfail, int zpass);

        void glTexImage2D(int target, int level, int internalformat, int width, int height, int border, int format, int type, Buffer pixels);

        void glTexParameteri(int target, int pname, int param);

        void glTexSubImage2D(int target, int level, int xoffset, int yoffset, int width, int height, int format, int type, Buffer pixels);

        void glViewport(int x, int y, int width, int height);

        void glCompressedTexImage2D(int target, int level, int internalformat, int width, int height, int border, int imageSize, Buffer data);

        void glCompressedTexSubImage2D(int target, int level, int xoffset, int yoffset, int width, int height, int format, int imageSize, Buffer data);

        String glGetString(int name);

        void glBlendFuncSeparate(int srcRGB, int dstRGB, int srcAlpha, int dstAlpha);

        void glDrawArrays(int mode, int start, int elementCount);

        /**
         * Two overloads: one takes an int offset, the other a Buffer holding the indices.
         */
        void glDrawElements(int mode, int elementCount, int type, int indexArrayOffset);

        void glDrawElements(int mode, int elementCount, int type, Buffer elementIndexArray);

        void glClearDepthf(float depth);

        void glDepthRangef(float near, float far);

        // ConcreteEngine specific functions

        // Prepares the GLAPI instance to perform a draw operation with the current array state.
        void prepareToDraw();

        void glColor4f(float r, float g, float b, float a);

        void glEnableClientState(int array);

        void glDisableClientState(int array);

        /**
         * Pointer setters take a GLArray that describes the array instead of separate size, type,
         * stride and pointer arguments.
         */
        void glVertexAttribPointer(int attribute, GLArray array, boolean useVertexBuffer);
        void glVertexPointer(GLArray array);
        void glColorPointer(GLArray array);
        void glTexCoordPointer(GLArray array);
        void glNormalPointer(GLArray array);

        void contextLost();

        void clearProgramHistory();

        /**
         * The arguments accepted by glMatrixMode and glMultMatrixf match the checks in
         * validateGLMatrixMode and validateGLMultMatrixf above.
         */
        void glMatrixMode(int mode);

        void glMultMatrixf(float[] matrix);

        void glLoadIdentity();

        void glLoadMatrixf(float[] matrix);

        void glOrthof(float left, float right, float bottom, float top, float zNear, float zFar);

        void glPopMatrix();

        void glPushMatrix();

        void glRotatef(float angle, float x, float y, float z);

        void glScalef(float x, float y, float z);

        void glTranslatef(float x, float y, float z);

        /**
         * Returns true if blending should be enabled during rendering.
         */
        boolean getBlendingEnabled();

        void setBlendingEnabled(boolean enabled);

        /**
         * The static initializer compares this value with NATIVE_BRIDGE_VERSION.
         */
        String getNativeLibraryVersion();

        void setCustomPrepareToDraw(Runnable runnable);

        void setVerboseLoggingEnabled(boolean verboselyLogGLErrors);

        boolean getArrayEnabled(int array);

        float[] getColor();

        float[] getMatrix(int matrixMode);

        int glGetError();

        /**
         * These fill a caller-supplied array, unlike getMatrix, which returns a new one.
         */
        void getNormalMatrix(float[] matrix);

        void getProjectionModelViewMatrix(float[] matrix);

        GLArray getArrayState(int array);

        void setMaxActiveAttribute(int maxActiveAttribute);
        int getMaxActiveAttribute();

        void bindStandardAttributeToLocation(int location, int attribute);
    }

}
