package com.welronix.pbachallenge.ui.focus;

import com.welronix.pbachallenge.ui.focus.FocusDisplayer.NavigationType;
import com.welronix.ui.Director;
import com.welronix.ui.View;
import com.welronix.ui.event.KeyEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * Stack of focus layers; only the top layer is active and receives navigation.
 */
public class FocusManager {

	private static FocusManager sharedManager = new FocusManager();
	private FocusDisplayer displayer;

	private List<FocusLayer> layers = new ArrayList<FocusLayer>();
	private FocusLayer currentLayer;

	/**
	 * Create a manager with its own displayer and an initial layer
	 */
	public FocusManager() {
		// The constructor pushes a root layer, so the stack is never empty and popLayer always
		// leaves one layer behind.
		displayer = new FocusDisplayer(this);
		pushLayer();
	}

	public static FocusManager getSharedManager() {
		return sharedManager;
	}

	public FocusDisplayer getDisplayer() {
		return displayer;
	}

	/**
	 * Create and push a new layer onto the layer stack
	 * 
	 * @return the new layer
	 */
	public FocusLayer pushLayer() {
		pushLayer(new FocusLayer(this));
		return currentLayer;
	}

	public void pushLayer(FocusLayer newLayer) {

		if (currentLayer != null) {
			currentLayer.setCurrent(false);
		}

		layers.add(currentLayer = newLayer);
		currentLayer.setCurrent(true);

		// Keeps the displayer drawn above the other views and receiving key events after a layer
		// change.
		reactivateDisplayer();
	}

	public void reactivateDisplayer() {
		View displayerParent = displayer.getWindow();
		if (displayerParent != null) {
			displayerParent.bringSubviewToFront(displayer);
			displayer.getWindow().setSendKeyEvents(displayer, true);
		}
	}

	/**
	 * Remove a layer from the stack
	 * 
	 * @param layer
	 *            the layer to remove
	 * @return whether the layer was removed
	 */
	public boolean removeLayer(FocusLayer layer) {
		if (layers.get(layers.size() - 1) == layer) {
			popLayer();
			return true;
		}

		return layers.remove(layer);
	}

	/**
	 * Pop the top layer off the stack
	 * 
	 * @return the layer just popped
	 */
	public FocusLayer popLayer() {
		FocusLayer oldLayer = currentLayer;
		currentLayer.setCurrent(false);
		layers.remove(layers.size() - 1);
		currentLayer = layers.get(layers.size() - 1);
		currentLayer.setCurrent(true);
		return oldLayer;
	}

	/**
	 * Get the bottom layer on the stack
	 * 
	 * @return the initial layer
	 */
	public FocusLayer getRootLayer() {
		return layers.get(0);
	}

	/**
	 * Get the layer at the top of the stack
	 * 
	 * @return the top layer
	 */
	public FocusLayer getCurrentLayer() {
		return currentLayer;
	}

	/**
	 * Pop all but the initial layer off the stack
	 */
	public void popToRootLayer() {
		// Lower layers are dropped without being notified, and only the top is popped, so the root
		// is the only layer reactivated.
		while (layers.size() > 2) {
			layers.remove(layers.size() - 2);
		}
		if (layers.size() > 1) {
			popLayer();
		}
	}

	public boolean keyEvent(KeyEvent event) {
		boolean handled = true;
		NavigationType type = NavigationType.fromKeyCode(event.getKeyCode());
		// Keys that map to no navigation type are left for other handlers.
		if (type == NavigationType.PROGRAMMATIC) {
			handled = false;
		} else {
			switch (event.getPhase()) {
			case PRESSED:
				handled = navigate(type);
				break;
			case UP:
			case CANCELED:
				currentLayer.setNavigationButtonPressed(type, false);
				break;
			case DOWN:
				currentLayer.setNavigationButtonPressed(type, true);
				break;
			default:
				break;
			}
		}
		return handled;
	}

	boolean navigate(final NavigationType type) {
		return currentLayer.navigate(type);
	}

	/**
	 * Shows the button as pressed, then after 0.1 s releases it and navigates on whatever layer is
	 * current at that moment.
	 */
	public void syntheticClick(final NavigationType type) {
		currentLayer.setNavigationButtonPressed(type, true);
		Director.runOnMainThread(new Runnable() {

			@Override
			public void run() {
				currentLayer.setNavigationButtonPressed(type, false);
				currentLayer.navigate(type);
			}
		}, .1f);
	}

}
