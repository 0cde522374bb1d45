/*
 * Places an Android native view over the OpenGL-drawn view hierarchy so that it follows a View's
 * on-screen rectangle. Each frame, render() works out whether the wrapper is obscured.
 * installNativeView() then marks the view for adding and wakes the renderer, and on the next
 * render repositionView() converts the View's rect to display coordinates and
 * repositionViewForRect() adds or updates the native view in a layout on the UI thread. The
 * installed and needInstall flags are shared between the render path and the UI-thread runnables,
 * and they order the steps. Static state, meaning the host FrameLayout, the list of shown wrappers
 * and the scratch rects, is shared by every instance.
 */
package com.welronix.ui.view;

import android.annotation.TargetApi;
import android.os.Build;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.welronix.system.ConcreteApplication;
import com.welronix.ui.Director;
import com.welronix.ui.View;
import com.welronix.ui.Window;
import com.welronix.util.IterableList;
import com.welronix.util.Rect;

/**
 * NativeViewWrapper exists to allow non-CS views to be displayed anywhere within the CS view
 * hierarchy.
 */

public class NativeViewWrapper extends View {
	/**
	 * View.setAlpha exists only from Honeycomb on; older platforms use setNativeViewOpacity
	 * instead.
	 */
	private static final boolean canSetAlpha = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	/**
	 * Host layout for native views: either the existing FrameLayout parent of the Director's view,
	 * or a FrameLayout created to wrap it.
	 */
	private static FrameLayout rootLayout;
	
	/**
	 * Wrappers whose native views are currently shown; hideViewsNotRenderedInWindow hides and
	 * drops those no longer on screen.
	 */
	private static IterableList<NativeViewWrapper> activeNativeViewWrappers = new IterableList<NativeViewWrapper>(NativeViewWrapper.class);
	/**
	 * Ensures the pre-draw listener is attached to rootLayout only once across all instances.
	 */
	private static boolean listenerAdded = false;
	/**
	 * Last screen position of rootLayout, compared in onPreDraw to detect movement.
	 */
	private static int lastX, lastY;
	private static int[] tempPosition = new int[2];

	/**
	 * True while a NativeViewCreator is still building the view on the UI thread; getNativeView
	 * waits on this flag.
	 */
	private boolean creatorRunning;
	private android.view.View myView;
	/**
	 * installed means an install was requested; needInstall means the native view has not yet been
	 * added to a layout and the next repositionViewForRect must call addView.
	 */
	private boolean installed;
	private boolean needInstall;
	/**
	 * Last display-space rect sent to the layout, so repositionView skips updates when nothing
	 * moved.
	 */
	private Rect lastRect = new Rect();
	private boolean obscured;
	private boolean autoHideOnObscure;
	private ViewGroup targetParentView;
	
	/**
	 * TOP|LEFT gravity makes leftMargin and topMargin act as absolute offsets from the layout's
	 * top-left corner.
	 */
	private FrameLayout.LayoutParams parameters = new FrameLayout.LayoutParams(0, 0, Gravity.TOP|Gravity.LEFT);
	
	public static interface NativeViewCreator {
		public android.view.View createView();
	}
	
	public NativeViewWrapper(android.view.View nativeView) {
		myView = nativeView;
	}
	/**
	 * myView stays null until the creator runs on the UI thread, so callers should use
	 * getNativeView, which blocks until it is set.
	 */
	public NativeViewWrapper(final NativeViewCreator creator) {
		creatorRunning = true;
		ConcreteApplication.getConcreteApplication().runOnUiThread(new Runnable(){
			@Override
			public void run() {
				android.view.View nativeView = creator.createView();
				synchronized (NativeViewWrapper.this) {
					creatorRunning = false;
					myView = nativeView;
					NativeViewWrapper.this.notify();
				}
			}
		});
	}
	
	public static void hideViewsNotRenderedInWindow(final Window window) {
		if (activeNativeViewWrappers.size() == 0)
			return;
		Director.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				int index = 0;
				IterableList.FastIterator<NativeViewWrapper> iter = activeNativeViewWrappers.safeEnumerate();
				try {
					// index counts only the kept wrappers, so it always equals the current
					// position of the wrapper being examined even after earlier removals shift the
					// list.
					for (NativeViewWrapper wrapper : iter.get()){
						if (wrapper.isVisibleOnScreen() || wrapper.getWindow() != window) {
							index++;
						} else {
							if (wrapper.myView.getVisibility() == android.view.View.VISIBLE) {
								wrapper.myView.setVisibility(android.view.View.INVISIBLE);
							}
							activeNativeViewWrappers.remove(index);
						}
					}
				} catch (Exception e) {
					// Ignored; the remaining views are left as they are.
				}
				iter.finishIteration();
			}
		}, false);
	}
	/**
	 * Moving between windows first detaches the native view and then reinstalls it if this view is
	 * still in a window.
	 */
	@Override
	public void didMoveFromWindow(Window window) {
		if (installed)
			removeNativeView();
		if (getWindow() != null)
			installNativeView();
	}

	private void removeNativeView() {
		ConcreteApplication.getConcreteApplication().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// While needInstall is still set, addView has not happened yet, so there is no
				// parent to detach from.
				if (installed && !needInstall) {
					ViewParent parent = myView.getParent();
					if (parent instanceof ViewGroup) {
						((ViewGroup)parent).removeView(myView);
					}
				}
				activeNativeViewWrappers.remove(NativeViewWrapper.this);
				installed = false;
				needInstall = false;
			}
		});
	}

	private void installNativeView() {
		Director.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Installs only when visible in the scene: not auto-hidden by obscuring, alpha
				// above zero, and not already installed.
				if (!obscured && premultipliedA != 0 && !installed) {
					installed = true;
					
					// First, find the FrameLayout that we can use to host this view.
					ViewParent parent = Director.getView().getParent();
					if (parent instanceof FrameLayout) {
						rootLayout = (FrameLayout) parent;
					}
					else {
						rootLayout = new FrameLayout(ConcreteApplication.getConcreteApplication());
						rootLayout.addView(Director.getView());
						ConcreteApplication.getConcreteApplication().setContentView(rootLayout);
					}

					// If we haven't added a PreDraw listener to this FrameLayout yet, add it now.
					// This listener notices when the FrameLayout moves and requests a new layout.
					if (!listenerAdded) {
						listenerAdded = true;
						// When rootLayout shifts on screen (for example 0,0 to 0,48),
						// requestLayout makes the margin-based children lay out again; returning
						// true lets drawing proceed.
						rootLayout.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
							@Override
							public boolean onPreDraw() {
								if (activeNativeViewWrappers.size() != 0) {
									rootLayout.getLocationOnScreen(tempPosition);
									if (tempPosition[0] != lastX || tempPosition[1] != lastY) {
										lastX = tempPosition[0];
										lastY = tempPosition[1];
										rootLayout.requestLayout();
									}
								}
								return true;
							}
						});
					}

					// Make sure the view's visibility is properly configured for its current position.
					try {
						if (isVisibleOnScreen())
							activeNativeViewWrappers.add(NativeViewWrapper.this);
						else if (myView.getVisibility() == android.view.View.VISIBLE)
							myView.setVisibility(android.view.View.INVISIBLE);
					} catch (Exception e){}
					
					// The view is actually added by repositionView() on the next render.
					needInstall = true;
					Director.awaken();
				}
			}
		}, false);
	}

	/**
	 * Blocks the caller until the creator constructor's UI-thread task has produced the view;
	 * interrupts are ignored and waiting continues.
	 */
	public android.view.View getNativeView() {
		synchronized (this) {
			while (creatorRunning) {
				try {
					wait();
				} catch (InterruptedException e) {
				}
			}
		}
		return myView;
	}

	public void setAutoHideOnObscure(boolean autoHideOnObscure) {
		this.autoHideOnObscure = autoHideOnObscure;
	}
	
	public boolean getAutoHideOnObscure() {
		return autoHideOnObscure;
	}
	
	/**
	 * myRect is shared scratch state: repositionView uses it for the frame rect, and
	 * isObscured/checkUp/checkDown use it for the bounding box being tested.
	 */
	private static final Rect myRect = new Rect();
	private static final Rect rectInWindow = new Rect();
	void repositionView() {
		Window window = getWindow();
		if (window != null) {
			getRect(myRect);
			convertRect(myRect, getSuperview(), window, rectInWindow);
			Rect newRect = Director.convertRect(rectInWindow);
			// Flips from bottom-up GL coordinates to Android's top-down ones; with a display
			// height of 800, y 100 and height 50, the top becomes 800-100-50=650.
			newRect.y = Director.getDisplaySize().height - newRect.y - newRect.height;
			if (targetParentView != null)
				Director.getView().convertRect(newRect, targetParentView); // Move from CS's frame of reference to target parent's frame of reference.
			// Only pushes a layout update when a pending add, a moved rect or a hidden view
			// requires it.
			if (installed && (needInstall || !newRect.equals(lastRect) || (myView != null && myView.getVisibility() == android.view.View.INVISIBLE)))
				repositionViewForRect(newRect);
		}
	}
	
	/**
	 * lastRect is copied before posting; the UI-thread runnable then reads lastRect for the layout
	 * parameters.
	 */
	void repositionViewForRect(Rect rect) {
		lastRect.set(rect);
		Director.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				if (myView != null && (installed || needInstall)) {
					// A view hidden earlier (by hideViewsNotRenderedInWindow or at install) is
					// made visible again and re-enters the active list.
					if (myView.getVisibility() == android.view.View.INVISIBLE) {
						activeNativeViewWrappers.add(NativeViewWrapper.this);
						myView.setVisibility(android.view.View.VISIBLE);
					}

					parameters.width = (int)lastRect.width;
					parameters.height = (int)lastRect.height;
					parameters.leftMargin = (int)lastRect.x;
					parameters.topMargin = (int)lastRect.y;
					ViewGroup layout;
					if (targetParentView == null)
						layout = rootLayout;
					else
						layout = targetParentView;
					// The first placement adds the view with its parameters; later ones only
					// update the existing layout parameters.
					if (needInstall) {
						layout.addView(myView, parameters);
						needInstall = false;
					} else {
						layout.updateViewLayout(myView, parameters);
					}
					layout.requestLayout();
				}
			}
		}, false);
	}
	
	@Override
	public void setAncestorColor(float red, float green, float blue, float alpha) {
		// The hidden state is captured before the color change so that updateOpacity can detect a
		// transition to or from zero alpha.
		boolean wasHidden = (premultipliedA == 0);
		super.setAncestorColor(red, green, blue, alpha);
		updateOpacity(wasHidden);
	}
	
	@Override
	public void setColor(float red, float green, float blue, float alpha) {
		boolean wasHidden = (premultipliedA == 0);
		super.setColor(red, green, blue, alpha);
		updateOpacity(wasHidden);
	}
	
	private void updateOpacity(final boolean wasHidden) {
		if (myView != null) {
			Director.runOnUiThread(new Runnable(){
				@Override
				@TargetApi(Build.VERSION_CODES.HONEYCOMB)
				public void run() {
					boolean hidden = (premultipliedA == 0);
					// Reaching zero alpha removes the native view; leaving zero installs it.
					// Otherwise only the alpha is applied.
					if (wasHidden != hidden) {
						if (hidden) {
							removeNativeView();
							return;
						}
						installNativeView();
					}
					
					// Without setAlpha, alpha 0.5 becomes opacity (int)(255*0.5)=127 and is
					// applied to drawables and text colors.
					if (canSetAlpha)
						myView.setAlpha(premultipliedA);
					else
						setNativeViewOpacity(myView, (int)(255*premultipliedA));
				}
			}, false);
		}
	}
	
	/* Kind of a hack, but on pre-Honeycomb devices we can't use setAlpha, so we have to do it a sneaky way.
	 * Any subviews need to have alpha set for their background drawables (if they have any).
	 * In addition ImageViews and TextViews have alpha for their own drawables and text that aren't in the background, so
	 * those have to be set as well.
	 */
	private static void setNativeViewOpacity(android.view.View nativeView, int opacity) {
		// Recurses through the children of groups; ImageViews get alpha on their image and
		// background, and TextViews on their text color and background.
		if (nativeView instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup)nativeView).getChildCount(); i++) {
				setNativeViewOpacity(((ViewGroup)nativeView).getChildAt(i), opacity);
				if (((ViewGroup)nativeView).getBackground() != null)
					((ViewGroup)nativeView).getBackground().setAlpha(opacity);
			}
		} else if (nativeView instanceof android.widget.ImageView) {
			if (((android.widget.ImageView)nativeView).getDrawable() != null)
				((android.widget.ImageView)nativeView).getDrawable().setAlpha(opacity);
			if (((android.widget.ImageView)nativeView).getBackground() != null)
				((android.widget.ImageView)nativeView).getBackground().setAlpha(opacity);
		} else if (nativeView instanceof TextView) {
			((TextView)nativeView).setTextColor(((TextView)nativeView).getTextColors().withAlpha(opacity));
			if (((TextView)nativeView).getBackground() != null)
				((TextView)nativeView).getBackground().setAlpha(opacity);
		} else if (nativeView instanceof EditText) {
			((EditText)nativeView).setTextColor(((EditText)nativeView).getTextColors().withAlpha(opacity));
			if (((EditText)nativeView).getBackground() != null)
				((EditText)nativeView).getBackground().setAlpha(opacity);
		}
	}
	
	/**
	 * Keeps render() being called while visible even without GL content, because render() drives
	 * the native view's placement.
	 */
	@Override
	public boolean needsRender() {
		return visible;
	}
	
	@Override
	public void render() {
		boolean wasObscured = obscured;
		// Obscuring is only checked when autoHideOnObscure is set; otherwise the view is never
		// treated as obscured.
		obscured = autoHideOnObscure && isObscured();
		if (!obscured) {
			if (!installed)
				installNativeView();
			else
				repositionView();
		} else if (!wasObscured) {
			// Removal happens only on the transition into the obscured state, not on every
			// obscured frame.
			removeNativeView();
		}
	}
	
	/**
	 * Fills myRect with this view's bounding box in its superview's coordinates and then searches
	 * views drawn after it.
	 */
	private boolean isObscured() {
		getBoundingBox(myRect);
		return checkUp(getSuperview(), this);
	}
		
	public ViewGroup getTargetParentView() {
		return targetParentView;
	}
	
	public void setTargetParentView(ViewGroup targetParentView) {
		this.targetParentView = targetParentView;
	}
	/* Methods used for determining whether a view is obscured.  
	 * A view must indicate that it has any visual elements itself via the View.getHasContent method.
	 */
	private static boolean checkUp(View parent, View view) {
		// Reaching beyond the root means nothing overlaps.
		if (parent == null)
			return false;
		IterableList<View> subviews = parent.getSubviews();
		int index = subviews.indexOf(view);
		int size = subviews.size();
		// Only siblings after this view in the subview list are drawn on top of it, so only they
		// can obscure it.
		for (int i = index+1; i < size; i++) {
			view = subviews.get(i);
			if (view.isVisible() && view.getBoundingBox(tempRect).doesIntersect(myRect)) {
				if (view.getHasContent() || checkDown(parent, view))
					return true;
			}
		}
		// Moves myRect into the grandparent's coordinates so that the parent's later siblings can
		// be compared at the next level up.
		convertRect(myRect, parent, parent.getSuperview(), myRect); // This will alter the default rect
		return checkUp(parent.getSuperview(), parent);
	}
	
	private static final Rect tempRect = new Rect();
	/**
	 * A subview without content can still obscure this view through any descendant that has
	 * content and overlaps myRect.
	 */
	private static boolean checkDown(View currentView, View subview) {
		IterableList<View> subviews = subview.getSubviews();
		if (subviews.size() == 0)
			return false;
		// Save myRect so it can be restored after converting it into the subview's coordinates.
		float x = myRect.x;
		float y = myRect.y;
		float width = myRect.width;
		float height = myRect.height;
		// Converts myRect into the subview's coordinates so that its children's bounding boxes are
		// comparable.
		convertRect(myRect, currentView, subview, myRect);
		IterableList.FastIterator<View> iter = subviews.safeEnumerate();
		for (View view : iter.get()) {	
			if (view.isVisible() && view.getBoundingBox(tempRect).doesIntersect(myRect)) {
				if (view.getHasContent() || checkDown(subview, view)){
					iter.finishIteration();
					return true;
				}
			}
		}
		iter.finishIteration();
		// On no overlap, myRect is restored so that the caller's loop continues in its own
		// coordinates.
		myRect.set(x, y, width, height);
		return false;
	}
}
