/*
 * Plays an ad video from a URL on a SurfaceView inside a FrameLayout and reports a touch, a
 * back-key cancel or the end of playback to a Delegate. The constructor opens the URL as a local
 * file descriptor if it can, or else as a Uri, and sets up the MediaPlayer. play() then attaches
 * the view; surfaceCreated prepares the player, and the video-size callback lays out the surface
 * and starts playback. stop() runs on the UI thread: it restores the container, removes the view,
 * releases the player and closes the file. The view's canceled flag is shared state that blocks
 * repeated click and cancel reports and also blocks completion handling.
 */
package com.welronix.sauron.concreteads;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

import com.welronix.system.ConcreteApplication;
import com.welronix.ui.Director;
import com.welronix.util.Size;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URL;

public class AdVideoPlayer {
	/**
	 * videoDidFinish is also sent when the player could not be created or prepared, so a delegate
	 * always gets a terminal callback in those cases.
	 */
	public interface Delegate {
		void videoWasClicked(AdVideoPlayer player);
		void videoWasCanceled(AdVideoPlayer player);
		void videoDidFinish(AdVideoPlayer player);
	}
	
	private class MySurfaceCallbacks implements SurfaceHolder.Callback {
		/**
		 * Guards against preparing twice if the surface is destroyed and created again.
		 */
		private boolean prepared;
		
		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			System.out.println("Video Surface: surfaceDestroyed");
		}

		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			System.out.println("Video Surface: surfaceCreated");
			// Once the user has clicked or canceled, the delegate has already been told, so the
			// player is not prepared.
			if(!view.canceled && !prepared) {
				prepared = true;
				player.setDisplay(view.getHolder());
				try {
					// Playback does not start here; it starts from the video-size listener set up
					// in the constructor.
					player.prepare();
				} catch (Exception e) {
					System.err.println("Prepare failed: "+e);
					e.printStackTrace();
					if(delegate != null) {
						Director.runOnBackgroundThread(new Runnable() {
							@Override
							public void run() {
								delegate.videoDidFinish(AdVideoPlayer.this);
							}
						});
					}
				}
			}
		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			System.out.println("Video Surface: surfaceChanged: format="+format+"; width="+width+"; height="+height);
			// The display is bound again on every surface change so the player keeps drawing to
			// the current holder.
			player.setDisplay(view.getHolder());
		}
		
	}
	
	private class MovieSurfaceView extends SurfaceView {
		/**
		 * Set by the first touch or back-key release. After that, further input is ignored and
		 * completion no longer reports to the delegate.
		 */
		public boolean canceled;
		
	    public MovieSurfaceView(Context context) {
	        super(context);
	        setFocusable(true);
	        setFocusableInTouchMode(true);
	    }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            clicked();
            return true;
        }

        /**
         * All key and trackball input is consumed so it never reaches views underneath; only the
         * back key's release acts.
         */
        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {
            return true;
        }
        
        @Override
        public boolean onKeyUp(int keyCode, KeyEvent event) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                cancel();
            }
            return true;
        }

        @Override
        public boolean onTrackballEvent(MotionEvent event) {
            return true;
        }
        
		private void clicked() {
			if(!canceled) {
				canceled = true;
				AdVideoPlayer.this.clicked();
			}
		}
		
		private void cancel() {
			if(!canceled) {
				canceled = true;
				AdVideoPlayer.this.canceled();
			}
		}
	}

	private boolean loop = false;
	private boolean playsVideosFullScreen = true;
	private Delegate delegate;
	private final MovieSurfaceView view;
	private MediaPlayer player;
	private FrameLayout parent;
	/**
	 * Kept open because the player reads through its descriptor; stop() closes it after releasing
	 * the player.
	 */
	private FileInputStream closeWhenDone;
	/**
	 * Zero means the video's own dimension is used for layout.
	 */
	private int requestedWidth, requestedHeight;
	
	public AdVideoPlayer(URL location) {
		Context context = ConcreteApplication.getConcreteApplication().getApplicationContext();
		view = new MovieSurfaceView(context);
		view.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		view.getHolder().addCallback(new MySurfaceCallbacks());
		FileDescriptor fd = null;
		
		try {
			// toURI or the file open throws for non-file URLs, which leaves fd null and selects
			// the Uri path below.
			File sourceFile = new File(location.toURI());
			closeWhenDone = new FileInputStream(sourceFile);
			fd = closeWhenDone.getFD();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Fall back to the URL itself when it can't be opened as a local file
		Uri uri;
		if(fd == null) uri = Uri.parse(location.toString());
		else uri = null;
		
		player = new MediaPlayer();
		
		try { 
			if(fd != null) player.setDataSource(fd);
			else player.setDataSource(context, uri);
		} catch (Exception e) {
			System.err.println("Failed to create player: "+e);
			e.printStackTrace();
			// With a null player, play() reports videoDidFinish at once instead of showing
			// anything.
			player = null;
		}
		
        if(player != null) {
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					if(!view.canceled) playbackFinished();
				}
			});
			
			player.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
				@Override
				public void onVideoSizeChanged(MediaPlayer mp, final int width, final int height) {
					ConcreteApplication.getConcreteApplication().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// parent comes from play(). The surface is refitted now that the real
							// video size is known, and start follows, so each size change calls
							// start again.
							parent.updateViewLayout(view, getSurfaceLayoutParameters());
							parent.requestLayout();
							player.start();
						}
					});
				}
			});
		}
	}
	
	private void playbackFinished() {
		stop();
		if(delegate != null) {
			delegate.videoDidFinish(this);
		}
	}
	
	private void clicked() {
		if(delegate != null) {
			delegate.videoWasClicked(this);
		}
	}
	
	private void canceled() {
		if(delegate != null) {
			delegate.videoWasCanceled(this);
		}
	}

	public boolean getLoop() { return loop; }
	public void setLoop(boolean loop) { this.loop = loop; }

	public Delegate getDelegate() { return delegate; }
	public void setDelegate(Delegate delegate) { this.delegate = delegate; }

	public boolean getPlaysVideosFullScreen() { return playsVideosFullScreen; }
	public void setPlaysVideosFullScreen(boolean playsVideosFullScreen) { this.playsVideosFullScreen = playsVideosFullScreen; }
	
	public Size getNaturalSize() {
		return new Size(player.getVideoWidth(), player.getVideoHeight());
	}
	
	public void setSize(Size size) {
		// Fractions are truncated; for example, 320.7 becomes 320.
		requestedWidth = (int) size.width;
		requestedHeight = (int) size.height;
	}
	
	/**
	 * A null container does nothing at all, and the delegate is not notified.
	 */
	public void play(final FrameLayout container) {
		if(container != null) {
			if(player == null) {
				if(delegate != null) delegate.videoDidFinish(this);
			}
			else {
				parent = container;
				player.setLooping(loop);
				if(playsVideosFullScreen) {
					// Full-screen mode hides every other child of the container. stop() makes
					// them all visible again, whatever their visibility was before.
					int n = parent.getChildCount();
					for(int i=0; i<n; i++) {
						if(parent.getChildAt(i) != view) parent.getChildAt(i).setVisibility(View.GONE);
					}
				}
				
				// The view is added only once, so calling play again does not add a second
				// surface.
				if(view.getParent() == null) {
					container.addView(view, getSurfaceLayoutParameters());
					if(playsVideosFullScreen) view.requestFocus();
				}
			}
		}
	}
	
	// Fits the video into the parent keeping its aspect ratio, centered
	private FrameLayout.LayoutParams getSurfaceLayoutParameters() {
		int containerWidth = parent.getWidth();
		int containerHeight = parent.getHeight();
		int videoWidth = requestedWidth == 0 ? player.getVideoWidth() : requestedWidth;
		int videoHeight = requestedHeight == 0 ? player.getVideoHeight() : requestedHeight;
		// A dimension that is still unknown falls back to the container's, which gives a scale of
		// 1 on that axis.
		if(videoWidth == 0) videoWidth = containerWidth;
		if(videoHeight == 0) videoHeight = containerHeight;
		
		// Example: a 1080x1920 container and a 1920x1080 video give scale min(0.5625, 1.777) =
		// 0.5625. That yields 1080x608 (607.5 rounded), a left margin of 0 and a top margin of
		// (1920-608)/2 = 656.
		float scale = Math.min(containerWidth/(float) videoWidth, containerHeight/(float)videoHeight);
		
		int actualWidth = (int) (videoWidth * scale + 0.5f);
		int actualHeight = (int) (videoHeight * scale + 0.5f);
		FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(actualWidth, actualHeight, Gravity.LEFT|Gravity.TOP);
		layout.leftMargin = (int) ((containerWidth - actualWidth) / 2 + 0.5f);
		layout.topMargin = (int) ((containerHeight - actualHeight) / 2 + 0.5f);
		return layout;
	}
	
	/**
	 * Called by the completion handler and by outside callers. Work is posted to the UI thread,
	 * and because player is nulled afterwards, a later stop does nothing.
	 */
	public void stop() {
		ConcreteApplication.getConcreteApplication().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(player != null) {
					player.stop();
					// Views are restored and resources freed only when play() has set a parent.
					if(parent != null) {
						if(playsVideosFullScreen) {
							int n = parent.getChildCount();
							for(int i=0; i<n; i++) {
								parent.getChildAt(i).setVisibility(View.VISIBLE);
							}
						}
						parent.removeView(view);
						player.release();
						try {
							if(closeWhenDone != null) closeWhenDone.close();
						} catch(IOException e) {
						}
						closeWhenDone = null;
						player = null;
					}
				}
			}
			});
	}
	
}
