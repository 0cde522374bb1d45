/*
 * Shows a splash video that a tap can skip, then runs the callback; video name and background come
 * from the "ui.SplashScene" layout dictionary.
 */
package com.welronix.ui.scene;

import com.welronix.system.layout.Layout;

public class SplashScene extends VideoScene {
	public SplashScene(Runnable callback) {
		super(getVideoName(), callback);
		// With no configured color the background is opaque black.
		setBackgroundColor(Layout.getDefaultProperties().getChildDictionary("ui.SplashScene", true).getColor(
				"backgroundColor", 0, 0, 0, 1));
		setAutoSkipOnTap(true);
	}

	private static String getVideoName() {
		return Layout.getDefaultProperties().getChildDictionary("ui.SplashScene", true).getString("videoName",
				"splash.m4v");
	}

}
