/*
 * Shows the balls of one shop category as a grid of buttons inside a scroll view, built from the
 * ballList.animation template. updateBallList puts owned balls first, and loadBallListAnimation
 * then clones the template's button, unowned-background and "new" badge views so that view ball<i>
 * stands for balls.get(i). The nested delegate gives each button an animation for its ball's state
 * and wires grid focus navigation. A button press or a focus gain leads to setSelectedBall, which
 * updates button states and posts SELECTED_BALL_DID_CHANGE_NOTIFICATION. A purchase needs
 * ignoreOwnershipChangeOfBall before animatePurchaseOfBall, which animates the reorder and
 * rebuilds the grid in postRearrange.
 */
package com.welronix.pbachallenge.ui.proshop.screens.ballscreen;

import com.welronix.pbachallenge.game.BowlingBall;
import com.welronix.pbachallenge.game.stores.PurchasableItem;
import com.welronix.pbachallenge.ui.AnimationDelegate;
import com.welronix.pbachallenge.ui.focus.ButtonFocusLeaf;
import com.welronix.pbachallenge.ui.focus.FocusDisplayer;
import com.welronix.pbachallenge.ui.focus.FocusGroup;
import com.welronix.pbachallenge.ui.focus.FocusLayer;
import com.welronix.pbachallenge.ui.focus.FocusLeaf;
import com.welronix.pbachallenge.ui.focus.FocusManager;
import com.welronix.pbachallenge.ui.focus.FocusNavigationItem;
import com.welronix.pbachallenge.ui.focus.FocusableItem;
import com.welronix.pbachallenge.ui.proshop.ProShop;
import com.welronix.pbachallenge.ui.proshop.ProShopScene;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.pbachallenge.userdata.datastorage.BowlingBallData;
import com.welronix.pbachallenge.util.AnimationUtils;
import com.welronix.pbachallenge.util.TimeUtils;
import com.welronix.system.crashreport.Asserts;
import com.welronix.ui.Director;
import com.welronix.ui.View;
import com.welronix.ui.Window;
import com.welronix.ui.action.Action;
import com.welronix.ui.action.CompositeAction;
import com.welronix.ui.action.DurationAction;
import com.welronix.ui.action.MoveAction;
import com.welronix.ui.animation.AnimatedViewInfo;
import com.welronix.ui.animation.Animation;
import com.welronix.ui.animation.AnimationSequence;
import com.welronix.ui.animation.AnimationView;
import com.welronix.ui.animation.AnimationViewCommonDelegate;
import com.welronix.ui.control.AbstractButton;
import com.welronix.ui.control.AnimationButton;
import com.welronix.ui.control.ScrollView;
import com.welronix.util.Dictionary;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;
import com.welronix.util.ObjectUtil;
import com.welronix.util.Point;
import com.welronix.util.PropertyListFetcher;
import com.welronix.util.Rect;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

class BallListScrollView extends ScrollView {

    private static final int BALLS_PER_ROW = 4;

    private static final String UNOWNED_BACKGROUND_IDENTIFIER = "unowned";
    private static final String BALL_BUTTON_IDENTIFIER = "ball";
    private static final String NEW_NOTIFICATION_IDENTIFIER = "new";
    /**
     * Number of ball buttons, ball0 to ball7 or two rows, that the template is taken to hold;
     * loadBallListAnimation clones buttons past this count and removes those below it.
     */
    private static final int INITIAL_BALL_COUNT = 8;
    /**
     * Button hit areas are grown by this amount: 84.5 scaled by the shop's animation scale factor,
     * rounded up to a whole number.
     */
    private static final float BALL_LIST_BUTTON_OUTSET_AMOUNT = (float)Math.ceil(84.5f * ProShopScene.ANIMATION_SCALE_FACTOR);
    /**
     * Posted by setSelectedBall, with this view as the object, whenever the selection changes.
     */
    public static final String SELECTED_BALL_DID_CHANGE_NOTIFICATION = "BallListScrollViewSelectedBallDidChange";

    /**
     * Duration passed to every move action in the purchase rearrange animation.
     */
    public static final float PURCHASE_REARRANGE_ANIMATION_TIME = 0.4f;

    /**
     * Owned balls first, then unowned; position i matches the view name ball<i>, the button tag
     * and the badge new<i>, so the list must only change together with a rebuild of the animation.
     */
    private List<BowlingBall> balls;
    private Animation ballListAnimation;
    private AnimationView ballListView;
    /**
     * Last width given to setPositionAndSize; resizeAnimation stretches the template toward it.
     */
    private float contentWidth;
    /**
     * Owned count from the last updateBallList; since owned balls lead the list, it is also the
     * index of the first unowned ball.
     */
    private int numberOfOwnedBalls;

    private String category;
    /**
     * Starts true so the first refocus lands on ball0; set again on each category change and
     * cleared by refocusBallList.
     */
    private boolean categoryChanged = true;
    private BowlingBall selectedBall;

    private BallListScrollViewAnimationDelegate delegate;
    private DragManager dragManager;
    private float extraContentHeight;
    /**
     * Set through setPreferFavorite; makes moveFocusToBallInfo try the favorite item before the
     * ball info group.
     */
    private boolean tryToSelectFavoriteIfPossibleWhenMovingFocusToBallInfo;
    /**
     * Set by animatePurchaseOfBall and consumed by configureAnimationButton during the next
     * rebuild, so only one button plays the unlock animation.
     */
    private boolean purchasingSelectedBall;

	/**
	 * Ball whose ownership change is ignored between ignoreOwnershipChangeOfBall and
	 * animatePurchaseOfBall, so the purchase animation runs instead of an immediate reload.
	 */
	private BowlingBall ballBeingPurchasedForAnimation;

    public final SaveGame saveGame;
	public final ProShop proShop;
	
	/**
	 * Countdown timers attached to limited-time button animations; filled while buttons are
	 * configured and cancelled by cancelTimers before each rebuild.
	 */
	private List<TimeUtils.AnimationCountdownTimer> ballListTimers;

	/**
	 * Customizes the ball list animation: it installs the scroll content, builds focus leaves with
	 * grid navigation and chooses a button animation for each ball from its ownership and unlock
	 * state.
	 */
	@SuppressWarnings("unused")
    private class BallListScrollViewAnimationDelegate extends AnimationDelegate
    {
		@Override
        protected void configureScrollViewContent(AnimationView animationView,
                AnimatedViewInfo info, ScrollView scrollView, Dictionary staticProperties)
        {
	        scrollView.setContentView(ballListView);
            scrollView.setClippingEnabled(true);
        }
		
        /**
         * Replaces any focus item that is not already a BallFocusLeaf, so that gaining focus
         * selects the ball, then sets grid neighbours for ball<i> leaves. With 10 balls, ball5
         * gets up ball1, left ball4, right ball6 and down ball9; ball9 gets right favoritesGroup
         * and, since 13 is past the end, down ball9 itself. First-row leaves go up to topBar and
         * first-column leaves go left to ballTabs.
         */
        @Override
        protected FocusableItem updateFocusItem(AnimationView animationView, AnimatedViewInfo info,
                View view, Dictionary staticProperties, FocusableItem item,
                String animationViewName) {
            FocusableItem focusableItem = super.updateFocusItem(animationView, info, view, staticProperties, !(item instanceof BallFocusLeaf) ? new BallFocusLeaf(animationViewName) : item, animationViewName);

            String identifier = info.getIdentifier();
            if (identifier.startsWith(BALL_BUTTON_IDENTIFIER) && focusableItem instanceof FocusLeaf)
            {
                FocusLeaf leaf = (FocusLeaf) focusableItem;

                // Index parsed from the text after "ball"; a suffix that does not parse falls back
                // to 0.
                int ballIndex = PropertyListFetcher.convertToInt(identifier.substring(BALL_BUTTON_IDENTIFIER.length()), 0);

                // Navigation assumes BALLS_PER_ROW balls on each row
                leaf.setNextFocus(FocusDisplayer.NavigationType.UP, ballIndex >= BALLS_PER_ROW ? BALL_BUTTON_IDENTIFIER + (ballIndex - BALLS_PER_ROW) : "topBar");
                leaf.setNextFocus(FocusDisplayer.NavigationType.LEFT, ballIndex % BALLS_PER_ROW > 0 ? BALL_BUTTON_IDENTIFIER + (ballIndex - 1) : "ballTabs");
                int ballCount = balls.size();
                leaf.setNextFocus(FocusDisplayer.NavigationType.RIGHT, ballIndex + 1 < ballCount && (ballIndex + 1) % BALLS_PER_ROW != 0 ? BALL_BUTTON_IDENTIFIER + (ballIndex + 1) : "favoritesGroup");
                int nextDownBallIndex = ballIndex + BALLS_PER_ROW;
                if (nextDownBallIndex >= ballCount)
                    nextDownBallIndex = ballCount - 1;
                leaf.setNextFocus(FocusDisplayer.NavigationType.DOWN, BALL_BUTTON_IDENTIFIER + nextDownBallIndex);

                // When leaves are rebuilt, the selected ball's leaf takes focus programmatically,
                // so focus follows the selection.
                if (selectedBall == balls.get(ballIndex))
                    FocusManager.getSharedManager().getCurrentLayer().setFocus(focusableItem, FocusDisplayer.NavigationType.PROGRAMMATIC);
            }
            return focusableItem;
        }

        /**
         * Ball buttons get an animation built for their ball; all other buttons keep the default
         * setup.
         */
        @Override
        protected void configureAnimationButton(AnimationView animationView, AnimatedViewInfo info,
                final AnimationButton button, Dictionary staticProperties, String animationViewName) {
            String identifier = info.getIdentifier();
            if (identifier.startsWith(BALL_BUTTON_IDENTIFIER)) {
                int ballIndex = PropertyListFetcher.convertToInt(identifier.substring(BALL_BUTTON_IDENTIFIER.length()), 0);
                BowlingBall ball = balls.get(ballIndex);
                // Only the selected ball plays the unlock animation, and only right after
                // animatePurchaseOfBall; the flag is cleared at once so later rebuilds do not
                // repeat it.
                boolean isPurchaseAnimation = purchasingSelectedBall && selectedBall == ball;
                button.setAnimation(createButtonAnimationForBall(ball, isPurchaseAnimation));
                if (isPurchaseAnimation)
                {
                    purchasingSelectedBall = false;

                	// After the unlock animation's "up" sequence has run for its full duration,
                	// the button switches to the normal animation for the ball's state.
                	Director.runOnMainThread(new Runnable() {
						@Override
						public void run() {
							button.setAnimation(createButtonAnimationForBall(ball, false));
						}
					}, button.getAnimation().getSequence("up").getDuration());
                }
            } else
                super.configureAnimationButton(animationView, info, button, staticProperties, animationViewName);
        }

        /**
         * Picks the first matching button file in this order: unlock, owned, limited or on sale,
         * ticket priced, special condition, level locked, pin priced. A ball that fits none
         * asserts and falls back to the currency file. The order matters: a limited ball that
         * tickets can buy gets the limited file, not the currency one. The loaded animation is
         * then adjusted for the chosen file and given the ball's icon.
         */
        private Animation createButtonAnimationForBall(BowlingBall ball, boolean showUnlockAnimation)
        {
            String fileName;
            if (showUnlockAnimation)
                fileName = "button_ball_unlock.animation";
            else if (ball.owned(saveGame))
                fileName = "button_ball_owned.animation";
            else {
                if (ball.getLimitedTime() || ball.saleEndTimestamp() != 0)
                    fileName = "button_ball_locked_limited.animation";
                else if (ball.purchasableWithTickets(saveGame))
                    fileName = "button_ball_locked_currency.animation";
                else if (ball.getSpecialUnlockConditionDescription() != null)
                    fileName = "button_ball_locked_action.animation";
                else if (ball.getLevel() > saveGame.experienceManager.getLevel())
                    fileName = "button_ball_locked_level.animation";
                else if (ball.purchasableWithPins(saveGame))
                    fileName = "button_ball_locked_currency.animation";
                else {
                	Asserts.CSAssert(false, "Ball didn't fit any expected groups: %s: owned=%s, limitedTime=%s, saleEndTimestamp=%d, purchasableWithTickets=%s, specialUnlockConditionDescription=%s, level=%d, playerlevel=%d", ball.getIdentifier(), ball.owned(saveGame) ? "YES" : "NO", ball.getLimitedTime() ? "YES" : "NO", ball.saleEndTimestamp(), ball.purchasableWithTickets(saveGame) ? "YES" : "NO", ball.getSpecialUnlockConditionDescription(), ball.getLevel(), saveGame.experienceManager.getLevel());

                    fileName = "button_ball_locked_currency.animation";
                }
            }
            Animation animation = Animation.load(fileName, true, ProShopScene.ANIMATION_SCALE_FACTOR);
            
            if (!showUnlockAnimation)
            {
            	if (fileName.equals("button_ball_locked_limited.animation"))
            	{
                    // The limited file shows either currency; tickets win when both apply.
                    String currencyType;
                    if (ball.purchasableWithTickets(saveGame))
                        currencyType = "ticket";
                    else 
                        currencyType = "pin";
                    
                    AnimationUtils.setPropertyInAllSequences(animation, "currencyType", AnimationSequence.Property.SEQUENCE_NAME, currencyType);

                    // Chooses the timestamp to count down to. Example: limitedTime false with a
                    // sale end set, so the sale end is counted and the indicator shows onsale.
                    // With limitedTime true and an expiration set, saleExpirationTimestamp stays
                    // 0, so the indicator stays limitedIndicator even during a sale.
                    long expirationTimestamp = ball.getExpirationTimestamp();
                    long saleExpirationTimestamp = 0;
                    if (expirationTimestamp == 0 || !ball.getLimitedTime())
                    {
                    	saleExpirationTimestamp = ball.saleEndTimestamp();
                    	
                        if (saleExpirationTimestamp != 0) {
                            expirationTimestamp = saleExpirationTimestamp;
                        }
                    }

                    if (expirationTimestamp != 0)
                    {
                    	// The timer is kept so cancelTimers can stop it when the list is rebuilt
                    	// or leaves its window; with no timestamp the timer view is removed
                    	// instead.
                    	ballListTimers.add(new TimeUtils.AnimationCountdownTimer(animation, "timer", "countdown", expirationTimestamp, null));
                    } else
                    {
                        AnimationUtils.removeView(animation, "timer");
                    }
            		
                    AnimationUtils.setPropertyInAllSequences(animation, "limitedIndicator", AnimationSequence.Property.SEQUENCE_NAME, (saleExpirationTimestamp != 0) ? "onsale" : "limitedIndicator");
            	} else if (fileName.equals("button_ball_locked_currency.animation"))
            	{
            		// Only a ball that pins can buy but tickets cannot switches the pin view to
            		// its pin sequence.
            		if (!ball.purchasableWithTickets(saveGame) && ball.purchasableWithPins(saveGame))
            		{
                        AnimationUtils.setPropertyInAllSequences(animation, "pin", AnimationSequence.Property.SEQUENCE_NAME, "pin");
            		}
            	} else if (fileName.equals("button_ball_locked_action.animation"))
            	{
                    // Special-condition balls show the pin icon only when pins can buy them.
                    if (!ball.purchasableWithPins(saveGame))
                    {
                    	AnimationUtils.removeView(animation, "currency_pin_png");
                    }
            	} else if (fileName.equals("button_ball_locked_level.animation"))
            	{
        	        // Level-locked buttons show the required level as text, for example "LVL 12".
        	        AnimationUtils.setPropertyInAllSequences(animation, "levelNumber", AnimationSequence.Property.TEXT, "LVL " + ball.getLevel());
            	}
            }

            String imageName = ball.getIconName();
            // Swaps the template's placeholder ball icon for this ball's icon and points the
            // ballimage view at that icon in every sequence.
            AnimationUtils.addSubstituteImage(animation, "ballicon_house.ctx", imageName);
            AnimationUtils.setPropertyInAllSequences(animation, "ballimage", AnimationSequence.Property.IMAGE_NAME, imageName);

            return animation;
        }
    }

    /**
     * Focus leaf for ball buttons: moving focus onto one selects its ball, using the button tag as
     * the index into balls.
     */
    private class BallFocusLeaf extends ButtonFocusLeaf
    {

        public BallFocusLeaf(String identifier) {
            super(identifier);
        }

        @Override
        protected void gainedFocus() {
            super.gainedFocus();

            BowlingBall ball = balls.get(getView().tag);
            setSelectedBall(ball);
        }

    }

    /**
     * Registers for notifications about a ball's viewed state and about inventory balances; the
     * handlers are named by string, so renaming them breaks the link. The ball list itself is
     * built later, by loadContent or setCategory.
     */
    public BallListScrollView(ProShop proShop)
    {
    	this.proShop = proShop;
    	this.saveGame = proShop.saveGame;
    	this.ballListTimers = new ArrayList<TimeUtils.AnimationCountdownTimer>();

        NotificationCenter.getDefaultCenter().addObserver(this, "ballStateOnDetailLastViewedChanged",
                "PBABowlingBallDetailLastViewedChanged", null);
        NotificationCenter.getDefaultCenter().addObserver(this, "ballOwnershipChanged",
        		"InventoryDataBalanceChanged", null);
    }

    /**
     * Removes the "new" badge when the notification names a ball in the current list; badge new<i>
     * sits at that ball's index, and balls not in the list are ignored.
     */
    void ballStateOnDetailLastViewedChanged(Notification notification)
    {
        if (balls != null)
        {
            BowlingBall ball = (BowlingBall) notification.getUserInfo().get("bowlingBall");
            int ballIndex = balls.indexOf(ball);
            if (ballIndex != -1)
            {
            	if (ballIndex > 0)
            	{
            		AnimationUtils.removeView(ballListAnimation, NEW_NOTIFICATION_IDENTIFIER + ballIndex);
            	} else
            	{
            		// new0 is the prototype the other notification views are positioned from, so hide it instead of removing it
            		AnimationUtils.setProperty(ballListAnimation, "scrollview", NEW_NOTIFICATION_IDENTIFIER + "0", AnimationSequence.Property.COLOR_ALPHA, 0);
            	}
            }
        }
    }

    /**
     * Reloads the grid when a listed ball's inventory balance changes, since the ball may move
     * between owned and unowned. The ball passed to ignoreOwnershipChangeOfBall is skipped because
     * animatePurchaseOfBall rebuilds the grid itself.
     */
    void ballOwnershipChanged(Notification notification)
    {
    	if (balls != null)
    	{
    		int ballItemID = PropertyListFetcher.convertToInt(notification.getUserInfo().get("id"), 0);
    		BowlingBall ball = BowlingBall.getBowlingBall(ballItemID);
    		if (ball != null && ball != ballBeingPurchasedForAnimation && balls.contains(ball))
    			reloadBallList();
    	}
    }

    /**
     * Makes the scroll content taller than the animation by extraContentHeight; ballListAnimation
     * and the content view must already exist.
     */
    public void setExtraContentHeight(float extraContentHeight)
    {
        if (this.extraContentHeight != extraContentHeight)
        {
            this.extraContentHeight = extraContentHeight;
            getContentView().setHeight(ballListAnimation.getSequence("scrollview").getHeight() + extraContentHeight);
        }
    }

    public void setDragManager(DragManager dragManager)
    {
        this.dragManager = dragManager;
    }

    public DragManager getDragManager()
    {
        return dragManager;
    }

    /**
     * Rebuilds balls for the current category with owned balls first; within each group the order
     * is whatever findInCategory returns.
     */
    private void updateBallList()
    {
        List<BowlingBall> ownedBalls = new ArrayList<BowlingBall>();
        List<BowlingBall> unownedBalls = new ArrayList<BowlingBall>();
        saveGame.bowlingBalls.findInCategory(category, ownedBalls, unownedBalls);
        numberOfOwnedBalls = ownedBalls.size();
        balls = ownedBalls;
        balls.addAll(unownedBalls);
    }

    /**
     * Button views for ball<i> are created and refreshed through the indexed handler, which sets
     * selection from selectedBall, the ball, the drag manager, radio behavior and tag i. The tag
     * is what ballinfo and BallFocusLeaf use to look up the ball.
     */
    private void createDelegate()
    {
        delegate = new BallListScrollViewAnimationDelegate();

        delegate.setIndexedViewHandler(new AnimationDelegate.IndexedViewHandler() {
            public View create(AnimationDelegate delegate, AnimationView view,
                    AnimatedViewInfo viewInfo, int index)
            {
                BallButton button = new BallButton(saveGame);
                button.setBoundingBoxOutset(BALL_LIST_BUTTON_OUTSET_AMOUNT);
                button.setSelected(selectedBall == balls.get(index));
                button.setBehavior(AbstractButton.Behavior.RADIO);
                button.tag = index;
                return button;
            }

            public void update(AnimationDelegate delegate, AnimationView view,
                    AnimatedViewInfo viewInfo, View viewToUpdate, int index)
            {
                Dictionary staticConfig = view.getSequence().getStaticConfig(viewInfo);
                // Applies the standard button configuration from the animation before the
                // ball-specific settings.
                AnimationViewCommonDelegate.getCustomViewUpdater("button").update(delegate,
                        "button", staticConfig, view, viewInfo, viewToUpdate);
                BallButton button = (BallButton) viewToUpdate;
                button.setSelected(selectedBall == balls.get(index));
                button.setBowlingBall(balls.get(index));
                button.setDragManager(dragManager);
                button.setBehavior(AbstractButton.Behavior.RADIO);
                button.tag = index;
            }
        }, BALL_BUTTON_IDENTIFIER);

        // This view receives both button actions and focus actions.
        delegate.setButtonTarget(this);
        delegate.setFocusActionTarget(this);
    }
    
    /**
     * A new category makes the next refocus start at ball0 and rebuilds the grid; setting the same
     * category does nothing.
     */
    public void setCategory(String category)
	{
    	if (!ObjectUtil.isEqual(this.category, category))
    	{
    		categoryChanged = true;
    		this.category = category;
            reloadBallList();
    	}
	}

    /**
     * After a category change focus goes to ball0, otherwise to the item named ballList; the flag
     * is cleared on first use.
     */
    public void refocusBallList(FocusDisplayer.NavigationType navType) {
        String nameToSelect;
        if (categoryChanged)
        {
            nameToSelect = "ball0";
            categoryChanged = false;
        } else
        {
            nameToSelect = "ballList";
        }
        FocusManager.getSharedManager().getCurrentLayer().setFocus(nameToSelect, navType);
    }

    /**
     * Moves focus into store.ballInfo only if that group exists and is valid. The favorite item
     * comes first when setPreferFavorite asked for it and the item exists; otherwise the group
     * itself gets focus.
     */
    private void moveFocusToBallInfo(FocusNavigationItem item)
    {
        FocusLayer layer = FocusManager.getSharedManager().getCurrentLayer();
        FocusGroup group = layer.getFocusGroupAtKeyPath("store.ballInfo", false);

        if (group != null && group.checkValid())
        {
            FocusableItem itemToFocus = null;
            if (tryToSelectFavoriteIfPossibleWhenMovingFocusToBallInfo)
                itemToFocus = layer.getFocusItem("favorite");
            if (itemToFocus == null)
                itemToFocus = group;

            layer.setFocus(itemToFocus, FocusDisplayer.NavigationType.CONFIRM);
        }
    }

	/**
	 * Order matters: balls must be updated before the animation is built from them, and the view
	 * takes the new scrollview sequence only if it already exists.
	 */
	private void reloadBallList() {
		updateBallList();
        loadBallListAnimation();
        if (ballListView != null)
        	ballListView.setSequence(ballListAnimation.getSequence("scrollview"));
        scrollToPage(0, 0, false); // Just go back to the top
        resetScrollSize();
	}

    /**
     * Creates the ball list view on the first call and installs it as clipped scroll content.
     */
    public void loadContent() {
        setContentView(ballListView());
        setClippingEnabled(true);
        resetScrollSize();
    }

    /**
     * Pressing the selected ball's button again clears the selection and unselects the button;
     * pressing any other ball selects it.
     */
    void ballinfo(AnimationButton sender)
    {
        BowlingBall ball = balls.get(sender.tag);
        if (ball == selectedBall)
        {
            setSelectedBall(null);
            sender.setSelected(false);
        } else
            setSelectedBall(ball);
    }

    public BowlingBall getSelectedBall() {
        return selectedBall;
    }

    /**
     * removeSelection must run while the old ball is still stored, since it finds the old button
     * by that ball's index. Setting the same ball again changes nothing and posts nothing.
     */
    public void setSelectedBall(BowlingBall selectedBall)
    {
        if (this.selectedBall != selectedBall)
        {
            removeSelection();
            this.selectedBall = selectedBall;
            updateSelection();

            NotificationCenter.getDefaultCenter().postNotification(SELECTED_BALL_DID_CHANGE_NOTIFICATION, this);
        }
    }

    private void removeSelection() {
        if (selectedBall != null) {
            int index = balls.indexOf(selectedBall);
            if (index != -1) {
                View button = ballListView.getView(BALL_BUTTON_IDENTIFIER + index);
                if (button instanceof AnimationButton)
                    ((AnimationButton) button).setSelected(false);
            }
        }
    }

    /**
     * Marks the new ball's button as selected and scrolls it into view; a null selection or a ball
     * not in the list changes nothing.
     */
    private void updateSelection()
    {
        if (selectedBall != null)
        {
            int index = balls.indexOf(selectedBall);
            if (index != -1)
            {
                View button = ballListView.getView(BALL_BUTTON_IDENTIFIER + index);
                if (button instanceof AnimationButton)
                {
                    ((AnimationButton) button).setSelected(true);

                    scrollViewToVisible(button, true);
                }
            }
        }
    }

    /**
     * Creates the view lazily, first loading the animation and creating the delegate if they are
     * missing.
     */
    private AnimationView ballListView() {
        if (ballListView == null) {
            if (ballListAnimation == null)
                loadBallListAnimation();
            ballListView = new AnimationView();
            if (delegate == null)
                createDelegate();
            ballListView.setDelegate(delegate);

            ballListView.setSequence(ballListAnimation.getSequence("scrollview"));
        }

        return ballListView;
    }
    
    /**
     * Leaving the window stops all countdown timers; moving to another window keeps them running.
     */
    @Override
    public void didMoveFromWindow(Window oldWindow) {
    	if (getWindow() == null)
    		cancelTimers();
    }
    
    private void cancelTimers()
    {
    	for (TimeUtils.AnimationCountdownTimer timer : ballListTimers)
    	{
    		timer.cancel();
    	}
    	ballListTimers.clear();
    }

    /**
     * A new width is passed to the view and the animation is stretched before the base class lays
     * out.
     */
    @Override
    public void setPositionAndSize(float x, float y, float width, float height)
    {
        if (contentWidth != width)
        {
            contentWidth = width;
            if (ballListView != null)
                ballListView.setWidth(contentWidth);
            resizeAnimation();
        }
        super.setPositionAndSize(x, y, width, height);
    }

    /**
     * Stretches the template horizontally to contentWidth, then re-places the "new" badges because
     * stretching moves the ball buttons. Each badge keeps its earlier x offset from ball0 and is
     * shifted by the stretched ball1 minus ball0 spacing times its column; y is left unchanged.
     * The loop stops at the first expected badge it cannot find, as happens when badges have not
     * been cloned yet.
     */
    private void resizeAnimation()
    {
        if (ballListAnimation != null)
        {
            float widthChange = contentWidth - ballListAnimation.getSequence("scrollview").getWidth();
            if (widthChange > 0) // only growing is handled; a narrower width leaves the animation as it is
            {
                AnimatedViewInfo ballButton0 = ballListAnimation.getView(BALL_BUTTON_IDENTIFIER + "0");
                AnimationSequence scrollViewSequence = ballListAnimation.getSequence("scrollview");
                AnimatedViewInfo newButton0 = ballListAnimation.getView(NEW_NOTIFICATION_IDENTIFIER + "0");
                float newButtonX = scrollViewSequence.getFloatProperty(newButton0, AnimationSequence.Property.POSITION_X, 0);
                float anchorX = scrollViewSequence.getFloatProperty(ballButton0, AnimationSequence.Property.POSITION_X, 0);
                float newButtonOffset = newButtonX - anchorX;

                ballListAnimation.stretchAnimation(widthChange, 0);

                AnimatedViewInfo ballButton1 = ballListAnimation.getView(BALL_BUTTON_IDENTIFIER + "1");
                anchorX = scrollViewSequence.getFloatProperty(ballButton0, AnimationSequence.Property.POSITION_X, 0);
                float button1X = scrollViewSequence.getFloatProperty(ballButton1, AnimationSequence.Property.POSITION_X, 0);
                float btn1Btn0Offset = button1X - anchorX;

                newButtonX = anchorX + newButtonOffset;
                int i = 0;
                for (BowlingBall ball : balls)
                {
                    // Badges exist for the balls that show one, plus new0, which the template
                    // always holds.
                    if (shouldShowNotificationForBall(ball) || i == 0)
                    {
                        AnimatedViewInfo newButton = ballListAnimation.getView(NEW_NOTIFICATION_IDENTIFIER + i);
                        if (newButton == null)
                            return;

                        int col = i % BALLS_PER_ROW;
                        scrollViewSequence.setProperty(newButton, AnimationSequence.Property.POSITION_X, 0, newButtonX + btn1Btn0Offset * col);
                    }
                    ++i;
                }
            }
        }
    }

    /**
     * Loads a fresh template and expands it to one button per ball. Example with 10 balls, 5
     * owned: 3 rows, so unowned2 is cloned one row below unowned1; ball8 and ball9 are cloned at
     * row 2, columns 0 and 1; unowned0 is removed because row 0 is fully owned; unowned1 spans 3
     * slots and unowned2 spans 4; the height grows by one row spacing.
     */
    private void loadBallListAnimation()
    {
    	// Existing timers belong to button animations that are about to be replaced.
    	cancelTimers();
        ballListAnimation = Animation.load("ballList.animation", true, ProShopScene.ANIMATION_SCALE_FACTOR);

        if (balls == null)
            updateBallList();

        AnimationSequence scrollViewSequence = ballListAnimation.getSequence("scrollview");

        // Stretching first means the spacings read below already reflect the current width.
        resizeAnimation();

        // Spacing comes from the template: the column step is ball0 to ball1 and the row step is
        // ball0 to ball4. Both must be read before surplus buttons are removed.
        AnimatedViewInfo ballButton0 = ballListAnimation.getView(BALL_BUTTON_IDENTIFIER + "0");
        AnimatedViewInfo ballButton1 = ballListAnimation.getView(BALL_BUTTON_IDENTIFIER + "1");
        AnimatedViewInfo ballButton4 = ballListAnimation.getView(BALL_BUTTON_IDENTIFIER + BALLS_PER_ROW);

        // Duplicate the unowned backgrounds and ball buttons so there is one button for each ball
        float startingX = scrollViewSequence.getFloatProperty(ballButton0, AnimationSequence.Property.POSITION_X, 0);
        float startingY = scrollViewSequence.getFloatProperty(ballButton0, AnimationSequence.Property.POSITION_Y, 0);
        float deltaX = scrollViewSequence.getFloatProperty(ballButton1, AnimationSequence.Property.POSITION_X, 0) - startingX;
        float deltaY = scrollViewSequence.getFloatProperty(ballButton4, AnimationSequence.Property.POSITION_Y, 0) - startingY;

        AnimatedViewInfo firstUnownedView = ballListAnimation.getView(UNOWNED_BACKGROUND_IDENTIFIER + "0");

        float firstUnownedViewStartY = scrollViewSequence.getFloatProperty(firstUnownedView, AnimationSequence.Property.POSITION_Y, 0);
        float firstUnownedViewWidth = scrollViewSequence.getFloatProperty(firstUnownedView, AnimationSequence.Property.SIZE_X, 0);
        int ballCount = balls.size();
        // Rows needed, rounded up; the template already holds unowned0 and unowned1, so cloning
        // starts at 2.
        int unownedGroupCount = (ballCount + BALLS_PER_ROW - 1) / BALLS_PER_ROW;
        for (int i = 2; i < unownedGroupCount; ++i)
        {
            AnimatedViewInfo view = new AnimatedViewInfo(ballListAnimation, UNOWNED_BACKGROUND_IDENTIFIER + i, firstUnownedView.getType());
            scrollViewSequence.copyView(firstUnownedView, view);

            scrollViewSequence.setProperty(view, AnimationSequence.Property.POSITION_Y, 0, firstUnownedViewStartY + i * deltaY);
            // The copy, taken to be the last view in the sequence, is moved to position i in the
            // view order so it sits with the other backgrounds.
            scrollViewSequence.moveView(scrollViewSequence.getViews().size() - 1, i);
        }

        for (int i = INITIAL_BALL_COUNT; i < ballCount; ++i)
        {
            AnimatedViewInfo view = new AnimatedViewInfo(ballListAnimation, BALL_BUTTON_IDENTIFIER + i, ballButton0.getType());
            scrollViewSequence.copyView(ballButton0, view);

            int col = i % BALLS_PER_ROW;
            int row = i / BALLS_PER_ROW;

            scrollViewSequence.setProperty(view, AnimationSequence.Property.POSITION_X, 0, startingX + col * deltaX);
            scrollViewSequence.setProperty(view, AnimationSequence.Property.POSITION_Y, 0, startingY + row * deltaY);
        }
        
        // With fewer than 8 balls, the surplus template buttons are removed.
        for (int i = ballCount; i < INITIAL_BALL_COUNT; ++i)
        {
            AnimationUtils.removeView(ballListAnimation, BALL_BUTTON_IDENTIFIER + i);
        }
        // Rows filled completely by owned balls need no unowned background. Owned balls come first
        // in the list, so the first partly unowned row is row numberOfOwnedBalls / BALLS_PER_ROW.
        int fullGroupCount = numberOfOwnedBalls / BALLS_PER_ROW;
        for (int i = 0; i < fullGroupCount; ++i)
        {
            AnimationUtils.removeView(ballListAnimation, UNOWNED_BACKGROUND_IDENTIFIER + i);
        }
        // With fewer than 2 rows, the template backgrounds past the last row are removed.
        for (int i = unownedGroupCount; i < 2; ++i)
        {
            AnimationUtils.removeView(ballListAnimation, UNOWNED_BACKGROUND_IDENTIFIER + i);
        }
        // The first partly unowned row's background is sized to its unowned slots: with 5 owned, 4
        // - 1 = 3 slots, so its width grows by 2 column steps. Later rows are fully unowned and
        // span 4 slots.
        int unownedBallsInGroup = BALLS_PER_ROW - (numberOfOwnedBalls - fullGroupCount * BALLS_PER_ROW);
        AnimationUtils.setProperty(ballListAnimation, scrollViewSequence, UNOWNED_BACKGROUND_IDENTIFIER + fullGroupCount, AnimationSequence.Property.SIZE_X, firstUnownedViewWidth + (unownedBallsInGroup - 1) * deltaX);
        for (int i = fullGroupCount + 1; i < unownedGroupCount; ++i)
        {
            AnimationUtils.setProperty(ballListAnimation, scrollViewSequence, UNOWNED_BACKGROUND_IDENTIFIER + i, AnimationSequence.Property.SIZE_X, firstUnownedViewWidth + 3 * deltaX);
        }
        
        // Despite the name, this counts rows beyond the template's two; it is negative when there
        // are fewer rows, which shrinks the height.
        int ballsInExtraRows = ((ballCount + BALLS_PER_ROW - 1) / BALLS_PER_ROW - 2);
        float extraHeight = ballsInExtraRows * deltaY;
        scrollViewSequence.setHeight(scrollViewSequence.getHeight() + extraHeight);

        // The view below the grid moves down by the same extra height, and the tiled left
        // background stretches by it.
        AnimatedViewInfo extraUnowned = ballListAnimation.getView("extraUnowned");
        float extraUnownedStartY = scrollViewSequence.getFloatProperty(extraUnowned, AnimationSequence.Property.POSITION_Y, 0);
        scrollViewSequence.setProperty(extraUnowned, AnimationSequence.Property.POSITION_Y, 0, extraUnownedStartY + extraHeight);

        AnimatedViewInfo leftGradiant = ballListAnimation.getView("balls_bkgrdtileover_png");
        float startHeight = scrollViewSequence.getFloatProperty(leftGradiant, AnimationSequence.Property.SIZE_Y, 0);
        scrollViewSequence.setProperty(leftGradiant, AnimationSequence.Property.SIZE_Y, 0, startHeight + extraHeight);

        // Now we duplicate the "new" views so we have one for each ball. We skip the first ball (0) because there's one for it in the animation already
        AnimatedViewInfo newButton0 = ballListAnimation.getView(NEW_NOTIFICATION_IDENTIFIER + "0");
        startingX = scrollViewSequence.getFloatProperty(newButton0, AnimationSequence.Property.POSITION_X, 0);
        startingY = scrollViewSequence.getFloatProperty(newButton0, AnimationSequence.Property.POSITION_Y, 0);
        int i = 0;
        for (BowlingBall ball : balls)
        {
            // Skipping index 0 reuses the template's new0 instead of cloning it.
            if (shouldShowNotificationForBall(ball) && i != 0)
            {
                AnimatedViewInfo view = new AnimatedViewInfo(ballListAnimation, NEW_NOTIFICATION_IDENTIFIER + i, newButton0.getType());
                scrollViewSequence.copyView(newButton0, view);
                int col = i % BALLS_PER_ROW;
                int row = i / BALLS_PER_ROW;
                scrollViewSequence.setProperty(view, AnimationSequence.Property.POSITION_X, 0, startingX + col * deltaX);
                scrollViewSequence.setProperty(view, AnimationSequence.Property.POSITION_Y, 0, startingY + row * deltaY);
            }
            i++;
        }
        
        // new0 anchors the other badge positions, so it is hidden rather than removed when the
        // first ball has no badge or the list is empty.
        if (balls.size() == 0 || !shouldShowNotificationForBall(balls.get(0)))
        {
            AnimationUtils.setProperty(ballListAnimation, scrollViewSequence, NEW_NOTIFICATION_IDENTIFIER + "0", AnimationSequence.Property.COLOR_ALPHA, 0);
        }
    }

    /**
     * A ball shows the "new" badge while its current viewing state ranks above the state recorded
     * when its detail was last viewed.
     */
    private boolean shouldShowNotificationForBall(BowlingBall ball)
    {
        int ballID = ball.getNumericIdentifier();
        BowlingBallData.ViewingState ballState = saveGame.bowlingBalls.getBallState(ballID);
        BowlingBallData.ViewingState ballStateOnDetailLastViewed = saveGame.bowlingBalls.getBallStateOnDetailLastViewed(ballID);
        return ballState.compareTo(ballStateOnDetailLastViewed) > 0;
    }

    /**
     * Scrolls to the union of the given balls' button bounding boxes. Balls not in the list or
     * without a button are skipped, and nothing scrolls when none remain.
     */
    public void scrollBallsToVisible(List<BowlingBall> balls, boolean animated)
    {
        Rect rectToShow = null;
        Rect ballRect = new Rect();
        boolean foundOne = false;
        for (BowlingBall ball : balls)
        {
            int index = this.balls.indexOf(ball);
            if (index == -1)
                continue;

            View ballButton = ballListView.getView(BALL_BUTTON_IDENTIFIER + index);
            if (ballButton == null)
                continue;

            ballRect = ballButton.getBoundingBox(ballRect);

            if (rectToShow == null)
                rectToShow = new Rect(ballRect);
            else
                rectToShow.union(ballRect);
            foundOne = true;
        }

        if (foundOne)
            scrollRectToVisible(rectToShow, animated);
    }

    /**
     * Keeps the selected button, grown by the hit outset, above the bottom edge once the scroller
     * becomes shrink shorter; the check is posted to the main thread. Example: bottom edge 500,
     * height 400, shrink 100, offset 100 gives 500 - 300 - 100 = 100, so the view scrolls to 200.
     * A zero or negative result leaves it alone.
     */
    public void scrollSelectedBallToVisibleAfterReducingHeightBy(final float shrink)
    {
        if (selectedBall == null)
            return;

        int selectedBallIndex = balls.indexOf(selectedBall);
        if (selectedBallIndex == -1)
            return;

        final Rect rectToKeep = AnimationUtils.getBoundingBox(ballListAnimation, "scrollview", BALL_BUTTON_IDENTIFIER + selectedBallIndex, null);
        // A negative inset grows the rect on every side.
        float outsetAmount = -BALL_LIST_BUTTON_OUTSET_AMOUNT;
        rectToKeep.inset(outsetAmount, outsetAmount, outsetAmount, outsetAmount);
        Director.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                float newScrollerHeight = getHeight();
                newScrollerHeight -= shrink;
                float requiredExtraOffset = rectToKeep.bottomEdge() - newScrollerHeight - getCurrentPageY();
                if (requiredExtraOffset > 0)
                {
                    float newScrollPosition = getCurrentPageY() + requiredExtraOffset;
                    scrollToPage(0, (int) newScrollPosition, true);
                }
            }
        });
    }
    
	/**
	 * Must be called before the ball's ownership change is posted, so that ballOwnershipChanged
	 * leaves the rebuild to animatePurchaseOfBall.
	 */
	public void ignoreOwnershipChangeOfBall(BowlingBall ball) {
		ballBeingPurchasedForAnimation = ball;
	}

	/**
	 * Animates the bought ball moving from its old slot to its new one among the owned balls while
	 * the balls in between step one slot right, then rebuilds in postRearrange. Example: old index
	 * 9, new index 5: ball5 to ball8 move to slots 6 to 9, and ball9 moves to slot 5. Input stays
	 * disabled until postRearrange runs.
	 */
	@SuppressWarnings("unused")
    public void animatePurchaseOfBall(BowlingBall ball)
    {
		Asserts.CSAssert(ballBeingPurchasedForAnimation == ball);
		ballBeingPurchasedForAnimation = null;

		purchasingSelectedBall = true;
		
		// The old index and owned count are read before updateBallList reorders the list.
		int oldIndex = balls.indexOf(ball);
		int oldOwnedBallCount = numberOfOwnedBalls;
		Asserts.CSAssert(oldIndex != -1, "ball %s not found", ball.getIdentifier());
		if (oldIndex == -1)
			oldIndex = 0; // fall back to the first slot
		updateBallList();
		int newIndex = balls.indexOf(ball);

		Director.getKeyWindow().setInteractionEnabled(false);

		View firstButton = ballListView.getView(String.format(Locale.US, "%s0", BALL_BUTTON_IDENTIFIER));
		View nextButton = ballListView.getView(String.format(Locale.US, "%s1", BALL_BUTTON_IDENTIFIER));
		View nextRowButton = ballListView.getView(String.format(Locale.US, "%s%d", BALL_BUTTON_IDENTIFIER, BALLS_PER_ROW));
		float buttonSpacingX = 0;
		if (nextButton != null && firstButton != null)
			buttonSpacingX = nextButton.getX() - firstButton.getX();
		
		float buttonSpacingY = 0;
		if (nextRowButton != null && firstButton != null)
			buttonSpacingY = nextRowButton.getY() - firstButton.getY();
		
		float newBaseX = AnimationUtils.getFloatProperty(ballListAnimation, "scrollview", "new0", AnimationSequence.Property.POSITION_X);
		float newBaseY = AnimationUtils.getFloatProperty(ballListAnimation, "scrollview", "new0", AnimationSequence.Property.POSITION_Y);
				
		List<Action> actions = new ArrayList<Action>();
		
		// Targets come from ball0's current position and the button spacing, the same grid layout
		// loadBallListAnimation uses.
		for (int i = newIndex; i <= oldIndex; i++)
		{
			View view = ballListView.getView(String.format(Locale.US, "%s%d", BALL_BUTTON_IDENTIFIER, i));
			int targetIndex = i+1;
			if (i == oldIndex)
				targetIndex = newIndex;
			
			int row = targetIndex / BALLS_PER_ROW;
			int col = targetIndex % BALLS_PER_ROW;
			
			actions.add(new MoveAction(view, PURCHASE_REARRANGE_ANIMATION_TIME, new Point(firstButton.getX() + col * buttonSpacingX, firstButton.getY() + row * buttonSpacingY)));
			
			// balls has already been updated, so the badge check reads the new order at the target
			// slot.
			if (shouldShowNotificationForBall(balls.get(targetIndex)))
			{
				View newView = ballListView.getView(String.format(Locale.US, "%s%d", NEW_NOTIFICATION_IDENTIFIER, i));
				if (newView != null)
				{
					actions.add(new MoveAction(newView, PURCHASE_REARRANGE_ANIMATION_TIME, new Point(newBaseX + col * buttonSpacingX, newBaseY + row * buttonSpacingY)));
				}
			}
		}
		
		// The background of the row holding the first unowned slot slides right by one slot. When
		// the purchase fills that row, for example 7 owned before so 4 - 3 - 1 = 0 unowned remain
		// on row 1, it slides by its full width instead.
		int unownedShiftRow = oldOwnedBallCount / (BALLS_PER_ROW);
		View unownedView = ballListView.getView(String.format(Locale.US, "%s%d", UNOWNED_BACKGROUND_IDENTIFIER, unownedShiftRow));
		
		int newUnownedBallsOnThisLine = BALLS_PER_ROW - (oldOwnedBallCount % BALLS_PER_ROW) - 1;
		float changeInWidth = buttonSpacingX;
		if (newUnownedBallsOnThisLine == 0)
			changeInWidth = unownedView.getWidth();
		
		actions.add(MoveAction.createRelativeMovement(unownedView, PURCHASE_REARRANGE_ANIMATION_TIME, new Point(changeInWidth, 0)));
		
		// Keeps the button at the old index, the bought ball, in view while it moves.
		actions.add(new ScrollViewTrackViewAction(ballListView.getView(BALL_BUTTON_IDENTIFIER + oldIndex), PURCHASE_REARRANGE_ANIMATION_TIME));
		
        // All moves run together with easing; postRearrange is called by name when they finish.
        ballListView.addAction(new CompositeAction(actions).easeInEaseOut().thenRun(this, "postRearrange"));
    }
	
	/**
	 * Action that scrolls its view into view, without animating the scroll, at every update for
	 * its duration.
	 */
	private class ScrollViewTrackViewAction extends DurationAction
	{
		View view;
		
		public ScrollViewTrackViewAction(View view, float duration)
		{
			super(duration);
			this.view = view;
		}
		
		@Override
		public void update(float time) {
			super.update(time);
			scrollViewToVisible(view, false);
		}
	}
	
	/**
	 * Rebuilds from the updated list; purchasingSelectedBall makes the selected ball's button play
	 * the unlock animation during this rebuild. Input is then re-enabled.
	 */
	@SuppressWarnings("unused") // it's used, by Action#thenRun
	void postRearrange()
    {
	    loadBallListAnimation();
        ballListView.setSequence(ballListAnimation.getSequence("scrollview"));
        Director.getKeyWindow().setInteractionEnabled(true);
    }

	public void setPreferFavorite(boolean preferFavorite) {
		tryToSelectFavoriteIfPossibleWhenMovingFocusToBallInfo = preferFavorite;
	}

    /**
     * Maps an item to the focus name ball<i> of its button, or null when it is not a ball in the
     * current list.
     */
    public String getFocusableItemIdentifierForBall(PurchasableItem ball)
    {
        BowlingBall bowlingBall = BowlingBall.getBowlingBall((ball.getIdentifierInsideCategory()));
        if (bowlingBall != null)
        {
            int index = balls.indexOf(bowlingBall);
            if (index >= 0)
                return BALL_BUTTON_IDENTIFIER + index;
        }
        return null;
    }
    
    
}
