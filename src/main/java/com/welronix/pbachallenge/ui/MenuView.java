/*
 * Runs a stack of navigation menus inside one shared Animation, and drives each transition by
 * rewriting sequence names and then reacting when sequences finish. pushMenu, popMenu, replaceMenu
 * and popToRoot edit the menus list and call prepareMenuContent, which makes a new incoming menu
 * and row view and keeps the previous ones as outgoing. Animated changes then play list_next or
 * list_back and navTitle_out, and MenuAnimationDelegate.didFinishSequence chains the follow-up
 * sequences, calls the menu lifecycle hooks and restores window interaction. Slideout content
 * works the same way: runOnFinishCloseContent is held until slideout_in finishes. Subclasses
 * supply the first menu and the animation.
 */
package com.welronix.pbachallenge.ui;

import static com.welronix.pbachallenge.ui.focus.FocusDisplayer.NavigationType.RIGHT;
import static com.welronix.pbachallenge.ui.focus.FocusDisplayer.NavigationType.UP;
import static com.welronix.ui.animation.AnimationSequence.Property.CLIPPING;
import static com.welronix.ui.animation.AnimationSequence.Property.POSITION_Y;
import static com.welronix.ui.animation.AnimationSequence.Property.SEQUENCE_NAME;
import static com.welronix.ui.animation.AnimationSequence.Property.TEXT;

import com.welronix.pbachallenge.MainApplication;
import com.welronix.pbachallenge.game.data.Circuit;
import com.welronix.pbachallenge.scene.GameScene;
import com.welronix.pbachallenge.ui.focus.FocusDisplayer;
import com.welronix.pbachallenge.ui.focus.FocusGroup;
import com.welronix.pbachallenge.ui.focus.FocusLayer;
import com.welronix.pbachallenge.ui.focus.FocusManager;
import com.welronix.pbachallenge.ui.focus.FocusableItem;
import com.welronix.pbachallenge.ui.navmenus.CircuitList;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.pbachallenge.util.AnimationUtils;
import com.welronix.system.crashreport.Asserts;
import com.welronix.ui.Director;
import com.welronix.ui.View;
import com.welronix.ui.Window;
import com.welronix.ui.animation.AnimatedViewInfo;
import com.welronix.ui.animation.Animation;
import com.welronix.ui.animation.AnimationSequence;
import com.welronix.ui.animation.AnimationView;
import com.welronix.ui.control.AbstractButton;
import com.welronix.ui.control.AnimationButton;
import com.welronix.ui.control.ScrollView;
import com.welronix.ui.event.KeyEvent;
import com.welronix.util.Dictionary;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;
import com.welronix.util.ReflectionUtils;
import com.welronix.util.Size;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public abstract class MenuView extends View implements GameScene.GameSceneView {

	/**
	 * Posted with this view as the object when menuMain_in or menuMain_out finishes playing.
	 */
	public static final String MENU_DID_APPEAR = "PBMainMenuViewDidAppear";
	public static final String MENU_DID_DISAPPEAR = "PBMainMenuViewDidDisappear";

	/**
	 * Row views are named by this prefix plus the row index, e.g. "menuListButton3" for row 3;
	 * createViewForMenu parses the index back out.
	 */
	private static final String LIST_BUTTON_IDENTIFIER_PREFIX = "menuListButton";

	/**
	 * Checked by escapePressed, so a pop only happens while the menu is on screen.
	 */
	private boolean onScreen;

	/**
	 * Navigation stack: index 0 is the root and the last element is the top menu.
	 */
	private ArrayList<MainNavMenu> menus;
	private AnimationView animationView;
	private MenuAnimationDelegate animationDelegate;
	/**
	 * Shared animation whose child sequence names are rewritten through AnimationUtils to choose
	 * what plays next.
	 */
	private Animation animation;
	/**
	 * incomingMenu is the top menu. outgoingMenu is the one being left; it stays set so its rows
	 * can still be built and shown in the second scroll view during list_next or list_back.
	 */
	private MainNavMenu incomingMenu, outgoingMenu;
	// Content is a view in the scrollView. It has the menu contents in them.
	private AnimationView incomingContent, outgoingContent;
	/**
	 * Set in configureScrollViewContent for the scroll view whose identifier ends in "0".
	 */
	private ScrollView incomingScrollView;
	/**
	 * True from the moment slideout content is requested until hideSlideoutContent or
	 * setSlideoutOpen(false, ...) clears it.
	 */
	private boolean displayingContent;
	private AnimationView.Delegate contentDelegate;
	/**
	 * Deferred action that the delegate runs once and then clears after slideout_in finishes.
	 */
	private Runnable runOnFinishCloseContent;
	/**
	 * Collapses several row-change notifications into one refreshRows call.
	 */
	private boolean rowRefreshScheduled;
	/**
	 * Starts true so the constructor's setSlideoutOpen(false, false) sees a change and writes the
	 * closed state.
	 */
	private boolean slideoutVisible = true;
	/**
	 * Focus items for the current menu's rows, in row order, rebuilt by prepareMenuContent.
	 */
	private List<FocusableItem> focusItems = new ArrayList<FocusableItem>();

	private FocusLayer menuFocusLayer;

	public final SaveGame saveGame;

	/**
	 * The animation view and its delegate must exist before pushMenu, because prepareMenuContent
	 * and the delegate callbacks use them. The first pushMenu has only one menu on the stack, so
	 * it takes the non-animated branch. After sizing, y = screen height minus view height keeps
	 * the menu on the bottom edge.
	 */
	public MenuView(SaveGame aSaveGame) {
		saveGame = aSaveGame;
		menus = new ArrayList<MainNavMenu>();

		animationView = new AnimationView();
		animationDelegate = new MenuAnimationDelegate();
		animationView.setDelegate(animationDelegate);
		addSubview(animationView);

		animation = loadAnimation();

		pushMenu(getInitialMenu(), false);
		animationView.setSequence(animation.getSequence("menuMain_in"));

		setSlideoutOpen(false, false);

		sizeToFit();
		setPosition(0, Director.screenSize.height - getHeight());
	}

	@Override
	public GameScene.GameSceneLayers getGameSceneLayer() {
		return GameScene.GameSceneLayers.MENU;
	}

	/**
	 * Always reports the key as consumed. It pops only while on screen and after the current
	 * sequence has played to its end.
	 */
	@Override
	public boolean escapePressed(KeyEvent keyEvent) {
		if (onScreen && shouldWindowInteractionBeEnabled()) {
			popMenu();
		}
		return true;
	}

	/**
	 * Reached from popMenu when only the root menu is left on the stack.
	 */
	protected void popRootMenu() {
		if (displayingContent) {
			// Don't pop the root menu when slideout content is being displayed.
			return;
		}
	}

	/**
	 * On removal, the key window is re-enabled so an unfinished transition can't leave input
	 * switched off. When added, interaction is recomputed and the current menu picks its default
	 * focus.
	 */
	@Override
	public void didMoveFromWindow(Window oldWindow) {
		if (getWindow() == null) {
			Director.getKeyWindow().setInteractionEnabled(true);
		} else {
			resetWindowInteractionEnabled();
			getCurrentMenu().setDefaultFocusItem();
		}
	}

	private void resetWindowInteractionEnabled() {
		Director.getKeyWindow().setInteractionEnabled(shouldWindowInteractionBeEnabled());
	}

	private void disableWindowInteraction() {
		Director.getKeyWindow().setInteractionEnabled(false);
	}

	/**
	 * Interaction is allowed outside a window, with no sequence, or once the sequence has reached
	 * its duration. For example, at 0.3 of a 0.5 duration it returns false.
	 */
	private boolean shouldWindowInteractionBeEnabled() {
		return getWindow() == null
				|| animationView.getSequence() == null
				|| animationView.getCurrentTime() >= animationView.getSequence().getDuration();
	}

	/**
	 * Showing adds the view to the game scene, pushes it as key view and lets the menu know.
	 * Hiding while slideout content is open first closes the slideout and defers the call. When
	 * slideout_in finishes, setOnScreen(false) runs again with displayingContent false, so it
	 * reaches the menuMain_out branch.
	 */
	public void setOnScreen(boolean shouldBeOnScreen) {
		if (onScreen == shouldBeOnScreen) {
			return;
		}
		if (shouldBeOnScreen) {
			onScreen = true;
			if (!onScreen) {
				return;
			}
			saveGame.gameScene.addSubview(this);
			// If slideoutVisible is false but displayingContent is true (showSlideoutContent
			// doesn't touch slideoutVisible), the OR forces a change. setSlideoutOpen then really
			// writes slideout_empty and clears displayingContent.
			if (!incomingMenu.willShowContentOnReappear()) {
				slideoutVisible = slideoutVisible || displayingContent;
				setSlideoutOpen(false, false);
				setAlternateContentVisible(true);
			}

			saveGame.gameScene.pushKeyView(this);
			incomingMenu.menuWillReappear();
			saveGame.moneyTreeManager.HarvestMoneyTrees();
		} else {
			incomingMenu.menuWillHide();
			setAlternateContentVisible(false);
		}

		// onScreen is left unchanged on this path, so the deferred call isn't stopped by the
		// equality check at the top.
		if (!shouldBeOnScreen && displayingContent) {
			hideSlideoutContent(true);
			runOnFinishCloseContent = new Runnable() {

				@Override
				public void run() {
					setOnScreen(false);
				}
			};
			return;
		} else {
			onScreen = shouldBeOnScreen;
		}

		// The delegate handles the end of these: menuMain_in switches to menuMain_static, and
		// menuMain_out pops the key view and removes this view.
		String sequenceName = shouldBeOnScreen ? "menuMain_in" : "menuMain_out";
		animationView.setSequence(animation.getSequence(sequenceName));

		// Once the show or hide sequence has started, no deferred call is left pending.
		runOnFinishCloseContent = null;
	}

	public MainNavMenu getCurrentMenu() {
		return incomingMenu;
	}

	/**
	 * Works only when there is no current menu or the current one agrees to leave. The current
	 * menu must become outgoingMenu before prepareMenuContent, which stops observing
	 * outgoingMenu's items. The animated path disables input and leaves the rest to the delegate.
	 * The other path sets the title and content at once.
	 */
	public void pushMenu(MainNavMenu menu, boolean animated) {
		if (incomingMenu == null || incomingMenu.menuShouldDisappear()) {
			menus.add(menu);
			outgoingMenu = incomingMenu;
			outgoingContent = incomingContent;
			prepareMenuContent(menu);

			if (outgoingMenu != null) {
				outgoingMenu.menuWillDisappear();
			}
			incomingMenu.menuWillAppear();

			if (menus.size() > 1 && animated) {
				disableWindowInteraction();
				AnimationUtils.setProperty(animation, "menuMain_static", "list_static", SEQUENCE_NAME, "list_next");
				AnimationUtils.setProperty(animation, "menuMain_static", "list_static", CLIPPING, 1);
				AnimationUtils.setProperty(animation, "menuMain_static", "navTitle_static", SEQUENCE_NAME, "navTitle_out");
			} else {
				resetWindowInteractionEnabled();
				setTitle(incomingMenu.getTitle());

				if (incomingScrollView != null) {
					setScrollViewContentView(incomingScrollView, incomingContent, incomingMenu);
				}
			}
		}
	}

	/**
	 * Drops the top entry and pushes the new menu in its place; the same guard is checked again
	 * inside pushMenu.
	 */
	public void replaceMenu(MainNavMenu newMenu, boolean animated) {
		if (incomingMenu == null || incomingMenu.menuShouldDisappear()) {
			menus.remove(menus.size() - 1);
			pushMenu(newMenu, animated);
		}
	}

	/**
	 * Every menu but the last is only appended, with no content or lifecycle calls. For (true, A,
	 * B, C), A and B go on the stack silently and C goes through pushMenu. At least one menu is
	 * required, since newMenus[length - 1] is read.
	 */
	public void pushMenus(boolean animated, MainNavMenu... newMenus) {
		for (int i = 0; i < newMenus.length - 1; i++) {
			menus.add(newMenus[i]);
		}
		pushMenu(newMenus[newMenus.length - 1], animated);
	}

	/**
	 * Root without a back button uses mainMenuNav, a CircuitList uses menuCircuitNav, and anything
	 * else uses menuNav. Both values are written into every sequence so whichever one plays shows
	 * them.
	 */
	private void setTitle(String title) {
		String holderSequence;
		if (menus.size() == 1 && !getBackButtonVisibleOnRootMenu()) {
			holderSequence = "mainMenuNav";
		} else if (incomingMenu instanceof CircuitList) {
			holderSequence = "menuCircuitNav";
		} else {
			holderSequence = "menuNav";
		}
		AnimationUtils.setPropertyInAllSequences(animation, "menuNav", SEQUENCE_NAME, holderSequence);

		AnimationUtils.setPropertyInAllSequences(animation, "menuTitle", TEXT, title);
	}

	protected boolean getBackButtonVisibleOnRootMenu() {
		return false;
	}

	protected void setAlternateContentVisible(boolean shouldBeVisible) {
		// Do nothing -- for subclasses.
	}

	/**
	 * A slideout_content view that already exists gets the new delegate so it can react to being
	 * replaced. contentDelegate is kept so willLoadView gives it to a newly loaded
	 * slideout_content. If content is already showing, only the content sequence changes and no
	 * slide-out plays.
	 */
	public void showSlideoutContent(String sequenceToDisplay, AnimationView.Delegate delegate) {
		setAlternateContentVisible(false);
		// Let what we're taking over know that we're taking over so that it can
		// clean itself up.
		AnimationView currentView = (AnimationView) animationView.getView("slideout_static.slideout_content");
		if (currentView != null) {
			currentView.setDelegate(delegate);
		}

		// Set up the content to show.
		contentDelegate = delegate;
		AnimationUtils.setPropertyInAllSequences(animation, "slideout_content", SEQUENCE_NAME, sequenceToDisplay);

		if (!displayingContent) {
			AnimationUtils.setProperty(animation, "menuMain_static", "slideout_static", SEQUENCE_NAME, "slideout_out");
			displayingContent = true;
		}
	}

	/**
	 * The finish of slideout_in runs runOnFinishCloseContent. With hideMenuButtons true the
	 * alternate content stays hidden, which setOnScreen uses when leaving the screen.
	 */
	public void hideSlideoutContent(boolean hideMenuButtons) {
		if (displayingContent) {
			displayingContent = false;
			// If focusable content is added (e.g. back button), clear it out so
			// that it doesn't come back when the content is reloaded.
			AnimationDelegate.removeAllFocusItems(animationView.getView("slideout_static"));
			AnimationUtils.setProperty(animation, "menuMain_static", "slideout_static", SEQUENCE_NAME, "slideout_in");
			if (!hideMenuButtons) {
				setAlternateContentVisible(true);
			}
		}
	}

	public Animation getAnimation() {
		return animation;
	}

	/**
	 * Builds a fresh row view for the menu. Row views come from
	 * MenuAnimationDelegate.willLoadView, which tells incomingContent and outgoingContent apart by
	 * identity.
	 */
	private void prepareMenuContent(MainNavMenu menu) {
		stopObservingOldMenuItems();

		//Create the new menu
		incomingMenu = menu;
		incomingContent = new AnimationView();
		incomingContent.setDelegate(animationDelegate);

		startObservingNewMenuItems();

		boolean menuScrolls = menu.getScrolls();

		String sequenceName = menuScrolls ? "mainListStacked" : "mainListSpaced";

		String path = sequenceName + ".animation";
		Animation contentAnimation = Animation.load(path, true);
		AnimationSequence sequence = contentAnimation.getSequence(sequenceName);

		if (menuScrolls) {
			// The row spacing comes from rows 0 and 1 before any rows are removed. For example,
			// startY 10 and secondY 60 give spacing 50. With 4 items, rows 2 and 3 are copied from
			// row 0 at y 110 and 160, and the height grows by 2 × 50 = 100. With 1 item, row 1 is
			// removed and the height shrinks by 50.
			int numItems = menu.getItemCount();

			AnimatedViewInfo firstInfo = contentAnimation.getView(LIST_BUTTON_IDENTIFIER_PREFIX + '0');
			AnimatedViewInfo secondInfo = contentAnimation.getView(LIST_BUTTON_IDENTIFIER_PREFIX + '1');
			float startY = sequence.getFloatProperty(firstInfo, POSITION_Y, 0f);
			float secondY = sequence.getFloatProperty(secondInfo, POSITION_Y, 0f);
			float spacing = secondY - startY;

			// Remove views in the sequence for the items we don't have (e.g. if
			// there is only one item)
			for (int i = numItems; i < 2; i++) {
				contentAnimation.removeView(contentAnimation.getView(LIST_BUTTON_IDENTIFIER_PREFIX + i));
			}

			// Now add views in the sequence for any other items in the menu.
			for (int i = 2; i < numItems; i++) {
				AnimatedViewInfo info = new AnimatedViewInfo(contentAnimation, LIST_BUTTON_IDENTIFIER_PREFIX + i, firstInfo.getType());
				sequence.copyView(firstInfo, info);
				sequence.setProperty(info, POSITION_Y, 0f, i * spacing + startY);
			}

			Size sequenceSize = sequence.getSize(null);
			sequenceSize.height += (numItems - 2) * spacing;
			sequence.setSize(sequenceSize);
		}

		incomingContent.setSequence(sequence);

		// When the list container is playing something other than list_static, both scroll views
		// are filled here: the incoming content in the tracked one and the outgoing content in
		// "scrollView1".
		if (incomingScrollView != null) {
			View scrollSuper = incomingScrollView.getSuperview();
			if (scrollSuper instanceof AnimationView) {
				AnimationSequence scrollSequence = ((AnimationView) scrollSuper).getSequence();
				if (scrollSequence != null && !"list_static".equals(scrollSequence.getName())) {
					if (incomingScrollView != null) {
						setScrollViewContentView(incomingScrollView, incomingContent, incomingMenu);
					}
					ScrollView outgoing = (ScrollView) getViewWithID("scrollView1");
					if (outgoing != null && outgoingContent != null && outgoingMenu != null) {
						setScrollViewContentView(outgoing, outgoingContent, outgoingMenu);
					}
				}
			}
		}

		// Rebuilds menuListGroup for the new rows. Each item is linked to the item before it, and
		// an item already in the group with the same identifier is removed first so it isn't
		// registered twice.
		if (MainApplication.getMainApplication().hasFocusNavigation()) {
			focusItems.clear();
			int count = menu.getItemCount();
			FocusManager fm = FocusManager.getSharedManager();
			FocusGroup group = fm.getCurrentLayer().getFocusGroup("menuListGroup", true);
			
			group.setNextFocus(RIGHT, getRightFocusItem());
			group.setNextFocus(UP, getUpFocusItem());
			for (int i = 0; i < count; i++) {
				AnimationButton button = (AnimationButton) incomingContent
						.getView(LIST_BUTTON_IDENTIFIER_PREFIX + i);
				FocusableItem item = createMenuFocusItem(i, button, i > 0 ? focusItems.get(i - 1) : null);

				FocusableItem oldItem = group.getFocusableItem(item.getIdentifier());
				if (oldItem != null) {
					group.removeFocusableItem(oldItem);
				}

				focusItems.add(item);
				group.addFocusableItem(item);
			}
		}
	}

	private FocusableItem createMenuFocusItem(int index, AnimationButton button, FocusableItem previous) {
		return incomingMenu.createMenuFocusItem(index, button, previous);
	}

	/**
	 * Adds one observer per row item for row changes and one on the menu for selection changes.
	 * The handler is found by its method name through reflection, so renaming noteRowChanged
	 * breaks this lookup.
	 */
	private void startObservingNewMenuItems() {
		int count = incomingMenu.getItemCount();
		NotificationCenter noteCenter = NotificationCenter.getDefaultCenter();
		Method noteRowChangedMethod = ReflectionUtils.findMethod(this, "noteRowChanged", Notification.class);
		for (int i = 0; i < count; i++) {
			noteCenter.addObserver(this, noteRowChangedMethod, "PBMainNavRowItemChanged", incomingMenu.getItem(i));
		}
		noteCenter.addObserver(this, "noteSelectedRowChanged", "PBMainNavMenuSelectedRowChanged", incomingMenu);
	}

	@SuppressWarnings("unused")
	private void noteRowChanged(Notification note) {
		setRowButtonsNeedRefresh(true);
	}

	@SuppressWarnings("unused")
	private void noteSelectedRowChanged(Notification note) {
		setRowButtonsNeedRefresh(true);
	}

	/**
	 * Many notifications within one main-thread pass lead to a single refreshRows. The flag is
	 * cleared before refreshing, so a change made during the refresh schedules another one.
	 */
	private void setRowButtonsNeedRefresh(boolean needsRefresh) {
		if (needsRefresh && !rowRefreshScheduled) {
			rowRefreshScheduled = true;
			Director.runOnMainThread(new Runnable() {

				@Override
				public void run() {
					rowRefreshScheduled = false;
					refreshRows();
				}
			});
		}
	}

	/**
	 * Updates the existing buttons in place by passing each one to updateListRowButton. It stops
	 * and asserts at the first missing view.
	 */
	private void refreshRows() {
		int count = incomingMenu.getItemCount();
		for (int i = 0; i < count; i++) {
			if (incomingContent == null) {
				Asserts.CSAssert(false, "incomingContent for incomingMenu (%s) is null", incomingMenu);
				break;
			}
			PBAAnimationButton buttonToUpdate = (PBAAnimationButton) incomingContent.getView(LIST_BUTTON_IDENTIFIER_PREFIX + i);
			if (buttonToUpdate == null) {
				Asserts.CSAssert(false, "MenuView.refreshRows: incomingContent for incomingMenu (%s) has no button for index %d (count=%d)", incomingMenu, i, count);
				break;
			}
			animationDelegate.updateListRowButton(buttonToUpdate, buttonToUpdate.getAnimation(), incomingMenu, i);
		}
	}

	/**
	 * Reads outgoingMenu, so callers have to assign it before prepareMenuContent runs.
	 */
	private void stopObservingOldMenuItems() {
		if (outgoingMenu != null) {
			int count = outgoingMenu.getItemCount();
			NotificationCenter noteCenter = NotificationCenter.getDefaultCenter();
			for (int i = 0; i < count; i++) {
				noteCenter.removeObserver(this, "PBMainNavRowItemChanged", outgoingMenu.getItem(i));
			}
			noteCenter.removeObserver(this, "PBMainNavMenuSelectedRowChanged", outgoingMenu);
		}
	}

	/**
	 * Input is disabled at once and the delegate restores it when list_back finishes. If slideout
	 * content is open, it is closed first and popMenu is run again after slideout_in. The scroll
	 * page is saved so setScrollViewContentView can restore it later.
	 */
	public void popMenu() {
		if (incomingMenu.menuShouldDisappear()) {
			disableWindowInteraction();
			clearFocusItem();
			if (displayingContent) {
				runOnFinishCloseContent = new Runnable() {

					@Override
					public void run() {
						popMenu();
					}
				};
				hideSlideoutContent(false);
			} else {
				incomingMenu.setScrollLocation(incomingScrollView.getCurrentPageY());

				int size = menus.size();
				if (size > 1) {
					menus.remove(size - 1);
					outgoingMenu = incomingMenu;
					outgoingContent = incomingContent;
					prepareMenuContent(menus.get(size - 2));

					outgoingMenu.menuWillDisappear();
					incomingMenu.menuWillAppear();

					AnimationUtils.setProperty(animation, "menuMain_static", "list_static", SEQUENCE_NAME,
							"list_back");
					AnimationUtils.setProperty(animation, "menuMain_static", "list_static", CLIPPING, 1);
					AnimationUtils.setProperty(animation, "menuMain_static", "navTitle_static", SEQUENCE_NAME,
							"navTitle_out");
				} else {
					resetWindowInteractionEnabled();
					popRootMenu();
				}
			}
		}
	}

	/**
	 * Switches straight to the root with no list animation. Menus in between are dropped without
	 * lifecycle calls, and only the top menu gets menuWillDisappear. No list sequence starts here,
	 * so the delegate never calls menuDidAppear or menuDidDisappear for this change.
	 */
	public void popToRoot() {
		int size = menus.size();
		if (size > 1) {
			clearFocusItem();
			for (int i = size - 1; i > 0; i--) {
				menus.remove(i);
			}
			outgoingMenu = incomingMenu;
			outgoingContent = incomingContent;
			prepareMenuContent(menus.get(0));

			outgoingMenu.menuWillDisappear();
			incomingMenu.menuWillAppear();

			setScrollViewContentView(incomingScrollView, incomingContent, incomingMenu);
			setTitle(incomingMenu.getTitle());
		}
	}

	/**
	 * Clears programmatic focus so no row stays focused through the transition.
	 */
	private void clearFocusItem() {
		FocusManager.getSharedManager().getCurrentLayer().setFocus((FocusableItem) null,
				FocusDisplayer.NavigationType.PROGRAMMATIC);

	}

	/**
	 * Acts only when the requested state differs, and keeps displayingContent in step. The
	 * non-animated path jumps to the end states; the animated path plays slideout_out or
	 * slideout_in.
	 */
	private void setSlideoutOpen(boolean shouldBeOpen, boolean animated) {
		if (slideoutVisible != shouldBeOpen) {
			slideoutVisible = shouldBeOpen;
			displayingContent = shouldBeOpen;
			AnimationSequence state = animation.getSequence("menuMain_static");

			String transition;
			if (!animated) {
				transition = shouldBeOpen ? "slideout_static" : "slideout_empty";
			} else {
				transition = shouldBeOpen ? "slideout_out" : "slideout_in";
			}
			AnimationUtils.setProperty(animation, state, "slideout_static", SEQUENCE_NAME, transition);
		}
	}

	protected boolean getDisplayingContent() {
		return displayingContent;
	}

	protected List<MainNavMenu> getMenus() {
		return menus;
	}

	/**
	 * Replaces the scroll content, resizes it and then restores the position. With a visible row,
	 * goalY is the row's anchor point and the value passed is that minus the scroll height, never
	 * below 0. For example, y 400, height 50 and anchor 0.5 give 425, and with a scroll height of
	 * 300 this becomes 125. Otherwise the saved location is clamped to [0, pageCountY - 1], so a
	 * saved 7 with 5 pages becomes 4.
	 */
	protected void setScrollViewContentView(ScrollView scrollView, View contentView, MainNavMenu menu) {
		scrollView.getContentView().removeAllSubviews();
		scrollView.getContentView().addSubview(contentView);

		scrollView.getContentView().sizeToFit();
		scrollView.resetScrollSize();

		int visibleRow = menu.getVisibleRow();
		scrollView.setClippingEnabled(menu.getScrolls());
		if (visibleRow != -1) {
			View view = contentView.getViewWithID(LIST_BUTTON_IDENTIFIER_PREFIX + visibleRow);
			if (view != null) {
				float goalY = view.getY() + view.getHeight() * view.getAnchorY();
				float minY = goalY - scrollView.getHeight();
				if (minY < 0) {
					minY = 0;
				}
				scrollView.scrollToPage(0, (int) minY, false);
			} else {
				scrollView.scrollToPage(0, Math.max(Math.min((int)menu.getScrollLocation(), scrollView.getPageCountY() - 1), 0), false);
			}
		} else {
			scrollView.scrollToPage(0, Math.max(Math.min((int)menu.getScrollLocation(), scrollView.getPageCountY() - 1), 0), false);
		}
	}

	/**
	 * The button tag is the row index set by updateListRowButton. The row's action names a method
	 * on the menu: a version taking MainNavRowItem is preferred, then a no-argument one, and if
	 * neither exists nothing happens.
	 */
	public void menuButtonPressed(AbstractButton<?> pressedButton) {
		incomingMenu.setScrollLocation(incomingScrollView.getCurrentPageY());
		incomingMenu.setLastSelectedItem(pressedButton.tag);

		MainNavRowItem item = incomingMenu.getItem(pressedButton.tag);
		String action = item.getAction();
		boolean actionNeedsArg;
		Method method = ReflectionUtils.findMethod(incomingMenu, action, MainNavRowItem.class);
		if (method != null) {
			actionNeedsArg = true;
		} else {
			actionNeedsArg = false;
			method = ReflectionUtils.findMethod(incomingMenu, action);
		}
		if (method != null) {
			if (actionNeedsArg) {
				ReflectionUtils.executeMethod(method, incomingMenu, item);
			} else {
				ReflectionUtils.executeMethod(method, incomingMenu);
			}
		}
	}

	public List<FocusableItem> getFocusItems() {
		return focusItems;
	}

	protected void updateAuxiliaryFocusNavigation() {
	}

	public String getRightFocusItem() {
		return null;
	}

	public String getUpFocusItem() {
		// Falls back to "button_dailyspinner" when no menu is set.
		return incomingMenu != null ? incomingMenu.getUpFocusItem() : "button_dailyspinner";
	}
	
	public FocusLayer getMenuFocusLayer() {
		return menuFocusLayer;
	}
	
	/**
	 * Asserts that the layer is assigned only once.
	 */
	public void setMenuFocusLayer(FocusLayer newFocusLayer) {
		Asserts.CSAssert(menuFocusLayer == null);
		menuFocusLayer = newFocusLayer;
	}

	/**
	 * Called from the MenuView constructor before any subclass constructor body runs, so subclass
	 * fields set there are not yet assigned.
	 */
	protected abstract MainNavMenu getInitialMenu();

	protected abstract Animation loadAnimation();

	/**
	 * didFinishSequence links the animations. navTitle_out leads to navTitle_in, with the title
	 * changed while it is hidden. list_next and list_back reset list_static and finish the menu
	 * hooks. slideout_in sets the empty state and then runs the deferred action.
	 */
	private class MenuAnimationDelegate extends AnimationDelegate {
		@Override
		public void didFinishSequence(AnimationView view, AnimationSequence sequence) {
			String seq = sequence.getName();
			if (seq.equals("menuMain_in")) {
				resetWindowInteractionEnabled();
				NotificationCenter.getDefaultCenter().postNotification(MENU_DID_APPEAR, MenuView.this);
				animationView.setSequence(animation.getSequence("menuMain_static"));
				if (MainApplication.getMainApplication().hasFocusNavigation()) {
					FocusManager fm = FocusManager.getSharedManager();
					FocusGroup group = fm.getCurrentLayer().getFocusGroup("menuListGroup", true);
					// Removes and re-adds each of the current rows' focus items now that the
					// static sequence is in place.
					for (FocusableItem item : focusItems) {
						group.removeFocusableItem(item);
						group.addFocusableItem(item);
					}
					group.setNextFocus(RIGHT, getRightFocusItem());
					group.setNextFocus(UP, getUpFocusItem());
				}
				incomingMenu.menuDidReappear();
				
				updateAuxiliaryFocusNavigation();
			} else if (seq.equals("menuMain_out")) {
				saveGame.gameScene.popKeyView(MenuView.this);

				resetWindowInteractionEnabled();
				NotificationCenter.getDefaultCenter().postNotification(MENU_DID_DISAPPEAR, MenuView.this);
				removeFromParent();
				incomingMenu.menuDidHide();
			} else if (seq.equals("list_next") || seq.equals("list_back")) {
				resetWindowInteractionEnabled();
				if (outgoingMenu != null) {
					outgoingMenu.menuDidDisappear();
				}
				incomingMenu.menuDidAppear();
				
				saveGame.updateScreenshot();
				updateAuxiliaryFocusNavigation();

				AnimationUtils.setProperty(animation, "menuMain_static", "list_static", SEQUENCE_NAME, "list_static");
			} else if (seq.equals("navTitle_out")) {
				AnimationUtils.setProperty(animation, "menuMain_static", "navTitle_static", SEQUENCE_NAME,
						"navTitle_in");
				setTitle(incomingMenu.getTitle());
			} else if (seq.equals("navTitle_in")) {
				AnimationUtils.setProperty(animation, "menuMain_static", "navTitle_static", SEQUENCE_NAME,
						"navTitle_static");
			} else if (seq.equals("slideout_out")) {
				AnimationUtils.setProperty(animation, "menuMain_static", "slideout_static", SEQUENCE_NAME,
						"slideout_static");
				if (incomingMenu != null) {
					incomingMenu.slideoutDidAppear();
				}
			} else if (seq.equals("slideout_in")) {
				AnimationUtils.setProperty(animation, "menuMain_static", "slideout_static", SEQUENCE_NAME,
						"slideout_empty");
				if (runOnFinishCloseContent != null) {
					runOnFinishCloseContent.run();
					runOnFinishCloseContent = null;
				}
			}
		}

		/**
		 * Row views inside incomingContent or outgoingContent are built from their menu's items.
		 * Any other view is loaded by the base delegate, and slideout_content gets the stored
		 * content delegate.
		 */
		@Override
		public View willLoadView(AnimationView animationView, AnimatedViewInfo animatedView) {
			View newView;
			if (animationView == incomingContent) {
				newView = createViewForMenu(incomingMenu, animatedView);
			} else if (animationView == outgoingContent) {
				newView = createViewForMenu(outgoingMenu, animatedView);
			} else {
				newView = super.willLoadView(animationView, animatedView);
				if (animatedView.getIdentifier().equals("slideout_content")) {
					((AnimationView) newView).setDelegate(contentDelegate);
				}
			}
			return newView;
		}

		/**
		 * Every loaded view is passed to the incoming menu. The title view takes no input, and
		 * interaction is recomputed after it loads.
		 */
		@Override
		public View didLoadView(AnimationView animationView, View innerView, AnimatedViewInfo animatedView) {
			String viewIdentifier = animatedView.getIdentifier();
			incomingMenu.didLoadView(animationView.getSequence().getAnimation(), viewIdentifier, innerView);
			if (viewIdentifier.equals("navTitle_static")) {
				innerView.setInteractionEnabled(false);
				resetWindowInteractionEnabled();
			}
			return innerView;
		}

		/**
		 * Views inside the row content views skip the base static configuration.
		 */
		@Override
		public void applyStaticConfig(AnimationView animationView, AnimatedViewInfo animatedView, View view) {
			if (animationView != incomingContent && animationView != outgoingContent) {
				super.applyStaticConfig(animationView, animatedView, view);
			}
		}

		private View createViewForMenu(MainNavMenu menu, AnimatedViewInfo info) {
			String id = info.getIdentifier();
			// "menuListButton12" loses its 14-character prefix and parses to 12. A suffix that
			// isn't a number throws NumberFormatException.
			int index = Integer.parseInt(id.substring(LIST_BUTTON_IDENTIFIER_PREFIX.length()));
			MainNavRowItem item = menu.getItem(index);
			Animation buttonAnimation = item.loadButtonAnimation();
			return updateListRowButton(null, buttonAnimation, menu, index);
		}

		public PBAAnimationButton updateListRowButton(PBAAnimationButton buttonToUpdate, Animation buttonAnimation, MainNavMenu menu,
				int index) {
			MainNavRowItem item = menu.getItem(index);
			PBAAnimationButton button = item.updateButton(buttonToUpdate, buttonAnimation, menu, index);
			// The tag links the button back to its row for menuButtonPressed.
			button.tag = index;
			return button;
		}

		@Override
		protected void configureScrollViewContent(AnimationView animationView, AnimatedViewInfo animatedView, ScrollView scrollView, Dictionary parameters) {
			View contentView;
			MainNavMenu menu;
			// An identifier ending in "0" gets the incoming content and is remembered as
			// incomingScrollView; any other, such as scrollView1, gets the outgoing content.
			// Nothing is placed when that content is still null.
			if (animatedView.getIdentifier().endsWith("0")) {
				contentView = incomingContent;
				menu = incomingMenu;
				incomingScrollView = scrollView;
			} else {
				contentView = outgoingContent;
				menu = outgoingMenu;
			}

			if (contentView != null) {
				setScrollViewContentView(scrollView, contentView, menu);
			}
		}

		@SuppressWarnings("unused")
		private void back() {
			popMenu();
		}

		@SuppressWarnings("unused")
		private void career() {
			// Acts only when the top menu is a CircuitList.
			MainNavMenu menu = menus.get(menus.size() - 1);
			if (menu instanceof CircuitList) {
				((CircuitList) menu).showCircuits(Circuit.CircuitType.CAREER);
			}
		}

		@SuppressWarnings("unused")
		private void bonus() {
			MainNavMenu menu = menus.get(menus.size() - 1);
			if (menu instanceof CircuitList) {
				((CircuitList) menu).showCircuits(Circuit.CircuitType.BONUS);
			}
		}
	}
}
