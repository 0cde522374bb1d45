/*
 * Runs several actions side by side as one duration action whose length is the longest child's.
 * Each update advances a shared elapsed time and either updates a child or force-finishes it once
 * that time passes the child's own duration. The composite is done when no child is left running.
 * The child array may hold spare slots after and() grows it, so every loop stops at actionCount.
 * Save and load go through a list under "actions", and the duration is recomputed from the
 * children after loading, adding or rewinding.
 */
package com.welronix.ui.action;

import com.welronix.system.saving.StateSaverException;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;
import com.welronix.util.Log;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * This Action is a combination of multiple actions that can run simultaneously.
 * It only finishes after all of its sub-actions are completed.
 * 
 */
public class CompositeAction extends DurationAction {
    /**
     * Only the first actionCount slots are live; the rest are spare capacity.
     */
    private Action[] actions;
    private int actionCount;

    public CompositeAction( Collection<Action> actions ) {
        super(0);
        this.actions = actions.toArray( new Action[actions.size()] );
        actionCount = this.actions.length;
        setDuration();
    }

    public CompositeAction( Action... actions ) {
        super(0);
        this.actions = new Action[actions.length];
        this.actionCount = actions.length;
        System.arraycopy( actions, 0, this.actions, 0, actions.length );
        setDuration();
    }

    protected CompositeAction( PLStateLoader load ) {
        super( load );
    }

    @Override
    public void initWithStateLoader( PLStateLoader loader ) throws StateSaverException {
        super.initWithStateLoader( loader );
        List sav = loader.getSavedList( "actions" );
        actions = (Action[]) sav.toArray(new Action[sav.size()]);
        actionCount = actions.length;
        setDuration();
    }

    @Override
    public void saveState( PLStateSaver saver ) throws StateSaverException {
        super.saveState( saver );
        // Writes only the live children and leaves out spare slots.
        saver.putEncodedList( "actions", Arrays.asList(actions).subList(0, actionCount) );
    }

    /**
     * Takes the largest child duration, or 0 when there are no children. Example: children of 1
     * and 2 seconds give 2.
     */
    private void setDuration() {
        duration = 0;
        for (int i = 0; i < actionCount; i++) {
            float nextDuration = actions[i].getDuration();
            if (duration < nextDuration) {
                duration = nextDuration;
            }
        }
    }

    @Override
    public void update( float dt ) {
        if (!isDone()) {
            elapsed += dt;
            // Stays true only if every child was already done or was finished during this pass.
            boolean ended = true;
            for (int i = 0; i < actionCount; i++) {
                Action action = actions[i];
                if (!action.isDone()) {
                    // Example with children of 1 and 2 seconds and dt 0.6: at 0.6 both update; at
                    // 1.2 the first is finished. At 2.4 the second is finished, ended stays true,
                    // the composite is done, and elapsed is clamped to 2.
                    if(elapsed > action.getDuration()) {
                        action.finish();
                    } else {
                        action.update(dt);
                        ended = false;
                    }
                }
            }
            if (ended) {
                setDone();
            }
            // Keeps getElapsed within the duration after the last frame overshoots it.
            if (elapsed > duration) {
                elapsed = duration;
            }
        }
    }

    @Override
    public void finish() {
        if (!isDone()) {
            for (int i = 0; i < actionCount; i++) {
                actions[i].finish();
            }
            setDone();
        }
    }

    @Override
    public void rewind() {
        for (int i = 0; i < actionCount; i++) {
            actions[i].rewind();
        }
        super.rewind();
        // Recomputes the duration from the children after they have rewound.
        setDuration();
    }

    public float getDuration() {
        return duration;
    }

    public float getElapsed() {
        return elapsed;
    }
    
    public CompositeAction and(Action action) {
        if (elapsed > 0) {
            Log.tagW("CompositeAction", "Adding an action to a CompositeAction that has already started. This may be bad juju.");
        }
        if (actionCount == actions.length) {
            // Doubles the capacity, starting at 1 when the array is empty.
            Action[] newActions = new Action[Math.max(actions.length * 2, 1)];
            System.arraycopy(actions, 0, newActions, 0, actions.length);
            actions = newActions;
        }
        actions[actionCount++] = action;
        setDuration();
        return this;
    }
}
