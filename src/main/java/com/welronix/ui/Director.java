/*
 * Runs the app's frame loop on two threads: a director thread that runs queued work, dispatches
 * input events and updates the window, and a render thread that draws. The two take turns through
 * the renderer object's monitor. The director sets readyToDraw and waits, and the renderer draws,
 * clears the flag and notifies, so updating and drawing never overlap. Work for the director
 * arrives through lists swapped each frame and a priority queue keyed by director time, and
 * between frames the director sleeps on sleepLock. Four pause flags stop and restart the loop and
 * freeze director time, while static helpers handle screen sizing, window alignment, scene stack
 * calls, fades and screen capture.
 */
package com.welronix.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;
import android.view.inputmethod.InputMethodManager;

import com.welronix.system.ConcreteApplication;
import com.welronix.system.Preferences;
import com.welronix.system.crashreport.CrashReporting;
import com.welronix.ui.action.CallFunctionAction;
import com.welronix.ui.action.FadeAction;
import com.welronix.ui.action.SequenceAction;
import com.welronix.ui.event.Event;
import com.welronix.ui.event.TouchEvent;
import com.welronix.ui.gl.GLBridge;
import com.welronix.ui.gl.RawDataTextureDataProvider;
import com.welronix.ui.gl.Texture2D;
import com.welronix.ui.view.BufferedView;
import com.welronix.ui.view.Label;
import com.welronix.ui.view.Scene;
import com.welronix.util.Log;
import com.welronix.util.MathUtilities;
import com.welronix.util.Point;
import com.welronix.util.RGBAColor;
import com.welronix.util.Rect;
import com.welronix.util.Size;
import com.welronix.util.WeakSet;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.PriorityQueue;
import java.util.Stack;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

/**
 * All state is static. The one instance made in initializeWithApplication mainly serves as the
 * monitor for the pause flags and event queues, and as the receiver of queueEvent.
 */
@SuppressWarnings("deprecation")
public class Director {

	/**
	 * Seconds of frame time plus slept time after which frame-rate statistics are recomputed and
	 * their counters reset.
	 */
	private static final float FPS_CALCULATION_INTERVAL = 1.0f;

	private static DirectorUpdater updater;
	private static DirectorRenderer renderer;

	/**
	 * Threads compared by identity in isMainThread, isRendererThread and
	 * startRunningModalInputHandler.
	 */
	private static Thread directorThread;
	private static Thread rendererThread;
	private static Thread uiThread;
	private static GLView glView;
	/**
	 * Created lazily by whichever of the setters, getRendererClass or initializeWithApplication
	 * runs first, so depth and stencil needs can be set before the view receives the chooser.
	 */
	private static GLConfiguration chooser;

	/**
	 * Zero-delay runnables are added here under mainThreadScheduleLock. runScheduledRunnables
	 * swaps this list with newScheduledRunnables and runs the swapped copy, so producers never
	 * wait for execution.
	 */
	private static List<Runnable> scheduledRunnables = new ArrayList<Runnable>();
	private static List<Runnable> newScheduledRunnables = new ArrayList<Runnable>();
	/**
	 * Guards the scheduled lists and the priority queue. Producers take it before sleepLock, and
	 * cancelRunOnMainThread keeps the same order.
	 */
	private static Semaphore mainThreadScheduleLock = new Semaphore(1, false);
	private static Comparator<ScheduledRunnableHolder> scheduledRunnablesComparator = new Comparator<ScheduledRunnableHolder>() {

		@Override
		public int compare(ScheduledRunnableHolder first, ScheduledRunnableHolder second) {
			// Compares explicitly instead of subtracting, because the difference of two long times
			// cast to int could wrap and invert the order.
			return first.time < second.time ? -1 : (first.time > second.time ? 1 : 0);
		}
	};
	/**
	 * Delayed runnables ordered by absolute director time in milliseconds. The head's deadline
	 * bounds how long sleepUntilUpdateRequired waits.
	 */
	private static PriorityQueue<ScheduledRunnableHolder> scheduledOnMainThread = new PriorityQueue<ScheduledRunnableHolder>(11, scheduledRunnablesComparator);
	private static Object rendererThreadScheduleLock = new Object();
	private static List<Runnable> scheduledOnRendererThread = new ArrayList<Runnable>();
	private static List<Runnable> scheduledOnRendererThreadSwap = new ArrayList<Runnable>();
	private static Handler scheduledUIRunnablesHandler;
	/**
	 * Listeners notified from surfaceCreated after a lost GL context, before the GL state is
	 * rebuilt.
	 */
	private static WeakSet<ContextLostListener> contextLostListeners = new WeakSet<ContextLostListener>();
	private static boolean shouldCatchExceptions = true;

	/**
	 * time is an absolute director time in milliseconds. The holder object itself is the token
	 * returned to callers and removed by identity on cancel.
	 */
	private static class ScheduledRunnableHolder {
		Runnable runnable;
		long time;
	}

	private static Object sleepLock = new Object();
	/**
	 * Set by producers before they notify and cleared by sleepUntilUpdateRequired, so a wake-up
	 * sent before the director starts waiting is not lost.
	 */
	private static boolean awoken;
	/**
	 * Only delays tasks. When a task is due it is handed to backgroundThreadPool to run.
	 */
	private static final ScheduledExecutorService backgroundThreadDelay = Executors.newSingleThreadScheduledExecutor();
	private static final ExecutorService backgroundThreadPool = Executors.newCachedThreadPool();

	private static Director sharedInstance;
	/**
	 * started marks that the director thread has been created. running is false while paused,
	 * which freezes getDirectorTime.
	 */
	private static boolean started = false;
	private static boolean running = false;
	/**
	 * Notified when the director enters a pause so that blockUntilPaused can return.
	 */
	private static Object directorWaitingLock = new Object();
	/**
	 * isPaused ORs these four flags, and the director waits on sharedInstance until every one is
	 * clear.
	 */
	private static boolean pausedDueToInactivity;
	private static boolean pausedDueToUserRequest;
	private static boolean pausedDueToNoSurface;
	private static boolean pausedDueToOSRequest;
	/**
	 * Mirrored in preferences under destroyContextOnDeactivate. When true, an OS pause destroys
	 * the whole GL context instead of only the surface.
	 */
	private static boolean preventTexturesFromLeakingOnContextLostByDestroyingContextBeforeItIsLostHackActive;

	/**
	 * Uptime in milliseconds at the start of the previous update. Zero means there is no previous
	 * frame, so the next dt is 0.
	 */
	private static long lastFrameStart = 0;
	/**
	 * dt cap for window updates: 2/30 is about 0.0667 s, so a 200 ms stall advances the window by
	 * only 66.7 ms.
	 */
	private static float maximumDT = 2.0f / 30;
	/**
	 * Frames preceded by an idle sleep, and the seconds slept. Both are kept out of frame pacing
	 * and used by the rate statistics.
	 */
	private static int sleptFrames = 0;
	private static float sleptFrameTime = 0;
	/**
	 * Nesting counter from pauseUpdating/resumeUpdating. The window is only updated while it is
	 * zero.
	 */
	private static int ignoreUpdatesCount = 0;

	/**
	 * screenSize is the layout size from getLayoutSize; displaySize is the physical size turned to
	 * the requested orientation. Their difference, scaled by windowAlignment, gives the window
	 * offset.
	 */
	public static Size screenSize;
	public static Size nominalScreenSize;
	private static Size displaySize;

	/**
	 * startTime is the uptime in seconds at the last start or resume; runningTime is the director
	 * time accumulated before the last pause.
	 */
	private static double startTime = 0;
	private static double runningTime = 0;

	private static Window window;
	private static boolean reinitializeGLDefaults = false;

	/**
	 * Fractions of the spare display space placed before the window on each axis; 0.5 centers it.
	 */
	private static final Point windowAlignment = new Point(0.5f, 0.5f);

	private static boolean showFPS;
	private static Label fpsLabel;

	private static boolean fadeInProgress;
	private static View fadeView;

	static boolean doInlineDump = false;

	/**
	 * updateTime, renderTime and swapTime add up milliseconds over the current statistics
	 * interval, and the averages are milliseconds per frame.
	 */
	private static int frameCount;
	private static float targetFrameRate;
	private static float timeSinceFrameCountStart;
	private static float actualFrameRate;
	private static float apparentFrameRate;
	private static long updateTime;
	private static long renderTime;
	private static long swapTime;
	private static float averageUpdateTime;
	private static float averageRenderTime;
	private static float averageSwapTime;

	/**
	 * Producers add to eventQueueSwap under sharedInstance, and dispatchEvents swaps the two lists
	 * and dispatches outside the lock.
	 */
	private static List<Event> eventQueue = new ArrayList<Event>();
	private static List<Event> eventQueueSwap = new ArrayList<Event>();

	public static Size getDisplaySize() {
		return displaySize;
	}

	public static enum ScreenOrientation {
		Landscape,
		Portrait,
	}

	private Director() {
		// Intentionally blank
	}

	public static Director getDirector() {
		return sharedInstance;
	}

	/**
	 * Only stored on the chooser, which initializeWithApplication passes to the view.
	 */
	public static void setNeedsDepthBuffer(boolean needsDepthBuffer) {
		if (chooser == null) {
			chooser = ConfigChooser.create();
		}
		chooser.needDepthBuffer = needsDepthBuffer;
	}

	public static void setRequiredStencilBits(int bits) {
		if (chooser == null) {
			chooser = ConfigChooser.create();
		}
		chooser.needStencilBits = bits;
	}

	/**
	 * Writes and saves the preference only when the value changes, and logs only when it turns on.
	 */
	private static void setPreventTexturesFromLeakingOnContextLostByDestroyingContextBeforeItIsLostHackActive(boolean preventTexturesFromLeakingOnContextLostByDestroyingContextBeforeItIsLostHackActive) {
		if (preventTexturesFromLeakingOnContextLostByDestroyingContextBeforeItIsLostHackActive != Director.preventTexturesFromLeakingOnContextLostByDestroyingContextBeforeItIsLostHackActive) {
			if (preventTexturesFromLeakingOnContextLostByDestroyingContextBeforeItIsLostHackActive) {
				Log.tagI("Director", "Activating hack to always destroy context on pausing to prevent lost contexts from leaking.");
			}
			Director.preventTexturesFromLeakingOnContextLostByDestroyingContextBeforeItIsLostHackActive = preventTexturesFromLeakingOnContextLostByDestroyingContextBeforeItIsLostHackActive;
			Preferences sharedPreferences = Preferences.getSharedPreferences();
			sharedPreferences.set("destroyContextOnDeactivate", preventTexturesFromLeakingOnContextLostByDestroyingContextBeforeItIsLostHackActive);
			sharedPreferences.savePreferences();
		}
	}

	/**
	 * Unlike the setters, this does not create the chooser, so one must already exist.
	 */
	public static int getActualStencilBits() {
		return chooser.getActualValue(EGL10.EGL_STENCIL_SIZE);
	}

	enum RendererClass {
		SOFTWARE,
		HARDWARE,
	}

	public static RendererClass getRendererClass() {
		if (chooser == null) {
			chooser = ConfigChooser.create();
		}
		return chooser.rendererClass;
	}

	public static String getRendererName() {
		return glView.getRendererName();
	}

	/**
	 * Blocks the caller while the render thread draws count frames and returns frames per second.
	 * Two untimed warm-up frames come first. Because a post-render runnable replaces swapBuffers,
	 * these frames are never presented. Each do-while repeats a frame while the request is still
	 * pending or drawing failed. renderer.wait() releases the monitor so the render thread can
	 * draw.
	 */
	public static float profile(int count) {
		synchronized (renderer) {
			long finishTime[] = new long[1];
			boolean finish[] = new boolean[1];
			Runnable r = new Runnable() {

				@Override
				public void run() {
					// Only the frames flagged in finish call glFinish, so the stamp records when
					// the GPU actually completed rather than when commands were issued.
					if (finish[0]) {
						GLBridge.gl.glFinish();
						finishTime[0] = SystemClock.elapsedRealtime();
					}
				}
			};

			for (int i = 0; i < 2; ++i) {
				finish[0] = true;
				do {
					renderer.setRunPostRender(r);
					renderer.setReadyToDraw(true);
					try {
						renderer.wait();
					} catch (InterruptedException e) {
						// TODO Handle interrupted exception
					}
				} while (renderer.readyToDraw || renderer.failedToDraw);
			}
			// Timing starts after the warm-up frames. Only the last timed frame is finished and
			// stamped, so the interval spans all count frames.
			finish[0] = false;
			long start = SystemClock.elapsedRealtime();
			for (int i = 0; i < count; ++i) {
				finish[0] = i == count - 1;
				do {
					renderer.setRunPostRender(r);
					renderer.setReadyToDraw(true);
					try {
						renderer.wait();
					} catch (InterruptedException e) {
						// TODO Handle interrupted exception
					}
				} while (renderer.readyToDraw || renderer.failedToDraw);
			}
			long end = finishTime[0];
			float milliseconds = (end - start);
			// Frames per second from milliseconds. For example, 60 frames ending 500 ms after start
			// give 120. A zero interval reports 1000.
			return (milliseconds > 0 ? ((1000.0f * count) / milliseconds) : 1000.0f);
		}
	}

	public static void initializeWithApplication(ConcreteApplication application) {
		initializeWithApplication(application, 0, 0);
	}

	/**
	 * Must run before start(). It installs crash handlers, creates the view, sizes the display,
	 * builds the window and hooks the activity's pause and resume. The display size is turned to
	 * the requested orientation before getLayoutSize derives screenSize, and the window is aligned
	 * only when the two differ.
	 */
	public static void initializeWithApplication(ConcreteApplication application, int contentViewLayoutID, int viewId) {
		if (shouldCatchExceptions) {
			CrashReporting.installHandlers();
		}
		sharedInstance = new Director();
		glView = GLView.createAndInstallView(contentViewLayoutID, viewId);
		hideKeyboard();
		displaySize = validateScreenSize(application, glView.getScreenSize());
		// On API levels 11 and 12, and further below on one Build.DEVICE value, only these exact
		// display sizes have their height reduced; any other size passes through unchanged.
		if (Build.VERSION.SDK_INT == Build.VERSION_CODES.HONEYCOMB || Build.VERSION.SDK_INT == Build.VERSION_CODES.HONEYCOMB_MR1) {
			if (displaySize.width == 1280 && displaySize.height == 800) {
				displaySize.height = 752;
			} else if (displaySize.height == 1280 && displaySize.width == 800) {
				displaySize.height = 1232;
			}
		}
		if (Build.DEVICE.equals("D01E")) {
			if (displaySize.width == 600 && displaySize.height == 1024) {
				displaySize.height = 1004;
			} else if (displaySize.width == 1024 && displaySize.height == 600) {
				displaySize.height = 580;
			}
		}
		// getLayoutSize fills both new Size objects. If it returns false, a dialog whose OK button
		// terminates and exits the process is shown, and initialization carries on while the
		// dialog is up.
		if (!ConcreteApplication.getConcreteApplication().getLayoutSize(displaySize, screenSize = new Size(), nominalScreenSize = new Size())) {
			new AlertDialog.Builder(application).setTitle("Sorry, your screen size is too small for this application to run.").setPositiveButton("OK",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Quit
							ConcreteApplication.getConcreteApplication().terminate();
							System.exit(0);
						}
					}).show();
		}
		window = new Window();
		window.sizeToFit();
		if (!displaySize.equals(screenSize)) {
			resetWindowPosition();
		}

		// Handler on the main looper used by the delayed runOnUiThread.
		scheduledUIRunnablesHandler = new Handler(Looper.getMainLooper());

		uiThread = Looper.getMainLooper().getThread();

		if (chooser == null) {
			chooser = ConfigChooser.create();
		}
		glView.setConfigChooser(chooser);
		Texture2D.setFilter(chooser.textureFilter);

		// Restores the flag persisted by an earlier context loss, so that pauses destroy the whole
		// context from the start.
		preventTexturesFromLeakingOnContextLostByDestroyingContextBeforeItIsLostHackActive = Preferences.getSharedPreferences().getBoolean("destroyContextOnDeactivate");

		// On OS pause: set the flag, wake the director so it notices, wait until the render thread
		// is idle in waitUntilReadyToDraw, then request a context or surface kill. The renderer
		// monitor is held throughout, and waitUntilWaiting's wait releases it.
		application.runBeforePause(new Runnable() {

			@Override
			public void run() {
				pausedDueToOSRequest = true;
				awaken();
				if (renderer != null) {
					synchronized (renderer) {
						if (renderer.initialized) {
							// Skipped before surfaceCreated sets initialized, when the render
							// thread may not yet have reached its idle wait.
							renderer.waitUntilWaiting();
						}
						if (preventTexturesFromLeakingOnContextLostByDestroyingContextBeforeItIsLostHackActive) {
							renderer.killContext = true;
						} else {
							renderer.killSurface = true;
						}
						// Wakes the render thread's waitUntilReadyToDraw loop, which acts on the
						// kill flags after each wake-up.
						renderer.notifyAll();
					}
				}
				// Queued so that no touch stays down across the pause.
				cancelAllTouches();
			}

		});
		// Clears only the OS reason, so the director resumes only if the other three pause flags
		// are also clear.
		application.runBeforeResume(new Runnable() {

			@Override
			public void run() {
				synchronized (sharedInstance) {
					pausedDueToOSRequest = false;
					sharedInstance.notifyAll();
				}
			}

		});
		CrashReporting.reportCrashes();
		CrashReporting.reportPendingNativeCrash();
	}

	/**
	 * Uses the low bit of the requested orientation: the landscape constants 0, 6 and 8 are even,
	 * and the portrait ones 1, 7 and 9 are odd. Mutates and returns the same Size. For example,
	 * 800x1280 with orientation 0 becomes 1280x800.
	 */
	private static Size validateScreenSize(ConcreteApplication application, Size size) {
		boolean rotate = false;

		switch (application.getRequestedOrientation() & 0x01) {
			case 0: // LANDSCAPE

				if (size.width < size.height) {
					rotate = true;
				}
				break;
			case 1: // PORTRAIT

				if (size.width > size.height) {
					rotate = true;
				}
				break;
		}

		if (rotate) {
			float temp = size.width;
			size.width = size.height;
			size.height = temp;
		}

		return size;
	}

	public static GLView getView() {
		return glView;
	}

	/**
	 * true widens a fixed orientation to the sensor variant of the same axis. false pins a sensor
	 * orientation to the side the display is on now. Any other value is left as it is.
	 */
	public static void setShouldAutorotate(boolean shouldAutorotate) {
		ConcreteApplication concreteApplication = ConcreteApplication.getConcreteApplication();
		int currentOption = concreteApplication.getRequestedOrientation();
		if (shouldAutorotate) {
			switch (currentOption) {
				case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
				case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
					concreteApplication.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
					break;
				case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
				case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
					concreteApplication.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
					break;
				case ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE:
				case ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT:
				default:
					break;
			}
		} else {
			int displayRotation = concreteApplication.getWindowManager().getDefaultDisplay().getRotation();
			// For example, sensor landscape with display rotation 270 is pinned to reverse
			// landscape.
			boolean reverse = (displayRotation == Surface.ROTATION_270 || displayRotation == Surface.ROTATION_180);
			switch (currentOption) {
				case ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE:
					concreteApplication.setRequestedOrientation(reverse ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
					break;
				case ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT:
					concreteApplication.setRequestedOrientation(reverse ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					break;
				case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
				case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
				case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
				case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
				default:
					break;
			}
		}
	}

	public static boolean getShouldAutorotate() {
		int currentOption = ConcreteApplication.getConcreteApplication().getRequestedOrientation();
		return currentOption == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE || currentOption == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
	}

	/**
	 * The whole number of 480-pixel steps in the longer side, never less than 1. 1280 gives 2
	 * (2.67 truncated) and 320 gives 0, which becomes 1.
	 */
	public static float getScreenMultiplier() {
		int scale = (int) (Math.max(screenSize.width, screenSize.height) / 480f);
		return scale == 0 ? 1 : scale;
	}

	public static boolean isLandscape() {
		return screenSize.width > screenSize.height;
	}

	public static boolean isPortrait() {
		return screenSize.height > screenSize.width;
	}

	public static float touchOffsetX() {
		return -window.getX();
	}

	public static float touchOffsetY() {
		// For example, display height 800, window height 752 and window y 24 give -(800 - 752 -
		// 24) = -24.
		return -(displaySize.height - window.getHeight() - window.getY());
	}

	public static void setWindowAlignment(float x, float y) {
		windowAlignment.set(x, y);
		resetWindowPosition();
	}

	private static void resetWindowPosition() {
		if (window != null) {
			window.alignToDirector();
		}
	}

	/**
	 * Returns null for any window other than the key window. Otherwise it returns alignment times
	 * spare space: display width 1280, screen width 1200 and x alignment 0.5 give an x offset of
	 * 40.
	 */
	static Point getWindowPosition(Window window) {
		if (Director.window != window) {
			return null;
		} else if (!screenSize.equals(displaySize)) {

			float xOffset = windowAlignment.x * (displaySize.width - screenSize.width);
			float yOffset = windowAlignment.y * (displaySize.height - screenSize.height);

			return new Point(xOffset, yOffset);
		}
		return new Point(0, 0);
	}

	/**
	 * Set the maximum update/render rate of the entire application. The Director will not update and redraw faster than the provided frame rate, though the
	 * frame rate may be lower due to performance. Defaults to 0 i.e. no cap.
	 * 
	 * @param frameRate
	 *            the maximum frame rate of the application in frames per second
	 */
	public static void setMaxFrameRate(float frameRate) {
		// Restarts the pacing counters so the new rate is measured from this call instead of
		// against frames counted at the old rate.
		targetFrameRate = frameRate;
		timeSinceFrameCountStart = 0;
		frameCount = 0;
	}

	public static float getMaxFrameRate() {
		return targetFrameRate;
	}

	/**
	 * Only ever disables. It has effect only before initializeWithApplication and start, which
	 * read the flag to install crash handlers and choose the renderer and updater classes.
	 */
	public static void disableCatchingExceptions(boolean disable) {
		if (disable) {
			shouldCatchExceptions = false;
		}
	}

	public static Window getKeyWindow() {
		return window;
	}

	/**
	 * The scene stack calls below forward to the key window, so they need the window made in
	 * initializeWithApplication.
	 */
	public static void replaceScene(Scene scene, Transition transition) {
		window.replaceScene(scene, transition);
	}

	public static void replaceScene(Scene scene) {
		window.replaceScene(scene);
	}

	public static void pushScene(Scene scene) {
		window.pushScene(scene);
	}

	public static void pushScene(Scene scene, Transition transition) {
		window.pushScene(scene, transition);
	}

	public static Scene popScene() {
		return window.popScene();
	}

	public static Scene popScene(Transition transition) {
		return window.popScene(transition);
	}

	public static Scene popToRootScene(Transition transition) {
		return window.popToRootScene(transition);
	}

	public static Scene popToRootScene() {
		return window.popToRootScene(null);
	}

	public static Scene popScenes(int count, Transition transition) {
		return window.popScenes(count, transition);
	}

	public static Scene popScenes(int count) {
		return window.popScenes(count, null);
	}

	public static Scene popToScene(Scene scene, Transition transition) {
		return window.popToScene(scene, transition);
	}

	public static Scene popToScene(Scene scene) {
		return window.popToScene(scene, null);
	}

	public static Scene getCurrentScene() {
		return window.getCurrentScene();
	}

	public static List<Scene> getSceneStack() {
		return window.getSceneStack();
	}

	public static void setSceneStack(List<Scene> scenes, Transition transition) {
		window.setSceneStack(scenes, transition);
	}

	public static void setSceneStack(List<Scene> scenes) {
		window.setSceneStack(scenes, null);
	}

	public static boolean isSceneOnStack(Scene scene) {
		return window.isSceneOnStack(scene);
	}

	public static interface ContextLostListener {

		void contextLost();
	}

	public static void addContextLostListener(ContextLostListener listener) {
		contextLostListeners.add(listener);
	}

	public static void removeContextLostListener(ContextLostListener listener) {
		contextLostListeners.remove(listener);
	}

	/**
	 * Reuses one fade view. finishAllActions first completes any fade still running, and the view
	 * is then added to the window at full screen size. A positive duration animates opacity from 0
	 * to 1 and then runs the callback. Otherwise the view is made opaque at once and the callback
	 * runs synchronously on the caller's thread.
	 */
	public static void fadeOut(float duration, RGBAColor fadeColor, final Runnable runWhenFadeComplete) {
		if (fadeView != null) {
			fadeView.finishAllActions();
		} else {
			fadeView = new View();
		}
		fadeView.setSize(screenSize);
		fadeView.setBackgroundColor(fadeColor.r, fadeColor.g, fadeColor.b, fadeColor.a);
		window.addSubview(fadeView);

		if (duration > 0) {
			fadeInProgress = true;
			fadeView.setOpacity(0);
			fadeView.addAction(new SequenceAction(new FadeAction(fadeView, duration, 1), new CallFunctionAction(new Runnable() {

				@Override
				public void run() {
					fadeInProgress = false;
					if (runWhenFadeComplete != null) {
						runWhenFadeComplete.run();
					}
				}

			})));
		} else {
			fadeView.removeAllActions();
			fadeView.setOpacity(1);
			if (runWhenFadeComplete != null) {
				runWhenFadeComplete.run();
			}
		}
	}

	/**
	 * Does nothing if fadeOut was never called. It animates the view from opaque to clear and then
	 * removes it, keeping the object for the next fadeOut.
	 */
	public static void fadeIn(float duration) {
		if (fadeView != null) {
			fadeView.finishAllActions();
			if (duration > 0) {
				fadeInProgress = true;
				fadeView.setOpacity(1);
				fadeView.addAction(new SequenceAction(new FadeAction(fadeView, duration, 0), new CallFunctionAction(new Runnable() {

					@Override
					public void run() {
						fadeInProgress = false;
						fadeView.removeFromParent();
					}
				})));
			} else {
				fadeView.removeAllActions();
				fadeView.removeFromParent();
				fadeInProgress = false;
			}
		}
	}

	public static boolean isFadeInProgress() {
		return fadeInProgress;
	}

	public static void runOnMainThread(Runnable runnable) {
		runOnMainThread(runnable, 0);
	}

	/**
	 * The delay is in seconds, truncated to milliseconds, so anything under 1 ms counts as
	 * immediate. Immediate runnables go to the frame list, set awoken and return null. Delayed
	 * ones become a holder with deadline now + delay: at director time 10.0 s, a delay of 0.25
	 * gives 10250. The sleeper is notified only when the new holder becomes the head, because only
	 * an earlier deadline shortens its wait. The holder is returned as the cancel token.
	 */
	public static Object runOnMainThread(Runnable runnable, float delay) {
		long time = (long) (1000 * delay);
		ScheduledRunnableHolder holder = null;
		mainThreadScheduleLock.acquireUninterruptibly();
		synchronized (sleepLock) {
			if (time == 0) {
				scheduledRunnables.add(runnable);
				awoken = true;
				sleepLock.notify();
			} else {
				holder = new ScheduledRunnableHolder();
				holder.time = time + (long) (getDirectorTime() * 1000);
				holder.runnable = runnable;
				scheduledOnMainThread.add(holder);
				if (scheduledOnMainThread.peek() == holder) {
					sleepLock.notify();
				}
			}
		}
		mainThreadScheduleLock.release();
		return holder;
	}

	/**
	 * On the director or render thread the runnable runs inline, since waiting for the director
	 * from itself would never finish. Otherwise it is queued, and in blocking mode the caller
	 * waits for it to complete.
	 */
	public static void runOnMainThread(final Runnable runnable, boolean blocking) {
		if (runnable == null) {
			return;
		}

		if (isMainThread()) {
			runnable.run();
		} else if (!blocking) {
			runOnMainThread(runnable, 0);
		} else {
			// run is synchronized on the wrapper, which the caller holds while queuing, so the
			// wrapper cannot finish and notify before the caller is waiting. finally marks
			// completion even if the runnable throws.
			class RunnableWithCompletedBoolean implements Runnable {
				boolean completed;

				@Override
				public synchronized void run() {
					try {
						runnable.run();
					} finally {
						completed = true;
						notifyAll();
					}
				}
			}
			RunnableWithCompletedBoolean rwcb = new RunnableWithCompletedBoolean();
			synchronized (rwcb) {
				Director.runOnMainThread(rwcb, 0);
				while (!rwcb.completed) {
					try {
						rwcb.wait();
					} catch (InterruptedException e) {
						// TODO Handle interrupted exception
					}
				}
			}
		}
	}

	/**
	 * Removes the holder by identity from the current queue and, while modal handlers are nested,
	 * from the queues they saved. Immediate runnables return a null token and cannot be cancelled.
	 */
	public static void cancelRunOnMainThread(Object o) {
		if (o != null) {
			mainThreadScheduleLock.acquireUninterruptibly();
			synchronized (sleepLock) {
				boolean found = scheduledOnMainThread.remove(o);
				Stack<PriorityQueue<ScheduledRunnableHolder>> tempQueues = DirectorUpdater.tempPriorityQueues;
				if (tempQueues != null) {
					int size = tempQueues.size();
					for (int i = 0; i < size && !found; ++i) {
						found = tempQueues.get(i).remove(o);
					}
				}
			}
			mainThreadScheduleLock.release();
		}
	}

	/**
	 * Runs inline on the UI thread. From other threads it posts to the activity. In blocking mode
	 * the caller holds the wrapper's monitor while posting, so the done notification cannot arrive
	 * before it waits.
	 */
	public static void runOnUiThread(Runnable runnable, boolean blocking) {
		Thread currentThread = Thread.currentThread();
		if (currentThread != uiThread) {
			if (blocking) {

				class RunnableWrapper implements Runnable {
					public boolean done;

					@Override
					public synchronized void run() {
						runnable.run();
						done = true;
						notify();
					}

				}
				RunnableWrapper wrappedRunnable = new RunnableWrapper();
				synchronized (wrappedRunnable) {
					ConcreteApplication.getConcreteApplication().runOnUiThread(wrappedRunnable);
					while (!wrappedRunnable.done) {
						try {
							wrappedRunnable.wait();
						} catch (InterruptedException e) {
							// TODO Handle interrupted exception
						}
					}
				}
			} else {
				ConcreteApplication.getConcreteApplication().runOnUiThread(runnable);
			}
		} else {
			runnable.run();
		}
	}

	/**
	 * Always posts, even from the UI thread. The delay is in seconds, truncated to milliseconds.
	 */
	public static void runOnUiThread(final Runnable runnable, float delay) {
		scheduledUIRunnablesHandler.postDelayed(runnable, (long) (1000f * delay));
	}

	/**
	 * Returns the pool's Future as the token for cancelRunOnBackgroundThread.
	 */
	public static Object runOnBackgroundThread(Runnable runnable) {
		return backgroundThreadPool.submit(runnable);
	}

	/**
	 * The token is the scheduler's future for the hand-off. Cancelling it works only before the
	 * delay ends; after that the task is already in the pool.
	 */
	public static Object runOnBackgroundThread(final Runnable r, float delay) {
		return backgroundThreadDelay.schedule(new Runnable() {

			@Override
			public void run() {
				Director.runOnBackgroundThread(r);
			}

		}, (long) (1000f * delay), TimeUnit.MILLISECONDS);
	}

	/**
	 * An instance method, reached through getDirector(). cancel(false) does not interrupt a task
	 * that has already started.
	 */
	public boolean cancelRunOnBackgroundThread(Object token) {
		if (token instanceof Future) {
			return ((Future<?>) token).cancel(false);
		}
		return false;
	}

	/**
	 * Seconds that advance only while running. For example, runningTime 5, startTime 100 and
	 * uptime 102.5 s give 7.5; while paused the value stays at runningTime.
	 */
	public static double getDirectorTime() {
		if (running) {
			return runningTime + SystemClock.uptimeMillis() * 0.001 - startTime;
		} else {
			return runningTime;
		}
	}

	/**
	 * Both the director and render threads count as main, so blocking main-thread calls from
	 * either one run inline.
	 */
	public static boolean isMainThread() {
		Thread t = Thread.currentThread();
		return t == directorThread || t == rendererThread;
	}

	public static void awaken() {
		synchronized (sleepLock) {
			awoken = true;
			sleepLock.notify();
		}
	}

	/**
	 * The deadline is sampled once at the start, so delayed runnables scheduled during this pass
	 * wait for a later frame. Immediate runnables queued while the list is running land in the
	 * swapped-in list and run next frame.
	 */
	private static void runScheduledRunnables() {
		long millisecond = (long) (getDirectorTime() * 1000.0);

		// Grab the new runnables from the synced list and swap with the one used for running.
		// This ensures we don't block on synchronized calls accessing the scheduled list
		mainThreadScheduleLock.acquireUninterruptibly();

		// Swap the two lists
		List<Runnable> swapStage = Director.scheduledRunnables;
		Director.scheduledRunnables = newScheduledRunnables;
		newScheduledRunnables = swapStage;

		mainThreadScheduleLock.release();

		// Run all the scheduled runnables
		int size = newScheduledRunnables.size();
		for (int i = 0; i < size; ++i) {
			newScheduledRunnables.get(i).run();
		}
		newScheduledRunnables.clear();

		mainThreadScheduleLock.acquireUninterruptibly();
		while (scheduledOnMainThread.size() > 0 && scheduledOnMainThread.peek().time <= millisecond) {
			ScheduledRunnableHolder r = scheduledOnMainThread.poll();
			// The semaphore is released around each run because it is not reentrant, and a
			// runnable that schedules or cancels main-thread work needs it.
			mainThreadScheduleLock.release();
			r.runnable.run();
			mainThreadScheduleLock.acquireUninterruptibly();
		}
		mainThreadScheduleLock.release();
	}

	/**
	 * Same swap-and-run scheme as runScheduledRunnables, using a monitor. Runnables queued while
	 * these run wait for the next rendered frame.
	 */
	private static void runScheduledRendererRunnables() {
		// Grab the new runnables from the synced list and swap with the one used for running.
		// This ensures we don't block on synchronized calls accessing the scheduled list
		synchronized (rendererThreadScheduleLock) {

			// Swap the two lists
			List<Runnable> swapStage = Director.scheduledOnRendererThread;
			Director.scheduledOnRendererThread = scheduledOnRendererThreadSwap;
			scheduledOnRendererThreadSwap = swapStage;
		}

		// Run all the scheduled runnables
		int size = scheduledOnRendererThreadSwap.size();
		for (int i = 0; i < size; ++i) {
			scheduledOnRendererThreadSwap.get(i).run();
		}
		scheduledOnRendererThreadSwap.clear();
	}

	/**
	 * Body of the render thread. Its monitor is the frame handshake: a requester sets readyToDraw
	 * and waits, and the render thread draws, clears the flag and notifies all. failedToDraw marks
	 * a frame skipped because the context was not valid. waiting is true while the thread is idle,
	 * which is what waitUntilWaiting and the pause paths look for.
	 */
	private static class DirectorRenderer implements GLView.Renderer, Runnable {

		private boolean initialized;
		/**
		 * Kill requests are set by other threads under this monitor and carried out on the render
		 * thread inside waitUntilReadyToDraw.
		 */
		protected boolean killContext;
		protected boolean killSurface;
		/**
		 * Set by contextLost and handled and cleared by the next surfaceCreated.
		 */
		private boolean needsReloadResources;
		private boolean readyToDraw;
		private boolean failedToDraw;
		private boolean waiting;
		/**
		 * One-shot hook run in place of swapBuffers on the next drawn frame, then cleared.
		 */
		private Runnable postRenderRunnable;

		public DirectorRenderer() {
			// Intentionally blank
		}

		/**
		 * Loops forever. The context is validated and GL defaults are set once before the first
		 * frame.
		 */
		@Override
		public void run() {
			glView.validateContext();
			initializeGLDefaults();
			while (true) {
				render();
			}
		}

		protected void render() {
			try {
				doRender();
			} catch (Throwable ex) {
				if (ex instanceof OutOfMemoryError) {
					Log.tagW("Director", "Application out of memory. Dumping texture cache.");
				}
				CrashReporting.crashDueToUncaughtException(null, ex);
			}
		}

		/**
		 * Holds the monitor for the whole frame, so callers synchronized on the renderer cannot
		 * overlap drawing; only the wait inside waitUntilReadyToDraw releases it. Clearing
		 * readyToDraw wakes the requester whether the frame drew or failed.
		 */
		protected void doRender() {
			synchronized (this) {
				if (waitUntilReadyToDraw()) {
					failedToDraw = false;
					long t = SystemClock.uptimeMillis();
					Director.glView.render();
					Director.renderTime += SystemClock.uptimeMillis() - t;
				} else {
					failedToDraw = true;
				}
				setReadyToDraw(false);
			}
		}

		/**
		 * Not synchronized and not queued: a later call replaces a hook the render thread has not
		 * yet run.
		 */
		public void setRunPostRender(Runnable runPostRender) {
			this.postRenderRunnable = runPostRender;
		}

		/**
		 * Order matters: GL defaults if flagged, then renderer-thread runnables, offscreen
		 * buffers, an identity modelview and the window. After that, a post-render hook, which
		 * replaces the swap so the back buffer can be read, or the swap itself. A failed swap is
		 * treated as context loss. swapTime includes the hook's time.
		 */
		@Override
		public void render(final GLView view) {
			if (reinitializeGLDefaults) {
				initializeGLDefaults();
			}
			runScheduledRendererRunnables();
			BufferedView.renderBuffers();
			setupStandardTransformation();
			Director.window.render();
			long t = SystemClock.uptimeMillis();
			if (postRenderRunnable != null) {
				postRenderRunnable.run();
				postRenderRunnable = null;
			} else {
				if (!view.swapBuffers()) {
					// failedToSwap
					Log.tagI("Director", "detected context loss when swapping buffers");
					view.cleanUpAfterLostContext();
				}
			}
			Director.swapTime += SystemClock.uptimeMillis() - t;
		}

		private void setupStandardTransformation() {
			GLBridge.gl.glMatrixMode(GL10.GL_MODELVIEW);
			GLBridge.gl.glLoadIdentity();
		}

		/**
		 * Sets waiting and notifies waitUntilWaiting, then sleeps until a frame is requested. Kill
		 * requests are checked after each wake-up, and a context kill skips the surface check
		 * because it has already destroyed the surface. Once a frame is requested, validateContext
		 * decides the result, and false makes doRender mark the frame failed.
		 */
		private boolean waitUntilReadyToDraw() {
			boolean shouldWait;
			shouldWait = !readyToDraw;
			boolean goodContext;
			synchronized (this) {
				waiting = true;
				notifyAll();
				while (shouldWait) {
					try {
						wait();
					} catch (InterruptedException e) {
						// TODO Handle interrupted exception
					}
					shouldWait = !readyToDraw;
					if (killContext) {
						glView.destroySurface(false);
						glView.terminate();
						killContext = false;
						continue;
					}
					if (killSurface) {
						glView.destroySurface(false);
						killSurface = false;
					}
				}
				goodContext = glView.validateContext();
				waiting = false;
				notifyAll();
			}
			return goodContext;
		}

		/**
		 * Blocks until the render thread sits idle in waitUntilReadyToDraw. Calling this on the
		 * render thread would never return.
		 */
		private synchronized void waitUntilWaiting() {
			while (!waiting) {
				try {
					wait();
				} catch (InterruptedException e) {
					// TODO Handle interrupted exception
				}
			}
		}

		/**
		 * Notifies only on an actual change, which wakes both the render thread and any requester
		 * waiting on the monitor.
		 */
		public void setReadyToDraw(boolean readyToDraw) {
			synchronized (this) {
				if (this.readyToDraw != readyToDraw) {
					this.readyToDraw = readyToDraw;
					notifyAll();
				}
			}
		}

		/**
		 * Only records the loss. The reload waits for surfaceCreated, when a new context exists.
		 */
		@Override
		public void contextLost(GLView view) {
			needsReloadResources = true;
		}

		/**
		 * Pauses the director, wakes it so the pause takes effect, and, once drawing has begun,
		 * blocks until the render thread is idle so the surface is not in use when this returns.
		 */
		@Override
		public void willLoseNativeSurface(GLView view) {
			synchronized (sharedInstance) {
				pausedDueToNoSurface = true;
			}
			awaken();
			synchronized (this) {
				if (initialized) {
					waitUntilWaiting();
				}
			}
		}

		@Override
		public void gainedNativeSurface(GLView view) {
			synchronized (sharedInstance) {
				if (pausedDueToNoSurface) {
					pausedDueToNoSurface = false;
					sharedInstance.notifyAll();
				}
			}
		}

		/**
		 * pausedDueToInactivity equal to gainedFocus means the state is changing, for example
		 * gaining focus while paused. Only then are waiters notified, and losing focus also wakes
		 * the director so it pauses.
		 */
		@Override
		public void focusChanged(boolean gainedFocus) {
			synchronized (sharedInstance) {
				if (pausedDueToInactivity == gainedFocus) {
					pausedDueToInactivity = !gainedFocus;
					sharedInstance.notifyAll();
					if (!gainedFocus) {
						awaken();
					}
				}
			}
		}

		/**
		 * Setting initialized releases DirectorUpdater.run. After a context loss, listeners are
		 * told first, using a snapshot array so they may unregister during the loop. The flag to
		 * destroy contexts on pause is then persisted, and node, GL-bridge and native state are
		 * rebuilt.
		 */
		@Override
		public void surfaceCreated(GLView view) {
			synchronized (this) {
				initialized = true;
				notifyAll();
			}
			if (needsReloadResources) {
				Log.tagD("Director", "Cleaning up after context lost");
				for (Object l : contextLostListeners.toArray()) {
					((ContextLostListener) l).contextLost();
				}
				setPreventTexturesFromLeakingOnContextLostByDestroyingContextBeforeItIsLostHackActive(true);
				AbstractRenderableNode.handleContextLost();
				GLBridge.gl.contextLost();
				nativeContextLost();
				needsReloadResources = false;
			}
		}

		/**
		 * Takes the new surface size as the display size, turns it to the requested orientation
		 * and realigns the window. GL defaults are redone on the next render, and the director is
		 * woken to redraw.
		 */
		@Override
		public void surfaceChanged(GLView view, int width, int height) {
			reinitializeGLDefaults = true;
			displaySize.set(width, height);
			validateScreenSize(ConcreteApplication.getConcreteApplication(), displaySize);
			resetWindowPosition();
			awaken();
		}
	}

	/**
	 * Used when catching is disabled: an exception leaves run() and ends the render thread.
	 */
	private static class UnsafeDirectorRenderer extends DirectorRenderer {

		@Override
		protected void render() {
			doRender();
		}
	}

	/**
	 * Runs on the render thread, the only one issuing GL calls. glOrthof with top 0 and bottom
	 * height puts the origin at the top left with y growing down. Viewport and scissor cover
	 * screenSize, not displaySize. ONE / ONE_MINUS_SRC_ALPHA blends premultiplied-alpha colors.
	 */
	private static void initializeGLDefaults() {
		reinitializeGLDefaults = false;
		GLBridge.gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		GLBridge.gl.glMatrixMode(GL11.GL_TEXTURE);
		GLBridge.gl.glLoadIdentity();
		GLBridge.gl.glMatrixMode(GL10.GL_PROJECTION);
		GLBridge.gl.glLoadIdentity();
		GLBridge.gl.glOrthof(0, screenSize.width, screenSize.height, 0, -1, 1);
		GLBridge.gl.glMatrixMode(GL10.GL_MODELVIEW);
		GLBridge.gl.glLoadIdentity();
		GLBridge.gl.glViewport(0, 0, (int) screenSize.width, (int) screenSize.height);
		GLBridge.gl.glScissor(0, 0, (int) screenSize.width, (int) screenSize.height);
		GLBridge.gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
	}

	/**
	 * Body of the director thread. It waits for the renderer to be initialized, then runs frames
	 * until started is false. Its static stacks hold the queues saved by nested modal input
	 * handlers.
	 */
	private static class DirectorUpdater implements Runnable {

		/**
		 * Each nesting level pushes four lists onto tempEventQueues and one priority queue onto
		 * tempPriorityQueues; cleanup pops them in reverse.
		 */
		private static Stack<Object> tempEventQueues;
		private static Stack<PriorityQueue<ScheduledRunnableHolder>> tempPriorityQueues;
		/**
		 * Depth of nested modal loops. A loop keeps running while the count still equals its own
		 * level.
		 */
		protected static int runInputHandlerCount = 0;

		@Override
		public void run() {
			synchronized (renderer) {
				while (!renderer.initialized) {
					try {
						renderer.wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
			while (started) {
				executeRunLoop();
			}
		}

		/**
		 * One frame. Sleep until work is due. If paused, freeze director time, notify
		 * blockUntilPaused, pause the scene and wait for every pause flag to clear. Then wait out
		 * the previous draw, update, request a draw and wait for it, pace to the target rate and
		 * refresh the statistics.
		 */
		protected void doRunLoop() {
			sleepUntilUpdateRequired();
			if (isPaused()) {
				Log.tagI("Director", "paused!");
				// Resetting makes the first frame after resuming use dt 0 instead of the length of
				// the pause.
				lastFrameStart = 0;
				synchronized (directorWaitingLock) {
					runningTime = getDirectorTime();
					running = false;
					directorWaitingLock.notifyAll();
				}
				if (window.getCurrentScene() != null) {
					window.getCurrentScene().pause();
				}
				synchronized (sharedInstance) {
					while (isPaused()) {
						try {
							sharedInstance.wait();
						} catch (InterruptedException e) {
							// TODO Handle thread interrupted
						}
					}
				}
				running = true;
				startTime = SystemClock.uptimeMillis() * 0.001;
				// The context or surface may have been replaced while paused, so GL state is
				// rebuilt on the next draw.
				reinitializeGLDefaults = true;
				if (window.getCurrentScene() != null) {
					window.getCurrentScene().resume();
				}
				Log.tagI("Director", "resuming...");
			}
			synchronized (renderer) {
				// If a pause arrives while a draw is still pending, the frame is abandoned and the
				// next pass handles the pause.
				while (renderer.readyToDraw && !isPaused()) {
					try {
						renderer.wait();
					} catch (InterruptedException e) {
						// TODO Handle thread interrupted
					}
				}
				if (renderer.readyToDraw) {
					return;
				}
			}
			float dt = 0;
			// After a failed draw the state is not advanced, so the same state is drawn again with
			// dt 0.
			if (!renderer.failedToDraw) {
				long t = SystemClock.uptimeMillis();
				dt = update();
				updateTime += SystemClock.uptimeMillis() - t;
			}
			synchronized (renderer) {
				renderer.setReadyToDraw(true);
				while (renderer.readyToDraw && !isPaused()) {
					try {
						renderer.wait();
					} catch (InterruptedException e) {
						// TODO Handle thread interrupted
					}
				}
				if (renderer.readyToDraw) {
					return;
				}
			}
			frameCount += 1;
			timeSinceFrameCountStart += dt;
			if (targetFrameRate > 0) {
				// Slept frames contribute dt 0 and are left out. For example, at 30 fps with 10
				// frames counted, frameTime is 0.333 s; if only 0.3 s has passed, the thread
				// sleeps 33 ms. The 1 ms margin avoids zero-length sleeps.
				float frameTime = (frameCount - sleptFrames) / targetFrameRate;
				if (timeSinceFrameCountStart < frameTime - .001) {
					try {
						Thread.sleep((int) ((frameTime - timeSinceFrameCountStart) * 1000));
					} catch (InterruptedException e) {
						// TODO Handle thread interrupted
					}
				}
			}
			if (timeSinceFrameCountStart + sleptFrameTime > FPS_CALCULATION_INTERVAL) {
				// For example, 50 frames over 0.9 s of frames plus 0.2 s of sleep give 45.45 fps.
				// The apparent rate instead counts each slept frame as one expected frame time:
				// with no target rate and 5 slept frames, 50 / (0.9 + 5/60) gives 50.8.
				actualFrameRate = frameCount / (timeSinceFrameCountStart + sleptFrameTime);
				float expectedUpdateFrameTime = (targetFrameRate == 0 ? (1f / 60) : 1 / targetFrameRate);
				if (frameCount > 0) {
					averageUpdateTime = updateTime / (float) frameCount;
					averageRenderTime = renderTime / (float) frameCount;
					averageSwapTime = swapTime / (float) frameCount;
				} else {
					averageUpdateTime = 0;
					averageRenderTime = 0;
					averageSwapTime = 0;
				}
				apparentFrameRate = frameCount / (timeSinceFrameCountStart + expectedUpdateFrameTime * sleptFrames);
				if (showFPS && fpsLabel != null) {
					if (sleptFrames == 0) {
						// (int)(x * 10 + 0.5) / 10f rounds to tenths, for example 45.46 becomes
						// 45.5.
						fpsLabel.setText((int) ((actualFrameRate * 10) + 0.5f) / 10f + " fps (u:" + (int) (averageUpdateTime * 10 + 0.5f) / 10f + "ms, r:"
								+ (int) (averageRenderTime * 10 + 0.5f) / 10f + "ms, s:" + (int) (averageSwapTime * 10 + 0.5f) / 10f + ")");
					} else {
						fpsLabel.setText((int) ((actualFrameRate * 10) + 0.5f) / 10f + "(" + (int) (apparentFrameRate * 10 + 0.5f) / 10f + ") fps");
					}
				}
				frameCount = 0;
				sleptFrames = 0;
				timeSinceFrameCountStart = 0;
				sleptFrameTime = 0;
				updateTime = 0;
				renderTime = 0;
				swapTime = 0;
			}
		}

		/**
		 * finally makes endUpdatingState run even if the update throws.
		 */
		protected float update() {
			ConcreteApplication.getConcreteApplication().beginUpdatingState();
			try {
				return doUpdate();
			} finally {
				ConcreteApplication.getConcreteApplication().endUpdatingState();
			}
		}

		// Returns the unclamped frame time; the window is updated with the time clamped to maximumDT
		protected float doUpdate() {
			runScheduledRunnables();
			dispatchEvents();
			// The frame start is taken after runnables and events have run, and dt is measured
			// between successive frame starts.
			long frameStartTime = SystemClock.uptimeMillis();
			float dt = 0;
			float clampedDt = 0;
			if (lastFrameStart > 0) {
				// For example, a previous start at 1000 ms and this one at 1250 ms give dt 0.25,
				// clamped to 0.0667 for the window update.
				dt = (frameStartTime - lastFrameStart) / 1000f;
				clampedDt = dt > maximumDT ? maximumDT : dt;
			}
			lastFrameStart = frameStartTime;
			// While updates are ignored, dt is still measured and returned, so pacing and
			// statistics carry on.
			if (ignoreUpdatesCount == 0) {
				window.update(clampedDt);
			}
			return dt;
		}

		/**
		 * Keeps Error and RuntimeException as they are and wraps checked throwables.
		 */
		private static void rethrow(Throwable t) {
			if (t instanceof Error) {
				throw (Error) t;
			} else if (t instanceof RuntimeException) {
				throw (RuntimeException) t;
			}
			throw new RuntimeException(t);
		}

		/**
		 * Inside a modal handler, failures are rethrown so the nested loop unwinds through
		 * runModalInputHandler, which restores the saved queues. At top level they are reported
		 * and the outer loop continues.
		 */
		public void executeRunLoop() {
			try {
				doRunLoop();
			} catch (Throwable t) {
				if (runInputHandlerCount != 0) {
					rethrow(t);
				}
				if (t instanceof OutOfMemoryError) {
					Log.tagW("Director", "Application out of memory.");
				}
				CrashReporting.crashDueToUncaughtException(null, t);
			}
		}

		/**
		 * Called during an update on the director thread. It saves the current event lists,
		 * scheduled lists and priority queue and installs empty ones, so the nested loop sees only
		 * work scheduled from now on, with runnable first. The push order must mirror the pops in
		 * cleanupModalInputHandler.
		 */
		public void startModalInputHandler(Runnable runnable) {
			if (tempEventQueues == null) {
				tempEventQueues = new Stack<Object>();
				tempPriorityQueues = new Stack<PriorityQueue<ScheduledRunnableHolder>>();
			}
			tempEventQueues.push(eventQueue);
			tempEventQueues.push(eventQueueSwap);
			tempPriorityQueues.push(scheduledOnMainThread);
			tempEventQueues.push(scheduledRunnables);
			tempEventQueues.push(newScheduledRunnables);

			eventQueue = new ArrayList<Event>();
			eventQueueSwap = new ArrayList<Event>();
			scheduledOnMainThread = new PriorityQueue<ScheduledRunnableHolder>(11, scheduledRunnablesComparator);
			scheduledRunnables = new ArrayList<Runnable>();
			newScheduledRunnables = new ArrayList<Runnable>();
			if (runnable != null) {
				Director.runOnMainThread(runnable);
			}
			// The pre-incremented count is this level's id. The nested loop ends when
			// stopModalInputHandler lowers the count.
			runModalInputHandler(++runInputHandlerCount);
		}

		/**
		 * Ends the updating state begun by the enclosing update(), since nested frames begin and
		 * end their own, and begins it again before returning to that update. On failure it drops
		 * its own level if that is still current, rethrows, and always restores the queues.
		 */
		protected void runModalInputHandler(int runLoopCount) {
			try {
				ConcreteApplication.getConcreteApplication().endUpdatingState();
				while (runLoopCount == runInputHandlerCount) {
					executeRunLoop();
				}
				ConcreteApplication.getConcreteApplication().beginUpdatingState();
			} catch (Throwable t) {
				// Remove what may be the last runInputHandlerCount
				if (runInputHandlerCount == runLoopCount) {
					--runInputHandlerCount;
				}
				rethrow(t);
			} finally {
				cleanupModalInputHandler();
			}

		}

		/**
		 * Pops in reverse push order. Runnables and delayed holders left in the nested queues are
		 * appended to the restored ones, not discarded, and awoken is raised when any immediate
		 * runnable is waiting. The event lists are replaced with the saved ones, not merged.
		 */
		@SuppressWarnings("unchecked")
		protected void cleanupModalInputHandler() {
			newScheduledRunnables = (List<Runnable>) tempEventQueues.pop();
			mainThreadScheduleLock.acquireUninterruptibly();
			List<Runnable> oldRunnables = scheduledRunnables;
			scheduledRunnables = (List<Runnable>) tempEventQueues.pop();
			scheduledRunnables.addAll(oldRunnables);
			awoken = awoken || scheduledRunnables.size() > 0;
			PriorityQueue<ScheduledRunnableHolder> oldMainPQ = scheduledOnMainThread;
			scheduledOnMainThread = tempPriorityQueues.pop();
			scheduledOnMainThread.addAll(oldMainPQ);
			mainThreadScheduleLock.release();
			eventQueueSwap = (List<Event>) tempEventQueues.pop();
			eventQueue = (List<Event>) tempEventQueues.pop();
			// Once the outermost level unwinds, the stacks are dropped; cancelRunOnMainThread
			// checks for null.
			if (tempEventQueues.size() == 0) {
				// Get rid of these
				tempEventQueues = null;
				tempPriorityQueues = null;
			}
		}

		/**
		 * Lowers the count; the innermost loop exits after its current pass.
		 */
		public void stopModalInputHandler() {
			--runInputHandlerCount;
		}

	}

	/**
	 * Same flow without catching: failures escape doRunLoop, endUpdatingState is skipped when an
	 * update throws, and queue restoration is skipped when a nested loop throws.
	 */
	private static class UnsafeDirectorUpdater extends DirectorUpdater {

		@Override
		public void executeRunLoop() {
			doRunLoop();
		}

		@Override
		protected float update() {
			ConcreteApplication.getConcreteApplication().beginUpdatingState();
			float dt = doUpdate();
			ConcreteApplication.getConcreteApplication().endUpdatingState();
			return dt;
		}

		@Override
		protected void runModalInputHandler(int runLoopCount) {
			ConcreteApplication.getConcreteApplication().endUpdatingState();
			while (runLoopCount == runInputHandlerCount) {
				executeRunLoop();
			}
			ConcreteApplication.getConcreteApplication().beginUpdatingState();
			cleanupModalInputHandler();
		}
	}

	/**
	 * Returns at once if the last draw failed or the window wants continuous updates. Otherwise it
	 * waits on sleepLock until awoken or the head deadline passes, and the wait is re-bounded
	 * after every wake-up. Sleeping from 5000 ms to 5300 ms adds 0.3 s to sleptFrameTime, counts
	 * one slept frame and clears lastFrameStart, so the idle gap does not become dt.
	 */
	private static void sleepUntilUpdateRequired() {
		if (renderer.failedToDraw || window.needsUpdates()) {
			return;
		}
		long millisecond = (long) (getDirectorTime() * 1000.0);
		long now;
		synchronized (sleepLock) {
			now = millisecond;
			while (!awoken) {
				ScheduledRunnableHolder holder = scheduledOnMainThread.peek();
				if (holder != null && holder.time <= now) {
					break;
				}
				try {
					if (holder != null) {
						// Always positive here, since a head deadline at or before now breaks out
						// of the loop first.
						sleepLock.wait(holder.time - now);
					} else {
						sleepLock.wait();
					}
				} catch (InterruptedException e) {
					// TODO Handle thread interrupted
				}
				now = (long) (getDirectorTime() * 1000.0);
			}
			awoken = false;
		}
		if (millisecond != now) {
			sleptFrameTime += (now - millisecond) * 0.001f;
			sleptFrames += 1;
			lastFrameStart = 0;
		}
	}

	/**
	 * Swaps under sharedInstance and dispatches outside it, so handlers can queue new events,
	 * which go to the other list for the next frame.
	 */
	private static void dispatchEvents() {
		synchronized (sharedInstance) {
			List<Event> swap = eventQueue;
			eventQueue = eventQueueSwap;
			eventQueueSwap = swap;
		}

		int s = eventQueue.size();
		for (int i = 0; i < s; i++) {
			Event event = eventQueue.get(i);
			event.dispatch(window);
		}
		eventQueue.clear();
	}

	/**
	 * Null events are ignored. Waking the director makes a sleeping loop dispatch the event on its
	 * next pass.
	 */
	void queueEvent(Event event) {
		if (event == null) {
			return;
		}
		synchronized (sharedInstance) {
			eventQueueSwap.add(event);
		}
		awaken();
	}

	/**
	 * Needs sharedInstance, so it works only after initializeWithApplication.
	 */
	public static void cancelAllTouches() {
		sharedInstance.queueEvent(TouchEvent.cancelAllTouches());
	}

	public static boolean hasPhysicalKeyboard() {
		return ConcreteApplication.getConcreteApplication().getResources().getConfiguration().keyboard != Configuration.KEYBOARD_NOKEYS;
	}

	public static void showKeyboard() {
		if (glView != null) {
			InputMethodManager imm = (InputMethodManager) ConcreteApplication.getConcreteApplication().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(glView, InputMethodManager.SHOW_FORCED);
		}
	}

	public static void hideKeyboard() {
		if (glView != null) {
			InputMethodManager imm = (InputMethodManager) ConcreteApplication.getConcreteApplication().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(glView.getWindowToken(), 0);
		}
	}

	public static enum DeviceRotation {
		NOT_ROTATED, CLOCKWISE, COUNTERCLOCKWISE, UPSIDE_DOWN,
	}

	private static DeviceRotation rotatedValue = DeviceRotation.NOT_ROTATED;

	public static DeviceRotation getRotation() {
		return rotatedValue;
	}

	/**
	 * Mutates and returns r, offset by the window position. For NOT_ROTATED on a 480x320 screen,
	 * (10, 20, 100, 50) gives temp 320 - 20 - 50 = 250, and the swapped write-back yields x 10, y
	 * 250, width 100, height 50, which is a vertical flip. For CLOCKWISE, x with y and width with
	 * height simply trade places.
	 */
	public static Rect convertRect(Rect r) {
		float x = r.x;
		float y = r.y;
		float w = r.width;
		float h = r.height;

		DeviceRotation rotated = getRotation();
		switch (rotated) {
			case CLOCKWISE:
				break;
			case COUNTERCLOCKWISE:
				y = screenSize.height - y - h;
				x = screenSize.width - x - w;
				break;
			case UPSIDE_DOWN: {
				float temp = screenSize.width - x - w;
				float temp2 = h;
				h = w;
				w = temp2;
				x = y;
				y = temp;
				break;
			}
			case NOT_ROTATED: {
				float temp = screenSize.height - y - h;
				float temp2 = h;
				h = w;
				w = temp2;
				y = x;
				x = temp;
				break;
			}
			default: {
				float temp = h;
				h = w;
				w = temp;
				float temp2 = y;
				y = x;
				x = temp2;
				break;
			}
		}
		// x/y and width/height are swapped when written back
		return r.set(y + window.getX(), x + window.getY(), h, w);
	}

	/**
	 * Under sharedInstance, the renderer is created and registered once, with the class chosen by
	 * the exception setting, and the render thread is started once.
	 */
	private static void runRenderThread() {
		synchronized (sharedInstance) {
			if (renderer == null) {
				if (!shouldCatchExceptions) {
					renderer = new UnsafeDirectorRenderer();
				} else {
					renderer = new DirectorRenderer();
				}
				glView.setRenderer(renderer);
			}
			if (rendererThread == null) {
				rendererThread = new Thread(renderer, "Render Thread");
				rendererThread.start();
			}
		}
	}

	public static interface BitmapCallback {

		void callback(Bitmap b);
	}

	/**
	 * Runs at the start of the next frame the render thread draws. It neither requests a frame nor
	 * wakes the director.
	 */
	public static void runOnRendererThread(Runnable runnable) {
		synchronized (rendererThreadScheduleLock) {
			scheduledOnRendererThread.add(runnable);
		}
	}

	private static native void doRunNativeRunnable(long context);

	private static native void nativeContextLost();

	/**
	 * Defers the native call and passes the context value unchanged to doRunNativeRunnable on the
	 * render thread.
	 */
	private static void callOnRendererThread(final long context) {
		runOnRendererThread(new Runnable() {

			@Override
			public void run() {
				doRunNativeRunnable(context);
			}
		});
	}

	public static void addOverlayView(View view) {
		window.addSubview(view);
	}

	public static void removeOverlayView(View view) {
		window.removeSubview(view);
	}

	private static native void inlineDump(Bitmap buffer, int imageWidth, int imageHeight, boolean redAndBlueSwapped);

	public static void startRunningModalInputHandler() {
		startRunningModalInputHandler(null);
	}

	/**
	 * Only the director thread may nest a run loop, because the nested loop runs that thread's
	 * frames.
	 */
	public static void startRunningModalInputHandler(Runnable runnable) {
		if (Thread.currentThread() == directorThread) {
			updater.startModalInputHandler(runnable);
		} else {
			throw new IllegalStateException("Cannot start running a new modal input handler from anywhere but the input handler thread");
		}
	}

	public static void stopRunningModalInputHandler() {
		updater.stopModalInputHandler();
	}

	public static boolean isRendererThread() {
		return Thread.currentThread() == rendererThread;
	}

	public static void restoreDisplay() {
		glView.restoreDisplay();
	}

	/**
	 * Returns null unless showFPS is on. The label is created once, spanning the screen width and
	 * one line high.
	 */
	public static Label getFPSLabel() {
		if (!showFPS) {
			return null;
		}
		if (fpsLabel == null) {
			fpsLabel = new Label();
			fpsLabel.setText(String.valueOf(actualFrameRate));
			fpsLabel.setSize(screenSize.width, fpsLabel.getFont().getLineHeight());
		}
		return fpsLabel;
	}

	public static void setShowFPS(boolean showFPS) {
		if (Director.showFPS != showFPS) {
			Director.showFPS = showFPS;
			// Marks the window's renderable children for rebuild so the change is picked up on a
			// later frame.
			Director.window.renderableChildrenNeedsRebuild = true;
		}
	}

	public static void setMaxDT(float maxDT) {
		maximumDT = maxDT;
	}

	/**
	 * Blocks until a frame is drawn, or until a pause leaves the request pending.
	 */
	public static Image createScreenshot() {
		Image image;
		// If the window isn't buffered, buffer it for one render so its texture can be copied
		if (window.getBufferingEnabled()) {
			image = new Image(window.copyTexture());
		} else {
			window.setBufferingEnabled(true);
			window.setBufferUsage(BufferedView.BufferUsage.COPYABLE);
			// The draw request and the empty hook are both set while holding the monitor, so the
			// render thread cannot start the frame between them. The empty hook makes the frame
			// skip its swap.
			synchronized (renderer) {
				renderer.setReadyToDraw(true);
				renderer.setRunPostRender(new Runnable() {

					@Override
					public void run() {
					}
				});
				while (renderer.readyToDraw && !isPaused()) {
					try {
						renderer.wait();
					} catch (InterruptedException e) {
						// TODO Handle thread interrupted
					}
				}
			}
			image = new Image(window.copyTexture());
			window.setBufferingEnabled(false);
		}
		return image;
	}

	public static Image createScreenshot(int x, int y, int width, int height) {
		return new Image(createTextureFromScreenshot(x, y, width, height));
	}

	public static Texture2D createTextureFromScreenshot() {
		return createTextureFromScreenshot(0, 0, (int) screenSize.width, (int) screenSize.height);
	}

	/**
	 * Holds the renderer monitor for the whole capture. It asks GL for the preferred read format
	 * and type, and unknown combinations fall back to RGBA bytes. Pixels are read after an
	 * unswapped frame, then copied into a larger buffer with rows reversed, because glReadPixels
	 * returns the bottom row first.
	 */
	public static Texture2D createTextureFromScreenshot(int x, int y, int width, int height) {
		synchronized (renderer) {
			int queryResult[] = new int[1];
			GLBridge.gl.glGetIntegerv(GL10.GL_IMPLEMENTATION_COLOR_READ_FORMAT_OES, queryResult, 0);
			int format = queryResult[0];
			GLBridge.gl.glGetIntegerv(GL10.GL_IMPLEMENTATION_COLOR_READ_TYPE_OES, queryResult, 0);
			int type = queryResult[0];

			// Unknown types fall back to GL_RGBA / GL_UNSIGNED_BYTE
			int bytesPerPixel;
			switch (type) {
				case GL10.GL_UNSIGNED_BYTE:
					switch (format) {
						case GL10.GL_RGBA:
							bytesPerPixel = 4;
							break;
						case GL10.GL_RGB:
							bytesPerPixel = 3;
							break;
						default:
							Log.tagW("Director", "Unexpected format for GL_UNSIGNED_BYTE: %d", format);
							bytesPerPixel = 4;
							format = GL10.GL_RGBA;
					}
					break;
				case GL10.GL_UNSIGNED_SHORT_5_5_5_1:
				case GL10.GL_UNSIGNED_SHORT_4_4_4_4:
				case GL10.GL_UNSIGNED_SHORT_5_6_5:
					bytesPerPixel = 2;
					break;
				default:
					bytesPerPixel = 4;
					format = GL10.GL_RGBA;
					type = GL10.GL_UNSIGNED_BYTE;
			}
			// Alignment 1 packs rows tightly, so each row is exactly width times bytesPerPixel
			// bytes, which the copy below relies on. The default of 4 is restored afterwards.
			GLBridge.gl.glPixelStorei(GL10.GL_PACK_ALIGNMENT, 1);
			byte bytes[] = new byte[width * height * bytesPerPixel];
			final ByteBuffer pixelBuffer = ByteBuffer.wrap(bytes);
			final int readFormat = format;
			final int readType = type;
			renderer.setRunPostRender(new Runnable() {

				@Override
				public void run() {
					GLBridge.gl.glReadPixels(x, y, width, height, readFormat, readType, pixelBuffer);
				}
			});
			// Repeats the request until a frame has actually drawn and run the read.
			do {
				renderer.setReadyToDraw(true);
				try {
					renderer.wait();
				} catch (InterruptedException e) {
					// TODO Handle thread interrupted
				}
			} while (renderer.readyToDraw || renderer.failedToDraw);
			int rightWidth = MathUtilities.nextPowerOfTwo(width);
			int rightHeight = MathUtilities.nextPowerOfTwo(height);
			byte rightBytes[] = new byte[rightHeight * rightWidth * bytesPerPixel];
			int textureRow = width * bytesPerPixel;
			int rightRow = rightWidth * bytesPerPixel;
			for (int j = 0; j < height; ++j) {
				// For example, with height 200, source row 0 lands in destination row 199. Each
				// destination row starts rightRow bytes apart, and the padding beyond width stays
				// zero.
				System.arraycopy(bytes, j * textureRow, rightBytes, (height - j - 1) * rightRow, textureRow);
			}
			GLBridge.gl.glPixelStorei(GL10.GL_PACK_ALIGNMENT, 4);
			return Texture2D.createThrowawayTextureWithProvider(new RawDataTextureDataProvider(ByteBuffer.wrap(rightBytes), width, height,
					rightWidth, rightHeight, format, type));
		}
	}

	/**
	 * Requests one unswapped frame whose hook dumps the screen into a fresh ARGB bitmap with red
	 * and blue swapped, and returns once it is filled.
	 */
	public static Bitmap createBitmapFromScreen() {
		final int width = (int) screenSize.width;
		final int height = (int) screenSize.height;
		final Bitmap bitmap = Bitmap.createBitmap(width, height, Config.ARGB_8888);
		synchronized (renderer) {
			renderer.setRunPostRender(new Runnable() {

				@Override
				public void run() {
					inlineDump(bitmap, width, height, true);
				}
			});
			do {
				renderer.setReadyToDraw(true);
				try {
					renderer.wait();
				} catch (InterruptedException e) {
					// TODO Handle thread interrupted
				}
			} while (renderer.readyToDraw || renderer.failedToDraw);
			return bitmap;
		}
	}

	/**
	 * Takes no lock and requests no frame. The dump and the callback run on the render thread
	 * during the next frame drawn for another reason, in place of its swap, unless another hook
	 * replaces this one first.
	 */
	public static void createBitmapFromScreenLazily(final BitmapCallback callback) {
		final int width = (int) screenSize.width;
		final int height = (int) screenSize.height;
		final Bitmap bitmap = Bitmap.createBitmap(width, height, Config.ARGB_8888);
		renderer.setRunPostRender(new Runnable() {

			@Override
			public void run() {
				inlineDump(bitmap, width, height, true);
				callback.callback(bitmap);
			}
		});
	}

	/**
	 * Requests no frame and takes no renderer lock; the dump runs right away on the calling
	 * thread.
	 */
	public static Bitmap createBitmapFromScreenImmediate(int width, int height) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Config.ARGB_8888);
		inlineDump(bitmap, width, height, true);
		return bitmap;
	}

	private static boolean isPaused() {
		return pausedDueToNoSurface || pausedDueToInactivity || pausedDueToOSRequest || pausedDueToUserRequest;
	}

	/**
	 * The first call starts the clock, the render thread and the director thread, with classes
	 * chosen by the exception setting. Later calls only clear a pause requested by stop.
	 */
	public static void start() {
		if (started) {
			synchronized (sharedInstance) {
				if (pausedDueToUserRequest) {
					pausedDueToUserRequest = false;
					sharedInstance.notifyAll();
				}
			}
		} else {
			started = true;
			running = true;
			startTime = SystemClock.uptimeMillis() * 0.001;
			runRenderThread();
			if (!shouldCatchExceptions) {
				updater = new UnsafeDirectorUpdater();
			} else {
				updater = new DirectorUpdater();
			}
			directorThread = new Thread(updater, "Director Thread");
			directorThread.start();
		}
	}

	/**
	 * Returns at once; the director notices the flag on a later pass of its loop.
	 */
	public static void stop() {
		awaken();
		pausedDueToUserRequest = true;
	}

	/**
	 * With true, it wakes the director, waits until it has paused and frozen its clock, then waits
	 * until the render thread is idle. With false, it only sets the flag and wakes nothing.
	 */
	public static void stop(boolean stopNativeTimer) {
		pausedDueToUserRequest = true;
		if (stopNativeTimer) {
			awaken();
			blockUntilPaused();
			renderer.waitUntilWaiting();
		}
	}

	public static boolean isRunning() {
		return running;
	}

	public static boolean pausedBecauseStopWasCalled() {
		return pausedDueToUserRequest;
	}

	/**
	 * Each pauseUpdating needs a matching resumeUpdating before window updates continue.
	 */
	public static void pauseUpdating() {
		++ignoreUpdatesCount;
	}

	public static void resumeUpdating() {
		--ignoreUpdatesCount;
	}

	/**
	 * Returns once the director thread, on entering a pause, has cleared running and notified.
	 */
	private static void blockUntilPaused() {
		synchronized (directorWaitingLock) {
			while (running) {
				try {
					directorWaitingLock.wait();
				} catch (InterruptedException e) {
					// TODO Handle thread interrupted
				}
			}
		}
	}

	public static float getActualFrameRate() {
		return actualFrameRate;
	}

	public static float getApparentFrameRate() {
		return apparentFrameRate;
	}

	/**
	 * These statistics come from the last completed interval, in milliseconds per frame, and are
	 * zero before the first interval ends.
	 */
	public static float getUpdateTime() {
		return averageUpdateTime;
	}

	public static float getRenderTime() {
		return averageRenderTime;
	}

	public static float getSwapTime() {
		return averageSwapTime;
	}

}
