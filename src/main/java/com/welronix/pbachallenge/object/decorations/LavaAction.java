/*
 * Animates a Lava object's texture scroll through a BezierAction built from a single row holding
 * startVal and endVal, and saves and restores its target Lava with the base action's state. On
 * each update step the first value it receives is passed straight to setTextureScroll.
 */
package com.welronix.pbachallenge.object.decorations;

import com.welronix.system.saving.StateSaverException;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;
import com.welronix.ui.action.BezierAction;

/**
 * An action that modifies the scroll factor of a {@link Lava} object's texture.
 */
public class LavaAction extends BezierAction {
	private Lava lava;
	
	public LavaAction(Lava theLava, float timeToRun, float startVal, float endVal) {
		super(timeToRun, new float[][] { { startVal, endVal } });
		lava = theLava;
	}
	
	/**
	 * The Lava reference is read back under the "lava" key in initWithStateLoader, which must
	 * match the key saveState writes.
	 */
	public LavaAction(PLStateLoader stateLoader) {
		super(stateLoader);
	}
	
	@Override
	public void initWithStateLoader(PLStateLoader loader)
			throws StateSaverException {
		super.initWithStateLoader(loader);
		lava = (Lava) loader.getSavable("lava");
	}

	@Override
	public void saveState(PLStateSaver saver) throws StateSaverException {
		super.saveState(saver);
		saver.putSavable("lava", lava);
	}

	@Override
	protected void update(float[] values) {
		// The action is built with one row of values, so only index 0 is read.
		lava.setTextureScroll(values[0]);
	}
}
