/*
 * Runs the ball screen's favorites strip: it tracks a selected favorite ball, shows a drag-tip
 * prompt over one slot, and lets focus navigation place a new favorite. The constructor registers
 * the five favorite buttons as drag destinations and listens for drag-session ends so it can hide
 * the tip. Changes to the selection or to the tip slot post notifications for other views.
 * setPlacingFavorite(ball) takes over the favorites group's navigation until confirmFavorite or
 * cancelSetFavorite calls setPlacingFavorite(null). Focus items for "favorite…" identifiers select
 * their slot's ball or move the tip when they gain focus.
 */
package com.welronix.pbachallenge.ui.proshop.screens.ballscreen;

import com.welronix.pbachallenge.MainApplication;
import com.welronix.pbachallenge.game.BowlingBall;
import com.welronix.pbachallenge.game.Player;
import com.welronix.pbachallenge.ui.FavoriteBallsView;
import com.welronix.pbachallenge.ui.PBAAnimationButton;
import com.welronix.pbachallenge.ui.focus.ButtonFocusLeaf;
import com.welronix.pbachallenge.ui.focus.FocusDisplayer.NavigationType;
import com.welronix.pbachallenge.ui.focus.FocusGroup;
import com.welronix.pbachallenge.ui.focus.FocusLayer;
import com.welronix.pbachallenge.ui.focus.FocusManager;
import com.welronix.pbachallenge.ui.focus.FocusNavigationItem;
import com.welronix.pbachallenge.ui.focus.FocusableItem;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.pbachallenge.util.AnimationUtils;
import com.welronix.system.crashreport.Asserts;
import com.welronix.ui.View;
import com.welronix.ui.animation.AnimatedViewInfo;
import com.welronix.ui.animation.Animation;
import com.welronix.ui.animation.AnimationSequence.Property;
import com.welronix.ui.animation.AnimationView;
import com.welronix.util.Dictionary;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;
import com.welronix.util.PropertyListFetcher;

/** Subclass of FavoriteBallsView whose favorite slots accept dragged balls.
 */
public class BallsScreenFavoritesView extends FavoriteBallsView {

	/**
	 * Both are posted with this view as the object, and only when the selected ball or the tip's
	 * slot index actually changes.
	 */
	public static final String SELECTED_BALL_CHANGED_NOTIFICATION = "BallsScreenFavoritesViewSelectedBallChanged";
	public static final String TIP_BALL_CHANGED_NOTIFICATION = "BallsScreenFavoritesViewTipBallChanged";
	private BowlingBall selectedBall;
	/**
	 * -1 means no tip is shown; otherwise this is the slot index the tip sits over.
	 */
	private int shownDragBallTipIndex = -1;
	/**
	 * Vertical distance from the favorite0 slot to the drag tip, read once from the animation, so
	 * adding it to any slot's Y puts the tip over that slot.
	 */
	private float dragBallTipOffsetY;
	/**
	 * Ball being placed through focus navigation; non-null means placing mode is on.
	 */
	private BowlingBall newFavorite;
	
	public BallsScreenFavoritesView(SaveGame appState, Animation animation,
			String animationKeyPath, Player player, DragManager dragManager, String source) {
		super(appState, animation, animationKeyPath, player, source);
		
		for (int i = 0; i < 5; i++) {
			// The cast holds because createButton always builds a FavoriteButton.
			FavoriteButton button = (FavoriteButton)getFavoriteButton(i);
			button.setDragManager(dragManager);
			dragManager.addDestination(button);
		}
		
		float dragOffsetY = AnimationUtils.getFloatProperty(animation, "favorites", "drag", Property.POSITION_Y);
		float ball1Y = AnimationUtils.getFloatProperty(animation, "favorites", "favorite0", Property.POSITION_Y);
		// Example: drag Y 120 and favorite0 Y 100 give an offset of 20, so a slot at Y 300 later
		// puts the tip at 320.
		dragBallTipOffsetY = dragOffsetY-ball1Y;
		// The handler is found by method name, so renaming dragSessionDidEnd breaks this hookup.
		NotificationCenter.getDefaultCenter().addObserver(this, "dragSessionDidEnd", DragManager.DRAG_SESSION_DID_END_NOTIFICATION, null);
	}

    @Override
    protected FavoriteBallsAnimationDelegate createDelegate() {
        BallsScreenFavoriteAnimationDelegate result = new BallsScreenFavoriteAnimationDelegate();
        result.setFocusActionTarget(this);
        return result;
    }
    
    @Override
    protected void configureContent() {
        // Start with the drag tip hidden
        AnimationUtils.setProperty(getAnimation(), "favorites", "drag", Property.SEQUENCE_NAME, null);
        super.configureContent();
    }

	@Override
	public boolean selectButton(int index, String prefix) {
		// A null selection highlights no button.
		return (selectedBall != null && getBowlingBall(index, prefix) == selectedBall);
	}

	public void setSelectedBall(BowlingBall selectedBall) {
		// Setting the same ball again does nothing and posts nothing.
		if (this.selectedBall != selectedBall) {
			this.selectedBall = selectedBall;
			resetSelectedBall();
			NotificationCenter.getDefaultCenter().postNotification(SELECTED_BALL_CHANGED_NOTIFICATION, this);
		}
	}
	
	public BowlingBall getSelectedBall() {
		return selectedBall;
	}

	@Override
	protected void tapFavoriteBall(int index, BowlingBall ball) {
		// Tapping the already selected ball deselects it, and any ball tap hides the tip.
		setSelectedBall(selectedBall == ball ? null : ball);
		setShowDragBallTip(false, index);
	}

	@Override
	protected void tapFavoriteSlot(int index) {
		// Tapping the slot that already shows the tip hides it; any other slot moves the tip
		// there. Focus then goes to the ball list so a ball can be picked.
		setShowDragBallTip(index != shownDragBallTipIndex, index);
		FocusManager.getSharedManager().getCurrentLayer().setFocus("ballList", NavigationType.PROGRAMMATIC);
	}

	public void setShowDragBallTip(boolean showTip, int index) {
	    setShowDragBallTip(showTip, index, false);
	}
	
	private void setShowDragBallTip(boolean showTip, int index, boolean keyboardForSettingFavorite) {
		// The notification fires only when the index changes, but the animation properties below
		// are rewritten on every call.
		int newIndex = showTip ? index : -1;
		if (newIndex != shownDragBallTipIndex) {
			shownDragBallTipIndex = newIndex;
			NotificationCenter.getDefaultCenter().postNotification(TIP_BALL_CHANGED_NOTIFICATION, this);
		}
		
		if (showTip) {
			Animation animation = getAnimation();
			AnimationUtils.setProperty(animation, "favorites", "drag", Property.SEQUENCE_NAME, "dragstatic");
			// For index 2 this reads the Y of "favorite2".
			float ballY = AnimationUtils.getFloatProperty(animation, "favorites", "favorite"+index, Property.POSITION_Y);
			float newDragY = dragBallTipOffsetY + ballY;
			AnimationUtils.setProperty(animation, "favorites", "drag", Property.POSITION_Y, newDragY);
			
			// With focus navigation, replace the prompt text with a hardcoded one.
			if (MainApplication.getMainApplication().hasFocusNavigation()) {
				// The keyboard wording is used only when gainedFocus calls this during placing
				// mode.
				AnimationUtils.setProperty(animation, "dragstatic", "prompt", Property.TEXT, keyboardForSettingFavorite ? "SET FAVORITE HERE" : "SELECT A BALL YOU OWN");
			}
		} else {
			AnimationUtils.setProperty(getAnimation(), "favorites", "drag", Property.SEQUENCE_NAME, null);
		}

	}
	
	public int getIndexOfBallShowingTip() {
		return shownDragBallTipIndex;
	}

	public void setPlacingFavorite(BowlingBall ball) {
	    this.newFavorite = ball; 
        FocusLayer currentLayer = FocusManager.getSharedManager().getCurrentLayer();
	    // newFavorite is already stored even if this lookup fails and the method returns early.
	    FocusGroup favoritesGroup = currentLayer.getFocusGroupAtKeyPath("store.favoritesGroup", false);
	    if (favoritesGroup == null) {
	        Asserts.CSAssert(false, "no store favorites group or current layer is wrong");
	        return;
	    }

	    if (newFavorite != null) {
	        // While placing, every direction points at the "null" identifier, and CANCEL runs
	        // cancelSetFavorite by name.
	        favoritesGroup.setNextFocus(NavigationType.UP, "null");
	        favoritesGroup.setNextFocus(NavigationType.LEFT, "null");
	        favoritesGroup.setNextFocus(NavigationType.RIGHT, "null");
	        favoritesGroup.setNextFocus(NavigationType.DOWN, "null");
	        favoritesGroup.setNavigationAction(NavigationType.CANCEL, "cancelSetFavorite");
            // Priority: the slot that already holds the ball, then the slot showing the tip, then
            // the first empty slot. Example: with no tip and slots [A, empty, B, empty, empty],
            // placing B focuses slot 2 and placing C focuses slot 1.
            int indexToFocus = shownDragBallTipIndex;
	        for (int i = 0; i < 5; i++) {
	            BowlingBall existingBall = saveGame.favorites.getBallForSlot(i);
	            if (existingBall == ball) {
	                indexToFocus = i;
	                break;
	            } else if (existingBall == null && indexToFocus == -1) {
	                indexToFocus = i;
	            }
	        }
	        if (indexToFocus != -1) {
	            currentLayer.setFocus("favorite" + indexToFocus, NavigationType.PROGRAMMATIC);
	        } else {
	            // With no candidate slot, the whole group gets focus instead.
	            currentLayer.setFocus(favoritesGroup, NavigationType.PROGRAMMATIC);
	        }
	    } else {
	        // Restores the same overrides that createFocusGroup applied to a new group.
	        setupDefaultGroupNavigationOverrides(favoritesGroup);
	        setShowDragBallTip(false /* showTip */, -1 /* index */);
            currentLayer.setFocus("ballInfo", NavigationType.PROGRAMMATIC);
	    }
	}

	/**
	 * Defaults: UP goes to the top bar, LEFT to the ball list, RIGHT and DOWN to "null", and
	 * CANCEL has no action.
	 */
	private void setupDefaultGroupNavigationOverrides(FocusGroup favoritesGroup) {
        favoritesGroup.setNextFocus(NavigationType.UP, "topBar");
        favoritesGroup.setNextFocus(NavigationType.LEFT, "ballList");
        favoritesGroup.setNextFocus(NavigationType.RIGHT, "null");
        favoritesGroup.setNextFocus(NavigationType.DOWN, "null");
        favoritesGroup.setNavigationAction(NavigationType.CANCEL, null);
    }

    private void cancelSetFavorite(FocusNavigationItem item) {
	    setPlacingFavorite(null);
	}

	/**
	 * The slot index comes from the FavoriteButtonFocusItem that holds focus.
	 */
	private void confirmFavorite(FocusNavigationItem item) {
	    int index = ((FavoriteButtonFocusItem)item).index;
        if (!saveGame.favorites.isSlotUnlocked(index)) {
            // tapLockedFavoriteSlot may unlock the slot, so the lock is checked again below rather
            // than handled with an else.
            tapLockedFavoriteSlot(index);
        }
        if (saveGame.favorites.isSlotUnlocked(index)) {
            if (newFavorite != null) {
                ((FavoriteButton)getFavoriteButton(index)).setBall(newFavorite);
                // Leaving placing mode restores navigation, hides the tip and moves focus to ball
                // info.
                setPlacingFavorite(null);
            } else {
                BowlingBall ball = saveGame.favorites.getBallForSlot(index);
                if (ball == null) {
                    // An empty slot toggles the tip the same way tapFavoriteSlot does; a filled
                    // slot sends focus to ball info.
                    setShowDragBallTip(index != shownDragBallTipIndex, index);
                    FocusManager.getSharedManager().getCurrentLayer().setFocus("ballList", NavigationType.PROGRAMMATIC);
                } else {
                    FocusManager.getSharedManager().getCurrentLayer().setFocus("ballInfo", NavigationType.PROGRAMMATIC);
                }
            }
        }
	}

	void dragSessionDidEnd(Notification note) {
		Object destination = note.getUserInfo().get(DragManager.DRAG_SESSION_DESTINATIOIN_KEY);
		// DragManager puts null in the destination when no drop was accepted, so only drops
		// accepted by a favorite button hide the tip. The index is ignored when hiding.
		if (destination instanceof FavoriteButton) {
			setShowDragBallTip(false, 0);
		}
	}


	@Override
	protected PBAAnimationButton createButton(int index, String prefix) {
		FavoriteButton button = new FavoriteButton(saveGame);
		button.setIndex(index);
		return button;
	}

	@Override
	public void setPositionAndSize(float x, float y, float w, float h) {
		// The content is resized before super lays out the view.
		getContent().setSize(w, h);
		super.setPositionAndSize(x, y, w, h);
	}

    private class BallsScreenFavoriteAnimationDelegate extends FavoriteBallsAnimationDelegate {
        @Override
        protected FocusableItem updateFocusItem(AnimationView animationView,
                AnimatedViewInfo oldInfo, View newTarget,
                Dictionary newProperties, FocusableItem focusItem, String focusIdentifier) {
            // Generic focus items for "favorite…" identifiers are replaced once; an existing
            // FavoriteButtonFocusItem is reused.
            if (focusIdentifier.startsWith("favorite") && !(focusItem instanceof FavoriteButtonFocusItem)) {
                focusItem = new FavoriteButtonFocusItem(focusIdentifier);
            }
            return super.updateFocusItem(animationView, oldInfo, newTarget,
                    newProperties, focusItem, focusIdentifier);
        }
        
        @Override
        protected FocusGroup createFocusGroup(FocusLayer parentLayer, String keyPath) {
            FocusGroup result = super.createFocusGroup(parentLayer, keyPath);
            // Every group the delegate creates starts with the default navigation overrides.
            setupDefaultGroupNavigationOverrides(result);
            return result;
        }
    }
    
    private class FavoriteButtonFocusItem extends ButtonFocusLeaf {
        int index;
        public FavoriteButtonFocusItem(String identifier) {
            super(identifier);
            // "favorite3" gives 3; a suffix that does not convert falls back to 0.
            index = PropertyListFetcher.convertToInt(identifier.substring("favorite".length()), 0);
        }
        
        @Override
        protected void gainedFocus() {
            // Outside placing mode, focusing a filled slot selects its ball unless it is already
            // selected. In placing mode, the set-favorite tip shows only on slots that are
            // unlocked or can be unlocked.
            if (newFavorite == null) {
                BowlingBall ball = saveGame.favorites.getBallForSlot(index);
                if (ball != null && selectedBall != ball) {
                    tapFavoriteBall(index, ball);
                }
            } else {
                if (saveGame.favorites.isSlotUnlocked(index) || saveGame.favorites.canUnlockSlot(index)) {
                    // Show setting favorite message
                    setShowDragBallTip(true, index, true);
                } else {
                    setShowDragBallTip(false, index);
                }
            }
            super.gainedFocus();
        }
    }
}
