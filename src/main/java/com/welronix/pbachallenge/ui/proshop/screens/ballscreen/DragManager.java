package com.welronix.pbachallenge.ui.proshop.screens.ballscreen;

import com.welronix.ui.Director;
import com.welronix.ui.View;
import com.welronix.ui.action.Action;
import com.welronix.ui.action.CommonAction;
import com.welronix.ui.action.MoveAction;
import com.welronix.ui.action.ScaleAction;
import com.welronix.ui.event.Touch;
import com.welronix.ui.event.TouchEvent;
import com.welronix.util.NotificationCenter;
import com.welronix.util.Point;
import com.welronix.util.Rect;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** The idea behind this class is that various views inside the store can
 * be dragged to set favorites or do other things that require dragging objects
 * around. This will help manage the sources and destinations, as well as
 * control the actual drag session views.
 */
class DragManager {

	/** The notification sent out when a drag session ends.  The userInfo will contain the destination that
	 * was used, or null if it wasn't dropped on anything. */
	public static final String DRAG_SESSION_DID_END_NOTIFICATION = "DragSessionDidEnd";

	/** The index in the userInfo dictionary where the destination will be placed */
	public static final String DRAG_SESSION_DESTINATIOIN_KEY = "destination";
	
	/** A session represents a thing being dragged. It keeps track of what's being dragged and
	 * how it got there and helps take care of events during a drag (e.g. keeping track of the current destination)
	 */
	public static class DragSession {
		private Object draggedObject;
		private DragSource source;
		/**
		 * Set by DragManager.dragView, not by the constructor, so it is null until the session is
		 * started there.
		 */
		private DragManager dragManager;
		private View draggedView;
		
		/** The relative distance between 
		 * a touch and the location of the dragged view.  The touch coordinate
		 * plus this offset will equal the dragged object's coordinates.
		 */
		private Point touchToViewOffset;
		
		/**
		 * Drag callbacks are sent only when this changes: exited for the old value, then entered
		 * for the new one.
		 */
		private DragDestination currentDestination;
		
		/**
		 * Null until the first non-cancel touch update reaches the session.
		 */
		private Point currentDragLocation;
		
		public DragSession(Object draggedObject, DragSource source, View draggedView) {
			this.draggedObject = draggedObject;
			this.source = source;
			this.draggedView = draggedView;
		}

		public void setCurrentDestination(DragDestination currentDestination) {
			if (this.currentDestination != currentDestination) {
				if (this.currentDestination != null) {
					this.currentDestination.draggingExited(this);
				}
				this.currentDestination = currentDestination;
				if (this.currentDestination != null) {
					this.currentDestination.draggingEntered(this);
				}
			}
		}
		
		public Object getDraggedObject() {
			return draggedObject;
		}
		
		public View getDraggedView() {
			return draggedView;
		}
		
		public DragSource getSource() {
			return source;
		}
		
		public DragManager getDragManager() {
			return dragManager;
		}
		
		// For use in drop areas
		public Point getCurrentDragLocation() {
			return currentDragLocation;
		}
	}
	
	/** An object that can have its things dragged */
	public static interface DragSource {
		/** Called when the drag session will end. */
		public void dragWillEnd(DragSession session, DragDestination destinationOrNull);
		
		/** Called when the drag session is complete and its finishing animation has been started. */
		public void dragDidEnd(DragSession session, DragDestination destinationOrNull);
		
		/** Return a rect that can be used as the end of a drag session.  This will be inserted into the window,
		 * so it's in window coordinates. */
		public Rect finalRectOfSessionViewForSlideBack(DragSession session);
		
		/** If we choose to animate the item sliding back, this method will be used. 
		 * return null and the one provided in the DragManager will be used. */
		public Action customSlidebackAnimation(DragSession session);
	}

	/** An object that can drop dragged things */
	public static interface DragDestination {
		/** An area in which this destination will accept drags, as a rect in
		 *  window coordinates. */
		public Rect dropArea(DragSession session);

		/** A call back in the drop target saying an item has entered the drop area.
		 * @param session
		 */
		public void draggingEntered(DragSession session);
		
		/** A call back in the drop target saying an item has exited the drop area.
		 * @param session
		 */
		public void draggingExited(DragSession session);
		
		/** Called when a drag ends over this destination. Return true to accept the drop.
		 */
		public boolean willAcceptDrop(DragSession session);
		
		/** This is called after the drop happens on this destination. @see {@link #willAcceptDrop(DragSession)} */
		public void acceptDrop(DragSession session);
		
		/** Return a rect that can be used as the end of a drag session.  This will be inserted into the window,
		 * so it's in window coordinates. It shouldn't be the size of the destination's bounding box, it should
		 * be the size of the dragged view. */
		public Rect finalRectOfSessionViewForDrop(DragSession session);
		
		/** The animation to use to finish an animation when dropped on this destination.
		 * @param session
		 */
		public Action customDropAnimation(DragSession session);
	}
	
	private List<DragDestination> destinations = new ArrayList<DragManager.DragDestination>();

	public void addDestination(DragDestination destination) {
		destinations.add(destination);
	}
	
	/** Starts a drag session.  IMPORTANT: This view's position must be set to be correct, so if
	 * the view was displaced somehow, the position in the parent should be correct. This is needed to
	 * accurately calculate the "touchToViewOffset". */
	public DragSession dragView(View view, Object draggedObject, DragSource source, Touch initialTouch) {
		DragSession session = new DragSession(draggedObject, source, view);
		Point touchLocation = initialTouch.getPosition();
		Point viewPosition = view.getPosition();
		// With the view at (50, 80) and the touch at (60, 100), the offset is (-10, -20). Each
		// later touch position plus this offset gives the view position, so the view keeps its
		// grab point under the finger.
		session.touchToViewOffset = new Point(viewPosition).subtract(touchLocation);
		session.dragManager = this;
		
		// Adding the view to the key window is why the view position and the drop areas are
		// treated as window coordinates.
		Director.getKeyWindow().addSubview(view);
		return session;
	}
	
	/** Call this from your touch event handler, passing in the touch to move, and eventually to end the drag. */
	public void updateSession(DragSession session, Touch touch) {
		// A cancelled touch must not move the view or choose a destination; its position may not
		// be meaningful.
		if (touch.getPhase() != TouchEvent.TouchPhase.CANCEL) {
			Point touchLocation = touch.getPosition();
			session.currentDragLocation = touchLocation;			
			Point offset = session.touchToViewOffset;
			session.draggedView.setPosition(touchLocation.x+offset.x, touchLocation.y+offset.y);
			// The current destination is kept while the touch stays inside it, even when drop
			// areas overlap. Otherwise the first destination in insertion order that contains the
			// touch wins.
			DragDestination newDestination = session.currentDestination;
			if (newDestination != null) {
				if (!newDestination.dropArea(session).contains(touchLocation)) {
					newDestination = null;
				}
			}
			
			if (newDestination == null) {
				for (DragDestination destination : destinations) {
					if (destination.dropArea(session).contains(touchLocation)) {
						newDestination = destination;
						break;
					}
				}
			}
			
			session.setCurrentDestination(newDestination);
		}
		switch(touch.getPhase()) {
		case CANCEL:
			// A cancel always ends with no destination, so the dragged view slides back to the
			// source.
			session.setCurrentDestination(null);
			// fall through
		case UP:
			DragDestination accepting = session.currentDestination;
			if (accepting != null && !accepting.willAcceptDrop(session)) {
				accepting = null;
			}
			// dragWillEnd is called before acceptDrop and dragDidEnd after the finishing action is
			// started; sources rely on that order.
			session.getSource().dragWillEnd(session, accepting);
			if (accepting != null) {
				accepting.acceptDrop(session);
			}
			Action finishingAction;
			if (accepting == null) {
				finishingAction = session.getSource().customSlidebackAnimation(session);
			} else {
				finishingAction = accepting.customDropAnimation(session);
			}
			if (finishingAction == null) {
				Rect finalRect;
				if (accepting == null) {
					finalRect = session.getSource().finalRectOfSessionViewForSlideBack(session);
				} else {
					finalRect = accepting.finalRectOfSessionViewForDrop(session);
				}
				
				View sessionView = session.draggedView;
				Point anchorPoint = sessionView.getAnchorPoint();
				
				// The final position is measured at the view's anchor point. For example, a rect
				// at (100, 200) of size 40×40 with anchor (0.5, 0.5) gives (120, 220).
				Point finalPosition = new Point(finalRect.x+finalRect.width*anchorPoint.x, finalRect.y+finalRect.height*anchorPoint.y);
				
				// The scale makes the view's unscaled size match the target rect; a view of zero
				// width or height gives an infinite scale.
				float finalScaleX = finalRect.width / sessionView.getWidth();
				float finalScaleY = finalRect.height / sessionView.getHeight();
				
				// we should calculate the duration based on distance traveled
				float duration = (accepting != null) ? 0.3f : 0.5f;
				finishingAction = new MoveAction(session.draggedView, duration, finalPosition)
								 .and(new ScaleAction(sessionView, duration, 
	                                     new float[][] {
                                             new float[]{sessionView.getScaleX(), finalScaleX},
                                             new float[]{sessionView.getScaleY(), finalScaleY}
                                             }, false))
								 .easeOut();
			}
			Action dragCompleted = finishingAction
								   .then(new CommonAction.RemoveFromParentAction(session.draggedView));
			session.draggedView.addAction(dragCompleted);
			session.source.dragDidEnd(session, accepting);
			
			// The value is null when nothing accepted the drop; singletonMap allows a null value.
			Map<String, ?> notificationDictionary = Collections.singletonMap(DRAG_SESSION_DESTINATIOIN_KEY, accepting);
			NotificationCenter.getDefaultCenter().postNotification(DRAG_SESSION_DID_END_NOTIFICATION, null, notificationDictionary);
			break;
		// DOWN and MOVE phases only update the position and destination.
		default:
			break;
		}
	}
}
