package com.welronix.ui;

import android.opengl.GLES10;

import com.welronix.system.saving.StateSaverException;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;
import com.welronix.ui.gl.GLArray;
import com.welronix.ui.gl.GLBridge;
import com.welronix.ui.interfaces.Transformable;
import com.welronix.ui.view.BufferedView;
import com.welronix.ui.view.Scene;
import com.welronix.util.Insets;
import com.welronix.util.IterableList;
import com.welronix.util.Point;
import com.welronix.util.RGBAColor;
import com.welronix.util.Rect;
import com.welronix.util.Size;
import com.welronix.util.StringUtilities;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;

/**
 * A rectangular area of the screen that can hold subviews. Views handle hit-testing of touches, positioning within the
 * view hierarchy and rendering of their own content (by default a background color). A "superview" owns "subviews"
 * that are ordered from back to front.
 * <p>
 * The position of a view is its x/y in the coordinate system of its parent. The anchor is the fraction of the size by
 * which the top left corner is offset from the position. An anchor of {0, 0} puts the top left corner at the position,
 * while an anchor of {0.5, 0.5} puts the top left corner at the position minus half the size. Scale and rotation are
 * applied around the anchor.
 */
public class View extends AbstractRenderableNode implements Transformable
{
	protected static BufferedView currentFramebufferView;

	private static final Rect tmpRect = new Rect();
	private static final Point tmpPoint = new Point();
	private static final Size tmpSize = new Size();

	private Rect myTmpRect;

	private static ThreadLocal<float[]> CUMULATIVE_TRANSFORM = new ThreadLocal<float[]>();

	private final static float[] BACKGROUND_COORDINATES = { 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f };
	private static final FloatBuffer BACKGROUND_COORDINATE_BUFFER;
	private final static GLArray BACKGROUND_GL_ARRAY;

	static
	{
		ByteBuffer byteBuffer = ByteBuffer.allocateDirect(8 * 4);
		byteBuffer.order(ByteOrder.nativeOrder());
		BACKGROUND_COORDINATE_BUFFER = byteBuffer.asFloatBuffer();
		BACKGROUND_GL_ARRAY = new GLArray(2, GLES10.GL_FLOAT, 0, 0, BACKGROUND_COORDINATE_BUFFER);
	}

	protected float backgroundR, backgroundG, backgroundB, backgroundA;
	private float x, y, width, height;
	private static final Point TOP_LEFT_ANCHOR = new Point();

	private Point anchorPoint = TOP_LEFT_ANCHOR;
	private boolean transformationNeedsUpdate;
	private float scaleX = 1, scaleY = 1;
	private float rotation;

	public int tag;

	protected String viewID;
	protected String name;

	private boolean exclusiveTouch;
	private boolean cullRenderingOfClippedViews;
	private int lastRenderedChildUID;

	private Window window;
	private boolean clippingEnabled;
	private Insets touchAreaPadding;
	private boolean passThroughTouches;

	/**
	 * Render state bits that are taken over while the background color is visible.
	 */
	private static final int CLOBBER_BACKGROUND_COLOR_MASK = 0x420;

	/**
	 * Create an empty, initialized view. This view will not have any position or size, and will not show anything on
	 * the screen.
	 */
	public View()
	{
		interactionEnabled = true;
	}

	protected View(PLStateLoader loader)
	{
		super(loader);
	}

	@Override
	public void initWithStateLoader(PLStateLoader loader) throws StateSaverException
	{
		super.initWithStateLoader(loader);

		RGBAColor backgroundColor = loader.getColor("bgcolor");
		if (backgroundColor != null)
		{
			setBackgroundColor(backgroundColor.r, backgroundColor.g, backgroundColor.b, backgroundColor.a);
		}

		exclusiveTouch = loader.getBoolean("exclusiveTouch");
		cullRenderingOfClippedViews = loader.getBoolean("cullRenderingOfClippedViews");

		touchAreaPadding = loader.getInsets("touchAreaPadding");
		passThroughTouches = loader.getBoolean("passThroughTouches");

		tag = loader.getInt("tag");
		name = loader.getString("name");
		viewID = loader.getString("viewID");
		anchorPoint = loader.getPoint("anchorPoint", TOP_LEFT_ANCHOR);
		// A missing scale loads as unit scale, 1, 1; saveState always writes a scale, so this only
		// matters for hand-made state.
		Point scale = loader.getPoint("scale", 1, 1);
		scaleX = scale.x;
		scaleY = scale.y;
		clippingEnabled = loader.getBoolean("clippingEnabled");
		rotation = loader.getFloat("rotation");

		Rect r = loader.getRect("rect", null);
		if (r != null)
		{
			x = r.x;
			y = r.y;
			width = r.width;
			height = r.height;
		}
		else
		{
			// Without a saved rect the view sizes to its children; these must already be loaded by
			// the superclass call above or the size comes out 0x0.
			sizeToFit();
		}

		// Fields were written directly, bypassing the setters, so the transform is marked stale by
		// hand.
		transformationNeedsUpdate = true;
	}

	@Override
	public void saveState(PLStateSaver saver) throws StateSaverException
	{
		super.saveState(saver);

		// A fully transparent black background is the default and is not written, so it loads back
		// as no color.
		if ((backgroundR != 0) || (backgroundG != 0) || (backgroundB != 0) || (backgroundA != 0))
		{
			saver.putColor("bgcolor", backgroundR, backgroundG, backgroundB, backgroundA);
		}

		saver.putBoolean("exclusiveTouch", exclusiveTouch);
		saver.putBoolean("cullRenderingOfClippedViews", cullRenderingOfClippedViews);

		saver.putInsets("touchAreaPadding", touchAreaPadding);
		saver.putBoolean("passThroughTouches", passThroughTouches);

		saver.putInt("tag", tag);
		saver.putString("name", name);
		saver.putString("viewID", viewID);
		// Compared by identity: only a private anchor is saved, and loading falls back to the
		// shared top-left one.
		if (anchorPoint != TOP_LEFT_ANCHOR)
		{
			saver.putPoint("anchorPoint", anchorPoint);
		}
		saver.putPoint("scale", scaleX, scaleY);
		saver.putBoolean("clippingEnabled", clippingEnabled);
		saver.putFloat("rotation", rotation);
		saver.putRect("rect", x, y, width, height);
	}

	@Override
	protected void loadChildren(List<Node> children)
	{
		for (Node node : children)
		{
			addSubview((View) node);
		}
	}

	/**
	 * Get the subviews owned by this view. The list is ordered back to front, or in the order they are rendered.
	 */
	public IterableList<View> getSubviews()
	{
		return getChildren();
	}

	/**
	 * Called before a subview is added to or removed from this view. Notifies the subview that its superview will
	 * change, and the subview and its descendants if their window will change.
	 */
	private void beforeMoveSubview(View subview, boolean isAddedNotRemoved)
	{
		// The old window is read before willMoveToSuperview, which may itself move the view.
		Window oldWindow = subview.window;
		subview.willMoveToSuperview(isAddedNotRemoved ? this : null);
		Window newWindow = isAddedNotRemoved ? this.getWindow() : null;
		if (oldWindow != newWindow)
		{
			// Window callbacks reach the whole subtree only when the window really changes, so
			// moving between views in one window skips them.
			subview.propagateWillMoveToWindow(newWindow);
		}
	}

	/**
	 * Called after a subview has been added to or removed from this view. Updates the window of the subview and its
	 * descendants if it changed, and notifies the subview that its superview changed.
	 */
	private void afterMoveSubview(View subview, View oldSuperview, boolean isAddedNotRemoved)
	{
		Window oldWindow = subview.window;
		Window newWindow = isAddedNotRemoved ? this.getWindow() : null;
		if (oldWindow != newWindow)
		{
			subview.propagateDidMoveFromWindow(newWindow, oldWindow);
		}
		subview.didMoveFromSuperview(oldSuperview);
	}

	/**
	 * Add the specified view as a child view of this one. The child view is owned by this view and will be rendered
	 * within the parent view, inheriting all transformations from it.
	 * 
	 * @param subview The subview to own
	 * @return {@code true} if subview was added as a subview
	 */
	public boolean addSubview(View subview)
	{
		return insertSubview(subview, getNumberOfChildren());
	}

	/**
	 * Add the specified view as a child view of this one. The child view is owned by this view and will be rendered
	 * within the parent view, inheriting all transformations from it.
	 * 
	 * @param subview The subview to own
	 * @param index Index to add the view at. Should lie between 0 and
	 *            {@link AbstractRenderableNode#getNumberOfChildren()}, inclusive.
	 * @return {@code true} if subview was added as a subview
	 */
	public boolean insertSubview(View subview, int index)
	{
		View oldSuperview = subview.getSuperview();
		// Reordering inside the same superview is not a move, so no move or window callbacks fire.
		if (oldSuperview == this) return insertAbstractRenderableNode(subview, index);

		beforeMoveSubview(subview, true);
		boolean result = insertAbstractRenderableNode(subview, index);
		afterMoveSubview(subview, oldSuperview, true);
		// The after-move callbacks run even when insertion reports failure.
		return result;
	}

	/**
	 * Remove the given subview as a child view of this one. The child view is no longer owned by this view and is no
	 * longer drawn.
	 * 
	 * @param subview The subview to remove
	 * @return {@code true} if subview was removed as a subview, or {@code false} if the subview was not a child view of
	 *         this one.
	 */
	public boolean removeSubview(View subview)
	{
		// The parent check is the cheap one and runs before the list search.
		if (subview.parent != this || !getSubviews().contains(subview)) return false;

		beforeMoveSubview(subview, false);
		boolean result = removeAbstractRenderableNode(subview);
		afterMoveSubview(subview, this, false);
		return result;
	}

	/**
	 * Remove one of the child views of this one. The child view at the given index is no longer owned by this view
	 * and is no longer drawn.
	 * 
	 * @param index The index in the list of subviews of the subview to remove
	 * @return {@code true} if a view was removed as a subview at the given position
	 */
	public boolean removeSubviewAtIndex(int index)
	{
		View subview = getSubviewAtIndex(index);
		if (subview == null) return false;

		beforeMoveSubview(subview, false);
		boolean result = removeAbstractRenderableNodeAtIndex(index);
		afterMoveSubview(subview, this, false);
		return result;
	}

	/**
	 * Remove all of the child views of this one. Child views are no longer owned by this view and are no longer drawn.
	 */
	public void removeAllSubviews()
	{
		removeSubviews(getSubviews());
	}

	/**
	 * Remove the given subviews as child views of this one. The child views are no longer owned by this view and are no
	 * longer drawn.
	 * 
	 * @param subviews A list of views to remove. Note that any views listed here that aren't child views of this view
	 *            will be ignored.
	 * @return {@code true} if any views were removed as subviews
	 */
	public boolean removeSubviews(List<? extends View> subviews)
	{
		ArrayList<View> subviewsToRemove = new ArrayList<View>(subviews);
		// Drops views that are not children, so the callbacks below only fire for views actually
		// removed.
		subviewsToRemove.retainAll(getSubviews());

		for (View viewToRemove : subviewsToRemove)
		{
			// Calls run on each removed view with itself as receiver, so this.getWindow() inside
			// resolves to the child's own window, not this view's.
			viewToRemove.beforeMoveSubview(viewToRemove, false);
		}
		removeAbstractRenderableNodes(subviewsToRemove);
		for (View viewToRemove : subviewsToRemove)
		{
			viewToRemove.afterMoveSubview(viewToRemove, this, false);
		}
		return subviewsToRemove.size() > 0;
	}

	/**
	 * Remove this view from its parent. This is equivalent to calling {@code getSuperview().removeSubview(this)}, but
	 * does not throw a {@link NullPointerException} (and does nothing) when the superview is not set.
	 */
	@Override
	public void removeFromParent()
	{
		View superview = getSuperview();
		if (superview != null)
		{
			superview.removeSubview(this);
		}
	}

	/**
	 * Ensure that the given view renders as close to the end of the frame as possible. This will result in it covering
	 * all of the previous subviews.
	 * 
	 * @param subview A child view to move to the end of the list.
	 * @return {@code true} if {@code subview} was moved to the front
	 */
	public boolean bringSubviewToFront(View subview)
	{
		return bringAbstractRenderableNodeToFront(subview);
	}

	/**
	 * Ensure that the given view renders as close to the beginning of the frame as possible. This will result in it
	 * being covered by all of the other subviews (when they overlap).
	 * 
	 * @param subview A child view to move to the beginning of the list.
	 * @return {@code true} if {@code subview} was moved to the back
	 */
	public boolean sendSubviewToBack(View subview)
	{
		return sendAbstractRenderableNodeToBack(subview);
	}

	/**
	 * Get the ith subview, based on the list returned by {@link #getSubviews()}.
	 * 
	 * @param index The index of the subview to get
	 * @return The {@code index}th subview
	 */
	public View getSubviewAtIndex(int index)
	{
		return (View) getNodeAtIndex(index);
	}

	/**
	 * Get the view's ID, as set with {@link #setID(String)} or loaded from the view's saved state.
	 * 
	 * @see #getViewWithID
	 */
	public String getID()
	{
		return viewID;
	}

	/**
	 * Set the view's ID.
	 * 
	 * @see #getViewWithID
	 */
	public void setID(String newViewID)
	{
		this.viewID = newViewID;
	}

	/**
	 * Get the view's name, as set with {@link #setName(String)} or loaded from the view's saved state.
	 * 
	 * @see #setName
	 */
	public String getName()
	{
		return name;
	}

	/**
	 * Set the view's name.
	 * 
	 * @see #getName
	 */
	public void setName(String newName)
	{
		this.name = newName;
	}

	/**
	 * Find this view or a view beneath it that has the given ID.
	 * 
	 * @param id The requested view's ID
	 * @return The view with requested ID, or {@code null} if a view with ID could not be found. If multiple views have
	 *         the same ID, the first in breadth-first order will be chosen.
	 */
	@SuppressWarnings("unchecked")
	public <T extends View> T getViewWithID(String id)
	{
		Queue<View> queue = new ArrayDeque<View>();
		queue.add(this);

		View view;
		do
		{
			view = queue.poll();
			if (view == null) break;

			String viewID = view.getID();
			// A null id matches the first view without an ID; otherwise comparison is by equals.
			// The queue gives breadth-first order, nearest views first.
			if ((id == null && viewID == null) || (id != null && id.equals(view.getID())))
				return (T) view;
			else
				queue.addAll(view.getSubviews());
		} while (true);

		return null;
	}

	/**
	 * Find this view or a view beneath it that has the given tag.
	 * 
	 * @param tag The requested view's tag
	 * @return The view with requested tag, or {@code null} if a view with tag could not be found
	 */
	@SuppressWarnings("unchecked")
	public <T extends View> T getViewWithTag(int tag)
	{
		// Depth-first, so a deeper match in an earlier subview wins over a shallower one in a
		// later subview.
		if (this.tag == tag) return (T) this;

		T matchingView;
		for (View view : getSubviews())
		{
			matchingView = view.getViewWithTag(tag);
			if (matchingView != null) return matchingView;
		}

		return null;
	}

	/**
	 * Get all views nested beneath this one that have the given name as specified with {@link #setName(String)}. Both
	 * this view and all subviews will be searched.
	 * 
	 * @param viewName Name of the view to search for.
	 * @return list of views that have this exact name
	 */
	public List<View> getViewsWithName(String viewName)
	{
		return getViewsWithName(viewName, new ArrayList<View>());
	}

	/**
	 * Gets and appends all views nested beneath this one that have the given name as specified using
	 * {@link #setName(String)}.
	 * 
	 * @param viewName the name to search for
	 * @param matches the list to add the views to.
	 * @return the same {@code matches} list instance
	 */
	public List<View> getViewsWithName(String viewName, List<View> matches)
	{
		if (name != null && name.equals(viewName)) matches.add(this);
		for (View view : getSubviews())
			view.getViewsWithName(viewName, matches);
		return matches;
	}

	/**
	 * Called when this view is about to be inserted in the hierarchy attached to a {@link Window}, or when it is about
	 * to be removed from such a hierarchy.
	 * 
	 * @param newWindow The window that this view will belong to, or {@code null} if this View will not be attached to a
	 *            Window.
	 */
	public void willMoveToWindow(Window newWindow)
	{

	}

	/**
	 * Called when this view has been inserted in the hierarchy attached to a {@link Window}, or when it has been
	 * removed from such a hierarchy.
	 * 
	 * @param oldWindow The window that this view belonged to before it moved, or {@code null} if this View was not
	 *            previously attached to a Window.
	 */
	public void didMoveFromWindow(Window oldWindow)
	{

	}

	/**
	 * Called when this view is about to become the child of another, or when it is about to lose its parent
	 * (regardless of {@link Window window} membership).
	 * 
	 * @param newSuperview The view that this view will be a child of, or {@code null} if it will not have a parent.
	 */
	public void willMoveToSuperview(View newSuperview)
	{

	}

	/**
	 * Called after this view has become the child of another, or after it has lost its parent (regardless of
	 * {@link Window window} membership).
	 * 
	 * @param oldSuperview The view that this view was a child of, or {@code null} if it did not have a parent.
	 */
	public void didMoveFromSuperview(View oldSuperview)
	{

	}

	/**
	 * Propagate {@link #willMoveToWindow(Window)} to all subviews
	 */
	private void propagateWillMoveToWindow(Window window)
	{
		willMoveToWindow(window);
		for (View view : getSubviews())
			view.propagateWillMoveToWindow(window);
	}

	/**
	 * Propagate {@link #didMoveFromWindow(Window)} to all subviews
	 */
	private void propagateDidMoveFromWindow(Window newWindow, Window oldWindow)
	{
		// The window field is set before the callback so didMoveFromWindow already sees the new
		// window, and parents see it before their subviews.
		this.window = newWindow;
		didMoveFromWindow(oldWindow);
		for (View view : getSubviews())
			view.propagateDidMoveFromWindow(newWindow, oldWindow);
	}

	/**
	 * Get this view's anchor point. The returned point is the one used by this view.
	 * 
	 * @return The fraction along x and y (respectively) to offset the position to get to the top left corner.
	 */
	public Point getAnchorPoint()
	{
		// The shared anchor is swapped for a private copy before being handed out, because callers
		// may mutate the returned point and that would move every other top-left anchored view.
		if (anchorPoint == TOP_LEFT_ANCHOR)
		{
			anchorPoint = new Point();
		}
		return anchorPoint;
	}

	/**
	 * <p>
	 * Set the view's anchor point. The "anchor" point is a fraction along x and y (respectively) to offset the position
	 * to get to the top left corner. In each dimension, it is a multiplier on the size of the view to get from the
	 * position to the top left corner.
	 * </p>
	 * 
	 * <p>
	 * Changing the anchor point does not move the view; instead the position is changed to the location of the new
	 * anchor point in the superview.
	 * </p>
	 * 
	 * @param newAnchorPoint The new anchor point
	 */
	public void setAnchorPoint(Point newAnchorPoint)
	{
		setAnchorPoint(newAnchorPoint.x, newAnchorPoint.y);
	}

	/**
	 * Set the view's anchor point. The "anchor" point is a fraction along x and y (respectively) to offset the position
	 * to get to the top left corner. In each dimension, it is a multiplier on the size of the view to get from the
	 * position to the top left corner.
	 * 
	 * @param anchorX The fraction along x to offset the position to get to the top left corner.
	 * @param anchorY The fraction along y to offset the position to get to the top left corner.
	 * @see #setAnchorPoint(Point)
	 */
	public void setAnchorPoint(float anchorX, float anchorY)
	{
		if (anchorX == anchorPoint.x && anchorY == anchorPoint.y)
			return;

		// The old transform is needed below to find where the new anchor sits in the superview, so
		// it must be current before the anchor is replaced.
		if (transformationNeedsUpdate)
			updateTransformation();

		// TOP_LEFT_ANCHOR is shared by every view and must never be mutated, so the first non-zero
		// anchor gets its own Point instead of being set in place.
		if (anchorPoint == TOP_LEFT_ANCHOR)
		{
			anchorPoint = new Point(anchorX, anchorY);
		}
		else
		{
			if (anchorX == 0 && anchorY == 0)
			{
				// A zero anchor goes back to the shared instance, which lets saveState skip
				// writing it and keeps getRect and the transform on their cheapest path.
				anchorPoint = TOP_LEFT_ANCHOR;
			}
			else
			{
				anchorPoint.set(anchorX, anchorY);
			}
		}
		float anchorXTimesWidth = width * anchorPoint.x;
		float anchorYTimesHeight = height * anchorPoint.y;

		// The anchor changes but the view must not move, so the position becomes where the new
		// anchor lands under the old transform (refreshed above). Example: width 100, no scale or
		// rotation, top left at 10 and anchor moving to {0.5, 0}: x = 1 * 50 + 10 = 60.
		x = t[0] * anchorXTimesWidth + t[4] * anchorYTimesHeight + t[12];
		y = anchorXTimesWidth * t[1] + anchorYTimesHeight * t[5] + t[13];

		transformationNeedsUpdate = true;
	}

	/**
	 * Get the current X coordinate of the anchor. Equivalent to {@code getAnchorPoint().x}, but with no object
	 * allocation.
	 */
	public float getAnchorX()
	{
		return anchorPoint.x;
	}

	/**
	 * Get the current Y coordinate of the anchor. Equivalent to {@code getAnchorPoint().y}, but with no object
	 * allocation.
	 */
	public float getAnchorY()
	{
		return anchorPoint.y;
	}

	/**
	 * Get the position, with the position being defined as the location of the top-left corner, offset by the {@link
	 * #getAnchorPoint() anchor} of this view. This allows for convenient translation/rotation around a point other than
	 * the top left corner.
	 */
	@Override
	public Point getPosition()
	{
		return new Point(x, y);
	}

	/**
	 * Fill in the given Point with the view's position. Like {@link #getPosition()}, but avoids allocations. The
	 * parameter is returned as well.
	 * 
	 * @param pointToReuse The point to fill in with the position.
	 * @return The same instance of {@link Point}.
	 */
	@Override
	public Point getPosition(Point pointToReuse)
	{
		return pointToReuse.set(x, y);
	}

	/**
	 * Set the view's position, with the position being defined as the location of the top-left corner, offset by the
	 * {@link #getAnchorPoint() anchor} of this view.
	 * 
	 * @param newPosition The new position
	 */
	@Override
	public void setPosition(Point newPosition)
	{
		setPositionAndSize(newPosition.x, newPosition.y, width, height);
	}

	/**
	 * Set the X and Y components of the view's position, with the position being defined as the location of the
	 * top-left corner, offset by the {@link #getAnchorPoint() anchor} of this view.
	 * 
	 * @param xPosition The new X coordinate of the position
	 * @param yPosition The new Y coordinate of the position
	 * @see #setPosition(Point)
	 */
	@Override
	public void setPosition(float xPosition, float yPosition)
	{
		setPositionAndSize(xPosition, yPosition, width, height);
	}

	/**
	 * Get the current X coordinate of the position. Equivalent to {@code getPosition().x}, but with no object
	 * allocation.
	 */
	@Override
	public float getX()
	{
		return x;
	}

	/**
	 * Set the X component of the position.
	 * 
	 * @see #setPosition(Point)
	 */
	@Override
	public void setX(float newXPosition)
	{
		setPositionAndSize(newXPosition, y, width, height);
	}

	/**
	 * Get the current Y coordinate of the position. Equivalent to {@code getPosition().y}, but with no object
	 * allocation.
	 */
	@Override
	public float getY()
	{
		return y;
	}

	/**
	 * Set the Y component of the position.
	 * 
	 * @see #setPosition(Point)
	 */
	@Override
	public void setY(float newYPosition)
	{
		setPositionAndSize(x, newYPosition, width, height);
	}

	/**
	 * Get the view's current x and y size.
	 * 
	 * @see #setSize
	 */
	public Size getSize()
	{
		return new Size(width, height);
	}

	/**
	 * Fill in the given Size with the view's size. Like {@link #getSize()}, but avoids allocations. The parameter is
	 * returned as well.
	 * 
	 * @param sizeToReuse The {@code Size} to fill in with the size.
	 * @return The same instance of {@link Size}.
	 */
	public Size getSize(Size sizeToReuse)
	{
		return sizeToReuse.set(width, height);
	}

	/**
	 * Get the view's width. Equivalent to {@code getSize().width}, but without object allocation.
	 */
	public float getWidth()
	{
		return width;
	}

	/**
	 * Get the view's height. Equivalent to {@code getSize().height}, but without object allocation.
	 */
	public float getHeight()
	{
		return height;
	}

	/**
	 * Set the view's size.
	 * 
	 * @see #setPosition
	 */
	public void setSize(Size newSize)
	{
		setPositionAndSize(x, y, newSize.width, newSize.height);
	}

	/**
	 * Set the view's x and y size.
	 * 
	 * @param newWidth The new width
	 * @param newHeight The new height
	 * @see #setPosition
	 */
	public void setSize(float newWidth, float newHeight)
	{
		setPositionAndSize(x, y, newWidth, newHeight);
	}

	/**
	 * Set the view's width.
	 * 
	 * @see #setPosition
	 */
	public void setWidth(float newWidth)
	{
		setPositionAndSize(x, y, newWidth, height);
	}

	/**
	 * Set the view's height.
	 * 
	 * @see #setPosition
	 */
	public void setHeight(float newHeight)
	{
		setPositionAndSize(x, y, width, newHeight);
	}

	/**
	 * Return an editable copy of this view's top left corner and size.
	 * 
	 * @return The return value is editable by the caller and changing the result will not affect the view's
	 *         positioning and size.
	 */
	public Rect getRect()
	{
		return getRect(new Rect());
	}

	/**
	 * Fill in the given rectangle with this view's top left corner and size.
	 * 
	 * @param into A rectangle to fill with the data. Changing it afterwards will not affect the view's positioning and
	 *            size.
	 * @return A reference to the same rectangle provided in "into."
	 */
	public Rect getRect(Rect into)
	{
		return into.set(x - anchorPoint.x * width, y - anchorPoint.y * height, width, height);
	}

	/**
	 * Set the view's position and size.
	 * 
	 * @param rect The rect describing the top left corner and size. Note that the x/y coordinates will be converted to
	 *            be the position, not the top left corner.
	 * @see #setPosition
	 */
	public void setRect(Rect rect)
	{
		setPositionAndSize(rect.x + anchorPoint.x * rect.width, rect.y + anchorPoint.y * rect.height, rect.width,
				rect.height);
	}

	/**
	 * Set the view's position and size.
	 * 
	 * @param xPosition X coordinate of the top left corner (as returned by {@link #getRect()}). The position is
	 *            computed from it using the anchor.
	 * @param yPosition Y coordinate of the top left corner (as returned by {@link #getRect()}). The position is
	 *            computed from it using the anchor.
	 * @param newWidth New width of the view
	 * @param newHeight New height of the view
	 * @see #setPosition
	 */
	public void setRect(float xPosition, float yPosition, float newWidth, float newHeight)
	{
		setPositionAndSize(xPosition + newWidth * anchorPoint.x, yPosition + newHeight * anchorPoint.y, newWidth, newHeight);
	}

	/**
	 * Set the position and size of the view
	 * 
	 * @param xPosition X coordinate of the position to set for this view.
	 * @param yPosition Y coordinate of the position to set for this view.
	 * @param newWidth New width of the view
	 * @param newHeight New height of the view
	 * @see #setPosition
	 */
	public void setPositionAndSize(float xPosition, float yPosition, float newWidth, float newHeight)
	{
		// Returning early on equal values keeps the cached transform valid and avoids a rebuild
		// every frame for unchanged layouts.
		if (x == xPosition && y == yPosition && width == newWidth && height == newHeight)
			return;

		width = newWidth;
		height = newHeight;

		// With a non-zero anchor a size change moves the top left corner even when the position
		// stays put, so the transform has to be rebuilt; with a zero anchor a pure resize leaves
		// the transform as it is.
		if (x != xPosition || y != yPosition || anchorPoint.x != 0 || anchorPoint.y != 0)
		{
			x = xPosition;
			y = yPosition;

			transformationNeedsUpdate = true;
		}
	}

	/**
	 * Return an editable copy of this view's bounding box, in the superview's coordinate system.
	 * 
	 * @return The editable bounding box.
	 */
	public Rect getBoundingBox()
	{
		return getBoundingBox(new Rect());
	}

	/**
	 * Fill in the given rectangle with this view's bounding box, in the superview's coordinate system. The result is
	 * also returned for convenience.
	 * 
	 * @param boundingBoxRect A rectangle to fill in with the bounding box
	 * @return The rect provided as {@code boundingBoxRect}
	 */
	public Rect getBoundingBox(Rect boundingBoxRect)
	{
		if (transformationNeedsUpdate)
		{
			updateTransformation();
		}
		if (transformType == TransformType.Translation)
		{
			// Not scaled or rotated, so the rect is the bounding box
			return getRect(boundingBoxRect);
		}

		// Corners of the view in the local space
		float[] corners = new float[] { 0, 0, width, 0, width, height, 0, height };

		// Convert to our superview (in place)
		convertPoints(corners, this, getSuperview());

		// And update the bounding rect with those corners
		return boundingBoxRect.set(corners);
	}

	/**
	 * Resize this view to fit its current subviews, as calculated by their bounding boxes.
	 */
	public void sizeToFit()
	{
		int childCount = getNumberOfChildren();
		if (childCount == 0)
		{
			setSize(0, 0);
		}
		else
		{
			// Starting the union at the origin makes the size reach from 0 to the farthest child
			// edge, even when no child touches the origin.
			Rect boundingBox = new Rect(0, 0, 0, 0);
			for (View subview : getSubviews())
			{
				// tmpRect is a shared static, so this method is not reentrant with other code that
				// uses it.
				subview.getBoundingBox(tmpRect);
				// Parts of a child lying above or left of this view's origin are cut off, because
				// the size grows only to the right and down from the origin. Example: child box x
				// -10, width 30 counts as x 0, width 20.
				if (tmpRect.x < 0)
				{
					tmpRect.width += tmpRect.x;
					tmpRect.x = 0;
				}
				if (tmpRect.y < 0)
				{
					tmpRect.height += tmpRect.y;
					tmpRect.y = 0;
				}
				boundingBox.union(tmpRect);
			}

			setSize(boundingBox.width, boundingBox.height);
		}
	}

	/**
	 * Get whether exclusive touch behavior is enabled or not. The exclusive touch flag signals that if this view is
	 * touched, no other view should be touched at the same time.
	 * 
	 * @return {@code true} if exclusive touches are enabled, {@code false} otherwise (the default).
	 */
	@Override
	public boolean isExclusiveTouch()
	{
		return exclusiveTouch;
	}

	/**
	 * Enable or disable exclusive touch behavior.
	 * 
	 * @param exclusiveTouch {@code true} if this view should be the only one touched at a time, {@code false} if not.
	 */
	public void setExclusiveTouch(boolean exclusiveTouch)
	{
		this.exclusiveTouch = exclusiveTouch;
	}

	/**
	 * Return the Scene containing this view, which may be the view itself.
	 * 
	 * @return the Scene containing the current View, or {@code null} if this view is not currently in a Scene.
	 */
	public Scene getScene()
	{
		Node node = this;

		while (node != null && !(node instanceof Scene))
		{
			node = node.getParentNode();
		}

		return (Scene) node;
	}

	/**
	 * Return the window this view is contained in, or {@code null} if it is not contained within a window.
	 * 
	 * @return The current Window of the current view, if there is such a window
	 */
	public Window getWindow()
	{
		return window;
	}

	/**
	 * Return the superview of this view, or {@code null} if the view has no superview.
	 * 
	 * @return This view's superview
	 */
	public View getSuperview()
	{
		Node parent = getParentNode();
		return parent instanceof View ? (View) parent : null;
	}

	/**
	 * Determine if this View is interactable - both visible and {@link #interactionEnabled}.
	 * 
	 * @see #hitTest(float, float)
	 */
	@Override
	public boolean isInteractionEnabled()
	{
		return isVisible() && super.isInteractionEnabled();
	}

	/**
	 * Get the Insets defining additional padding around the bounds of this view for touch events. Positive values
	 * extend the touch area outwards on the respective edge. If {@code null}, no additional touch area is defined.
	 * 
	 * @return Touch padding for this view
	 */
	public Insets getTouchAreaPadding()
	{
		return touchAreaPadding;
	}

	/**
	 * Set the Insets defining additional padding around the bounds of this view for touch events. Positive values
	 * extend the touch area outwards on the respective edge.
	 * 
	 * @param padding The Insets object defining touch padding for this view
	 */
	public void setTouchAreaPadding(Insets padding)
	{
		this.touchAreaPadding = padding;
	}

	/**
	 * Set the additional padding around the bounds of this view for touch events. Positive values extend the touch area
	 * outwards on the respective edge.
	 * 
	 * @param left Touch padding on the left edge
	 * @param top Touch padding on the top edge
	 * @param right Touch padding on the right edge
	 * @param bottom Touch padding on the bottom edge
	 * @see #setTouchAreaPadding(Insets)
	 */
	public void setTouchAreaPadding(float left, float top, float right, float bottom)
	{
		if (touchAreaPadding == null)
		{
			if (left == 0 && right == 0 && top == 0 && bottom == 0)
				return;
			else
				touchAreaPadding = new Insets();
		}
		touchAreaPadding.set(left, top, right, bottom);
	}

	/**
	 * Get whether touches pass through this view. If {@code true}, a touch within this view that doesn't hit one of
	 * its subviews doesn't hit this view either.
	 * 
	 * @return {@code false} (the default) if this view itself can be hit by touches.
	 */
	public boolean getPassThroughTouches()
	{
		return passThroughTouches;
	}

	/**
	 * Set whether touches pass through this view. If {@code true}, a touch within this view that doesn't hit one of
	 * its subviews doesn't hit this view either.
	 * 
	 * @param passThroughTouches {@code true} if only subviews of this view should be hit by touches
	 */
	public void setPassThroughTouches(boolean passThroughTouches)
	{
		this.passThroughTouches = passThroughTouches;
	}

	/**
	 * Set the background color of this view.
	 * 
	 * @param r Red component of the color
	 * @param g Green component of the color
	 * @param b Blue component of the color
	 * @param a Alpha component of the color. The color is not premultiplied.
	 * @see #setBackgroundColor(RGBAColor)
	 */
	public void setBackgroundColor(float r, float g, float b, float a)
	{
		// Only alpha changes need new render settings, since only alpha decides whether the
		// background draws at all.
		boolean alphaChanged = a != backgroundA;
		boolean hadContent = getHasContent();
		boolean needsBlending = needsBlending();
		backgroundR = r;
		backgroundG = g;
		backgroundB = b;
		backgroundA = a;
		boolean hasContent = getHasContent();
		boolean newNeedsBlending = needsBlending();
		// Content and blending flags are compared against their state before the change, so the
		// setters only run on a real transition.
		if (hadContent != hasContent) setHasContent(hasContent);
		if (needsBlending != newNeedsBlending) setBlendingEnabled(newNeedsBlending);
		if (alphaChanged) setupRenderSettings();
	}

	/**
	 * Update which render state bits are cleared and clobbered depending on whether the background is visible, and
	 * reset the texture array.
	 */
	private void setupRenderSettings()
	{
		// A visible background takes over the state bits in the mask, so they are dropped from
		// active changes and claimed as clobbered; a transparent one gives them back.
		if (backgroundA != 0)
		{
			// Since we are clearing these bits, make sure to mark them unknown so we don't
			// detect redundancies with the values set below
			setActiveChanges(getActiveChanges() & ~CLOBBER_BACKGROUND_COLOR_MASK);
			setClobberMask(getClobberMask() | CLOBBER_BACKGROUND_COLOR_MASK);
		}
		else
		{
			setClobberMask(getClobberMask() & ~CLOBBER_BACKGROUND_COLOR_MASK);
		}

		// Reset the texture as well
		setTextureArray(null);
	}

	/**
	 * Set the background color of this view.
	 * 
	 * @param color The RGBA Color to set this view's background to, or {@code null} to clear it. The color is not
	 *            premultiplied.
	 */
	public void setBackgroundColor(RGBAColor color)
	{
		if (color == null) setBackgroundColor(0, 0, 0, 0);
		else
			setBackgroundColor(color.r, color.g, color.b, color.a);
	}

	/**
	 * Fill in an RGBAColor object with this view's background color.
	 * 
	 * @param backgroundColor Object to fill with the background color. If {@code null}, a new object will be allocated,
	 *            filled, and returned.
	 * @return The filled color. This will be the same instance provided if it's not {@code null}.
	 */
	public RGBAColor getBackgroundColor(RGBAColor backgroundColor)
	{
		if (backgroundColor == null)
		{
			backgroundColor = new RGBAColor();
		}
		return backgroundColor.set(backgroundR, backgroundG, backgroundB, backgroundA);
	}

	@Override
	public boolean getHasContent()
	{
		return (backgroundA != 0f);
	}

	@Override
	public boolean needsBlending()
	{
		// A fully opaque background draws without blending; any partial alpha, or a superclass
		// need, turns blending on.
		return (backgroundA != 0f && backgroundA < 1f) || super.needsBlending();
	}

	@Override
	public Node hitTest(float x, float y)
	{
		if (!interactionEnabled || !visible) return null;

		tmpPoint.set(x, y);
		// Untransforming puts the touch into this view's local space, where the bounds are simply
		// 0..width and 0..height regardless of anchor, scale or rotation.
		if (!untransform(tmpPoint))
		{
			return null;
		}
		x = tmpPoint.x;
		y = tmpPoint.y;

		float left = 0, top = 0, right = this.width, bottom = this.height;

		Insets touchPaddingInsets = getTouchAreaPadding();
		if (touchPaddingInsets != null)
		{
			// Positive padding grows the touch area outward; negative padding shrinks it.
			left -= touchPaddingInsets.left;
			top -= touchPaddingInsets.top;
			right += touchPaddingInsets.right;
			bottom += touchPaddingInsets.bottom;
		}

		// Edges are inclusive, so a touch exactly on the right or bottom border still hits.
		if (x >= left && y >= top && x <= right && y <= bottom)
		{
			Node child = hitTestChildren(x, y);
			// Children win over the parent. With passThroughTouches a touch that misses every
			// child returns null, letting views behind this one get it.
			return (child != null) ? child : (passThroughTouches ? null : this);
		}

		return null;
	}

	/**
	 * Called from the {@link #hitTest(float, float)} method, after the given point is proven to be within the bounds of
	 * the view. Hit-tests the subviews from front to back, with the given point expressed in this view's local
	 * coordinate system.
	 */
	protected Node hitTestChildren(float x, float y)
	{
		List<View> subviews = getSubviews();
		Node hitChild;

		// Walks from the last subview back, since later subviews are drawn on top and must get the
		// touch first.
		for (int i = subviews.size() - 1; i >= 0; i--)
		{
			hitChild = subviews.get(i).hitTest(x, y);
			if (hitChild != null) return hitChild;
		}
		return null;
	}

	/**
	 * Convert a point in one view's coordinate system to another view.
	 * 
	 * @param pointInFromView A point to convert. This point is not modified unless it is the same object as
	 *            {@code pointOut}.
	 * @param fromView The view providing the input point's coordinate system.
	 * @param toView The view whose coordinate system the result will be in.
	 * @param pointOut A point to fill in with the result. It is first set to {@code pointInFromView}.
	 * @return {@code pointOut} on success, or {@code null} if the conversion could not be done (for instance, if a view
	 *         is {@code null} or the two views aren't part of the same hierarchy).
	 */
	public static Point convertPoint(Point pointInFromView, View fromView, View toView, Point pointOut)
	{
		pointOut.set(pointInFromView);
		Point result = internalConvertPoint(pointOut, fromView, toView);
		if (result != null)
		{
			pointOut.set(result);
		}
		else
		{
			pointOut = null;
		}
		return pointOut;
	}

	/**
	 * Method to handle recursive logic of point conversion. See the public one ({@link #convertPoint(Point, View, View,
	 * Point)} for a description. This won't modify pointOut if it returns null.
	 */
	private static Point internalConvertPoint(Point pointOut, View fromView, View toView)
	{
		if (fromView == null || toView == null) return null;

		if (fromView != toView)
		{
			float pointOutX = pointOut.x;
			float pointOutY = pointOut.y;
			fromView.transform(pointOut);
			// First tries treating toView as an ancestor of fromView by walking up from fromView;
			// on failure the point is restored and toView is instead treated as a descendant,
			// walking up from it and untransforming on the way back down.
			if (internalConvertPoint(pointOut, fromView.getSuperview(), toView) == null)
			{
				// The point was already transformed by fromView above, so it must be restored
				// before the second search starts from scratch.
				pointOut.x = pointOutX;
				pointOut.y = pointOutY;
				if (internalConvertPoint(pointOut, fromView, toView.getSuperview()) == null
						|| !toView.untransform(pointOut))
				{
					// Restored on failure so internalConvertPoint never leaves the caller's point
					// half converted.
					pointOut.x = pointOutX;
					pointOut.y = pointOutY;
					return null;
				}
			}
		}
		return pointOut;
	}

	/**
	 * Helper method for converting points. This transforms the given point from this view's local coordinate system to
	 * its superview.
	 */
	private void transform(Point point)
	{
		if (transformationNeedsUpdate)
		{
			updateTransformation();
		}
		switch (transformType)
		{
			case Translation:
				point.x += t[12];
				point.y += t[13];
				break;
			case NoRotation:
				point.x = point.x * t[0] + t[12];
				point.y = point.y * t[5] + t[13];
				break;
			case Rotated:
				{
					float newX = t[0] * point.x + t[4] * point.y + t[12];
					point.y = t[1] * point.x + t[5] * point.y + t[13];
					point.x = newX;
					break;
				}
		}
	}

	/**
	 * Helper method for converting points. This converts, in place, a point that's in the superview's coordinate system
	 * to this view's local coordinate system.
	 * <p>
	 * Note: if the view's transform is not invertible (for instance, if the view has a scale of zero) the point is not
	 * converted and {@code false} is returned.
	 * 
	 * @param point The point being converted in place.
	 * @return {@code true} on success, or {@code false} if the transform was not invertible.
	 */
	private boolean untransform(Point point)
	{
		if (transformationNeedsUpdate)
		{
			updateTransformation();
		}
		switch (transformType)
		{
			case Translation:
				point.x -= t[12];
				point.y -= t[13];
				break;
			case NoRotation:
				// A zero scale on either axis collapses the view onto a line or point, which
				// cannot be inverted; hit-testing then treats the view as missed.
				if (t[0] != 0 && t[5] != 0)
				{
					point.x = (point.x - t[12]) / t[0];
					point.y = (point.y - t[13]) / t[5];
				}
				else return false;
				break;
			case Rotated:
				{
					// Determinant of the 2x2 part; zero means scale 0 on some axis and no inverse,
					// so the point is left untouched and false is returned.
					float xxyyMinusxyyx = t[0] * t[5] - t[4] * t[1];
					if (xxyyMinusxyyx != 0)
					{
						float invxxyyMinusxyyx = 1 / xxyyMinusxyyx;
						float itx = t[5] * invxxyyMinusxyyx;
						float ity = -t[1] * invxxyyMinusxyyx;
						float itxy = -t[4] * invxxyyMinusxyyx;
						float ityy = t[0] * invxxyyMinusxyyx;

						float iTx = t[12] * itx + t[13] * itxy;
						float iTy = t[12] * ity + t[13] * ityy;
						float newX = itx * point.x + itxy * point.y - iTx;
						point.y = ity * point.x + ityy * point.y - iTy;
						point.x = newX;
					}
					else return false;
					break;
				}
		}
		return true;

	}

	/**
	 * Helper method for converting sizes from one view's coordinate system to another's. Only the scales of the views
	 * are taken into account; rotation is ignored.
	 * 
	 * @param size A size to convert. This input is modified in place.
	 * @param fromView The view providing the input size's coordinate system.
	 * @param toView The view whose coordinate system the result will be in.
	 * @return {@code size} on success, or {@code null} if the conversion could not be done (if a view is {@code null}
	 *         or the views aren't part of the same hierarchy).
	 */
	private static Size convertSize(Size size, View fromView, View toView)
	{
		if (fromView == null || toView == null) return null;

		if (fromView != toView)
		{
			float originalWidth = size.width;
			float originalHeight = size.height;
			// Unlike point, size does not depend on the origin of the view, only scale
			size.width *= fromView.getScaleX();
			size.height *= fromView.getScaleY();
			// Same two-direction search as internalConvertPoint, but only scale is applied, so a
			// rotated view gives a size along its own axes, not its rotated extent.
			if (convertSize(size, fromView.getSuperview(), toView) == null)
			{
				size.width = originalWidth;
				size.height = originalHeight;
				// Divides by toView's scale, which gives infinity or NaN when that scale is zero;
				// no check is made here.
				size.width /= toView.getScaleX();
				size.height /= toView.getScaleY();
				if (convertSize(size, fromView, toView.getSuperview()) == null)
				{
					size.width = originalWidth;
					size.height = originalHeight;
					return null;
				}
			}
		}
		return size;
	}

	/**
	 * Convert a rect in one view's coordinate system to another view. <b>Note</b>: Like
	 * {@link #convertSize(Size, View, View)}, this ignores rotation.
	 * 
	 * @param rectInFromView A rect to convert. This rect is not modified.
	 * @param fromView The view providing the input rect's coordinate system.
	 * @param toView The view whose coordinate system the result will be in.
	 * @param rectOut A rect to fill in with the result. This does not need to be newly allocated.
	 * @return {@code rectOut} on success, or {@code null} if the conversion could not be done. In that case,
	 *         {@code rectOut} will be unmodified.
	 */
	public static Rect convertRect(Rect rectInFromView, View fromView, View toView, Rect rectOut)
	{
		// tmpPoint and tmpSize are shared statics, so this method is not reentrant and must be
		// used from one thread at a time.
		tmpPoint.set(rectInFromView.x, rectInFromView.y);
		Point result = internalConvertPoint(tmpPoint, fromView, toView);
		if (result != null)
		{
			rectOut.setPosition(result);

			tmpSize.set(rectInFromView.width, rectInFromView.height);
			// The result of convertSize is ignored; the point conversion above already proved both
			// views share a hierarchy, so the size search succeeds along the same path.
			convertSize(tmpSize, fromView, toView);
			rectOut = rectOut.setSize(tmpSize);
		}
		else
		{
			rectOut = null;
		}
		return rectOut;
	}

	/**
	 * Multiply two matrices, one of which is 3x3, and the other of which is 4x4. The input 4x4 matrix's third row and
	 * third column are ignored, and the output third row and third column of the resultant matrix are untouched. This
	 * is useful for dealing with view transforms, because they all have Z coordinates as zero.
	 * 
	 * @param m1 Matrix on the left side of the multiply, 3x3
	 * @param m2 Matrix on the right side of the multiply, 4x4
	 * @param m3 Resultant matrix of the multiplication. The result is written to the 3x3 portion of this matrix, but
	 *            the rest of this matrix is left untouched.
	 */
	public static void multiplyMatrix3x3_4x4(float[] m1, float[] m2, float[] m3)
	{
		// This needs to be done with local variables because either the inputs or the output could be the same array.
		float m = m1[0] * m2[0] + m1[3] * m2[1]; // element 0m1 * element 0m2 + element 3m1 * element 1m2
		float n = m1[1] * m2[0] + m1[4] * m2[1];
		float m22 = m1[0] * m2[4] + m1[3] * m2[5];
		float n2 = m1[1] * m2[4] + m1[4] * m2[5];

		// The translation of m3 only reads m1's 2x2 part and translation, both still intact here
		// because m3[0..4] are written afterwards.
		m3[6] = m1[0] * m2[12] + m1[3] * m2[13] + m1[6];
		m3[7] = m1[1] * m2[12] + m1[4] * m2[13] + m1[7];

		m3[0] = m;
		m3[1] = n;
		m3[3] = m22;
		m3[4] = n2;
	}

	/**
	 * Multiply the inverse of a 4x4 matrix with a 3x3 matrix. The result is in the 3x3 matrix. The input 4x4 matrix's
	 * third row and third column are ignored, and the output third row and third column of the resultant matrix are
	 * left unmodified. This is useful for dealing with transforms, because they generally have Z coordinates of 0.
	 * 
	 * @param m1 Inverse of this matrix is used in the multiply as the left side equation. It is 4x4.
	 * @param m2 Matrix used as the right side of the equation. It is 3x3.
	 * @param m3 Resultant matrix is stored in the 3x3 entries. The third row and third column of this matrix are left
	 *            unmodified.
	 * @return {@code false} if {@code m1} is not invertible, in which case nothing is written
	 */
	public static boolean multiplyInverseMatrix4x4_3x3(float[] m1, float[] m2, float[] m3)
	{
		// 3x3 arrays are column-major with translation at 6 and 7; 4x4 arrays keep the 2x2 part at
		// 0, 1, 4, 5 and translation at 12 and 13.
		float xxyyMinusxyyx = m1[0] * m1[5] - m1[4] * m1[1];
		if (xxyyMinusxyyx == 0)
		{
			return false;
		}
		float invxxyyMinusxyyx = 1 / xxyyMinusxyyx;
		float itx = m1[5] * invxxyyMinusxyyx;
		float ity = -m1[1] * invxxyyMinusxyyx;
		float itxy = -m1[4] * invxxyyMinusxyyx;
		float ityy = invxxyyMinusxyyx * m1[0];

		float iTx = m1[12] * itx + m1[13] * itxy;
		float iTy = m1[12] * ity + m1[13] * ityy;

		float m = itx * m2[0] + itxy * m2[1];
		float n = ity * m2[0] + ityy * m2[1];
		float m22 = itx * m2[3] + itxy * m2[4];
		float n2 = ity * m2[3] + ityy * m2[4];

		// Both translation results come from m2 before m3 is written, which keeps m2 and m3 safe
		// to share.
		m3[6] = itx * m2[6] + itxy * m2[7] - iTx;
		m3[7] = ity * m2[6] + ityy * m2[7] - iTy;

		m3[0] = m;
		m3[1] = n;
		m3[3] = m22;
		m3[4] = n2;
		return true;
	}

	/**
	 * Convert points in place between two different views. This converts the specified 2D locations from one coordinate
	 * system to another, as expressed by the view transforms. The points are read from two consecutive points starting
	 * at index 0, 0 being the x value of the first point and 1 being the y value of the first point, 2 being the x value
	 * of the second point, 3 being the y value of the second point, etc.
	 * 
	 * @param xyArray an array of xy floats that will represent a list of points
	 * @param fromView the original view that the given points are in
	 * @param toView the destination view we wish to have the points in
	 * @return true if successful and false if not (if one view is not an ancestor of the other)
	 */
	public static boolean convertPoints(float[] xyArray, View fromView, View toView)
	{
		// GC - we shouldn't make new allocations here. Reuse the array.
		float[] cumulativeTransform = CUMULATIVE_TRANSFORM.get();
		// One identity matrix per thread avoids an allocation on every call while still allowing
		// several threads to convert at once.
		if (cumulativeTransform == null)
		{
			cumulativeTransform = new float[] { 1, 0, 0, 0, 1, 0, 0, 0, 1 };
			CUMULATIVE_TRANSFORM.set(cumulativeTransform);
		}
		else
		{
			cumulativeTransform[0] = 1;
			cumulativeTransform[1] = 0;
			cumulativeTransform[2] = 0;
			cumulativeTransform[3] = 0;
			cumulativeTransform[4] = 1;
			cumulativeTransform[5] = 0;
			cumulativeTransform[6] = 0;
			cumulativeTransform[7] = 0;
			cumulativeTransform[8] = 1;
		}

		if (transform(cumulativeTransform, fromView, toView))
		{
			// Points are pairs, so an odd length leaves the last value unconverted.
			int arraySize = xyArray.length / 2;
			for (int i = 0, indX = 0, indY = 1; i < arraySize; i++, indX += 2, indY += 2)
			{
				float x = cumulativeTransform[0] * xyArray[indX] + cumulativeTransform[3] * xyArray[indY]
						+ cumulativeTransform[6];
				float y = cumulativeTransform[1] * xyArray[indX] + cumulativeTransform[4] * xyArray[indY]
						+ cumulativeTransform[7];
				xyArray[indX] = x;
				xyArray[indY] = y;
			}
		}
		else return false;

		return true;
	}

	/**
	 * Multiply the given 3x3 matrix with the transform from the coordinate system of {@code fromView} to that of
	 * {@code toView}.
	 * 
	 * @param resultFloatArrayToUse 3x3 matrix that is multiplied with the transform and receives the result.
	 * @param fromView the view whose coordinate system is converted from
	 * @param toView the view whose coordinate system is converted to
	 * @return {@code true} if the transform is calculated and set, or {@code false} if a view is {@code null}, the views
	 *         aren't part of the same hierarchy or a transform is not invertible
	 */
	public static boolean transform(float[] resultFloatArrayToUse, View fromView, View toView)
	{
		if (fromView == null || toView == null) return false;

		if (fromView != toView)
		{
			// As with points, the ancestor direction is tried first: the parent chain is
			// accumulated, then fromView's own transform is applied on the right.
			if (transform(resultFloatArrayToUse, fromView.getSuperview(), toView))
			{
				if (fromView.transformationNeedsUpdate)
				{
					fromView.updateTransformation();
				}
				multiplyMatrix3x3_4x4(resultFloatArrayToUse, fromView.t, resultFloatArrayToUse);
			}
			else
			{
				if (transform(resultFloatArrayToUse, fromView, toView.getSuperview()))
				{
					if (toView.transformationNeedsUpdate)
					{
						toView.updateTransformation();
					}
					// In the descendant direction each view's inverse is applied on the left, so a
					// zero-scale view anywhere on the path fails the whole conversion.
					if (!multiplyInverseMatrix4x4_3x3(toView.t, resultFloatArrayToUse, resultFloatArrayToUse)) return false;
				}
				else return false;
			}
		}
		return true;
	}

	@Override
	public void getTransformRowMajor(float[] transform)
	{
		if (transformationNeedsUpdate)
		{
			updateTransformation();
		}
		super.getTransformRowMajor(transform);
	}

	/**
	 * Which parts of the transform matrix are in use: translation only, scale and translation, or a rotation as well.
	 */
	private enum TransformType
	{
		Translation, NoRotation, Rotated
	}

	private TransformType transformType = TransformType.Translation;

	private void updateTransformation()
	{
		float scaledAnchorX = width * anchorPoint.x;
		float scaledAnchorY = height * anchorPoint.y;
		if (rotation == 0)
		{
			t[0] = scaleX;
			t[1] = 0;
			t[4] = 0;
			t[5] = scaleY;
			// The translation places the anchor at the position: the top left corner is the
			// position minus the scaled anchor offset. Example: x 100, width 50, anchor 0.5, scale
			// 2: t[12] = 100 - 25 * 2 = 50.
			t[12] = x - scaledAnchorX * scaleX;
			t[13] = y - scaledAnchorY * scaleY;
			// Translation is only chosen at unit scale, and the transform only needs applying when
			// there is an actual offset, so a view at the origin with no scale skips the matrix
			// work entirely.
			if (scaleX == 1 && scaleY == 1)
			{
				transformType = TransformType.Translation;
				setTransformNeedsApply(t[12] != 0 || t[13] != 0);
			}
			else
			{
				transformType = TransformType.NoRotation;
				setTransformNeedsApply(true);
			}
		}
		else
		{
			// Rotation is in radians, as Math.cos and Math.sin expect.
			float cosX = (float) Math.cos(rotation);
			float sinX = (float) Math.sin(rotation);

			t[0] = scaleX * cosX;
			t[1] = -scaleX * sinX;
			t[4] = scaleY * sinX;
			t[5] = scaleY * cosX;
			// Both translation terms rotate the scaled anchor offset by the same angle as t[0..5],
			// so the anchor stays fixed at (x, y) whatever the rotation.
			t[12] = x - scaledAnchorY * sinX * scaleY - scaledAnchorX * cosX * scaleX;
			t[13] = scaledAnchorX * sinX * scaleX + y - scaledAnchorY * cosX * scaleY;
			transformType = TransformType.Rotated;
			setTransformNeedsApply(true);
		}

		// Cleared last so that anything that dirties the transform while it is being built is
		// still picked up on the next check.
		transformationNeedsUpdate = false;
	}

	/**
	 * Get the x component of the scale of this view.
	 * 
	 * @return The x scale of the view.
	 */
	@Override
	public float getScaleX()
	{
		return scaleX;
	}

	/**
	 * Set the x component of the scale of this view.
	 * 
	 * @param newX The x scale of the view.
	 */
	@Override
	public void setScaleX(float newX)
	{
		if (this.scaleX != newX)
		{
			this.scaleX = newX;
			transformationNeedsUpdate = true;
		}
	}

	/**
	 * Get the y component of the scale of this view.
	 * 
	 * @return The y scale of the view.
	 */
	@Override
	public float getScaleY()
	{
		return scaleY;
	}

	/**
	 * Set the y component of the scale of this view.
	 * 
	 * @param newY The y scale of the view.
	 */
	@Override
	public void setScaleY(float newY)
	{
		if (this.scaleY != newY)
		{
			this.scaleY = newY;
			transformationNeedsUpdate = true;
		}
	}

	/**
	 * Set the scale of this view.
	 * 
	 * @param scale The scale of the view, applied to x and y.
	 */
	@Override
	public void setScale(float scale)
	{
		if (scaleX != scale || scaleY != scale)
		{
			scaleX = scale;
			scaleY = scale;
			transformationNeedsUpdate = true;
		}
	}

	/**
	 * Set the scale of this view
	 * 
	 * @param newScaleX The x scale of the view.
	 * @param newScaleY The y scale of the view.
	 */
	@Override
	public void setScale(float newScaleX, float newScaleY)
	{
		if (scaleX != newScaleX || scaleY != newScaleY)
		{
			scaleX = newScaleX;
			scaleY = newScaleY;
			transformationNeedsUpdate = true;
		}
	}

	/**
	 * Set the rotation of this view in radians. The view is rotated around its anchor point.
	 * 
	 * @param newRotation The rotation in radians
	 */
	@Override
	public void setRotation(float newRotation)
	{
		if (this.rotation != newRotation)
		{
			this.rotation = newRotation;
			transformationNeedsUpdate = true;
		}
	}

	/**
	 * Get the rotation of the view in radians.
	 * 
	 * @return the rotation in radians
	 * @see #setRotation(float)
	 */
	@Override
	public float getRotation()
	{
		return rotation;
	}

	@Override
	public void render()
	{
		// The scissor rect is built from this view's corners in framebuffer space; with rotation
		// the clip is the axis-aligned box around them.
		if (clippingEnabled)
		{
			resetClipRect();
		}
		// The transform must be current before the superclass applies it for this frame.
		if (transformationNeedsUpdate)
		{
			updateTransformation();
		}
		super.render();
	}

	@Override
	protected void renderChildren()
	{
		if (cullRenderingOfClippedViews)
		{
			if (myTmpRect == null)
			{
				myTmpRect = new Rect();
			}
			Rect r = OpenGLState.getCurrentScissorRect(myTmpRect);
			if (r == null)
			{
				// No scissor rect: use the whole framebuffer
				myTmpRect.set(0, 0, currentFramebufferView.getWidth(), currentFramebufferView.getHeight());
				r = myTmpRect;
			}
			else
			{
				// Flip y, because GL uses the bottom left corner and views use the top left corner
				myTmpRect.y = currentFramebufferView.getHeight() - myTmpRect.height - myTmpRect.y;
			}

			// The scissor rect is brought into this view's space so each subview's bounding box
			// can be tested against it in its superview's coordinates.
			float[] clippingRectCorners = new float[] { r.x, r.y, r.x + r.width, r.y, r.x + r.width, r.y + r.height, r.x, r.y + r.height };
			convertPoints(clippingRectCorners, currentFramebufferView, this);
			this.myTmpRect.set(clippingRectCorners);
			//myTmpRect is now in the views coordinates for clipping

			Rect scissorRect = myTmpRect;
			int previousUID = uid;
			for (AbstractRenderableNode child : renderableChildren)
			{
				View subview = (View) child;
				if (scissorRect.doesIntersect(subview.getBoundingBox(tmpRect)))
				{
					// Cached GL state is tied to the sibling rendered just before; when a skipped
					// sibling changes that, the subview's state bits are marked dirty so
					// everything is set again.
					if (previousUID != subview.lastFramePreviousUID)
					{
						subview.dirtyStateBits = ~0;
						subview.lastFramePreviousUID = previousUID;
					}
					previousUID = subview.uid;
					subview.render();
				}
				else
				{
					// A culled subview has not set its state, so all of it is dirty for the next
					// frame it draws.
					subview.dirtyStateBits = ~0;
				}
			}
			// When the last rendered child changes, this view can no longer assume which GL state
			// is left, so all of it is marked unknown.
			if (previousUID != lastRenderedChildUID)
			{
				lastRenderedChildUID = previousUID;
				unknownStateBits = ~0;
			}
		}
		else
		{
			super.renderChildren();
		}
	}

	private void resetClipRect()
	{
		float[] clippingRectCorners = new float[] { 0, 0, this.width, 0, this.width, this.height, 0, this.height };
		convertPoints(clippingRectCorners, this, currentFramebufferView);
		tmpRect.set(clippingRectCorners);

		// GL's scissor origin is the bottom left, so y is flipped against the framebuffer height.
		tmpRect.y = currentFramebufferView.getHeight() - tmpRect.height - tmpRect.y;

		OpenGLState state = getOpenGLState();
		// Casting truncates toward zero, so fractional edges are rounded down and the clip can be
		// up to a pixel short.
		state.setScissorRect((int) tmpRect.x, (int) tmpRect.y, (int) tmpRect.width, (int) tmpRect.height);
	}

	/**
	 * Enable or disable clipping of drawing in this view. If enabled, drawing is done within rectangular bounds of the
	 * current view.
	 * 
	 * @param flag {@code true} if clipping to the view's rect should be enabled
	 */
	public void setClippingEnabled(boolean flag)
	{
		if (clippingEnabled != flag)
		{
			if (flag)
			{
				getOpenGLState().setScissorTestMode(OpenGLState.ScissorMode.INTERSECT);
			}
			else
			{
				// Turning clipping off drops the pending scissor changes from this view's active
				// state, so ancestors' scissor settings are no longer overridden.
				setActiveOpenGLStateChanges((getActiveOpenGLStateChanges() & ~(OpenGLState.MASK_SCISSOR_TEST | OpenGLState.MASK_SCISSOR_RECT)));
			}
			clippingEnabled = flag;
		}
	}

	/**
	 * Return whether this view clips drawing to its rectangular bounds.
	 * 
	 * @return true if drawing should clip to its rectangular bounds
	 */
	public boolean getClippingEnabled()
	{
		return clippingEnabled;
	}

	/**
	 * Set whether subviews whose bounding boxes lie entirely outside the current scissor rect are skipped when
	 * rendering. This can save render time for views containing a large number of subviews.
	 */
	public void setCullRenderingOfClippedViews(boolean cullSubviewRendering)
	{
		cullRenderingOfClippedViews = cullSubviewRendering;
	}

	/**
	 * @return true if subviews outside the current scissor rect are not rendered
	 */
	public boolean getCullRenderingOfClippedViews()
	{
		return cullRenderingOfClippedViews;
	}

	@Override
	protected Class<? extends Node> getChildClass()
	{
		return View.class;
	}

	/**
	 * Method used to render the background color
	 */
	@Override
	protected void doRender()
	{
		// Only the far-edge entries change; the corner at 0, 0 stays zero. The order gives top
		// left, top right, bottom left, bottom right.
		BACKGROUND_COORDINATES[3] = height;
		BACKGROUND_COORDINATES[4] = width;
		BACKGROUND_COORDINATES[6] = width;
		BACKGROUND_COORDINATES[7] = height;

		((Buffer) BACKGROUND_COORDINATE_BUFFER).rewind();
		BACKGROUND_COORDINATE_BUFFER.put(BACKGROUND_COORDINATES);

		GLBridge.gl.glVertexPointer(BACKGROUND_GL_ARRAY);

		float premultipliedAlpha = premultipliedA * backgroundA;
		// Color is premultiplied by background alpha and by the inherited premultiplied color, so
		// the GL blend expects premultiplied input.
		GLBridge.gl.glColor4f(backgroundR * premultipliedR * backgroundA, backgroundG * premultipliedG * backgroundA,
				backgroundB * premultipliedB * backgroundA, premultipliedAlpha);

		GLBridge.gl.prepareToDraw();

		GLBridge.gl.glDrawArrays(GLES10.GL_TRIANGLE_STRIP, 0, 4);
	}

	/**
	 * Describes this view: the node's own description, followed by the name, view ID and tag, and the rect, position,
	 * anchor, background color, rotation and scale where they apply.
	 */
	@Override
	public String toString()
	{
		List<String> infoList = new ArrayList<String>();

		if (name != null && name.length() > 0) infoList.add("name: " + name);
		if (viewID != null && viewID.length() > 0) infoList.add("viewID: " + viewID);
		infoList.add("tag: " + tag);
		String baseText = StringUtilities.componentsJoinedByString(infoList, ", ");
		infoList.clear();

		//Position and anchor
		if (anchorPoint.x == 0 && anchorPoint.y == 0)
		{
			// Whole-number values print without decimals, keeping the common case short.
			if (x == (int) x && y == (int) y && width == (int) width && height == (int) height)
				infoList.add(String.format("Rect: {%d, %d, %d, %d}", (int) x, (int) y, (int) width, (int) height));
			else
				infoList.add(String.format("Rect: {%s, %s, %s, %s}", x, y, width, height));
		}
		else
		{
			Rect rect = getRect();
			if (rect.x == (int) rect.x && rect.y == (int) rect.y && rect.width == (int) rect.width
					&& rect.height == (int) rect.height)
				infoList.add(String.format("Rect: {%d, %d, %d, %d}", (int) rect.x, (int) rect.y, (int) rect.width,
						(int) rect.height));
			else
				infoList.add(String.format("Rect: {%s, %s, %s, %s}", rect.x, rect.y, rect.width, rect.height));
			infoList.add("Position: {" + x + ", " + y + "}");
			infoList.add("Anchor: {" + anchorPoint.x + ", " + anchorPoint.y + "}");
		}

		//Background Color Code
		if (backgroundA != 0)
			infoList.add(String.format("Background Color: {r=%d, g=%d, b=%d, a=%d}", (int) (backgroundR * 255),
					(int) (backgroundG * 255), (int) (backgroundB * 255), (int) (backgroundA * 255)));

		//rotation
		if (rotation != 0) infoList.add(String.format("Rotation: %.2f", rotation));

		//scale
		if (scaleX != 1 || scaleY != 1) infoList.add("Scale: {" + scaleX + ", " + scaleY + "}");

		String specificProperties = StringUtilities.componentsJoinedByString(infoList, ", ");

		return super.toString() + "; View(" + baseText + "): {" + specificProperties + "}";
	}
}
