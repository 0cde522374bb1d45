package com.welronix.ui.action;

import com.welronix.system.saving.StateSaverException;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;

/**
 * By default, most actions can only run once (although they can be rewound and restarted). The RepeatAction provides a way to loop
 * an action for an arbitrary (finite) number of times. The same action instances are used during the looping, which may have
 * unforeseen consequences for more complex nested actions. In general, this action is best for simple actions like fading in and out,
 * moving up and down in a loop, etc.
 * <p>
 * {@link Action} instances used inside of this loop must have a non-zero duration, otherwise the action will throw an
 * IllegalArgumentException.
 * 
 */
public class RepeatAction extends Action {
	private Action loop;
	private int loopCount;
	private int loopIdx;
	private float previousTime;

	/**
	 * Create a RepeatAcction that repeats the given action for the given number of loops.
	 * 
	 * @param looped The action to repeat.
	 * @param repeats The number of repeats.
	 */
	public RepeatAction(Action looped, int repeats) {
		loop = looped;
		loopCount = repeats;
		// A zero-length loop would never use up elapsed time in update, so it is rejected here.
		if (loop.getDuration() <= 0) {
			throw new IllegalArgumentException("Actions must have non-zero durations to be repeated.");
		}
		// Zero repeats is allowed; the action then ends on its first update.
		if (repeats < 0) {
			throw new IllegalArgumentException("Repeat action created with negative repeats.");
		}
	}

	protected RepeatAction(PLStateLoader state) {
		super(state);
	}

	@Override
	public void initWithStateLoader(PLStateLoader state) throws StateSaverException {
		super.initWithStateLoader(state);
		loop = (Action) state.getSavable("loop");
		loopCount = state.getInt("loopCount");
		loopIdx = state.getInt("loopIdx");
		previousTime = state.getFloat("previousTime");
	}

	@Override
	public void saveState(PLStateSaver state) throws StateSaverException {
		super.saveState(state);
		state.putSavable("loop", loop);
		state.putInt("loopCount", loopCount);
		state.putInt("loopIdx", loopIdx);
		state.putFloat("previousTime", previousTime);
	}

	@Override
	public void update(float elapsed) {
		if (isDone()) {
			return;
		}
		float duration = loop.getDuration();
		// This is the time left in the current pass, and any elapsed time beyond it rolls into the
		// next pass.
		float timeInCurrentLoop = duration - loop.getElapsed();
		loop.update(elapsed);
		// One large step can cross several loop boundaries; each pass through this loop uses one
		// repeat and carries the leftover time into the next.
		while (elapsed > timeInCurrentLoop) {
			loopIdx++;
			// previousTime adds up the full durations of finished passes, so getElapsed and
			// getDuration stay continuous across rewinds of the loop.
			previousTime += duration;
			if (loopIdx >= loopCount) {
				setDone();
				return;
			}
			elapsed -= timeInCurrentLoop;
			loop.rewind();
			loop.update(elapsed);
			timeInCurrentLoop = duration;
		}
	}

	@Override
	public float getDuration() {
		// Example: a 2s loop with 3 repeats after one pass gives 2 + 2 * 2 = 6.
		return previousTime + loop.getDuration() * (loopCount - loopIdx);
	}

	@Override
	public void rewind() {
		loop.rewind();
		loopIdx = 0;
		previousTime = 0;
		super.rewind();
	}

	@Override
	public void finish() {
		loop.finish();
		loopIdx++;
		// Each remaining repeat is rewound and finished so any end-state effects of the looped
		// action run once per repeat.
		while (loopIdx < loopCount) {
			loop.rewind();
			loop.finish();
			loopIdx++;
		}
		setDone();
	}

	@Override
	public float getElapsed() {
		return previousTime + loop.getElapsed();
	}

}
