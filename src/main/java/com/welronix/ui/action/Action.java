package com.welronix.ui.action;

import com.welronix.system.saving.StateSaverException;
import com.welronix.system.saving.propertylist.PLSavable;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;
import com.welronix.util.Log;

/**
 * Action is the abstract parent class of all actions that can be defined on a {@link Node}.
 * 
 * Actions most commonly define animations to perform over some amount of time, but they can also
 * be used to perform other actions, such as {@link CallFunctionAction} or {@link WaitAction}.
 */
public abstract class Action implements PLSavable {

	/**
	 * Only state kept by this base class; subclasses save and restore their own fields on top of
	 * it through super calls.
	 */
	private boolean isDone;
	
	public Action() {}
	
	/**
	 * Leaves isDone false; the saved value is read later in initWithStateLoader.
	 */
	protected Action(PLStateLoader loader) {}
	
	public void initWithStateLoader(PLStateLoader loader) throws StateSaverException {
		isDone = loader.getBoolean("isDone");
	}
	
	public void saveState(PLStateSaver saver) throws StateSaverException {
		saver.putBoolean("isDone", isDone);
	}
	
	/**
	 * A convenience method for saving an object which might not be PLSavable. 
	 * Calls {@link PLStateSaver#putSavable(String, PLSavable)} if the object is a PLSavable,
	 * and prints a warning otherwise.
	 * @param saver the PLStateSaver to save the object with
	 * @param key the key with which to save this object. 
	 * @param o The object to save. 
	 * @throws StateSaverException
	 */
	protected void saveObject(PLStateSaver saver, String key, Object o) throws StateSaverException {
		if (o instanceof PLSavable){
			saver.putSavable(key, (PLSavable)o);
		} else {
			// The object is skipped rather than saved, so loading this key later finds nothing. A
			// null o throws here, since it fails the instanceof test and then getClass() is called
			// on it.
			Log.tagD("Action", "Cannot save object of type %s under key %s", o.getClass().getSimpleName(), key);
		}
	}
	
	/**
	 * Jumps to the end of the action immediately.
	 */
	public void finish() {
		// Passes the full duration as the elapsed time, so a subclass that maps time to state
		// lands on its end state. An action with no known duration gets update(0).
		update(getDuration());
		// Marked done after the last update so that update still runs while isDone() is false.
		setDone();
	}
	
	/**
	 * Returns true if the action has finished and is no longer running.
	 * @return True if the action has finished and is no longer running, false if still going
	 */
	public boolean isDone() {
		return isDone;
	}
	
	/**
	 * Sets the Done status to true.
	 */
	protected void setDone() {
		isDone = true;
	}
	
	/**
	 * If this action has been completed, resets it as if it was brand new.
	 */
	public void rewind() {
		// Only clears the done flag; subclasses that keep progress must override and call super.
		isDone = false;
	}
	
	/**
	 * Make this action a {@link SequenceAction}, and append to another action so that this one
	 * runs to completion after which the new action gets run.
	 * 
	 * @param nextAction The {@link Action} to be run after this one has completed
	 * @return A {@link SequenceAction} turned from this one by appending a new {@link Action}.
	 */
	public SequenceAction then(Action nextAction){
		// Builds a new sequence around this action rather than changing it, so the caller must use
		// the returned object.
		return new SequenceAction(this, nextAction);
	}
	
	/**
	 * Convenience method for calling {@link #then(Action)} with a new {@link WaitAction}.
	 * Since we are creating the WaitAction, we return a SequenceAction here, as then(Action)
	 * would.
	 * @param duration For the Waiting portion, the number of seconds to wait before moving on.
	 * @return A {@link SequenceAction} turned from this one by appending a new {@link WaitAction}.
	 */
	public SequenceAction thenWait(float duration){
		return then(new WaitAction(duration));
	}
	
	/**
	 * Convenience method for calling {@link #then(Action)} with a new {@link CallFunctionAction}.
	 * Since we are creating the CallFunctionAction, we return a SequenceAction here, as 
	 * then(Action) would.
	 * @param nextRunnable The {@link Runnable} to call after this action.
	 * @return A {@link SequenceAction} turned from this one by appending a new {@link CallFunctionAction}.
	 */
	public SequenceAction thenRun(Runnable nextRunnable){
		return then(new CallFunctionAction(nextRunnable));
	}
	
	/**
	 * Convenience method for calling {@link #then(Action)} with a new {@link CallFunctionAction}
	 * allowing an arbitrary function on the call to be called. Since we are creating the 
	 * CallFunctionAction, we return a SequenceAction here, as then(Action) would.
	 * @return A {@link SequenceAction} turned from this one by appending a new {@link CallFunctionAction}.
	 */
	public SequenceAction thenRun(Object functionHandler, String selectorName){
		return then(new CallFunctionAction(functionHandler, selectorName));
	}
	
	/**
	 * Convenience method for creating a {@link CompositeAction} running with this {@link Action} and anotherOne.
	 * Since we are creating the CompositeAction, we return a CompositeAction here, as then(Action) would.
	 */
	public CompositeAction and(Action anotherOne){
		// Like then, returns a new wrapper and leaves this action unchanged.
		return new CompositeAction(this, anotherOne);
	}
	
	/**
	 * Returns the duration of the animation in seconds. Actions with no known duration should return 0.
	 * @return The number of seconds that the action will take to run.
	 */
	public abstract float getDuration();

	/**
	 * @return The number of seconds that have elapsed in the animation since we started, rewound or finished.
	 * This should be the same as the duration returned from {@link #getDuration()}, when looped around,
	 *  but it might not be.
	 *  <p>Most calls to {@link #update(float)} should advance the elapsed time the given number of seconds
	 *  but certain Actions, such as {@link CompositeAction} might not.
	 */
	public abstract float getElapsed();
	
	/**
	 * This method should be overriden by subclasses to move the appropriate actions forward by the given time.
	 * For example, an {@link Action} that moved a node left to right over 3 seconds should reposition the node
	 * appropriately here, moving the node to the 1/3rd of the way for 1.0f seconds, for instance.
	 * @param totalElapsedTime The number of seconds to advance the action by.
	 */
	public abstract void update(float totalElapsedTime);
	
}
