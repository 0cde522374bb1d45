/*
 * Base view that swaps an outgoing scene for an incoming one over a fixed duration and posts
 * TransitionCompletedNotification once that time has passed. start runs setupTransition once,
 * which shows outScene, schedules the swap at half time and schedules a final update at full time;
 * update accumulates frame time until done.
 */
package com.welronix.ui;

import com.welronix.ui.view.Scene;
import com.welronix.util.NotificationCenter;

public abstract class Transition extends View{
	public static final String TransitionCompletedNotification = "TransitionCompleted";

	protected float elapsed;
	
	protected final float duration;
	
	protected boolean started;
	protected boolean done;
	
	protected Scene inScene;
	protected Scene outScene;
	
	public Transition(float duration){
		if(duration <= 0){
			throw new IllegalArgumentException("A transition must have a positive duration.");
		}
		this.duration = duration;
	}

	public final boolean needsUpdates(){
		return true;
	}
	
	/**
	 * Time counts only between start and completion. elapsed is clamped so it never exceeds
	 * duration, and the notification fires at most once.
	 */
	public void update(float elapsedTime){
		if(started && !done){
			elapsed += elapsedTime;
			if(elapsed >= duration){
				elapsed = duration;
				done = true;
				NotificationCenter.getDefaultCenter().postNotification(TransitionCompletedNotification, this);
			}
		}
		super.update(elapsedTime);
	}
	
	public void start(){
		if(!started){
			started = true;
			setupTransition();
		}
	}
	
	protected void setupTransition(){
		addSubview(outScene);
		Director.runOnMainThread(new Runnable(){
			@Override
			public void run(){
				if(!done){
					removeSubview(outScene);
					addSubview(inScene);
				}
			}
		}, duration / 2);
		Director.runOnMainThread(new Runnable(){
			@Override
			public void run(){
				// Passing the full duration forces completion even if frame updates never got
				// there.
				Transition.this.update(duration);
			}
		}, duration);
	}
	
	public Scene getOutScene(){
		return outScene;
	}
	
	public Scene getInScene(){
		return inScene;
	}
	
	public void setOutScene(Scene scene){
		this.outScene = scene;
	}
	
	public void setInScene(Scene scene){
		this.inScene = scene;
	}
	
	public boolean isDone(){
		return done;
	}
}
