/*
 * A pin-rack diagram view for the in-game HUD. While the diagram is built, its delegate records
 * each numbered pin light and pin label view, and setPinsDisplayed then shows or hides them pin by
 * pin. show() places the view below the shared top bar on the game scene, and hide() detaches it.
 */
package com.welronix.pbachallenge.ui;

import com.welronix.pbachallenge.game.Pins;
import com.welronix.pbachallenge.scene.GameScene;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.ui.View;
import com.welronix.ui.animation.AnimatedViewInfo;
import com.welronix.ui.animation.Animation;
import com.welronix.ui.animation.AnimationView;

public class HUD extends View implements GameScene.GameSceneView
{
	private final static String PIN_LIGHT_PREFIX = "pinLight";
	private final static String PIN_TEXT_PREFIX = "pinText";
	
	private Animation animation;
	private AnimationView animationView;
	private HUDAnimationDelegate delegate;
	/**
	 * Index 0 holds pin 1; entries stay null until the delegate sees the matching view.
	 */
	private View[] pinLights = new View[10];
	private View[] pinNumbers = new View[10];
	private int pinsDisplayed;
	private final SaveGame saveGame;
	
	public HUD(SaveGame saveGame)
	{
		this.saveGame = saveGame;
		animation = Animation.load("pinRack_diagram.animation", true);
		animationView = new AnimationView();
		delegate = new HUDAnimationDelegate();
		animationView.setDelegate(delegate);
		animationView.setSequence(animation.getSequence("pinRack"));
		addSubview(animationView);
		sizeToFit();
		// Starts as all pins, so a first call with Pins.ALL_PINS changes nothing.
		pinsDisplayed = Pins.ALL_PINS;
	}

	public void setPinsDisplayed(int pins)
	{
		// Skips the work when the set of pins is unchanged; pins whose views were never captured
		// are skipped individually.
		if (pinsDisplayed != pins)
		{
			pinsDisplayed = pins;
			for (int i = 0; i < 10; i++)
			{
				boolean visible = Pins.getPin(pins, i);
				if (pinLights[i] != null)
				{
					pinLights[i].setVisible(visible);
				}
				if (pinNumbers[i] != null)
				{
					pinNumbers[i].setVisible(visible);
				}
			}
		}
	}
	
	public GameScene.GameSceneLayers getGameSceneLayer()
	{
		return GameScene.GameSceneLayers.HUD;
	}
	
	public void show()
	{
		// Offsets the view by the top bar's height so the diagram sits just below it.
		setY(TopBar.getSharedTopBar().getHeight());
		saveGame.gameScene.addSubview(this);
	}
	
	public void hide()
	{
		removeFromParent();
	}

	private class HUDAnimationDelegate extends AnimationDelegate
	{
		@Override
		public void applyStaticConfig(AnimationView animationView, AnimatedViewInfo animatedView, View view)
		{
			super.applyStaticConfig(animationView, animatedView, view);
			String identifier = animatedView.getIdentifier();
			if (identifier.startsWith(PIN_TEXT_PREFIX))
			{
				// Identifiers are 1-based, so "pinText3" fills index 2; a suffix that is not a
				// number throws NumberFormatException.
				pinNumbers[Integer.parseInt(identifier.substring(PIN_TEXT_PREFIX.length()))-1] = view;
			}
			else if (identifier.startsWith(PIN_LIGHT_PREFIX))
			{
				pinLights[Integer.parseInt(identifier.substring(PIN_LIGHT_PREFIX.length()))-1] = view;
			}
		}
		
	}
}
