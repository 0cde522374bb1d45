/*
 * Hosts an OpenGL ES drawing surface as an Android SurfaceView that owns the EGL display, config,
 * context and window surface, and drives a pluggable Renderer. Surface callbacks and focus changes
 * update flags while holding the renderer's monitor, then call notifyAll. validateContext waits on
 * that same monitor until focus, a native surface and the expected orientation are all present,
 * then lazily builds the EGL context and window surface. render holds the lock while the renderer
 * draws and calls swapBuffers. Focus loss or teardown starts a 5-second delay before a context may
 * be rebuilt, and input events are forwarded to a DirectorEventHandler.
 */
package com.welronix.ui;

import android.content.Context;
import android.opengl.EGL14;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewManager;
import android.view.ViewParent;

import com.welronix.system.ConcreteApplication;
import com.welronix.ui.gl.GLBridge;
import com.welronix.util.Log;
import com.welronix.util.Point;
import com.welronix.util.Rect;
import com.welronix.util.Size;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGL11;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

public class GLView extends SurfaceView implements SurfaceHolder.Callback {
	private EGL10 egl;
	private EGLDisplay eglDisplay;
	private EGLConfig eglConfig;
	private EGLSurface eglSurface;
	private EGLContext eglContext;

	/**
	 * hasProperOrientation is set by surfaceChanged, haveNativeSurface by the surface callbacks,
	 * hasFocus by onWindowFocusChanged, rendering only while render runs, and isPixelFlinger from
	 * the GL_RENDERER string read in createSurface.
	 */
	private boolean hasProperOrientation, haveNativeSurface, hasFocus, rendering, isPixelFlinger;
	private String rendererName;
	/**
	 * Compared against SystemClock.elapsedRealtime(); onWindowFocusChanged(false) and terminate
	 * both set it 5000 ms ahead.
	 */
	private long readyToRecreateContextTime; // after falling out of focus, etc,
												// we have to wait a couple
												// seconds before reclaiming the
												// surface.
	private static boolean throttleSurfaceRecreation = true; // Used for the
																// first few
																// frames of
																// running the
																// application.
	private Renderer renderer;
	private EGLConfigChooser configChooser;

	/**
	 * -1 means no surface size has been accepted yet, so getScreenSize falls back to the display
	 * metrics.
	 */
	private int lastWidth = -1, lastHeight;
	private DirectorEventHandler eventHandler = new DirectorEventHandler();
	/**
	 * Static, so restoreDisplay knows whether the view was inflated from a layout and must
	 * reinstall the root view instead.
	 */
	private static int contentViewLayoutID;

	/**
	 * With both ids zero, builds a bare GLView as the content view; otherwise inflates the layout
	 * and looks the view up by id, which must be a GLView or the cast fails.
	 */
	public static GLView createAndInstallView(int contentViewLayoutID, int viewId) {
		GLView.contentViewLayoutID = contentViewLayoutID;
		GLView view;
		if (contentViewLayoutID == 0 && viewId == 0) {
			view = new GLView(ConcreteApplication.getConcreteApplication().getApplicationContext());
			ConcreteApplication.getConcreteApplication().setContentView(view);
		} else {
			ConcreteApplication.getConcreteApplication().setContentView(contentViewLayoutID);
			view = (GLView) ConcreteApplication.getConcreteApplication().findViewById(viewId);
		}
		return view;
	}

	/**
	 * Reinstalls this view (or its root view when a layout was used) as the
	 * activity's content view and requests focus.
	 */
	public void restoreDisplay() {
		android.view.View view;
		if (contentViewLayoutID != 0) {
			view = getRootView();
		} else {
			view = this;
		}
		// A view can have only one parent, and setContentView throws if it already has one, so it
		// is detached first.
		ViewParent parent = view.getParent();
		if (parent != null) {
			Log.i("restoreDisplay: already had view parent. Parent is " + parent);
			if (parent instanceof ViewManager) {
				((ViewManager) parent).removeView(view);
			} else {
				Log.i("Couldn't remove view from old parent because it wasn't a ViewManager.");
			}
		}

		ConcreteApplication.getConcreteApplication().setContentView(view);
		requestFocus();
	}

	/**
	 * Before the first accepted surfaceChanged, reports the default display's pixel size;
	 * afterwards, the last accepted surface size.
	 */
	Size getScreenSize() {
		Size screenSize;
		if (lastWidth == -1) {
			screenSize = new Size();
			DisplayMetrics m = new DisplayMetrics();
			ConcreteApplication.getConcreteApplication().getWindowManager().getDefaultDisplay().getMetrics(m);

			screenSize.width = m.widthPixels;
			screenSize.height = m.heightPixels;
		} else {
			screenSize = new Size(lastWidth, lastHeight);
		}
		return screenSize;
	}

	public GLView(Context context) {
		super(context);
		doInit();
	}

	public GLView(Context context, AttributeSet attrs) {
		super(context, attrs);
		doInit();
	}

	/**
	 * Registering this as the holder callback is what feeds surfaceCreated, surfaceChanged and
	 * surfaceDestroyed into the wait flags; focusability lets key events reach onKeyDown and
	 * onKeyUp.
	 */
	private void doInit() {
		setFocusable(true);
		setFocusableInTouchMode(true);
		requestFocus();
		SurfaceHolder holder = getHolder();
		holder.addCallback(this);
		holder.setType(SurfaceHolder.SURFACE_TYPE_GPU);
	}

	public void setRenderer(Renderer renderer) {
		this.renderer = renderer;
	}

	public Renderer getRenderer() {
		return renderer;
	}

	public void setConfigChooser(EGLConfigChooser chooser) {
		configChooser = chooser;
	}

	public EGLConfigChooser getConfigChooser() {
		return configChooser;
	}

	public String getRendererName() {
		return rendererName;
	}

	/**
	 * Precondition: setConfigChooser has been called. Any failure tears EGL down through terminate
	 * and leaves eglContext null, so validateContext retries only after the delay that terminate
	 * starts.
	 */
	public void initializeEGL() {
		Log.tagD("GLView", "creating eglcontext");
		egl = (EGL10) EGLContext.getEGL();
		eglDisplay = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);

		if (eglDisplay == EGL10.EGL_NO_DISPLAY)
			throw new RuntimeException("eglGetDisplay failed: " + egl.eglGetError());

		int[] versionArray = new int[2];
		boolean worked = egl.eglInitialize(eglDisplay, versionArray);
		if (!worked)
			throw new RuntimeException("Unbelievable! eglInitialize actually failed!");

		if (configChooser == null) {
			throw new NullPointerException("You must call setConfigChooser before initializeEGL");
		}
		try {
			eglConfig = configChooser.chooseConfig(egl, eglDisplay);
		} catch (Exception e) {
			Log.tagE("GLView", "Caught exception while choosing context. Ignoring.", e);
			terminate();
			return;
		}
		int[] contextAttrs;
		// A value of 20 or more requests an ES 2 context; otherwise the attribute list is empty
		// and EGL gives its default client version 1.
		if (GLBridge.OPEN_GL_VERSION >= 20) {
			contextAttrs = new int[] { EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE };
		} else {
			contextAttrs = new int[] { EGL10.EGL_NONE };
		}
		eglContext = egl.eglCreateContext(eglDisplay, eglConfig, EGL10.EGL_NO_CONTEXT, contextAttrs);
		if (eglContext == null || eglContext == EGL10.EGL_NO_CONTEXT) {
			Log.tagW("GLView", "Failed to create eglContext: %d", egl.eglGetError());
			terminate();
		}
	}

	/**
	 * Any previous window surface is unbound and destroyed before a new one is made. On success
	 * the context is made current, the renderer string is inspected, and the renderer is told.
	 */
	public void createSurface() {
		Log.tagD("GLView", "creating eglsurface");
		if (eglSurface != null && eglSurface != EGL10.EGL_NO_SURFACE) {
			egl.eglMakeCurrent(eglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
			egl.eglDestroySurface(eglDisplay, eglSurface);
		}

		try {
			eglSurface = egl.eglCreateWindowSurface(eglDisplay, eglConfig, getHolder(), null);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}

		// Clearing eglSurface makes validateContext's loop call createSurface again, and passing
		// true turns on the recreation throttle.
		if (eglSurface == null || eglSurface == EGL10.EGL_NO_SURFACE) {
			Log.tagW("GLView", "eglCreateWindowSurface failed: %d", egl.eglGetError());
			destroySurface(true);
			eglSurface = null;
			return;
		}

		boolean success = egl.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext);
		if (success) {
			rendererName = GLBridge.gl.glGetString(GL10.GL_RENDERER);
			isPixelFlinger = rendererName != null && rendererName.startsWith("Android PixelFlinger");

			if (isPixelFlinger) {
				String vendorName = GLBridge.gl.glGetString(GL10.GL_VENDOR);
				String openGLVersion = GLBridge.gl.glGetString(GL10.GL_VERSION);
				Log.tagI("GLView", "GL_VENDOR = %s; GL_RENDERER = %s; GL_VERSION = %s", vendorName, rendererName,
						openGLVersion);
				Log.tagW("GLView",
						"PixelFlinger software renderer detected. Either this is a simulator, "
								+ "your hardware manufacturer couldn't be bothered to put in support for hardware "
								+ "accelerated graphics, or config selection couldn't find a compatible fast config. "
								+ "Whatever the reason, this is going to be slow and glitchy...");
			}

			if (renderer != null)
				renderer.surfaceCreated(this);

			return;
		}

		// A lost context cannot be reused, so both surface and context are discarded. The next
		// validateContext then rebuilds them once the delay has passed.
		int error = egl.eglGetError();
		if (error == EGL11.EGL_CONTEXT_LOST) {
			Log.tagW("GLView", "Context lost (in createSurface)");
			destroySurface(true);
			terminate();
			return;
		}

		Log.tagW("GLView", "eglMakeCurrent failed:%d", error);
		destroySurface(true);
	}

	/**
	 * Must be called after setRenderer, since it locks the renderer. Returns true once the context
	 * is current. Returns false at once while a rebuild is still inside the delay window: for
	 * example, after focus was lost at time T with no context, any call before T+5000 ms returns
	 * false. Each wait releases the monitor, and any wait that happened restarts the delay check
	 * and all three waits. Then the missing context and surface are created and the attempt is
	 * repeated.
	 */
	public boolean validateContext() {
		synchronized (renderer) {
			while (!tryMakeCurrent()) {
				do {
					if (waitToRestoreContext())
						return false;
				} while (waitForFocus() || waitForNativeSurface() || waitForProperOrientation());

				if (eglContext == null)
					initializeEGL();

				if (eglSurface == null)
					createSurface();
			}
		}
		return true;
	}

	/**
	 * Caller must hold the renderer monitor. Interrupts are ignored and the loop keeps waiting.
	 * The result tells the caller that state may have changed while it slept.
	 */
	private boolean waitForFocus() {
		boolean waited = false;
		while (!hasFocus) {
			waited = true;
			try {
				renderer.wait();
			} catch (InterruptedException e) {
			}
		}
		return waited;
	}

	/**
	 * Returns false without touching EGL if the context, the surface or the orientation is
	 * missing. Any error other than a lost context or EGL_SUCCESS throws.
	 */
	private boolean tryMakeCurrent() {
		if (eglContext == null || eglSurface == null || !hasProperOrientation)
			return false;

		// PixelFlinger skips eglMakeCurrent and is treated as already current.
		boolean success = (isPixelFlinger || egl.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext));
		if (!success) {
			int error = egl.eglGetError();
			if (error == EGL11.EGL_CONTEXT_LOST) {
				Log.tagW("GLView", "Context lost");
				destroySurface(true);
				terminate();
				return false;
			}
			if (error != EGL10.EGL_SUCCESS) {
				throw new RuntimeException("Unexpected error in eglMakeCurrent: " + error);
			}
		}
		return true;
	}

	private boolean waitForNativeSurface() {
		boolean waited = false;
		while (!haveNativeSurface) {
			waited = true;
			try {
				renderer.wait();
			} catch (InterruptedException e) {
			}
		}
		return waited;
	}

	/**
	 * Released only by surfaceChanged setting hasProperOrientation after a size in the expected
	 * orientation arrives.
	 */
	private boolean waitForProperOrientation() {
		boolean waited = false;
		while (!hasProperOrientation) {
			waited = true;
			try {
				renderer.wait();
			} catch (InterruptedException e) {
			}
		}
		return waited;
	}

	/**
	 * Waits only while no context exists, or while throttled with no surface, and the clock is
	 * still before readyToRecreateContextTime. Once that time has passed, the throttle is cleared
	 * so a later surface-only loss does not delay. Example: throttle set, surface null, deadline
	 * never set (0), so there is no wait and the throttle is turned off.
	 */
	private boolean waitToRestoreContext() {
		boolean shouldWait = false;
		if (eglContext == null || (throttleSurfaceRecreation && eglSurface == null)) {
			if (SystemClock.elapsedRealtime() < readyToRecreateContextTime) {
				shouldWait = true;
			} else {
				if (throttleSurfaceRecreation) {
					throttleSurfaceRecreation = false;
				}
			}
		}
		return shouldWait;
	}

	/**
	 * Holding the renderer lock keeps the surface and focus handlers from changing EGL state
	 * mid-frame. The flag is what swapBuffers checks.
	 */
	public void render() {
		synchronized (renderer) {
			rendering = true;
			renderer.render(this);
			rendering = false;
		}
	}

	/**
	 * This method must only be called when inside the render method.
	 * 
	 * @return whether the view is still valid or not.
	 */
	public boolean swapBuffers() {
		// Returns false when terminate has cleared the display or the swap reports a lost context.
		// It returns true with no surface, since there is nothing to swap.
		boolean valid;
		if (!rendering)
			throw new IllegalStateException("Must only call swapBuffers inside render");
		if (eglDisplay == null) {
			valid = false;
		} else if (eglSurface != null) {
			egl.eglSwapBuffers(eglDisplay, eglSurface);
			valid = egl.eglGetError() != EGL11.EGL_CONTEXT_LOST;
		} else {
			valid = true;
		}
		return valid;
	}

	/**
	 * The throttle is OR'd in, so passing false never clears it; only waitToRestoreContext does.
	 * The surface is unbound from the context before it is destroyed.
	 */
	public void destroySurface(boolean affectedByThrottle) {
		Log.tagD("GLView", "destroying eglsurface");

		throttleSurfaceRecreation |= affectedByThrottle;

		if (eglSurface != null && eglSurface != EGL10.EGL_NO_SURFACE) {
			egl.eglMakeCurrent(eglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
			egl.eglDestroySurface(eglDisplay, eglSurface);
			eglSurface = null;
		}
	}

	/**
	 * Repeated reports of the same state are ignored. Losing focus starts the 5-second delay, and
	 * notifyAll wakes a validateContext blocked in waitForFocus.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		Log.tagD("GLView", "has focus: %b", hasFocus);

		if (this.hasFocus == hasFocus)
			return;
		this.hasFocus = hasFocus;
		if (!hasFocus) {
			readyToRecreateContextTime = SystemClock.elapsedRealtime() + 5000;
		}

		if (renderer != null) {
			renderer.focusChanged(hasFocus);
			synchronized (renderer) {
				renderer.notifyAll();
			}
		}
	}

	/**
	 * The delay is restarted on every call, but contextLost fires only when a context actually
	 * existed. The display is terminated and nulled, so swapBuffers reports invalid afterwards.
	 */
	public void terminate() {
		Log.tagD("GLView", "destroying eglcontext");

		readyToRecreateContextTime = SystemClock.elapsedRealtime() + 5000;
		if (eglContext != null) {
			egl.eglDestroyContext(eglDisplay, eglContext);
			eglContext = null;
			if (renderer != null)
				renderer.contextLost(this);
		}
		if (eglDisplay != null) {
			egl.eglTerminate(eglDisplay);
			eglDisplay = null;
		}
	}

	public void cleanUpAfterLostContext() {
		Log.tagD("GLView", "cleaning up after lost context");
		destroySurface(true);
		terminate();
	}

	/**
	 * The first size is accepted only if it matches Director.isLandscape() (a square fits both),
	 * and it is recorded without notifying the renderer. Later sizes are forwarded when unchanged,
	 * or when their landscape-ness matches the last one, which is then recorded. Example: last
	 * 800x480, new 480x800 gives true vs false, so nothing is forwarded and hasProperOrientation
	 * turns false.
	 */
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		Log.tagD("GLView", "native surface changed (%d, %d)", width, height);

		synchronized (renderer) {
			if (lastWidth == -1) {
				if ((Director.isLandscape() && width >= height) || (!Director.isLandscape() && width <= height)) {
					lastWidth = width;
					lastHeight = height;
					hasProperOrientation = true;
				}
			} else {
				if (hasProperOrientation && lastWidth == width && lastHeight == height) {
					renderer.surfaceChanged(this, width, height);
				} else if ((lastWidth > lastHeight) == (width > height)) {
					renderer.surfaceChanged(this, width, height);
					lastWidth = width;
					lastHeight = height;
				}
				hasProperOrientation = (lastWidth > lastHeight) == (width > height);
			}
			renderer.notifyAll();
		}
	}

	public void surfaceCreated(SurfaceHolder holder) {
		Log.tagD("GLView", "native surface created");

		synchronized (renderer) {
			haveNativeSurface = true;
			renderer.gainedNativeSurface(this);
			renderer.notifyAll();
		}
	}

	/**
	 * The flag is cleared under the lock, the renderer is warned outside it, and then the EGL
	 * surface is destroyed under the lock again. Passing false leaves the throttle flag as it was.
	 */
	public void surfaceDestroyed(SurfaceHolder holder) {
		Log.tagD("GLView", "native surface destroyed");

		synchronized (renderer) {
			haveNativeSurface = false;
		}
		renderer.willLoseNativeSurface(this);
		synchronized (renderer) {
			destroySurface(false);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return eventHandler.onKeyDown(keyCode, event);
	}

	/**
	 * Each key-up is also reported as a key press before the key-up itself.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		eventHandler.onKeyPress(keyCode, event);
		return eventHandler.onKeyUp(keyCode, event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return eventHandler.onTouchEvent(event);
	}

	/**
	 * Only joystick-class ACTION_MOVE events go to the handler; everything else gets default
	 * dispatch.
	 */
	@Override
	public boolean dispatchGenericMotionEvent(MotionEvent event) {
		int source = event.getSource();
		if ((source & InputDevice.SOURCE_CLASS_JOYSTICK) != 0) {
			int action = event.getAction();
			switch (action) {
			case MotionEvent.ACTION_MOVE:
				return eventHandler.onJoystickEvent(event);
			}
		}
		// Pass any unhandled device events to the Android sources for default
		// handling.
		return super.dispatchGenericMotionEvent(event);
	}

	/**
	 * Shifts by the difference of the two views' screen origins. Example: this at (0,100), other
	 * at (0,50), point (10,10) gives (10,60).
	 */
	public Point convertPoint(Point point, android.view.View otherView) {
		int[] leftTop = new int[2];
		int[] destLeftTop = new int[2];
		getLocationOnScreen(leftTop);
		otherView.getLocationOnScreen(destLeftTop);
		return point.set(leftTop[0] - destLeftTop[0] + point.x, leftTop[1] - destLeftTop[1] + point.y);
	}

	/**
	 * Adjusts the passed rect's x and y in place and returns it; width and height are unchanged.
	 */
	public Rect convertRect(Rect rect, android.view.View otherView) {
		int[] leftTop = new int[2];
		int[] destLeftTop = new int[2];
		getLocationOnScreen(leftTop);
		otherView.getLocationOnScreen(destLeftTop);
		rect.x += leftTop[0] - destLeftTop[0];
		rect.y += leftTop[1] - destLeftTop[1];
		return rect;
	}

	interface EGLConfigChooser {
		EGLConfig chooseConfig(EGL10 egl, EGLDisplay eglDisplay);
	}

	/**
	 * Besides receiving callbacks, the Renderer object serves as the monitor that guards this
	 * view's EGL state and its waits.
	 */
	public interface Renderer {
		void surfaceCreated(GLView view);

		void surfaceChanged(GLView view, int width, int height);
		
		void focusChanged(boolean hasFocus);

		void gainedNativeSurface(GLView view);

		void render(GLView view);

		void willLoseNativeSurface(GLView view);

		/** The context is lost. Remember that EGL may already be killed. */
		void contextLost(GLView view);
	}
}
