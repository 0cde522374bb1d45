/*
 * Draws a ring image around the focused item's rectangle and turns input into focus navigation. A
 * focus change either snaps the empty or filled ring into place or fades and slides the rings,
 * using the per-ring actions kept in the actions table. Each render, the displayed item's
 * rectangle is re-read, so a ring follows a moving item, even in the middle of a slide. Key events
 * go to the manager first, and touches become either a swipe direction or a confirm tap. TEMP_RECT
 * is shared scratch space for these steps, so its contents last only until the next call that
 * writes to it.
 */
package com.welronix.pbachallenge.ui.focus;

import com.welronix.pbachallenge.game.CheatCodes;
import com.welronix.pbachallenge.ui.focus.FocusableItem.Style;
import com.welronix.ui.Director;
import com.welronix.ui.View;
import com.welronix.ui.Window;
import com.welronix.ui.action.Action;
import com.welronix.ui.action.BezierAction;
import com.welronix.ui.action.CommonAction;
import com.welronix.ui.action.FadeAction;
import com.welronix.ui.animation.Animation;
import com.welronix.ui.animation.AnimationView;
import com.welronix.ui.event.KeyEvent;
import com.welronix.ui.event.Touch;
import com.welronix.ui.event.TouchEvent;
import com.welronix.ui.view.ImageView;
import com.welronix.util.Insets;
import com.welronix.util.Point;
import com.welronix.util.Rect;

/**
 * An internal class in the focus system.  It displays a focus ring around focusable items.  It 
 * also serves as an event receiver and translates touches and key events into focus navigation.
 * 
 * @see FocusManager
 * @see FocusLayer
 *
 */
public class FocusDisplayer extends View {
	public static enum NavigationType {
		PROGRAMMATIC, LEFT, RIGHT, UP, DOWN, CONFIRM, CANCEL;
		
		/**
		 * Ties go to the vertical axis: (3, -3) has equal magnitudes, and since y is not positive
		 * it yields UP. (0, 0) also yields UP.
		 */
		public static NavigationType fromXY(int x, int y) {
			if (Math.abs(x) > Math.abs(y)) {
				return x > 0 ? RIGHT : LEFT;
			} else {
				return y > 0 ? DOWN : UP;
			}
		}
		
		public static NavigationType fromKeyCode(int keyCode) {
			// KEY_MAP translates device-specific codes to the canonical KEY_ constants and falls
			// back to the raw code when it has no entry.
			keyCode = KeyEvent.KEY_MAP.get(keyCode, keyCode);
			
			NavigationType result;
			switch (keyCode) {
			case KeyEvent.KEY_BACK: // back
				result = CANCEL;
				break;
				
			case KeyEvent.KEY_LEFT: // d-pad left
				result = LEFT;
				break;
				
			case KeyEvent.KEY_RIGHT: // d-pad right
				result = RIGHT;
				break;
				
			case KeyEvent.KEY_UP: // d-pad up
				result = UP;
				break;
				
			case KeyEvent.KEY_DOWN: // d-pad down
				result = DOWN;
				break;
				
			case KeyEvent.KEY_ENTER: // enter
				result = CONFIRM;
				break;
				
			// Keys with no navigation meaning come back as PROGRAMMATIC.
			default:
				result = PROGRAMMATIC;
				break;
			}
			
			return result;
		}
	}
	
	private static final float ANIMATION_DURATION = 0.1f;
	/**
	 * The first index of actions picks the ring (0 for empty, 1 for filled), and the second picks
	 * the action kind (0 for opacity fade, 1 for location slide).
	 */
	private static final int FILLED_ACTIONS_INDEX = 1;
	private static final int EMPTY_ACTIONS_INDEX = 0;
	private static final int OPACITY_ACTION_INDEX = 0;
	private static final int LOCATION_ACTION_INDEX = 1;
	
	/**
	 * The number of pixels from the starting point that needs to occur to call a touch a drag
	 */
	private static final float TAP_DISTANCE = 25;
	
	/**
	 * Static, so every instance shares this one scratch rectangle.
	 */
	private static final Rect TEMP_RECT = new Rect();
	
	private ImageView empty;
	private ImageView filled;
	private Rect currentFocus;
	private FocusState focusState;
	/**
	 * Holds the running fade and slide for each ring, so a new focus change can cancel or retarget
	 * them instead of stacking another action.
	 */
	private Action[][] actions = new Action[][] {{null, null}, {null, null}};
	private View forwardKeyEventsView;
	private FocusManager manager;
	private Insets focusInsets;
	private FocusableItem displayedItem;
	/**
	 * Recorded in touchBegan and read in touchEnded to measure how far the touch travelled.
	 */
	private Point downPoint;
	
	public FocusDisplayer(FocusManager manager) {
		this.manager = manager;
		
		
		currentFocus = new Rect();
		// Each sequence is set only long enough to pull out its "ring" image view and is then
		// cleared. The empty ring's edge insets later grow every focus rectangle so the ring
		// surrounds the item.
		Animation anim = Animation.load("focus_rings.animation", true);
		AnimationView view = new AnimationView();
		view.setSequence(anim.getSequence("empty"));
		empty = (ImageView) view.getView("ring");
		view.setSequence(null);
		view.setSequence(anim.getSequence("fill"));
		filled = (ImageView) view.getView("ring");
		view.setSequence(null);
		focusInsets = empty.getEdgeInsets(null);
		
		// With this code set, the displayer is sized to the whole screen.
		if (CheatCodes.disableDirectInteraction) {
			setSize(Director.screenSize);
		}
	}
	
	@Override
	public void didMoveFromWindow(Window previousWindow) {
		Window window = getWindow();
		if (window != null) {
			// Registers for key events each time the view lands in a window.
			window.setSendKeyEvents(this, true);
		}
	}
	
	@Override
	public boolean keyEvent(KeyEvent event) {
		// Key events go first to the manager, then to the View default. The forwarded view gets
		// them only if both decline it and that view is interaction-enabled.
		if (manager.keyEvent(event) || super.keyEvent(event)) {
			return true;
		}
		
		if (forwardKeyEventsView != null && forwardKeyEventsView.isInteractionEnabled()) {
			return forwardKeyEventsView.keyEvent(event);
		}
		
		return false;
	}

	/**
	 * Set the focused item.
	 * @param focus the currently focused item.  Calling this method with null will remove any currently displayed focus state
	 * @param animated whether this change in focus should be animated
	 */
	public void setFocus(FocusableItem focus, boolean animated) {
		// Kept so render can track the item when it moves.
		displayedItem = focus;
		
		if (focus != null) {
			focus.getRect(TEMP_RECT);
		}
		
		// A null item becomes a null rectangle with the INVISIBLE style, which hides both rings.
		setFocus(focus == null ? null : TEMP_RECT, 
				focus == null ? Style.INVISIBLE : focus.getFocusStyle(), 
				animated);
	}
	
	/**
	 * Directly set the focus rectangle.  For internal use only.
	 * @param focusRect the area that will need to have the focus ring drawn around it or null to hide the focus ring
	 * @param focusStyle which style of focus ring to draw
	 * @param animated whether this change in focus should be animated
	 */
	public void setFocus(Rect focusRect, Style focusStyle, boolean animated) {
		Rect newFocus = focusRect;
		if (focusRect != null) {
			TEMP_RECT.set(focusRect);
			// Negative insets grow the rectangle outward. A top inset of 4 moves y from 100 to 96.
			TEMP_RECT.inset(-focusInsets.top, -focusInsets.left, -focusInsets.bottom, -focusInsets.right);
			newFocus = TEMP_RECT;
		}
		
		View superview = getSuperview();
		if (superview != null) {
			// Brings this view above its siblings so the ring draws over the items.
			superview.bringSubviewToFront(this);
		}
		
		if (animated) {
			if (focusState == FocusState.SINGLE_FOCUS) {
				// Starts from the visible ring's actual frame, which may be partway through a
				// slide, so a new animation begins where the ring currently is.
				empty.getRect(currentFocus);
			} else if (focusState == FocusState.MULTI_FOCUS) {
				filled.getRect(currentFocus);
			}
			
			// A ring's old visibility comes from the current state and its new visibility from the
			// requested style. Any prior focus, even an invisible one, makes the rings slide from
			// the old rectangle.
			animateFocusRect(empty, focusState == FocusState.SINGLE_FOCUS, focusStyle == Style.EMPTY && newFocus != null, 
					currentFocus, focusState != FocusState.NO_FOCUS, newFocus, actions[EMPTY_ACTIONS_INDEX]);
			
			animateFocusRect(filled, focusState == FocusState.MULTI_FOCUS, focusStyle == Style.FILLED_IN && newFocus != null,
					currentFocus, focusState != FocusState.NO_FOCUS, newFocus, actions[FILLED_ACTIONS_INDEX]);
			
			if (newFocus != null) {
				currentFocus.set(newFocus);
				// FILLED_IN maps to MULTI_FOCUS, EMPTY maps to SINGLE_FOCUS, and any other style
				// keeps a rectangle with no ring shown.
				focusState = focusStyle == Style.FILLED_IN ? FocusState.MULTI_FOCUS : 
							(focusStyle == Style.EMPTY ? FocusState.SINGLE_FOCUS : FocusState.INVISIBLE_FOCUS);
				
			} else {
				focusState = FocusState.NO_FOCUS;
			}
		} else {
			// Without animation, both rings are detached, and at most one is re-added at full
			// opacity on the new rectangle.
			empty.removeFromParent();
			filled.removeFromParent();
			
			ImageView newFocusView = null;
			if (newFocus != null) {
				newFocusView = focusStyle == Style.FILLED_IN ? filled : empty;
				focusState = focusStyle == Style.FILLED_IN ? FocusState.MULTI_FOCUS : 
							(focusStyle == Style.EMPTY ? FocusState.SINGLE_FOCUS : FocusState.INVISIBLE_FOCUS);
				
				currentFocus.set(newFocus);
			} else {
				focusState = FocusState.NO_FOCUS;
			}
			
			if (newFocusView != null) {
				newFocusView.setOpacity(1);
				addSubview(newFocusView);
				newFocusView.setRect(newFocus);
			}
		}
	}
	
	/**
	 * Fades the ring when its visibility changes. It then either slides from oldRect to newRect or
	 * snaps to newRect, replacing whatever fade or slide is already stored in actionCache.
	 */
	private void animateFocusRect(ImageView toAnimate, boolean oldVisible, boolean newVisible,
			Rect oldRect, boolean forceAnimateLocation, Rect newRect, Action[] actionCache) {
		if (oldVisible != newVisible) {
			float targetOpacity = newVisible ? 1 : 0;
			// If the ring is already attached at the target opacity, the pending fade is only
			// cancelled.
			if (toAnimate.getOpacity() == targetOpacity && toAnimate.getParentNode() != null) {
				toAnimate.removeAction(actionCache[OPACITY_ACTION_INDEX]);
				actionCache[OPACITY_ACTION_INDEX] = null;
			} else {
				Action prev = actionCache[OPACITY_ACTION_INDEX];
				toAnimate.removeAction(prev);
				
				Action fade;
				if (newVisible) {
					if (toAnimate.getParentNode() == null) {
						// A detached ring is attached at zero opacity so the fade starts from
						// invisible.
						toAnimate.setOpacity(0);
						addSubview(toAnimate);
					}
					fade = new FadeAction(toAnimate, ANIMATION_DURATION, 1);
				} else {
					// Fading out ends by detaching the ring.
					fade = new FadeAction(toAnimate, ANIMATION_DURATION, 0)
							.then(new CommonAction.RemoveFromParentAction(toAnimate));
				}
				toAnimate.addAction(actionCache[OPACITY_ACTION_INDEX] = fade);
			}
		}
		// The ring slides when it was visible before or when anything had focus. With no new
		// rectangle, its location is left alone.
		boolean animateIntoPlace = ((oldVisible || forceAnimateLocation) && newRect != null);
		if (animateIntoPlace) {
			Action previous = actionCache[LOCATION_ACTION_INDEX];
			
			toAnimate.removeAction(previous);
			Action toAdd = new AnimateFrameAction(toAnimate, oldRect, newRect);
			toAnimate.addAction(actionCache[LOCATION_ACTION_INDEX] = toAdd);
		} else if (newRect != null) {
			// Snapping also cancels any slide still running, so it can't drag the ring back.
			Action previous = actionCache[LOCATION_ACTION_INDEX];
			toAnimate.removeAction(previous);
			actionCache[LOCATION_ACTION_INDEX] = null;
			
			toAnimate.setRect(newRect);
		}
	}
	
	/**
	 * Animates x, y, width and height together. The last two control points of each channel both
	 * equal the target.
	 */
	private static class AnimateFrameAction extends BezierAction {
		private View view;
		
		private AnimateFrameAction(View toAnimate, Rect initial, Rect target) {
			super(ANIMATION_DURATION, new float[][] {
					{initial.x, target.x, target.x},
					{initial.y, target.y, target.y},
					{initial.width, target.width, target.width},
					{initial.height, target.height, target.height}});
			this.view = toAnimate;
		}


		@Override
		protected void update(float[] values) {
			// Curve values are rounded to whole pixels.
			view.setPositionAndSize(Math.round(values[0]), Math.round(values[1]), 
					Math.round(values[2]), Math.round(values[3]));
		}
		
		/**
		 * Redirects a running slide to a new end while leaving its start point and timing
		 * unchanged.
		 */
		public void updateEnd(Rect newEnd) {
			controlPoints[0][2] = controlPoints[0][1] = newEnd.x;
			controlPoints[1][2] = controlPoints[1][1] = newEnd.y;
			
			controlPoints[2][2] = controlPoints[2][1] = newEnd.width;
			controlPoints[3][2] = controlPoints[3][1] = newEnd.height;
		}
	}

	/**
	 * Set a view which will receive key events but which does not receive touch events.
	 * @param aView
	 */
	public void setNextKeyView(View aView) {
		forwardKeyEventsView = aView;
	}
	
	
	@Override
	public boolean touchBegan(Touch touch, TouchEvent event) {
		downPoint = touch.getPosition();
		return true;
	}
	
	
	@Override
	public boolean touchEnded(Touch touch, TouchEvent event) {
		Point upPoint = touch.getPosition();
		// dx and dy are measured as down minus up. A finger moving right gives a negative dx,
		// which is why negative values map to RIGHT and DOWN.
		float dx = downPoint.x - upPoint.x;
		float dy = downPoint.y - upPoint.y;
		
		float dist = (float) Math.hypot(dx, dy);
		
		float screenMultiplier = Director.getScreenMultiplier();
		
		// The distance is divided by the screen multiplier so the threshold stays the same across
		// screen scales. For a touch from (100,50) to (160,55): dist is about 60.2, and with a
		// multiplier of 2 that gives 30.1, which exceeds 25. Since |dx| > |dy| and dx is negative,
		// the result is RIGHT.
		if (dist / screenMultiplier > TAP_DISTANCE) {
			if (Math.abs(dx) > Math.abs(dy)) {
				if (dx < 0) {
					manager.navigate(NavigationType.RIGHT);
				} else {
					manager.navigate(NavigationType.LEFT);
				}
			} else {
				if (dy < 0) {
					manager.navigate(NavigationType.DOWN);
				} else {
					manager.navigate(NavigationType.UP);
				}
			}
		} else {
			// Movement within the threshold counts as a tap and confirms the current focus.
			manager.syntheticClick(NavigationType.CONFIRM);
		}
		
		return true;
	}
	
	@Override
	public void render() {
		// checkValid runs before the rectangle is read, so an item that is no longer valid is not
		// tracked.
		if (displayedItem != null && displayedItem.checkValid()) {
			displayedItem.getRect(TEMP_RECT);
			
			// Applies the same outward inset as setFocus so the result can be compared with
			// currentFocus.
			TEMP_RECT.inset(-focusInsets.top, -focusInsets.left, -focusInsets.bottom, -focusInsets.right);
			// Both rings are retargeted when the item moves.
			if (!TEMP_RECT.equals(currentFocus)) {
				updateTargetRect(empty, actions[EMPTY_ACTIONS_INDEX], TEMP_RECT);
				updateTargetRect(filled, actions[FILLED_ACTIONS_INDEX], TEMP_RECT);
			}
		}
		
		super.render();
	}
	
	private void updateTargetRect(ImageView view, Action[] actions, Rect newTarget) {
		// With no slide running, the ring jumps straight to the target. Otherwise the slide's end
		// is moved. The cast holds because the location slot only ever stores an
		// AnimateFrameAction or null.
		if (actions[LOCATION_ACTION_INDEX] == null || actions[LOCATION_ACTION_INDEX].isDone()) {
			view.setPositionAndSize(newTarget.x, newTarget.y, newTarget.width, newTarget.height);
		} else {
			((AnimateFrameAction)actions[LOCATION_ACTION_INDEX]).updateEnd(newTarget);
		}
	}
	
	/**
	 * NO_FOCUS means there is no rectangle. INVISIBLE_FOCUS has a rectangle but no ring.
	 * SINGLE_FOCUS shows the empty ring, and MULTI_FOCUS shows the filled ring.
	 */
	private enum FocusState {
		NO_FOCUS, INVISIBLE_FOCUS, SINGLE_FOCUS, MULTI_FOCUS
	}
	
}
