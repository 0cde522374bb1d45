package com.welronix.pbachallenge.object;

import com.welronix.ui.AbstractRenderableNode;
import com.welronix.ui.Object3D;

public class ReflectedGroup extends Object3D {
	
	private boolean renderedOutOfOrder;
	
	/**
	 * Marks the group as having been drawn by another pass, so its next normal render resets the
	 * cached GL state.
	 */
	public void renderedOutOfOrder() {
		renderedOutOfOrder = true;
	}
	
	@Override
	public void render() {
		if (renderedOutOfOrder) {
			// This group was rendered outside the normal rendering pass, so treat all
			// cached GL state as unknown.
			AbstractRenderableNode.unknownStateBits = -1;
			renderedOutOfOrder = false;
		}
		super.render();
	}
}
