/*
 * Turns a held or moved touch on a button into a drag session run by DragManager. touchBegan
 * schedules startDragging after HOLD_TO_DRAG_TIME, and touchMoved starts it sooner once the touch
 * moves far enough along an allowed axis. Once a session exists, move, end and cancel touches go
 * to DragManager.updateSession instead of normal button handling. As the drag source, it gives the
 * slide-back target from its "ballimage" child. setDragManager must be called before any drag
 * starts.
 */
package com.welronix.pbachallenge.ui.proshop.screens.ballscreen;

import com.welronix.pbachallenge.ui.PBAAnimationButton;
import com.welronix.pbachallenge.views.RemoteImageView;
import com.welronix.ui.Director;
import com.welronix.ui.View;
import com.welronix.ui.action.Action;
import com.welronix.ui.action.ScaleAction;
import com.welronix.ui.control.ScrollView;
import com.welronix.ui.event.Touch;
import com.welronix.ui.event.TouchEvent;
import com.welronix.ui.view.ImageView;
import com.welronix.util.Point;
import com.welronix.util.Rect;

/** A DragSourceButton is a button because a drag, like a button press,
 * starts with a touch. If the touch lasts 1 second or moves far enough,
 * we create a new view and start the drag.
 */
public class DragSourceButton extends PBAAnimationButton implements DragManager.DragSource {
	/**
	 * Delay passed to Director.runOnMainThread before a held touch starts a drag.
	 */
	private final static float HOLD_TO_DRAG_TIME = 1;
	/**
	 * Scaled by the screen multiplier: with a multiplier of 2, the touch must move more than 20 on
	 * one axis.
	 */
	private final static int DRAG_START_DISTANCE = 10;
	private Point downLocation = new Point();
	private Point touchPosition = new Point();
	
	private Object startDragSessionRunReceipt;
	
	private DragManager.DragSession currentDragSession;
	private Touch dragTouch;
	private DragManager dragManager;

	/** Subclasses can override to disable dragging. */
	protected boolean allowDragging() {
		// getDraggedObject returns null here, so dragging stays off until a subclass overrides it.
		return getDraggedObject() != null && getWindow() !=null;
	}
	
	protected Object getDraggedObject() {
		return null;
	}
	
	// By default, we allow both horizontal and vertical drags.  Since we're in a scrolling
	// view, though, we might want to restrict ourselves.  Subclasses can
	// override here for those behaviors.
	protected boolean allowHorizontalDrags() {
		return true;
	}
	
	protected boolean allowVerticalDrags() {
		return true;
	}
	
	public void setDragManager(DragManager dragManager) {
		this.dragManager = dragManager;		
	}

	public DragManager getDragManager() {
		return dragManager;
	}
	
	@Override
	public boolean touchBegan(Touch touch, TouchEvent event) {
		// downLocation stays fixed for the touch, while touchPosition follows later moves.
		downLocation.set(touchPosition.set(touch.getPosition()));
		dragTouch = touch;
		// The timer checks allowDragging again when it fires, because state may have changed
		// during the hold.
		startDragSessionRunReceipt = Director.runOnMainThread(new Runnable() {
			@Override
			public void run() {
				if (allowDragging()) {
					startDragging();
				}
			}
		}, HOLD_TO_DRAG_TIME);
		return super.touchBegan(touch, event);
	}
	
	public boolean touchEnded(Touch touch, TouchEvent event) {
		dragTouch = null;
		cancelHoldToDrag();
		if (currentDragSession != null) {
			// The final touch lets DragManager pick the destination, run the finishing animation
			// and post the end notification.
			dragManager.updateSession(currentDragSession, touch);
			currentDragSession = null;
			return true;
		} else {
			return super.touchEnded(touch, event);
		}
	}

	public boolean touchMoved(Touch touch, TouchEvent event) {
		if (currentDragSession != null) {
			dragManager.updateSession(currentDragSession, touch);
			return true;
		} else {
			touchPosition.set(touch.getPosition());
			// Example: with a multiplier of 1, moving 11 horizontally starts a drag only if
			// horizontal drags are allowed.
			if (allowDragging() && 
				((allowHorizontalDrags() && Math.abs(downLocation.x-touchPosition.x) > DRAG_START_DISTANCE * Director.getScreenMultiplier() ) ||
				(allowVerticalDrags() && Math.abs(downLocation.y-touchPosition.y) > DRAG_START_DISTANCE * Director.getScreenMultiplier())) ) {
				startDragging();
				return true;
			} else {
				return super.touchMoved(touch, event);
			}
		}
	}

	private void cancelHoldToDrag() {
		if (startDragSessionRunReceipt != null) {
			Director.cancelRunOnMainThread(startDragSessionRunReceipt);
			startDragSessionRunReceipt = null;
		}
	}

	private void startDragging() {
		cancelHoldToDrag();
		// Cancels the button's own press so the touch is not also treated as a tap.
		super.touchCanceled(null, null);
		
		View parentView = getSuperview();
		// The nearest ScrollView ancestor stops its own drag so the list does not scroll under the
		// dragged ball.
		while (parentView != null && !(parentView instanceof ScrollView)) {
			parentView = parentView.getSuperview();
		}
		if (parentView != null) {
			((ScrollView) parentView).abortDrag();
		}
		
		View initialView = createDraggingView();
		Point initialPosition = initialView.getPosition();
		// Shifts the copy by how far the touch has already moved, so it stays under the finger.
		initialPosition.x += touchPosition.x - downLocation.x; 
		initialPosition.y += touchPosition.y - downLocation.y; 
		initialView.setPosition(initialPosition);
		// dragView adds the view to the key window and measures its offset from dragTouch, so the
		// position must be final at this point.
		currentDragSession = dragManager.dragView(initialView, getDraggedObject(), this, dragTouch);		
	}

	@Override
	public boolean touchCanceled(Touch touch, TouchEvent event) {
		dragTouch = null;
		cancelHoldToDrag();
		if (currentDragSession != null) {
			// With a CANCEL phase, DragManager clears the destination and the view slides back to
			// this button.
			dragManager.updateSession(currentDragSession, touch);
			currentDragSession = null;
		} else {
			return super.touchCanceled(touch, event);
		}
		return true;
	}
	
	public void dragWillEnd(DragManager.DragSession session, DragManager.DragDestination destinationOrNull) {
	}

	public void dragDidEnd(DragManager.DragSession session, DragManager.DragDestination destinationOrNull) {
		// DragManager calls this while finishing, so the session is cleared even if the touch
		// handlers do not run.
		currentDragSession = null;
		dragTouch = null;
	}

	public Rect finalRectOfSessionViewForSlideBack(DragManager.DragSession session) {
		View ballImage = getViewWithID("ballimage");
		Rect result;
		if (ballImage != null) {
			result = ballImage.getBoundingBox();
			result = View.convertRect(result, ballImage.getSuperview(), Director.getKeyWindow(), new Rect());
		} else {
			result = getBoundingBox();
			result = View.convertRect(result, getSuperview(), Director.getKeyWindow(), new Rect());
			
		}
		// A 1×1 rect is used when the conversion gives null.
		result = result != null ? result : new Rect(1, 1, 1, 1);
		return result;
	}

	public Action customSlidebackAnimation(DragManager.DragSession session) {
		// Returning null makes DragManager build its default move-and-scale slide-back.
		return null;
	}

	
	protected View createDraggingView() {
		View initialView = getViewWithID("ballimage");
		// The copy is moved into window coordinates, given full white colour and scaled to 1 over
		// 0.25 of the action's time units.
		if (initialView instanceof RemoteImageView) {
			RemoteImageView sourceImage = (RemoteImageView) initialView;
			RemoteImageView ballImage = new RemoteImageView(sourceImage);
			initialView = ballImage;
			
			ballImage.setPosition(View.convertPoint(sourceImage.getPosition(), sourceImage.getSuperview(), Director.getKeyWindow(), new Point()));
			ballImage.setColor(1,1,1,1);
							
			ScaleAction scaleAction = new ScaleAction(ballImage, 0.25f, ballImage.getScaleX(), 1);
			ballImage.addAction(scaleAction);
		} else {
			// Without a RemoteImageView "ballimage" child, a placeholder image is dragged instead.
			initialView = new ImageView("missing.ctx");
		}
		return initialView;
	}
}
