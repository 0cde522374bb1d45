/*
 * Public entry point to the legacy game-state upgrade that passes both calls straight to
 * GameStateUpgrader02.
 */
package com.welronix.pbachallenge.userdata.legacy;

import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.util.Dictionary;

public class GameStateUpgrading {
	
	public static PLStateLoader.Delegate upgradeDelegate() {
		return GameStateUpgrader02.upgradeDelegate();
	}
	
	public static byte[] upgrade(Dictionary oldData) {
		return GameStateUpgrader02.updgrade(oldData);
	}
	
}
