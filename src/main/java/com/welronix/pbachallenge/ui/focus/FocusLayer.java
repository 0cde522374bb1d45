/*
 * Keeps one stack level's focusable items, indexed by identifier, and decides which of them holds
 * focus. Items added with addFocusItem are top-level and also enter allItems, while descendants
 * registered through addDescendant enter allItems only. setFocus follows forwardFocus chains to a
 * final item, then informs the manager's displayer and toggles setFocused, but only while
 * setCurrent has made the layer active. Stale items are purged lazily through checkValid, and
 * removals requested during a purge are queued in invalidItems instead of touching the maps.
 * isViewValid counts a view as valid if it has a window or sits under a registered root view.
 */
package com.welronix.pbachallenge.ui.focus;

import com.welronix.pbachallenge.ui.focus.FocusDisplayer.NavigationType;
import com.welronix.system.crashreport.Asserts;
import com.welronix.ui.View;
import com.welronix.util.Rect;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

public class FocusLayer {

	/**
	 * Items added through addFocusItem, keyed by identifier; navigate scans these when it must
	 * pick a new default.
	 */
	private HashMap<String, FocusableItem> topLevelItems = new HashMap<String, FocusableItem>();
	/**
	 * Every registered item, descendants included; getFocusItem looks identifiers up here first.
	 */
	private HashMap<String, FocusableItem> allItems = new HashMap<String, FocusableItem>();
	private FocusableItem defaultItem;
	private FocusManager manager;
	private boolean active;
	/**
	 * While checkingInvalid is true, removals are only queued here, so checkItemsValid can finish
	 * its scan before either map changes.
	 */
	private Collection<String> invalidItems = new ArrayList<String>();
	private boolean checkingInvalid;
	/**
	 * May be set while the layer is inactive; it is only shown once setCurrent activates the
	 * layer.
	 */
	private FocusableItem currentItem;

	public FocusLayer(FocusManager manager) {
		this.manager=manager;
	}
	
	public FocusManager getManager() {
		return manager;
	}
	
	public void addFocusItem(FocusableItem item) {		
		// The item learns its layer before it is registered; the first item ever added also
		// becomes the default.
		item.addedToLayer(this);
		
		addToAllItems(item);		
		topLevelItems.put(item.getIdentifier(), item);
		
		if (defaultItem==null) {
			defaultItem=item;
		}
		
	}
	
	/**
	 * A missing or invalid top-level entry is replaced by a new FocusGroup registered through
	 * addFocusItem; a valid entry that is not a group yields null.
	 */
	public FocusGroup getFocusGroup(String identifier, boolean createIfNeeded) {
		if (identifier==null) {
			return null;
		}
		
		FocusableItem item = topLevelItems.get(identifier);
		if (item instanceof FocusGroup) {
			return (FocusGroup)item;
		}
		
		if (item!=null && !item.checkValid()) {
			item=null;
		}
		
		if (item==null) {
			FocusGroup group = new FocusGroup(identifier);
			addFocusItem(group);
			return group;
		}
		
		return null;
	}
	
	public FocusGroup getFocusGroupAtKeyPath(String keyPath, boolean createIfNeeded) {
		if (keyPath==null) {
			return null;
		}
		
		return getFocusGroupAtKeyPath(null, keyPath, createIfNeeded);
	}
	
	/**
	 * Splits at the first dot, so "menu.list.row" resolves "menu" at top level, then "list" inside
	 * that group, then "row"; a null at any step ends with null.
	 */
	private FocusGroup getFocusGroupAtKeyPath(FocusGroup parent, String remainingKeyPath, boolean createIfNeeded) {
		int dotIndex = remainingKeyPath.indexOf('.');
		if (dotIndex==-1) {
			return getFocusGroup(parent, remainingKeyPath, createIfNeeded);
		}
		
		FocusGroup group = getFocusGroup(parent, remainingKeyPath.substring(0,dotIndex), createIfNeeded);
		if (group==null) {
			return null;
		}
		
		return getFocusGroupAtKeyPath(group, remainingKeyPath.substring(dotIndex+1), createIfNeeded);
	}
	
	private FocusGroup getFocusGroup(FocusGroup parent, String key, boolean createIfNeeded) {
		// A null parent means the top level of this layer; otherwise the lookup is delegated to
		// the parent group.
		if (parent==null) {
			return getFocusGroup(key, createIfNeeded);
		}
		
		return parent.getFocusGroup(key, createIfNeeded);
	}
	
	public void setFocus(String identifier, NavigationType navigationType) {
		setFocus(getFocusItem(identifier), navigationType, true);
	}
	
	public void setFocus(FocusableItem item, NavigationType navigationType) {
		setFocus(item, navigationType, true);
	}

	/**
	 * The do-while follows forwardFocus until it returns null or the item itself; a group
	 * forwarding to a leaf that returns null ends with the leaf focused. The old item is unfocused
	 * only if it differs, so focusing the same item again does not switch it off. While inactive,
	 * only currentItem is recorded.
	 */
	public void setFocus(FocusableItem item, NavigationType navigationType, boolean animated) {
		FocusDisplayer displayer = manager.getDisplayer();
		
		FocusableItem lastFocus = currentItem;
		
		if (item!=null) {
			FocusableItem newFocus=item;
			do {
				item=newFocus;
				newFocus=item.forwardFocus(navigationType);
			}
			while (newFocus!=null && newFocus!=item);
			
			currentItem=item;
			
			if (active) {
				if (item!=lastFocus && lastFocus !=null) {
					lastFocus.setFocused(false);
				}
				
				displayer.setFocus(item, animated);
				item.setFocused(true);
			}
		}
		else {
			// Clearing focus unfocuses the previous item even when the layer is inactive; the
			// displayer is told only when active.
			currentItem=null;
			if (lastFocus != null) {
				lastFocus.setFocused(false);
			}
			
			if (active) {
				displayer.setFocus(null, animated);
			}
		}
	}
	
	public FocusableItem getFocus() {
		return currentItem;
	}
	
	public void setNavigationButtonPressed(NavigationType navigation, boolean down) {
		if (currentItem!=null) {
			currentItem.setNavigationButtonPressed(navigation, down);
		}
	}
	
	public boolean navigate(NavigationType navigation) {
		
		boolean handled;
		// With nothing focused, any navigation except CANCEL focuses the default. A stale default
		// triggers a purge, then the top-level item with the smallest x+y wins: items at (10,50)
		// and (40,0) score 60 and 40, so the second is chosen.
		if (currentItem==null && navigation!=NavigationType.CANCEL && defaultItem!=null) {
			if (!defaultItem.checkValid()) {
				checkItemsValid();
				Rect rect = new Rect();
				int bestLocation=Integer.MAX_VALUE;
				for (FocusableItem item:topLevelItems.values()) {
					item.getRect(rect);
					int location = (int)(rect.x+rect.y);
					if (location<bestLocation) {
						bestLocation=location;
						defaultItem=item;
					}
				}
			}
			setFocus(defaultItem, navigation);
			handled=true;
		}
		else if (currentItem!=null) {
			// Otherwise the focused item handles the navigation itself and reports whether it did.
			handled=currentItem.navigate(navigation);
		}
		else {
			handled=false;
		}
		
		return handled;
	}
	
	public FocusableItem getFocusItem(String identifier) {
		// An invalid hit triggers a purge and yields null; a dotted identifier that is not
		// registered directly is resolved as a group key path without creating groups.
		FocusableItem item = allItems.get(identifier);
		if (item!=null && !item.checkValid()) {
			item=null;
			checkItemsValid();
		}
		else if (item==null && identifier!=null && identifier.contains(".")) {
			item= getFocusGroupAtKeyPath(identifier, false);
			if (item!= null && !item.checkValid()) {
				item=null;
			}
		}
		return item;
	}
	
	public void removeFocusItem(FocusableItem item) {
		if (item!=null) {
			// During a purge the identifier is only queued; the focus reference is dropped without
			// calling setFocused(false).
			if (checkingInvalid) {
				invalidItems.add(item.getIdentifier());
			}
			else {
				topLevelItems.remove(item.getIdentifier());
				allItems.remove(item.getIdentifier());
			}
			if (currentItem==item) {
				currentItem=null;
			}
		}
	}
	
	/**
	 * Two passes: invalid top-level keys are collected first, then removed, so the key set is
	 * never changed while it is iterated. Identifiers queued by removeFocusItem or
	 * removeDescendant during the scan are removed in the same pass.
	 */
	private void checkItemsValid() {
		checkingInvalid=true;
		
		Iterator<String> keys = topLevelItems.keySet().iterator();
		while (keys.hasNext()) {
			String key = keys.next();
			FocusableItem item = topLevelItems.get(key);
			if (!item.checkValid()) {
				invalidItems.add(key);
			}
		}
		
		if (invalidItems.size()>0) {
			keys = invalidItems.iterator();
			while (keys.hasNext()) {
				String key = keys.next();
				topLevelItems.remove(key);
				allItems.remove(key);
			}
			invalidItems.clear();
		}
		
		checkingInvalid=false;
	}
	
	/* package */ void addDescendant(FocusableItem descendant) {
		addToAllItems(descendant);
	}
	
	private void addToAllItems(FocusableItem descendant) {
		String identifier = descendant.getIdentifier();
		FocusableItem oldValue = allItems.get(identifier);
		if (oldValue!=null) {
			// Registering the same instance again does nothing.
			if (oldValue==descendant) {
				return;
			}
			// A stale holder of the identifier is purged; a second valid one trips the assertion,
			// and either way the new item takes the slot in allItems.
			if (!oldValue.checkValid()) {
				// The old item is stale; purge invalid items before replacing it
				checkItemsValid();
			}
			else {
				Asserts.CSAssert(false, "Two valid focus items with the same identifier. Something isn't going to work right! (identifier=%s, new=%s, old=%s)", identifier, descendant, oldValue);
			}
		}
		allItems.put(descendant.getIdentifier(), descendant);
	}
	
	/* package */ void removeDescendant(FocusableItem descendant) {
		// Same deferral as removeFocusItem, for items registered as descendants.
		if (checkingInvalid) {
			invalidItems.add(descendant.getIdentifier());
		}
		else {
			allItems.remove(descendant.getIdentifier());
			topLevelItems.remove(descendant.getIdentifier());
		}
		if (currentItem==descendant) {
			currentItem=null;
		}
	}
	
	/* package */ void setCurrent(boolean current) {
		// On activation currentItem is nulled first, so setFocus sees no previous item and
		// re-shows the remembered item, or the default, through the displayer. On deactivation the
		// item is unfocused but kept, so it can be restored later.
		if (active!=current) {
			active=current;
			if (current) {
				FocusableItem startingFocus=currentItem;
				if (startingFocus==null) {
					startingFocus=defaultItem;
				}
				currentItem=null;
				setFocus(startingFocus, NavigationType.PROGRAMMATIC, true);
			}
			else if (currentItem!=null) {
				currentItem.setFocused(false);
			}
		}
	}
	
	public void setDefaultFocus(FocusableItem item) {
		defaultItem=item;
		// Focus moves at once only when the layer is active and nothing is focused yet.
		if (active && currentItem==null && item!=null) {
			setFocus(defaultItem, NavigationType.PROGRAMMATIC);
		}
	}
	
	public FocusableItem getDefaultFocus() {
		return defaultItem;
	}
	
	/**
	 * Views that make their subtree count as valid even when it has no window.
	 */
	private HashSet<View> validRoots = new HashSet<View>();
	
	public boolean isViewValid(View view) {
		if (view==null) {
			return false;
		}
		// A view with a window is valid at once; otherwise its superview chain is searched for a
		// registered root.
		if (view.getWindow()!=null) {
			return true;
		}
		return findValidAncestor(view);
	}
	
	private boolean findValidAncestor(View view) {
		if (view==null) {
			return false;
		}
		if (validRoots.contains(view)) {
			return true;
		}
		return findValidAncestor(view.getSuperview());
	}
	
	public void addValidRootView(View view) {
		validRoots.add(view);
	}
	
	public void removeValidRootView(View view) {
		validRoots.remove(view);
	}
	
	public void clearValidRootViews() {
		validRoots.clear();
	}
}
