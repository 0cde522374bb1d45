package com.welronix.pbachallenge.ui;

import com.welronix.pbachallenge.MainApplication;
import com.welronix.pbachallenge.ui.focus.ButtonFocusLeaf;
import com.welronix.pbachallenge.ui.focus.FocusDisplayer;
import com.welronix.pbachallenge.ui.focus.FocusLayer;
import com.welronix.pbachallenge.ui.focus.FocusManager;
import com.welronix.pbachallenge.ui.focus.FocusNavigationItem;
import com.welronix.pbachallenge.ui.focus.FocusableItem;
import com.welronix.ui.View;
import com.welronix.ui.animation.Animation;
import com.welronix.ui.animation.AnimationView;
import com.welronix.ui.control.AnimationButton;
import com.welronix.util.NotificationCenter;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents one level in the navigation hierarchy.
 */
public class MainNavMenu {
	public static final String SELECTED_ROW_CHANGED_NOTIFICATION = "PBMainNavMenuSelectedRowChanged";

	private List<MainNavRowItem> items = new ArrayList<MainNavRowItem>();
	/**
	 * -1 means no row is selected; any index of 0 or more makes selection exclusive for the
	 * buttons.
	 */
	private int selectedItem = -1;
	private String title;
	private boolean scrolls;
	protected final MenuView view;
	private float scrollLocation;
	private int lastSelectedItem = -1;

	protected AnimationView.Delegate contentDelegate;
	protected String visibleContent;

	protected MainNavMenu(String title, MenuView menuView) {
		this.title = title;
		this.view = menuView;
	}

	/**
	 * Whether or not this particular menu scrolls.
	 */
	public boolean getScrolls() {
		return scrolls;
	}

	protected void setScrolls(boolean scrolls) {
		this.scrolls = scrolls;
	}

	public String getTitle() {
		return title;
	}

	public MenuView getMenuView() {
		return view;
	}

	public int getItemCount() {
		return items.size();
	}

	public MainNavRowItem getItem(int index) {
		return items.get(index);
	}

	public void addItem(MainNavRowItem item) {
		items.add(item);
	}

	public MainNavRowItem addItem(String itemTitle, String itemSubtitle, String imageName, String action) {
		MainNavRowItem newItem = new MainNavRowItem(itemTitle, itemSubtitle, imageName, action);
		// The tag is the item's index at the moment it was added, so it is only valid if items are
		// never removed or reordered.
		newItem.tag = items.size();
		addItem(newItem);
		return newItem;
	}

	/**
	 * Called before the {@link MainNavMenu} appears. The default
	 * implementation does nothing.
	 */
	public void menuWillAppear() {

	}

	/**
	 * Called after the {@link MainNavMenu} appears. The default implementation
	 * sets the default focus item if the platform uses focus navigation.
	 */
	public void menuDidAppear() {
		setDefaultFocusItem();
	}

	/**
	 * Called before the {@link MainNavMenu} disappears. The default
	 * implementation hides the MenuView's slideout content.
	 */
	public void menuWillDisappear() {
		// Passing null hides the content and forgets it, so it will not come back on reappear.
		showSlideoutContent(null, null);
	}

	/**
	 * Called after the {@link MainNavMenu} leaves the screen.
	 */
	public void menuDidDisappear() {

	}

	/**
	 * Called after the slideout content appears.
	 */
	public void slideoutDidAppear() {

	}

	/**
	 * Called when a view of the animation is loaded.
	 */
	public void didLoadView(Animation animation, String identifier, View view) {

	}

	/**
	 * Shows content in the MenuView's slide out window, or hides it when the
	 * identifier is null.
	 * 
	 * @param identifier
	 *            the name of the content to display
	 * @param delegate
	 *            an {@link AnimationView.Delegate} for the content
	 */
	protected void showSlideoutContent(String identifier, AnimationView.Delegate delegate) {
		// The identifier and delegate are remembered so that menuDidReappear can show the same
		// content again.
		if (identifier != null) {
			view.showSlideoutContent(identifier, delegate);
			visibleContent = identifier;
			contentDelegate = delegate;
		} else {
			view.hideSlideoutContent(false);
			visibleContent = null;
			contentDelegate = null;
		}
	}

	/**
	 * Whether slideout content will be shown again when this menu reappears.
	 * 
	 * @return true if slideout content was visible
	 */
	public boolean willShowContentOnReappear() {
		return visibleContent != null;
	}

	/**
	 * Called when this menu reappears, before the slideout content is shown
	 * again.
	 */
	public void menuWillReappear() {

	}

	/**
	 * Called when this menu reappears; shows the slideout content again if it
	 * was visible.
	 */
	public void menuDidReappear() {
		if (visibleContent != null) {
			view.showSlideoutContent(visibleContent, contentDelegate);
		}
		setDefaultFocusItem();
	}

	protected void setDefaultFocusItem() {
		if (MainApplication.getMainApplication().hasFocusNavigation()) {
			int visibleRow = getVisibleRow();
			List<FocusableItem> viewItems = view.getFocusItems();
			FocusManager manager = FocusManager.getSharedManager();
			// A visible row of -1 falls back to the first item. The view's focus items must not be
			// empty, or get() throws.
			FocusableItem defaultFocus = viewItems.get(visibleRow == -1 ? 0
					: visibleRow);
			FocusLayer layer = manager.getRootLayer();
			if (shouldGrabFocusOnAppear()) {
				FocusableItem toFocus = defaultFocus;
				// A remembered selection takes priority over the default when focus is grabbed. It
				// must be a valid index into the view's focus items.
				if (lastSelectedItem != -1) {
					toFocus = viewItems.get(lastSelectedItem);
				}
				layer.setFocus(toFocus,
						FocusDisplayer.NavigationType.PROGRAMMATIC);
			}
			// The default focus is always updated, even when this menu does not take focus.
			layer.setDefaultFocus(defaultFocus);
			TopBar.getSharedTopBar().setFocusNavigationLeft(
					"button_dailyspinner");
		}
	}
	
	protected String getTopMostFocusItem() {
		return "menuItem0";
	}

	protected boolean shouldGrabFocusOnAppear() {
		return true;
	}

	/**
	 * Called before the {@link MainNavMenu} is hidden.
	 */
	public void menuWillHide() {

	}

	public void menuDidHide() {

	}

	/**
	 * Return whether this {@link MainNavMenu} should disappear.
	 * 
	 * @return true if the menu may disappear
	 */
	public boolean menuShouldDisappear() {
		return true;
	}

	public void setSelectedItemIndex(int itemIndex, boolean triggerNavigation) {
		// The notification is posted only on a real change, so resetting the same index stays
		// silent.
		if (selectedItem != itemIndex) {
			selectedItem = itemIndex;

			if (triggerNavigation) {
				NotificationCenter.getDefaultCenter().postNotification(SELECTED_ROW_CHANGED_NOTIFICATION, this);
			}
		}
	}

	public int getSelectedItemIndex() {
		return selectedItem;
	}

	public boolean isExclusiveSelect() {
		return selectedItem >= 0;
	}

	public boolean isItemSelected(int row) {
		return selectedItem == row;
	}

	public float getScrollLocation() {
		return scrollLocation;
	}

	public void setScrollLocation(float scrollLocation) {
		this.scrollLocation = scrollLocation;
	}

	public int getVisibleRow() {
		return -1;
	}

	public FocusableItem createMenuFocusItem(int index, AnimationButton button,
			FocusableItem previousItem) {
		// The "menuItem"+index ids must match names used elsewhere, such as getTopMostFocusItem
		// and the spinner's down focus.
		ButtonFocusLeaf leaf = new ButtonFocusLeaf("menuItem" + index);
		leaf.setButton(button);
		return leaf;
	}

	public String getUpFocusItem() {
		return "button_dailyspinner";
	}

	public void setLastSelectedItem(int itemIndex) {
		lastSelectedItem = itemIndex;
	}

	public void setRightFocusItem(String rightFocusItem) {
		List<FocusableItem> viewItems = view.getFocusItems();
		for (FocusableItem item : viewItems) {
			// Every focus item of the view must be a FocusNavigationItem, or this cast throws.
			FocusNavigationItem navItem = (FocusNavigationItem) item;
			navItem.setNextFocus(FocusDisplayer.NavigationType.RIGHT,
					rightFocusItem);
		}
	}
}
