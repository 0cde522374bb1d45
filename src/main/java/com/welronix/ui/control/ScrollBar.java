package com.welronix.ui.control;

import com.welronix.system.saving.StateSaverException;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;
import com.welronix.ui.View;

/**
 * A ScrollBar is the element that denotes "where" you are in a ScrollView.
 */
public abstract class ScrollBar extends View {
	protected final boolean horizontal;
	/**
	 * Set by the owning ScrollView; null until setScrollView is called.
	 */
	protected ScrollView scrollView;

	/**
	 * Constructs a ScrollBar with a vertical orientation.
	 */
	protected ScrollBar() {
		this(false);
	}

	/**
	 * 
	 * @param horizontal
	 *            true for a horizontal arrangement, false for vertical.
	 */
	protected ScrollBar(boolean horizontal) {
		this.horizontal = horizontal;
	}

	/**
	 * Called by a PLStateLoader when creating a View from a property list.
	 * 
	 * @param loader
	 *            The PLStateLoader loading this ScrollBar.
	 */
	protected ScrollBar(PLStateLoader loader) {
		super(loader);
		// Orientation is final, so it has to be read in the constructor rather than in
		// initWithStateLoader.
		horizontal = loader.getBoolean("horizontal");
	}

	@Override
	public void initWithStateLoader(PLStateLoader loader) throws StateSaverException {
		super.initWithStateLoader(loader);
	}

	@Override
	public void saveState(PLStateSaver stateSaver) throws StateSaverException {
		super.saveState(stateSaver);
		stateSaver.put("horizontal", Boolean.valueOf(horizontal));
	}

	/**
	 * Gets whether the ScrollBar is horizontal.
	 * 
	 * @return <code>true</code> if the scroll bar is horizontal; <code>false</code> otherwise.
	 */
	public boolean isHorizontal() {
		return horizontal;
	}

	/**
	 * Flashes the scroll bar. Subclasses can override this to change how the scroll bar is made visible.
	 */
	public void flash() {
	}

	/**
	 * Informs the scroll bar that the user is changing its value via touch.
	 * 
	 */
	public void beginScrollInteraction() {
	}

	/**
	 * Informs the scroll bar that the user has stopped scrolling via touch.
	 */
	public void endScrollInteraction() {
	}

	/**
	 * Tells the scroll bar to set its value.
	 * 
	 * @param value
	 *            The value of the scroll bar.
	 */
	public void scroll(float value) {
	}

	/**
	 * Indicates that the size of the content has changed.
	 */
	public void scrollSizeChanged() {
	}

	/**
	 * Attaching a scroll view triggers scrollSizeChanged so the bar can size itself to the new
	 * content right away.
	 */
	protected void setScrollView(ScrollView scrollView) {
		this.scrollView = scrollView;
		scrollSizeChanged();
	}

	public ScrollView getScrollView() {
		return scrollView;
	}
}
