/*
 * A focusable item tied to one View. Its rect is the explicit rect if set, otherwise the view's
 * bounding box, converted from the superview's space to window space. Validity is decided by the
 * layer's isViewValid. On gaining focus it walks up the superviews and scrolls every enclosing
 * ScrollView, so the leaf lies inside the visible area minus the screen-edge insets.
 */
package com.welronix.pbachallenge.ui.focus;

import com.welronix.ui.Director;
import com.welronix.ui.View;
import com.welronix.ui.control.ScrollView;
import com.welronix.util.Insets;
import com.welronix.util.Rect;

public class FocusLeaf extends FocusNavigationItem {

	/**
	 * Shared by every FocusLeaf; gainedFocus overwrites them for each scroll view it visits.
	 */
	private static final Rect TEMP_RECT = new Rect();
	private static final Insets TEMP_INSETS = new Insets();

	private View view;

	public FocusLeaf(String identifier) {
		super(identifier);
	}

	public void setView(View view) {
		this.view = view;
	}

	public View getView() {
		return view;
	}

	@Override
	public void getRect(Rect outRect) {
		if (myRect != null) {
			outRect.set(myRect);
		} else {
			view.getBoundingBox(outRect);
		}
		View.convertRect(outRect, view.getSuperview(), view.getWindow(), outRect);
	}

	@Override
	public void removedFromLayer(FocusLayer layer) {

	}

	@Override
	public boolean checkValid() {
		// A leaf with no view or no layer counts as valid.
		return view == null || layer == null || layer.isViewValid(view);
	}

	@Override
	protected void gainedFocus() {
		// The view must be set before focus arrives, since the walk starts from it.
		View superView = view;
		while ((superView = superView.getSuperview()) != null) {
			if (superView instanceof ScrollView) {
				ScrollView scrollView = (ScrollView) superView;
				scrollView.getRect(TEMP_RECT);
				View.convertRect(TEMP_RECT, scrollView.getSuperview(), scrollView.getWindow(), TEMP_RECT);
				getInsetsForScrollViewRect(TEMP_RECT, TEMP_INSETS);

				getRect(TEMP_RECT);
				View.convertRect(TEMP_RECT, view.getWindow(), scrollView.getContentView(), TEMP_RECT);

				// Viewport height 400, no insets, leaf y=500 and height 100: minY=600-400=200 and
				// maxY=500, so an offset of 0 is raised to 200, which is page 2 at a page height
				// of 100.
				float minY = Math.max(TEMP_RECT.y + TEMP_RECT.height - (scrollView.getHeight() - TEMP_INSETS.bottom), 0);
				float maxY = TEMP_RECT.y - TEMP_INSETS.top;
				float minX = Math.max(TEMP_RECT.x + TEMP_RECT.width - (scrollView.getWidth() - TEMP_INSETS.right), 0);
				float maxX = TEMP_RECT.x - TEMP_INSETS.left;

				float pageWidth = scrollView.getPageWidth();
				float pageHeight = scrollView.getPageHeight();
				float currentX = pageWidth * scrollView.getCurrentPageX();
				float currentY = pageHeight * scrollView.getCurrentPageY();

				if (currentX > maxX) {
					currentX = maxX;

				} else if (currentX < minX) {
					currentX = minX;
				}

				if (currentY > maxY) {
					currentY = maxY;
				} else if (currentY < minY) {
					currentY = minY;
				}

				// The clamped offset is rounded to whole pages, so the leaf may still end up
				// partly hidden.
				scrollView.scrollToPage(Math.round(currentX / pageWidth), Math.round(currentY / pageHeight), true);
			}
		}
	}

	protected void getInsetsForScrollViewRect(Rect container, Insets outInsets) {
		// Each inset is how far the container reaches past the 6%-94% screen band; with a screen
		// height of 1000 and container y=20, top=60-20=40.
		outInsets.top = Math.max(0, Director.screenSize.height * .06f - container.y);
		outInsets.bottom = Math.max(0, (container.y + container.height) - (Director.screenSize.height * .94f));
		outInsets.left = Math.max(0, Director.screenSize.width * .06f - container.x);
		outInsets.right = Math.max(0, (container.x + container.width) - (Director.screenSize.width * .94f));
	}

}
