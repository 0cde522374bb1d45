/*
 * Holds the second player sharing the device, reached only through the "local" id. Its custom name
 * is read from the "playerTwoName" preference when it is created and written back on every change,
 * and it always uses the bundled second-player image.
 */
package com.welronix.pbachallenge.game;

import com.welronix.system.Preferences;
import com.welronix.ui.Image;

public class LocalPlayer extends Player {
	public static final String SHARED_LOCAL_PLAYER_ID= "local";
	
	private static LocalPlayer sharedLocalPlayer;
	
	private String customName;
	
	public LocalPlayer() {
		customName= Preferences.getSharedPreferences().getString("playerTwoName");
	}
	
	public static LocalPlayer getPlayer(String playerID) {
		if(SHARED_LOCAL_PLAYER_ID.equals(playerID)) {
			return getSharedLocalPlayer();
		} else {
			return null;
		}
	}

	@Override
	public String getPlayerID() {
		return SHARED_LOCAL_PLAYER_ID;
	}
	
	/**
	 * Created on the first request and reused afterward.
	 */
	public static LocalPlayer getSharedLocalPlayer() {
		if(sharedLocalPlayer == null) {
			sharedLocalPlayer= new LocalPlayer();
		}
		return sharedLocalPlayer;
	}

	@Override
	public Image getImage() {
		return Image.getImage("profileImage_P2.ctx");
	}

	@Override
	public String getName() {
		// A null or empty custom name shows as "Player 2", while getCustomName returns the raw
		// value.
		return customName == null || customName.length() == 0 ? "Player 2" : customName;
	}
	
	@Override
	public boolean isLocalHuman() {
		return true;
	}
	
	public String getCustomName() {
		return customName;
	}
	
	/**
	 * The in-memory value and the preference are updated together, so a new instance starts with
	 * the same name.
	 */
	public void setCustomName(String newName) {
		customName= newName;
		Preferences.getSharedPreferences().set("playerTwoName", newName);
	}

}
