/*
 * Places a View inside the 3D scene graph as its renderable child. The Y scale is kept negated
 * internally, while getScaleY and setScale present the unflipped value. Bounds come from the
 * view's position and size, and touches go straight to the view, so a wrapped view must be set
 * before either is used.
 */
package com.welronix.ui.objects;

import com.welronix.system.saving.StateSaverException;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;
import com.welronix.ui.Node;
import com.welronix.ui.Object3D;
import com.welronix.ui.View;
import com.welronix.ui.event.Touch;
import com.welronix.ui.event.TouchEvent;
import com.welronix.util.IterableList;

public class ViewWrapper extends Object3D {

	private View wrappedView;

	public ViewWrapper() {
		super();
		super.setScale(1.0f, -1.0f, 1.0f);
	}

	public ViewWrapper(View wrappedView) {
		super();
		super.setScale(1.0f, -1.0f, 1.0f);
		this.setWrappedView(wrappedView);
	}

	protected ViewWrapper(PLStateLoader loader) {
		super(loader);
	}

	@Override
	public void initWithStateLoader(PLStateLoader loader) throws StateSaverException {
		super.initWithStateLoader(loader);
		setWrappedView((View) loader.getSavable("wrappedView"));
		// Negates the Y scale the superclass restored, as the public constructors do for a new
		// wrapper.
		super.setScale(this.getScaleX(), -super.getScaleY(), this.getScaleZ());
	}

	@Override
	public void saveState(PLStateSaver saver) throws StateSaverException {
		super.saveState(saver);
		saver.putSavable("wrappedView", wrappedView);
	}

	@Override
	protected boolean shouldSaveChildren() {
		// Children are not saved here: the view is saved under "wrappedView" and added back by
		// setWrappedView on load.
		return false;
	}

	@Override
	public void setScale(float x, float y, float z) {
		super.setScale(x, -y, z);
	}

	@Override
	public float getScaleY() {
		return -super.getScaleY();
	}

	@Override
	protected Class<? extends Node> getChildClass() {
		return View.class;
	}

	@Override
	public IterableList<Object3D> getObject3Ds() {
		// Reports no Object3D children, since children here are Views.
		return IterableList.getZeroList(Object3D.class);
	}

	public View getWrappedView() {
		return wrappedView;
	}

	public void setWrappedView(View wrappedView) {
		// Setting the same view again does nothing; otherwise the old view is removed as a child
		// before the new one is added.
		if (wrappedView != this.wrappedView) {
			if (this.wrappedView != null) {
				removeAbstractRenderableNode(this.wrappedView);
			}
			if (wrappedView != null) {
				addAbstractRenderableNode(wrappedView);
			}
			this.wrappedView = wrappedView;
		}
	}

	@Override
	public float getMinX() {
		return wrappedView.getX();
	}

	@Override
	public float getMaxX() {
		return wrappedView.getX() + wrappedView.getWidth();
	}

	@Override
	public float getMinY() {
		return wrappedView.getY();
	}

	@Override
	public float getMaxY() {
		return wrappedView.getY() + wrappedView.getHeight();
	}

	@Override
	public float getMinZ() {
		return 0;
	}

	@Override
	public float getMaxZ() {
		return 0;
	}

	@Override
	public boolean touchEvent(Touch[] touches, TouchEvent event) {
		return wrappedView.touchEvent(touches, event);
	}
}
