/*
 * Contract that FocusLayer and focus groups rely on: identity, validity, geometry, focus state,
 * navigation and forwarding, plus the hooks for attaching to a layer and a group.
 */
package com.welronix.pbachallenge.ui.focus;

import com.welronix.pbachallenge.ui.focus.FocusDisplayer.NavigationType;
import com.welronix.util.Rect;

public interface FocusableItem {
	public enum Style {
		INVISIBLE,
		EMPTY,
		FILLED_IN,
	}

	/**
	 * Returns the item to pass focus on to, or null or itself to keep it.
	 */
	public FocusableItem forwardFocus(NavigationType navigation);
	public void removedFromLayer(FocusLayer layer);
	public FocusableItem getFocusableItem(String identifierOfChild);
	public boolean checkValid();
	public void setFocused(boolean nowFocused);
	public void getRect(Rect outRect);
	public Style getFocusStyle();
	public boolean navigate(NavigationType navigation);
	public boolean setNavigationButtonPressed(NavigationType navigation, boolean down);
	public String getIdentifier();
	public void remove();
	public void addedToLayer(FocusLayer layer);
	public void setFocusGroup(FocusGroup focusGroup);
}
