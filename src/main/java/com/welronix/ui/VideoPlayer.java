/*
 * Plays one video resource full screen as the application's content view on the UI thread, then
 * runs a callback when playback ends, is canceled or cannot start. playVideo resolves the file,
 * feeds it to a MediaPlayer and installs a SurfaceView whose creation triggers prepare and start,
 * sizing that view with getSurfaceLayoutParameters. playbackFinished restores the display, queues
 * the callback on the main thread and releases the player held in the static livePlayer. Only one
 * player is tracked, so a second playVideo overwrites the reference to the first.
 */
package com.welronix.ui;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.welronix.system.ConcreteApplication;
import com.welronix.system.ResourceLoader;
import com.welronix.util.Log;

import java.io.IOException;

public class VideoPlayer {
	
	private static MediaPlayer livePlayer;
	
	public enum FitType {
		DISPLAY_NATIVE_SIZE, SCALE_TO_FIT, SCALE_TO_FILL, STRETCH_TO_FIT
	}
	
	public static void playVideo(final String videoName, final FitType howToFit, final boolean cancelable, final Runnable runWhenDone) {
		if (Build.DEVICE.equals("SPH-M900")) { // video playback is skipped on this device
			if (runWhenDone != null)
				Director.runOnMainThread(runWhenDone);
			return;
		}
		final ConcreteApplication context = ConcreteApplication.getConcreteApplication();
		
		context.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				String filename = ResourceLoader.getInstance().fileNameForResourceNamed(videoName);
				
				if (filename == null) {
					Log.tagW("VideoPlayer", "Couldn't find file \"%s\" (\"%s\")", videoName, filename);
					
					if (runWhenDone != null)
						Director.runOnMainThread(runWhenDone);
					return;
				}
				
				final MediaPlayer player = new MediaPlayer();
				
				// Only assets and expansion resources can be played. Any other source, or an error
				// while opening or setting it, releases the player and still schedules runWhenDone
				// so the caller continues.
				AssetFileDescriptor assetFD = null;
				try {
					if (ResourceLoader.getInstance().isAsset(videoName)) {
						assetFD = context.getAssets().openFd(filename);
					} else if (ResourceLoader.getInstance().isExpansionResource(videoName)) {
						assetFD = ResourceLoader.getInstance().getLocalExpansionFile(filename);
					} else {
						player.release();
						if (runWhenDone != null)
							Director.runOnMainThread(runWhenDone);
						return;						
					}
					
					player.setDataSource(assetFD.getFileDescriptor(), assetFD.getStartOffset(), assetFD.getLength());
				} catch (Exception e) {
					player.release();
					e.printStackTrace();
					if (runWhenDone != null)
						Director.runOnMainThread(runWhenDone);
					return;
				} finally {
					if (assetFD != null) {
						try {
							assetFD.close();
						} catch (IOException ioe) {
							ioe.printStackTrace();
						}
					}
				}
				
				// Covers the screen and swallows input. When cancelable, a touch, a trackball
				// press or any key except back ends playback; back is passed on unhandled.
				class StaticMovieSurfaceView extends SurfaceView {

					public boolean canceled;
					
					public StaticMovieSurfaceView(Context context) {
						super(context);
					}

					@Override
					public boolean onTouchEvent(MotionEvent event) {
						if (cancelable)
							cancel();
						return true;
					}

					@Override
					public boolean onKeyDown(int keyCode, KeyEvent event) {
						if (keyCode == KeyEvent.KEYCODE_BACK)
							return false;
						
						if (cancelable)
							cancel();
						return true;
					}

					@Override
					public boolean onTrackballEvent(MotionEvent event) {
						if (cancelable && event.getAction() == MotionEvent.ACTION_DOWN)
							cancel();
						return true;
					}

					/**
					 * The canceled flag keeps playbackFinished from running twice; the completion
					 * listener and surfaceCreated check it as well.
					 */
					private void cancel() {
						if (!canceled) {
							canceled = true;
							playbackFinished(runWhenDone);
						}
					}
				}
				final StaticMovieSurfaceView view = new StaticMovieSurfaceView(ConcreteApplication.getConcreteApplication().getApplicationContext());
				
				view.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
				
				player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					
					@Override
					public void onCompletion(MediaPlayer mp) {
						if (!view.canceled) {
							playbackFinished(runWhenDone);
						}
					}
				});
				
				livePlayer = player;
				
				view.getHolder().addCallback(new SurfaceHolder.Callback() {
					
					@Override
					public void surfaceDestroyed(SurfaceHolder holder) {
					}
					
					// prepare runs only once the surface exists and the display is attached. After
					// prepare the video size is known, so the layout is recomputed before start. A
					// failure ends playback on the UI thread.
					@Override
					public void surfaceCreated(SurfaceHolder holder) {
						if (!view.canceled) {
							try {
								player.setDisplay(view.getHolder());
								player.prepare();
								view.setLayoutParams(getSurfaceLayoutParameters(howToFit, (int)Director.screenSize.width, (int)Director.screenSize.height, player.getVideoWidth(), player.getVideoHeight()));
							} catch (Exception e) {
								e.printStackTrace();
								Director.runOnUiThread(new Runnable() {
									
									@Override
									public void run() {
										playbackFinished(runWhenDone);
									}
								}, 0);
								return;
							}
							
							player.start();
						}
					}
					
					@Override
					public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
					}
				});
				
				// Video size is asked for before prepare, so it may be 0, and
				// getSurfaceLayoutParameters then uses the view size until the
				// layout is set again after prepare.
				FrameLayout.LayoutParams params = getSurfaceLayoutParameters(howToFit, (int)Director.screenSize.width, (int)Director.screenSize.height, player.getVideoWidth(), player.getVideoHeight());
				ConcreteApplication.getConcreteApplication().setContentView(view, params);
				
				view.setFocusable(true);
				view.setFocusableInTouchMode(true);
				view.requestFocus();
			}
		});
	}

	/**
	 * Chooses the surface size. A zero view size gives full screen at the top left, and a zero
	 * movie dimension is replaced by the view's. Example with a 1280 by 720 view and a 640 by 480
	 * movie: the scales are 2 and 1.5. SCALE_TO_FIT uses 1.5 for 960 by 720, SCALE_TO_FILL uses 2
	 * for 1280 by 960, STRETCH_TO_FIT gives 1280 by 720, and DISPLAY_NATIVE_SIZE keeps 640 by 480.
	 * Adding 0.5 rounds to the nearest pixel.
	 */
	private static FrameLayout.LayoutParams getSurfaceLayoutParameters(FitType howToFit, int viewWidth, int viewHeight, int movieWidth, int movieHeight) {
		if (viewWidth == 0 || viewHeight == 0)
			return new FrameLayout.LayoutParams((int)(Director.screenSize.width), (int)(Director.screenSize.height), Gravity.TOP | Gravity.LEFT);		
		
		int dispWidth = movieWidth;
		int dispHeight = movieHeight;
		if (dispWidth == 0)
			dispWidth = viewWidth;
		if (dispHeight == 0)
			dispHeight = viewHeight;
		float scaleX = 1;
		float scaleY = 1;
		switch (howToFit) {
		case DISPLAY_NATIVE_SIZE:
			// already correct
			break;
		case SCALE_TO_FIT:
		case SCALE_TO_FILL:
		case STRETCH_TO_FIT:
			scaleX = (float) viewWidth / (float) dispWidth;
			scaleY = (float) viewHeight / (float) dispHeight;
			switch (howToFit) {
			case SCALE_TO_FILL:
				if (scaleX < scaleY)
					scaleX = scaleY;
				else
					scaleY = scaleX;
				break;
			case SCALE_TO_FIT:
				if (scaleX > scaleY)
					scaleX = scaleY;
				else
					scaleY = scaleX;
				break;
			case STRETCH_TO_FIT:
				// all set already
				break;
			}
			break;
		}

		return new FrameLayout.LayoutParams((int)(dispWidth * scaleX + .5f), (int)(dispHeight * scaleY + .5f), Gravity.CENTER);
	}
	
	/**
	 * Releases whichever player livePlayer holds and clears it, so a later call finds nothing left
	 * to release.
	 */
	private static void playbackFinished(Runnable runWhenDone) {
		Director.restoreDisplay();
		
		if (runWhenDone != null)
			Director.runOnMainThread(runWhenDone);
		
		if (livePlayer != null)
			livePlayer.release();
		
		livePlayer = null;
	}
}
