/*
 * Renders the current screen into an off-screen buffer scaled to 640 pixels wide and hands the
 * result to a callback as a Bitmap. When packed depth-stencil buffers are supported,
 * takeScreenshot prepares the key window and requests a buffer update on the second renderer pass,
 * and renderBuffer then does the capture. Otherwise it falls back to a lazy whole-screen capture.
 */
package com.welronix.pbachallenge.userdata;

import android.graphics.Bitmap;

import com.welronix.ui.Director;
import com.welronix.ui.Image;
import com.welronix.ui.view.BufferedView;
import com.welronix.ui.view.ImageView;

public class SnapshotBufferedView extends BufferedView {
	
	private Director.BitmapCallback callbackAfterRender;
	ImageView screenRenderer;
	
	public SnapshotBufferedView(){
		// For example, a 1280 by 720 screen gives a scale of 0.5 and a 640 by 360 buffer.
		float scale = 640f/Director.screenSize.width;
		setSize(Math.round(Director.screenSize.width*scale), Math.round(Director.screenSize.height*scale));
		
		setBufferingEnabled(true);
		setAlwaysUpdateBuffer(false);
		super.willMoveToWindow(Director.getKeyWindow());
		screenRenderer = new ImageView();
		screenRenderer.setScale(scale);
		addSubview(screenRenderer);
		// Nothing is rendered into the buffer until takeScreenshot asks for it.
		setBufferNeedsUpdate(false);
	}
	
	public void takeScreenshot(final Director.BitmapCallback callbackAfterRender){
		if (getPackedDepthStencilBufferSupported()){
			this.callbackAfterRender = callbackAfterRender;
			Director.getKeyWindow().setRequiredDepthBits(16);
			Director.getKeyWindow().setRequiredStencilBits(8);
			Director.getKeyWindow().setBufferingEnabled(true);
			// Wait one extra renderer pass before requesting the buffer update
			Director.runOnRendererThread(new Runnable() {
				int count = 0;
				
				public void run() {
					count++;
					if (count == 1) {
						Director.runOnRendererThread(this);
					} else {
						setBufferNeedsUpdate(true);
					}
				}
			});
		} else {
			Director.createBitmapFromScreenLazily(callbackAfterRender);
		}
	}
	
	@Override
	protected void renderBuffer() {
		screenRenderer.setImage(new Image(Director.getKeyWindow().getTexture()));
		super.renderBuffer();
		Bitmap screenshotBitmap = Director.createBitmapFromScreenImmediate((int) getWidth(), (int) getHeight());
		callbackAfterRender.callback(screenshotBitmap);
		// Turns the window buffering off again, undoing what takeScreenshot enabled.
		Director.getKeyWindow().setBufferingEnabled(false);
	}
}
