/*
 * Runs child actions one after another as one DurationAction whose duration is the sum of theirs.
 * Only the first actionCount slots of actions are real, since then() may leave spare capacity, so
 * the duration sum, the saved list and every loop stop at actionCount. update hands the frame time
 * to the child at currentActionIndex and passes any time that child leaves unused on to the next
 * child in the same call.
 */
package com.welronix.ui.action;

import com.welronix.system.saving.StateSaverException;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;
import com.welronix.util.Log;

import java.util.Arrays;
import java.util.List;

public class SequenceAction extends DurationAction {
	private Action[] actions;
	private int actionCount;

	private int currentActionIndex;

	public SequenceAction(List<Action> actionsList) {
		super(0);

		actions = actionsList.toArray(new Action[actionsList.size()]);
		actionCount = actions.length;

		setDuration();
	}

	public SequenceAction(Action... actionsVa) {
		super(0);

		actions = new Action[actionsVa.length];
		actionCount = actionsVa.length;
		System.arraycopy(actionsVa, 0, actions, 0, actionsVa.length);

		setDuration();
	}

	protected SequenceAction(PLStateLoader stateLoader) {
		super(stateLoader);
	}

	@Override
	public void initWithStateLoader(PLStateLoader stateLoader)
			throws StateSaverException {
		super.initWithStateLoader(stateLoader);

		List<?> savedList = stateLoader.getSavedList("actions");
		actions = savedList.toArray(new Action[savedList.size()]);
		actionCount = actions.length;
		currentActionIndex = stateLoader.getInt("currentActionIndex");

		setDuration();

	}

	@Override
	public void saveState(PLStateSaver stateSaver) throws StateSaverException {
		super.saveState(stateSaver);

		stateSaver.putEncodedList("actions", Arrays.asList(actions).subList(0,
				actionCount));
		stateSaver.putInt("currentActionIndex", currentActionIndex);
	}

	private void setDuration() {
		duration = 0;
		for (int i = 0; i < actionCount; i++) {
			duration += actions[i].getDuration();
		}
	}

	@Override
	public void update(float dt) {
		if (isDone())
			return;
		elapsed += dt;

		while (currentActionIndex < actionCount) {
			Action action = actions[currentActionIndex];
			float duration = action.getDuration();
			// A zero-duration child still runs when dt is 0, so instantaneous actions fire at
			// once; a call with no time otherwise ends the loop.
			if (dt > 0 || (duration <= 0)) {
				float previousElapsed = action.getElapsed();
				action.update(dt);

				// Example: a child of duration 1 with 0.8 already elapsed, given dt 0.5, finishes,
				// and the next child receives 0.5 - 0.2 = 0.3.
				if (action.isDone()) {
					// carry the time left over from the finished action into the next one
					dt -= duration - previousElapsed;
					currentActionIndex++;
					continue;
				}
			}
			break;
		}

		if (currentActionIndex >= actionCount) {
			setDone();
			// Here duration is the field, as the loop's local is out of scope, so elapsed is
			// clamped to the total and overshoot is dropped.
			elapsed = duration;
		}
	}

	public void finish() {
		if (isDone())
			return;
		for (int i = currentActionIndex; i < actionCount; i++) {
			actions[i].finish();
		}
		currentActionIndex = actionCount;
		setDone();
	}

	public void rewind() {
		// The start is clamped because currentActionIndex equals actionCount once the sequence
		// completes; children rewind last to first, and an empty sequence skips the loop.
		for (int i = Math.min(currentActionIndex, actionCount - 1); i >= 0; i--) {
			actions[i].rewind();
		}
		currentActionIndex = 0;
		super.rewind();
		setDuration();
	}

	public SequenceAction then(Action action) {
		if (elapsed > 0) {
			Log.tagW("SequenceAction",
					"Adding an action to a SequenceAction that has already started. This may be bad juju.");
		}
		if (actionCount == actions.length) {
			// Doubles capacity; Math.max covers an empty array, growing 0 to 1, then 2, then 4.
			Action[] newActions = new Action[Math.max(1, actions.length * 2)];
			System.arraycopy(actions, 0, newActions, 0, actions.length);
			actions = newActions;
		}
		actions[actionCount++] = action;
		setDuration();

		return this;
	}

}
