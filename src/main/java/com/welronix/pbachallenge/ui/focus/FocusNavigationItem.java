/*
 * Base for focusable items that route navigation through per-NavigationType tables indexed by
 * ordinal: reflective callbacks on a target object, and identifiers of items to jump to. navigate
 * tries the navigateBeforeOverrides hook, then that direction's callback or identifier, then the
 * navigateBeforeGroup hook, then the group's default navigation. Key-down state is tracked per
 * type, so callbacks fire only on changes, and held keys are released when focus is lost. The
 * layer arrives through addedToLayer and the group through setFocusGroup; remove detaches through
 * whichever is set.
 */
package com.welronix.pbachallenge.ui.focus;

import com.welronix.pbachallenge.ui.focus.FocusDisplayer.NavigationType;
import com.welronix.util.Rect;
import com.welronix.util.ReflectionUtils;

import java.lang.reflect.Method;

public abstract class FocusNavigationItem implements FocusableItem {

	private String identifier;
	private Style style = Style.EMPTY;
	protected FocusLayer layer;
	protected Rect myRect;
	private boolean[] keyDown;
	private FocusGroup myGroup;
	private Object target;

	private Method[] onNavigate;
	private Method[] onKeyDownChanged;
	private Method onFocusChanged;

	/**
	 * Per direction: the literal "null" disables that direction, a Java null means no override,
	 * and any other value names the item to focus.
	 */
	private String[] focusOnNavigate;

	/**
	 * Results of performNavigation that navigate switches on.
	 */
	protected static final int NAVIGATION_UNHANDLED = 0;
	protected static final int NAVIGATION_HANDLED = 1;
	protected static final int NAVIGATION_DISABLED = 2;

	private boolean hasFocus;

	public FocusNavigationItem(String identifier) {
		this.identifier = identifier;
		// Every table is sized to the number of NavigationType values, so any ordinal indexes
		// safely.
		int numTypes = NavigationType.values().length;
		focusOnNavigate = new String[numTypes];
		onNavigate = new Method[numTypes];
		onKeyDownChanged = new Method[numTypes];
		keyDown = new boolean[numTypes];
	}

	public void setNextFocus(final NavigationType navType, final String identifier) {
		focusOnNavigate[navType.ordinal()] = identifier;
	}

	@Override
	public boolean setNavigationButtonPressed(NavigationType navigation, boolean down) {
		boolean result = false;
		// Only a real change fires the callback, so a repeated DOWN is ignored; true means a
		// callback existed and ran.
		if (keyDown[navigation.ordinal()] != down) {
			keyDown[navigation.ordinal()] = down;
			result = executeMethod(onKeyDownChanged[navigation.ordinal()], navigation);
		}
		return result;
	}

	public boolean getNavigationButtonPressed(NavigationType navigation) {
		return keyDown[navigation.ordinal()];
	}

	private boolean executeMethod(Method method, NavigationType navigation) {
		boolean result = true;
		if (method != null) {
			// Arguments follow the parameter count: none, this item, or this item plus the
			// navigation. The result reports only whether a method was set, not what it returned.
			switch (method.getParameterTypes().length) {
			case 0:
				ReflectionUtils.executeMethod(method, target);
				break;
			case 1:
				ReflectionUtils.executeMethod(method, target, this);
				break;
			default:
				ReflectionUtils.executeMethod(method, target, this, navigation);
				break;

			}
		} else {
			result = false;
		}
		return result;
	}

	@Override
	public boolean navigate(NavigationType navigation) {
		boolean result = true;
		if (!navigateBeforeOverrides(navigation)) {
			switch (performNavigation(onNavigate, focusOnNavigate, navigation.ordinal(), navigation)) {
			case NAVIGATION_HANDLED:
				// do nothing
				break;
			case NAVIGATION_DISABLED:
				result = false;
				break;
			// Unhandled navigation falls to the group's default handling, and fails when there is
			// no group.
			default:
				if (!navigateBeforeGroup(navigation)) {
					result = (myGroup != null) ? myGroup.doDefaultNavigation(this, navigation) : false;
				}
				break;
			}
		}
		return result;
	}

	protected int performNavigation(Method[] methodsArray, String[] identifierArray, int navTypeIndex,
			NavigationType navigation) {
		// With no layer the result is always unhandled. A callback wins; otherwise "null"
		// disables, a valid found item takes focus, a found but invalid item stays unhandled, an
		// unknown identifier disables, and no identifier stays unhandled.
		int result = NAVIGATION_UNHANDLED;
		if (layer != null) {
			if (executeMethod(methodsArray[navTypeIndex], navigation)) {
				result = NAVIGATION_HANDLED;
			} else {
				String nextTarget = identifierArray[navTypeIndex];
				if ("null".equals(nextTarget)) {
					result = NAVIGATION_DISABLED;
				} else {
					FocusableItem next = layer.getFocusItem(nextTarget);
					if (next != null) {
						if (next.checkValid()) {
							layer.setFocus(next, navigation);
							result = NAVIGATION_HANDLED;
						}
					} else if (nextTarget != null) {
						result = NAVIGATION_DISABLED;
					}
				}
			}
		}
		return result;
	}

	/**
	 * Subclass hooks that return true to claim the navigation before the later stages run.
	 */
	protected boolean navigateBeforeOverrides(NavigationType navigation) {
		return false;
	}

	protected boolean navigateBeforeGroup(NavigationType navigation) {
		return false;
	}

	@Override
	public void getRect(Rect r) {
		// The rect is left untouched when no explicit rect is set.
		if (myRect != null) {
			r.set(myRect);
		}
	}

	@Override
	public void setFocused(boolean nowFocused) {
		// Gaining focus records this item as its group's last focused; losing it first releases
		// held keys, firing their callbacks, then calls lostFocus. onFocusChanged runs in both
		// cases with PROGRAMMATIC.
		hasFocus = nowFocused;
		if (hasFocus) {
			if (myGroup != null) {
				myGroup.setLastFocused(this);
			}
			gainedFocus();
		} else {
			for (int index = 0; index < keyDown.length; index++) {
				if (keyDown[index]) {
					setNavigationButtonPressed(NavigationType.values()[index], false);
				}
			}
			lostFocus();
		}
		executeMethod(onFocusChanged, NavigationType.PROGRAMMATIC);
	}

	public boolean getHasFocus() {
		return hasFocus;
	}

	/**
	 * Called by {@link #setFocused(boolean)} when the element is given focus
	 * Subclasses should override this to do stuff to the focused item
	 */
	protected void gainedFocus() {
	}

	/**
	 * Called by {@link #setFocused(boolean)} when the element looses focus
	 * Subclasses should override this to undo stuff from gainedFocus
	 */
	protected void lostFocus() {
	}

	@Override
	public Style getFocusStyle() {
		return style;
	}

	public void setFocusStyle(Style style) {
		this.style = style;
	}

	@Override
	public FocusableItem forwardFocus(NavigationType navigation) {
		// Returning null ends the forwarding chain in FocusLayer.setFocus, so a plain item keeps
		// the focus.
		return null;
	}

	@Override
	public String getIdentifier() {
		return identifier;
	}

	@Override
	public FocusableItem getFocusableItem(String identifierOfChild) {
		// Matches only itself; it has no children to search.
		return identifier.equals(identifierOfChild) ? this : null;
	}

	@Override
	public void addedToLayer(FocusLayer layer) {
		this.layer = layer;
	}

	public void setTarget(Object target) {
		this.target = target;
	}

	public void setNavigationAction(NavigationType navigationType, String methodName) {
		// The method is resolved against the current target, so setTarget must come first; an
		// unresolved name stores null.
		onNavigate[navigationType.ordinal()] = findMethod(methodName);
	}

	public void setNavigationKeyDownChangedAction(NavigationType navigationType, String methodName) {
		onKeyDownChanged[navigationType.ordinal()] = findMethod(methodName);

	}

	public void setOnFocusChanged(String methodName) {
		onFocusChanged = findMethod(methodName);
	}

	protected Method findMethod(String methodName) {
		Method m = null;
		if (methodName == null) {
			return null;
		}

		// Search order is (FocusNavigationItem), then (), then (FocusNavigationItem,
		// NavigationType), matching the argument counts executeMethod supplies.
		m = ReflectionUtils.findMethod(target, methodName, FocusNavigationItem.class);
		if (m == null) {
			m = ReflectionUtils.findMethod(target, methodName);
		}
		if (m == null) {
			m = ReflectionUtils.findMethod(target, methodName, FocusNavigationItem.class, NavigationType.class);
		}
		return m;
	}

	@Override
	public void setFocusGroup(FocusGroup group) {
		myGroup = group;
	}

	public FocusGroup getFocusGroup() {
		return myGroup;
	}

	public FocusLayer getFocusLayer() {
		return layer;
	}

	@Override
	public void remove() {
		// The group takes precedence over the layer; afterwards both links are cleared, so
		// performNavigation leaves everything unhandled.
		if (myGroup != null) {
			myGroup.removeFocusableItem(this);
		} else if (layer != null) {
			layer.removeFocusItem(this);
		}
		layer = null;
		myGroup = null;
	}

	public void setRect(Rect rect) {
		// The rect is copied into the item's own Rect, so later changes to the argument do not
		// affect it; null clears it.
		if (myRect == null) {
			if (rect != null) {
				myRect = new Rect(rect);
			}
		} else {
			if (rect == null) {
				myRect = null;
			} else {
				myRect.set(rect);
			}
		}

	}
}
