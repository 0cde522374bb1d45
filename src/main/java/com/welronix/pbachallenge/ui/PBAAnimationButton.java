/*
 * An animation button that can load its animation by file name through a resource loader, and
 * reload it whenever that loader reports a resource-list change. An animation set directly
 * replaces the loader and clears the file name, so later reloads cannot overwrite it. An optional
 * list of configuration dictionaries is applied to the animation during node setup. A single
 * lazily created delegate forwards view loading and static config to an AnimationDelegate.
 */
package com.welronix.pbachallenge.ui;

import com.welronix.pbachallenge.gamedata.ResourceLoader;
import com.welronix.system.layout.Layout;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.ui.View;
import com.welronix.ui.animation.AnimatedViewInfo;
import com.welronix.ui.animation.Animation;
import com.welronix.ui.animation.AnimationView;
import com.welronix.ui.control.AnimationButton;
import com.welronix.util.Dictionary;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;
import com.welronix.util.ObjectUtil;

import java.util.List;

public class PBAAnimationButton extends AnimationButton {
	private String animationFile;
	private ResourceLoader.AnimationResourceLoader animationLoader;
	private List<Dictionary> configuration;
	private String analyticsSource;
	
	public PBAAnimationButton() {
		
	}
	
	public PBAAnimationButton(String animationFile) {
		// Only the file-based constructors create a loader. Buttons built from an Animation or a
		// state loader start with a null animationFile.
		doInit(animationFile, null);
	}
	
	public PBAAnimationButton(String animationFile, List<Dictionary> configuration) {
		doInit(animationFile, configuration);
	}
	
	public PBAAnimationButton(Animation animation) {
		super(animation);
	}
	
	public PBAAnimationButton(PLStateLoader stateLoader) {
		super(stateLoader);
	}

	private void doInit(String animationFile, List<Dictionary> configuration) {
		this.animationFile = animationFile;
		// The second argument names the animation to use when the requested file cannot be found.
		animationLoader = new ResourceLoader.AnimationResourceLoader(animationFile, "missingAnimation.animation");
		NotificationCenter.getDefaultCenter().addObserver(this, "animationChanged", "PBAResourceListChanged", animationLoader);
		// Calls super directly because this class's setAnimation override would detach the loader
		// just created.
		super.setAnimation(animationLoader.getResource());
		this.configuration = configuration;
	}
	
	public void setAnimationFile(String animationFile, List<Dictionary> configuration, float scaleFactor) {
		// The configuration is replaced on every call, even when the file is unchanged. The scale
		// factor, however, only takes effect when the file differs.
		this.configuration = configuration;
		if (!ObjectUtil.isEqual(this.animationFile, animationFile)) {
			this.animationFile = animationFile;
			// Unregisters from the old loader before replacing it, so the old loader's change
			// notifications stop reaching this button.
			NotificationCenter.getDefaultCenter().removeObserver(this, "PBAResourceListChanged", animationLoader);
			animationLoader = new ResourceLoader.AnimationResourceLoader(animationFile, "missingAnimation.animation");
			animationLoader.setScaleFactor(scaleFactor);
			NotificationCenter.getDefaultCenter().addObserver(this, "animationChanged", "PBAResourceListChanged", animationLoader);
			super.setAnimation(animationLoader.getResource());
		}
	}
	
	/**
	 * Called for PBAResourceListChanged from the current loader, and re-fetches that loader's
	 * resource through super for the same reason as in doInit.
	 */
	void animationChanged(Notification notification) {
		super.setAnimation(animationLoader.getResource());
	}
	
	@Override
	public void setAnimationFile(String animationFile) {
		setAnimationFile(animationFile, null, Layout.DEFAULT_IMAGE_SCALE);
	}
	
	@Override
	public String getAnimationFile() {
		return animationFile;
	}
	
	@Override
	public void setAnimation(Animation animation) {
		// An explicitly set animation takes over from the file-based one: the loader is dropped
		// and getAnimationFile then returns null.
		if (animationLoader != null) {
			NotificationCenter.getDefaultCenter().removeObserver(this, "PBAResourceListChanged", animationLoader);
			animationLoader = null;
			animationFile = null;
		}
		super.setAnimation(animation);
	}
	
	@Override
	protected void setupNode() {
		// The configuration is applied before the base setup runs. It may be null when no
		// configuration was given.
		AnimationDelegate.configureAnimation(getAnimation(), configuration);
		super.setupNode();
	}
	
	private class PBAAnimationButtonDelegate extends AnimationButton.AnimationButtonAnimationViewDelegate {
		AnimationDelegate delegate;
		public PBAAnimationButtonDelegate() {
			delegate = new AnimationDelegate();
		}
		
		@Override
		public View willLoadView(AnimationView animationView,
				AnimatedViewInfo inViewInfo) {
			return delegate.willLoadView(animationView, inViewInfo);
		}
		
		@Override
		public void applyStaticConfig(AnimationView animationView,
				AnimatedViewInfo animatedViewInfo, View aView) {
			delegate.applyStaticConfig(animationView, animatedViewInfo, aView);
		}
	}
	private PBAAnimationButtonDelegate buttonDelegate;
	
	@Override
	protected AnimationButtonAnimationViewDelegate createDelegate() {
		// Returns the same delegate instance on every call rather than building a new one.
		if (buttonDelegate == null) {
			buttonDelegate = new PBAAnimationButtonDelegate();
		}
		return buttonDelegate;
	}
	
	public AnimationDelegate getDelegate() {
		// Called for its side effect, so that buttonDelegate is non-null before its field is read.
		createDelegate();
		return buttonDelegate.delegate;
	}
	public void setAnalyticsSource(String buttonSource) {
		analyticsSource = buttonSource;
	}
	public String getAnalyticsSource() {
		return analyticsSource;
	}
}
