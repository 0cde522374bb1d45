/*
 * Runs the pro-shop ball screen: a row of category tabs, a scrolling ball list, a favorites strip
 * and an expanding ball info pane, all kept on one selected ball. The list, favorites view and
 * info pane are built by this class and handed to the animation through the delegate's view
 * creators, and their changes come back as notifications that lead into setSelectedBall or into
 * the list-height logic. The tab index and scroll page are saved in the ProShopTask context and,
 * between visits, in Preferences. Purchases spend tickets or pins, then mark the ball owned and
 * animate it in the list. willAppear applies the incoming task before didAppear sets appeared and
 * runs any selection or purchase that was held back until then.
 */
package com.welronix.pbachallenge.ui.proshop.screens.ballscreen;

import com.welronix.pbachallenge.MainApplication;
import com.welronix.pbachallenge.game.BowlingBall;
import com.welronix.pbachallenge.game.HumanPlayer;
import com.welronix.pbachallenge.game.StoreData;
import com.welronix.pbachallenge.game.TapjoyManager;
import com.welronix.pbachallenge.game.stores.CurrencyType;
import com.welronix.pbachallenge.game.stores.PurchasableItem;
import com.welronix.pbachallenge.sounds.GameSoundsContext;
import com.welronix.pbachallenge.ui.AnimationDelegate;
import com.welronix.pbachallenge.ui.Tutorials;
import com.welronix.pbachallenge.ui.dialogs.AnimationDialog;
import com.welronix.pbachallenge.ui.focus.ButtonFocusLeaf;
import com.welronix.pbachallenge.ui.focus.FocusDisplayer;
import com.welronix.pbachallenge.ui.focus.FocusManager;
import com.welronix.pbachallenge.ui.focus.FocusNavigationItem;
import com.welronix.pbachallenge.ui.proshop.ProShop;
import com.welronix.pbachallenge.ui.proshop.ProShopScene;
import com.welronix.pbachallenge.ui.proshop.ProShopTask;
import com.welronix.pbachallenge.ui.proshop.screens.AnimationViewScreen;
import com.welronix.pbachallenge.userdata.Currency;
import com.welronix.pbachallenge.userdata.datastorage.BowlingBallData;
import com.welronix.pbachallenge.util.AnimationUtils;
import com.welronix.system.Preferences;
import com.welronix.system.analytics.Analytics;
import com.welronix.system.crashreport.Asserts;
import com.welronix.ui.Director;
import com.welronix.ui.View;
import com.welronix.ui.animation.AnimatedViewInfo;
import com.welronix.ui.animation.Animation;
import com.welronix.ui.animation.AnimationSequence;
import com.welronix.ui.animation.AnimationView;
import com.welronix.ui.animation.AnimationViewCommonDelegate;
import com.welronix.ui.control.AnimationButton;
import com.welronix.util.Dictionary;
import com.welronix.util.Log;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;
import com.welronix.util.PropertyListFetcher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BallsScreen extends AnimationViewScreen<PurchasableItem> {
	
	/**
	 * Task context key: when the incoming context holds it, didAppear shows the drag-ball tip for
	 * the favorites slot at that index.
	 */
	public static final String OPENING_TO_FILL_SLOT_INDEX_KEY = "fillSlotIndex";
	
	/**
	 * A ball or purchase asked for by setCurrentTask before the screen has appeared is kept in
	 * these two fields; didAppear applies it and clears it.
	 */
	private BowlingBall selectBallOnAppear;
	private PurchasableItem buyProductOnAppear;
    
	/**
	 * Tab buttons carry the identifier "tab" followed by the category index, e.g. "tab2" for the
	 * third category; the delegate parses that suffix into the button tag.
	 */
	private static final String TAB_BUTTON_IDENTIFIER = "tab";
    
    private DragManager dragManager;
    private BallsScreenFavoritesView favoriteView;
    
    private BowlingBall selectedBall;
    private BallInfoPane ballInfoAnimationView;
    private BallsScreenAnimationDelegate delegate;
    /**
     * Page read from Preferences in willAppear and clamped to the last page before it is used.
     */
    private float initialScrollViewPosition;
    /**
     * How much taller the full "balls" sequence is than the list's designed height; the list is
     * stretched by this amount and loses it again while the info pane is open.
     */
    private float extraScrollViewHeight;
    
    private GameSoundsContext soundContext = new GameSoundsContext();
    
    /**
     * Same text as TAB_BUTTON_IDENTIFIER, but used here as a key in the task context, not as a
     * view identifier.
     */
    private static final String CONTEXT_KEY_TAB_INDEX = "tab";
    private static final String CONTEXT_KEY_SCROLL_VIEW_POSITION = "scrollViewOffset";
    private static final String FAVORITE_BUTTON_IDENTIFIER = "favorite";

    private BallListScrollView scrollView;
    /**
     * Category names in tab order; an index into this list is both the tab number and the value of
     * currentCategory.
     */
    private List<String> categories;
    /**
     * Stays -1 until the first setCurrentCategory call, which means no tab is selected yet and
     * none needs to be deselected.
     */
    private int currentCategory;
    
    public BowlingBall getSelectedBall () {
        return selectedBall;
    }
    
    public BallsScreen (ProShop proShop, ProShopScene scene, ProShopTask initialTask) {
        super(proShop, scene, "ball", "balls.animation", "balls", initialTask);
        
        // Uses the store config's "categories" list when there is one, otherwise a fixed list of
        // six categories.
        categories = StoreData.getStoreData().getChildDictionary("proshopConfig.ball", true).getList("categories", null);
        if (categories == null)
            categories = Arrays.asList("basic", "ticket", "exp", "energy", "special", "other");
        
        currentCategory = -1;
        
        scrollView = new BallListScrollView(proShop);
        
        NotificationCenter.getDefaultCenter().addObserver(this, "ballListSelectedBallDidChange", "BallListScrollViewSelectedBallDidChange", scrollView);
        NotificationCenter.getDefaultCenter().addObserver(this, "ballStateOnDetailLastViewedChanged", "PBABowlingBallDetailLastViewedChanged", saveGame.bowlingBalls);
        NotificationCenter.getDefaultCenter().addObserver(this, "ballOwnedChanged", "InventoryDataBalanceChanged", null);
        ballInfoAnimationView = new BallInfoPane(proShop, soundContext, this);
        NotificationCenter.getDefaultCenter().addObserver(this, "ballInfoPaneStateDidChange", "BallInfoPaneStateDidChange", null);

        // The favorites view built in configureAnimation gets this same DragManager from
        // getDragManager, so the list and the favorites strip share one instance.
        scrollView.setDragManager(getDragManager());
    }
    
    public DragManager getDragManager () {
        if (dragManager == null)
            dragManager = new DragManager();
        return dragManager;
    }
    
    @Override
    protected void configureAnimation (Animation animation) {
        // Must run once per screen: the assert guards against a second favorites view and a second
        // observer registration.
        super.configureAnimation(animation);
        
        Asserts.CSAssert(favoriteView == null);
        favoriteView = new BallsScreenFavoritesView(saveGame, animation, "favorites", HumanPlayer.getSharedHumanPlayer(), getDragManager(), getSource());
        NotificationCenter.getDefaultCenter().addObserver(this, "selectedFavoriteBallChanged", "BallsScreenFavoritesViewSelectedBallChanged", favoriteView);

        // Example: a designed list height of 300 inside a 500-high sequence gives
        // extraScrollViewHeight 200, and the list is then set to 500.
        float initialScrollViewHeight = AnimationUtils.getFloatProperty(animation, "balls", "balllist", AnimationSequence.Property.SIZE_Y);
        float finalScrollViewHeight = animation.getSequence("balls").getHeight();
        extraScrollViewHeight = finalScrollViewHeight - initialScrollViewHeight;
        AnimationUtils.setProperty(animation, "balls", "balllist", AnimationSequence.Property.SIZE_Y, finalScrollViewHeight);
    }

    /**
     * These notification handlers are registered by method-name strings in the constructor and
     * configureAnimation, so renaming one breaks its registration.
     */
    void selectedFavoriteBallChanged (Notification note) {
        setSelectedBall(favoriteView.getSelectedBall());
    }
    
    void ballListSelectedBallDidChange (Notification note) {
        setSelectedBall(scrollView.getSelectedBall());
    }
    
    /**
     * Runs only once the animation exists, because the tab buttons are looked up in the screen's
     * view.
     */
    void ballStateOnDetailLastViewedChanged (Notification note) {
        if (getAnimation() != null) {
            BowlingBall ball = (BowlingBall)note.getUserInfo().get("bowlingBall");
            updateTabsForBall(ball);
        }
    }
    
    void ballOwnedChanged (Notification note) {
    	// The balance notification is observed from any sender; a missing or non-numeric "id"
    	// becomes 0, and an id with no matching ball is ignored.
    	int ballID = PropertyListFetcher.convertToInt(note.getUserInfo().get("id"), 0);
    	BowlingBall ball = BowlingBall.getBowlingBall(ballID);
    	if (ball != null)
    		updateTabsForBall(ball);
    }
    
    /**
     * A ball can belong to several categories, so every tab whose category matches gets its owned
     * count and "new" badge refreshed; categories without a tab are skipped.
     */
    private void updateTabsForBall (BowlingBall ball) {
        for (String category : ball.getCategories()) {
            int index = categories.indexOf(category);
            if (index != -1)
                updateAnimationForTabButtonAtIndex(index);
        }
    }
    
    @Override
    protected AnimationDelegate createDelegate () {
        // The three custom elements are not built by the animation: the creator returns the
        // instances this screen already holds, and the empty updater for favorites and ballinfo
        // leaves them as they are.
        delegate = new BallsScreenAnimationDelegate();
        
        AnimationViewCommonDelegate.CustomViewUpdater doNothingUpdater = new AnimationViewCommonDelegate.CustomViewUpdater () {
            public void update (AnimationViewCommonDelegate delegate, String elementType,
                    Dictionary elementDictionary, AnimationView animationView, 
                    AnimatedViewInfo viewInfo, View view) {
            }
        };
        
        AnimationViewCommonDelegate.CustomViewCreator returnValueCreator = new AnimationViewCommonDelegate.CustomViewCreator() {
            public View create (AnimationViewCommonDelegate delegate, String elementType,
                    Dictionary elementDictionary, AnimationView animationView, AnimatedViewInfo elementDefinition) {
                String identifier = elementDefinition.getIdentifier();
                // Any other identifier gives null, but only the three identifiers registered below
                // use this creator.
                return identifier.equals("favorites") ? favoriteView : 
                    identifier.equals("ballinfo") ? ballInfoAnimationView : 
                        identifier.equals("balllist") ? scrollView : null;
            }
        };
        
        delegate.setViewCreator("favorites", returnValueCreator);
        delegate.setViewUpdater("favorites", doNothingUpdater);
        delegate.setViewCreator("ballinfo", returnValueCreator);
        delegate.setViewUpdater("ballinfo", doNothingUpdater);
        delegate.setViewCreator("balllist", returnValueCreator);
        delegate.setViewUpdater("balllist", new AnimationViewCommonDelegate.CustomViewUpdater() {
            public void update (AnimationViewCommonDelegate delegate, String elementType,
                    Dictionary elementDictionary, AnimationView animationView,
                    AnimatedViewInfo elementDefinition, View customView) {
                // Each update of the list element makes the info pane as wide as the list.
                ballInfoAnimationView.setWidth(scrollView.getWidth());
            }
        });
        
        delegate.setButtonTarget(this);
        delegate.setFocusActionTarget(this);
        
        return delegate;
    }
        
    void tab (AnimationButton sender) {
        // Tapping the tab that is already active does nothing; any other tab is logged and made
        // current.
        if (currentCategory != sender.tag) {
            Analytics.logEvent("Button Tapped", "Ball Tab", "identifier", String.valueOf(sender.tag), "index");
            setCurrentCategory(sender.tag);
        }
    }
    
    private void setCurrentCategory (int newCategory) {
        // An index out of range, such as a stored preference of 9 when there are six categories,
        // is reported by the assert and replaced with 0.
        if (newCategory < 0 || newCategory >= categories.size()) {
            Asserts.CSAssert(false, "Invalid category index, %d", newCategory);
            newCategory = 0;
        }
        
        // Changes happen only on a real switch: the old tab is deselected, the list gets the new
        // category, the new tab is selected and the ball selection is cleared.
        if (newCategory != currentCategory) {
            if (currentCategory >= 0)
                getTabButtonAtIndex(currentCategory).setSelected(false);
            currentCategory = newCategory;
            scrollView.setCategory(categories.get(newCategory));
            getTabButtonAtIndex(newCategory).setSelected(true);
            
            // When changing categories, we set the selected ball to null, too.
            setSelectedBall(null);
        }
    }
    
    @Override
    public ProShopTask getCurrentTask () {
        // The tab index and the current page are stored in the context so that setCurrentTask can
        // restore both.
        Dictionary context = Dictionary.dictionaryWithObjectsAndKeys(
                currentCategory, CONTEXT_KEY_TAB_INDEX,
                scrollView.getCurrentPageY(), CONTEXT_KEY_SCROLL_VIEW_POSITION);
        
        ProShopTask result;
        if (selectedBall != null) {
            // With a ball selected, the task views that ball's ticket item or pin item, depending
            // on purchasableWithTickets.
            PurchasableItem item = selectedBall.getPurchasableItem(saveGame, selectedBall.purchasableWithTickets(saveGame));
            result = new ProShopTask(ProShopTask.TaskType.VIEW_ITEM, item, "ball", getSource(), context);
        } else {
            result = new ProShopTask(ProShopTask.TaskType.VIEW_SCREEN, null, "ball", getSource(), context);
        }
        return result;
    }
    
    @Override
    public void setCurrentTask (ProShopTask currentTask) {
        super.setCurrentTask(currentTask);
        
        // With a context, the tab is restored before the scroll position, so the stored page is
        // applied to the list of the restored category.
        Dictionary context = currentTask.getContext();
        if (context != null) {
            setCurrentCategory(context.getInt(CONTEXT_KEY_TAB_INDEX));
            
            float scrollPosition = context.getFloat(CONTEXT_KEY_SCROLL_VIEW_POSITION);
            scrollView.scrollToPage(0, (int)scrollPosition, false);
        }
        
        if (currentTask.getItem() != null) {
            BowlingBall ballToView = BowlingBall.getBowlingBall(currentTask.getItem().getIdentifierInsideCategory());
            
            // Without a context, the first category in tab order that contains the ball becomes
            // current; a ball in none of them leaves the category unchanged.
            if (context == null) {
                int i = 0;
                for (String category : categories) {
                    if (ballToView.getCategories().contains(category)) {
                        setCurrentCategory(i);
                        break;
                    }
                    ++i;
                }
            }
            
            // The ball is selected after any category change, because setCurrentCategory clears
            // the selection.
            if (appeared)
                setSelectedBall(ballToView);
            else
                selectBallOnAppear = ballToView;
            
            // A BUY_ITEM task also buys the ball: right away if the screen is showing, otherwise
            // in didAppear.
            if (currentTask.getTask() == ProShopTask.TaskType.BUY_ITEM) {
                if (! appeared)
                    buyProductOnAppear = currentTask.getItem();
                else
                    buyProduct(currentTask.getItem());
            }
        }
    }
    
    @Override
    public void setSource (String source) {
        super.setSource(source);
        // favoriteView is null until configureAnimation runs, so an earlier call only reaches the
        // superclass.
        if (favoriteView != null)
            favoriteView.setAnalyticsSource(source);
    }
    
    /**
     * Keeps the favorites view, the list and the info pane on the same ball. Passing the current
     * ball again does nothing, so no sound plays and the views are not updated twice; null clears
     * all three views and plays no sound.
     */
    private void setSelectedBall (BowlingBall ball) {
        if (selectedBall != ball) {
            selectedBall = ball;
            if (selectedBall != null)
                selectedBall.getSounds().ballSelected(soundContext);
            
            favoriteView.setSelectedBall(ball);
            scrollView.setSelectedBall(ball);
            ballInfoAnimationView.setDisplayedBall(ball);
        }
    }

    /**
     * Adjusts the list whenever the info pane changes state. While it is opening or closing, the
     * list gets extra content height so it can scroll through the change. When open, the list is
     * the sequence height minus the extra, e.g. 500 - 200 = 300; in every other state it uses the
     * full height.
     */
    void ballInfoPaneStateDidChange (Notification notification) {
        Animation animation = getAnimation();
        if (animation == null)
            return;
        
        BallInfoPane.State state = ballInfoAnimationView.getState();
        boolean openingOrClosing = state == BallInfoPane.State.OPENING || state == BallInfoPane.State.CLOSING;
        scrollView.setExtraContentHeight(openingOrClosing ? extraScrollViewHeight : 0);

        if (state == BallInfoPane.State.OPEN) {
        } else if (state == BallInfoPane.State.CLOSED) {
            
            // When CLOSED, the current and target pages are saved before resetScrollSize, then the
            // list jumps back to the saved page and animates to the saved target.
            float oldPageY =  scrollView.getCurrentPageY();
            float oldTargetPageY = scrollView.getTargetPageY();
            
            scrollView.resetScrollSize();
            scrollView.scrollToPage(0, (int)oldPageY, false);
            scrollView.scrollToPage(0, (int)oldTargetPageY, true);
        } else {
            scrollView.resetScrollSize();
        }
        
        AnimationSequence mainSequence = animation.getSequence("balls");
        float scrollViewHeight = mainSequence.getHeight();
        if (state == BallInfoPane.State.OPEN)
            scrollViewHeight -= extraScrollViewHeight;
        
        if (state == BallInfoPane.State.OPENING)  {
            // On opening, the list scrolls so the selected ball stays visible once the list is
            // extraScrollViewHeight shorter.
            scrollView.scrollSelectedBallToVisibleAfterReducingHeightBy(extraScrollViewHeight);
        }

        if (state == BallInfoPane.State.CLOSING) {
            // On closing, this checks whether the visible area plus the extra height runs past the
            // content minus the extra. With content 1000, list height 300 and extra 200, it fires
            // when the current page is above 300 and scrolls to 1000 - 700 = 300, or to 0 if that
            // value is negative.
            if (scrollView.getCurrentPageY() + scrollView.getHeight() + extraScrollViewHeight > scrollView.getContentView().getHeight() - extraScrollViewHeight) {
                final float currentPage = scrollView.getCurrentPageY();
                float tmpScrollLoc = scrollView.getContentView().getHeight() - (scrollView.getHeight() + 2*extraScrollViewHeight);
                if (tmpScrollLoc < 0)
                    tmpScrollLoc = 0;
                
                final float scrollLoc = tmpScrollLoc;
                
                // The jump to the current page and the animated scroll to scrollLoc use values
                // captured above and run through Director.runOnMainThread.
                Director.runOnMainThread(new Runnable() {
                    public void run () {
                        scrollView.scrollToPage(0, (int)currentPage, false);
                        scrollView.scrollToPage(0, (int)scrollLoc, true);
                    }
                });
            }
        }
        
        AnimationUtils.setProperty(animation, "balls", "balllist", AnimationSequence.Property.SIZE_Y, scrollViewHeight);
    }

    /**
     * True from didAppear until didDisappear; setCurrentTask reads it to choose between acting now
     * and waiting for didAppear.
     */
    private boolean appeared;
    
    @Override
    public void willAppear () {
        // Ball updates stay switched off, with this screen as owner, from here until didDisappear
        // switches them on again.
        BowlingBall.reloadBowlingBalls();
        BowlingBall.setUpdatesAllowed(false, this);
        
        ProShopTask task = getProShopScene().getCurrentAnimationContext().incomingTask;
        
        setCurrentTask(task);
        
        Dictionary context = task.getContext();
        // When the task supplies a tab or an item, setCurrentTask has already chosen the category;
        // otherwise the category and page saved in Preferences are restored.
        if ((context != null && context.containsKey(CONTEXT_KEY_TAB_INDEX)) ||
                task.getItem() != null) {
            scrollView.loadContent();
        } else {
            setCurrentCategory(Preferences.getSharedPreferences().getInt("proShopSelectedCategory"));
            initialScrollViewPosition = (float)Preferences.getSharedPreferences().getDouble("proShopBallScrollPosition");
            
            // Content must be loaded before the page count is known.
            scrollView.loadContent();
            
            // The stored page is clamped to the last page, e.g. a stored 7 with 5 pages becomes 4;
            // a value of 0 or less leaves the list unscrolled.
            if (initialScrollViewPosition > scrollView.getPageCountY() - 1)
                initialScrollViewPosition = scrollView.getPageCountY() - 1;
            if (initialScrollViewPosition > 0)
                scrollView.scrollToPage(0, (int)initialScrollViewPosition, false);
        }
    }
    
    @Override
    public void didAppear () {
        // Set first, so that selections and purchases from now on are applied right away, not held
        // back.
        appeared = true;
        
        ProShopTask task = getProShopScene().getCurrentAnimationContext().incomingTask;
        
        Dictionary context = task.getContext();
        if (context != null && context.containsKey(OPENING_TO_FILL_SLOT_INDEX_KEY))
            favoriteView.setShowDragBallTip(true, context.getInt(OPENING_TO_FILL_SLOT_INDEX_KEY));
        
        // A held-back purchase takes priority: when one is pending, the tutorial and the held-back
        // selection are both skipped.
        if (buyProductOnAppear != null) {
            buyProduct(buyProductOnAppear);
            buyProductOnAppear = null;
        }
        else {
        	// The tutorial check is queued with a 0.25 delay on the TV variant and none elsewhere;
        	// the ball tutorial wins, and the favorites tutorial shows only when slot 0 is
        	// unlocked.
        	Director.runOnMainThread(new Runnable() {

				@Override
				public void run() {
					if (Tutorials.Message.BOWLING_BALLS.needsDisplay()) {
						Tutorials.display(saveGame, Tutorials.Message.BOWLING_BALLS, false);
					} else if (saveGame.favorites.isSlotUnlocked(0)) {
						Tutorials.display(saveGame, Tutorials.Message.FAVORITES, false);
					}
				}
			}, MainApplication.getMainApplication().isTVVariant() ? .25f : 0);
        	
            if (selectBallOnAppear != null)
                setSelectedBall(selectBallOnAppear);
        }
        
        // Cleared on both paths, so a selection held for this visit is not applied on a later one.
        selectBallOnAppear = null;
        
        // Makes the current tab the default focus of its focus group, when the button and its
        // focus leaf both exist.
        AnimationButton tab = getTabButtonAtIndex(currentCategory);
        if (tab != null) {
            ButtonFocusLeaf tabFocus = (ButtonFocusLeaf)FocusManager.getSharedManager().getCurrentLayer().getFocusItem(tab.getID());
            if (tabFocus != null)
                tabFocus.getFocusGroup().setDefaultFocus(tabFocus);
        }
    }
    
    @Override
    protected String getDefaultFocusItemIdentifier (ProShopTask currentTask) {
        String focusIdentifier;
        // A VIEW_SCREEN task focuses the current tab; every other task type focuses the list entry
        // for the task's item.
        if (currentTask.getTask() == ProShopTask.TaskType.VIEW_SCREEN) {
            AnimationButton tab = getTabButtonAtIndex(currentCategory);
            focusIdentifier = tab != null ? tab.getID() : null;
        } else {
            focusIdentifier = scrollView.getFocusableItemIdentifierForBall(currentTask.getItem());
        }        
        
        return focusIdentifier;
    }
    
    /**
     * An unknown ball shows a generic error and an owned ball shows a dialog. Otherwise a PINS
     * price spends premium currency and any other type spends basic tickets; only that amount is
     * nonzero, e.g. a pin price of 50 gives pins 50 and tickets 0, and both are passed to
     * handlePurchaseError on failure.
     */
    private void buyProduct (PurchasableItem toPurchase) {
    	BowlingBall ballBeingPurchased = BowlingBall.getBowlingBall(toPurchase.getIdentifierInsideCategory());
        if (ballBeingPurchased != null) {
            if (ballBeingPurchased.owned(saveGame)) {
                AnimationDialog.showDialog(saveGame, "Already Owned", "You already own the bowling ball \"" + ballBeingPurchased.getName() + "\"", 
                        "Ball Already Owned", "OK", null);
            } else {
            	int pins = 0, tickets = 0;
            	Currency currency;
            	if (toPurchase.getCurrencyType() == CurrencyType.PINS) {
            		pins = toPurchase.getCurrencyAmount(saveGame);
            		currency = saveGame.currency.premium;
            	}
            	else {
            		tickets = toPurchase.getCurrencyAmount(saveGame);
            		currency = saveGame.currency.basic;
            	}
            	Currency.CurrencyResult result = currency.spend(currency == saveGame.currency.premium ? pins : tickets, "ball", ballBeingPurchased.getAnalyticsPurchaseIdentifier(), getSource());
            	if (result == Currency.CurrencyResult.SUCCESS)
            		successfullyPurchasedBall(ballBeingPurchased);
            	else
            		result.handlePurchaseError(saveGame, pins, tickets, null);
            }
        } else {
            ProShopScene.showGenericError();
        }
    }

    
    @Override
    public void willDisappear () {
        
        // Records the pro-shop last-viewed state for every regular ball as the screen leaves.
        for (BowlingBall ball : BowlingBall.getRegularBalls()) {
            saveGame.bowlingBalls.updateBallStateOnProShopLastViewed(ball.getNumericIdentifier());
        }
    }
    
    @Override
    public void didDisappear () {
        // Reverses willAppear and didAppear: sounds stop, the pane is emptied, the category and
        // page are saved for the next willAppear, and ball updates are switched back on.
        appeared = false;
        soundContext.stopAll();
        ballInfoAnimationView.setDisplayedBall(null);
        
        Asserts.CSAssert(currentCategory >= 0);
        Preferences.getSharedPreferences().set("proShopSelectedCategory", currentCategory);
        Preferences.getSharedPreferences().set("proShopBallScrollPosition", scrollView.getCurrentPageY());
        
        BowlingBall.setUpdatesAllowed(true, this);
    }

    
    private void successfullyPurchasedBall (BowlingBall ball) {
        TapjoyManager.finishPaidAction("YOUR_TAPJOY_PAID_ACTION_ID");
        // The detail last-viewed state is set to OWNED before ownership changes, so the tab's
        // new-ball check compares this ball against OWNED.
        saveGame.bowlingBalls.setBallStateOnDetailLastViewed(ball.getNumericIdentifier(), BowlingBallData.ViewingState.OWNED);
        // The list is told to ignore this ball's ownership change before setOwned, and then runs
        // the purchase animation itself.
        scrollView.ignoreOwnershipChangeOfBall(ball);
        ball.setOwned(saveGame, true);
        scrollView.animatePurchaseOfBall(ball);
    }
    
    private void updateAnimationForTabButtonAtIndex (int i) {
        updateAnimationForTabButton(getTabButtonAtIndex(i));
    }

    private AnimationButton getTabButtonAtIndex (int i) {
        View mainView = getView();
        
        // Returns null when the view has no button for that index.
        return (AnimationButton)mainView.getViewWithID(TAB_BUTTON_IDENTIFIER + i);
    }
    
    private void updateAnimationForTabButton (AnimationButton button) {
        if (button != null) {
            // The tag holds the category index. ownedCount shows owned over total, e.g. "3/8" for
            // 3 owned of 8 balls, and the "new" badge gets alpha 1 or 0.
            int index = button.tag;
            List<BowlingBall> unownedBalls = new ArrayList<BowlingBall>();
            List<BowlingBall> ownedBalls = new ArrayList<BowlingBall>();
            saveGame.bowlingBalls.findInCategory(categories.get(index), ownedBalls, unownedBalls);
            
            AnimationUtils.setPropertyInAllSequences(button.getAnimation(), 
                "ownedCount", 
                AnimationSequence.Property.TEXT, 
                String.format("%d/%d", ownedBalls.size(), ownedBalls.size() + unownedBalls.size()));
            
            boolean newBallsAvailable = false;
            if (checkBallsArray(unownedBalls) || checkBallsArray(ownedBalls))
                newBallsAvailable = true;
            
            float alpha = newBallsAvailable ? 1.0f : 0.0f;
            AnimationUtils.setPropertyInAllSequences(button.getAnimation(), 
                "new", 
                AnimationSequence.Property.COLOR_ALPHA, 
                alpha);
        }
    }

    /**
     * Returns true at the first ball whose detail last-viewed state compares lower than its
     * current state, i.e. a ball whose state has moved on since its details were last viewed.
     */
    private boolean checkBallsArray(List<BowlingBall> ballsArray) {
        boolean foundNewerBall = false;
        for (BowlingBall b : ballsArray) {
            if (saveGame.bowlingBalls.getBallStateOnDetailLastViewed(b.getNumericIdentifier()).compareTo(saveGame.bowlingBalls.getBallState(b.getNumericIdentifier())) < 0) {
                foundNewerBall = true;
                break;
            }
        }
        return foundNewerBall;
    }
    
    /**
     * Does nothing for an owned ball. Input is switched off during the spend and switched on again
     * after both outcomes; on failure this happens before the error is handled, and the ticket
     * price is passed as the ticket amount.
     */
    void buytickets () {
    	BowlingBall ballBeingPurchased = selectedBall;
        int tickets = ballBeingPurchased.getTicketPrice();
        if (! ballBeingPurchased.owned(saveGame)) {
            Director.getKeyWindow().setInteractionEnabled(false);
                    
        	Currency.CurrencyResult result = saveGame.currency.basic.spend(tickets, "ball", ballBeingPurchased.getAnalyticsPurchaseIdentifier(), getSource());
            if (result == Currency.CurrencyResult.SUCCESS) {
                successfullyPurchasedBall(ballBeingPurchased);
                Director.getKeyWindow().setInteractionEnabled(true);
            } else {
                Director.getKeyWindow().setInteractionEnabled(true);
                result.handlePurchaseError(saveGame, 0, tickets, null);
            }
        }
    }
    
    /**
     * Same flow as buytickets, but spends the pin price from premium currency and reports it as
     * the pin amount.
     */
    void buypins () {
    	BowlingBall ballBeingPurchased = selectedBall;
        int pins = ballBeingPurchased.getPinPrice();
        if (! ballBeingPurchased.owned(saveGame)) {
        	Director.getKeyWindow().setInteractionEnabled(false);
        	Currency.CurrencyResult result = saveGame.currency.premium.spend(pins, "ball", ballBeingPurchased.getAnalyticsPurchaseIdentifier(), getSource());
        	if (result == Currency.CurrencyResult.SUCCESS) {
        		successfullyPurchasedBall(ballBeingPurchased);
        		Director.getKeyWindow().setInteractionEnabled(true);
        	} else {
        		Director.getKeyWindow().setInteractionEnabled(true);
        		result.handlePurchaseError(saveGame, pins, 0, null);
        	}
        }
    }
    
    /**
     * Has an effect only when the pro shop has a ball selection delegate: it receives the selected
     * ball and every pro-shop task is popped.
     */
    void use () {
        ProShop.BallSelectionDelegate ballDelegate = proShop.getBallSelectionDelegate();
        if (ballDelegate != null) {
            ballDelegate.useBall(selectedBall);
            getProShopScene().popAllTasks();
        }
    }
    
    /**
     * Passes the selected ball to the favorites view, which then takes care of placing it in a
     * slot.
     */
    void favorite () {
       favoriteView.setPlacingFavorite(selectedBall);
    }
    
    void store () {
        // The ball's gift task code is parsed into a pro-shop task; success opens the shop at that
        // task, failure logs the code with its error and shows a generic error.
        ProShopTask.ProShopTaskResult task = ProShopTask.createTaskFromTaskCode(saveGame, selectedBall.giftExclusiveTask(), getScreenIdentifier());
        if (task.hasResult())
            proShop.openToTask(task.result);
        else {
            Log.w("Error parsing task \"%s\": %s", selectedBall.giftExclusiveTask(), task.error);
            ProShopScene.showGenericError();
        }
    }
    
    void restoreLastFocusFromBallInfo (FocusNavigationItem fromItem, FocusDisplayer.NavigationType navigationType) {
        // Moves focus from the info pane back into the ball list, using the same navigation type.
        scrollView.refocusBallList(navigationType);
    }
    
    void collapse () {
        // Clearing the selection also clears the list, the favorites view and the info pane
        // through setSelectedBall.
        setSelectedBall(null);
    }
    
    /**
     * Favorite buttons skip the base configuration entirely. Tab buttons take their tag from the
     * identifier suffix, e.g. "tab3" gives 3 and a non-numeric suffix gives 0, then have their
     * badges filled and are selected if they match currentCategory.
     */
    private class BallsScreenAnimationDelegate extends AnimationDelegate {
        
        @Override
        protected void configureAnimationButton(AnimationView animationView, AnimatedViewInfo animatedView, AnimationButton view, 
                Dictionary elementData, String animationName) {
            String identifier = animatedView.getIdentifier();
            if (!identifier.startsWith(FAVORITE_BUTTON_IDENTIFIER)) {
                super.configureAnimationButton(animationView, animatedView, view, elementData, animationName);
                if (identifier.startsWith(TAB_BUTTON_IDENTIFIER)) {
                    int index = PropertyListFetcher.convertToInt(identifier.substring(TAB_BUTTON_IDENTIFIER.length()), 0);
                    view.tag = index;
                    updateAnimationForTabButton(view);
                    if (index == currentCategory)
                        view.setSelected(true);
                }
            }
        }
    }
}
