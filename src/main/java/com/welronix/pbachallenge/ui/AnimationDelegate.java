/*
 * Adds game-specific behaviour to the shared animation view delegate: named custom view types,
 * focus navigation, indexed views, store-loaded sub-animations and runtime animation edits. A
 * static block registers creators and updaters per view type; the button updater also sets
 * analytics sources, dynamic properties and a click listener that runs a pro shop "task". When
 * focus navigation is on, applyStaticConfig keeps one focus leaf per focusable view in focusItems,
 * attached to this delegate's focus layer. configureAnimation edits an Animation in place from
 * configuration dictionaries.
 */
package com.welronix.pbachallenge.ui;

import android.os.Build;
import android.text.InputFilter;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.welronix.pbachallenge.MainApplication;
import com.welronix.pbachallenge.gamedata.ResourceLoader;
import com.welronix.pbachallenge.gamedata.StoreResources;
import com.welronix.pbachallenge.ui.dialogs.AnimationDialog;
import com.welronix.pbachallenge.ui.focus.ButtonFocusLeaf;
import com.welronix.pbachallenge.ui.focus.FocusDisplayer;
import com.welronix.pbachallenge.ui.focus.FocusGroup;
import com.welronix.pbachallenge.ui.focus.FocusLayer;
import com.welronix.pbachallenge.ui.focus.FocusLeaf;
import com.welronix.pbachallenge.ui.focus.FocusManager;
import com.welronix.pbachallenge.ui.focus.FocusNavigationItem;
import com.welronix.pbachallenge.ui.focus.FocusableItem;
import com.welronix.pbachallenge.ui.focus.ScrollViewFocusLeaf;
import com.welronix.pbachallenge.ui.proshop.ProShopScene;
import com.welronix.pbachallenge.ui.proshop.ProShopTask;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.pbachallenge.userdata.SaveManager;
import com.welronix.pbachallenge.util.AnimationUtils;
import com.welronix.pbachallenge.util.AnimatorAdDelegate;
import com.welronix.pbachallenge.views.BreadcrumbExclamationView;
import com.welronix.pbachallenge.views.RemoteImageView;
import com.welronix.pbachallenge.views.Switch;
import com.welronix.system.ConcreteApplication;
import com.welronix.system.crashreport.Asserts;
import com.welronix.system.layout.Layout;
import com.welronix.ui.Director;
import com.welronix.ui.Image;
import com.welronix.ui.View;
import com.welronix.ui.animation.AnimatedViewInfo;
import com.welronix.ui.animation.Animation;
import com.welronix.ui.animation.AnimationSequence;
import com.welronix.ui.animation.AnimationView;
import com.welronix.ui.animation.AnimationViewCommonDelegate;
import com.welronix.ui.control.AbstractButton;
import com.welronix.ui.control.AnimationButton;
import com.welronix.ui.control.ScrollView;
import com.welronix.ui.view.NativeViewWrapper;
import com.welronix.util.CollectionUtilities;
import com.welronix.util.Dictionary;
import com.welronix.util.Insets;
import com.welronix.util.Log;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;
import com.welronix.util.PropertyListFetcher;
import com.welronix.util.Rect;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AnimationDelegate extends AnimationViewCommonDelegate {

	/**
	 * Storage kind configureAnimation picks per property; it decides which configDict getter reads
	 * "value" and which addKeyFrame/setProperty overload is used. RESOURCE is a string property
	 * whose configured value is a list of resource names.
	 */
	private enum ValueType {
		FLOAT, STRING, INT, RESOURCE
	}

	/**
	 * Read once when the class loads. When false, applyStaticConfig builds no focus items and
	 * updateFocusLayer does nothing, although the public update/remove walkers still run if called
	 * directly.
	 */
	private static boolean useFocusItems = MainApplication.getMainApplication().hasFocusNavigation();

	/**
	 * Maps the "dynamicProperty" names accepted by applyDynamicProperties to sequence properties;
	 * filled at the end of the first static block.
	 */
	private static final HashMap<String, AnimationSequence.Property> PROPERTY_NAMES = new HashMap<String, AnimationSequence.Property>();

	/**
	 * Returned for every PBAAnimationButton configured through this delegate. When it is null, the
	 * task listener asserts and falls back to "animationButton:" plus the button ID.
	 */
	private String analyticsSource;

	/**
	 * Pairs an identifier prefix with the handler for views named by that prefix followed by a
	 * number.
	 */
	private static class IndexedViewInfo {
		public String prefix;
		public IndexedViewHandler handler;
	}
	/**
	 * With the defaults, create returns null, so willLoadView falls back to normal loading. But
	 * canUpdate returns true, so applyStaticConfig calls this empty update instead of the base
	 * configuration; a subclass that keeps the default update turns off normal static config for
	 * its views.
	 */
	public static abstract class IndexedViewHandler {
		public boolean canCreate() {
			return true;
		}
		public boolean canUpdate() {
			return true;
		}
		public View create(AnimationDelegate delegate, AnimationView animationView, AnimatedViewInfo info, int index) {
			return null;
		}
		public void update(AnimationDelegate delegate, AnimationView animationView, AnimatedViewInfo info, View view, int index) {
		}
	}
	/**
	 * Searched in insertion order, and the first prefix whose remainder parses as a non-negative
	 * int wins. With "row" registered before "row1", the identifier "row12" matches "row" with
	 * index 12.
	 */
	private List<IndexedViewInfo> indexedViewInfo;

	/**
	 * Both maps are created together on first use in getCustomViewAnimation. This one holds one
	 * loader per view identifier; viewsLoading maps each loader to the views that
	 * customViewAnimationChanged must rebuild.
	 */
	private HashMap<String, ResourceLoader.AnimationResourceLoader> resourceLoaders;
	private HashMap<ResourceLoader.AnimationResourceLoader, Dictionary> viewsLoading;

	static {
		// Registration is class-wide and runs once at class load. The "button" creator always
		// returns a PBAAnimationButton, which the button updater below casts to.
		addCustomViewCreator("button", new CustomViewCreator() {

			@Override
			public View create(AnimationViewCommonDelegate delegate, String viewType, Dictionary staticConfig, AnimationView animationView, AnimatedViewInfo view) {
				return new PBAAnimationButton();
			}
			
		});
		addCustomViewCreator("carousel", new CustomViewCreator() {

			@Override
			public View create(AnimationViewCommonDelegate delegate, String viewType, Dictionary staticConfig, AnimationView animationView, AnimatedViewInfo view) {
				return new CarouselScrollView();
			}
			
		});
		// One creator is shared by "powerbar" and "expBar". Both take their style from the static
		// config at creation; only "powerbar" gets an updater below that reapplies the style.
		CustomViewCreator powerBarCreator = new CustomViewCreator() {

			@Override
			public View create(AnimationViewCommonDelegate delegate, String viewType, Dictionary staticConfig, AnimationView animationView, AnimatedViewInfo view) {
				return new PowerBar(staticConfig.getString("style"));
			}
			
		};
		addCustomViewCreator("powerbar", powerBarCreator);
		addCustomViewCreator("expBar", powerBarCreator);
		
		addCustomViewCreator("breadcrumb_notification", new CustomViewCreator() {

			@Override
			public View create(AnimationViewCommonDelegate delegate, String viewType, Dictionary staticConfig, AnimationView animationView, AnimatedViewInfo view) {
				return new BreadcrumbExclamationView();
			}
			
		});
		
		addCustomViewCreator("switch", new CustomViewCreator() {

			@Override
			public View create(AnimationViewCommonDelegate delegate, String viewType, Dictionary staticConfig, AnimationView animationView, AnimatedViewInfo view) {
				return new Switch(staticConfig.getString("style"));
			}
			
		});

		// The EditText is not built here; the wrapper asks for it through createView, which casts
		// the delegate to AnimationDelegate and calls setupEditText with the captured static
		// config and view info.
		addCustomViewCreator("textField", new CustomViewCreator() {

			@Override
			public View create(AnimationViewCommonDelegate delegate, String viewType, Dictionary staticConfig, AnimationView animationView, AnimatedViewInfo view) {
				NativeViewWrapper wrapper = new NativeViewWrapper(new NativeViewWrapper.NativeViewCreator() {

					@Override
					public android.view.View createView() {
						return ((AnimationDelegate)delegate).setupEditText(staticConfig, animationView, view);
					}
				});
				wrapper.setAutoHideOnObscure(true);
				return wrapper;
			}

		});
		
		// Read before "button" is re-registered below, so the replacement updater can run the base
		// button setup first and then add to it.
		final CustomViewUpdater originalButtonUpdater = getCustomViewUpdater("button");
		// One listener instance is shared by every task button. It reads "task" from the
		// sequence's static config at click time, so a config changed after setup is honoured.
		// Each lookup failure asserts and does nothing more; only a missing analytics source falls
		// back and carries on.
		final AnimationButton.Listener proShopTaskEvaluationListener = new AnimationButton.Listener() {
			@Override
			public void buttonClicked(final AnimationButton button) {
				View superview = button.getSuperview();
				if (!(superview instanceof AnimationView)) {
					Asserts.CSAssert(false, "button superview was not animation view when evaluating task: %s", button.getID());
				} else {
					AnimationView parentAnimationView = (AnimationView)superview;
					AnimationSequence sequence = parentAnimationView.getSequence();
					AnimatedViewInfo viewInfo = sequence.getView(button.getID());
					if (viewInfo == null) {
						Asserts.CSAssert(false, "unable to find view %s in sequence %s while evaluating task", button.getID(), sequence.getName());
					} else {
						String taskString = sequence.getStaticConfig(viewInfo).getString("task");
						if (taskString == null) {
							Asserts.CSAssert(false, "No task in static config for view %s in sequence %s", button.getID(), sequence.getName());
						} else {
							String source = null;
							if (button instanceof PBAAnimationButton) {
								source = ((PBAAnimationButton) button).getAnalyticsSource();
							}
							if (source == null) {
								Asserts.CSAssert(false, "No source for button with task");
								source = "animationButton:" + button.getID();
							}
							
							// Without a loaded save game, a non-modal error is shown and no task
							// is built. A task with neither a result nor an error message shows
							// the generic message instead.
							SaveGame saveGame = SaveManager.getCurrentSaveGameOrNull();
							if (saveGame != null) {
								ProShopTask.ProShopTaskResult task = ProShopTask.createTaskFromTaskCode(saveGame, taskString, source);
								if (task.hasResult()) {
									saveGame.getProShop().openToTask(task.result);
								} else {
									String message = task.hasError() ? task.error : "The operation couldn't be completed.";
									String errorHelp = "Please try again later";
									AnimationDialog.createDialog(saveGame, "Error", message, errorHelp, "OK", null).show();
								}
							} else {
								AnimationDialog.createDialog(null, "Error", "Game data isn't loaded.", "Error", "OK", null).showNonModal(null);
							}
						}
					}
				}
			}
		};
		// Serves both "button" and "switch". It chains to the base updater, sets the analytics
		// source by delegate type, and then applies dynamic properties from the same static
		// config.
		CustomViewUpdater buttonUpdater = new CustomViewUpdater() {

			@Override
			public void update(AnimationViewCommonDelegate delegate, String viewType, Dictionary staticConfig, AnimationView animationView, AnimatedViewInfo view, View widget) {
				originalButtonUpdater.update(delegate, viewType, staticConfig, animationView, view, widget);
				PBAAnimationButton button = (PBAAnimationButton)widget;
				if (widget instanceof PBAAnimationButton) {
					PBAAnimationButton pbaButton = (PBAAnimationButton)widget;
					if (delegate instanceof AnimationDelegate) {
						pbaButton.setAnalyticsSource(((AnimationDelegate)delegate).getAnalyticsSourceForButton(pbaButton));
					} else if (delegate instanceof AnimatorAdDelegate) {
						pbaButton.setAnalyticsSource(((AnimatorAdDelegate)delegate).getAnalyticsSourceForButton(pbaButton));
					}
				}
				if (delegate instanceof AnimationDelegate) {
					((AnimationDelegate)delegate).applyDynamicProperties(staticConfig, button.getAnimation());
				}

				// Removing first leaves at most one registration across repeated updates, and a
				// button whose config loses "task" ends with no listener.
				button.removeListener(proShopTaskEvaluationListener); // avoid registering the listener twice
				boolean hasTask = staticConfig.containsKey("task");
				if (hasTask) {
					button.addListener(proShopTaskEvaluationListener);
				}
			}
			
		};
		addCustomViewUpdater("button", buttonUpdater);
		addCustomViewUpdater("switch", buttonUpdater);

		// An existing ScrollView is reused, so repeated updates reconfigure the same instance; a
		// new one is created only when the carousel has none yet.
		addCustomViewUpdater("carousel", new CustomViewUpdater() {

			@Override
			public void update(AnimationViewCommonDelegate delegate, String viewType, Dictionary staticConfig, AnimationView animationView, AnimatedViewInfo view, View subView) {
				CarouselScrollView carouselScrollView = (CarouselScrollView)subView;
				ScrollView scrollView = carouselScrollView.getScrollView();
				if (scrollView == null) {
					scrollView = new ScrollView();
				}
				
				((AnimationDelegate)delegate).configureScrollViewContent(animationView, view, scrollView, staticConfig);
				
				carouselScrollView.setScrollView(scrollView);
			}
			
		});

		addCustomViewUpdater("powerbar", new CustomViewUpdater() {
			@Override
			public void update(AnimationViewCommonDelegate delegate, String viewType, Dictionary staticConfig, AnimationView animationView, AnimatedViewInfo info, View view) {
				PowerBar powerBar = (PowerBar)view;
				powerBar.setStyle(staticConfig.getString("style"));
			}
		});
		
		addCustomViewUpdater("breadcrump_notification", new CustomViewUpdater() {

			@Override
			public void update(AnimationViewCommonDelegate delegate, String viewType, Dictionary staticConfig, AnimationView animationView, AnimatedViewInfo info, View view) {
			}
			
		});

		// These lower-case keys are separate from the display-style names in
		// PROPERTY_NAME_TO_PROPERTY_MAP used by configureAnimation.
		PROPERTY_NAMES.put("text", AnimationSequence.Property.TEXT);
		PROPERTY_NAMES.put("font", AnimationSequence.Property.FONT_NAME);
		PROPERTY_NAMES.put("imageName", AnimationSequence.Property.IMAGE_NAME);
		PROPERTY_NAMES.put("sequenceName", AnimationSequence.Property.SEQUENCE_NAME);
	}
	
	//------------------------ focus handling ---------------------------

	private FocusLayer myFocusLayer;
	/**
	 * Keyed by the focus identifier and created on first use. Holds the items this delegate placed
	 * on myFocusLayer, so updateFocusLayer can take them off the old layer.
	 */
	private HashMap<String, FocusableItem> focusItems;
	/**
	 * Passed as the target of every focus leaf and group this delegate builds unless
	 * getFocusActionTarget is overridden. By default it is this delegate, which declares
	 * textFieldFocusChanged, the handler named for text fields in updateFocusItem.
	 */
	private Object focusActionTarget = this;

	/**
	 * For a focusable view, the item stored under its identifier is reused or replaced, and a null
	 * result removes it. For a non-focusable view, removal goes through the layer lookup, so an
	 * item this delegate never stored is still removed; its entry in focusItems is left as is.
	 */
	protected void updateFocusItem(AnimationView animationView, AnimatedViewInfo info, View view) {
		Dictionary staticConfig = animationView.getSequence().getStaticConfig(info);
		String identifier = getFocusIdentifier(animationView, info, view, staticConfig);
		if (staticConfig.getBoolean("focusable")) {
			if (focusItems == null) {
				focusItems = new HashMap<String, FocusableItem>();
			}
			FocusableItem existingFocusItem = focusItems.get(identifier);
			existingFocusItem = updateFocusItem(animationView, info, view, staticConfig, existingFocusItem, identifier);
			if (existingFocusItem == null) {
				removeFocusItem(identifier);
			} else {
				focusItems.put(identifier, existingFocusItem);
			}
		} else {
			// If already registered remove it
			removeFocusItem(identifier);
		}
	}

	/**
	 * The key used both in focusItems and on the focus layer. setupEditText calls it with a null
	 * view, so overrides must accept that.
	 */
	protected String getFocusIdentifier(AnimationView animationView, AnimatedViewInfo info, View view, Dictionary staticConfig) {
		return info.getIdentifier();
	}

	/**
	 * Looked up on the layer rather than in focusItems, so it works whether or not this delegate
	 * created the item.
	 */
	protected void removeFocusItem(String identifier) {
		FocusableItem item = getFocusLayer().getFocusItem(identifier);
		if (item != null) {
			item.remove();
		}
	}

	/**
	 * A delegate that was never given a layer adopts whichever layer is current at the first call
	 * and keeps it afterwards.
	 */
	public FocusLayer getFocusLayer() {
		if (myFocusLayer == null) {
			setFocusLayer(FocusManager.getSharedManager().getCurrentLayer());
		}
		return myFocusLayer;
	}

	public void setFocusLayer(FocusLayer layer) {
		myFocusLayer = layer;
	}

	/**
	 * Order matters: old items come off the old layer while it is still known, the map is cleared,
	 * and then the layer is swapped. The rebuild goes through the static walker, so each nested
	 * animation view is handled by its own delegate. A null layer only clears.
	 */
	public void updateFocusLayer(FocusLayer newLayer, View... viewsToUpdate) {
		if (useFocusItems) {
			if (myFocusLayer != null && focusItems != null) {
				// remove existing items on the old layer
				for (String k : focusItems.keySet()) {
					FocusableItem item = focusItems.get(k);
					myFocusLayer.removeFocusItem(item);
				}
			}
			if (focusItems != null) {
				focusItems.clear();
			}
			setFocusLayer(newLayer);
			if (newLayer != null) {
				for (View view : viewsToUpdate) {
					updateAllFocusItems(view);
				}
			}
		}
	}

	/**
	 * The leaf class follows the view type, and an existing item is reused only if it already has
	 * that class. A view that turns from a plain view into a button gets a new ButtonFocusLeaf.
	 * Every branch ends in a FocusLeaf, so this default never returns null; the caller's null
	 * branch only matters for overrides.
	 */
	protected FocusableItem updateFocusItem(AnimationView animationView, AnimatedViewInfo info, View view, Dictionary staticConfig, FocusableItem existingFocusItem, String identifier) {
		Object target = getFocusActionTarget(animationView, info, view, staticConfig);
		if (view instanceof AbstractButton) {
			if (!(existingFocusItem instanceof ButtonFocusLeaf)) {
				existingFocusItem = new ButtonFocusLeaf(identifier);
			}
			// The button branch sets only clickOnFocus; its target, like every leaf's, is set
			// further down.
			boolean clickOnFocus = staticConfig.getBoolean("clickOnFocus");
			ButtonFocusLeaf buttonLeaf = (ButtonFocusLeaf)existingFocusItem;
			buttonLeaf.setClickOnFocus(clickOnFocus);
		} else if (view instanceof ScrollView) {
			if (!(existingFocusItem instanceof ScrollViewFocusLeaf)) {
				existingFocusItem = new ScrollViewFocusLeaf(identifier);
			}
			ScrollViewFocusLeaf scrollViewFocusLeaf = (ScrollViewFocusLeaf)existingFocusItem;
			scrollViewFocusLeaf.setTarget(target);
			scrollViewFocusLeaf.setFocusOnExtreme(ScrollViewFocusLeaf.Extreme.TOP, staticConfig.getString("nextTop"));
			scrollViewFocusLeaf.setFocusOnExtreme(ScrollViewFocusLeaf.Extreme.BOTTOM, staticConfig.getString("nextBottom"));
			scrollViewFocusLeaf.setOnExtreme(ScrollViewFocusLeaf.Extreme.TOP, staticConfig.getString("onTop"));
			scrollViewFocusLeaf.setOnExtreme(ScrollViewFocusLeaf.Extreme.BOTTOM, staticConfig.getString("onBottom"));
		} else {
			if (!(existingFocusItem instanceof FocusLeaf)) {
				existingFocusItem = new FocusLeaf(identifier);
			}
		}
		// Every navigation setting is reapplied on each update. A key missing from the config
		// yields null from getString, and that null is passed through, overwriting any earlier
		// value.
		FocusLeaf focusLeaf = (FocusLeaf) existingFocusItem;
		focusLeaf.setView(view);
		focusLeaf.setNextFocus(FocusDisplayer.NavigationType.LEFT, staticConfig.getString("nextLeft"));
		focusLeaf.setNextFocus(FocusDisplayer.NavigationType.RIGHT, staticConfig.getString("nextRight"));
		focusLeaf.setNextFocus(FocusDisplayer.NavigationType.UP, staticConfig.getString("nextUp"));
		focusLeaf.setNextFocus(FocusDisplayer.NavigationType.DOWN, staticConfig.getString("nextDown"));
		focusLeaf.setNextFocus(FocusDisplayer.NavigationType.CANCEL, staticConfig.getString("nextCancel"));
		focusLeaf.setNextFocus(FocusDisplayer.NavigationType.CONFIRM, staticConfig.getString("nextConfirm"));
		focusLeaf.setTarget(target);
		// Text fields always get textFieldFocusChanged, but a non-empty "onFocusChanged" set a few
		// lines later replaces it.
		if ("textField".equals(staticConfig.getString("type"))) {
			focusLeaf.setOnFocusChanged("textFieldFocusChanged");
		}
		focusLeaf.setNavigationAction(FocusDisplayer.NavigationType.LEFT, staticConfig.getString("onLeft"));
		focusLeaf.setNavigationAction(FocusDisplayer.NavigationType.RIGHT, staticConfig.getString("onRight"));
		focusLeaf.setNavigationAction(FocusDisplayer.NavigationType.UP, staticConfig.getString("onUp"));
		focusLeaf.setNavigationAction(FocusDisplayer.NavigationType.DOWN, staticConfig.getString("onDown"));
		focusLeaf.setNavigationAction(FocusDisplayer.NavigationType.CANCEL, staticConfig.getString("onCancel"));
		focusLeaf.setNavigationAction(FocusDisplayer.NavigationType.CONFIRM, staticConfig.getString("onConfirm"));
		String changeFocusAction = staticConfig.getString("onFocusChanged");
		if (changeFocusAction != null && changeFocusAction.length() > 0) {
			focusLeaf.setOnFocusChanged(changeFocusAction);
		}
		
		focusLeaf.setNavigationKeyDownChangedAction(FocusDisplayer.NavigationType.LEFT, staticConfig.getString("onLeftDownChanged"));
		focusLeaf.setNavigationKeyDownChangedAction(FocusDisplayer.NavigationType.RIGHT, staticConfig.getString("onRightDownChanged"));
		focusLeaf.setNavigationKeyDownChangedAction(FocusDisplayer.NavigationType.UP, staticConfig.getString("onUpDownChanged"));
		focusLeaf.setNavigationKeyDownChangedAction(FocusDisplayer.NavigationType.DOWN, staticConfig.getString("onDownDownChanged"));
		focusLeaf.setNavigationKeyDownChangedAction(FocusDisplayer.NavigationType.CANCEL, staticConfig.getString("onCancelDownChanged"));
		focusLeaf.setNavigationKeyDownChangedAction(FocusDisplayer.NavigationType.CONFIRM, staticConfig.getString("onConfirmDownChanged"));

		// "focusGroup" is a key path that is first looked up without creating; if it is missing,
		// the overridable createFocusGroup is used. The leaf then goes into the group or straight
		// onto the layer. Each member sets the group's target, so the last member updated decides
		// it.
		FocusGroup group = null;
		FocusLayer focusLayer = getFocusLayer();
		String focusGroup = staticConfig.getString("focusGroup");
		if (focusGroup != null) {
			group = focusLayer.getFocusGroupAtKeyPath(focusGroup, false);
			// if the explicitly defined group didn't exist, create a default one
			if (group == null) {
				group = createFocusGroup(focusLayer, focusGroup);
			}
		}
		focusLeaf.setFocusGroup(group);
		if (group == null) {
			focusLayer.addFocusItem(focusLeaf);
		} else {
			group.setTarget(target);
			group.addFocusableItem(focusLeaf);
		}
		if (staticConfig.getBoolean("defaultFocus")) {
			focusLayer.setDefaultFocus(focusLeaf);
		}
		if (group != null && staticConfig.getBoolean("groupDefaultFocus")) {
			group.setDefaultFocus(focusLeaf);
		}

		// A comma-separated list of view names whose bounding boxes in this sequence are unioned.
		// "title,icon" gives title's box widened to cover icon's. Names are not trimmed, so
		// "title, icon" looks up " icon".
		String focusBoundingBoxViewsName = staticConfig.getString("focusBoundingBoxViews");
		Rect bounds = null;
		if (focusBoundingBoxViewsName != null) {
			Rect viewBounds = new Rect();
			bounds = new Rect();
			String[] viewNames = focusBoundingBoxViewsName.split(",");
			boolean first = true;
			for (String viewName : viewNames) {
				AnimationSequence sequence = animationView.getSequence();
				AnimationUtils.getBoundingBox(sequence.getAnimation(), sequence.getName(), viewName, viewBounds);
				if (first) {
					bounds.set(viewBounds);
					first = false;
				} else {
					bounds.union(viewBounds);
				}
			}
			focusLeaf.setRect(bounds);
		}
		// Insets apply to the union rectangle when there is one, otherwise to this view's own
		// bounding box. Each side is multiplied by Layout.DEFAULT_IMAGE_SCALE, so a top inset of 5
		// with a scale of 2 becomes 10. Missing sides default to 0.
		String insetsStr = staticConfig.getString("focusRectInsets");
		if (insetsStr != null) {
			if (bounds == null) {
				bounds = new Rect();
				AnimationSequence sequence = animationView.getSequence();
				AnimationUtils.getBoundingBox(sequence.getAnimation(), sequence.getName(), info.getIdentifier(), bounds);
			}
			Insets insets = PropertyListFetcher.convertToInsets(insetsStr, 0.0f, 0.0f, 0.0f, 0.0f);
			insets.bottom *= Layout.DEFAULT_IMAGE_SCALE;
			insets.left *= Layout.DEFAULT_IMAGE_SCALE;
			insets.right *= Layout.DEFAULT_IMAGE_SCALE;
			insets.top *= Layout.DEFAULT_IMAGE_SCALE;
			bounds.inset(insets);
			focusLeaf.setRect(bounds);
		}

		// Enum.valueOf is case-sensitive and throws IllegalArgumentException for a name not in
		// FocusableItem.Style.
		String style = staticConfig.getString("focusStyle", "EMPTY");
		focusLeaf.setFocusStyle(FocusableItem.Style.valueOf(style));
		return focusLeaf;
	}

	/**
	 * Hook for subclasses; the default creates the group at the key path.
	 */
	protected FocusGroup createFocusGroup(FocusLayer focusLayer, String focusGroup) {
		return focusLayer.getFocusGroupAtKeyPath(focusGroup, true);
	}

	/**
	 * Walks the sequence's views. Each loaded view gets its focus item refreshed by this delegate,
	 * and then its children are visited: a nested animation view through its own delegate, any
	 * other view through the static walker. Views not yet loaded are skipped along with their
	 * children. This runs even when useFocusItems is false.
	 */
	public void updateAllFocusItems(AnimationView animationView) {
		AnimationSequence sequence = animationView.getSequence();
		if (sequence != null) {
			for (AnimatedViewInfo info : sequence.getViews()) {
				View view = animationView.getView(info.getIdentifier());
				if (view != null) {
					updateFocusItem(animationView, info, view);
					if (view instanceof AnimationView) {
						AnimationView.Delegate viewDelegate = ((AnimationView)view).getDelegate();
						if (viewDelegate instanceof AnimationDelegate) {
							((AnimationDelegate)viewDelegate).updateAllFocusItems((AnimationView)view);
						}
					} else {
						updateAllFocusItems(view);
					}
				}
			}
		}
	}

	/**
	 * Entry point for any view. It finds animation views nested anywhere under plain views, but
	 * stops at an animation view whose delegate is not an AnimationDelegate.
	 */
	public static void updateAllFocusItems(View maybeNotAnAnimationView) {
		if (maybeNotAnAnimationView instanceof AnimationView) {
			AnimationView animationView = (AnimationView)maybeNotAnAnimationView;
			AnimationView.Delegate viewDelegate = animationView.getDelegate();
			if (viewDelegate instanceof AnimationDelegate) {
				((AnimationDelegate)viewDelegate).updateAllFocusItems((AnimationView)maybeNotAnAnimationView);
			}
		} else {
			for (View view : maybeNotAnAnimationView.getSubviews()) {
				updateAllFocusItems(view);
			}
		}
	}

	/**
	 * Same dispatch as updateAllFocusItems, except that a null plain view is tolerated here.
	 */
	public static void removeAllFocusItems(View maybeNotAnAnimationView) {
		if (maybeNotAnAnimationView instanceof AnimationView) {
			AnimationView animationView = (AnimationView)maybeNotAnAnimationView;
			AnimationView.Delegate viewDelegate = animationView.getDelegate();
			if (viewDelegate instanceof AnimationDelegate) {
				((AnimationDelegate)viewDelegate).removeAllFocusItems((AnimationView)maybeNotAnAnimationView);
			}
		} else {
			if (maybeNotAnAnimationView != null) {
				for (View view : maybeNotAnAnimationView.getSubviews()) {
					removeAllFocusItems(view);
				}
			}
		}
	}

	/**
	 * Builds the native text field for a "textField" view. The target height is the view's SIZE_Y
	 * from the sequence, and the focus identifier is computed with a null view because the wrapper
	 * has no view yet. Key handling, editor actions and text changes are routed back to this
	 * delegate's hooks.
	 */
	protected EditText setupEditText(Dictionary staticConfig, final AnimationView animationView, final AnimatedViewInfo animatedView) {
		final float height = animationView.getSequence().getFloatProperty(animatedView, AnimationSequence.Property.SIZE_Y, 0);
		final String myFocusIdentifier = getFocusIdentifier(animationView, animatedView, null, staticConfig);
		class MyEditText extends EditText {
			/**
			 * Stays false while the field is being constructed and configured, so text set during
			 * setup never reaches onTextFieldTextChanged; it is set true just before the field is
			 * returned.
			 */
			private boolean editTextSetup = false;
			MyEditText() {
				super(ConcreteApplication.getConcreteApplication());
			}
			@Override
			protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
				super.onTextChanged(text, start, lengthBefore, lengthAfter);
				if (editTextSetup) {
					AnimationDelegate.this.onTextFieldTextChanged(this, text, start, lengthBefore, lengthAfter);
				}
			}
			/**
			 * Programmatic and directional keys are left to the EditText, for example for cursor
			 * movement. Any other key is posted to the main thread and handed to this field's
			 * focus item, which is looked up then rather than now. Cancel is consumed here; other
			 * keys also go to super.
			 */
			@Override
			public boolean onKeyUp(int keyCode, KeyEvent event) {
				final FocusDisplayer.NavigationType type = FocusDisplayer.NavigationType.fromKeyCode(keyCode);
				if (type != FocusDisplayer.NavigationType.PROGRAMMATIC && type != FocusDisplayer.NavigationType.LEFT && type != FocusDisplayer.NavigationType.RIGHT && type != FocusDisplayer.NavigationType.UP && type != FocusDisplayer.NavigationType.DOWN) {
					Director.runOnMainThread(new Runnable() {

						@Override
						public void run() {
							FocusableItem item = focusItems == null ? null : focusItems.get(myFocusIdentifier);
							if (item != null) {
								if (item.navigate(type)) {
									focusDirector();
								}
							} else {
								focusDirector();
							}
						}
					});
					if (type == FocusDisplayer.NavigationType.CANCEL) {
						return true;
					}
				}

				return super.onKeyUp(keyCode, event);
			}
			/**
			 * Moves Android input focus off the text field by requesting it for the Director's
			 * view on the UI thread.
			 */
			private void focusDirector() {
				Director.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Director.getView().requestFocus();
					}
				}, false);
			}
		};
		MyEditText textField = new MyEditText();
		// Do some default setup
		if (!"Amazon".equals(Build.MANUFACTURER) || !"Kindle Fire".equals(Build.MODEL)) {
			textField.setSingleLine();
		}
		// The action key is labelled "Done" but reports IME_ACTION_NEXT, and that is the actionId
		// onTextFieldEditorAction receives.
		textField.setImeActionLabel("Done", EditorInfo.IME_ACTION_NEXT);
		textField.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				return AnimationDelegate.this.onTextFieldEditorAction(animationView, animatedView, v, actionId, event);
			}
		});
		// Input is capped at 40 characters.
		textField.setFilters(new InputFilter[] { new InputFilter.LengthFilter(40) });

		float textSize = textField.getTextSize();
		int left = textField.getPaddingLeft();
		int right = textField.getPaddingRight();
		int top = textField.getPaddingTop();
		int bottom = textField.getPaddingBottom();
		// The top padding is counted twice. With height 30, padding 8 top and 8 bottom and text
		// size 20, reqHeight is 44 and scale is about 0.68, giving text of about 13.6 px and top
		// and bottom padding of 5. A scale of 1 or more leaves the field unchanged, so it is never
		// enlarged.
		float reqHeight = top + bottom + textSize + top;
		float scale = height / reqHeight;
		System.out.println("Text field scale: " + scale + " (height = " + height + "; required = " + reqHeight + ")");
		if (scale < 1.0f) {
			System.out.println("Setting size to " + (textSize * scale) + " (from " + textSize + ")");
			textField.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize * scale);
			System.out.println("Setting padding to (t: " + ((int) (top * scale)) + "; l=" + left + "; b=" + ((int) (bottom * scale)) + "; r=" + right + ") (from (t: " + top + "; l=" + left + "; b=" + bottom + "; r=" + right + "))");
			textField.setPadding(left, (int) (top * scale), right, (int) (bottom * scale));
		}
		textField.editTextSetup = true;
		return textField;
	}

	/**
	 * Hook for subclasses, called on every text change after setup; the default ignores it.
	 */
	protected void onTextFieldTextChanged(EditText editText, CharSequence text, int start, int lengthBefore, int lengthAfter) {
	}

	/**
	 * Hook for subclasses. Returning false, as the default does, tells the EditText the action was
	 * not handled.
	 */
	protected boolean onTextFieldEditorAction(AnimationView animationView, AnimatedViewInfo animatedView, TextView v, int actionId, KeyEvent event) {
		return false;
	}
	/**
	 * Mirrors game focus into Android focus for text fields: gaining focus requests focus on the
	 * native view, and losing it hands focus to the Director's view. The focus state is read
	 * before posting, so the runnable acts on the state at notification time.
	 */
	protected void textFieldFocusChanged(FocusNavigationItem item) {
		if (item instanceof FocusLeaf) {
			View view = ((FocusLeaf)item).getView();
			if (view instanceof NativeViewWrapper) {
				final android.view.View nativeView = ((NativeViewWrapper)view).getNativeView();
				if (nativeView != null) {
					final boolean focused = item.getHasFocus();
					Director.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							if (focused) {
								nativeView.requestFocus();
							} else {
								Director.getView().requestFocus();
							}
						}
					}, false);
				}
			}
		}
	}

	/**
	 * Same traversal as updateAllFocusItems, but removing items. Entries stay in focusItems, so a
	 * later updateFocusItem finds and reuses them.
	 */
	public void removeAllFocusItems(AnimationView animationView) {
		AnimationSequence sequence = animationView.getSequence();
		if (sequence != null) {
			for (AnimatedViewInfo info : sequence.getViews()) {
				View view = animationView.getView(info.getIdentifier());
				if (view != null) {
					removeFocusItemFromLayer(animationView, info, view);
					if (view instanceof AnimationView) {
						AnimationView.Delegate viewDelegate = ((AnimationView)view).getDelegate();
						if (viewDelegate instanceof AnimationDelegate) {
							((AnimationDelegate)viewDelegate).removeAllFocusItems((AnimationView)view);
						}
					} else {
						removeAllFocusItems(view);
					}
				}
			}
		}
	}

	/**
	 * A focusable view removes only the item this delegate stored; a non-focusable one falls back
	 * to looking up its identifier on the layer.
	 */
	private void removeFocusItemFromLayer(AnimationView animationView, AnimatedViewInfo info, View view) {
		Dictionary staticConfig = animationView.getSequence().getStaticConfig(info);
		String identifier = getFocusIdentifier(animationView, info, view, staticConfig);
		if (staticConfig.getBoolean("focusable")) {
			if (focusItems != null) {
				FocusableItem item = focusItems.get(identifier);
				if (item != null) {
					item.remove();
				}
			}
		} else {
			removeFocusItem(identifier);
		}
	}

	/**
	 * Hook for subclasses; the default ignores its arguments and returns the field.
	 */
	protected Object getFocusActionTarget(AnimationView animationView, AnimatedViewInfo view, View subview, Dictionary staticDataDict) {
		return focusActionTarget;
	}

	public void setFocusActionTarget(Object focusActionTarget) {
		this.focusActionTarget = focusActionTarget;
	}

	//------------------------ end focus handling ---------------------------

	private String getAnalyticsSourceForButton(PBAAnimationButton pbaAnimationButton) {
		// Ignores the button, so every button of this delegate reports the same source.
		return getAnalyticsSource();
	}

	/**
	 * Reads three static-config keys and sets one string property for that view in every sequence
	 * of the button's animation. For example, dynamicView "label", dynamicProperty "text" and
	 * dynamicValue "Buy" set label's TEXT to "Buy". An unknown property name logs a warning and
	 * changes nothing.
	 */
	public void applyDynamicProperties(Dictionary staticConfig, Animation animation) {
		String viewID = staticConfig.getString("dynamicView");
		if (viewID != null) {
			String propertyName = staticConfig.getString("dynamicProperty");
			AnimationSequence.Property property = PROPERTY_NAMES.get(propertyName);
			if (property == null) {
				Log.w("Unknown property name: %s", propertyName);
				return;
			}
			String value = staticConfig.getString("dynamicValue");
			AnimationUtils.setPropertyInAllSequences(animation, viewID, property, value);
		}
	}

	/**
	 * The one-element array acts as an out parameter for the index. With prefix "slot", "slot3"
	 * returns this entry with index 3; a suffix that does not convert to a non-negative int does
	 * not match, and the search moves on to later prefixes.
	 */
	private IndexedViewInfo findIndexedViewHandler(AnimatedViewInfo info, int[] outIndex) {
		String identifier = info.getIdentifier();
		if (indexedViewInfo != null) {
			for (IndexedViewInfo viewInfo : indexedViewInfo) {
				if (identifier.startsWith(viewInfo.prefix)) {
					String suffix = identifier.substring(viewInfo.prefix.length());
					int index = PropertyListFetcher.convertToInt(suffix, -1);
					if (index >= 0) {
						// The view identifier is the prefix followed by a
						// number; report that number as the index.
						outIndex[0] = index;
						return viewInfo;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Tried in order: the indexed handler, whose null result falls through; then the base loader
	 * for non-sprites or sprites with a registered creator. Remaining sprites become
	 * RemoteImageView: "lazy" with a defaultImage builds the Image first, and otherwise the name
	 * itself, possibly null, is passed.
	 */
	@Override
	public View willLoadView(AnimationView animationView, AnimatedViewInfo info) {
		AnimatedViewInfo.Type viewType;
		int[] index = { 0 };
		IndexedViewInfo viewInfo = findIndexedViewHandler(info, index);
		View view = null;

		if (viewInfo != null && viewInfo.handler.canCreate()) {
			view = viewInfo.handler.create(this, animationView, info, index[0]);
			if (view != null) {
				return view;
			}
		}
		viewType = info.getType();
		if (viewType != AnimatedViewInfo.Type.SPRITE || getViewCreator(info.getIdentifier()) != null) {
			return super.willLoadView(animationView, info);
		}

		Dictionary staticConfig = animationView.getSequence().getStaticConfig(info);
		String defaultImage = staticConfig.getString("defaultImage");
		if (defaultImage != null && staticConfig.getBoolean("lazy")) {
			Image image = Image.getImage(defaultImage);
			view = new RemoteImageView(image);
			((RemoteImageView)view).setAnimationView(animationView);
		} else {
			view = new RemoteImageView(defaultImage);
			((RemoteImageView)view).setAnimationView(animationView);
		}
		
		return view;
	}

	/**
	 * The focus item is refreshed first, even when an indexed handler takes over configuration. A
	 * matching handler that can update replaces the base static config entirely rather than adding
	 * to it.
	 */
	@Override
	public void applyStaticConfig(AnimationView animationView, AnimatedViewInfo info, View view) {
		if (useFocusItems) {
			updateFocusItem(animationView, info, view);
		}

		int[] index = { 0 };
		IndexedViewInfo viewInfo = findIndexedViewHandler(info, index);
		if (viewInfo != null && viewInfo.handler.canUpdate()) {
			viewInfo.handler.update(this, animationView, info, view, index[0]);
		} else {
			super.applyStaticConfig(animationView, info, view);
		}
	}

	/**
	 * "PBAAnimationConfiguration" is the key configureAnimation fills from a button's
	 * animationConfiguration, and entries that are not dictionaries are dropped. Buttons of any
	 * other class get the base configuration.
	 */
	@Override
	protected void configureAnimationButton(AnimationView animation, AnimatedViewInfo info, AnimationButton button, Dictionary staticConfig, String animationName) {
		List<Dictionary> testAnimConfig = CollectionUtilities.objectsOfType(staticConfig.getList("PBAAnimationConfiguration"), Dictionary.class);

		if (button instanceof PBAAnimationButton) {
			PBAAnimationButton pbaButton = (PBAAnimationButton)button;
			pbaButton.setAnimationFile(animationName, testAnimConfig, getAnimationScaleFactor());
		} else {
			super.configureAnimationButton(animation, info, button, staticConfig, animationName);
		}
	}

	/**
	 * Registering a prefix again replaces its handler and keeps its place in the search order; a
	 * new prefix is added at the end.
	 */
	public void setIndexedViewHandler(IndexedViewHandler creator, String prefix) {
		IndexedViewInfo viewInfo = null;
		if (indexedViewInfo != null) {
			for (IndexedViewInfo info : indexedViewInfo) {
				if (info.prefix.equals(prefix)) {
					viewInfo = info;
					break;
				}
			}
		} if (viewInfo == null) {
			if (indexedViewInfo == null) {
				indexedViewInfo = new ArrayList<IndexedViewInfo>();
			}
			viewInfo = new IndexedViewInfo();
			viewInfo.prefix = prefix;
			indexedViewInfo.add(viewInfo);
		}
		viewInfo.handler = creator;
	}

	/**
	 * Only animation names known to StoreResources use a loader. Each view identifier keeps one
	 * loader, reused while the name is unchanged. When the name changes, the old loader's observer
	 * is removed and a new loader, scaled like the parent animation and falling back to
	 * "missingAnimation.animation", replaces it. Whatever the loader holds is returned at once;
	 * later changes arrive by notification.
	 */
	@Override
	protected Animation getCustomViewAnimation(final AnimationView animationView, final AnimatedViewInfo info, final AnimationView subAnimationView, String animationName) {
		List<String> animationResourceList = StoreResources.getResourceDefinition(animationName);
		if (animationResourceList == null) {
			return super.getCustomViewAnimation(animationView, info, subAnimationView, animationName);
		} else {
			if (resourceLoaders == null) {
				resourceLoaders = new HashMap<String, ResourceLoader.AnimationResourceLoader>();
				viewsLoading = new HashMap<ResourceLoader.AnimationResourceLoader, Dictionary>();
			}
			ResourceLoader.AnimationResourceLoader loader = resourceLoaders.get(info.getIdentifier());
			if (loader == null || ! loader.getResourceDefinitionName().equals(animationName)) {
				if (loader != null) {
					NotificationCenter.getDefaultCenter().removeObserver(this, null, loader);
				}
				loader = new ResourceLoader.AnimationResourceLoader(animationName, "missingAnimation.animation");
				loader.setScaleFactor(animationView.getSequence().getAnimation().getScale());
				resourceLoaders.put(info.getIdentifier(), loader);
				viewsLoading.put(loader, Dictionary.dictionaryWithObjectsAndKeys(animationView, "animationView", info, "animatedViewInfo", subAnimationView, "subAnimationView"));
				NotificationCenter.getDefaultCenter().addObserver(this, "customViewAnimationChanged", "PBAResourceListChanged", loader);
			}
			return loader.getResource();
		}
	}

	/**
	 * Called by name through the NotificationCenter registration in getCustomViewAnimation; the
	 * notification's object is the loader. The sub-view's sequence is rebuilt from the loader's
	 * current resource using the views recorded for that loader.
	 */
	private void customViewAnimationChanged(Notification note) {
		ResourceLoader.AnimationResourceLoader loader = (ResourceLoader.AnimationResourceLoader)note.getObject();
		Dictionary info = viewsLoading.get(loader);
		AnimationView animationView = (AnimationView)info.get("animationView");
		AnimatedViewInfo animatedViewInfo = (AnimatedViewInfo)info.get("animatedViewInfo");
		AnimationView subAnimationView = (AnimationView)info.get("subAnimationView");
		
		subAnimationView.setSequence(getCustomViewSequence(animationView, animatedViewInfo, subAnimationView, loader.getResource()));
	}
	
	/**
	 * Takes effect for a button only when the button updater next runs.
	 */
	public void setAnalyticsSource(String source) {
		analyticsSource = source;
	}
	
	public String getAnalyticsSource() {
		return analyticsSource;
	}
	
	/**
	 * A map from the property names used in animation configurations to the
	 * animation sequence properties they change.
	 */
	private static HashMap<String, AnimationSequence.Property> PROPERTY_NAME_TO_PROPERTY_MAP = new HashMap<String, AnimationSequence.Property>();
	static {
		// Keys are the exact, case- and space-sensitive names accepted in a configuration's
		// "property" entry: "Scale X" matches, "scaleX" does not.
		PROPERTY_NAME_TO_PROPERTY_MAP.put("X", AnimationSequence.Property.POSITION_X);
		PROPERTY_NAME_TO_PROPERTY_MAP.put("Y", AnimationSequence.Property.POSITION_Y);
		PROPERTY_NAME_TO_PROPERTY_MAP.put("Width", AnimationSequence.Property.SIZE_X);
		PROPERTY_NAME_TO_PROPERTY_MAP.put("Height", AnimationSequence.Property.SIZE_Y);
		PROPERTY_NAME_TO_PROPERTY_MAP.put("Scale X", AnimationSequence.Property.SCALE_X);
		PROPERTY_NAME_TO_PROPERTY_MAP.put("Scale Y", AnimationSequence.Property.SCALE_Y);
		PROPERTY_NAME_TO_PROPERTY_MAP.put("Rotation", AnimationSequence.Property.ROTATION);
		PROPERTY_NAME_TO_PROPERTY_MAP.put("Red", AnimationSequence.Property.COLOR_RED);
		PROPERTY_NAME_TO_PROPERTY_MAP.put("Green", AnimationSequence.Property.COLOR_GREEN);
		PROPERTY_NAME_TO_PROPERTY_MAP.put("Blue", AnimationSequence.Property.COLOR_BLUE);
		PROPERTY_NAME_TO_PROPERTY_MAP.put("Alpha", AnimationSequence.Property.COLOR_ALPHA);
		PROPERTY_NAME_TO_PROPERTY_MAP.put("Anchor X", AnimationSequence.Property.ANCHOR_X);
		PROPERTY_NAME_TO_PROPERTY_MAP.put("Anchor Y", AnimationSequence.Property.ANCHOR_Y);
		PROPERTY_NAME_TO_PROPERTY_MAP.put("Image Name", AnimationSequence.Property.IMAGE_NAME);
		PROPERTY_NAME_TO_PROPERTY_MAP.put("Display Mode", AnimationSequence.Property.IMAGE_DISPLAY_MODE);
		PROPERTY_NAME_TO_PROPERTY_MAP.put("Top Insets", AnimationSequence.Property.EDGE_INSETS_TOP);
		PROPERTY_NAME_TO_PROPERTY_MAP.put("Left Insets", AnimationSequence.Property.EDGE_INSETS_LEFT);
		PROPERTY_NAME_TO_PROPERTY_MAP.put("Bottom Insets", AnimationSequence.Property.EDGE_INSETS_BOTTOM);
		PROPERTY_NAME_TO_PROPERTY_MAP.put("Right Insets", AnimationSequence.Property.EDGE_INSETS_RIGHT);
		PROPERTY_NAME_TO_PROPERTY_MAP.put("Font", AnimationSequence.Property.FONT_NAME);
		PROPERTY_NAME_TO_PROPERTY_MAP.put("Tracking", AnimationSequence.Property.TRACKING);
		PROPERTY_NAME_TO_PROPERTY_MAP.put("Alignment", AnimationSequence.Property.ALIGNMENT);
		PROPERTY_NAME_TO_PROPERTY_MAP.put("Wrapping", AnimationSequence.Property.WRAPPING);
		PROPERTY_NAME_TO_PROPERTY_MAP.put("Text", AnimationSequence.Property.TEXT);
		PROPERTY_NAME_TO_PROPERTY_MAP.put("Sequence", AnimationSequence.Property.SEQUENCE_NAME);
		PROPERTY_NAME_TO_PROPERTY_MAP.put("Clipping", AnimationSequence.Property.CLIPPING);
	}
	
	/**
	 * IMAGE_NAME and FONT_NAME are the only string properties treated as resources. An unexpected
	 * property type asserts and falls back to FLOAT.
	 */
	private static AnimationDelegate.ValueType getValueTypeForAnimationProperty(AnimationSequence.Property property) {
		switch (property.getType()) {
		case INT:
			return ValueType.INT;
		case FLOAT:
			return ValueType.FLOAT;
		case STRING:
			switch (property) {
			case IMAGE_NAME:
			case FONT_NAME:
				return ValueType.RESOURCE;
			default:
				return ValueType.STRING;
			}
		default:
			Asserts.CSAssert(false);
			return ValueType.FLOAT;
		}
	}
	
	/**
	 * Each dictionary needs "identity" naming a view in the animation and may list sequences under
	 * "sequence"; without that list it applies to all sequences. It then either deletes, merges
	 * static config from "button" and "appProperties", or sets one "property" to "value" at an
	 * optional "time". An invalid entry logs a warning and is skipped; the rest still run.
	 */
	public static void configureAnimation(Animation animation, List<Dictionary> animationConfiguration) {
		// Local helper shared by the three kinds of edit. Names are converted with toString so
		// numeric names work, and a missing sequence logs a warning and is skipped without
		// stopping the others.
		abstract class SequenceLooper {
			private final List<Object> sequenceNames;
			private final Animation animation;
			private final String identity;
			
			SequenceLooper(List<Object> sequenceNames, Animation animation, String identity) {
				this.sequenceNames = sequenceNames;
				this.animation = animation;
				this.identity = identity;
			}
			
			public void forEachSpecifiedSequence() {
				if (sequenceNames != null) { // Only the named sequences
					for (Object sequenceName : sequenceNames) {
						String seqNameStr = sequenceName.toString(); // Just in case we get something else here (like a number)
						AnimationSequence seq = animation.getSequence(seqNameStr);
						if (seq != null) {
							runForEachSequence(seq);
						} else {
							Log.w("Animation does not contain a sequence named %s (specified for view %s)", sequenceName, identity);
						}
					}
				} else { // Apply to all sequences in the animation
					for (AnimationSequence seq: animation.getSequences()) {
						runForEachSequence(seq);
					}
				}
			}
			public abstract void runForEachSequence(AnimationSequence sequence);
		}
		if (animationConfiguration != null) {
			for (Dictionary configDict : animationConfiguration) {
				
				final String identity = configDict.getString("identity");
				if(identity == null) {
					Log.w("Invalid configuration dict. Missing identity. (dict=%s)", configDict);
					continue;
				}
				
				final AnimatedViewInfo view = animation.getView(identity);
				if (view == null) {
					Log.w("Animation does not contain view named %s", identity);
					continue;
				}
				
				List<Object> sequenceNames = configDict.getList("sequence");
				// Without a sequence list, the view is removed from the whole animation; with one,
				// only from those sequences.
				if (configDict.getBoolean("delete")) {
					if (sequenceNames == null) {
						animation.removeView(view);
					} else {
						SequenceLooper looper = new SequenceLooper(sequenceNames, animation, identity) {
							@Override
							public void runForEachSequence(AnimationSequence sequence) {
								sequence.removeView(view);
							}
						};
						looper.forEachSpecifiedSequence();
					}
				} else {
					Dictionary button = configDict.getDictionary("button", false);
					Dictionary appProperties = configDict.getDictionary("appProperties", false);
					
					// The presence of either dictionary selects a static-config merge, and any
					// "property" entry in the same dictionary is then ignored.
					if (appProperties != null || button != null) { // Static config changes rather than a single property
						List<String> animationResourceList = null;
						List<Dictionary> buttonAnimationConfig = null;
						
						if (button != null) {
							animationResourceList = CollectionUtilities.objectsOfType(button.getList("animation"), String.class);
							buttonAnimationConfig = CollectionUtilities.objectsOfType(button.getList("animationConfiguration"), Dictionary.class);
						}
						String animationUniqueID = null;
						if (animationResourceList != null) {
							animationUniqueID = StoreResources.getUniqueIdentifier(animationResourceList);
						}
						
						Dictionary propertiesDict = appProperties;
						// Button settings are added to a dictionary started from appProperties or
						// from empty. "style" gets the store identifier for the button's animation
						// list, and "PBAAnimationConfiguration" holds the button's configuration
						// for configureAnimationButton.
						if (animationUniqueID != null || buttonAnimationConfig != null) {
							// Button settings go into a copy of the app properties
							Dictionary newPropertiesDict;
							if (propertiesDict  != null) {
								newPropertiesDict = new Dictionary(propertiesDict);
							} else { // Make a new one
								newPropertiesDict = new Dictionary();
							}
							// Set the style and the animation configuration in the static config
							if (animationUniqueID != null) {
								newPropertiesDict.put("style", animationUniqueID);
							}
							if (buttonAnimationConfig != null) {
								newPropertiesDict.put("PBAAnimationConfiguration", buttonAnimationConfig);
							}
							propertiesDict = newPropertiesDict;
						}
						final Dictionary finalProperties = propertiesDict;
						SequenceLooper looper = new SequenceLooper(sequenceNames, animation, identity) {
							@Override
							public void runForEachSequence(AnimationSequence sequence) {
								// A sequence that already has a static config gets the new entries
								// merged over it, and matching keys are overwritten. A sequence
								// without one gets the merged properties as its config.
								Dictionary curStaticConfig = sequence.getStaticConfig(view);
								if (curStaticConfig == null) {
									curStaticConfig = finalProperties;
								} else {
									curStaticConfig.putAll(finalProperties);
								}
								sequence.setStaticConfig(curStaticConfig, view);
							}
						};
						looper.forEachSpecifiedSequence();

					} else { // A single animation property
						String propertyName = configDict.getString("property");


						final AnimationSequence.Property property = PROPERTY_NAME_TO_PROPERTY_MAP.get(propertyName);
						if (property == null) {
							Log.w("Unknown property name: %s", propertyName);
							continue;
						}

						final ValueType valueType;

						// Figure out the value types for the animation primitives
						valueType = getValueTypeForAnimationProperty(property);
						final float value;
						final int intValue;
						final String stringValue;

						// Each branch assigns all three finals so the anonymous looper can capture
						// them; the ones that do not apply get 0 or an empty string.
						switch (valueType) {
						case INT:
							intValue = configDict.getInt("value");
							stringValue = "";
							
							value = 0.0f;
							break;
						case STRING:
							stringValue = configDict.getString("value");
							
							intValue = 0;
							value = 0.0f;
							break;
						case FLOAT:
							// Positions are multiplied by ProShopScene.ANIMATION_SCALE_FACTOR, so
							// a value of 10 with a factor of 2 becomes 20. Every other float
							// property is used as given.
							if (property == AnimationSequence.Property.POSITION_Y || property == AnimationSequence.Property.POSITION_X) {
								value = configDict.getFloat("value") * ProShopScene.ANIMATION_SCALE_FACTOR;
							} else {
								value = configDict.getFloat("value");
							}
							
							intValue = 0;
							stringValue = "";
							break;
						case RESOURCE: {
							// The value is a list of resource names, reduced to one store
							// identifier in the same way as a button's animation list.
							stringValue = StoreResources.getUniqueIdentifier(CollectionUtilities.objectsOfType(configDict.getList("value"),  String.class));
							
							value = 0.0f;
							intValue = 0;
							break;
						}
						default:
							// Shouldn't be here.
							continue;
						}

						// Runs before any key frame changes, so currentName is the view's existing
						// image name; the animation records the new identifier as its substitute.
						if (property == AnimationSequence.Property.IMAGE_NAME) {
							String currentName = AnimationUtils.getStringPropertyInAnySequence(animation, identity, AnimationSequence.Property.IMAGE_NAME);
							AnimationUtils.addSubstituteImage(animation, currentName, stringValue);
						}

						// A key frame is added when a time is given or the view has no key frames
						// for this property yet; otherwise the existing value is replaced.

						Object timeData = configDict.get("time");

						final boolean hasTimeData = timeData != null;
						// A single KeyFrame instance is built here and passed to addKeyFrame in
						// every sequence for float properties.
						final AnimationSequence.KeyFrame frame = new AnimationSequence.KeyFrame(value);

						// A missing time becomes 0, and that 0 is also the time passed to
						// setProperty.
						final float time = PropertyListFetcher.convertToFloat(timeData, 0);
						SequenceLooper looper = new SequenceLooper(sequenceNames, animation, identity) {
							@Override
							public void runForEachSequence(AnimationSequence sequence) {
								// For example, "Alpha" without a time on a view that already has
								// alpha key frames calls setProperty at time 0. With "time" 1.5,
								// or with no alpha key frames at all, a key frame is added
								// instead.
								if (hasTimeData || sequence.getCountOfKeyFrames(view, property) == 0) { // Either there's a time specified or there's no keyframes at all
									switch (valueType) {
									case INT:
										sequence.addKeyFrame(view, property, time, intValue);
										break;
									case STRING:
										sequence.addKeyFrame(view, property, time, stringValue);
										break;
									case FLOAT:
										sequence.addKeyFrame(view, property, time, frame);
										break;
									case RESOURCE:
										sequence.addKeyFrame(view, property, time, stringValue);
										break;
									default:
										break;
									}
								} else { // No time and some key frames.
									switch (valueType) {
									case INT:
										sequence.setProperty(view, property, time, intValue);
										break;
									case STRING:
										sequence.setProperty(view, property, time, stringValue);
										break;
									case FLOAT:
										sequence.setProperty(view, property, time, value);
										break;
									case RESOURCE:
										sequence.setProperty(view, property, time, stringValue);
										break;
									default:
										break;
									}
								}
							}
						};
						looper.forEachSpecifiedSequence();
					}
				}
			}
		}
	}
}
