/*
 * Shows a loading screen: a splash image scaled to fit and centred, and a label that cycles random
 * loading tips followed by a percentage. The percentage is static and only rises; it ticks up by
 * one per WaitAction(1) until 98, and jumps ahead when updateProgress reports a higher value. The
 * static instance lets updateProgress refresh the label of whichever splash scene is showing.
 */
package com.welronix.pbachallenge.scene;

import com.welronix.ui.Director;
import com.welronix.ui.action.WaitAction;
import com.welronix.ui.view.ImageView;
import com.welronix.ui.view.Label;
import com.welronix.ui.view.Scene;
import com.welronix.util.Random;
import com.welronix.util.ReflectionUtils;

public class GameSplashScene extends Scene
{
	private static GameSplashScene instance;
	private String[] tips;
	private static int currentProgress = 5;
	private int currentTipIndex = -1;
	private Label tipLabel;
	public GameSplashScene(){
		instance = this;
		ImageView image = new ImageView("loadScreen.jpg");
		addSubview(image);
		
		// The smaller ratio is used so the whole image fits: a 1280x960 image on a 1920x1080
		// screen gets scale 1.125, becomes 1440 wide and sits 240 in from the left.
		float w = Director.screenSize.width / image.getWidth();
		float h = Director.screenSize.height / image.getHeight();
		float scale = Math.min(w, h);
		
		image.setScale(scale);
		image.setPosition((int)((Director.screenSize.width - image.getWidth() * scale) * 0.5f), (int)(((Director.screenSize.height - image.getHeight() * scale) * 0.5f)));
		
		tips = new String[]{"Setting pins...","Oiling lanes...","Sorting shoe sizes...","Buffing out scratches...","Charging Lightning Balls...","Detonating Bomb Balls...","Cloning Split Balls...","Scheduling events...","Verifying standings...","Notifying the press..."};
		tipLabel = new Label();
		tipLabel.setAnchorPoint(0.5f, 0);
		tipLabel.setText(tips[0]);
		tipLabel.setScale(1.5f);
		tipLabel.setPosition(getWidth() / 2.0f, getHeight() * 0.03f);
		addSubview(tipLabel);
		chooseNewTip();
		incrementCurrentProgressByTime();
	}
	
	/**
	 * Picks a random tip, stepping to the next one (wrapping) if it drew the current tip, so the
	 * text always changes; it then schedules itself again after WaitAction(2).
	 */
	private void chooseNewTip(){
		int newTipIndex = Random.sharedRandom.nextInt(tips.length);
		if(newTipIndex == currentTipIndex){
			newTipIndex = (newTipIndex + 1) % tips.length;
		}
		
		currentTipIndex = newTipIndex;
		
		setTipText();
		
		addAction(new WaitAction(2).thenRun(this, "chooseNewTip"));
	}
	
	/**
	 * Stops the tip and progress timers and clears the static reference, so updateProgress no
	 * longer touches this scene.
	 */
	public void sceneDidDisappear(boolean animated){
		removeAllActions();
		super.sceneDidDisappear(animated);
		instance = null;
	}
	
	/**
	 * Off the main thread it posts itself to the main thread before touching the label. The text
	 * reads, e.g., "Oiling lanes...(37%)".
	 */
	private void setTipText(){
		if(!Director.isMainThread()){
			Director.runOnMainThread(new ReflectionUtils.MethodRunner(this, "setTipText"));			
		}
		else {
			tipLabel.setText(tips[currentTipIndex] + "(" + currentProgress + "%)");
		}
	}
	
	/**
	 * Each tick raises the progress by one and schedules the next tick; the chain stops once
	 * progress reaches 98.
	 */
	private void incrementCurrentProgressByTime(){
		addAction(new WaitAction(1).thenRun(new Runnable(){
			public void run(){
				if(currentProgress < 98){
					updateProgress(currentProgress+1);
					incrementCurrentProgressByTime();
				}
			}
		}));
	}
	

	/**
	 * Values at or below the current progress are ignored, so the percentage never moves
	 * backwards.
	 */
	public static void updateProgress(int progress){
		if(progress > currentProgress){
			currentProgress = progress;	
			if(instance != null){
				instance.setTipText();
			}
		}
	}
}
