package com.welronix.ui.action;

import com.welronix.system.saving.StateSaverException;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;

/**
 * By default, most actions can only run once (although they can be rewound and restarted). The RepeatForeverAction provides a way to
 * loop an action for an arbitrary (forever, or until you decide to strop the action). The same action instances are used during the
 * looping, which may have unforeseen consequences for more complex nested actions. In general, this action is best for simple actions
 * like fading in and out, moving up and down in a loop, etc.
 * <p>
 * {@link Action} instances used inside of this loop must have a non-zero duration, otherwise the action will throw an
 * IllegalArgumentException.
 * 
 */
public class RepeatForeverAction extends Action {
	private Action loop;

	/**
	 * Create a RepeatForeverAction that repeats the given action forever (or until you decide that you are done).
	 * 
	 * @param looped The action to repeat.
	 */
	public RepeatForeverAction(Action looped) {
		loop = looped;
		// Unlike RepeatAction, a negative duration is not rejected here; only exactly zero is.
		if (loop.getDuration() == 0) {
			throw new IllegalArgumentException("Actions must have non-zero durations to be repeated forever.");
		}
	}

	protected RepeatForeverAction(PLStateLoader state) {
		super(state);
	}

	@Override
	public void initWithStateLoader(PLStateLoader state) throws StateSaverException {
		super.initWithStateLoader(state);
		loop = (Action) state.getSavable("loop");
	}

	@Override
	public void saveState(PLStateSaver state) throws StateSaverException {
		super.saveState(state);
		state.putSavable("loop", loop);
	}

	@Override
	public void update(float elapsed) {
		if (isDone()) {
			return;
		}
		float duration = loop.getDuration();
		// Leftover time past the end of a pass is carried into the next pass, so one long step can
		// run several passes.
		float timeInCurrentLoop = duration - loop.getElapsed();
		loop.update(elapsed);
		while (elapsed > timeInCurrentLoop) {
			elapsed -= timeInCurrentLoop;
			loop.rewind();
			loop.update(elapsed);
			timeInCurrentLoop = duration;
		}
	}

	@Override
	public float getDuration() {
		// Reported as infinite so that containers never treat this action as finishing by time.
		return Float.POSITIVE_INFINITY;
	}

	@Override
	public void rewind() {
		loop.rewind();
		super.rewind();
	}

	@Override
	public void finish() {
		loop.finish();
		setDone();
	}

	@Override
	public float getElapsed() {
		// Elapsed time is always reported as 0, however long the action has run.
		return 0;
	}

}
