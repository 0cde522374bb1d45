/*
 * Turns one tracked touch into a scroll position measured in pages along X and Y, and pushes that
 * position to every registered Scrollable. touchEvent records the tracked touch's position and
 * phase, and update(dt), called once per frame, uses the down and dragging flags to run beginDrag,
 * drag or endDrag. When idle it animates with snapToPage in paging mode or with coast for free
 * scrolling. Raw positions, pixel-per-second velocities, snap-back flags and a ring buffer of
 * recent touch samples are shared across these steps. willStartScrolling and didFinishScrolling
 * bracket each burst of activity according to needsUpdates.
 */
package com.welronix.ui.control;

import android.os.SystemClock;

import com.welronix.system.saving.StateSaverException;
import com.welronix.system.saving.propertylist.PLSavable;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;
import com.welronix.ui.Director;
import com.welronix.ui.event.EventHandler;
import com.welronix.ui.event.JoystickEvent;
import com.welronix.ui.event.KeyEvent;
import com.welronix.ui.event.Touch;
import com.welronix.ui.event.TouchEvent;
import com.welronix.util.Point;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class ScrollController implements PLSavable, EventHandler {
	
	/**
	 * Receives the damped scroll location and start/finish notifications; being PLSavable lets
	 * saveState store the scrollables as an encoded list.
	 */
	static public interface Scrollable extends PLSavable {
		public void setScrollLocation(float scrollLocationX, float scrollLocationY);
		public void willStartScrolling();
		public void didFinishScrolling();
	}

	/**
	 * A set, so a scrollable added twice still gets each callback once; the order of callbacks
	 * follows the HashSet and is not fixed.
	 */
	private Set<Scrollable> scrollables = new HashSet<Scrollable>();

	/**
	 * Next slot to write in the history ring buffer.
	 */
	private int historyIndex;

	/**
	 * Becomes true once the buffer has filled, after which the oldest sample sits at historyIndex.
	 */
	private boolean historyWraps;

	/**
	 * Touch position captured by beginDrag; drag measures every offset from it.
	 */
	private int downX;

	private int downY;

	/**
	 * Latest tracked touch position, truncated to int by touchEvent.
	 */
	private int touchX;

	private int touchY;

	/**
	 * Drag distance in pixels, scaled by the screen multiplier, that one axis must exceed before
	 * deltaExceeded is set.
	 */
	private static final int MIN_DELTA = (int)(10*Director.getScreenMultiplier());
	
	/**
	 * Divided by the page size in coast to give the stopping tolerance in pages.
	 */
	private float maximumPageError;
	
	// 8 times the minimum drag delta per 0.3 seconds
	private static final float NOISE_SCROLL_SPEED = MIN_DELTA*8/0.3f;
	
	/**
	 * Cap, in pages per second, on how fast snapToPage moves an axis that is not snapping back.
	 */
	private static final float MAX_PAGE_SPEED = 3.0f;

	private static final float LN_2 = (float)Math.log(2.0);
	
	/**
	 * Extra linear deceleration in coast for each pixel the position lies beyond the first or last
	 * page.
	 */
	private static final float EXTRA_LINEAR_DECAY_PER_PIXEL_OUT_OF_RANGE = 50.0f;
	
	private static final int LINEAR_DECAY_FACTOR = (int)(50*Director.getScreenMultiplier());

	/**
	 * Ring buffer of 45 touch samples; the times are seconds since dragStart.
	 */
	private int[] xHistory = new int[45];
	private int[] yHistory = new int[45];
	private float[] timeHistory = new float[45];

	/**
	 * neededUpdates records that willStartScrolling was sent and not yet matched; updateForTouch
	 * lasts only until the next update; updateForMove keeps the animation running.
	 */
	private boolean neededUpdates, updateForTouch, updateForMove;

	/**
	 * While set, an axis eases toward its target page instead of moving by its velocity.
	 */
	private boolean onSnapBackX, onSnapBackY;

	private float scrollVelocityX, scrollVelocityY; // measured in pixels/second

	private double dragStart;

	/**
	 * Page index and raw position at drag start; drag offsets the position from startPageX and
	 * startPageY.
	 */
	private int startPageIndexX;

	private int startPageIndexY;

	private float startPageX;

	private float startPageY;

	/**
	 * Matched by reference against the touches of each event.
	 */
	private Touch trackedTouch;

	private boolean down, dragging;

	/**
	 * A size of 1 on both axes means free scrolling, in which positions are effectively in pixels.
	 */
	private int pageWidth = 1, pageHeight = 1; // these are in pixels

	/**
	 * Raw positions that may lie outside 0 to pageCount-1; getCurrentPage halves any overshoot
	 * before it is reported.
	 */
	private float currentPageX, currentPageY;

	private int targetPageX, targetPageY;

	private int pageCountX, pageCountY;

	private boolean verticalScrolling, horizontalScrolling;
	private boolean delaysScrolling;
	/**
	 * Computed from the initial page size of 1, giving 0.5 and 1 pixels per second until a page
	 * size is set.
	 */
	private float minScrollSpeedX = pageWidth/2.0f, normalScrollSpeedX = pageWidth;
	private float minScrollSpeedY = pageHeight/2.0f, normalScrollSpeedY = pageHeight;

	private boolean deltaExceeded;

	/**
	 * Computed in beginDrag and read by touchEvent to claim events while content is still moving.
	 */
	boolean forceEventCapture;
	
	public ScrollController() {
		maximumPageError = 0.4f;
		initializeScrollController();
	}
	
	/**
	 * Leaves every field at its declared initializer, so maximumPageError stays 0 until
	 * initWithStateLoader runs.
	 */
	protected ScrollController(PLStateLoader loader) {
	}
	
	/**
	 * Minimum paging speed is half a page per second and normal speed one page per second, both in
	 * pixels.
	 */
	private void initializeScrollController() {
		minScrollSpeedX = pageWidth/2.0f;
		normalScrollSpeedX = pageWidth;
		
		minScrollSpeedY = pageHeight/2.0f;
		normalScrollSpeedY = pageHeight;
	}
	
	/**
	 * Inits this ScrollController with the given PLStateLoader.
	 */
	public void initWithStateLoader(PLStateLoader loader)
			throws StateSaverException {
		for(Iterator<?> iterator = loader.getList("scrollables").iterator(); iterator.hasNext();) {
			addScrollable((Scrollable)iterator.next());
		}
		
		currentPageX = loader.getFloat("currentPageX");
		currentPageY = loader.getFloat("currentPageY");
		pageWidth = loader.getInt("pageWidth");
		pageHeight = loader.getInt("pageHeight");
		horizontalScrolling = loader.getBoolean("horizontalScrolling");
		verticalScrolling = loader.getBoolean("verticalScrolling");
		delaysScrolling = loader.getBoolean("delayScrolling");
		maximumPageError = loader.getFloat("maximumPageError");
		pageCountX = loader.getInt("pageCountX");
		pageCountY = loader.getInt("pageCountY");
		// Clamped at 0 because getCurrentPageIndex returns -1 when the page count is 0.
		targetPageX = Math.max(0, getCurrentPageIndexX());
		targetPageY = Math.max(0, getCurrentPageIndexY());
		
		// Must follow the page-size reads so the derived speeds match the restored sizes.
		initializeScrollController();
	}

	/**
	 * Saves the state of this scroll controller.
	 */
	public void saveState(PLStateSaver saver) throws StateSaverException {
		// Keys must match initWithStateLoader exactly, including "delayScrolling", which differs
		// from the field name.
		saver.putEncodedList("scrollables", new ArrayList<Scrollable>(scrollables));
		saver.putFloat("currentPageX", currentPageX);
		saver.putFloat("currentPageY", currentPageY);
		saver.putInt("pageWidth", pageWidth);
		saver.putInt("pageHeight", pageHeight);
		saver.putBoolean("horizontalScrolling", horizontalScrolling);
		saver.putBoolean("verticalScrolling", verticalScrolling);
		saver.putBoolean("delayScrolling", delaysScrolling);
		saver.putFloat("maximumPageError", maximumPageError);
		saver.putInt("pageCountX", pageCountX);
		saver.putInt("pageCountY", pageCountY);
	}

	public int getPageWidth() {
		return pageWidth;
	}

	public void setPageWidth(int pageWidth) {
		this.pageWidth = pageWidth;
		minScrollSpeedX = pageWidth/2.0f;
		normalScrollSpeedX = pageWidth;
	}

	public int getPageHeight() {
		return pageHeight;
	}

	public void setPageHeight(int pageHeight) {
		this.pageHeight = pageHeight;
		minScrollSpeedY = pageHeight/2.0f;
		normalScrollSpeedY = pageHeight;
	}

	public boolean allowsHorizontalScrolling() {
		return horizontalScrolling;
	}

	public void setAllowsHorizontalScrolling(boolean horizontalScrolling) {
		this.horizontalScrolling = horizontalScrolling;
	}

	public boolean allowsVerticalScrolling() {
		return verticalScrolling;
	}

	public void setAllowsVerticalScrolling(boolean verticalScrolling) {
		this.verticalScrolling = verticalScrolling;
	}

	/**
	 * Returns if the ScrollController delays scrolling till the user drags a specific amount.
	 * @return true if scrolling is delayed by mouse down delta.
	 */
	public boolean getDelaysScrolling() {
		return delaysScrolling;
	}
	
	/**
	 * Sets if scrolling should be delayed by the configured amount. The default is false.
	 * @param delaysScrolling If the scrolling is to be delayed till the user drags.
	 */
	public void setDelaysScrolling(boolean delaysScrolling) {
		this.delaysScrolling = delaysScrolling;
	}
	
	/**
	 * Stops motion and forgets the touch, but leaves neededUpdates and the target pages unchanged.
	 */
	public void abortDrag() {
		dragging = false;
		down = false;
		onSnapBackX = false;
		onSnapBackY = false;
		scrollVelocityX = 0;
		scrollVelocityY = 0;
		updateForMove = false;
		trackedTouch = null;
	}
	
	/**
	 * Damps overscroll by half: raw -1 reports -0.5, and with 5 pages raw 6 reports (6+4)/2 = 5. A
	 * page count of 0 always reports 0.
	 */
	private static float getCurrentPage(float currentPage, int pageCount) {
		if(pageCount == 0)
			return 0;
		if(currentPage < 0)
			return currentPage*0.5f;
		if(currentPage > pageCount-1)
			return (currentPage+pageCount-1)*0.5f;
		return currentPage;
	}

	/**
	 * Exact inverse of getCurrentPage: -0.5 gives -1, and with 5 pages 5 gives 10-5+1 = 6.
	 */
	private static float invertCurrentPage(float currentPage, int pageCount) {
		if(pageCount == 0)
			return 0;
		if(currentPage < 0)
			return currentPage*2;
		if(currentPage > pageCount-1)
			return currentPage*2-pageCount+1;
		return currentPage;
	}

	public float getCurrentPageX() {
		return getCurrentPage(currentPageX, pageCountX);
	}

	/**
	 * The parameter shadows the field. The damped value is converted to a raw one, and startPageX
	 * shifts by the same amount so a drag in progress continues from the new spot.
	 */
	public void setCurrentPageX(float currentPageX) {
		currentPageX = invertCurrentPage(currentPageX, pageCountX);
		startPageX += currentPageX-this.currentPageX;
		setScrollLocation(currentPageX, currentPageY);
	}

	public float getCurrentPageY() {
		return getCurrentPage(currentPageY, pageCountY);
	}

	public void setCurrentPageY(float currentPageY) {
		currentPageY = invertCurrentPage(currentPageY, pageCountY);
		startPageY += currentPageY-this.currentPageY;
		setScrollLocation(currentPageX, currentPageY);
	}

	public int getCurrentPageIndexX() {
		return getCurrentPageIndex(currentPageX, pageCountX);
	}

	public int getCurrentPageIndexY() {
		return getCurrentPageIndex(currentPageY, pageCountY);
	}

	public int getTargetPageX() {
		return targetPageX;
	}

	/**
	 * delta is old target minus new, and startPageIndexX moves with the target. Without animation
	 * the position jumps at once. With animation the axis snap-backs, and only a real change
	 * starts the move.
	 */
	public void setTargetPageX(int targetPageX, boolean animate) {
		int delta = this.targetPageX - targetPageX;
		startPageIndexX -= delta;
		this.targetPageX = targetPageX;
		if(!animate) {
			setCurrentPageX(targetPageX);
		} else {
			onSnapBackX = true;
			if(delta != 0) {
				willStartScrolling();
				updateForMove = true;
			}
		}
	}

	public int getTargetPageY() {
		return targetPageY;
	}

	public void setTargetPageY(int targetPageY, boolean animate) {
		int delta = this.targetPageY - targetPageY;
		startPageIndexY -= delta;
		this.targetPageY = targetPageY;
		if(!animate) {
			setCurrentPageY(targetPageY);
		} else {
			onSnapBackY = true;
			if(delta != 0) {
				willStartScrolling();
				updateForMove = true;
			}
		}
	}

	/**
	 * True only while no drag is active and the axis is easing toward its target.
	 */
	public boolean getSnapToPageX() {
		return !dragging && onSnapBackX;
	}

	public boolean getSnapToPageY() {
		return !dragging && onSnapBackY;
	}

	/**
	 * Rounds half up for positive values (2.4 gives 2, 2.6 gives 3), then clamps to 0 through
	 * pageCount-1. With 0 pages the result is -1.
	 */
	private int getCurrentPageIndex(float currentPage, int pageCount) {
		int index = (int)(0.5f + currentPage);
		if(index < 0)
			index = 0;
		else if(index >= pageCount)
			index = pageCount-1;
		return index;
	}

	public int getPageCountX() {
		return pageCountX;
	}

	public void setPageCountX(int pageCountX) {
		this.pageCountX = pageCountX;
	}

	public int getPageCountY() {
		return pageCountY;
	}

	public void setPageCountY(int pageCountY) {
		this.pageCountY = pageCountY;
	}
	
	public void addScrollable(Scrollable scrollable) {
		scrollables.add(scrollable);
	}

	public void removeScrollable(Scrollable scrollable) {
		scrollables.remove(scrollable);
	}

	/**
	 * Per-frame state machine driven by the down and dragging flags that touchEvent sets.
	 */
	public void update(float dt) {
		if(down && !dragging) {
			beginDrag();
		} else if(down && dragging) {
			// The position only moves when a touch event arrived since the last frame; otherwise a
			// drag with nothing pending sends the finish notice.
			if(updateForTouch)
				drag(dt);
			else if(neededUpdates && !needsUpdates())
				didFinishScrolling();
		} else if(!down && dragging) {
			// The finger has lifted, so endDrag turns the drag into a fling or a snap.
			endDrag(dt);
		} else if(!down && !dragging) {
			// Skips a zero dt. The paging test here is greater than 1, while beginDrag and endDrag
			// test for not equal to 1.
			if(updateForMove && dt != 0) {
				if(pageWidth > 1 || pageHeight > 1)
					snapToPage(dt);
				else
					coast(dt);
			}
		}
		
		// Read before updateForTouch is cleared, so a frame whose only pending work was the touch
		// still sends didFinishScrolling.
		boolean hadUpdates = needsUpdates();
		updateForTouch = false;
		if(hadUpdates && !needsUpdates())
			didFinishScrolling();
	}

	public boolean touchEvent(Touch[] touches, TouchEvent event) {
		boolean eventHandled = true;

		// The first touch event of an idle controller opens the scroll session.
		if(needsUpdates() == false) {
			willStartScrolling();
		}

		updateForTouch = true;
		
		Touch[] eventTouches = event.getTouches();
		
		boolean trackedTouchIsInPhaseSet = false;
		// event.getTouches holds the touches this event concerns, while touches holds every
		// current touch.
		for(int i = 0; i < eventTouches.length; i++) {
			if(trackedTouch == eventTouches[i]) {
				trackedTouchIsInPhaseSet = true;
				break;
			}
		}
		
		boolean trackedTouchIsInTouchSet = false;
		for(int i = 0; i < touches.length; i++) {
			if(trackedTouch == touches[i]) {
				trackedTouchIsInTouchSet = true;
				break;
			}
		}
		
		// When the tracked touch is in this event but gone from the full set, the position is not
		// updated. The event is claimed only if scrolling is delayed and the threshold was passed.
		if(trackedTouch != null && trackedTouchIsInPhaseSet) {
			if(!trackedTouchIsInTouchSet) {
				if (delaysScrolling && deltaExceeded) {
					return true;
				} else {
					return false;
				}
			}
		} else {
			// Otherwise the first touch of the event becomes the tracked one.
			trackedTouch = eventTouches != null ? eventTouches[0] : null;
		}
		
		Point p = trackedTouch.getPosition();
		touchX = (int)p.x;
		touchY = (int)p.y;
		
		// DOWN starts a drag at once, and UP or CANCEL clears down so the next update ends the
		// drag. Other phases only refresh touchX and touchY, which update then applies.
		switch (event.getPhase()) {
		case DOWN:
			down = true;
			beginDrag();
			break;
		case UP:
		case CANCEL:
			down = false;
			trackedTouch = null;
			break;
		}
		
		// The event is consumed only in delayed mode after the threshold or a forced capture;
		// otherwise false lets other handlers receive it.
		if (delaysScrolling && (deltaExceeded || forceEventCapture)) {
			eventHandled = true;
		} else {
			eventHandled = false;
		}
		
		return eventHandled;
	}

	public boolean unhandledTouchEvent(Touch[] touchs, TouchEvent event) {
		return false;
	}

	/**
	 * Snapshots the start state and resets the history and the threshold for a new drag.
	 */
	private void beginDrag() {
		startPageIndexX = getCurrentPageIndexX();
		startPageIndexY = getCurrentPageIndexY();

		startPageX = currentPageX;
		startPageY = currentPageY;

		dragging = true;
		downX = touchX;
		downY = touchY;
		dragStart = SystemClock.uptimeMillis()/1000.0;
		historyIndex = 0;
		historyWraps = false;
		deltaExceeded = false;
		
		boolean isPaging = pageWidth != 1 || pageHeight != 1;

		// Capture is forced if content is still moving faster than 1 pixel per second in total, or
		// if in paging mode an allowed axis is not within two pixels of its target.
		forceEventCapture = 
					Math.abs(scrollVelocityX) + Math.abs(scrollVelocityY) > 1 || // force in-flight
					(isPaging && ( // if paging is active
					(horizontalScrolling && !pageCloseToEqual(currentPageX, targetPageX, pageWidth)) || // we are on a partial page
					(verticalScrolling && !pageCloseToEqual(currentPageY, targetPageY, pageHeight)) // horizontal or vertical
					)
					);
		
		// Writes the first history sample at zero offset.
		drag(0.0f);
	}
	
	/**
	 * 2/pageSize pages equals two pixels; for a 320-pixel page that is 0.00625 pages.
	 */
	private boolean pageCloseToEqual(float currentPage, int targetPage, int pageSize) {
		return Math.abs(currentPage-targetPage) < 2.0f/pageSize;
	}

	private void drag(float dt) {
		float newStartX, newStartY;
		
		float deltaX = touchX - downX;
		float deltaY = touchY - downY;
		
		if (!deltaExceeded) {
			
			// An axis passes once it exceeds MIN_DELTA and dominates the other axis when both are
			// allowed. For example, deltaX 15 and deltaY 20 make only vertical pass. The flag
			// stays set until the next beginDrag.
			if (horizontalScrolling && Math.abs(deltaX) > MIN_DELTA) {
				if (!verticalScrolling || (Math.abs(deltaX) > Math.abs(deltaY))) {
					deltaExceeded = true;
				}
			}
			
			if (verticalScrolling && Math.abs(deltaY) > MIN_DELTA) {
				if (!horizontalScrolling || (Math.abs(deltaY) > Math.abs(deltaX))) {
					deltaExceeded = true;
				}
			}
		}
		
		if (!horizontalScrolling) {
			newStartX = startPageX;
		} else {
			// Pixels become pages with the sign flipped: startPageX 2, deltaX 160 and pageWidth
			// 320 give 1.5.
			newStartX = startPageX - deltaX / pageWidth;
		}
		
		if (!verticalScrolling) {
			newStartY = startPageY;
		} else {
			newStartY = startPageY - deltaY / pageHeight;
		}
			
		// In delayed mode the position stays put until the threshold is passed, though samples are
		// still recorded.
		if (!delaysScrolling || deltaExceeded) {
			setScrollLocation(newStartX, newStartY);
		}
		
		// Records the sample and wraps the index at 45.
		xHistory[historyIndex] = touchX;
		yHistory[historyIndex] = touchY;
		timeHistory[historyIndex] = (float)(SystemClock.uptimeMillis()/1000.0 - dragStart);
		historyIndex++;
		if(historyIndex >= xHistory.length) {
			historyIndex = 0;
			historyWraps = true;
		}
	}
	
	private void endDrag(float dt) {
		// A final drag call records the release position before the velocity is measured.
		drag(dt);
		
		dragging = false;
		
		boolean isPaging = pageWidth != 1 || pageHeight != 1;
		
		updateForMove = true;
		
		// The drag never passed the threshold, so there is no fling. Paging axes ease back to
		// their targets.
		if (delaysScrolling && !deltaExceeded) { 
			//position never moved
			scrollVelocityX = 0;
			scrollVelocityY = 0;
			if (isPaging) {
				onSnapBackY = true;
				onSnapBackX = true;
			}
		} else {
			
			computeScrollVelocity();
			if(isPaging) {
				if(horizontalScrolling)
					updatePagingVelocities(true);
		
				if(verticalScrolling)
					updatePagingVelocities(false);
			} else {
				onSnapBackX = false;
				onSnapBackY = false;
		
				if(horizontalScrolling) {
					// Releases slower than NOISE_SCROLL_SPEED do not coast.
					if(Math.abs(scrollVelocityX) < NOISE_SCROLL_SPEED) {
						scrollVelocityX = 0;
					}
				} else {
					scrollVelocityX = 0;
				}
		
				if(verticalScrolling) {
					if(Math.abs(scrollVelocityY) < NOISE_SCROLL_SPEED) {
						scrollVelocityY = 0;
					}
				} else {
					scrollVelocityY = 0;
				}
			}
		}
	}

	/**
	 * Picks the target page for one axis after a fling and forces the velocity to head there. For
	 * example, page 1.3, width 320 and velocity 200 give offset 0.625, clamped to 0.5, so the
	 * target is (int)(1.8+0.5) = 2; without velocity it would be 1.
	 */
	private void updatePagingVelocities(boolean horizontal) {
		float scrollVelocity, pageSize, normalScrollSpeed, minScrollSpeed, currentPage;
		int pageCount, startPageIndex, targetPage;
		boolean onSnapBack;

		if(horizontal) {
			scrollVelocity = scrollVelocityX;
			pageSize = pageWidth;
			normalScrollSpeed = normalScrollSpeedX;
			minScrollSpeed = minScrollSpeedX;
			currentPage = currentPageX;
			pageCount = pageCountX;
			startPageIndex = startPageIndexX;
		} else {
			scrollVelocity = scrollVelocityY;
			pageSize = pageHeight;
			normalScrollSpeed = normalScrollSpeedY;
			minScrollSpeed = minScrollSpeedY;
			currentPage = currentPageY;
			pageCount = pageCountY;
			startPageIndex = startPageIndexY;
		}

		float offset = scrollVelocity/pageSize;
		if(offset > 0.5f)
			offset = 0.5f;
		else if(offset < -0.5f)
			offset = -0.5f;
		targetPage = (int)(offset + (0.5f + currentPage));
		if(targetPage < 0)
			targetPage = 0;
		else if(targetPage >= pageCount)
			targetPage = pageCount-1;

		// When the target differs from the start page, the velocity points toward it at least at
		// the minimum speed. A near-zero fling gets the normal speed, for example 160 and 320
		// pixels per second for a 320-pixel page.
		if(targetPage < startPageIndex) {
			if(Math.abs(scrollVelocity) < NOISE_SCROLL_SPEED) {
				scrollVelocity = -normalScrollSpeed;
			} else if(scrollVelocity > -minScrollSpeed) {
				scrollVelocity = -minScrollSpeed;
			}
		} else if(targetPage > startPageIndex) {
			if(Math.abs(scrollVelocity) < NOISE_SCROLL_SPEED) {
				scrollVelocity = normalScrollSpeed;
			} else if(scrollVelocity < minScrollSpeed) {
				scrollVelocity = minScrollSpeed;
			}
		}
		// Landing back on the start page means easing back with no velocity.
		onSnapBack = targetPage == startPageIndex;
		if(onSnapBack)
			scrollVelocity = 0;

		if(horizontal) {
			targetPageX = targetPage;
			scrollVelocityX = scrollVelocity;
			onSnapBackX = onSnapBack;
		} else {
			targetPageY = targetPage;
			scrollVelocityY = scrollVelocity;
			onSnapBackY = onSnapBack;
		}
	}

	private void computeScrollVelocity() {		
		// Range of valid samples: startIndex is the oldest and endIndex the newest.
		int startIndex = historyWraps ? historyIndex : 0;
		int endIndex = historyIndex-1;
		if(endIndex < 0)
			endIndex = xHistory.length-1;

		double now = SystemClock.uptimeMillis()/1000.0;
		
		// walk back through the history to the most recent sample that is at least 0.3 seconds old
		int i = endIndex;
		while(i != startIndex && !(now - dragStart - timeHistory[i] >= 0.3f)) {
			if(i > 0)
				i--;
			else
				i = xHistory.length-1;
		}
		startIndex = i;
		
		// Duration runs from the chosen sample to now, not to the newest sample.
		float duration = (float)(now - dragStart - timeHistory[startIndex]),
			deltaX, deltaY;
		// A single sample or a zero duration means no fling.
		if(startIndex == endIndex || duration == 0) {
			scrollVelocityX = 0;
			scrollVelocityY = 0;
		} else {
			// Older minus newer, so the velocity is positive when the finger moved toward smaller
			// coordinates, matching the sign used in drag.
			deltaX = xHistory[startIndex]-xHistory[endIndex];
			deltaY = yHistory[startIndex]-yHistory[endIndex];
			if(horizontalScrolling)
				scrollVelocityX = deltaX/duration;
			else
				scrollVelocityX = 0;
			if(verticalScrolling)
				scrollVelocityY = deltaY/duration;
			else
				scrollVelocityY = 0;
		}
	}

	/**
	 * Runs each allowed axis, and stops the animation when neither axis moved this frame.
	 */
	private void snapToPage(float dt) {
		boolean shouldKeepGoingX = false, shouldKeepGoingY = false;

		if(horizontalScrolling)
			shouldKeepGoingX = snapToPage(dt, true);

		if(verticalScrolling)
			shouldKeepGoingY = snapToPage(dt, false);

		
		if(!shouldKeepGoingX && !shouldKeepGoingY) {
			updateForMove = false;
			
			if(!needsUpdates())
				didFinishScrolling();
		}
	}

	/**
	 * Moves one axis either by easing toward the target or by its velocity. Returns whether it
	 * moved.
	 */
	private boolean snapToPage(float dt, boolean horizontal) {
		float currentPage, velocity;
		int targetPage, pageSizeI;
		boolean onSnapBack;

		if(horizontal) {
			onSnapBack = onSnapBackX;
			targetPage = targetPageX;
			currentPage = currentPageX;
			velocity = scrollVelocityX;
			pageSizeI = pageWidth;
		} else {
			onSnapBack = onSnapBackY;
			targetPage = targetPageY;
			currentPage = currentPageY;
			velocity = scrollVelocityY;
			pageSizeI = pageHeight;
		}

		float delta;
		if(onSnapBack) {
			delta = targetPage - currentPage;
			if(Math.abs(delta * pageSizeI) > 0.5f) {
				// Closes 1-0.01^dt of the gap each frame, so 99% per second; dt 0.5 closes 90%.
				delta *= (float)(1-Math.pow(0.01, dt));
			} else {
				// Under half a pixel the whole gap is applied, so the next frame finds delta 0 and
				// the axis stops.
				velocity = 0;
			}
		} else {
			// Pixels per second become pages for this frame, capped at MAX_PAGE_SPEED pages per
			// second.
			delta = velocity/pageSizeI*dt;
			if(delta > MAX_PAGE_SPEED*dt)
				delta = MAX_PAGE_SPEED*dt;
			else if(delta < -MAX_PAGE_SPEED*dt)
				delta = -MAX_PAGE_SPEED*dt;
		}

		boolean shouldKeepGoing = delta != 0;

		currentPage += delta;
		if(!onSnapBack) {
			// Once the position passes the target in its direction of travel, the axis switches to
			// easing back onto it.
			float epsilon = delta*dt*0.05f;
			if((currentPage < targetPage + epsilon && delta < 0) || (currentPage > targetPage + epsilon && delta > 0)) {
				onSnapBack = true;
				velocity = 0;
			}
		}
		if(horizontal) {
			onSnapBackX = onSnapBack;
			scrollVelocityX = velocity;
			setScrollLocation(currentPage, currentPageY);
		} else {
			onSnapBackY = onSnapBack;
			scrollVelocityY = velocity;
			setScrollLocation(currentPageX, currentPage);
		}

		return shouldKeepGoing;
	}

	/**
	 * Free-scroll animation for both axes: easing back to the edge, or decaying the velocity while
	 * applying friction that grows with overscroll.
	 */
	private void coast(float dt) {
		float velocity, currentPage, pageSize, velocityPrime;
		int pageCount, targetPage;
		boolean onSnapBack;
		boolean shouldKeepAnimating = false;
		float dx = 0, dy = 0, delta, slowdown;

		for(int axis=0; axis<2; axis++) {
			{
				if(axis == 0) {
					velocity = scrollVelocityX;
					currentPage = currentPageX;
					pageSize = pageWidth;
					pageCount = pageCountX;
					onSnapBack = onSnapBackX;
					targetPage = targetPageX;
				} else {
					velocity = scrollVelocityY;
					currentPage = currentPageY;
					pageSize = pageHeight;
					pageCount = pageCountY;
					onSnapBack = onSnapBackY;
					targetPage = targetPageY;
				}
			}
			
			// With page size 1 and maximumPageError 0.4 the tolerance is 0.4.
			float epsilon = maximumPageError/pageSize;
			
			if(onSnapBack) {
				// Same easing as snapToPage; animation continues while the gap left after this
				// step exceeds epsilon.
				delta = (float)(1-Math.pow(0.01, dt)) * (targetPage - currentPage);
				if(Math.abs(currentPage + delta - targetPage) > epsilon)
					shouldKeepAnimating = true;
			} else {
				delta = velocity/pageSize*dt;

				// how far (in pixels) the scroll position is beyond the first or last page
				if(currentPage > pageCount-1) {
					// Overscroll in pixels past the last page; the target becomes the last index.
					// Only the local copy of pageCount changes.
					slowdown = (currentPage - (pageCount-1)) * pageSize;
					targetPage = --pageCount;
				} else if(currentPage < 0) {
					targetPage = pageCount = 0;
					slowdown = -currentPage*pageSize;
				} else
					slowdown = 0;		// note that |targetPage != currentPage| is possible here
				
				if(slowdown > 0) {
					shouldKeepAnimating = true;
					// In range the velocity halves each second. Out of range the factor per second
					// is 0.5/(1+4*slowdown), so 10 pixels out gives 0.5/41.
					velocityPrime = velocity * (float)Math.pow(0.5/(1+4*slowdown), dt);
				} else
					velocityPrime = velocity * (float)Math.pow(0.5, dt);

				if(velocityPrime > 0) {
					// Linear friction of LINEAR_DECAY_FACTOR plus 50 per pixel of overscroll. It
					// clamps at zero, and when it stops out of range the axis switches to
					// snap-back toward the edge.
					velocityPrime -= (slowdown*EXTRA_LINEAR_DECAY_PER_PIXEL_OUT_OF_RANGE+LINEAR_DECAY_FACTOR)*dt;
					if(velocityPrime < 0) {
						velocityPrime = 0;
						if(slowdown > 0)
							onSnapBack = true;
					}
				} else {
					velocityPrime += (slowdown*EXTRA_LINEAR_DECAY_PER_PIXEL_OUT_OF_RANGE+LINEAR_DECAY_FACTOR)*dt;
					if(velocityPrime > 0) {
						velocityPrime = 0;
						if(slowdown > 0)
							onSnapBack = true;
					}
				}

				velocity = velocityPrime;

				// Motion continues while velocity/ln 2 exceeds epsilon.
				if(Math.abs(1/LN_2*velocity) > epsilon)
					shouldKeepAnimating = true;
			}

			if(axis == 0) {
				scrollVelocityX = velocity;
				onSnapBackX = onSnapBack;
				targetPageX = targetPage;
				dx = delta;
			} else {
				scrollVelocityY = velocity;
				onSnapBackY = onSnapBack;
				targetPageY = targetPage;
				dy = delta;
			}
		}

		// The finish notice goes out before the last setScrollLocation, so scrollables get the
		// final step after didFinishScrolling.
		updateForMove = shouldKeepAnimating;
		if(!needsUpdates())
			didFinishScrolling();
		setScrollLocation(currentPageX + dx, currentPageY + dy);
	}
	
	/**
	 * Stores raw positions but sends damped ones. An unchanged position sends nothing.
	 */
	private void setScrollLocation(float scrollLocationX, float scrollLocationY) {
		if(scrollLocationX != currentPageX || scrollLocationY != currentPageY) {
			currentPageX = scrollLocationX;
			currentPageY = scrollLocationY;
			scrollLocationX = getCurrentPage(currentPageX, pageCountX);
			scrollLocationY = getCurrentPage(currentPageY, pageCountY);
			for(Scrollable scrollable : scrollables)
				scrollable.setScrollLocation(scrollLocationX, scrollLocationY);
		}
	}

	/**
	 * Guarded by neededUpdates so each scroll session sends one start notice and one matching
	 * finish.
	 */
	private void willStartScrolling() {
		if(!neededUpdates) {
			neededUpdates = true;
			
			for(Scrollable scrollable : scrollables)
				scrollable.willStartScrolling();
		}
	}

	private void didFinishScrolling() {
		if(neededUpdates) {
			neededUpdates = false;
			
			for(Scrollable scrollable : scrollables)
				scrollable.didFinishScrolling();
		}
	}
			
	
	/**
	 * True while a touch is pending this frame or an animation is running.
	 */
	public boolean needsUpdates() {
		return updateForTouch || updateForMove;
	}

	/**
	 * Do nothing with joystick events
	 */
	public boolean joystickEvent(JoystickEvent evt) {
		return false;
	}

	/**
	 * Ignores joystick events that other handlers left unhandled.
	 */
	public boolean unhandledJoystickEvent(JoystickEvent evt) {
		return false;
	}

	/**
	 * Do nothing with keyboard events
	 */
	public boolean keyEvent(KeyEvent evt) {
		return false;
	}
	/**
	 * Ignores unhandled key events as well.
	 */
	public boolean unhandledKeyEvent(KeyEvent evt) {
		return false;
	}

}
