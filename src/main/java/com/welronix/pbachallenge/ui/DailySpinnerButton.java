/*
 * A menu-layer animated button that fades in and out on the game scene and keeps a
 * focus-navigation entry that steps past it while it is hidden or disabled. It starts transparent
 * and disabled; "enableDailySpinner" and "disableDailySpinner" notifications switch it on and off.
 * show() refreshes daily spin availability, registers the focus item, attaches the button to the
 * scene on the main thread if needed and fades it in. hide() fades it out and then detaches it.
 * Both fades last animationTime, which stays 0 until setAnimationTime is called.
 */
package com.welronix.pbachallenge.ui;

import com.welronix.pbachallenge.scene.GameScene;
import com.welronix.pbachallenge.ui.focus.ButtonFocusLeaf;
import com.welronix.pbachallenge.ui.focus.FocusDisplayer;
import com.welronix.pbachallenge.ui.focus.FocusManager;
import com.welronix.pbachallenge.ui.focus.FocusableItem;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.ui.Director;
import com.welronix.ui.action.CommonAction;
import com.welronix.ui.action.FadeAction;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;

public class DailySpinnerButton extends PBAAnimationButton implements GameScene.GameSceneView
{
	public final SaveGame saveGame;
	// Whether the button should currently be on the screen; the fade-out removes it from its parent only when done.
	boolean onScreen;
	/**
	 * Focus entry for this button; show() adds it to the current focus layer each time the button
	 * goes from off screen to on screen.
	 */
	ButtonFocusLeaf focusableItem;
	/**
	 * Focus identifier used both as the DOWN neighbour and as the fallback target when focus
	 * bypasses this button.
	 */
	String nextDownFocus;
	float animationTime;
	
	public DailySpinnerButton(SaveGame saveGame) 
	{
		super("button_dailyrewards.animation");
		
		this.saveGame = saveGame;
		// Starts fully transparent and disabled, so it stays inert until shown and enabled by
		// notification.
		setOpacity(0);
		setDisabled(true);
		setState(STATE_DISABLED);
		forceStateChange();
		
		focusableItem = new ButtonFocusLeaf("button_dailyspinner")
		{
			@Override
			public boolean checkValid()
			{
				return saveGame.isActive();
			}
				
			@Override
			public FocusableItem forwardFocus(FocusDisplayer.NavigationType navType)
			{
				FocusableItem result = null;
				// When the button is hidden or disabled, UP goes to "button_proshop"; any other
				// direction, or UP with no such item in the layer, goes to nextDownFocus. When it
				// is visible and enabled this returns null.
				if (onScreen == false || getDisabled()) // if it's not visible or disabled, bypass this layer
				{
					if (navType == FocusDisplayer.NavigationType.UP)
						result = FocusManager.getSharedManager().getCurrentLayer().getFocusItem("button_proshop");
						
					if (result == null)
						result = FocusManager.getSharedManager().getCurrentLayer().getFocusItem(nextDownFocus);
				}
				return result;
			}
			
			@Override
			public boolean navigateBeforeGroup(FocusDisplayer.NavigationType navigation)
			{
				// While off screen this always reports false, regardless of what the base leaf
				// would decide.
				return onScreen == false ? false : super.navigateBeforeGroup(navigation);
			}
	    };
	    focusableItem.setButton(this);
	    focusableItem.setNextFocus(FocusDisplayer.NavigationType.UP, "button_proshop");
	    
	    NotificationCenter center = NotificationCenter.getDefaultCenter();
	    // Observer methods are named by string, so these must match enableButton and disableButton
	    // exactly.
	    center.addObserver(this, "enableButton", "enableDailySpinner", null);
	    center.addObserver(this, "disableButton", "disableDailySpinner", null);
	}
	
	public void setNextDownFocus(String identifier)
	{
		nextDownFocus = identifier;
		focusableItem.setNextFocus(FocusDisplayer.NavigationType.DOWN, identifier);
	}
	
	void enableButton(Notification n)
	{
		setDisabled(false);
	}
	
	void disableButton(Notification n)
	{
		setDisabled(true);
	}

	@Override
	public GameScene.GameSceneLayers getGameSceneLayer() 
	{
		return GameScene.GameSceneLayers.MENU;
	}
	
	public void show()
	{
		// Availability is refreshed on every call, even when the button is already on screen.
		saveGame.dailySpin.refreshDailySpinnerAvailable();
		if (onScreen == false)
		{
			FocusManager.getSharedManager().getCurrentLayer().addFocusItem(focusableItem);
			// Attaching to the scene is posted to the main thread, while onScreen and the fade-in
			// are set at once on the calling thread.
			if (getSuperview() == null)
			{
				Director.runOnMainThread(new Runnable()
				{
					@Override
					public void run() 
					{
						saveGame.gameScene.addSubview(DailySpinnerButton.this);
					}
				});
			}
			onScreen = true;
			
			// Cancels any fade-out still running, whose trailing remove-from-parent step would
			// otherwise detach the button just after it was shown again.
			removeAllActions();
			addAction(new FadeAction(this, animationTime, 1));
		}
	}
	
	public void hide()
	{
		if (onScreen)
		{
			onScreen = false;
			removeAllActions();
			// Removal is chained after the fade so the button stays attached until it is fully
			// transparent.
			addAction(new FadeAction(this, animationTime, 0).then(new CommonAction.RemoveFromParentAction(this)));
		}
	}

	public void setAnimationTime(float time) 
	{
		animationTime = time;
	}
}
