/*
 * A button for one favorite-ball slot, chosen by its index into the save game's favorites, acts
 * both as a drag source for the ball in that slot and as a drop destination for balls dragged onto
 * it. While an accepted drag hovers over it, the button shows as selected and goes back to its
 * earlier selection when the drag leaves. A drop puts the ball into this slot and moves this
 * slot's old ball into any slot that held the dropped ball. A drag from this button that ends over
 * no destination, far enough to the left, empties the slot, and the slide-back animation then
 * shrinks and fades the ball away.
 */
package com.welronix.pbachallenge.ui.proshop.screens.ballscreen;

import com.welronix.pbachallenge.game.BowlingBall;
import com.welronix.pbachallenge.userdata.FavoriteBallsManager;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.ui.Director;
import com.welronix.ui.View;
import com.welronix.ui.action.Action;
import com.welronix.ui.action.FadeAction;
import com.welronix.ui.action.ScaleAction;
import com.welronix.util.Rect;

public class FavoriteButton extends DragSourceButton implements DragManager.DragDestination {
    public final SaveGame saveGame;
    /**
     * Slot number used for every favorites lookup and write; it is 0 until setIndex is called.
     */
    private int index;
    /**
     * Scratch rectangle reused as the output of every coordinate conversion here, so a returned
     * Rect is overwritten by the next conversion call.
     */
    private Rect rect = new Rect();
    /**
     * Selection state saved when an accepted drag enters, so draggingExited can restore it.
     */
    private boolean originallySelected;
    
    public FavoriteButton(SaveGame saveGame) {
        this.saveGame=saveGame;
    }
    
    public void setIndex(int i) {
        index=i;
    }
    
    public int getIndex() {
        return index;
    }
    
    @Override
    public Rect dropArea(DragManager.DragSession session) {
        // Converts the button's bounds from its superview's coordinates into key-window
        // coordinates, which is the space the drag manager hit-tests in.
        return View.convertRect(getBoundingBox(rect), getSuperview(), Director.getKeyWindow(), rect);
    }

    private boolean allowsDrops(DragManager.DragSession session) {
        // Locked slots refuse drops, and so does the button the drag started from, so releasing a
        // ball over its own slot is not treated as a drop.
        return saveGame.favorites.isSlotUnlocked(index) && session.getSource() != this;
    }
    
    @Override
    protected Object getDraggedObject() {
        return saveGame.favorites.getBallForSlot(index);
    }

    @Override
    public void draggingEntered(DragManager.DragSession session) {
        if(allowsDrops(session)) {
            // Saved before forcing selection on; without it the exit handler could not undo the
            // highlight.
            originallySelected=getSelected();
            setSelected(true);
        }
    }

    @Override
    public void draggingExited(DragManager.DragSession session) {
        if(allowsDrops(session))
            setSelected(originallySelected);
    }

    @Override
    public boolean willAcceptDrop(DragManager.DragSession session) {
        return allowsDrops(session);
    }

    @Override
    public void acceptDrop(DragManager.DragSession session) {
        // The cast throws ClassCastException if the session carries anything other than a
        // BowlingBall.
        BowlingBall newBall=(BowlingBall) session.getDraggedObject();
        setBall(newBall);
    }
    
    
    public void setBall(BowlingBall newBall) {
        FavoriteBallsManager favoritesManager = saveGame.favorites;
        // Identity comparison over the hard-coded slots 0 to 4: any slot already holding newBall
        // gets this slot's current ball, which may be null. Example: slot 1 holds A and slot 3
        // holds B; setBall(B) on slot 1 puts A in slot 3 and then B in slot 1.
        for(int i=0;i<5;i++) {
            if(favoritesManager.getBallForSlot(i)==newBall) {
                favoritesManager.setBallForSlot(favoritesManager.getBallForSlot(index),i);
            }
        }
        // Written last, so it also overwrites the self-assignment the loop makes when i equals
        // index.
        favoritesManager.setBallForSlot(newBall, index);
    }

    @Override
    public Rect finalRectOfSessionViewForDrop(DragManager.DragSession session) {
        View imageView=getViewWithID("ballimage");
        // The dragged view settles over the "ballimage" subview, converted into window
        // coordinates, rather than over the whole button.
        return View.convertRect(imageView.getBoundingBox(rect), imageView.getSuperview(), Director.getKeyWindow(), rect);
    }

    private boolean shouldClearSlotForDropSession(DragManager.DragSession session) {
        // The return value is unused; the container's bounds land in rect. A drag point left of
        // its left edge minus half its width clears the slot. For example, with x=200 and
        // width=100, the slot clears when x is below 150.
        View.convertRect(getSuperview().getBoundingBox(), getSuperview().getSuperview(), Director.getKeyWindow(), rect);
        return session.getCurrentDragLocation().x<rect.x-.5f*rect.width; 
    }

    @Override
    public void dragWillEnd(DragManager.DragSession session, DragManager.DragDestination destination) {
        // The base drag-source handling runs first, before this slot may be emptied.
        super.dragWillEnd(session, destination);
        // Only a release over no destination can clear the slot; a drop on another destination
        // never does.
        if(destination==null && shouldClearSlotForDropSession(session)) {
            saveGame.favorites.setBallForSlot(null,index);
        }
    }

    @Override
    public Action customSlidebackAnimation(DragManager.DragSession session) {
        // The slot is null here after dragWillEnd has just cleared it or if it was already empty;
        // the ball then scales and fades together with ease-out instead of sliding back.
        if(saveGame.favorites.getBallForSlot(index)==null) {
            return ScaleAction.createRelativeScale(session.getDraggedView(), .5f, 1, 2).and(new FadeAction(session.getDraggedView(),.5f,0)).easeOut();
        }
        return super.customSlidebackAnimation(session);
    }

    @Override
    public Action customDropAnimation(DragManager.DragSession session) {
        return null;
    }
}
