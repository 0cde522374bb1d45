/*
 * Builds a view tree from a layout dictionary: every keyed entry with a "type" becomes a view via
 * a creator registered for that type string, and the views are added grouped by ascending "order".
 * Afterwards position, size, anchor, scale and rotation are applied from each entry; sizes and
 * positions flagged as percent, or unflagged values between -1 and 1, are scaled by the parent
 * size. A "content" entry creates a nested LayoutView linked to its creator, and unregistered
 * types go to the overridable createItem hook on this view and then on each ancestor. The creator
 * map, default string fetcher, RELATIVE_VALUE_IS_VALID flag and ABSOLUTE_VALUES buffer are static
 * and shared by all instances. passthroughSetRect is held true during construction so the
 * setPositionAndSize override does not re-run layout.
 */
package com.welronix.ui.view;

import android.util.SparseArray;

import com.welronix.system.StringFetcher;
import com.welronix.system.layout.Layout;
import com.welronix.ui.Director;
import com.welronix.ui.View;
import com.welronix.ui.control.Button;
import com.welronix.ui.control.ScrollView;
import com.welronix.util.Dictionary;
import com.welronix.util.Log;
import com.welronix.util.MathUtilities;
import com.welronix.util.Point;
import com.welronix.util.RGBAColor;
import com.welronix.util.Size;

import java.util.ArrayList;
import java.util.HashMap;

public class LayoutView extends View {
	/**
	 * Callback that builds a view for one item; a null result makes createObjectsFromLayout log an
	 * unknown-type warning, and an exception is caught and logged there.
	 */
	public interface LayoutItemCreator {
		View createItem(String type, Dictionary data, LayoutView layoutView);
	}

	/**
	 * Registry shared by every LayoutView and keyed by an item's "type" string; registering the
	 * same type again replaces the earlier creator.
	 */
	private static HashMap<String, LayoutItemCreator> creators =
			new HashMap<String, LayoutItemCreator>(64);

	/**
	 * Fallback for instances whose dictionary has no "StringsFile" string or whose named file
	 * yields no fetcher; it may be null.
	 */
	private static StringFetcher defaultStringFetcher;

	public static void setStringFetcher(StringFetcher fetcher) {
		defaultStringFetcher = fetcher;
	}

	/**
	 * Also replaces any of the built-in creators registered in the static block.
	 */
	public static void addItemCreator(LayoutItemCreator creator, String type) {
		creators.put(type, creator);
	}

	public static void removeItemCreator(String type) {
		creators.remove(type);
	}

	static {
		// Built-in creators for six type strings; each calls a private factory on the LayoutView
		// doing the creating, so it uses that view's default size, styles and string fetcher. The
		// "content" type builds a nested LayoutView.
		addItemCreator(new LayoutItemCreator() {
			@Override
			public View createItem(String type, Dictionary data, LayoutView layoutView) {
				return layoutView.createView(data);
			}
		}, "view");
		addItemCreator(new LayoutItemCreator() {
			@Override
			public View createItem(String type, Dictionary data, LayoutView layoutView) {
				return layoutView.createImage(data);
			}
		}, "image");
		addItemCreator(new LayoutItemCreator() {
			@Override
			public View createItem(String type, Dictionary data, LayoutView layoutView) {
				return layoutView.createLabel(data);
			}
		}, "label");
		addItemCreator(new LayoutItemCreator() {
			@Override
			public View createItem(String type, Dictionary data, LayoutView layoutView) {
				return layoutView.createButton(data);
			}
		}, "button");
		addItemCreator(new LayoutItemCreator() {
			@Override
			public View createItem(String type, Dictionary data, LayoutView layoutView) {
				return layoutView.createScrollView(data);
			}
		}, "scrollview");
		addItemCreator(new LayoutItemCreator() {
			@Override
			public View createItem(String type, Dictionary data, LayoutView layoutView) {
				return layoutView.createLayoutView(data);
			}
		}, "content");

	}

	/**
	 * When true, each item creation is logged with both style names, the item key and its data.
	 */
	private static boolean logSetup = false;

	public static void setLogSetup(boolean b) {
		logSetup = b;
	}

	private String rootStyle;
	private String childStyle;
	/**
	 * Keys whose values are dictionaries are items; other keys such as "size", "position" or
	 * "StringsFile" configure this view itself.
	 */
	private Dictionary itemsDict;
	/**
	 * Starts as the size given to the constructor, is replaced by a new Size from findAbsoluteSize
	 * before children are built, and is updated in place when the view is resized.
	 */
	private Size defaultSize;
	private HashMap<String, View> items;
	/**
	 * Key of the item being created; getStyle and applyGenericProperties read it, and
	 * createScrollView temporarily appends ".content".
	 */
	private String currentItem;
	/**
	 * The LayoutView whose createLayoutView built this one; null for a root. It is the fallback
	 * for item creation and the size base for this view's position during setup.
	 */
	private LayoutView parentLayoutView;
	/**
	 * Set only inside createItemRecurse, to the descendant that passed creation up, so that style
	 * lookups resolve against that descendant.
	 */
	private LayoutView recursiveLayoutView;
	private StringFetcher stringFetcher;
	/**
	 * While true, setPositionAndSize skips relayout, and setTransformation takes this view's
	 * anchor from the dictionary and its position base from the parent's default size.
	 */
	private boolean passthroughSetRect;

	private static Dictionary rootProperties = Layout.getDefaultProperties();
	/**
	 * Side output of isRelativeValue, overwritten on every call, so callers copy it immediately.
	 */
	private static boolean RELATIVE_VALUE_IS_VALID;
	/**
	 * Single buffer returned by every findAbsoluteValues call; its contents must be read before
	 * the next call.
	 */
	private static final float[] ABSOLUTE_VALUES = new float[] { 0, 0 };

	/**
	 * Root layout with no root style, sized to the screen.
	 */
	public LayoutView(String childStyle) {
		this(null, childStyle);
	}

	public LayoutView(String rootStyle, String childStyle) {
		this(rootStyle, childStyle, Director.screenSize);
	}

	/**
	 * The dictionary comes from the default layout properties, merged for childStyle with
	 * rootStyle.
	 */
	public LayoutView(String rootStyle, String childStyle, Size defaultSize) {
		this(null, rootStyle, childStyle, defaultSize, Layout.getDefaultProperties()
				.getMergedChildDictionary(childStyle, rootStyle));
	}

	protected LayoutView(LayoutView parentLayoutView, String rootStyle, String childStyle,
			Size defaultSize, Dictionary dict) {
		this.parentLayoutView = parentLayoutView;
		this.rootStyle = rootStyle;
		this.childStyle = childStyle;
		this.defaultSize = defaultSize;
		itemsDict = dict;

		// Subviews must exist before setupNode, because setTransformationsForChildren finds them
		// by ID.
		createObjectsFromLayout();
		setupNode();
	}

	/**
	 * The layout's own size is set first so that children with relative sizes and positions
	 * resolve against it.
	 */
	private void setupNode() {
		passthroughSetRect = true;
		setSize(defaultSize);
		setTransformation(this, itemsDict);
		setTransformationsForChildren();
		passthroughSetRect = false;
	}

	/**
	 * Only dictionary-valued keys are considered, and each is looked up as a view ID; keys whose
	 * item failed to build or carries a different "viewID" are skipped.
	 */
	private void setTransformationsForChildren() {
		for (String key : itemsDict.keySet()) {
			Dictionary itemDict = itemsDict.getDictionary(key, false);
			if (itemDict != null) {
				View subview = getViewWithID(key);
				if (subview == null)
					continue;
				setTransformation(subview, itemDict);
			}
		}
	}

	/**
	 * Example: size {0.5, 200} with parent 800x600 and no percent/absolute flags gives 0.5
	 * relative and 200 absolute, so the result is 400x200. With no usable "size" the parent size
	 * is copied into result.
	 */
	private Size findAbsoluteSize(Dictionary dict, final Size parentSize, Size result) {
		Object sizeValue = dict.get("size");
		if (sizeValue != null) {
			Size size = dict.getSize("size");
			if (size != null) {
				boolean isRelative = isRelativeValue(dict);
				float values[] =
						findAbsoluteValues(size.width, size.height, parentSize.width,
								parentSize.height, RELATIVE_VALUE_IS_VALID, isRelative, sizeValue);
				result.set(values[0], values[1]);
				return result;
			}
		}
		return result.set(parentSize);
	}

	/*
	 * Overridden to track the size of the LayoutView for the layout system (so
	 * that the dynamic sizing of children will work)
	 */
	@Override
	public void setPositionAndSize(float x, float y, float width, float height) {
		// The old size is read before the super call so that a change can be detected.
		float oldWidth = getWidth();
		float oldHeight = getHeight();
		super.setPositionAndSize(x, y, width, height);
		if (passthroughSetRect)
			return;
		// Relayout runs only when the size changes, not for a move. Because passthroughSetRect is
		// false here, a "position" on this view is resolved against getSuperview(), so it must
		// already have a superview.
		if (width != oldWidth || height != oldHeight) {
			setTransformation(this, itemsDict);
			setTransformationsForChildren();
			defaultSize.set(width, height);
		}
	}

	/**
	 * Keeps the child's own size if it differs from the layout default, or if the child is neither
	 * a plain View nor a LayoutView (an ImageView counts only in CROP mode). Otherwise oldSize is
	 * returned. Example: a plain View still at the default 800x600 gets oldSize, here the layout's
	 * current size.
	 */
	protected Size newSizeForChild(View child, Size defaultSize, Size oldSize) {
		boolean sizeOK = false;
		float width = child.getWidth();
		float height = child.getHeight();
		if (width != defaultSize.width || height != defaultSize.height) {
			sizeOK = true;
		} else if (child.getClass() != View.class && !(child instanceof LayoutView)) {
			if (child instanceof ImageView) {
				ImageView imageView = (ImageView) child;
				if (imageView.getDrawMode() == ImageView.DrawMode.CROP)
					sizeOK = true;
			} else {
				sizeOK = true;
			}
		}
		return sizeOK ? child.getSize() : oldSize;
	}

	/**
	 * Returns whether the dictionary asks for relative values and records in
	 * RELATIVE_VALUE_IS_VALID whether the answer came from explicit flags. Differing
	 * "percent"/"absolute" booleans give the "percent" value; a single key present gives true only if it is
	 * "absolute"; both or neither mark the result invalid.
	 */
	private static boolean isRelativeValue(Object value) {
		if (value instanceof Dictionary) {
			Dictionary dict = (Dictionary) value;

			boolean hasPercent = dict.containsKey("percent");
			boolean hasAbsolute = dict.containsKey("absolute");
			boolean percentIsSet = hasPercent && dict.getBoolean("percent", false);
			boolean absoluteIsSet = hasAbsolute && dict.getBoolean("absolute", false);

			// Example: {"percent": true} gives percentIsSet true and absoluteIsSet false, so the
			// result is true and valid.
			if (percentIsSet != absoluteIsSet) {
				RELATIVE_VALUE_IS_VALID = true;
				return percentIsSet;
			} else if (hasPercent != hasAbsolute) {
				RELATIVE_VALUE_IS_VALID = true;
				return hasAbsolute;
			} else {
				RELATIVE_VALUE_IS_VALID = false;
			}
		} else {
			// A non-dictionary value, such as a plain point or size, carries no flags.
			RELATIVE_VALUE_IS_VALID = false;
		}

		return false;
	}

	/**
	 * Example: x=0.5, y=120, w=800, h=600 with no flags anywhere; 0.5 lies in [-1, 1] and becomes
	 * 400, while y stays 120. An unflagged 1 therefore means the full parent size.
	 */
	static float[] findAbsoluteValues(float x, float y, float w, float h, boolean relativeIsValid,
			boolean isRelative, Object value) {
		boolean xSmallEnoughToBeRelative = x >= -1 && x <= 1;
		boolean ySmallEnoughToBeRelative = y >= -1 && y <= 1;
		boolean xIsRelative;
		boolean yIsRelative;

		// Recomputes RELATIVE_VALUE_IS_VALID from this value, overwriting whatever a caller's
		// earlier isRelativeValue call left; the relativeIsValid and isRelative arguments only
		// matter when this value itself carries no usable percent/absolute flags.
		boolean currentValueIsRelative = isRelativeValue(value);
		if (RELATIVE_VALUE_IS_VALID) {
			xIsRelative = currentValueIsRelative;
			yIsRelative = currentValueIsRelative;
		} else if (relativeIsValid) {
			xIsRelative = isRelative;
			yIsRelative = isRelative;
		} else {
			xIsRelative = xSmallEnoughToBeRelative;
			yIsRelative = ySmallEnoughToBeRelative;
		}

		if (xIsRelative)
			x *= w;
		if (yIsRelative)
			y *= h;

		// The shared buffer is returned, so callers copy the values out before calling again.
		ABSOLUTE_VALUES[0] = x;
		ABSOLUTE_VALUES[1] = y;
		return ABSOLUTE_VALUES;
	}

	/**
	 * Sets the transformation for a view based on the values in a dictionary.
	 * Anybody adding support for items in a layout file should call this if
	 * their class supports transformations.
	 * 
	 * @param node
	 *            The node whose transformation should be set
	 * @param dict
	 *            The dictionary representing the layout parameters
	 */
	protected void setTransformation(View node, Dictionary dict) {
		// Flags on the item dictionary as a whole are saved now, because the findAbsoluteValues
		// calls below overwrite RELATIVE_VALUE_IS_VALID.
		boolean isRelative = isRelativeValue(dict);
		boolean relativeIsValid = RELATIVE_VALUE_IS_VALID;
		// A nested LayoutView child is put in passthrough mode while it is changed here, so its
		// setPositionAndSize override returns early instead of relaying out.
		boolean nodeIsLayoutView = node != this && node instanceof LayoutView;

		if (nodeIsLayoutView) {
			((LayoutView) node).passthroughSetRect = true;
		}

		Point anchor = dict.getPoint("anchor");
		Point anchorPoint;
		// On a live resize the layout keeps its current anchor. Otherwise the dictionary anchor is
		// applied, and anchorPoint records what to restore after integer alignment.
		if (node == this && !passthroughSetRect) {
			anchorPoint = node.getAnchorPoint();
		} else {
			if (anchor != null) {
				node.setAnchorPoint(anchor);
			}
			anchorPoint = anchor;
		}

		Object positionValue = dict.get("position");
		if (positionValue != null) {
			Point position = dict.getPoint("position");
			if (position != null) {
				float w;
				float h;
				// Children are positioned against this layout's size. This view itself uses its
				// superview's size after setup, and during setup the parent layout's default size,
				// or the screen for a root.
				if (node != this) {
					w = getWidth();
					h = getHeight();
				} else {
					if (!passthroughSetRect) {
						w = getSuperview().getWidth();
						h = getSuperview().getHeight();
					} else {
						if (parentLayoutView != null) {
							w = parentLayoutView.defaultSize.width;
							h = parentLayoutView.defaultSize.height;
						} else {
							w = Director.screenSize.width;
							h = Director.screenSize.height;
						}
					}
				}

				// Example: position {0.5, 0.5} against 1024x768 gives (512, 384), and an offset of
				// {10, -5} then gives (522, 379).
				float[] values =
						findAbsoluteValues(position.x, position.y, w, h, relativeIsValid, isRelative,
								positionValue);
				position.x = values[0];
				position.y = values[1];

				Point offset = dict.getPoint("offset", null);
				if (offset != null) {
					position.x += offset.x;
					position.y += offset.y;
				}
				node.setPosition(position);
			}
		}

		// Only children get a size here; the layout's own size comes from findAbsoluteSize and
		// setupNode.
		if (node != this) {

			Object sizeValue = dict.get("size");
			if (sizeValue != null) {
				Size size = dict.getSize("size");
				if (size != null) {
					float values[] =
							LayoutView.findAbsoluteValues(size.width, size.height, getWidth(),
									getHeight(), relativeIsValid, isRelative, sizeValue);
					node.setSize(values[0], values[1]);
				}
			} else if (!passthroughSetRect) {
				Size newSize = newSizeForChild(node, defaultSize, getSize());
				if (newSize.width != node.getWidth() || newSize.height != node.getHeight())
					node.setSize(newSize);
			}

			// sizeToFit runs after any explicit size, so its result wins.
			if (dict.getBoolean("sizeToFit"))
				node.sizeToFit();
		}
		if (nodeIsLayoutView) {
			((LayoutView) node).passthroughSetRect = false;
		}

		// Only when an anchor is given and "alignToInteger" is not false: with the anchor at
		// (0,0), X and Y are truncated toward zero (12.7 to 12, -3.6 to -3), then the remembered
		// anchor is restored.
		if (anchor != null && dict.getBoolean("alignToInteger", true)) {
			node.setAnchorPoint(0, 0);
			node.setPosition((int) node.getX(), (int) node.getY());
			if (anchorPoint != null) {
				node.setAnchorPoint(anchorPoint);
			}
		}

		// "scale" may be a number or a point; the -1 default marks "not a number", and then the
		// point form is tried.
		if (dict.containsKey("scale")) {
			float scale = dict.getFloat("scale", -1f);
			if (scale == -1) {
				Point scalePoint = dict.getPoint("scale");
				if (scalePoint != null) {
					node.setScale(scalePoint.x, scalePoint.y);
				}
			} else {
				node.setScale(scale);
			}
		} else {
			// scaleX and scaleY are read only when there is no "scale" key.
			if (dict.containsKey("scaleX"))
				node.setScaleX(dict.getFloat("scaleX", 1));
			if (dict.containsKey("scaleY"))
				node.setScaleY(dict.getFloat("scaleY", 1));
		}
		// Rotation is given in degrees and stored in radians.
		if (dict.containsKey("rotation"))
			node.setRotation(MathUtilities.convertDegreesToRadians(dict.getFloat("rotation")));
	}

	/**
	 * Registered creators come first; otherwise the createItem hook on this view is tried, then
	 * each ancestor's.
	 */
	private View createItemInternal(String type, Dictionary itemDict) {
		if (creators.containsKey(type)) {
			return creators.get(type).createItem(type, itemDict, this);
		} else {
			return createItemRecurse(type, itemDict, null);
		}
	}

	/**
	 * The previous recursiveLayoutView is restored afterwards, so each level reads as before once
	 * delegation returns.
	 */
	private View createItemRecurse(String type, Dictionary itemDict, LayoutView recursiveRoot) {
		LayoutView oldRecursiveRoot = recursiveLayoutView;
		recursiveLayoutView = recursiveRoot;

		View result = createItem(type, itemDict);
		// The parent is asked with this view as recursive root, so its overrides resolve styles
		// against the view that owns the item.
		if (result == null && parentLayoutView != null) {
			result = parentLayoutView.createItemRecurse(type, itemDict, this);
		}

		recursiveLayoutView = oldRecursiveRoot;
		return result;
	}

	/**
	 * Follows recursiveLayoutView down to the view where creation began, or returns this when
	 * nothing is delegating.
	 */
	public LayoutView getRecursiveRootLayoutView() {
		return recursiveLayoutView != null ? recursiveLayoutView.getRecursiveRootLayoutView()
				: this;
	}

	protected LayoutView getParentLayoutView() {
		return parentLayoutView;
	}

	/**
	 * Since the dictionaries in the layout files aren't sorted, we have to
	 * iterate over the keys of the dictionary in some order that we can rely on
	 * if we want the layout subviews to be arranged consistently. The created
	 * views are grouped by their "order" key and added in ascending order.
	 */
	protected void createObjectsFromLayout() {
		// SparseArray keeps its integer keys sorted, so walking by index adds groups in ascending
		// "order"; within one group, views follow keySet iteration.
		SparseArray<ArrayList<View>> itemsByOrder = new SparseArray<ArrayList<View>>();

		// The layout's own size must be resolved before children are built, because createView,
		// createImage and nested layouts use defaultSize.
		defaultSize = findAbsoluteSize(itemsDict, defaultSize, new Size());

		// A "StringsFile" string selects a fetcher, falling back to the static default; with
		// neither, "string" entries resolve to "".
		Object stringObject = itemsDict.get("StringsFile");
		if (stringObject instanceof String) {
			stringFetcher = StringFetcher.getStringFetcher(itemsDict.getString("StringsFile"));
		}
		if (stringFetcher == null) {
			stringFetcher = defaultStringFetcher;
		}

		items = new HashMap<String, View>();

		// currentItem is set before each creation because style lookup and applyGenericProperties
		// read it.
		for (String key : itemsDict.keySet()) {
			currentItem = key;
			Dictionary itemDict = itemsDict.getDictionary(currentItem, false);
			if (itemDict == null)
				continue;
			String type = itemDict.getString("type");
			// Entries without "type" are skipped, and an exception in one item is logged without
			// stopping the rest.
			if (type != null) {
				try {
					if (logSetup) {
						Log.tagD("Layout View", "(%s, %s)  Creating %s %s; Data: %s", rootStyle,
								childStyle, type, currentItem, itemDict);
					}
					View item = createItemInternal(type, itemDict);
					if (item != null) {
						items.put(currentItem, item);
						applyGenericProperties(itemDict, item);
						int order = itemDict.getInt("order");
						ArrayList<View> list = itemsByOrder.get(order);
						if (list == null) {
							list = new ArrayList<View>();
							itemsByOrder.put(order, list);
						}
						list.add(item);
					} else {
						Log.tagW("Layout View", "Unknown view type: \"%s\" for %s in \"%s.%s\"",
								type, currentItem, childStyle, currentItem);
					}
				} catch (Exception e) {
					Log.tagE("Layout View", "Error creating %s %s in \"%s\"", e, type, currentItem,
							childStyle);
				}
			}
		}

		int count = itemsByOrder.size();
		for (int index = 0; index < count; index++) {
			ArrayList<View> views = itemsByOrder.valueAt(index);
			for (View view : views)
				addSubview(view);
		}
	}

	/**
	 * Colors apply only when present, opacity keeps the current value when absent, and visibility
	 * is only turned off here. The ID defaults to the dictionary key, which is what
	 * setTransformationsForChildren looks up.
	 */
	private void applyGenericProperties(Dictionary itemDict, View item) {
		RGBAColor color = itemDict.getColor("background");
		if (color != null) {
			item.setBackgroundColor(color);
		}
		color = itemDict.getColor("color");
		if (color != null) {
			item.setColor(color);
		}
		item.setOpacity(itemDict.getFloat("opacity", item.getOpacity()));
		if (!itemDict.getBoolean("visible", true)) {
			item.setVisible(false);
		}
		item.setName(itemDict.getString("name", null));
		item.setID(itemDict.getString("viewID", currentItem));
		item.tag = itemDict.getInt("tag");
	}

	public Dictionary getDictionary() {
		return itemsDict;
	}

	/**
	 * Adds a button listener to the button with the given ID.
	 * 
	 * @return True if the listener was added, false if no view has that ID.
	 */
	public boolean addButtonListener(String id, Button.Listener listener) {
		boolean result = false;
		Button button = (Button) getViewWithID(id);
		if (button != null) {
			button.addListener(listener);
			result = true;
		}
		return result;
	}

	/**
	 * Sets a button target. Convenience method for
	 * {@link Button#setTarget(Object, String)}.
	 * 
	 * @return true if the target was set, false if no view has that ID.
	 */
	public boolean addButtonListener(String id, Object target, String actionMethodName) {
		boolean result = false;
		Button button = (Button) getViewWithID(id);
		if (button != null) {
			button.setTarget(target, actionMethodName);
			result = true;
		}
		return result;
	}

	/**
	 * An explicit "parent" wins; otherwise the last dotted segment is removed, the prefix is
	 * resolved recursively, and the segment is re-appended. Example: "menu.item" with no parent,
	 * where "menu" has parent "base", gives "base.item". Returns null without an inner dot.
	 */
	protected String getParentStyle(String child) {
		String result = null;
		Dictionary childDict = rootProperties.getChildDictionary(child, true);
		result = childDict.getString("parent");
		if (result == null) {
			int period = child.lastIndexOf('.');
			if (period > 0) {
				String suffix = child.substring(period);
				result = getParentStyle(child.substring(0, period));
				if (result != null)
					result += suffix;
			}
		}
		return result;
	}

	/**
	 * Tries the item's style under childStyle, then under each parent style in turn, returning the
	 * first one defined in the root properties. While delegating, the originating view resolves it
	 * instead.
	 */
	public String getExistingStyle(Dictionary itemDict) {
		if (recursiveLayoutView == null) {
			String style = childStyle;
			while (style != null) {
				String fullStyle = getStyle(itemDict, style);
				if (rootProperties.getChildDictionary(fullStyle, false) != null) {
					return fullStyle;
				}
				style = getParentStyle(style);
			}
			return null;
		} else {
			return getRecursiveRootLayoutView().getExistingStyle(itemDict);
		}
	}

	/**
	 * Get the style for the current item.
	 */
	public String getStyle(Dictionary itemDict) {
		return getStyle(itemDict, childStyle);
	}

	/**
	 * An explicit "style" string wins; otherwise it is parentStyle plus the current key, e.g.
	 * "main" and "title" give "main.title", with ".style" appended when a non-string "style" key
	 * exists.
	 */
	public String getStyle(Dictionary itemDict, String parentStyle) {
		String style = itemDict.getString("style");
		if (style == null) {
			if (parentStyle == null) {
				style = null;
			} else {
				style = parentStyle + "." + currentItem;
				if (itemDict.containsKey("style"))
					style += ".style";
			}
		}
		return style;
	}

	/**
	 * A literal "text" wins over a "string" key looked up in the fetcher; the result is never null
	 * and defaults to "".
	 */
	public String getString(Dictionary itemDict) {
		String result = "";
		if (itemDict.get("text") != null) {
			result = itemDict.getString("text", "");
		} else if (itemDict.get("string") != null) {
			String key = itemDict.getString("string");
			if (stringFetcher != null)
				result = stringFetcher.getString(key);
			if (result == null)
				result = "";
		}
		return result;
	}

	public Size getDefaultSize() {
		return defaultSize;
	}

	/**
	 * Hook for subclasses to build custom types; null means not handled, so creation continues at
	 * the parent layout.
	 */
	protected View createItem(String type, Dictionary itemDict) {
		return null;
	}

	/**
	 * When a style exists in the root properties, the item dictionary is merged with that style's
	 * merged entry.
	 */
	protected Dictionary getStyleDictionary(Dictionary itemDict) {
		Dictionary styleDict = itemDict;
		String style = getExistingStyle(itemDict);
		if (style != null) {
			styleDict = itemDict.getMergedDictionary(rootProperties.getMergedChildDictionary(style,
					null));
		}
		return styleDict;
	}

	/**
	 * Plain view sized by its "size" relative to the layout's default size, or given that size if
	 * none.
	 */
	private View createView(Dictionary itemDict) {
		View view = new View();
		view.setSize(findAbsoluteSize(itemDict, defaultSize, new Size()));
		return view;
	}

	/**
	 * Fetched text is used only when the style gave the label none, and the label fits itself
	 * unless "sizeToFit" is specified, which setTransformation then handles.
	 */
	private Label createLabel(Dictionary itemDict) {
		Dictionary styleDict = getStyleDictionary(itemDict);

		Label label = new Label(styleDict);
		if (label.getText().length() == 0) {
			label.setText(getString(styleDict));
		}
		if (!styleDict.containsKey("sizeToFit")) {
			label.sizeToFit();
		}
		return label;
	}

	/**
	 * Unlike the other creators, the style is merged only when the item has an explicit "style"
	 * key. The child gets this view as parent and this default size as its base.
	 */
	private LayoutView createLayoutView(Dictionary itemDict) {
		String style = getStyle(itemDict);
		String rootStyle = getStyle(itemDict, this.rootStyle);
		Dictionary styleDict = itemDict;
		if (itemDict.containsKey("style")) {
			styleDict = itemDict.getMergedDictionary(rootProperties.getMergedChildDictionary(style,
					null));
		}
		return new LayoutView(this, rootStyle, style, defaultSize, styleDict);
	}

	/**
	 * Images not in CROP mode start at the layout's default size; setTransformation may change it
	 * later.
	 */
	private ImageView createImage(Dictionary itemDict) {
		Dictionary styleDict = getStyleDictionary(itemDict);

		ImageView image = new ImageView(styleDict);
		if (image.getDrawMode() != ImageView.DrawMode.CROP) {
			image.setSize(defaultSize);
		}
		return image;
	}

	/**
	 * The title is set only when the text is non-empty.
	 */
	private Button createButton(Dictionary itemDict) {
		Dictionary styleDict = getStyleDictionary(itemDict);
		Button button = new Button(styleDict);
		String buttonText = getString(styleDict);
		if (buttonText.length() > 0)
			button.setTitle(buttonText);
		return button;
	}

	/**
	 * A "pageSize" entry takes precedence over pageWidth/pageHeight, and components that are zero
	 * or negative are ignored.
	 */
	private ScrollView createScrollView(Dictionary itemDict) {
		ScrollView scrollView = new ScrollView();

		Size pageSize = itemDict.getSize("pageSize");
		boolean pageSizeSet = false;
		if (pageSize != null) {
			pageSizeSet = pageSize.width > 0 || pageSize.height > 0;
			if (pageSize.width > 0) {
				scrollView.setPageWidth((int) pageSize.width);
			}
			if (pageSize.height > 0) {
				scrollView.setPageHeight((int) pageSize.height);
			}
		} else {
			int width = itemDict.getInt("pageWidth");
			int height = itemDict.getInt("pageHeight");
			pageSizeSet = width > 0 || height > 0;
			if (width > 0) {
				scrollView.setPageWidth(width);
			}
			if (height > 0) {
				scrollView.setPageHeight(height);
			}
		}

		Dictionary scrollBarDict = itemDict.getDictionary("scrollBars", false);
		if (scrollBarDict != null) {
			boolean showHorizontal = scrollBarDict.getBoolean("showHorizontal");
			boolean showVertical = scrollBarDict.getBoolean("showVertical");
			if (showHorizontal || showVertical) {
				// Counts keys beyond the two flags, present ones only. Example: {showHorizontal:
				// true, showVertical: false} gives 2-1-0 = 1, so an existing style is sought; if
				// none exists, the built-in bars are used.
				boolean usingFactory = scrollBarDict.size() - (showHorizontal ? 1 : 0)
						- (showVertical ? 1 : 0) > 0;
				if (usingFactory) {
					String style = getExistingStyle(scrollBarDict);
					usingFactory = style != null;
					if (usingFactory) {
						ScrollView.ScrollBarFactory factory = ScrollView.getScrollBarFactory();
						if (showHorizontal) {
							scrollView.addScrollBar(factory.createScrollBar(style, true));
						}
						if (showVertical) {
							scrollView.addScrollBar(factory.createScrollBar(style, false));
						}
					}
				}

				if (!usingFactory) {
					scrollView.setShowsVerticalScrollBar(showVertical);
					scrollView.setShowsHorizontalScrollBar(showHorizontal);
				}
			}
		}

		scrollView.setClippingEnabled(true);

		// Content is built only when its "type" is exactly "content".
		Dictionary contentDict = itemDict.getDictionary("content", false);
		if (contentDict != null && contentDict.getString("type", "").equals("content")) {
			String oldItem = currentItem;
			try {
				// The suffix makes style lookups for the content use "<item>.content"; currentItem
				// is restored after the try, including after a caught exception.
				currentItem += ".content";
				View content = createLayoutView(contentDict);
				applyGenericProperties(contentDict, content);
				content.setCullRenderingOfClippedViews(true);

				scrollView.setContentView(content);

				// Page counts are used only when no page size was given. Example: content 2000
				// wide with pageCount.x 4 gives a page width of 500.
				if (!pageSizeSet) {
					Point pageCount = itemDict.getPoint("pageCount");
					if (pageCount != null) {
						if (pageCount.x > 0) {
							scrollView.setPageWidth((int) (content.getWidth() / pageCount.x));
						}
						if (pageCount.y > 0) {
							scrollView.setPageHeight((int) (content.getHeight() / pageCount.y));
						}
					} else {
						int pageCountX = itemDict.getInt("pageCountX");
						int pageCountY = itemDict.getInt("pageCountY");
						if (pageCountX > 0) {
							scrollView.setPageWidth((int) (content.getWidth() / pageCountX));
						}
						if (pageCountY > 0) {
							scrollView.setPageHeight((int) (content.getHeight() / pageCountY));
						}
					}
				}
			} catch (Exception e) {
				Log.tagE("Layout View", "Error while creating content view for %s(%s, %s)", e,
						currentItem, rootStyle, childStyle);
			}
			currentItem = oldItem;
		}

		return scrollView;
	}

}
