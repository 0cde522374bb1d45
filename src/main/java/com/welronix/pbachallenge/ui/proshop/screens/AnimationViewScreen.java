/*
 * Builds a Pro Shop screen whose view plays one named sequence from an animation file, with the
 * animation, sequence and per-view settings read from this screen's entry in the store's
 * proshopConfig and falling back to the defaults the subclass passes in. The constructor only
 * reads configuration and prepares a loader; loadView later loads the animation once, wires a
 * delegate, applies the view settings, stretches the animation to the screen and hands the
 * sequence to the view. Subclasses change the result by overriding configureAnimation,
 * createDelegate and getScaleFactor.
 */
package com.welronix.pbachallenge.ui.proshop.screens;

import com.welronix.pbachallenge.MainApplication;
import com.welronix.pbachallenge.game.StoreData;
import com.welronix.pbachallenge.game.stores.PurchasableItem;
import com.welronix.pbachallenge.gamedata.ResourceLoader;
import com.welronix.pbachallenge.ui.AnimationDelegate;
import com.welronix.pbachallenge.ui.TopBar;
import com.welronix.pbachallenge.ui.focus.FocusManager;
import com.welronix.pbachallenge.ui.focus.FocusableItem;
import com.welronix.pbachallenge.ui.proshop.ProShop;
import com.welronix.pbachallenge.ui.proshop.ProShopScene;
import com.welronix.pbachallenge.ui.proshop.ProShopScreen;
import com.welronix.pbachallenge.ui.proshop.ProShopTask;
import com.welronix.pbachallenge.util.AdManager;
import com.welronix.ui.Director;
import com.welronix.ui.View;
import com.welronix.ui.animation.Animation;
import com.welronix.ui.animation.AnimationSequence;
import com.welronix.ui.animation.AnimationView;
import com.welronix.util.CollectionUtilities;
import com.welronix.util.Dictionary;

import java.util.List;

/**
 * Pro Shop screen whose view is an {@link AnimationView}.
 *
 */
public class AnimationViewScreen<T extends PurchasableItem> extends ProShopScreen<T> {
	/**
	 * Returned as the screen identifier and also used as the key of this screen's section in
	 * proshopConfig.
	 */
	private String identifier;
	private AnimationView view;
	private AnimationDelegate delegate;
	private String sequenceName;
	private ResourceLoader.AnimationResourceLoader animationLoader;
	private Animation animation;
	private List<Dictionary> animationConfiguration;

	@Override
	public String getScreenIdentifier() {
		return identifier;
	}

	public AnimationViewScreen(ProShop proShop, ProShopScene scene, String identifier, String defaultAnimationName,
			String defaultSequenceName, ProShopTask task) {
		super(proShop, scene, task);
		
		this.identifier = identifier;
		
		Dictionary config = StoreData.getStoreData().getDictionary("proshopConfig", true);
		Dictionary sceneConfig = config.getDictionary(identifier, true);
		// Keys missing from the screen's section fall back to the defaults from the constructor
		// arguments, here and for the sequence name below.
		String animationName = sceneConfig.getString("animation", defaultAnimationName);
		animationLoader = new ResourceLoader.AnimationResourceLoader(animationName, defaultAnimationName);
		// getScaleFactor runs during construction, so an override must not depend on fields of the
		// subclass, which are not yet initialised at this point.
		animationLoader.setScaleFactor(getScaleFactor());
		sequenceName = sceneConfig.getString("sequence", defaultSequenceName);
		
		// Only Dictionary entries of the viewConfig list are kept; they are applied to the
		// animation in configureAnimation.
		animationConfiguration = CollectionUtilities.objectsOfType(
				sceneConfig.getList("viewConfig"), Dictionary.class);
	}
	
	@Override
	protected String getDefaultFocusItemIdentifier(ProShopTask task) {
		// The task is ignored; the default comes from whatever focus layer is current.
		FocusableItem item = FocusManager.getSharedManager().getCurrentLayer().getDefaultFocus();
		return (item != null) ? item.getIdentifier() : null;
	}
	
	protected Animation getAnimation() {
		return animation;
	}
	
	@Override
	protected View loadView() {
		view = new AnimationView();
		// The animation is loaded only on the first call and reused when the view is loaded again.
		if (animation == null) {
			animation = animationLoader.getResource();
		}
		delegate = createDelegate();
		delegate.setButtonTarget(this);
		// A source set by an overriding createDelegate is kept; otherwise the screen identifier is
		// used.
		if (delegate.getAnalyticsSource() == null) {
			delegate.setAnalyticsSource(getScreenIdentifier());
		}
		view.setDelegate(delegate);
		// The view field is assigned before this call, so an override that calls getAnimationView
		// gets this view instead of loading another one.
		configureAnimation(animation);
		AnimationSequence sequence = animation.getSequence(sequenceName);
		stretchAnimation(animation, sequence, this);
		view.setSequence(sequence);
		return view;
	}

	/**
	 * Stretch the given animation to fill the available space.
	 *
	 * @param animation the animation to stretch
	 * @param sequence 	the sequence within the stretch animation to use
	 * @param screen	the screen within which the animation will appear
	 */
	public static void stretchAnimation(Animation animation, AnimationSequence sequence,
			AnimationViewScreen<?> screen) {
		float contentWidth = Director.screenSize.width;
		float contentHeight = Director.screenSize.height;
		if (MainApplication.getMainApplication().isTVVariant()) {
			contentWidth *= 0.9f;
			contentHeight *= 0.9f;
		}
		// For example, a 1024-wide screen and a 900-wide sequence give 124 extra width; on TV the
		// screen width is first cut to 90%.
		float desiredWidth = Math.round(contentWidth - sequence.getWidth());
		float desiredHeight;
		if(!AdManager.getHasProShopBannerAd()){
			desiredHeight = contentHeight
					- sequence.getHeight()
					- TopBar.getSharedTopBar().getTallHeight();
			if (MainApplication.getMainApplication().isTVVariant()) {
				desiredHeight += Director.screenSize.height * 0.05f;
			}
		} else {
		    // With 1024 screen height, a screen that doesn't hide the banner keeps 1024 * 400 /
		    // 512 = 800 of it before the sequence height is subtracted.
		    if (screen != null && screen.getHidesBannerAd()) {
		        contentHeight *= 0.91484374f;
		    } else {
		        contentHeight *= 400f / 512f;
		    }
			desiredHeight = (float) Math.round(contentHeight - sequence.getHeight());
		}
		// Stretching is skipped only when neither direction has room; a negative result in one
		// direction is clamped to zero so only the other grows.
		if (desiredWidth > 0 || desiredHeight > 0) {
			desiredWidth = Math.max(desiredWidth, 0);
			desiredHeight = Math.max(desiredHeight, 0);
			animation.stretchAnimation(desiredWidth, desiredHeight);
		}
	}

	/**
	 * Position a view in the right place for a Pro Shop screen.
	 *
	 * @param view the view to position
	 */
	public static void positionView(View view) {
		float top;
		if (MainApplication.getMainApplication().isTVVariant()) {
			// On TV the bottom edge sits at 95% of the screen height instead of the bottom; the
			// view is always centred horizontally.
			top = Math.round(Director.screenSize.height * 0.95f - view.getHeight());
		} else {
			top = Director.screenSize.height - view.getHeight();
		}
		float left = Math.round((Director.screenSize.width - view.getWidth()) * 0.5f);
		view.setPosition(left, top);
	}
	
	public AnimationView getAnimationView() {
		// The view field is set only by loadView; super.getView() is called here for that side
		// effect and its result is ignored.
		if (view == null) {
			super.getView();
		}
		return view;
	}
	
	protected void configureAnimation(Animation animation) {
		AnimationDelegate.configureAnimation(animation, animationConfiguration);
	}
	
	protected AnimationDelegate createDelegate() {
		AnimationDelegate result = new AnimationDelegate();
		result.setAnimationScaleFactor(getScaleFactor());
		return result;
	}
	
	protected float getScaleFactor() {
		return ProShopScene.ANIMATION_SCALE_FACTOR;
	}
}
