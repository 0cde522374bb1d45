/*
 * Owns one launched MainApplication activity for a test and plays both its OS and its user. launch
 * registers billing, GL ES 2.0, orientation, an accelerometer and browser and store handlers
 * before Robolectric's setup, then installs HostEGL and hands GLView its surface and the focus.
 * pass advances the device clock frame by frame, idling the main looper and carrying out activity
 * finishes; onDirector runs queries on the director thread. Inputs arrive as touch, key and text
 * events, and describe reads back the scene tree, dialogs, started intents, notifications and
 * logged errors. ExitGuard turns the program's System.exit into a recorded end that every step
 * checks through hasEnded.
 */
package com.welronix.pbachallenge.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ConfigurationInfo;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.games.Games;
import com.google.android.gms.games.achievement.Achievement;
import com.welronix.pbachallenge.MainApplication;
import com.welronix.pbachallenge.scene.GameScene;
import com.welronix.system.ConcreteApplication;
import com.welronix.ui.Director;
import com.welronix.ui.GLView;
import com.welronix.ui.View;
import com.welronix.ui.Window;
import com.welronix.ui.control.Control;
import com.welronix.ui.view.Label;
import com.welronix.ui.view.NativeViewWrapper;
import com.welronix.ui.view.Scene;
import com.welronix.util.Rect;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.zip.CRC32;

/**
 * Plays the device for the program under Robolectric: launches MainApplication, gives its GLView
 * a 1280x720 landscape surface and the window focus (the program's render and director threads
 * then run by themselves against the stand-in GL and the {@link HostEGL}), lets time pass, passes
 * on the user's taps, keys and text, and reads what the screen shows. Everything behind an input
 * runs through the program's own classes.
 */
public class HostedProgram
{
	/** The size the data is laid out for, landscape. */
	public static final int WIDTH = 1280, HEIGHT = 720;
	/**
	 * Robolectric qualifiers for a 1280x720 dp landscape screen at mdpi, where a dp is one pixel,
	 * so they agree with WIDTH and HEIGHT.
	 */
	public static final String QUALIFIERS = "w1280dp-h720dp-land-mdpi";

	/** One frame of the device's clock. */
	private static final long FRAME_MS = 16;
	/** How much faster than real time the host runs the device's clock (host.speed, default 1). */
	private static final double SPEED = Double.parseDouble(System.getProperty("host.speed", "1"));
	/** How long the host waits for the director thread before it reports it stuck. */
	private static final long ANSWER_TIMEOUT_MS = 20000;

	/**
	 * Drives the activity's lifecycle; its get() is the activity that every other call reaches.
	 */
	private final ActivityController<MainApplication> controller;
	private final ExitGuard exitGuard;
	private final long startTime;
	private GLView glView;
	/**
	 * How many ShadowLog entries describe has already gone through, so each error is reported only
	 * once.
	 */
	private int logsShown;
	private Sensor accelerometer;
	/** The accelerometer's reading (m/s^2) once set; sent every frame. */
	private float[] tilt;
	/**
	 * background is true between background() and foreground(); destroyed ensures a finished
	 * activity is destroyed only once.
	 */
	private boolean background, destroyed;
	/** The activities the program started since the last describe(). */
	private final List<Intent> started = new ArrayList<Intent>();
	/** The activity the program last started for a result, until it gives one, and its request code. */
	private Intent forResult;
	private int forResultCode;
	/** The last intent sender the program started for a result, once taken. */
	private ShadowActivity.IntentSenderRequest senderListed;
	/** An activity of the program's own that it started and is in front of the game, or null. */
	private OwnActivity front;
	/**
	 * Membership is by identity, so a notification posted again as a new object is listed again,
	 * while the same object is listed only once.
	 */
	private final Set<Notification> notificationsShown = Collections.newSetFromMap(new IdentityHashMap<Notification, Boolean>());

	private HostedProgram(ActivityController<MainApplication> controller, ExitGuard exitGuard)
	{
		this.controller = controller;
		this.exitGuard = exitGuard;
		startTime = SystemClock.uptimeMillis();
	}

	/**
	 * Launches the program as on a fresh install and waits (at most 60 s of program time) for its
	 * first screen after the splash, a GameScene, then lets it settle for 2 s.
	 */
	public static HostedProgram start() throws Exception
	{
		// A new process: an activity an earlier test of this JVM made is not the running one.
		Field instance = ConcreteApplication.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		// The server starts before the activity is built and stays up until stop().
		StandInServer.start();

		// ExitGuard.install clears any exit recorded in an earlier test, so hasEnded starts out
		// false.
		HostedProgram program = new HostedProgram(Robolectric.buildActivity(MainApplication.class), ExitGuard.install());
		program.launch();
		return program;
	}

	private void launch() throws Exception
	{
		// A device with OpenGL ES 2.0 and its own id.
		Application application = RuntimeEnvironment.getApplication();
		HostBilling.install(application);
		// A fixed device id, so whatever the program derives from it is the same on every run.
		Settings.Secure.putString(application.getContentResolver(), Settings.Secure.ANDROID_ID, "3f9c2a71d04e8b56");
		ConfigurationInfo gles = new ConfigurationInfo();
		// The major version sits in the high 16 bits and the minor in the low, so 0x00020000 is
		// 2.0.
		gles.reqGlEsVersion = 0x00020000;
		shadowOf((ActivityManager) application.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gles);
		// The OS gives the activity the orientation its manifest entry asks for.
		ActivityInfo info = application.getPackageManager().getActivityInfo(new ComponentName(application, MainApplication.class), 0);
		// Set before setup, so the activity's create and resume already run in that orientation.
		controller.get().setRequestedOrientation(info.screenOrientation);
		// An accelerometer; a browser for web links and a store for market links.
		accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf((SensorManager) application.getSystemService(Context.SENSOR_SERVICE)).addSensor(accelerometer);
		ShadowPackageManager packages = shadowOf(application.getPackageManager());
		// Each row holds a package, an activity's simple name, then the URI schemes its VIEW
		// filter accepts; market links, for example, resolve to the store's AssetBrowserActivity.
		String[][] apps = { { "com.android.browser", "BrowserActivity", "http", "https" }, { "com.android.vending", "AssetBrowserActivity", "market" } };
		for (String[] app : apps)
		{
			ComponentName component = new ComponentName(app[0], app[0] + "." + app[1]);
			packages.addActivityIfNotPresent(component);
			IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			filter.addCategory(Intent.CATEGORY_BROWSABLE);
			// The schemes start at index 2, after the package and activity names.
			for (int i = 2; i < app.length; i++)
				filter.addDataScheme(app[i]);
			packages.addIntentFilterForActivity(component, filter);
		}
		try
		{
			// setup runs create, start, post-create, resume and visible; a System.exit during any
			// of them arrives here as ExitGuard's SecurityException.
			controller.setup();
		}
		catch (SecurityException e)
		{
			// the program ended itself; hasEnded() tells
		}
		// A null view leaves nothing to host, so launch stops before the EGL and surface steps.
		glView = Director.getView();
		if (hasEnded() || glView == null)
			return;
		// The device's EGL; then the OS hands the laid out view its surface and gives the window the
		// focus.
		HostEGL.install(glView);
		SurfaceHolder holder = glView.getHolder();
		glView.surfaceCreated(holder);
		// RGB_565 matches HostEGL's only config, and the size is the landscape screen.
		glView.surfaceChanged(holder, PixelFormat.RGB_565, WIDTH, HEIGHT);
		controller.windowFocusChanged(true);
		// At most 240 steps of 0.25 s, which is the 60 s bound for reaching the first GameScene;
		// the loop also stops as soon as the program exits.
		for (int i = 0; i < 240 && !hasEnded(); i++)
		{
			pass(0.25);
			// onDirector answers null once the program has ended, hence the comparison with
			// Boolean.TRUE instead of unboxing.
			if (Boolean.TRUE.equals(onDirector(() -> Director.getCurrentScene() instanceof GameScene)))
				break;
		}
		pass(2);
	}

	/**
	 * Ends the hosting: the program is paused, as when the user leaves it.
	 */
	public void stop()
	{
		// A program already in the background is not paused a second time.
		if (!background)
			background();
		StandInServer.stop();
	}

	/**
	 * The user leaves the program (home): it pauses, loses the window focus, stops and loses its
	 * surface.
	 */
	public void background()
	{
		// Returns early once the program has ended or has already left, so the pause and stop
		// calls are never repeated.
		if (hasEnded() || background)
			return;
		// The flag is set before the calls, so an exit midway still leaves the program counted as
		// in the background.
		background = true;
		try
		{
			controller.pause();
			controller.windowFocusChanged(false);
			controller.stop();
			glView.surfaceDestroyed(glView.getHolder());
		}
		catch (SecurityException e)
		{
			// the program ended itself
		}
	}

	/**
	 * The user returns to the program: it restarts, resumes, gets its surface and the window focus
	 * again.
	 */
	public void foreground()
	{
		if (hasEnded() || !background)
			return;
		background = false;
		try
		{
			// restart and resume bring the activity back from stopped; the surface and focus then
			// follow in the same order as launch.
			controller.restart();
			controller.resume();
			SurfaceHolder holder = glView.getHolder();
			glView.surfaceCreated(holder);
			glView.surfaceChanged(holder, PixelFormat.RGB_565, WIDTH, HEIGHT);
			controller.windowFocusChanged(true);
		}
		catch (SecurityException e)
		{
			// the program ended itself
		}
	}

	/** Whether the user has left the program. */
	public boolean inBackground()
	{
		return background;
	}

	public MainApplication getActivity()
	{
		return controller.get();
	}

	/** Whether the program ended its process (System.exit), e.g. after a crash. */
	public boolean hasEnded()
	{
		return exitGuard.exit != null;
	}

	/** Seconds since the launch on the device's clock. */
	public double getTime()
	{
		// Dividing by 1000.0 keeps fractions: 1500 ms reads as 1.5 s.
		return (SystemClock.uptimeMillis() - startTime) / 1000.0;
	}

	/**
	 * Lets the given time pass, frame by frame: the device's clock advances and the main looper
	 * runs what the program posted to it, while the render and director threads run on their own.
	 */
	public void pass(double seconds)
	{
		// Frames are rounded, with at least one: 0.05 s gives 3 frames (50 / 16 rounds to 3), 0.25
		// s gives 16, and 0 still passes one frame.
		long frames = Math.max(1, Math.round(seconds * 1000 / FRAME_MS));
		for (long i = 0; i < frames && !hasEnded(); i++)
		{
			// The real sleep gives the program's own threads, which run on wall time, time to keep
			// pace with the device clock, scaled by SPEED.
			sleep(FRAME_MS);
			try
			{
				// Each frame sends a copy of the reading, so listeners never share the tilt array.
				if (tilt != null)
					shadowOf((SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE)).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
							.setSensor(accelerometer).setValues(tilt.clone()).setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
				// Advances the looper's clock by exactly one frame and runs everything that falls
				// due in it.
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(FRAME_MS));
				// The OS destroys a finished activity of the program's own; the game is back.
				if (front != null && front.isFinishing())
				{
					// The result goes to the game in the same frame in which the own activity
					// finished.
					front.destroy();
					// A negative request code means no result was asked for, so onActivityResult
					// is not called.
					if (front.requestCode >= 0)
						shadowOf(getActivity()).callOnActivityResult(front.requestCode, shadowOf(front.get()).getResultCode(), shadowOf(front.get()).getResultIntent());
					front = null;
					// The game was sent to the background when the own activity came in front, so
					// it returns now.
					foreground();
				}
				// The OS destroys a finished activity.
				if (getActivity().isFinishing() && !destroyed)
				{
					// isFinishing stays true afterwards, so destroyed keeps the destroy from
					// running on later frames.
					destroyed = true;
					// An activity already paused and stopped by background() is only destroyed.
					if (!background)
						controller.pause().stop();
					controller.destroy();
				}
			}
			catch (SecurityException e)
			{
				// the program ended itself
			}
		}
	}

	/**
	 * Runs the given code on the program's director thread, between its frames, and returns its
	 * answer; the main looper keeps running meanwhile. Null once the program has ended.
	 */
	public <T> T onDirector(Callable<T> callable) throws Exception
	{
		// Each get below waits 1 ms, so between attempts the loop can idle the main looper, repost
		// the task and check both the exit and the deadline.
		FutureTask<T> task = new FutureTask<T>(callable);
		Director.runOnMainThread(task);
		long deadline = System.currentTimeMillis() + ANSWER_TIMEOUT_MS;
		int waits = 0;
		while (true)
		{
			try
			{
				return task.get(1, TimeUnit.MILLISECONDS);
			}
			catch (ExecutionException e)
			{
				// The callable's own exception is rethrown unwrapped, so callers see it as if it
				// were thrown directly.
				throw (Exception) e.getCause();
			}
			catch (TimeoutException e)
			{
				// An ended program's director will never run the task, so null is answered instead
				// of waiting for the deadline.
				if (hasEnded())
					return null;
				// A modal loop (a tutorial, a dialog) that starts meanwhile sets the queue holding the
				// task aside until it ends; posted again, the task (run once at most) reaches that loop.
				if (++waits % 100 == 0)
					Director.runOnMainThread(task);
				// The 20 s deadline is wall time, independent of the device clock; the error
				// carries both threads' stacks.
				if (System.currentTimeMillis() > deadline)
					throw new IllegalStateException("The director thread does not answer.\nDirector Thread:" + threadStack("Director Thread")
							+ "\nRender Thread:" + threadStack("Render Thread"));
				try
				{
					shadowOf(Looper.getMainLooper()).idle();
				}
				catch (SecurityException exit)
				{
					// the program ended itself
				}
			}
		}
	}

	/** A finger down and up again at the given point of the screen. */
	public void tap(float x, float y)
	{
		// Both events share the down time, as one gesture's events must; the 0.05 s between them
		// lets about three frames run.
		long down = SystemClock.uptimeMillis();
		touch(down, MotionEvent.ACTION_DOWN, x, y);
		pass(0.05);
		touch(down, MotionEvent.ACTION_UP, x, y);
	}

	/** A touch event, dispatched through the window to the view under the finger. */
	private void touch(long down, int action, float x, float y)
	{
		MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
		// The source is set to touchscreen so the event is handled as a finger.
		event.setSource(InputDevice.SOURCE_TOUCHSCREEN);
		// Dispatched through the activity, so it takes the window's route to the view under the
		// point.
		getActivity().dispatchTouchEvent(event);
	}

	/**
	 * A finger down at the first point, moved to the second in steps of one frame over the given
	 * time, and up there.
	 */
	public void swipe(float x1, float y1, float x2, float y2, double seconds)
	{
		long down = SystemClock.uptimeMillis();
		touch(down, MotionEvent.ACTION_DOWN, x1, y1);
		// Rounded as in pass: 0.5 s gives 31 moves, and the last one, at i equal to steps, lands
		// exactly on the end point.
		long steps = Math.max(1, Math.round(seconds * 1000 / FRAME_MS));
		for (long i = 1; i <= steps; i++)
		{
			pass(FRAME_MS / 1000.0);
			float f = (float) i / steps;
			touch(down, MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * f, y1 + (y2 - y1) * f);
		}
		touch(down, MotionEvent.ACTION_UP, x2, y2);
	}

	/**
	 * Taps the text of a visible label (its centre), or a button or list item of a dialog shown;
	 * an exact match first, else the frontmost label whose text holds the given text. "#ID" taps
	 * the centre of the visible view with that identifier. Else a link of a web page shown; in
	 * an activity of the program's own in front, its views (see {@link OwnActivity#tap}).
	 * 
	 * @return what was tapped, or null if no such text is on the screen
	 */
	public String tapText(String text) throws Exception
	{
		// Dialogs are searched first, and their buttons match only exactly.
		for (Dialog dialog : getDialogs())
		{
			if (dialog instanceof AlertDialog)
			{
				AlertDialog alert = (AlertDialog) dialog;
				for (int which : new int[] { DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL })
				{
					Button button = alert.getButton(which);
					if (button != null && button.isShown() && matches(button.getText(), text, true))
					{
						button.performClick();
						return "dialog button \"" + button.getText() + "\"";
					}
				}
				ListView list = alert.getListView();
				if (list != null)
				{
					ListAdapter items = list.getAdapter();
					// List items match by their string value, exactly.
					for (int i = 0; i < items.getCount(); i++)
					{
						if (matches(String.valueOf(items.getItem(i)), text, true))
						{
							list.performItemClick(list, i, items.getItemId(i));
							return "dialog item \"" + items.getItem(i) + "\"";
						}
					}
				}
			}
		}
		// An own activity in front covers the game, so only its views are searched.
		if (front != null)
			return front.tap(text);
		// While Director reports this, the game's views are not searched and no web link is tried.
		if (Director.pausedBecauseStopWasCalled())
			return null;
		final List<View> views = new ArrayList<View>();
		final List<Rect> frames = new ArrayList<Rect>();
		// The tree is walked on the director thread; views and frames fill in parallel, each
		// parent before its subviews.
		float[] centre = onDirector(() ->
		{
			collectViews(Director.getKeyWindow(), Director.getKeyWindow(), views, frames);
			for (boolean exact : new boolean[] { true, false })
			{
				// The walk runs from the end, so a later sibling or a child beats an earlier view
				// with the same text.
				for (int i = views.size() - 1; i >= 0; i--)
				{
					if (matches(views.get(i), text, exact))
					{
						Rect frame = frames.get(i);
						// Director's touch offset turns a window frame into the point a touch must
						// hit: a 100,200 80x40 frame with zero offsets is tapped at 140,220.
						return new float[] { frame.x + frame.width / 2 - Director.touchOffsetX(), frame.y + frame.height / 2 - Director.touchOffsetY() };
					}
				}
			}
			return null;
		});
		// When no game view matched, a web link under the decor view is tried; that too may answer
		// null.
		if (centre == null)
			return HostWebView.follow(getActivity().getWindow().getDecorView(), text);
		tap(centre[0], centre[1]);
		// Returned as whole numbers, for example "640,360".
		return String.format(Locale.ROOT, "%.0f,%.0f", centre[0], centre[1]);
	}

	/**
	 * A key pressed and released, e.g. BACK, ENTER, DPAD_UP (the name of a KeyEvent.KEYCODE_
	 * constant). It goes to a dialog shown, else to an activity of the program's own in front, else
	 * to a text field that has the focus, else to the program's view.
	 */
	public void key(String name)
	{
		// Accepts "back", "BACK" or "KEYCODE_BACK"; a name without the prefix is upper-cased
		// before the prefix is added.
		int code = KeyEvent.keyCodeFromString(name.startsWith("KEYCODE_") ? name : "KEYCODE_" + name.toUpperCase(Locale.ROOT));
		if (code == KeyEvent.KEYCODE_UNKNOWN)
			throw new IllegalArgumentException("No such key: " + name);
		long down = SystemClock.uptimeMillis();
		KeyEvent press = new KeyEvent(down, down, KeyEvent.ACTION_DOWN, code, 0);
		// In event time, the release comes one frame after the press.
		KeyEvent release = new KeyEvent(down, down + FRAME_MS, KeyEvent.ACTION_UP, code, 0);
		List<Dialog> dialogs = getDialogs();
		if (!dialogs.isEmpty())
		{
			// Only the topmost dialog receives the key.
			Dialog top = dialogs.get(dialogs.size() - 1);
			top.dispatchKeyEvent(press);
			top.dispatchKeyEvent(release);
			return;
		}
		if (front != null)
		{
			front.key(press, release);
			return;
		}
		// A focused native text field gets the key through the activity, so its own key handling
		// runs.
		if (getActivity().getWindow().getDecorView().findFocus() instanceof EditText)
		{
			getActivity().dispatchKeyEvent(press);
			getActivity().dispatchKeyEvent(release);
			return;
		}
		// Otherwise the key goes straight to GLView, with 0.05 s, about three frames, between
		// press and release.
		glView.onKeyDown(code, press);
		pass(0.05);
		glView.onKeyUp(code, release);
	}

	/**
	 * Types the text into the text field that has the focus (of a dialog shown, else of the
	 * activity).
	 * 
	 * @return false if no text field has the focus
	 */
	public boolean type(String text)
	{
		android.view.View focus = null;
		List<Dialog> dialogs = getDialogs();
		if (!dialogs.isEmpty())
			focus = dialogs.get(dialogs.size() - 1).getCurrentFocus();
		// With no focus in a dialog, the own activity in front is asked, else the game activity's
		// window.
		if (focus == null)
			focus = front != null ? front.focus() : getActivity().getWindow().getDecorView().findFocus();
		if (!(focus instanceof EditText))
			return false;
		EditText field = (EditText) focus;
		// Selection ends can run backwards or be -1 when unset; min and max clamped at 0 turn them
		// into a forward range. A selection of (5, 2) is replaced as 2..5, and an unset one
		// inserts at 0.
		int start = Math.max(0, Math.min(field.getSelectionStart(), field.getSelectionEnd()));
		int end = Math.max(0, Math.max(field.getSelectionStart(), field.getSelectionEnd()));
		field.getText().replace(start, end, text);
		return true;
	}

	/** Sets the accelerometer's reading (m/s^2 along the device's axes; 9.81 is 1 g). */
	public void tilt(float x, float y, float z)
	{
		// The reading stays until changed, and pass sends it on every frame from now on.
		tilt = new float[] { x, y, z };
	}

	/**
	 * The activity the program last started for a result finishes with the given result code
	 * (Activity.RESULT_OK, RESULT_CANCELED, ...) and data; the program's onActivityResult runs.
	 * 
	 * @return false if no activity waits to give a result
	 */
	public boolean result(int code, Intent data)
	{
		// Pending starts are collected first, so an activity started since the last describe can
		// receive this result.
		takeStarted();
		if (forResult == null || hasEnded())
			return false;
		shadowOf(getActivity()).callOnActivityResult(forResultCode, code, data);
		// Cleared, so one started activity receives at most one result.
		forResult = null;
		return true;
	}

	/** The OS hands the running program a link, as a tapped link does (a VIEW intent). */
	public void open(String url)
	{
		// Delivered to the running activity as a new intent, not as a fresh launch.
		controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE));
	}

	/** A push message arrives through the manifest's receiver. */
	public void push(String title, String body)
	{
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(getActivity().getPackageName());
		push.putExtra("title", title);
		push.putExtra("body", body);
		// sent by the services, which hold the permission that the receiver asks of its senders
		shadowOf(getActivity().getApplication()).grantPermissions("com.google.android.c2dm.permission.SEND");
		getActivity().sendBroadcast(push);
		// The short pass lets the receiver run before the caller checks what it did.
		pass(0.1);
	}

	/**
	 * The OS fires every alarm the program set.
	 * 
	 * @return how many alarms fired
	 */
	public int fire()
	{
		ShadowAlarmManager alarms = shadowOf((AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE));
		// The list is copied first, so alarms that fired ones schedule or cancel do not disturb
		// the loop.
		List<ShadowAlarmManager.ScheduledAlarm> set = new ArrayList<ShadowAlarmManager.ScheduledAlarm>(alarms.getScheduledAlarms());
		for (ShadowAlarmManager.ScheduledAlarm alarm : set)
			alarms.fireAlarm(alarm);
		pass(0.1);
		return set.size();
	}

	/** The notifications the program posted and the user has not seen listed yet: title, text. */
	public List<String> notifications()
	{
		List<String> posted = new ArrayList<String>();
		for (Notification notification : shadowOf((NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications())
		{
			// add answers true only the first time it sees a notification object, so each one is
			// listed once.
			if (notificationsShown.add(notification))
				posted.add("\"" + notification.extras.getCharSequence(Notification.EXTRA_TITLE) + "\" \"" + notification.extras.getCharSequence(Notification.EXTRA_TEXT) + "\"");
		}
		return posted;
	}

	/** The alarms the program set: "in N s" and the intent they send. */
	public List<String> alarms()
	{
		List<String> set = new ArrayList<String>();
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms())
		{
			boolean elapsed = alarm.type == AlarmManager.ELAPSED_REALTIME || alarm.type == AlarmManager.ELAPSED_REALTIME_WAKEUP;
			// Elapsed types count from boot, the others from the wall clock; an alarm 90400 ms
			// ahead reads "in 90 s".
			long in = alarm.triggerAtTime - (elapsed ? SystemClock.elapsedRealtime() : System.currentTimeMillis());
			set.add(String.format(Locale.ROOT, "in %d s %s", Math.round(in / 1000.0), describe(shadowOf(alarm.operation).getSavedIntent())));
		}
		return set;
	}

	/**
	 * What the game services' stand-in recorded: achievements (state, steps), best leaderboard
	 * scores, event totals.
	 */
	public List<String> services()
	{
		List<String> recorded = new ArrayList<String>();
		for (Achievement achievement : Games.Achievements.recorded())
			recorded.add("achievement " + achievement.getAchievementId() + (achievement.getState() == Achievement.STATE_UNLOCKED ? " unlocked" : " revealed")
					+ " steps " + achievement.getCurrentSteps());
		// The TreeMap sorts by id, so the list comes out in the same order on every run.
		for (Map.Entry<String, Long> score : new TreeMap<String, Long>(Games.Leaderboards.recorded()).entrySet())
			recorded.add("leaderboard " + score.getKey() + " best " + score.getValue());
		for (Map.Entry<String, Long> total : new TreeMap<String, Long>(Games.Events.recorded()).entrySet())
			recorded.add("event " + total.getKey() + " total " + total.getValue());
		return recorded;
	}

	/** The program's files folder: each file's path in it, size and CRC-32. */
	public List<String> files() throws Exception
	{
		// At most five attempts, with 0.1 s passed between them; the fifth failure is rethrown.
		for (int attempt = 1;; attempt++)
		{
			try
			{
				List<String> files = new ArrayList<String>();
				File folder = getActivity().getFilesDir();
				// Files are sorted by path, so their order is stable.
				for (File file : Files.walk(folder.toPath()).map(java.nio.file.Path::toFile).filter(File::isFile).sorted().toArray(File[]::new))
				{
					CRC32 crc = new CRC32();
					crc.update(Files.readAllBytes(file.toPath()));
					// Each line gives the path relative to the files folder, the length, and the
					// CRC as eight hex digits, such as "crc 0000abcd".
					files.add(String.format(Locale.ROOT, "%s %d bytes crc %08x", folder.toPath().relativize(file.toPath()), file.length(), crc.getValue()));
				}
				return files;
			}
			catch (java.io.UncheckedIOException | java.nio.file.NoSuchFileException e)
			{
				// a temporary file that the program's saving renamed meanwhile: listed again
				if (attempt == 5)
					throw e;
				pass(0.1);
			}
		}
	}

	/**
	 * Moves what the program started into {@link #started}; remembers one started for a result;
	 * starts what the OS would start of the program's own (see {@link OwnActivity}).
	 */
	private void takeStarted()
	{
		ShadowActivity activity = shadowOf(getActivity());
		// read from the activity's own instrumentation: Robolectric gives later tests of a class
		// another one
		ShadowInstrumentation instrumentation = Shadow.extract(ReflectionHelpers.getField(getActivity(), "mInstrumentation"));
		List<ShadowActivity.IntentForResult> logged = ReflectionHelpers.getField(instrumentation, "startedActivitiesForResults");
		List<ShadowActivity.IntentForResult> starts = new ArrayList<ShadowActivity.IntentForResult>(logged);
		// Cleared after copying, so each start is handled only once across calls.
		logged.clear();
		for (ShadowActivity.IntentForResult start : starts)
		{
			started.add(start.intent);
			// The OS hands the running game a link of its own (singleTask), starts another
			// activity of the program's manifest in front of it.
			ComponentName own = start.intent.resolveActivity(getActivity().getPackageManager());
			// A start that resolves to the game activity itself is delivered as a new intent, not
			// started as another copy.
			if (own != null && own.getClassName().equals(MainApplication.class.getName()))
				controller.newIntent(start.intent);
			else if (own != null && own.getPackageName().equals(getActivity().getPackageName()) && front == null && !background)
			{
				// Another activity of the program's package comes in front only if none is there
				// and the game is in the foreground; the game is sent to the background first.
				background();
				front = startOwn(own.getClassName(), start.intent, start.requestCode);
			}
			else if (start.requestCode >= 0)
			{
				// Any other start that asked for a result waits for result(); a later one replaces
				// an earlier one.
				forResult = start.intent;
				forResultCode = start.requestCode;
			}
		}
		// a store's purchase screen, started (and listed above) through the intent sender of its
		// buy intent for a result
		ShadowActivity.IntentSenderRequest sender = activity.getLastIntentSenderRequest();
		// Compared by identity, so the same last request is taken only once.
		if (sender != null && sender != senderListed)
		{
			senderListed = sender;
			// The pending intent behind the sender becomes the activity that awaits a result,
			// under the sender's request code.
			forResult = shadowOf(((RoboIntentSender) sender.intentSender).getPendingIntent()).getSavedIntent();
			forResultCode = sender.requestCode;
		}
		// the same starts, listed once above
		ReflectionHelpers.<List<Intent>>getField(instrumentation, "startedActivities").clear();
	}

	private static OwnActivity startOwn(String className, Intent intent, int requestCode)
	{
		try
		{
			return OwnActivity.start(className, intent, requestCode);
		}
		catch (ClassNotFoundException e)
		{
			// An activity the package names but that cannot be loaded fails the test here.
			throw new IllegalStateException(e);
		}
	}

	/** An intent with its action, data, type, component, categories and extras. */
	private static String describe(Intent intent)
	{
		// Only the parts that are set are appended, and categories and extra keys are sorted; for
		// example "{ act=android.intent.action.VIEW cat=[android.intent.category.BROWSABLE] }".
		StringBuilder out = new StringBuilder("{");
		if (intent.getAction() != null)
			out.append(" act=").append(intent.getAction());
		if (intent.getDataString() != null)
			out.append(" dat=").append(intent.getDataString());
		if (intent.getType() != null)
			out.append(" typ=").append(intent.getType());
		if (intent.getComponent() != null)
			out.append(" cmp=").append(intent.getComponent().flattenToShortString());
		if (intent.getCategories() != null)
			out.append(" cat=").append(new TreeSet<String>(intent.getCategories()));
		Bundle extras = intent.getExtras();
		if (extras != null)
		{
			for (String key : new TreeSet<String>(extras.keySet()))
			{
				Object value = extras.get(key);
				out.append(' ').append(key).append('=');
				// Nested intents are described recursively, and object arrays element by element.
				if (value instanceof Intent)
					out.append(describe((Intent) value));
				else if (value instanceof Object[])
					out.append(Arrays.toString((Object[]) value));
				else
					out.append(value);
			}
		}
		return out.append(" }").toString();
	}

	/** What the screen shows (as describe()), failing where the program has ended. */
	public String screen() throws Exception
	{
		String screen = describe();
		// The whole description becomes the failure message, so a failing test shows the last
		// screen.
		if (hasEnded())
			throw new AssertionError(screen);
		return screen;
	}

	/** Taps the text (or "#id") shown, failing where none is, then lets the time pass. */
	public void tap(String text, double seconds) throws Exception
	{
		// The failure carries the current screen, to show what could have been tapped.
		if (tapText(text) == null)
			throw new AssertionError("no \"" + text + "\" on the screen\n" + describe());
		pass(seconds);
	}

	/**
	 * What the screen shows: the scene stack, the visible views of the window (class, identifier,
	 * frame x,y,w,h on the screen, a label's text), the dialogs shown, and the errors the program
	 * logged since the last call.
	 */
	public String describe() throws Exception
	{
		StringBuilder out = new StringBuilder();
		out.append(String.format(Locale.ROOT, "--- screen at %.1f s\n", getTime()));
		// Pending starts are gathered first, so an own activity that has just come in front is the
		// one described.
		if (!hasEnded())
			takeStarted();
		if (front != null)
			out.append(front.describe());
		else if (background)
			out.append("(in the background)\n");
		else if (Director.pausedBecauseStopWasCalled())
			out.append("(the game's director is stopped)\n");
		else if (!hasEnded() && glView != null)
		{
			// Built on the director thread; it is null if the program ended meanwhile, and then
			// only the later parts are appended.
			String views = onDirector(() ->
			{
				StringBuilder tree = new StringBuilder("scenes:");
				for (Scene scene : Director.getSceneStack())
					tree.append(' ').append(className(scene));
				tree.append('\n');
				Window window = Director.getKeyWindow();
				for (View view : subviews(window))
					describe(view, window, 1, tree);
				return tree.toString();
			});
			if (views != null)
				out.append(views);
		}
		for (Dialog dialog : getDialogs())
			describe(dialog, out);
		if (!hasEnded())
		{
			if (background && front == null)
			{
				// Alarms are listed only while the game itself has been left.
				for (String alarm : alarms())
					out.append("alarm: ").append(alarm).append('\n');
			}
			for (String notification : notifications())
				out.append("notification: ").append(notification).append('\n');
		}
		for (Intent intent : started)
			out.append("started: ").append(describe(intent)).append('\n');
		// Started intents are reported once and then forgotten.
		started.clear();
		List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
		int shown = 0;
		for (int i = logsShown; i < logs.size(); i++)
		{
			ShadowLog.LogItem item = logs.get(i);
			// At most 60 error messages are printed, yet shown keeps counting, so with 65 errors
			// the last line reads "(5 more)".
			if (item.type >= Log.ERROR && shown++ < 60)
			{
				out.append("error: ").append(item.msg).append('\n');
				if (item.throwable != null)
					out.append("error: ").append(item.throwable).append('\n');
			}
		}
		if (shown > 60)
			out.append("error: (").append(shown - 60).append(" more)\n");
		// Remembered, so the next call starts after these entries.
		logsShown = logs.size();
		if (hasEnded())
			out.append("program ended: ").append(exitGuard.exit).append('\n');
		return out.toString();
	}

	private static void describe(View view, Window window, int depth, StringBuilder out)
	{
		// A view is hidden when invisible or fully transparent; hidden views and their whole
		// subtrees are skipped unless the host.hidden property is true.
		boolean hidden = !view.isVisible() || view.getOpacity() <= 0;
		if (hidden && !Boolean.getBoolean("host.hidden"))
			return;
		for (int i = 0; i < depth; i++)
			out.append("  ");
		out.append(className(view));
		if (view.getID() != null)
			out.append(" #").append(view.getID());
		if (view instanceof Label)
			out.append(" \"").append(((Label) view).getText()).append('"');
		if (view instanceof Control && ((Control) view).getSelected())
			out.append(" (selected)");
		if (view instanceof NativeViewWrapper && ((NativeViewWrapper) view).getNativeView() instanceof TextView)
		{
			TextView field = (TextView) ((NativeViewWrapper) view).getNativeView();
			// A wrapped native text field shows its text and whether it has the focus.
			out.append(" \"").append(field.getText()).append('"').append(field.isFocused() ? " (focused)" : "");
		}
		boolean page = view instanceof NativeViewWrapper && ((NativeViewWrapper) view).getNativeView() instanceof WebView;
		Rect frame = screenFrame(view, window);
		if (frame != null)
			out.append(String.format(Locale.ROOT, " %.0f,%.0f %.0fx%.0f", frame.x, frame.y, frame.width, frame.height));
		// With host.hidden set, the reason is shown, and being invisible wins over being
		// transparent.
		if (hidden)
			out.append(view.isVisible() ? " (transparent)" : " (hidden)");
		out.append('\n');
		// A wrapped web view's page and links are indented one level under it.
		if (page)
			HostWebView.describe((WebView) ((NativeViewWrapper) view).getNativeView(), depth + 1, out);
		for (View subview : subviews(view))
			describe(subview, window, depth + 1, out);
	}

	private static void describe(Dialog dialog, StringBuilder out)
	{
		out.append("dialog ").append(className(dialog));
		if (dialog instanceof AlertDialog)
		{
			AlertDialog alert = (AlertDialog) dialog;
			CharSequence title = shadowOf(alert).getTitle();
			CharSequence message = shadowOf(alert).getMessage();
			if (title != null && title.length() > 0)
				out.append(" title \"").append(title).append('"');
			if (message != null && message.length() > 0)
				out.append(" message \"").append(message).append('"');
			for (int which : new int[] { DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL })
			{
				Button button = alert.getButton(which);
				if (button != null && button.isShown())
					out.append(" button \"").append(button.getText()).append('"');
			}
			ListView list = alert.getListView();
			// A list without an adapter shows no items.
			if (list != null && list.getAdapter() != null)
			{
				for (int i = 0; i < list.getAdapter().getCount(); i++)
					out.append(" item \"").append(list.getAdapter().getItem(i)).append('"');
			}
		}
		out.append('\n');
	}

	private static void collectViews(View view, Window window, List<View> views, List<Rect> frames)
	{
		// Unlike describe, this never collects hidden views, whatever host.hidden says, so taps
		// aim only at views that can be seen.
		if (!view.isVisible() || view.getOpacity() <= 0)
			return;
		Rect frame = screenFrame(view, window);
		// A null frame keeps the view out of the candidates, while its subviews are still visited.
		if (frame != null)
		{
			views.add(view);
			frames.add(frame);
		}
		for (View subview : subviews(view))
			collectViews(subview, window, views, frames);
	}

	/** A label showing the text, or with "#ID" a view with that identifier. */
	private static boolean matches(View view, String wanted, boolean exact)
	{
		// An "#ID" is compared exactly and case-sensitively with any view's identifier; plain text
		// matches only labels.
		if (wanted.startsWith("#"))
			return wanted.substring(1).equals(view.getID());
		return view instanceof Label && matches(((Label) view).getText(), wanted, exact);
	}

	/** A copy of the subviews, taken without the list's iteration bookkeeping. */
	private static View[] subviews(View view)
	{
		return view.getSubviews().toArray(new View[0]);
	}

	/** The view's frame in the window's coordinates, which are the screen's. */
	private static Rect screenFrame(View view, Window window)
	{
		// The window is its own frame at the origin; any other view's bounds are converted into
		// the window.
		if (view == window)
			return new Rect(0, 0, window.getWidth(), window.getHeight());
		return View.convertRect(new Rect(0, 0, view.getWidth(), view.getHeight()), view, window, new Rect());
	}

	private static boolean matches(CharSequence shown, String wanted, boolean exact)
	{
		if (shown == null)
			return false;
		String shownText = shown.toString().replaceAll("\\s+", " ").trim().toLowerCase(Locale.ROOT);
		String wantedText = wanted.replaceAll("\\s+", " ").trim().toLowerCase(Locale.ROOT);
		return exact ? shownText.equals(wantedText) : !wantedText.isEmpty() && shownText.contains(wantedText);
	}

	private static String className(Object object)
	{
		Class<?> type = object.getClass();
		// Anonymous classes have empty simple names, so the walk climbs to the first named
		// superclass; an anonymous Scene subclass Foo$1 prints as "Scene(Foo$1)", a named class
		// just as "Label".
		while (type.getSimpleName().isEmpty())
			type = type.getSuperclass();
		return type == object.getClass() ? type.getSimpleName() : type.getSimpleName() + "(" + object.getClass().getName().replaceAll(".*\\.", "") + ")";
	}

	/** The dialogs shown, the last one on top. */
	private static List<Dialog> getDialogs()
	{
		List<Dialog> shown = new ArrayList<Dialog>();
		for (Dialog dialog : ShadowDialog.getShownDialogs())
		{
			// Dialogs dismissed since being shown are dropped by the isShowing check.
			if (dialog.isShowing())
				shown.add(dialog);
		}
		return shown;
	}

	private static String threadStack(String name)
	{
		StringBuilder out = new StringBuilder();
		for (Thread thread : Thread.getAllStackTraces().keySet())
		{
			if (thread.getName().equals(name))
			{
				// The thread state, then each stack frame on its own line; empty if no thread has
				// that name.
				out.append(" ").append(thread.getState());
				for (StackTraceElement element : thread.getStackTrace())
					out.append("\n\tat ").append(element);
			}
		}
		return out.toString();
	}

	/** Sleeps the real time of so many milliseconds of the device's clock. */
	private static void sleep(long millis)
	{
		try
		{
			// Real time is device time divided by SPEED: with host.speed=4 a 16 ms frame sleeps 4
			// ms. The nanosecond split keeps fractions, so 16 ms at speed 3 sleeps 5 ms plus
			// 333333 ns.
			long nanos = Math.round(millis * 1e6 / SPEED);
			Thread.sleep(nanos / 1000000, (int) (nanos % 1000000));
		}
		catch (InterruptedException e)
		{
			// The interrupt flag is restored so that callers can still see it.
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Stands for the end of the program's process: a System.exit the program calls (after a crash,
	 * or when it quits) is recorded and thrown back as a SecurityException instead of ending the
	 * JVM that hosts it. It stays installed (the program's threads live on); only the JVM's own
	 * "main" thread, which ends the test run, may exit.
	 */
	private static class ExitGuard extends SecurityManager
	{
		/**
		 * One guard per JVM, reused by later tests, since it stays installed once set.
		 */
		private static ExitGuard installed;
		/**
		 * volatile because checkExit runs on the program's threads, while the test thread reads
		 * the value through hasEnded.
		 */
		volatile String exit;

		static synchronized ExitGuard install()
		{
			if (installed == null)
			{
				installed = new ExitGuard();
				try
				{
					System.setSecurityManager(installed);
				}
				catch (UnsupportedOperationException e)
				{
					// a JVM without security managers: an exit of the program ends the run
				}
			}
			// Reset for each new HostedProgram, so an earlier test's exit does not mark this one
			// as ended.
			installed.exit = null;
			return installed;
		}

		@Override
		public void checkExit(int status)
		{
			// An exit from the thread named "main" goes through; an exit from any other thread is
			// recorded and turned into the exception that the host's steps catch.
			if (!Thread.currentThread().getName().equals("main"))
			{
				exit = "System.exit(" + status + ") on thread \"" + Thread.currentThread().getName() + "\"";
				throw new SecurityException(exit);
			}
		}

		/**
		 * Every other permission check passes, so the guard restricts only exit.
		 */
		@Override
		public void checkPermission(Permission permission)
		{
		}

		@Override
		public void checkPermission(Permission permission, Object context)
		{
		}
	}
}
