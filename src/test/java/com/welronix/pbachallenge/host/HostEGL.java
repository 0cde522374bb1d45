/*
 * Implements EGL10 so the program's GLView can set up and run its render loop without native EGL.
 * Every call succeeds; one display and one config object are shared by all calls, and surfaces and
 * contexts are new empty objects. install first hands the framework's gles_jni classes to the
 * native hostegl library. It then runs display, initialize, the program's config chooser and
 * context on a new instance, and writes the results into GLView's private fields under the
 * renderer's monitor. After that, the render thread's surface, make-current and swap calls land
 * here.
 */
package com.welronix.pbachallenge.host;

import com.welronix.ui.GLView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL;

/**
 * The device's EGL for the hosted program: one display with one RGB565 config (16-bit depth, 8-bit
 * stencil) on which every call succeeds. Nothing is drawn; the program's GL calls go to the
 * stand-in GL bridges.
 * <p>
 * Under Robolectric the javax.microedition.khronos classes are loaded outside the sandbox, with
 * the framework's natives missing, so EGLContext.getEGL() cannot answer. {@link #install} does
 * for the program's GLView what its initializeEGL does with the EGL it gets there: display,
 * initialize, the program's own config chooser, context. The render thread then makes the window
 * surface and draws through GLView as on a device.
 */
class HostEGL implements EGL10
{
	static
	{
		// The native library has to be loaded before install calls registerClassInit; if hostegl
		// is not on java.library.path, loading throws UnsatisfiedLinkError.
		System.loadLibrary("hostegl");
	}

	private static native void registerClassInit(Class<?> type);

	/**
	 * Returned by every eglGetDisplay and eglGetCurrentDisplay, so the program always sees one and
	 * the same display.
	 */
	private final EGLDisplay display = new EGLDisplay()
	{
	};
	/**
	 * The only config; eglGetConfigs puts it in slot 0 whatever attributes were asked for.
	 */
	private final EGLConfig config = new EGLConfig()
	{
	};

	/**
	 * Gives the view this EGL, initialised and with a context of the config the program chooses.
	 * Call before the view gets its surface.
	 */
	static void install(GLView view) throws Exception
	{
		// The framework's EGL and GL classes set up nothing natively here.
		ClassLoader framework = EGL10.class.getClassLoader();
		// Passing false looks the classes up without initialising them, so they reach
		// registerClassInit before any static initialiser of theirs runs.
		registerClassInit(Class.forName("com.google.android.gles_jni.EGLImpl", false, framework));
		registerClassInit(Class.forName("com.google.android.gles_jni.GLImpl", false, framework));

		HostEGL egl = new HostEGL();
		// EGL_DEFAULT_DISPLAY is ignored; the shared display comes back.
		EGLDisplay display = egl.eglGetDisplay(EGL_DEFAULT_DISPLAY);
		egl.eglInitialize(display, new int[2]);
		// The chooser and its chooseConfig are found by reflection and made accessible. The
		// program's own selection logic then picks from this single config by the sizes
		// eglGetConfigAttrib reports.
		Object chooser = view.getClass().getMethod("getConfigChooser").invoke(view);
		Method choose = chooser.getClass().getMethod("chooseConfig", EGL10.class, EGLDisplay.class);
		choose.setAccessible(true);
		EGLConfig config = (EGLConfig) choose.invoke(chooser, egl, display);
		EGLContext context = egl.eglCreateContext(display, config, EGL_NO_CONTEXT, new int[] { EGL_NONE });
		// The four fields are written while holding the renderer's monitor, so code that
		// synchronises on the renderer sees them all set together.
		synchronized (view.getRenderer())
		{
			set(view, "egl", egl);
			set(view, "eglDisplay", display);
			set(view, "eglConfig", config);
			set(view, "eglContext", context);
		}
	}

	private static void set(GLView view, String name, Object value) throws Exception
	{
		// Only fields declared on GLView itself are looked up; a field of that name in a subclass
		// is not found.
		Field field = GLView.class.getDeclaredField(name);
		field.setAccessible(true);
		field.set(view, value);
	}

	public EGLDisplay eglGetDisplay(Object nativeDisplay)
	{
		return display;
	}

	public boolean eglInitialize(EGLDisplay display, int[] version)
	{
		// A null version array is accepted; otherwise it needs at least two slots, which receive 1
		// and 4.
		if (version != null)
		{
			version[0] = 1;
			version[1] = 4;
		}
		return true;
	}

	public boolean eglChooseConfig(EGLDisplay display, int[] attributes, EGLConfig[] configs, int size, int[] count)
	{
		// The attribute list is ignored, so every request matches the one config.
		return eglGetConfigs(display, configs, size, count);
	}

	public boolean eglGetConfigs(EGLDisplay display, EGLConfig[] configs, int size, int[] count)
	{
		// count is written even when no array is passed, so a caller asking only for the number
		// gets 1. count itself must not be null.
		if (configs != null && size > 0)
			configs[0] = config;
		count[0] = 1;
		return true;
	}

	public boolean eglGetConfigAttrib(EGLDisplay display, EGLConfig config, int attribute, int[] value)
	{
		// The sizes describe RGB565: red 5, green 6 and blue 5 add up to a 16-bit buffer, with
		// 16-bit depth and 8-bit stencil. Alpha and every unlisted attribute read 0, and EGL_NONE
		// for the caveat means none.
		switch (attribute)
		{
			case EGL_RED_SIZE:
			case EGL_BLUE_SIZE:
				value[0] = 5;
				break;
			case EGL_GREEN_SIZE:
				value[0] = 6;
				break;
			case EGL_BUFFER_SIZE:
			case EGL_DEPTH_SIZE:
				value[0] = 16;
				break;
			case EGL_STENCIL_SIZE:
				value[0] = 8;
				break;
			case EGL_CONFIG_CAVEAT:
				value[0] = EGL_NONE;
				break;
			default:
				value[0] = 0;
		}
		return true;
	}

	public EGLContext eglCreateContext(EGLDisplay display, EGLConfig config, EGLContext shareContext, int[] attributes)
	{
		// getGL answers null, so code that takes its GL from the context gets no GL object.
		return new EGLContext()
		{
			@Override
			public GL getGL()
			{
				return null;
			}
		};
	}

	public EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object nativeWindow, int[] attributes)
	{
		return new EGLSurface()
		{
		};
	}

	public EGLSurface eglCreatePbufferSurface(EGLDisplay display, EGLConfig config, int[] attributes)
	{
		return new EGLSurface()
		{
		};
	}

	public EGLSurface eglCreatePixmapSurface(EGLDisplay display, EGLConfig config, Object nativePixmap, int[] attributes)
	{
		return new EGLSurface()
		{
		};
	}

	public boolean eglMakeCurrent(EGLDisplay display, EGLSurface draw, EGLSurface read, EGLContext context)
	{
		return true;
	}

	public boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface)
	{
		return true;
	}

	public int eglGetError()
	{
		return EGL_SUCCESS;
	}

	public boolean eglDestroySurface(EGLDisplay display, EGLSurface surface)
	{
		return true;
	}

	public boolean eglDestroyContext(EGLDisplay display, EGLContext context)
	{
		return true;
	}

	public boolean eglTerminate(EGLDisplay display)
	{
		return true;
	}

	public boolean eglCopyBuffers(EGLDisplay display, EGLSurface surface, Object nativePixmap)
	{
		return true;
	}

	public EGLContext eglGetCurrentContext()
	{
		// No context is ever reported current, not even after eglMakeCurrent.
		return EGL_NO_CONTEXT;
	}

	public EGLDisplay eglGetCurrentDisplay()
	{
		return display;
	}

	public EGLSurface eglGetCurrentSurface(int readDraw)
	{
		return EGL_NO_SURFACE;
	}

	public boolean eglQueryContext(EGLDisplay display, EGLContext context, int attribute, int[] value)
	{
		value[0] = 0;
		return true;
	}

	public String eglQueryString(EGLDisplay display, int name)
	{
		return "";
	}

	public boolean eglQuerySurface(EGLDisplay display, EGLSurface surface, int attribute, int[] value)
	{
		// Any surface reports the hosted screen size, 1280 by 720; every other attribute reads 0.
		value[0] = attribute == EGL_WIDTH ? HostedProgram.WIDTH : attribute == EGL_HEIGHT ? HostedProgram.HEIGHT : 0;
		return true;
	}

	public boolean eglReleaseThread()
	{
		return true;
	}

	public boolean eglWaitGL()
	{
		return true;
	}

	public boolean eglWaitNative(int engine, Object bindTarget)
	{
		return true;
	}
}
