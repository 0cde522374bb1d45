/*
 * Shows one bowling ball's details in the pro shop: name and weight, bonus, power/hook/control
 * bars, purchase options, a sale or expiry countdown, and an image that takes turns with a 3D
 * preview. All of it is drawn by setting properties on a loaded animation. setDisplayedBall is the
 * entry point: it moves the inventory observer to the new ball, refills the animation through
 * reconfigureBallInfoAnimation and advances the open/close state machine. The nested delegate
 * finishes those state transitions when the "ballinfo_in" or "ballinfo_out" sequence ends. The
 * image/preview loop is a chain of delayed main-thread runs, and its receipt is kept in one field
 * so that reconfiguring, closing or leaving the window can cancel it.
 */
package com.welronix.pbachallenge.ui.proshop.screens.ballscreen;

import com.welronix.pbachallenge.MainApplication;
import com.welronix.pbachallenge.game.BowlingBall;
import com.welronix.pbachallenge.sounds.GameSoundsContext;
import com.welronix.pbachallenge.ui.AnimationDelegate;
import com.welronix.pbachallenge.ui.PowerBar;
import com.welronix.pbachallenge.ui.focus.FocusDisplayer;
import com.welronix.pbachallenge.ui.focus.FocusGroup;
import com.welronix.pbachallenge.ui.focus.FocusLayer;
import com.welronix.pbachallenge.ui.focus.FocusManager;
import com.welronix.pbachallenge.ui.proshop.ProShop;
import com.welronix.pbachallenge.ui.proshop.ProShopScene;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.pbachallenge.util.AnimationUtils;
import com.welronix.pbachallenge.util.TimeUtils;
import com.welronix.pbachallenge.util.Units;
import com.welronix.system.crashreport.Asserts;
import com.welronix.ui.Director;
import com.welronix.ui.Node;
import com.welronix.ui.View;
import com.welronix.ui.Window;
import com.welronix.ui.animation.AnimatedViewInfo;
import com.welronix.ui.animation.Animation;
import com.welronix.ui.animation.AnimationSequence;
import com.welronix.ui.animation.AnimationSequence.Property;
import com.welronix.ui.animation.AnimationView;
import com.welronix.ui.animation.AnimationViewCommonDelegate;
import com.welronix.ui.animation.AnimationViewCommonDelegate.CustomViewCreator;
import com.welronix.ui.animation.AnimationViewCommonDelegate.CustomViewUpdater;
import com.welronix.util.Dictionary;
import com.welronix.util.Insets;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;
import com.welronix.util.Point;
import com.welronix.util.Rect;

import java.util.Locale;

/**
 * Animation view that fills in its own nodes per ball and plays an in, static or out sequence
 * depending on state.
 */
class BallInfoPane extends AnimationView {
    /**
     * OPENING and CLOSING last while "ballinfo_in" or "ballinfo_out" plays; the delegate's
     * didFinishSequence then moves them to OPEN or CLOSED.
     */
    public enum State {
        CLOSED, OPENING, CLOSING, OPEN
    };
    
    /**
     * Posted by setState after every real state change, with this pane passed along, once
     * sequence, touch handling and preview cleanup are already updated.
     */
    public static final String STATE_DID_CHANGE_NOTIFICATION = "BallInfoPaneStateDidChange";
    
    private State state = State.CLOSED;
    
    public final ProShop proShop;
    public final SaveGame saveGame;

    private BowlingBall displayedBall;
    
    private Animation ballInfoAnimation;
    
    private PowerBar ballPower;
    private PowerBar ballHook;
    private PowerBar ballControl;
    private BallPreviewView ballPreview;
    private BallInfoPaneAnimationDelegate delegate;
    
    private TimeUtils.AnimationCountdownTimer infoTimer;
    /**
     * Width the animation was last stretched for; it starts at 0, so the first layout with a
     * positive width stretches it.
     */
    private float contentWidth;
    
    /**
     * Top band, 15% of the current sequence height, set by setState; hitTest rejects touches that
     * land in it on the pane itself.
     */
    private Insets partialPassThroughTouchesInsets;
    
    /**
     * IMAGE and PREVIEW are resting modes; the two transition modes are set when a swap animation
     * starts, and the next scheduleSwapPreviewDisplay call folds them back into the mode they lead
     * to.
     */
    private enum BallPreviewMode {
        IMAGE,
        IMAGE_TO_PREVIEW,
        PREVIEW_TO_IMAGE,
        PREVIEW
    }
    
    /**
     * Delays given to Director.runOnMainThread: the still image stays 1.5 before the first swap
     * after a reconfigure and 5 before later ones, and the 3D preview stays 25 before swapping
     * back.
     */
    private static final float BALL_IMAGE_PREVIEW_DURATION = 5f;
    private static final float INITIAL_BALL_IMAGE_PREVIEW_DURATION = 1.5f;
    
    private static final float BALL_3D_PREVIEW_DURATION = 25f;
    
    private BallPreviewMode currentPreviewMode;
    /**
     * Receipt of the pending image/preview swap run, kept so it can be cancelled; set to null
     * wherever the run is cancelled outright.
     */
    private Object swapBallPreviewRunReceipt;
    
    /**
     * Bars start grey and are restyled for each ball; interaction stays off until a non-null ball
     * is set.
     */
    public BallInfoPane(ProShop proShop, GameSoundsContext gameSoundsContext, Object actionTarget) {
        super();
        
        this.proShop = proShop;
        saveGame = proShop.saveGame;
        
        // Loaded with the pro shop's scale factor; every sequence and node name used below must
        // exist in this file.
        ballInfoAnimation = Animation.load("ballinfo.animation", true, ProShopScene.ANIMATION_SCALE_FACTOR);
        
        ballPower = new PowerBar("powerbar_grey.animation");
        ballHook = new PowerBar("powerbar_grey.animation");
        ballControl = new PowerBar("powerbar_grey.animation");
        
        ballPreview = new BallPreviewView(gameSoundsContext);
        
        createDelegate(actionTarget);
        setInteractionEnabled(false);
    }
    
    /**
     * Passing the same ball again does nothing, so a ball that is already shown keeps its preview
     * cycle and countdown running.
     */
    public void setDisplayedBall(BowlingBall ball) {
        if (displayedBall != ball) {
            setInteractionEnabled(ball != null);
            // Removed before the field changes so the old ball's inventory changes can no longer
            // reach ownedBallChanged.
            NotificationCenter.getDefaultCenter().removeObserver(this, "InventoryDataBalanceChanged", null);
            this.displayedBall = ball;
            
            // With doUnlock false this restarts the preview loop from the still image and rebuilds
            // the countdown for the new ball.
            reconfigureBallInfoAnimation(false);
            
            if (displayedBall != null) {
                // Registered only for a non-null ball, because ownedBallChanged reads
                // displayedBall; only notifications sent by this save's inventory are delivered.
                NotificationCenter.getDefaultCenter().addObserver(this, "ownedBallChanged", "InventoryDataBalanceChanged", saveGame.inventory);
            }
            
            // Do the state change.
            boolean shouldBeOpen = ball != null;
            State newState;
            // Example: a ball set while CLOSING reverses to OPENING; a null ball while OPENING
            // turns to CLOSING; a new ball while OPEN stays OPEN, so setState does nothing and
            // only the content changes.
            switch (state) {
            case CLOSED: newState = shouldBeOpen ? State.OPENING : State.CLOSED; break;
            case CLOSING:
            case OPENING: newState = shouldBeOpen ? State.OPENING : State.CLOSING; break;
            case OPEN: newState = shouldBeOpen ? State.OPEN : State.CLOSING; break;
            // All four states are handled above, so this branch asserts and then falls back to a
            // resting state.
            default: Asserts.CSAssert(false);
                newState = shouldBeOpen ? State.OPEN : State.CLOSED; break; 
            }
            
            setState(newState);
        }
    }
    
    /**
     * Acts only when the notification's "id" equals the displayed ball's id; the check boxes the
     * id as an Integer and uses equals, so an id stored as another boxed type does not match.
     */
    void ownedBallChanged(Notification notification) {
        if (Integer.valueOf(displayedBall.getNumericIdentifier()).equals(notification.getUserInfo().get("id"))) {
            // Runs 0.4 after the notification. Without focus navigation it runs once and only
            // replays the content with the unlock animation. With focus navigation the key window
            // is locked, the first run reconfigures, and the run queues itself again; the second
            // run moves focus and unlocks the window.
            Director.runOnMainThread(new Runnable() {
                int runs = 0;
                boolean runMultipleTimes = MainApplication.getMainApplication().hasFocusNavigation();

                @Override
                public void run() {
                    if (runMultipleTimes) {
                        Director.getKeyWindow().setInteractionEnabled(false);
                    }
                    if (runs == 0) {
                        reconfigureBallInfoAnimation(true);
                    } else if (runs >= 1) {
                        // Focus goes to "use" only when a ball selection delegate exists, matching
                        // the rule that hides "use" otherwise; if not, it goes to "ballInfo".
                        boolean shouldFocusUse = proShop.getBallSelectionDelegate() != null;
                        FocusManager.getSharedManager().getCurrentLayer().
                                setFocus(shouldFocusUse ? "use" : "ballInfo", 
                                        FocusDisplayer.NavigationType.PROGRAMMATIC);
                        Director.getKeyWindow().setInteractionEnabled(true);
                        return;
                    }
                    
                    if (runMultipleTimes) {
                        ++runs;
                        // Queued without a delay argument, so the focus step follows the
                        // reconfigure on a later main-thread turn.
                        Director.runOnMainThread(this);
                    }
                }
            }, 0.4f);
        }
        
    }
    
    /**
     * Applies only when the hit resolves to the pane itself; hits on subviews are returned
     * unchanged. Example: a sequence 200 high gives an inset of 30, so a touch at pane y=20
     * returns null.
     */
    @Override
    public Node hitTest(float x, float y) {
        Node result = super.hitTest(x, y);
        if(result == this) {
            Point p = new Point(x, y);
            // The incoming point is in superview coordinates, so it is converted before being
            // compared with the pane's own bounds.
            View.convertPoint(p, getSuperview(), this, p);
            Rect bounds = new Rect(0, 0, getWidth(), getHeight());
            bounds = bounds.inset(partialPassThroughTouchesInsets);
            if(!bounds.contains(p)) {
                result = null;
            }
        }
        return result;
    }

    /**
     * On removal, cancels the countdown timer and any pending swap and closes the 3D preview; on
     * being added, rebuilds the content so the timer and preview loop start again.
     */
    @Override
    public void didMoveFromWindow(Window oldWindow) {
        if (getWindow() == null) {
            if (infoTimer != null) {
                infoTimer.cancel();
                infoTimer = null;
            }
            Director.cancelRunOnMainThread(swapBallPreviewRunReceipt);
            swapBallPreviewRunReceipt = null;
            ballPreview.close();
        } else {
            reconfigureBallInfoAnimation(false);
        }
    }

    @Override
    public void setPositionAndSize(float x, float y, float width, float height) {
        // Compares getWidth(), read before super applies the new size, against the width the
        // animation was last stretched for.
        if (contentWidth != getWidth()) {
            contentWidth = getWidth();
            resizeAnimation();
        }
        super.setPositionAndSize(x, y, width, height);
    }

    /**
     * Stretches horizontally only when wider than the "ballinfo" sequence; for example, a width of
     * 360 against a 300-wide sequence stretches by 60, while 280 leaves it alone.
     */
    private void resizeAnimation() {
        float extraWidth = contentWidth - ballInfoAnimation.getSequence("ballinfo").getWidth();
        if (extraWidth > 0) {
            ballInfoAnimation.stretchAnimation(extraWidth, 0);
        }
    }
    
    /**
     * Buttons and focus actions both go to actionTarget. The four named nodes get this pane's own
     * bar and preview views instead of generated ones, and do-nothing updaters keep the delegate
     * from changing them.
     */
    private void createDelegate(Object actionTarget) {
        delegate = new BallInfoPaneAnimationDelegate();
        
        delegate.setButtonTarget(actionTarget);
        delegate.setFocusActionTarget(actionTarget);
        setDelegate(delegate);
        
        CustomViewUpdater doNothingUpdater = new CustomViewUpdater() {
            @Override
            public void update(AnimationViewCommonDelegate delegate, String type, Dictionary staticConfig, AnimationView animationView, AnimatedViewInfo animatedView, View view) {
            }
        };
        
        // Maps a node identifier to the shared instance and gives null for any other identifier.
        // The bar getters read displayedBall, so they expect a ball to be set when the animation
        // creates its views.
        CustomViewCreator returnValueCreator = new CustomViewCreator() {
            public View create(AnimationViewCommonDelegate delegate, String type, Dictionary staticConfig, AnimationView animationView, AnimatedViewInfo animatedView) {
                String identifier = animatedView.getIdentifier();
                return identifier.equals("powerBar") ? ballPower() :
                    identifier.equals("hookBar") ? ballHook() :
                    identifier.equals("controlBar") ? ballControl() :
                    identifier.equals("ballpreview") ? ballPreview :
                    null;
            }
        };
        
        delegate.setViewCreator("powerBar", returnValueCreator);
        delegate.setViewCreator("hookBar", returnValueCreator);
        delegate.setViewCreator("controlBar", returnValueCreator);
        delegate.setViewCreator("ballpreview", returnValueCreator);
        
        delegate.setViewUpdater("powerBar", doNothingUpdater);
        delegate.setViewUpdater("hookBar", doNothingUpdater);
        delegate.setViewUpdater("controlBar", doNothingUpdater);
        delegate.setViewUpdater("ballpreview", doNothingUpdater);
        
        delegate.setViewUpdater("ballinfo", new CustomViewUpdater() {
            @Override
            public void update(AnimationViewCommonDelegate delegate, String type, Dictionary staticConfig, AnimationView animationView, AnimatedViewInfo animatedView, View view) {
                // Makes the "ballinfo" view itself pass touches through.
                view.setPassThroughTouches(true);
            }
        });
    }
        
    /**
     * doUnlock true is used after an ownership change: it keeps the running preview loop and plays
     * "ballUnlockAni". With a null ball, only the timer and swap cancellation happen.
     */
    private void reconfigureBallInfoAnimation(boolean doUnlock) {
        if (infoTimer != null) {
            infoTimer.cancel();
            infoTimer = null;
        }
        
        // The pending swap survives an unlock refresh, so the image/preview loop is not reset when
        // the ball is bought.
        if (swapBallPreviewRunReceipt != null && !doUnlock) {
            Director.cancelRunOnMainThread(swapBallPreviewRunReceipt);
        }
        
        if (displayedBall != null) {
            saveGame.bowlingBalls.updateBallStateOnDetailLastViewed(displayedBall.getNumericIdentifier());

            AnimationSequence sequence = ballInfoAnimation.getSequence("ballinfo"); 

            // Mass goes through Units.kgToPounds and is rounded to an int, so a converted value of
            // 14.6 shows as "Name (15 lbs )".
            AnimationUtils.setProperty(ballInfoAnimation, sequence, "ballname", Property.TEXT, String.format(Locale.US, "%s (%d lbs )", displayedBall.getName(), (int)Math.round(Units.kgToPounds(displayedBall.getMass()))));
            
            String bonus = displayedBall.getBonusDescription(saveGame);
            if (bonus == null) {
                bonus = "None";
            }

            AnimationUtils.setProperty(ballInfoAnimation, sequence, "bonus", Property.TEXT, bonus);
                    
            String ballImage = displayedBall.getIconName();
            // The placeholder icon image is replaced by the ball's icon, and "ballimage" is
            // pointed at it in every sequence, not just "ballinfo".
            AnimationUtils.addSubstituteImage(ballInfoAnimation, "ballicon_house.ctx", ballImage);
            AnimationUtils.setPropertyInAllSequences(ballInfoAnimation, "ballimage", Property.IMAGE_NAME, ballImage);

            // Starting from IMAGE with quickly true schedules the first swap to 3D after the
            // shorter 1.5 delay.
            if (!doUnlock) {
                currentPreviewMode = BallPreviewMode.IMAGE;
                scheduleSwapPreviewDisplay(true);
            }
            
            // Stats are scaled by 0.1, so a stat of 7 fills a bar to 0.7; the true flag is passed
            // on each value change.
            ballPower.setValue(displayedBall.getPower()*0.1f, true);
            ballHook.setValue(displayedBall.getHook()*0.1f, true);
            ballControl.setValue(displayedBall.getControl()*0.1f, true);
            
            String powerbarStyle = displayedBall.owned(saveGame) ? "powerbar_blue.animation" : "powerbar_grey.animation";
            ballPower.setStyle(powerbarStyle);
            ballHook.setStyle(powerbarStyle);
            ballControl.setStyle(powerbarStyle);
            
            // The purchase sub-sequence is chosen in priority order: owned, buyable with tickets,
            // special unlock, gift task, and otherwise level-locked pins. Each branch fills only
            // the nodes of the sequence it picked.
            String purchaseSequence;
            if (displayedBall.owned(saveGame)) {
                purchaseSequence = "buy_owned";
                // "use" is visible only when a ball selection delegate exists.
                float useAlpha = proShop.getBallSelectionDelegate() == null ? 0 : 1;
                AnimationUtils.setProperty(ballInfoAnimation, purchaseSequence, "use", Property.COLOR_ALPHA, useAlpha);
            } else if (displayedBall.purchasableWithTickets(saveGame)) {
                purchaseSequence = "buy_pinstickets";
                int price =  displayedBall.getTicketPrice();
                AnimationUtils.setProperty(ballInfoAnimation, purchaseSequence, "tickets", Property.TEXT, String.valueOf(price));

            } else if (displayedBall.getSpecialUnlockConditionDescription() != null) {
                // This is a special unlock that is not reachable via conventional level unlock.
                if (displayedBall.purchasableWithPins(saveGame)) {
                    purchaseSequence = "buy_pinaction";
                } else {
                    purchaseSequence = "buy_action";
                }
                AnimationUtils.setProperty(ballInfoAnimation, purchaseSequence, "action", Property.TEXT, displayedBall.getSpecialUnlockConditionDescription());
                
            } else if (displayedBall.giftExclusiveTask() != null) {
                // This is a special unlock that is task-dependent, and is usually in exchange
                // for a gift of some sort.
                purchaseSequence = "buy_purchase";
                AnimationUtils.setProperty(ballInfoAnimation, purchaseSequence, "action", Property.TEXT, displayedBall.giftExclusiveDescription());
            } else {
                purchaseSequence = "buy_pins";
                float opacity;
                // Level text and lock are shown only when unlockAllowsTicketPurchase; otherwise
                // both are hidden and the level text is left as it was.
                if (displayedBall.unlockAllowsTicketPurchase()) {
                    opacity = 1;
                    AnimationUtils.setProperty(ballInfoAnimation, purchaseSequence, "level", Property.TEXT, "Unlocks at LVL " + displayedBall.getLevel());
                } else {
                    opacity = 0;
                }
                AnimationUtils.setProperty(ballInfoAnimation, purchaseSequence, "level", Property.COLOR_ALPHA, opacity);
                AnimationUtils.setProperty(ballInfoAnimation, purchaseSequence, "lock_large_png", Property.COLOR_ALPHA, opacity);
            }

            // Old-price strike-throughs are shown only for prices above 0 and are applied to
            // whichever purchase sequence was chosen above.
            if (displayedBall.getOldTicketPrice() > 0) {
                AnimationUtils.setProperty(ballInfoAnimation, purchaseSequence, "ticketsSlash", Property.COLOR_ALPHA, 1.0f);
                AnimationUtils.setProperty(ballInfoAnimation, purchaseSequence, "oldTickets", Property.COLOR_ALPHA, 1.0f);
                AnimationUtils.setProperty(ballInfoAnimation, purchaseSequence, "oldTickets", Property.TEXT, String.valueOf(displayedBall.getOldTicketPrice()));
            } else {
                AnimationUtils.setProperty(ballInfoAnimation, purchaseSequence, "ticketsSlash", Property.COLOR_ALPHA, 0.0f);
                AnimationUtils.setProperty(ballInfoAnimation, purchaseSequence, "oldTickets", Property.COLOR_ALPHA, 0.0f);
            }

            if (displayedBall.getOldPinPrice() > 0) {
                AnimationUtils.setProperty(ballInfoAnimation, purchaseSequence, "pinsSlash", Property.COLOR_ALPHA, 1.0f);
                AnimationUtils.setProperty(ballInfoAnimation, purchaseSequence, "oldPins", Property.COLOR_ALPHA, 1.0f);
                AnimationUtils.setProperty(ballInfoAnimation, purchaseSequence, "oldPins", Property.TEXT, String.valueOf(displayedBall.getOldPinPrice()));
            } else {
                AnimationUtils.setProperty(ballInfoAnimation, purchaseSequence, "pinsSlash", Property.COLOR_ALPHA, 0.0f);
                AnimationUtils.setProperty(ballInfoAnimation, purchaseSequence, "oldPins", Property.COLOR_ALPHA, 0.0f);
            }

            AnimationUtils.setProperty(ballInfoAnimation, purchaseSequence, "pins", Property.TEXT, String.valueOf(displayedBall.getPinPrice()));

            // The chosen purchase sub-sequence is set on the main sequence's "purchase" node only
            // after all of its nodes are filled.
            AnimationUtils.setProperty(ballInfoAnimation, sequence, "purchase", Property.SEQUENCE_NAME, purchaseSequence);
            
            String ballTagSequence = null;
            long timestamp = 0;
            // Owned balls get no tag. A limited-time ball with an expiry takes precedence over a
            // sale end; a null tag clears the "balltag" slot.
            if (!displayedBall.owned(saveGame)) {
                if (displayedBall.getLimitedTime() && 0 != displayedBall.getExpirationTimestamp()) {
                    ballTagSequence = "ballCountdown";
                    timestamp = displayedBall.getExpirationTimestamp();
                } else if (0 != displayedBall.saleEndTimestamp()) {
                    ballTagSequence = "ballOnsale";
                    timestamp = displayedBall.saleEndTimestamp();
                } 
            }
            if (ballTagSequence != null) {
                // Counts the "countdown" node in the tag sequence toward the timestamp; it is
                // cancelled at the start of the next reconfigure or on window removal.
                infoTimer = new TimeUtils.AnimationCountdownTimer(ballInfoAnimation, ballTagSequence, "countdown", timestamp, null);
            }
            AnimationUtils.setProperty(ballInfoAnimation, sequence, "balltag", Property.SEQUENCE_NAME, ballTagSequence);
            
            // Animated unlock after a purchase, a static lock for unowned balls, and nothing for
            // owned balls shown normally.
            String ballUnlockAniSequence = null;
            if(doUnlock) {
                ballUnlockAniSequence = "ballUnlockAni";
            } else if(!displayedBall.owned(saveGame) ) {
                ballUnlockAniSequence = "ballUnlockStatic";
            }
            AnimationUtils.setProperty(ballInfoAnimation, sequence, "ballUnlockAni", Property.SEQUENCE_NAME, ballUnlockAniSequence);
        }
    }
    
    /**
     * Loop trace: from IMAGE, show "ballImageStatic", stop the 3D render and schedule
     * "ballImageToBallPreview". When that transition ends, the delegate calls back with quickly
     * false: IMAGE_TO_PREVIEW becomes PREVIEW and a swap back is scheduled after 25. When that
     * transition ends, PREVIEW_TO_IMAGE becomes IMAGE and the loop repeats. A null mode schedules
     * nothing.
     */
    private void scheduleSwapPreviewDisplay(boolean quickly) {
        if (swapBallPreviewRunReceipt != null) {
            Director.cancelRunOnMainThread(swapBallPreviewRunReceipt);
            swapBallPreviewRunReceipt = null;
        }
        
        BallPreviewMode switchTo = null;
        if (currentPreviewMode == BallPreviewMode.IMAGE || currentPreviewMode == BallPreviewMode.PREVIEW_TO_IMAGE) {
            currentPreviewMode = BallPreviewMode.IMAGE;
            
            // Stop rendering the 3D preview while the image is shown.
            ballPreview.setPreviewedBall(null);

            switchTo = BallPreviewMode.IMAGE_TO_PREVIEW;
        } else if (currentPreviewMode == BallPreviewMode.PREVIEW || currentPreviewMode == BallPreviewMode.IMAGE_TO_PREVIEW) {
            currentPreviewMode = BallPreviewMode.PREVIEW;

            switchTo = BallPreviewMode.PREVIEW_TO_IMAGE;
        }

        if (switchTo != null) {
            // quickly only affects the delay before switching to the preview; the swap back always
            // waits the 3D duration.
            final boolean toPreview = switchTo == BallPreviewMode.IMAGE_TO_PREVIEW;
            AnimationUtils.setProperty(ballInfoAnimation, "ballinfo", "ballImageOrPreview", 
                    Property.SEQUENCE_NAME, toPreview ? "ballImageStatic" : "ballPreviewStatic");

            swapBallPreviewRunReceipt = Director.runOnMainThread(new Runnable() {
        
                @Override
                public void run() {
                    if(toPreview) {
                        // The ball is attached just before the image-to-preview transition plays,
                        // and detached again in the IMAGE branch, so 3D rendering runs only while
                        // it can be seen.
                        ballPreview.setPreviewedBall(displayedBall);
                    }
                    
                    currentPreviewMode = toPreview ? BallPreviewMode.IMAGE_TO_PREVIEW : BallPreviewMode.PREVIEW_TO_IMAGE;
                    AnimationUtils.setProperty(ballInfoAnimation, "ballinfo", "ballImageOrPreview", 
                            Property.SEQUENCE_NAME, toPreview ? "ballImageToBallPreview" : "ballPreviewToBallImage");
        
                }
            }, toPreview ? (quickly ? INITIAL_BALL_IMAGE_PREVIEW_DURATION : BALL_IMAGE_PREVIEW_DURATION) : BALL_3D_PREVIEW_DURATION);         
        }
    }
    
    /**
     * Each bar getter applies the same ownership style rule as reconfigureBallInfoAnimation, so a
     * bar created later matches one restyled there.
     */
    private PowerBar ballPower() {
        String barStyle = displayedBall.owned(saveGame) ? "powerbar_blue.animation" : "powerbar_grey.animation";
        ballPower.setStyle(barStyle);
        return ballPower;
    }

    private PowerBar ballHook() {
        String barStyle = displayedBall.owned(saveGame) ? "powerbar_blue.animation" : "powerbar_grey.animation";
        ballHook.setStyle(barStyle);
        return ballHook;
    }

    private PowerBar ballControl() {
        String barStyle = displayedBall.owned(saveGame) ? "powerbar_blue.animation" : "powerbar_grey.animation";
        ballControl.setStyle(barStyle);
        return ballControl;
    }
    
    /**
     * CLOSED maps to no sequence name; setState treats the resulting null sequence as the pane
     * showing nothing and passing touches through.
     */
    private AnimationSequence infoPaneSequence() {
        String seqName = null;
        switch (state) {
        case CLOSED: break;
        case CLOSING: seqName = "ballinfo_out"; break;
        case OPEN: seqName = "ballinfo_static"; break;
        case OPENING: seqName = "ballinfo_in"; break;
        default: break;
        }
        return ballInfoAnimation.getSequence(seqName);
    }
    
    public State getState() {
        return state;
    }
    
    /**
     * Setting the same state does nothing. Otherwise the sequence, pass-through and hit inset are
     * updated; a pending swap is cancelled once closing starts; the preview ball is cleared only
     * when fully closed; and listeners are notified last.
     */
    private void setState(State newState) {
        if (state != newState) {
            state = newState;
            AnimationSequence seq = infoPaneSequence();
            setPassThroughTouches(seq == null);
            setSequence(seq);
            
            float contentHeight = seq != null ? seq.getHeight() : 0;
            // Example: a sequence 200 high excludes the top 30 from the pane's own hits; with no
            // sequence the inset is 0.
            partialPassThroughTouchesInsets = new Insets(contentHeight*0.15f, 0, 0, 0);
            
            if (swapBallPreviewRunReceipt != null && (state == State.CLOSED || state == State.CLOSING)) {
                Director.cancelRunOnMainThread(swapBallPreviewRunReceipt);
                swapBallPreviewRunReceipt = null;
            }
            
            if (state == State.CLOSED) {
                ballPreview.setPreviewedBall(null);
            }
            
            NotificationCenter.getDefaultCenter().postNotification(STATE_DID_CHANGE_NOTIFICATION, this);
        }
    }
    
    /**
     * Hides "use" from focus when no ball selection delegate exists, gives every focus group the
     * same directional targets, and turns sequence ends into state changes and preview swaps.
     */
    private class BallInfoPaneAnimationDelegate extends AnimationDelegate {
        @Override
        protected void updateFocusItem(AnimationView animationView,
                AnimatedViewInfo animationNode, View navigationTarget) {
            boolean useButtonAvailable = proShop.getBallSelectionDelegate() != null;
            // Every node except "use" is always handled; "use" is handled only when it can be
            // used.
            if(useButtonAvailable || !animationNode.getIdentifier().equals("use")) {
                super.updateFocusItem(animationView, animationNode, navigationTarget);
            }
        }

        @Override
        protected FocusGroup createFocusGroup(FocusLayer focusLayer, String fullIdentifier) {
            FocusGroup group = super.createFocusGroup(focusLayer, fullIdentifier);
            // Every direction gets the target name "null", for each group this delegate creates.
            group.setNextFocus(FocusDisplayer.NavigationType.LEFT, "null");
            group.setNextFocus(FocusDisplayer.NavigationType.UP, "null");
            group.setNextFocus(FocusDisplayer.NavigationType.DOWN, "null");
            group.setNextFocus(FocusDisplayer.NavigationType.RIGHT, "null");
            return group;
        }

        @Override
        public void didFinishSequence(AnimationView animationView, AnimationSequence sequence) {
            String finishedSequenceName = sequence.getName();
            if (finishedSequenceName.equals("ballinfo_in")) {
                setState(State.OPEN);
            } else if (finishedSequenceName.equals("ballinfo_out")) {
                setState(State.CLOSED);
            } else if (finishedSequenceName.equals("ballPreviewToBallImage") ||
                    finishedSequenceName.equals("ballImageToBallPreview")) {
                scheduleSwapPreviewDisplay(false);
            }
        }
    }
}
