/*
 * A container that centres one paging ScrollView horizontally and fades the carousel items around
 * the current page. Each ScrollViewDidScrollNotification from that scroll view, and each
 * updateScrollViewContent call, runs scrollViewDidScroll. It hides items outside the container's
 * visible rect, and for the visible ones it sets opacity, buffering, interaction and fade points
 * from how far each item's tag lies from the current page. Every content subview is cast to
 * CarouselItem, so each one must be of that class.
 */
package com.welronix.pbachallenge.ui;

import com.welronix.ui.View;
import com.welronix.ui.control.ScrollView;
import com.welronix.util.IterableList;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;
import com.welronix.util.Rect;

public class CarouselScrollView extends View {
    /**
     * Items within 0.2 pages of the current page are fully opaque and interactive, items beyond
     * 0.8 sit at FADED_OPACITY, and opacity falls linearly in between.
     */
    private static final float FULL_OPACITY_PAGE_DEVIATION = 0.2f;
    private static final float LOW_OPACITY_PAGE_DEVIATION = 0.8f;
    private static final float FADED_OPACITY = 0.33333f;

    /**
     * Static scratch rects shared by every instance and filled in place by scrollViewDidScroll.
     */
    private static final Rect tempRect = new Rect();
    private static final Rect tempOutRect = new Rect();
    private ScrollView scrollView = new ScrollView();

    public CarouselScrollView() {
    }

    @Override
    public void setPositionAndSize(float newX, float newY, float newWidth,
            float newHeight) {
        super.setPositionAndSize(newX, newY, newWidth, newHeight);
        positionScrollView();
    }
    
    private void positionScrollView() {
        if (scrollView != null) {
            // Half the spare width on each side centres the scroll view; a 1024-wide container
            // around a 600-wide scroll view gives 212.
            int menuMargin = (int)((getWidth() - scrollView.getWidth()) * 0.5f);
            scrollView.setPosition(menuMargin, 0);
            // Pads the touch area by the side margins and the leftover height, so touches outside
            // the scroll view's own frame still reach it.
            scrollView.setTouchAreaPadding(0, menuMargin, getHeight() - scrollView.getHeight(), menuMargin);
        }
    }
    
    public ScrollView getScrollView() {
        return scrollView;
    }
    
    /**
     * Stops observing the old scroll view before the swap, so notifications come only from the new
     * one.
     */
    public void setScrollView(ScrollView onlyScrollView) {
        if (scrollView != null) {
            NotificationCenter.getDefaultCenter().removeObserver(this, "ScrollViewDidScrollNotification", scrollView);
        }
        
        removeAllSubviews();
        scrollView = onlyScrollView;
        
        NotificationCenter.getDefaultCenter().addObserver(this, "scrollViewDidScroll", "ScrollViewDidScrollNotification", scrollView);
        
        // Sizes the scroll view from the first content item: one item wide, and tall enough to
        // reach that item's bottom edge.
        View singleItem = scrollView.getContentView().getSubviewAtIndex(0);
        float menuHeight = singleItem.getHeight() + singleItem.getY();
        float menuWidth = singleItem.getWidth();
        scrollView.setSize(menuWidth, menuHeight);
        positionScrollView();
        addSubview(scrollView);
        // Applies visibility and fade state straight away instead of waiting for the first scroll.
        scrollViewDidScroll(null);
    }
    
    public void updateScrollViewContent() {
        scrollViewDidScroll(null);
    }
    
    
    /**
     * Found through the name "scrollViewDidScroll" given to addObserver, so renaming it stops the
     * scroll updates; note is null for direct calls.
     */
    private void scrollViewDidScroll(Notification note) {
        Rect visibleRect = getBoundingBox(tempRect);
        View parent = getSuperview();
        // Without a superview there is nothing to measure the visible rect against, so nothing is
        // updated.
        if(parent == null)
            return;
        
        if(scrollView != null && scrollView.isDescendantOf(parent))
        {
            // Converts the container's bounds into content-view coordinates so they can be tested
            // against the item frames directly.
            visibleRect = View.convertRect(visibleRect, parent, scrollView.getContentView(), visibleRect);
            float pageWidth = scrollView.getPageWidth();
            // The fade zones reach a quarter page in from each visible edge, ending at
            // fullOpacityEnd on the left and starting at fullOpacityStart on the right.
            float fullOpacityEnd = visibleRect.x + 0.25f * pageWidth;
            float fullOpacityStart = visibleRect.rightEdge() - 0.25f * pageWidth;
            IterableList<View> visibleSubviews = scrollView.getContentView().getSubviews();
            // Paired with the finishIteration call after the loop.
            IterableList.FastIterator<View> i = visibleSubviews.safeEnumerate();
            float currentX = scrollView.getCurrentPageX();
            for (View item : i.get()) {
                CarouselItem subview = (CarouselItem)item;
                Rect subviewFrame = item.getBoundingBox(tempOutRect);
                boolean subviewIntersects = visibleRect.doesIntersect(subviewFrame);
                item.setVisible(subviewIntersects);
                if (subviewIntersects) {
                    // With tag 2 and current page 2.5 the difference is 0.5, which lands in the
                    // middle band below.
                    float pageDifference = Math.abs(item.tag - currentX);
                    if (pageDifference < FULL_OPACITY_PAGE_DEVIATION) {
                        item.setOpacity(1);
                        subview.setBufferingEnabled(false);
                        subview.setFadePoints(-1, 0);
                        subview.setInteractionEnabled(true);
                    } else if (pageDifference > LOW_OPACITY_PAGE_DEVIATION) {
                        subview.setBufferingEnabled(true);
                        subview.setInteractionEnabled(false);
                        item.setOpacity(FADED_OPACITY);
                        
                        float subviewX = subviewFrame.x;
                        float subviewRight = subviewFrame.x + subviewFrame.width;
                        // An item overlapping the left zone fades from 0 at the visible left edge
                        // to 1 a quarter page in, in its own x; visible x 0, page width 600 and
                        // item x -100 give (100, 250).
                        if (subviewX < fullOpacityEnd) {
                            subview.setFadePoints(visibleRect.x - subviewX, fullOpacityEnd - subviewX);
                        } else if (subviewRight > fullOpacityStart) {
                            subview.setFadePoints(visibleRect.x + visibleRect.width - subviewX, fullOpacityStart - subviewX);
                        } else {
                            // (-1, 0) makes CarouselItem draw one flat quad at full alpha.
                            subview.setFadePoints(-1, 0);
                        }
                    } else {
                        subview.setBufferingEnabled(true);
                        subview.setInteractionEnabled(false);
                        
                        // Goes linearly from 1 at 0.2 pages to FADED_OPACITY at 0.8; a difference
                        // of 0.5 gives 1 - 0.3 × 0.66667 / 0.6 ≈ 0.667.
                        float computed = 1 - (pageDifference - FULL_OPACITY_PAGE_DEVIATION) * (1 - FADED_OPACITY) / (LOW_OPACITY_PAGE_DEVIATION - FULL_OPACITY_PAGE_DEVIATION);
                        item.setOpacity(computed);
                        
                        float subviewX = subviewFrame.x;
                        float subviewRight = subviewFrame.x + subviewFrame.width;
                        if (subviewX < fullOpacityEnd) {
                            subview.setFadePoints(visibleRect.x - subviewX, fullOpacityEnd - subviewX);
                        } else if (subviewRight > fullOpacityStart) {
                            subview.setFadePoints(visibleRect.x + visibleRect.width - subviewX, fullOpacityStart - subviewX);
                        } else {
                            subview.setFadePoints(-1, 0);
                        }
                    }
                } else {
                    subview.setBufferingEnabled(false);
                }
            }
            i.finishIteration();
        }
    }

}
