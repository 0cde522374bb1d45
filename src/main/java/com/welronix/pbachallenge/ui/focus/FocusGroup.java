package com.welronix.pbachallenge.ui.focus;

import com.welronix.pbachallenge.ui.focus.FocusDisplayer.NavigationType;
import com.welronix.util.Rect;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * FocusGroup implements navigation among its children.  Navigating to a FocusGroup generally means
 * navigating to the most recently focused item inside of it.  It uses positions to navigate among
 * its children when it gains focus and it is customized to navigate among its siblings.
 */
public class FocusGroup extends FocusNavigationItem {
	/**
	 * Shared scratch rect; navigateAmongSiblings relies on findOverlap reading the child rect left
	 * in it.
	 */
	private static final Rect TEMP_RECT = new Rect();
	
	private String identifier;
	private HashMap<String, FocusableItem> children;
	private FocusableItem lastFocus;
	private FocusableItem defaultFocus;
	private FocusableItem currentSource;

	private boolean addingItem;
	
	public FocusGroup(String identifier) {
		super(identifier);
		
		this.identifier = identifier;
		children = new HashMap<String, FocusableItem>();
	}
	
	@Override
	public String getIdentifier() {
		return identifier;
	}

	@Override
	public FocusableItem forwardFocus(NavigationType navigationType) {
		// Called for its side effect of pruning invalid children and choosing a default before
		// either is read.
		checkValid();
		
		return lastFocus != null ? lastFocus : (defaultFocus != null ? defaultFocus : null);
	}

	/**
	 * Add a {@link FocusableItem} to this group.  If an item with the same identifier has already been added, it
	 * will be replaced by focusableItem.  If this group is already in a layer, the item is added to that layer too.
	 * The first added FocusableItem becomes the default focus.
	 * 
	 * @param focusableItem the item to add
	 */
	public void addFocusableItem(FocusableItem focusableItem) {
		// Set for the duration of the add so checkValid, if it runs during the add, does not prune
		// the group while it is in an in-between state.
		addingItem = true;
		
		FocusableItem previous = children.get(focusableItem.getIdentifier());
		// Re-adding the same instance does nothing special; a different item with the same id is
		// removed first so layer and focus references are cleared.
		if (previous != focusableItem && previous != null) {
			removeFocusableItem(previous);
		}
		children.put(focusableItem.getIdentifier(), focusableItem);
		
		if (defaultFocus == null) {
			defaultFocus = focusableItem;
		}
		
		if (layer != null) {
			focusableItem.addedToLayer(layer);
			layer.addDescendant(focusableItem);
		}
		focusableItem.setFocusGroup(this);
		
		addingItem = false;
	}

	@Override
	public FocusableItem getFocusableItem(String identifier) {
		// The group answers to its own identifier; any other identifier is looked up among direct
		// children only.
		if (!identifier.equals(this.identifier)) {
			return children.get(identifier);
		}
		
		return this;
	}


	@Override
	public boolean checkValid() {
		if (addingItem) {
			return true;
		}
		Iterator<String> identifiers;
		
		// Invalid ids are collected and removed after the loop, because removing during iteration
		// of the key set would break the iterator.
		List<String> needsRemoving = null;
		identifiers = children.keySet().iterator();
		while (identifiers.hasNext()) {
			String next = identifiers.next();
			FocusableItem item = children.get(next);
			if (!item.checkValid()) {
				if (needsRemoving == null) {
					needsRemoving = new ArrayList<String>();
				}
				needsRemoving.add(next);
				if (item == lastFocus) {
					lastFocus = null;
				}
				if (item == defaultFocus) {
					defaultFocus = null;
				}
			}
		}
		if (needsRemoving != null) {
			identifiers = needsRemoving.iterator();
			while (identifiers.hasNext()) {
				removeFocusableItem(children.get(identifiers.next()));
			}
		}
		
		// An empty group counts as invalid, so its parent can prune it in turn.
		if (children.size() == 0) {
			return false;
		}
		
		if (defaultFocus == null) {
			// pick the child closest to the top-left corner
			int bestLocation = Integer.MAX_VALUE;
			
			Iterator<FocusableItem> fiter = children.values().iterator();
			while (fiter.hasNext()) {
				FocusableItem item = fiter.next();
				item.getRect(TEMP_RECT);
				// Smallest x+y wins; on a tie the first one found is kept, which depends on
				// HashMap order.
				int location = (int) (TEMP_RECT.x + TEMP_RECT.y);
				
				if (location < bestLocation) {
					bestLocation = location;
					defaultFocus = item;
				}
			}
		}
		
		return true;
	}
	
	@Override
	public void addedToLayer(FocusLayer layer) {
		super.addedToLayer(layer);
		
		for (FocusableItem item : children.values()) {
			item.addedToLayer(layer);
		}
	}
	
	@Override
	public void removedFromLayer(FocusLayer layer) {
		for (FocusableItem item : children.values()) {
			item.removedFromLayer(layer);
			layer.removeDescendant(item);
		}
		this.layer = null;
	}
	
	/**
	 * Calling this method performs the default navigation behavior to determine whether it should
	 * move among its siblings or into this FocusGroup.
	 * @param source the source item of the navigation
	 * @param type the requested navigation direction
	 * @return whether the navigation was handled
	 */
	public boolean doDefaultNavigation(FocusableItem source, NavigationType type) {
		// currentSource is set only for this call so navigateBeforeOverrides can tell default
		// navigation from other navigation.
		currentSource = source;
		boolean toReturn = navigate(type);
		currentSource = null;
		return toReturn;
	}
	
	@Override
	protected boolean navigateBeforeOverrides(NavigationType type) {
		if (currentSource == null) {
			return false;
		}
		int x = 0, y = 0;
		
		switch (type) {
		case LEFT: x = -1; break;
		case RIGHT: x = 1; break;
		case UP: y = -1; break;
		case DOWN: y = 1; break;
		default:
		}
		
		if (x != 0 || y != 0) {
			return navigateAmongSiblings(currentSource, x, y);
		}
		
		return false;
	}
	
	/**
	 * Update the last focused item
	 * @param focusableItem the item which now has focus
	 */
	public void setLastFocused(FocusableItem focusableItem) {
		lastFocus = focusableItem;
		
		FocusGroup group = getFocusGroup();
		if (group != null) {
			// Propagates upward so each ancestor group remembers the path back to this item.
			group.setLastFocused(this);
		}
	}
	
	private boolean navigateAmongSiblings(FocusableItem source, int dx, int dy) {
		checkValid();
		
		source.getRect(TEMP_RECT);
		// Leading-axis extent of the source; overlap bounds are on the other axis.
		float sourceMin = dx != 0 ? TEMP_RECT.x : TEMP_RECT.y;
		float sourceMax = dx != 0 ? TEMP_RECT.rightEdge() : TEMP_RECT.bottomEdge();
		float overlapMin = dx == 0 ? TEMP_RECT.x : TEMP_RECT.y;
		float overlapMax = dx == 0 ? TEMP_RECT.rightEdge() : TEMP_RECT.bottomEdge();
		
		int direction = dx != 0 ? dx : dy;
		// Starts at +infinity going right or down and -infinity going left or up, so the first
		// candidate always wins.
		float currentMinimum = direction * Float.POSITIVE_INFINITY;
		float currentOverlap = Float.NEGATIVE_INFINITY;
		FocusableItem best = null;
		Iterator<FocusableItem> items = children.values().iterator();
		while (items.hasNext()) {
			FocusableItem child = items.next();
			child.getRect(TEMP_RECT);
			
			if (direction > 0) {
				float min = dx != 0 ? TEMP_RECT.x : TEMP_RECT.y;
				float overlap = findOverlap(dx != 0, overlapMin, overlapMax);
				// Nearest child whose leading edge lies past the source's; ties go to the larger
				// perpendicular overlap. The source itself fails min > sourceMin.
				if (min > sourceMin && (min < currentMinimum || (min == currentMinimum && overlap > currentOverlap))) {
					currentMinimum = min;
					currentOverlap = overlap;
					best = child;
				}
			} else {
				float max = dx != 0 ? TEMP_RECT.rightEdge() : TEMP_RECT.bottomEdge();
				float overlap = findOverlap(dx != 0, overlapMin, overlapMax);
				if (max < sourceMax && (max > currentMinimum || (max == currentMinimum && overlap > currentOverlap))) {
					currentMinimum = max;
					currentOverlap = overlap;
					best = child;
				}
			}
		}
		
		if (best != null) {
			layer.setFocus(best, NavigationType.fromXY(dx, dy));
			return true;
		}
		return false;
	}
	
	private float findOverlap(boolean overlapY, float otherItemMin, float otherItemMax) {
		float minScoreArea = overlapY ? TEMP_RECT.y : TEMP_RECT.x;
		float maxScoreArea = overlapY ? TEMP_RECT.bottomEdge() : TEMP_RECT.rightEdge();
		// Negative when the spans do not overlap; e.g. [0,10] and [20,30] give -10.
		return Math.min(maxScoreArea, otherItemMax) - Math.max(minScoreArea, otherItemMin);
	}
	
	/**
	 * If the focusableItem has been added to this group, remove it from the group.
	 * @param focusableItem the item to remove
	 */
	public void removeFocusableItem(FocusableItem focusableItem) {
		// Removal is by identifier, and only the instance actually stored is cleaned up.
		focusableItem = children.remove(focusableItem.getIdentifier());
		if (focusableItem != null) {
			if (layer != null) {
				layer.removeDescendant(focusableItem);	
			}
			if (lastFocus == focusableItem) {
				lastFocus = null;
			}
			if (defaultFocus == focusableItem) {
				defaultFocus = null;
			}
		}
	}
	
	public FocusGroup getFocusGroup(String identifier, boolean createIfNecessary) {
		if (identifier == null) {
			return null;
		}
		
		FocusGroup result = null;
		FocusableItem item = children.get(identifier);
		if (item instanceof FocusGroup) {
			result = (FocusGroup) item;
		} else if (createIfNecessary) {
			// A non-group child with the same id blocks creation unless it is invalid; in that
			// case null is returned.
			if (item != null && !item.checkValid()) {
				item = null;
			}
			if (item == null) {
				result = new FocusGroup(identifier);
				// The new group replaces the stale item through addFocusableItem.
				addFocusableItem(result);
			}
		}
		
		return result;
	}
	
	@Override
	public void getRect(Rect toFill) {
		// An explicit rect wins; otherwise the union of the children's rects is used.
		if (myRect != null) {
			super.getRect(toFill);
		} else {
			calculateRect(toFill);
		}
	}
	
	private void calculateRect(Rect toFill) {
		// With no children, toFill is left untouched.
		boolean first = true;
		Rect childRect = new Rect();
		Iterator<FocusableItem> iter = children.values().iterator();
		while (iter.hasNext()) {
			iter.next().getRect(childRect);
			if (first) {
				toFill.set(childRect);
				first = false;
			} else {
				toFill.union(childRect);
			}
		}
	}
	
	public void setDefaultFocus(FocusableItem defaultItem) {
		defaultFocus = defaultItem;
	}
}
