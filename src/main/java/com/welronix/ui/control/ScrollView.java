/*
 * Implements a paged scrolling view with one content subview, optional horizontal and vertical
 * scroll bars, and touch routing between scrolling and content. A ScrollController tracks page
 * counts and the current and target pages, and setScrollLocation turns a fractional page position
 * into a content offset, posts a notification and moves the bars. resetScrollSize rebuilds the
 * page counts from the content size against this view's size, and runs after any change to the
 * view size, the content view or the page size. hitTestChildren returns this view, so touches land
 * here first. The controller sees each touch before content does, and touches it does not consume
 * go to content at once or after a short delay.
 */
package com.welronix.ui.control;

import com.welronix.system.saving.StateSaverException;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;
import com.welronix.ui.Director;
import com.welronix.ui.Node;
import com.welronix.ui.View;
import com.welronix.ui.Window;
import com.welronix.ui.event.Touch;
import com.welronix.ui.event.TouchEvent;
import com.welronix.util.NotificationCenter;
import com.welronix.util.Point;
import com.welronix.util.Rect;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ScrollView extends View implements ScrollController.Scrollable {
    /**
     * Shared by every instance; used only when a setShows...ScrollBar call finds no bar for that
     * axis, so replacing it affects bars created after the change.
     */
    private static ScrollBarFactory scrollBarFactory = BasicScrollBar.FACTORY;
    /**
     * One scratch point shared by all instances for hit-test positions; each use overwrites it, so
     * a value read from it must be used before the next call.
     */
    private static Point tmpPoint = new Point();

    /**
     * Posted from setScrollLocation with this view as sender, and the userInfo map carries the
     * three keys below.
     */
    public static final String SCROLL_VIEW_DID_SCROLL_NOTIFICATION = "ScrollViewDidScrollNotification";

    public static final String SCROLL_VIEW_NOTIFICATION_CONTROLLER = "controller";
    public static final String SCROLL_VIEW_NOTIFICATION_PAGE_X = "pageX";
    public static final String SCROLL_VIEW_NOTIFICATION_PAGE_Y = "pageY";
    
    /**
     * Delay handed to Director.runOnMainThread before a held-back DOWN touch is replayed to
     * content.
     */
    private static final float CONTENT_TOUCH_DELAY_INTERVAL = 0.1f;
    
    private ScrollController scrollController;
    private View contentView;
    private ScrollBar horizontalScrollBar, verticalScrollBar;
    /**
     * Maps each touch to the content node that owns it. A non-empty map means content already
     * holds touches, which turns off the delay path in touchEvent; entries are dropped once a
     * touch is lifted or cancelled.
     */
    private Map<Touch, Node> touchToNode = new HashMap<Touch, Node>();
    /**
     * One map reused for every scroll notification, so its entries are overwritten on each post
     * rather than copied.
     */
    private Map<String, Object> userInfo = new HashMap<String, Object>();
    private boolean delaysContentTouches;
    /**
     * Pending replay of a held-back DOWN; the scheduled task checks identity against this field,
     * so setting it to null or to a newer runnable cancels the older replay.
     */
    private Runnable startDelayedContentTouches;

    /**
     * The controller is told to delay scrolling, and the content view goes in at index 0, which
     * keeps it below scroll bars added later.
     */
    public ScrollView() {
        scrollController = new ScrollController();
        scrollController.addScrollable(this);
        scrollController.setDelaysScrolling(true);
        
        contentView = new View();
        contentView.setCullRenderingOfClippedViews(true);
        insertSubview(contentView, 0);
        
        delaysContentTouches = true;
    }

    /**
     * Leaves the controller, content and bars unset; initWithStateLoader must run afterwards to
     * fill them.
     */
    protected ScrollView(PLStateLoader loader) {
        super(loader);
    }

    public void initWithStateLoader(PLStateLoader loader)
            throws StateSaverException {
        super.initWithStateLoader(loader);
        // Keys must match those written in saveState.
        this.scrollController = (ScrollController) loader.getSavable("scrollController");
        this.contentView = (View) loader.getSavable("contentView");
        
        ScrollBar horizontalScrollBar = (ScrollBar) loader.getSavable("horizontalScrollBar");
        ScrollBar verticalScrollBar = (ScrollBar) loader.getSavable("verticalScrollBar");
        this.delaysContentTouches = loader.getBoolean("delaysContentTouches");
        // The bars go through addScrollBar, so each one gets its back-reference and lands in the
        // matching field; a null saved bar is skipped.
        addScrollBar(horizontalScrollBar);
        addScrollBar(verticalScrollBar);
    }

    /**
     * Writes the same five keys that initWithStateLoader reads back.
     */
    public void saveState(PLStateSaver saver) throws StateSaverException {
        super.saveState(saver);
        saver.putSavable("scrollController", scrollController);
        saver.putSavable("contentView", contentView);
        saver.putSavable("horizontalScrollBar", horizontalScrollBar);
        saver.putSavable("verticalScrollBar", verticalScrollBar);
        saver.putBoolean("delaysContentTouches", delaysContentTouches);
    }

    public static ScrollBarFactory getScrollBarFactory() {
        return scrollBarFactory;
    }

    public static void setScrollBarFactory(ScrollBarFactory scrollBarFactory) {
        ScrollView.scrollBarFactory = scrollBarFactory;
    }

    /**
     * Replaces the bar for the new bar's own orientation; null is ignored. The new bar becomes a
     * subview only when there was no old bar or the old one was attached, so a hidden bar stays
     * hidden after replacement. The old bar loses its scroll-view link and is detached.
     */
    public void addScrollBar(ScrollBar scrollBar) {
        if (scrollBar != null) {
            ScrollBar oldScrollBar;
            if (scrollBar.isHorizontal()) {
                oldScrollBar = horizontalScrollBar;
                horizontalScrollBar = scrollBar;
            } else {
                oldScrollBar = verticalScrollBar;
                verticalScrollBar = scrollBar;
            }
            boolean addSubview = true;
            if (oldScrollBar != null) {
                oldScrollBar.setScrollView(null);
                addSubview = oldScrollBar.getSuperview() != null;
                oldScrollBar.removeFromParent();
            }
            scrollBar.setScrollView(this);
            if (addSubview) {
                addSubview(scrollBar);
            }
        }
    }

    /**
     * True only when the bar exists, is a direct subview, and the controller allows horizontal
     * scrolling, so an attached bar still reports false when the content fits.
     */
    public boolean getShowsHorizontalScrollBar() {
        return horizontalScrollBar != null && horizontalScrollBar.getSuperview() == this && scrollController.allowsHorizontalScrolling();
    }

    /**
     * With no bar, showing creates one from the factory. Hiding only detaches the bar and keeps it
     * in the field, so showing again re-adds the same bar.
     */
    public void setShowsHorizontalScrollBar(boolean showsHorizontalScrollBar) {
        if (horizontalScrollBar == null) {
            if (showsHorizontalScrollBar) {
                addScrollBar(scrollBarFactory.createScrollBar(true));
            }
        } else {
            if (showsHorizontalScrollBar) {
                if (horizontalScrollBar.getSuperview() != this) {
                    addSubview(horizontalScrollBar);
                }
            } else {
                horizontalScrollBar.removeFromParent();
            }
        }
    }

    /**
     * Same three conditions as the horizontal check, on the vertical axis.
     */
    public boolean getShowsVerticalScrollBar() {
        return verticalScrollBar != null && verticalScrollBar.getSuperview() == this && scrollController.allowsVerticalScrolling();
    }

    /**
     * Mirrors setShowsHorizontalScrollBar for the vertical bar.
     */
    public void setShowsVerticalScrollBar(boolean showsVerticalScrollBar) {
        if (verticalScrollBar == null) {
            if (showsVerticalScrollBar) {
                addScrollBar(scrollBarFactory.createScrollBar(false));
            }
        } else {
            if (showsVerticalScrollBar) {
                if (verticalScrollBar.getSuperview() != this) {
                    addSubview(verticalScrollBar);
                }
            } else {
                verticalScrollBar.removeFromParent();
            }
        }
    }

    public void flashScrollIndicators() {
        if (horizontalScrollBar != null) {
            horizontalScrollBar.flash();
        }
        if (verticalScrollBar != null) {
            verticalScrollBar.flash();
        }
    }

    /**
     * Flashes only when the view has arrived in a window; moving out of a window (getWindow null)
     * does nothing.
     */
    public void didMoveFromWindow(Window fromWindow) {
        if (getWindow() != null) {
            flashScrollIndicators();
        }
    }

    /**
     * For each axis, remainder = content size − view size, cast to int, so a difference below one
     * pixel counts as no overflow. Example: content height 1000, view 400, page height 400 gives
     * remainder 600 and pageCount = ceil((600+400)/400) = ceil(2.5) = 3, with pages 0..2. A
     * current page past the last is pulled back to it. With remainder ≤ 0 the axis is disabled and
     * reset to page 0 with count 0.
     */
    public void resetScrollSize() {
        int remainderX = (int) (contentView.getWidth() - getWidth());
        int remainderY = (int) (contentView.getHeight() - getHeight());
        if (remainderY > 0) {
            // The float division keeps the fractional page that ceil rounds up; page height is at
            // least 1 when set through setPageHeight.
            int pageCount = (int) Math.ceil((remainderY + scrollController.getPageHeight()) / (float) scrollController.getPageHeight());
            scrollController.setPageCountY(pageCount);
            scrollController.setAllowsVerticalScrolling(true);
            if (scrollController.getCurrentPageY() > pageCount-1) {
                scrollController.setCurrentPageY(pageCount-1);
                scrollController.setTargetPageY(pageCount-1, false);
            }
        } else {
            // The content fits vertically, so there is nothing to scroll
            scrollController.setAllowsVerticalScrolling(false);
            scrollController.setCurrentPageY(0); 
            scrollController.setTargetPageY(0, false);
            scrollController.setPageCountY(0);
        }
        if (remainderX > 0) {
            int pageCount = (int) Math.ceil((remainderX + scrollController.getPageWidth()) / (float) scrollController.getPageWidth());
            scrollController.setPageCountX(pageCount);
            scrollController.setAllowsHorizontalScrolling(true);
            if (scrollController.getCurrentPageX() > pageCount-1) {
                scrollController.setCurrentPageX(pageCount-1);
                scrollController.setTargetPageX(pageCount-1, false);
            }
        } else {
            // The content fits horizontally, so there is nothing to scroll
            scrollController.setAllowsHorizontalScrolling(false);
            scrollController.setCurrentPageX(0); 
            scrollController.setTargetPageX(0, false);
            scrollController.setPageCountX(0);
        }
        // Places the content at the current (possibly fractional) page, e.g. page 2 with page
        // height 400 puts it at y = −800.
        contentView.setPosition(-scrollController.getCurrentPageX()*scrollController.getPageWidth(), -scrollController.getCurrentPageY()*scrollController.getPageHeight());
        
        // The bars learn of the new page counts only after the controller is updated.
        if (horizontalScrollBar != null) {
            horizontalScrollBar.scrollSizeChanged();
        }
        if (verticalScrollBar != null) {
            verticalScrollBar.scrollSizeChanged();
        }
    }

    public void setPositionAndSize(float x, float y, float width, float height) {
        // Compared before the super call, since getWidth/getHeight return the new size after it; a
        // pure move skips the rescale.
        boolean sizeChanged = width != getWidth() || height != getHeight();
        super.setPositionAndSize(x, y, width, height);
        if (sizeChanged) {
            resetScrollSize();
        }
    }

    public View getContentView() {
        return contentView;
    }

    /**
     * Passing the view already set does nothing, and null is replaced by an empty View sized to
     * this view. The new view takes the old one's child index, so its order relative to the scroll
     * bars is kept. The field is switched before removal, and removeNode refuses whatever view the
     * field holds at the time.
     */
    public void setContentView(View contentView) {
        if (this.contentView != contentView) {
            if (contentView == null) {
                contentView = new View();
                contentView.setSize(getSize());
            }
            
            contentView.setCullRenderingOfClippedViews(true);
            
            int oldIndex = indexOfNode(this.contentView);
            this.contentView = contentView;
            removeSubviewAtIndex(oldIndex);
            insertSubview(this.contentView, oldIndex);
            resetScrollSize();
        }
    }
    
    /**
     * Keeps the current content view from being removed through the generic path (returns false);
     * setContentView is the way to swap it.
     */
    protected boolean removeNode(Node subview) {
        if (subview == contentView) {
            return false;
        } else {
            return super.removeNode(subview);
        }
    }

    public int getCurrentPageIndexX() {
        return scrollController.getCurrentPageIndexX();
    }

    public int getCurrentPageIndexY() {
        return scrollController.getCurrentPageIndexY();
    }

    public int getTargetPageX() {
        return scrollController.getTargetPageX();
    }

    public int getTargetPageY() {
        return scrollController.getTargetPageY();
    }

    /**
     * Fractional during scrolling, unlike the int index and target getters above.
     */
    public float getCurrentPageX() {
        return scrollController.getCurrentPageX();
    }

    public float getCurrentPageY() {
        return scrollController.getCurrentPageY();
    }

    public int getPageCountX() {
        return scrollController.getPageCountX();
    }

    public int getPageCountY() {
        return scrollController.getPageCountY();
    }

    public int getPageWidth() {
        return scrollController.getPageWidth();
    }

    public void setPageWidth(int pageWidth) {
        // Values ≤ 0 become 1 so the division in resetScrollSize never has a zero divisor, e.g.
        // setPageWidth(0) acts as 1.
        if (pageWidth <= 0) pageWidth = 1;
        scrollController.setPageWidth(pageWidth);
        resetScrollSize();
    }

    public int getPageHeight() {
        return scrollController.getPageHeight();
    }

    public void setPageHeight(int pageHeight) {
        // Same clamp as setPageWidth, then the page counts are rebuilt.
        if (pageHeight <= 0) pageHeight = 1;
        scrollController.setPageHeight(pageHeight);
        resetScrollSize();
    }

    /**
     * When true and no content touch is active, a DOWN is held back and only reaches content if
     * the controller has not claimed the gesture within the delay.
     */
    public void setDelaysContentTouches(boolean delaysContentTouches) {
        this.delaysContentTouches = delaysContentTouches;
    }

    public boolean getDelaysContentTouches() {
        return delaysContentTouches;
    }

    /**
     * Keeps update running while the controller still needs ticks, e.g. during an animated page
     * change.
     */
    protected boolean needsUpdates() {
        return scrollController.needsUpdates() || super.needsUpdates();
    }
    
    /**
     * The controller steps first, so positions it sets this frame are in place before the
     * superclass update.
     */
    public void update(float dt) {
        scrollController.update(dt);
        super.update(dt);
    }

    /**
     * Puts both bars into interaction mode and turns on per-frame updates so the controller gets
     * ticks.
     */
    public void willStartScrolling() {
        if (horizontalScrollBar != null) {
            horizontalScrollBar.beginScrollInteraction();
        }
        if (verticalScrollBar != null) {
            verticalScrollBar.beginScrollInteraction();
        }
        if (!needsUpdates()) {
            setNeedsUpdates(true);
        }
    }

    /**
     * Ends interaction on whichever bars exist.
     */
    public void didFinishScrolling() {
        if (horizontalScrollBar != null) {
            horizontalScrollBar.endScrollInteraction();
        }
        if (verticalScrollBar != null) {
            verticalScrollBar.endScrollInteraction();
        }
        if (!needsUpdates()) {
            setNeedsUpdates(false);
        }
    }
    
    /**
     * Pixel offset = page size × fractional page, truncated to int, e.g. pageX 1.5 with page width
     * 320 moves content to x = −480. The notification goes out before the bars move.
     */
    public void setScrollLocation(float pageX, float pageY) {
        contentView.setPosition(-(int) (scrollController.getPageWidth()*pageX), -(int) (scrollController.getPageHeight()*pageY));
        userInfo.put(SCROLL_VIEW_NOTIFICATION_CONTROLLER, scrollController);
        userInfo.put(SCROLL_VIEW_NOTIFICATION_PAGE_X, pageX);
        userInfo.put(SCROLL_VIEW_NOTIFICATION_PAGE_Y, pageY);
        NotificationCenter.getDefaultCenter().postNotification(SCROLL_VIEW_DID_SCROLL_NOTIFICATION, this, userInfo);
        
        if (horizontalScrollBar != null) {
            horizontalScrollBar.scroll(pageX);
        }
        if (verticalScrollBar != null) {
            verticalScrollBar.scroll(pageY);
        }
    }

    /**
     * Both axes are set in one call; range handling is left to the controller.
     */
    public void scrollToPage(int pageX, int pageY, boolean animate) {
        scrollController.setTargetPageX(pageX, animate);
        scrollController.setTargetPageY(pageY, animate);
    }
    
    /**
     * Example with page and view width 320 and target page 1, giving a visible span of 320..640. A
     * rect at 700..750 is off the right edge, so newX = ceil((750−320)/320) = ceil(1.34) = 2. A
     * rect starting at 100 is off the left edge, so newX = floor(100/320) = 0. A rect overhanging
     * both edges leaves the page as it is. Results are clamped to 0..pageCount.
     */
    public void scrollRectToVisible(Rect rect, boolean animate) {
        // The target page indexes are scaled by the page size to give the visible rect in pixels;
        // the new position is then turned back into page indexes before the clamp below.
        float pageWidth = getPageWidth(), pageHeight = getPageHeight();
        Rect targetRect = new Rect(getTargetPageX()*pageWidth, getTargetPageY()*pageHeight, getWidth(), getHeight());
        float newX = getTargetPageX(), newY = getTargetPageY();
        boolean left = rect.x < targetRect.x, right = rect.rightEdge() > targetRect.rightEdge(), top = rect.y < targetRect.y, bottom = rect.bottomEdge() > targetRect.bottomEdge();
        
        if (left && !right) {
            newX = (float) Math.floor(rect.x / pageWidth);
        } else if (!left && right) {
            newX = (float) Math.ceil((rect.rightEdge()-targetRect.width) / pageWidth);
        }
        
        if (top && !bottom) {
            newY = (float) Math.floor(rect.y / pageHeight);
        } else if (!top && bottom) {
            newY = (float) Math.ceil((rect.bottomEdge()-targetRect.height) / pageHeight);
        }
        if (newX > getPageCountX()) newX = getPageCountX();
        if (newX < 0) newX = 0;
        if (newY > getPageCountY()) newY = getPageCountY();
        if (newY < 0) newY = 0;
        scrollToPage((int) newX, (int) newY, animate);
    }
    
    /**
     * The bounding box is in the view's superview coordinates and is converted into content
     * coordinates; a null conversion means no scroll.
     */
    public void scrollViewToVisible(View view, boolean animate) {
        if (view != null) {
            Rect rect = view.getBoundingBox();
            rect = View.convertRect(rect, view.getSuperview(), contentView, rect);
            if (rect != null) {
                scrollRectToVisible(rect, animate);
            }
        }
    }

    public void abortDrag() {
        scrollController.abortDrag();
    }

    private Node nodeForTouch(Touch t) {
        return touchToNode.get(t);
    }

    /**
     * A null node clears the entry instead of storing null.
     */
    private void setNodeForTouch(Node node, Touch t) {
        if (node == null) {
            touchToNode.remove(t);
        } else {
            touchToNode.put(t, node);
        }
    }
    
    /**
     * Always returns true, so every touch reaching this view counts as handled here whether or not
     * content gets it.
     */
    public boolean touchEvent(Touch[] touches, TouchEvent event) {
        // The controller claimed the event, which cancels any pending delayed DOWN and takes
        // touches away from content.
        if (scrollController.touchEvent(touches, event)) {
            startDelayedContentTouches = null;
            // When we start moving, we may want to transfer any touches currently on content over to us
            if (touchToNode.size() > 0) {
                // the scroll controller ate our events, so we need to send a cancel to our children
                
                // First, we have to reset all of the touch phases to CANCEL
                Map<Touch, TouchEvent.TouchPhase> oldPhases = new HashMap<Touch, TouchEvent.TouchPhase>(4);
                // Phases are switched to CANCEL only for the forwarded cancel and restored
                // afterwards, so the controller's view of the real touches is unchanged.
                for (Touch touch : touchToNode.keySet()) {
                    oldPhases.put(touch, touch.getPhase());
                    touch.setPhaseInternal(TouchEvent.TouchPhase.CANCEL);
                }
                
                // Now forward the cancel event to our children
                forwardContentTouches(touches, TouchEvent.createFakeEvent(event.getTimestamp(), touches, TouchEvent.TouchPhase.CANCEL));
                
                // Reset the touch phases that we messed with
                for (Touch touch: oldPhases.keySet()) {
                    touch.setPhaseInternal(oldPhases.get(touch));
                }
            }
        } else {
            // Events are held back only while delaying and while content owns no touch; once
            // content holds a touch, later events pass straight through.
            boolean forwardTouches = true;
            if (delaysContentTouches && touchToNode.size() == 0) {
                forwardTouches = false;
                // Only touches[0] is captured. MOVE events while the replay is pending are not
                // forwarded, so content first sees this touch as a DOWN at its original position.
                if (event.getPhase() == TouchEvent.TouchPhase.DOWN) {
                    // this is a delayed touch, we have to cache the data and send it later
                    final Touch touch = touches[0];
                    final Point originalPosition = touch.getPosition();
                    // The replay fakes a DOWN at the starting point, then restores the touch's
                    // real phase and position, so callers see the touch unchanged.
                    final Runnable myStartContentTouches = startDelayedContentTouches = new Runnable() {
                        public void run() {
                            TouchEvent.TouchPhase phase = touch.getPhase();
                            Point position = touch.getPosition();
                            touch.setPhaseInternal(TouchEvent.TouchPhase.DOWN);
                            touch.setFakePosition(originalPosition);
                            Touch[] newTouches = new Touch[] { touch };
                            TouchEvent newEvent = TouchEvent.createFakeEvent(event.getTimestamp(), newTouches, TouchEvent.TouchPhase.DOWN);
                            forwardContentTouches(newTouches, newEvent);
                            touch.setPhaseInternal(phase);
                            touch.setFakePosition(position);
                        }
                    };
                    Director.runOnMainThread(new Runnable() {
                        public void run() {
                            // Runs only if no newer DOWN replaced the pending replay and the
                            // controller did not clear it.
                            if (myStartContentTouches == startDelayedContentTouches) {
                                myStartContentTouches.run();
                                startDelayedContentTouches = null;
                            }
                        }
                    }, CONTENT_TOUCH_DELAY_INTERVAL);
                } else if (event.getPhase() == TouchEvent.TouchPhase.UP) {
                    // A tap that ends before the delay: the DOWN is replayed first so touchToNode
                    // has an owner, then the UP is forwarded normally.
                    if (startDelayedContentTouches != null) {
                        // Fake the contents of the delayed sequence first, so our map can get built correctly
                        startDelayedContentTouches.run();
                        startDelayedContentTouches = null;
                    }
                    forwardTouches = true;
                }
            }
            if (forwardTouches) {
                forwardContentTouches(touches, event);
            }
        }
        
        // Remove any touches that were canceled or lifted
        ArrayList<Touch> liftedTouches = null;
        // Ended touches are gathered first and removed afterwards, since removing from the map
        // while iterating its key set would throw ConcurrentModificationException.
        for (Touch touch: touchToNode.keySet()) {
            if (touch.getPhase() == TouchEvent.TouchPhase.CANCEL || touch.getPhase() == TouchEvent.TouchPhase.UP) {
                if (liftedTouches == null) {
                    liftedTouches = new ArrayList<Touch>();
                }
                liftedTouches.add(touch);
            }
        }
        if (liftedTouches != null) {
            for (Touch touch: liftedTouches) {
                setNodeForTouch(null, touch);
            }
        }
        return true;
    }
    
    /**
     * Forwards only to nodes that own or hit a touch, grouping touches per node and passing each
     * group with the same event. The first owned touch found among all the event's touches decides
     * whether an exclusive touch is active.
     */
    private void forwardContentTouches(Touch[] touches, TouchEvent realEvent) {
        TouchEvent event = realEvent;
        Map<Node, ArrayList<Touch>> nodeToTouches = new HashMap<Node, ArrayList<Touch>>(4);
        Touch exclusiveTouch = null;
        boolean hasNonExclusiveTouch = false;
        // Find any exclusive or non-exclusive touches we may already have
        for (Touch touch: event.getTouches()) {
            Node node = nodeForTouch(touch);
            if (node != null) {
                if (node.isExclusiveForTouch(touch)) {
                    exclusiveTouch = touch;
                } else {
                    hasNonExclusiveTouch = true;
                }
                break;
            }
        }

        for (Touch touch: touches) {
            Node node = nodeForTouch(touch);
            // An owner that is no longer under this view is forgotten, so a touch still in DOWN
            // can be hit-tested again.
            if (node != null && !node.isDescendantOf(this)) {
                setNodeForTouch(null, touch);
                node = null;
            }
            if (node == null && touch.getPhase() == TouchEvent.TouchPhase.DOWN) {
                // Uses super.hitTestChildren because this class's override always returns itself.
                Point position = touch.getPositionInView(this, tmpPoint);
                if (position != null) {
                    node = super.hitTestChildren(position.x, position.y);
                    // While an exclusive touch is active, new touches are accepted only on that
                    // touch's node.
                    if (node != null && node != this && (exclusiveTouch == null || exclusiveTouch.getTouchedNode() == node)) {
                        boolean exclusive = node.isExclusiveForTouch(touch);
                        // an exclusive node may only take the touch if no non-exclusive touch is active
                        if (!exclusive || !hasNonExclusiveTouch) {
                            setNodeForTouch(node, touch);
                            if (exclusive && exclusiveTouch == null) {
                                exclusiveTouch = touch;
                            } else if (!exclusive) {
                                hasNonExclusiveTouch = true;
                            }
                        } else {
                            node = null;
                        }
                    } else {
                        node = null;
                    }
                }
            }
            if (node != null) {
                ArrayList<Touch> currentTouches = nodeToTouches.get(node);
                if (currentTouches == null) {
                    currentTouches = new ArrayList<Touch>();
                    nodeToTouches.put(node, currentTouches);
                }
                touch.setTouchedNode(node);
                currentTouches.add(touch);
                
                // Ownership ends with the touch, though it is still delivered in this pass.
                if (touch.getPhase() == TouchEvent.TouchPhase.UP || touch.getPhase() == TouchEvent.TouchPhase.CANCEL) {
                    setNodeForTouch(null, touch);
                }
            }
        }
        for (Node node: nodeToTouches.keySet()) {
            ArrayList<Touch> currentTouches = nodeToTouches.get(node);
            node.touchEvent(currentTouches.toArray(new Touch[currentTouches.size()]), event);
        }
        
        // Change the touched node back to ourselves
        for (Touch touch: touches) {
            touch.setTouchedNode(this);
        }
    }

    /**
     * Keeps all touches in this view's bounds coming to touchEvent first, which is what lets the
     * controller see them before content.
     */
    protected Node hitTestChildren(float x, float y) {
        // Never let the children handle touches, although when we handle them, we may forward to the children.
        return this;
    }

    /**
     * Without its own exclusive flag, this view is exclusive only when the content node under or
     * owning the touch is; no content node means false.
     */
    public boolean isExclusiveForTouch(Touch touch) {
        if (isExclusiveTouch()) { // they asked us to be exclusive
            return true;
        } else { // we only consider ourselves to be exclusive if our touched content is exclusive
            Node touchedContent = null;
            if (touch.getTouchedNode() == null) {
                // it was never touched on, so we might need to do the hit tests ourselves
                touch.getPositionInView(this, tmpPoint);
                touchedContent = super.hitTestChildren(tmpPoint.x, tmpPoint.y);
            } else { 
                // it was touched on, so we need to be nice an use the same node that it was (this takes care of content touches that have been moved to us)
                touchedContent = touchToNode.get(touch);
            }
        
            if (touchedContent == null) {
                return false;
            } else {
                return touchedContent.isExclusiveForTouch(touch);
            }
        }
    }

    /**
     * Builds scroll bars for either axis; this class calls only the boolean overload.
     */
    public static interface ScrollBarFactory {
        public ScrollBar createScrollBar(boolean isHorizontal);
        public ScrollBar createScrollBar(String styleName, boolean isHorizontal);
    }
    
}
