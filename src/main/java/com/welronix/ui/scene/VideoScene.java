/*
 * Plays a named video, scaled to fill, whenever the scene appears, then runs an optional callback
 * after playback ends.
 */
package com.welronix.ui.scene;

import com.welronix.system.sound.Sound;
import com.welronix.ui.VideoPlayer;
import com.welronix.ui.view.Scene;
import com.welronix.util.ReflectionUtils;

public class VideoScene extends Scene {
	private String videoName;
	private Runnable toRun;
	private boolean autoSkip;

	public VideoScene(String videoName, Runnable toRun) {
		this.videoName = videoName;
		this.toRun = toRun;
	}
	
	@Override
	public void sceneDidAppear(boolean animated) {
		// The finish handler is passed by method name, so renaming videoPlaybackFinished breaks
		// it.
		VideoPlayer.playVideo(videoName, VideoPlayer.FitType.SCALE_TO_FILL, autoSkip,
				new ReflectionUtils.MethodRunner(this, "videoPlaybackFinished"));
	}

	/**
	 * Read when playback starts, so set it before the scene appears.
	 */
	public void setAutoSkipOnTap(boolean autoSkip) {
		this.autoSkip = autoSkip;
	}
	
	public boolean getAutoSkipOnTap() {
		return autoSkip;
	}

	private void videoPlaybackFinished() {
		Sound.otherAudioMayHaveFinished();
		if (toRun != null) {
			toRun.run();
		}
	}
}
