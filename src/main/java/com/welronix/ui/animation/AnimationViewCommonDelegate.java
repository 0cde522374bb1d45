/*
 * Builds and configures the custom views that an AnimationView asks its delegate for. willLoadView
 * creates a view and applyStaticConfig configures it, and both read the static config from the
 * animation view's current sequence. The two lookups run the same way, through the identifier
 * maps, this delegate's type maps and then the static shared maps. The shared maps are filled once
 * by the static initializer. Nested views (an "instance" animation view, a scroll view's content)
 * get this same delegate, so their own custom views use the same maps and scale factor. The
 * protected hooks decide how a style name becomes an animation and a sequence.
 */
package com.welronix.ui.animation;

import com.welronix.system.layout.Layout;
import com.welronix.ui.View;
import com.welronix.ui.control.AnimationButton;
import com.welronix.ui.control.ScrollView;
import com.welronix.util.Dictionary;

import java.util.HashMap;
import java.util.Iterator;

/**
 * An {@link AnimationView.Delegate} that builds custom views from their static config. A view's creator and updater
 * are looked up by its identifier first (setViewCreator, setViewUpdater), then by the config's "type": this
 * delegate's own (setCustomViewCreator, setCustomViewUpdater), then the shared ones (addCustomViewCreator,
 * addCustomViewUpdater). The shared types are:
 * <ul>
 * <li>"button": an {@link AnimationButton} playing the animation named by "style", titled by "title", tagged by "tag",
 * whose click calls the method named by "action" on the button target (this delegate unless one was set).</li>
 * <li>"instance": an {@link AnimationView} playing an animation named by "style", or without one a sequence of the
 * animation it is part of.</li>
 * <li>"scrollView": a {@link ScrollView} whose content plays an animation named by "style".</li>
 * </ul>
 */
public class AnimationViewCommonDelegate implements AnimationView.Delegate {

	/**
	 * Called by willLoadView, where staticConfig is never null but type is null when the config
	 * has no "type" and the creator was found by identifier.
	 */
	public static interface CustomViewCreator {
		public View create(AnimationViewCommonDelegate delegate, String type, Dictionary staticConfig, AnimationView animationView, AnimatedViewInfo view);
	}

	/**
	 * Called by applyStaticConfig with the view the animation view passes in; as with creators,
	 * type may be null for an updater found by identifier.
	 */
	public static interface CustomViewUpdater {
		public void update(AnimationViewCommonDelegate delegate, String type, Dictionary staticConfig, AnimationView animationView, AnimatedViewInfo view, View customView);
	}

	/**
	 * Keyed by config type and common to every delegate; adding again for a type replaces the
	 * earlier entry, including the built-ins registered below.
	 */
	private static final HashMap<String, CustomViewCreator> sharedCreators = new HashMap<String, CustomViewCreator>();
	private static final HashMap<String, CustomViewUpdater> sharedUpdaters = new HashMap<String, CustomViewUpdater>();

	static {
		// Runs once when the class initialises, so the built-ins are in place before any delegate
		// looks up a type, and any later add for the same type replaces them.
		addCustomViewCreator("button", new CustomViewCreator() {
			@Override
			public View create(AnimationViewCommonDelegate delegate, String type, Dictionary staticConfig, AnimationView animationView, AnimatedViewInfo view) {
				return new AnimationButton();
			}
		});
		addCustomViewUpdater("button", new CustomViewUpdater() {
			@Override
			public void update(AnimationViewCommonDelegate delegate, String type, Dictionary staticConfig, AnimationView animationView, AnimatedViewInfo view, View customView) {
				// Assumes the view came from the "button" creator; any other view type fails this
				// cast.
				AnimationButton button = (AnimationButton) customView;
				String style = staticConfig.getString("style");
				// Without a style the button keeps whatever animation it already had.
				if (style != null) {
					delegate.configureAnimationButton(animationView, view, button, staticConfig, style);
				}
				// Tested by key, so an absent title leaves the current one untouched.
				if (staticConfig.containsKey("title")) {
					button.setTitle(staticConfig.getString("title"));
				}
				// The tag changes only when the key exists, so no default from getInt overwrites
				// an earlier tag.
				if (staticConfig.containsKey("tag")) {
					button.tag = staticConfig.getInt("tag");
				}
				String action = staticConfig.getString("action");
				if (action != null) {
					// The target is read at each update, so setButtonTarget affects buttons
					// configured from then on; buttons updated earlier keep the target they got.
					button.setTarget(delegate.buttonTarget != null ? delegate.buttonTarget : delegate, action);
				}
			}
		});
		addCustomViewCreator("instance", new CustomViewCreator() {
			@Override
			public View create(AnimationViewCommonDelegate delegate, String type, Dictionary staticConfig, AnimationView animationView, AnimatedViewInfo view) {
				AnimationView instance = new AnimationView();
				// Sharing the delegate makes the nested animation's own custom views resolve
				// through the same maps and scale factor.
				instance.setDelegate(delegate);
				return instance;
			}
		});
		addCustomViewUpdater("instance", new CustomViewUpdater() {
			@Override
			public void update(AnimationViewCommonDelegate delegate, String type, Dictionary staticConfig, AnimationView animationView, AnimatedViewInfo view, View customView) {
				AnimationView instance = (AnimationView) customView;
				String style = staticConfig.getString("style");
				if (style == null) {
					// Without a style it plays the sequence its SEQUENCE_NAME names in the animation it is part of (the
					// menu's slideout content), and follows that property from then on.
					CharSequence name = animationView.getSequence().getStringProperty(view, AnimationSequence.Property.SEQUENCE_NAME, animationView.getCurrentTime());
					instance.setSequence(name == null ? null : animationView.getSequence().getAnimation().getSequence(name.toString()));
					return;
				}
				// A null animation clears the instance's sequence rather than leaving an old one
				// playing.
				Animation animation = delegate.getCustomViewAnimation(animationView, view, instance, style);
				instance.setSequence(animation == null ? null : delegate.getCustomViewSequence(animationView, view, instance, animation));
			}
		});
		addCustomViewCreator("scrollView", new CustomViewCreator() {
			@Override
			public View create(AnimationViewCommonDelegate delegate, String type, Dictionary staticConfig, AnimationView animationView, AnimatedViewInfo view) {
				return new ScrollView();
			}
		});
		addCustomViewUpdater("scrollView", new CustomViewUpdater() {
			@Override
			public void update(AnimationViewCommonDelegate delegate, String type, Dictionary staticConfig, AnimationView animationView, AnimatedViewInfo view, View customView) {
				delegate.configureScrollViewContent(animationView, view, (ScrollView) customView, staticConfig);
			}
		});
	}

	/**
	 * Keyed by view identifier and checked before any type, for every view type, not only CUSTOM
	 * ones.
	 */
	private final HashMap<String, CustomViewCreator> viewCreators = new HashMap<String, CustomViewCreator>();
	private final HashMap<String, CustomViewUpdater> viewUpdaters = new HashMap<String, CustomViewUpdater>();
	/**
	 * Per-delegate overrides by type, consulted before sharedCreators and sharedUpdaters.
	 */
	private final HashMap<String, CustomViewCreator> customViewCreators = new HashMap<String, CustomViewCreator>();
	private final HashMap<String, CustomViewUpdater> customViewUpdaters = new HashMap<String, CustomViewUpdater>();
	/**
	 * Null means the delegate itself receives button actions.
	 */
	private Object buttonTarget;
	/**
	 * Passed to Animation.load; changing it affects only animations loaded afterwards.
	 */
	private float animationScaleFactor = Layout.DEFAULT_IMAGE_SCALE;

	public static void addCustomViewCreator(String type, CustomViewCreator creator) {
		sharedCreators.put(type, creator);
	}

	public static void addCustomViewUpdater(String type, CustomViewUpdater updater) {
		sharedUpdaters.put(type, updater);
	}

	/**
	 * Reads only the shared map, so a delegate's own updater for a type can fetch the built-in one
	 * and call it.
	 */
	public static CustomViewUpdater getCustomViewUpdater(String type) {
		return sharedUpdaters.get(type);
	}

	public void setCustomViewCreator(String type, CustomViewCreator creator) {
		customViewCreators.put(type, creator);
	}

	public void setCustomViewUpdater(String type, CustomViewUpdater updater) {
		customViewUpdaters.put(type, updater);
	}

	public void setViewCreator(String identifier, CustomViewCreator creator) {
		viewCreators.put(identifier, creator);
	}

	public CustomViewCreator getViewCreator(String identifier) {
		return viewCreators.get(identifier);
	}

	public void setViewUpdater(String identifier, CustomViewUpdater updater) {
		viewUpdaters.put(identifier, updater);
	}

	/**
	 * The object whose methods the buttons' actions call.
	 */
	public void setButtonTarget(Object target) {
		// Null restores the delegate itself as the target for buttons updated after this call.
		buttonTarget = target;
	}

	public float getAnimationScaleFactor() {
		return animationScaleFactor;
	}

	public void setAnimationScaleFactor(float scaleFactor) {
		animationScaleFactor = scaleFactor;
	}

	@Override
	public View willLoadView(AnimationView animationView, AnimatedViewInfo view) {
		// A view with no static config gets the empty dictionary, so creators never see null and
		// type comes out null.
		Dictionary staticConfig = animationView.getSequence().getStaticConfig(view);
		if (staticConfig == null) {
			staticConfig = Dictionary.EMPTY_DICTIONARY;
		}
		String type = staticConfig.getString("type");
		// The identifier match wins even when the config names a type.
		CustomViewCreator creator = viewCreators.get(view.getIdentifier());
		if (creator != null) {
			return creator.create(this, type, staticConfig, animationView, view);
		}
		// Type-based creation applies only to CUSTOM views that name a type; everything else gets
		// null.
		if (view.getType() == AnimatedViewInfo.Type.CUSTOM && type != null) {
			return createCustomView(type, staticConfig, animationView, view);
		}
		return null;
	}

	@Override
	public View didLoadView(AnimationView animationView, View newView, AnimatedViewInfo view) {
		// Always null, whatever view was loaded.
		return null;
	}

	@Override
	public void applyStaticConfig(AnimationView animationView, AnimatedViewInfo view, View customView) {
		// Unlike willLoadView there is no view-type check, so any view whose config has a type
		// reaches the type updaters.
		Dictionary staticConfig = animationView.getSequence().getStaticConfig(view);
		String type = staticConfig.getString("type");
		CustomViewUpdater updater = viewUpdaters.get(view.getIdentifier());
		if (updater != null) {
			updater.update(this, type, staticConfig, animationView, view, customView);
		} else if (type != null) {
			updateCustomView(type, staticConfig, animationView, view, customView);
		}
	}

	@Override
	public void didFinishSequence(AnimationView animationView, AnimationSequence sequence) {
	}

	@Override
	public void willLoopSequence(AnimationView animationView, AnimationSequence sequence) {
	}

	/**
	 * Builds the view of the type with this delegate's creator for it or the shared one; null when neither exists.
	 */
	protected View createCustomView(String type, Dictionary staticConfig, AnimationView animationView, AnimatedViewInfo view) {
		// For example, type "button" with no per-delegate creator falls to the shared one and
		// yields a new AnimationButton.
		CustomViewCreator creator = customViewCreators.get(type);
		if (creator == null) {
			creator = sharedCreators.get(type);
		}
		return creator == null ? null : creator.create(this, type, staticConfig, animationView, view);
	}

	/**
	 * Configures the view of the type with this delegate's updater for it or the shared one.
	 */
	public void updateCustomView(String type, Dictionary staticConfig, AnimationView animationView, AnimatedViewInfo view, View customView) {
		CustomViewUpdater updater = customViewUpdaters.get(type);
		if (updater == null) {
			updater = sharedUpdaters.get(type);
		}
		// With no updater for the type nothing happens and the view keeps its current state.
		if (updater != null) {
			updater.update(this, type, staticConfig, animationView, view, customView);
		}
	}

	protected void configureAnimationButton(AnimationView animationView, AnimatedViewInfo view, AnimationButton button, Dictionary staticConfig, String animationName) {
		// The name is passed as given, without the ".animation" suffix or the scale factor that
		// getCustomViewAnimation applies.
		button.setAnimationFile(animationName);
	}

	/**
	 * The animation a custom view plays: the named one, loaded at this delegate's scale, or null without a name.
	 */
	protected Animation getCustomViewAnimation(AnimationView animationView, AnimatedViewInfo view, AnimationView subAnimationView, String animationName) {
		if (animationName == null) {
			return null;
		}
		// The suffix is added only when missing: "intro" loads "intro.animation", and
		// "intro.animation" is used unchanged.
		return Animation.load(animationName.endsWith(".animation") ? animationName : animationName + ".animation", true, animationScaleFactor);
	}

	/**
	 * The sequence of the animation a custom view plays: the one the view's SEQUENCE_NAME names at the current time,
	 * else the animation's first.
	 */
	protected AnimationSequence getCustomViewSequence(AnimationView animationView, AnimatedViewInfo view, AnimationView subAnimationView, Animation animation) {
		// The property is read from the parent animation view's sequence at its current time, so
		// it can change which sequence a nested view gets from one update to the next.
		CharSequence name = animationView.getSequence().getStringProperty(view, AnimationSequence.Property.SEQUENCE_NAME, animationView.getCurrentTime());
		AnimationSequence sequence = name == null ? null : animation.getSequence(name.toString());
		// An absent name or a name the animation lacks falls back to the first sequence
		// getSequences iterates; an animation with none yields null.
		if (sequence == null) {
			Iterator<AnimationSequence> sequences = animation.getSequences().iterator();
			sequence = sequences.hasNext() ? sequences.next() : null;
		}
		return sequence;
	}

	/**
	 * Fills the scroll view with an animation view, sharing this delegate, that plays the custom view animation.
	 */
	protected void configureScrollViewContent(AnimationView animationView, AnimatedViewInfo view, ScrollView scrollView, Dictionary staticConfig) {
		// A fresh content view on every update, so the previous one is dropped rather than reused.
		AnimationView content = new AnimationView();
		content.setDelegate(this);
		Animation animation = getCustomViewAnimation(animationView, view, content, staticConfig.getString("style"));
		// With no animation the content view is still added, just without a sequence.
		if (animation != null) {
			content.setSequence(getCustomViewSequence(animationView, view, content, animation));
		}
		View contentView = scrollView.getContentView();
		// Clearing first keeps repeated applyStaticConfig calls from stacking content views.
		contentView.removeAllSubviews();
		contentView.addSubview(content);
		contentView.sizeToFit();
		// Runs after sizeToFit, so the scroll size is reset once the content has its new size.
		scrollView.resetScrollSize();
	}
}
