/*
 * Controller used while the main menu is up: activating it shows the main menu of the save's game
 * scene and the top bar, and starts the menu music with no crossfade; deactivating it changes
 * nothing.
 */
package com.welronix.pbachallenge.scene;

import com.welronix.pbachallenge.sounds.SoundManager;
import com.welronix.pbachallenge.ui.TopBar;
import com.welronix.pbachallenge.userdata.SaveGame;

public class MenuController implements GameScene.Controller
{
	public final SaveGame saveGame;

	public MenuController(SaveGame saveGame)
	{
		this.saveGame = saveGame;
	}

	public void deactivate(GameScene scene)
	{
	}

	public void activate(GameScene scene)
	{
		showMenu();
		TopBar.getSharedTopBar().setOnScreen(true);
		SoundManager.setMusic("music.ogg", SoundManager.CrossfadeStyle.NONE);
	}

	public void showMenu()
	{
		saveGame.gameScene.getMainMenu().setOnScreen(true);
	}
}
