/*
 * Draws a scroll bar for a scroll view as a single stretchable thumb image, sized by how much of
 * the content is visible and squeezed when the view is scrolled past either end. setupScrollBar
 * builds the thumb and its flash and fade-out actions, either from a style dictionary or from a
 * saved-state loader. scrollSizeChanged places the bar along the view's right or bottom edge and
 * then calls scroll to size and place the thumb. flash and beginScrollInteraction show the thumb,
 * and endScrollInteraction or the end of a flash schedules a fade-out after fadeOutThumbDelay.
 */
package com.welronix.ui.control;

import com.welronix.system.layout.Layout;
import com.welronix.system.saving.StateSaverException;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;
import com.welronix.ui.Director;
import com.welronix.ui.action.Action;
import com.welronix.ui.action.CallFunctionAction;
import com.welronix.ui.action.CommonAction;
import com.welronix.ui.action.FadeAction;
import com.welronix.ui.action.SequenceAction;
import com.welronix.ui.action.WaitAction;
import com.welronix.ui.view.ImageView;
import com.welronix.util.Dictionary;
import com.welronix.util.Insets;

public class BasicScrollBar extends ScrollBar
{
	/**
	 * Lets a ScrollView create this bar; the style-name variant passes its name through, and a
	 * null or empty name falls back to "ui.ScrollBar".
	 */
	public static final ScrollView.ScrollBarFactory FACTORY = new ScrollView.ScrollBarFactory()
    {
        public ScrollBar createScrollBar(boolean horizontal)
        {
            return new BasicScrollBar(horizontal);
        }

        public ScrollBar createScrollBar(String styleName, boolean horizontal)
        {
            return new BasicScrollBar(styleName, horizontal);
        }
    };

    protected Action flashAction;
    protected float maximumThumbSize = Float.POSITIVE_INFINITY;
    protected ImageView thumbImage;
    /**
     * The squished minimum applies only while overscrolled; the nominal minimum applies inside the
     * normal scroll range.
     */
    protected float minimumSquishedSize, minimumNominalSize;
    protected Action fadeOutThumbAction;
    /**
     * Starts at 1, but setupScrollBar replaces it with the style value, which defaults to 0.25 and
     * is clamped to at least 0.
     */
    protected float fadeOutThumbDelay = 1f;
    protected Insets thumbInsets;
    
    /**
     * Does not build the thumb; initWithStateLoader does that through setupScrollBar.
     */
    protected BasicScrollBar(PLStateLoader stateLoader) {
        super(stateLoader);
    }
    
	public BasicScrollBar(String styleName, boolean horizontal)
	{
		super(horizontal);

        // If they pass in the empty string or null, use the default style "ui.ScrollBar".
        if (styleName == null || styleName.length() == 0)
            styleName = "ui.ScrollBar";

        // The style is the named child of the layout defaults, merged into one dictionary.
        Dictionary layoutDict = Layout.getDefaultProperties();
        Dictionary mergedStyle = layoutDict.getMergedChildDictionary(styleName, null);

        setupScrollBar(mergedStyle);
	}

	public BasicScrollBar()
	{
		this(null, false);
	}

	public BasicScrollBar(boolean horizontal)
	{
		this(null, horizontal);
	}

    public void initWithStateLoader(PLStateLoader loader) throws StateSaverException {
        super.initWithStateLoader(loader);
        setupScrollBar(loader);
    }

    public void saveState(PLStateSaver saver) throws StateSaverException {
        super.saveState(saver);
        // These keys match the ones setupScrollBar reads back when it is given a loader.
        saver.putSavable("thumb", thumbImage);
        saver.putFloat("minimumSquishedSize", minimumSquishedSize);
        saver.putFloat("minimumNominalSize", minimumNominalSize);
        saver.putFloat("maximumThumbSize", maximumThumbSize);
        saver.putInsets("thumbInsets", thumbInsets);
        saver.putFloat("fadeOutThumbDelay", fadeOutThumbDelay);
    }

    /**
     * The thumb is saved under its own "thumb" key and re-added during setup, so saving it again
     * as a child would duplicate it.
     */
    protected boolean shouldSaveChildren() {
        return false;
    }

    protected void setupScrollBar(Dictionary mergedStyle) {
    	setInteractionEnabled(false);
    	
    	   // Removes an earlier thumb so that running setup again does not leave a second thumb in
    	   // the view.
    	   if (thumbImage != null)
           {
    	       thumbImage.removeFromParent();
           }
    	// If we're loading from a saved state, the thumb comes from the loader. Otherwise, we need to generate it now.
    	if (mergedStyle instanceof PLStateLoader) {
            thumbImage = (ImageView)((PLStateLoader)mergedStyle).getSavable("thumb");
        } else {
        	
        	Object imageDict;
        	if (isHorizontal()){
        		imageDict = mergedStyle.getObject("horizontalThumb");
        	}else{
        		imageDict = mergedStyle.getObject("verticalThumb");
        	}
        	
        	// An axis-specific thumb entry takes priority, and the plain "thumb" entry is the
        	// fallback.
        	if(imageDict == null){
        		imageDict = mergedStyle.get("thumb");
        	}
        	
            if (imageDict instanceof Dictionary)
            {
                thumbImage = new ImageView((Dictionary) imageDict);
            }
            else
            {
                // Note that this error message is shown even if they tried to specify a view instead of a dictionary; if they do that, this error message is technically correct.
                throw new RuntimeException("Couldn't load the basic scrollbar, because there was no thumb image defined.");
            }
        }
    	
        // The thumb is resized to computed lengths by scroll, so a cropped image is switched to
        // stretching.
        if(thumbImage.getDrawMode() == ImageView.DrawMode.CROP){
        	thumbImage.setDrawMode(ImageView.DrawMode.STRETCH);
        }
        
        thumbImage.setSize(this.thumbImage.getImage().getSize());
        addSubview(thumbImage);
        Insets thumbMargins = thumbImage.getEdgeInsets(null);
        float imageSize = isHorizontal() ? thumbMargins.left + thumbMargins.right : thumbMargins.top
                + thumbMargins.bottom;

        // With thumb edge insets of 4 and 4 along the axis, the default squished minimum is
        // (int)(8 + 1.5) = 9 and the nominal minimum is 18; each clamp keeps squished ≤ nominal ≤
        // maximum.
        minimumSquishedSize = Math.max(1, mergedStyle.getFloat("minimumSquishedSize", (int) (imageSize + 1.5f)));
        minimumNominalSize = Math.max(minimumSquishedSize, mergedStyle.getFloat("minimumNominalSize", minimumSquishedSize * 2f));
        maximumThumbSize = Math.max(minimumNominalSize, mergedStyle.getFloat("maximumThumbSize", Integer.MAX_VALUE));

        float inset = 3 * Director.getScreenMultiplier();
        thumbInsets = mergedStyle.getInsets("thumbInsets", inset, inset, inset, inset);
        fadeOutThumbDelay = Math.max(0f, mergedStyle.getFloat("fadeOutThumbDelay", 0.25f));

        // The fade-out goes to zero opacity over 0.5 and then hides the thumb; the flash shows the
        // thumb, fades it in, and then schedules that fade-out.
        fadeOutThumbAction = new SequenceAction(new FadeAction(thumbImage, 0.5f, 0f),
                new CommonAction.ChangeVisibilityAction(thumbImage, false));
        flashAction = new SequenceAction(new CommonAction.ChangeVisibilityAction(thumbImage, true), new FadeAction(thumbImage, 0.5f,
                0f, 1f), new CallFunctionAction(this, "scheduleFadeOutAfterDelay"));
    }

    private void scheduleFadeOutAfterDelay()
    {
		// When the wait ends, the runnable clears every thumb action, including this sequence,
		// before it starts the rewound fade-out; beginScrollInteraction clearing actions cancels a
		// pending fade.
		thumbImage.addAction(new SequenceAction(new WaitAction(fadeOutThumbDelay), new CallFunctionAction(new Runnable()
        {
            public void run()
            {
                fadeOutThumbAction.rewind();
                thumbImage.removeAllActions();
                thumbImage.addAction(fadeOutThumbAction);
            }
        })));
    }

	public void flash()
	{
		// A scroll range of one pixel or less means there is nothing to scroll, so the thumb is
		// not flashed.
		if(getScrollSize() > 1){
			thumbImage.removeAllActions();
			flashAction.rewind();
			thumbImage.addAction(flashAction);
		}
    }

	public void beginScrollInteraction()
    {
		if(getScrollSize() > 1){
	        thumbImage.setVisible(true);
	        thumbImage.setOpacity(1f);
	        thumbImage.removeAllActions();
		}
    }

	public void endScrollInteraction()
	{
	    scheduleFadeOutAfterDelay();
	}

	public void scroll(float scrollOffset)
	{
		
		float thumbSize;
		float thumbStart;
		float thumbX, thumbY;
		
		
		float scrollSize = getScrollSize();
		// scrollOffset is measured in pages, and multiplying it by the page size gives pixels.
		float scrollPosition = scrollOffset * (isHorizontal() ? scrollView.getPageWidth() : scrollView
				.getPageHeight());
		
		if(scrollSize > 1){
			float thumbStretchingSize = getScrollTrackSize();
			float areaSize = horizontal ? scrollView.getWidth() : scrollView.getHeight();
			// Visible length over total content length, times the track. Vertical example: view
			// 400, pageCountY 3 and insets 3 give scrollSize 800, track 394 and thumb
			// (int)(400/1200·394) = 131.
			thumbSize = areaSize / (scrollSize + areaSize) * thumbStretchingSize;
			thumbSize = (int) thumbSize;
			if (thumbSize < minimumNominalSize)
				thumbSize = minimumNominalSize;
			if (thumbSize > maximumThumbSize)
				thumbSize = maximumThumbSize;
			if (thumbSize > thumbStretchingSize)
				thumbSize = thumbStretchingSize;
	
			// Overscroll before the start shortens the thumb by the overshoot. An offset of -0.25
			// gives -100, so the thumb is 31 and is then clamped to the squished minimum.
			if (scrollPosition < 0)
			{
				// Over scrolling on the left side
				thumbSize = thumbSize + scrollPosition;
				if (thumbSize < minimumSquishedSize)
					thumbSize = minimumSquishedSize;
				thumbStart = horizontal ? thumbInsets.left : thumbInsets.top;
			}
			else if (scrollPosition > scrollSize)
			{
				// Over scrolling on the right side
				thumbSize = thumbSize - (scrollPosition - scrollSize);
				thumbSize = (int) (thumbSize + 0.5f);
				if (thumbSize < minimumSquishedSize)
					thumbSize = minimumSquishedSize;
				if (horizontal)
					thumbStart = areaSize - thumbInsets.right - thumbSize;
				else
					thumbStart = areaSize - thumbInsets.bottom - thumbSize;
			}
			else
			{
				// Continuing the example, an offset of 1 gives position 400 and travel 263, so the
				// start is (int)(131.5 + 3 + 0.5) = 135.
				float thumbTravelSize = thumbStretchingSize - thumbSize;
				thumbStart = thumbTravelSize * scrollPosition / (scrollSize);
				if (horizontal)
					thumbStart = (int) (thumbStart + thumbInsets.left + 0.5f);
				else
					thumbStart = (int) (thumbStart + thumbInsets.top + 0.5f);
			}
			// After this block, thumbSize holds the width and thumbStart is reused to hold the
			// height passed to setRect.
			if (horizontal)
			{
				// The thumbStart we found above is the x position and thumbSize
				// is the width; the height is the thumb image's height.
				thumbX = thumbStart;
				thumbY = getHeight() - thumbImage.getHeight() - thumbInsets.bottom;
				thumbStart = this.thumbImage.getHeight();
			}
			else
			{
				// thumbStart is the y position; the width is the thumb image's
				// width and thumbSize is the height.
				thumbX = getWidth() - thumbImage.getWidth() - thumbInsets.right;
				thumbY = thumbStart;
				thumbStart = thumbSize;
				thumbSize = thumbImage.getWidth();
			}
			thumbImage.setRect(thumbX, thumbY, thumbSize, thumbStart);
		}
		else
		{
			// With nothing to scroll, the thumb is hidden and keeps its previous rect.
			thumbImage.setVisible(false);
		}
	}
	
	public void scrollSizeChanged() {
        if (isHorizontal())
        {
            // The bar spans the full width at the bottom. Its thickness is the image height plus
            // the top and bottom insets, so 6 + 3 + 3 = 12 is placed at the view height minus 12.
            float scrollBarWidth = scrollView.getWidth();
            float scrollBarHeight = thumbImage.getImage().getHeight() + thumbInsets.top + thumbInsets.bottom;
            setPositionAndSize(0, scrollView.getHeight() - scrollBarHeight, scrollBarWidth, scrollBarHeight);
            scroll(scrollView.getCurrentPageIndexX());
        }
        else
        {
            // The vertical bar hugs the right edge and spans the full height.
            float scrollBarWidth = thumbImage.getImage().getWidth() + thumbInsets.left + thumbInsets.right;
            float scrollBarHeight = scrollView.getHeight();
            setPositionAndSize(scrollView.getWidth() - scrollBarWidth, 0, scrollBarWidth, scrollBarHeight);
            scroll(scrollView.getCurrentPageIndexY());
        }
	}

    private float getScrollSize() {
        // The range is the number of pages beyond the first times the page size, so a single page
        // yields 0.
        return horizontal ? (scrollView.getPageCountX() - 1) * scrollView.getPageWidth() 
	        	   		   : (scrollView.getPageCountY() - 1) * scrollView.getPageHeight();
	}
	
	/**
	 * The thumb travels along the view's length minus the insets at both ends.
	 */
	protected float getScrollTrackSize(){
		return horizontal ? scrollView.getWidth() - thumbInsets.left - thumbInsets.right
				   		  : scrollView.getHeight() - thumbInsets.top - thumbInsets.bottom;
	}

}
