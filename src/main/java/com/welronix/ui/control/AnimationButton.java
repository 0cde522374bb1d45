/*
 * Draws a button with an AnimationView whose sequence is chosen by the button's state: each state
 * maps to a name in SEQUENCE_NAMES, and when no sequence of that name exists the state is replaced
 * by its super state until one is found. State changes are not applied at once; stateChanged
 * schedules handleSequenceCompletion on the main thread only when the current sequence is done,
 * and otherwise the view delegate's finish or loop callback triggers it. handleSequenceCompletion
 * can play a click or a "from2to" transition sequence before the target state's own sequence.
 * setupNode loads the animation file, picks the first sequence, writes the title into the
 * animation and sizes the button.
 */
package com.welronix.ui.control;

import com.welronix.system.saving.StateSaverException;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;
import com.welronix.ui.Director;
import com.welronix.ui.View;
import com.welronix.ui.animation.AnimatedViewInfo;
import com.welronix.ui.animation.Animation;
import com.welronix.ui.animation.AnimationSequence;
import com.welronix.ui.animation.AnimationView;
import com.welronix.util.Size;

public class AnimationButton extends AbstractButton<AnimationButton> {

    /**
     * Indexed by normalizeState, so the order must match the indices it returns; the names also
     * form the transition names built in handleSequenceCompletion.
     */
    private static final String[] SEQUENCE_NAMES = { "up", "focused", "down", "disabled", "selected", "focusedSelected", "downSelected", "disabledSelected" };

    /**
     * Scratch Size shared by all instances; getSize fills it and its values are read right away.
     */
    private static final Size TEMP_SIZE = new Size();

    protected AnimationView view;
    private Animation animation;
    private String animationFile;
    /**
     * The state whose sequence is showing or being reached; later completions compare it against
     * the live state to decide whether anything must change.
     */
    private int currentSequenceEndState;
    /**
     * True when the view sits in a finished or absent sequence, so a state change can be handled
     * at once; false while a sequence is still expected to report completion.
     */
    private boolean readyForNextSequence;
    /**
     * Set while a click or transition sequence plays, so the next completion still moves on to the
     * target sequence even though the end state already matches.
     */
    protected boolean inTransition;
    /**
     * Set by click(); the next completion plays a click sequence only if the state went from
     * clicked to normal, and clears the flag either way.
     */
    private boolean waitingForClick;

    public AnimationButton(String animationFileName) {
        animationFile = animationFileName;
        setupNode();
    }

    public AnimationButton(Animation anim) {
        animation = anim;
        setupNode();
    }

    /**
     * Prefers the saved file name and reads a stored Animation object only when no file name was
     * saved.
     */
    public AnimationButton(PLStateLoader propertyListStateLoader) {
        super(propertyListStateLoader);
        animationFile = propertyListStateLoader.getString("animationFile");
        if (animationFile == null) {
            animation = (Animation) propertyListStateLoader.getObject("animation");
        }
        setupNode();
    }

    /**
     * Builds no view; nothing is shown until setAnimation or setAnimationFile runs setupNode.
     */
    public AnimationButton() {
        // Do nothing
    }

    public void setAnimationFile(String animationFileName) {
        // The identity test covers equal references, both null included; the next test compares by
        // value, so an equal string does not reload. Setting null keeps the animation already
        // loaded, since setupNode loads only when a file name is set.
        if (animationFileName == animationFile) {
            return;
        }
        if (animationFileName == null ? animationFile != null : !animationFileName.equals(animationFile)) {
            animationFile = animationFileName;
            setupNode();
        }
    }

    public String getAnimationFile() {
        return animationFile;
    }

    public void setAnimation(Animation anim) {
        if (animation == anim) {
            return;
        }
        // Clearing the file name makes setupNode use this Animation directly and keeps saveState
        // from storing a stale file name.
        animationFile = null;
        animation = anim;
        setupNode();
    }
    
    public Animation getAnimation(){
        return animation;
    }

    protected void setupNode() {
        if (animationFile != null) {
            // A name already ending in .animation, in any letter case, is loaded as given;
            // otherwise the suffixed name is tried first, then the bare name, so "play" tries
            // "play.animation" and then "play".
            if (animationFile.toLowerCase().endsWith(".animation")) {
                animation = Animation.load(animationFile, true);
            } else {
                animation = Animation.load(animationFile + ".animation", true);
                if (animation == null) {
                    animation = Animation.load(animationFile, true);
                }
            }
            if (animation == null) {
                throw new IllegalArgumentException("File " + animationFile + " does not exist");
            }
        }

        // The view is created once and reused across animation changes; it is made non-interactive
        // and given this button's delegate, whose callbacks drive handleSequenceCompletion.
        if (view == null) {
            view = new AnimationView();
            view.setInteractionEnabled(false);
            addSubview(view);
            view.setDelegate(createDelegate());
        }

        int state = getState();
        if (animation != null) {
            setSequenceAppropriateForState();
        } else {
            setSequence(null, state);
        }
        // Reapplies the current title so a newly loaded animation also gets the title key frames,
        // then sizes the button to the normal-state sequence.
        setTitle(getTitle());
        sizeToFit();
    }

    /**
     * Overridable so a subclass can supply its own delegate; it is created only once, together
     * with the view.
     */
    protected AnimationButtonAnimationViewDelegate createDelegate() {
        return new AnimationButtonAnimationViewDelegate();
    }

    @Override
    public void saveState(PLStateSaver stateSaver) throws StateSaverException {
        super.saveState(stateSaver);
        if (animationFile != null) {
            stateSaver.putString("animationFile", animationFile);
        }
    }

    @Override
    protected void stateChanged(int oldState, int newState) {
        if (readyForNextSequence) {
            readyForNextSequence = false;
            // While a sequence is still playing nothing happens here, and the delegate callback
            // picks up the new state later. The state arguments are unused because
            // handleSequenceCompletion reads getState() itself.
            Director.runOnMainThread(new Runnable() {

                @Override
                public void run() {
                    handleSequenceCompletion();
                }

            });
        }
    }

    @Override
    public void sizeToFit() {
        // The button takes the size of the STATE_NORMAL sequence, or zero when the animation or
        // that sequence is missing.
        if (animation != null && animation.getSequence(getSequenceNameForState(STATE_NORMAL)) != null) {
            setSize(animation.getSequence(getSequenceNameForState(STATE_NORMAL)).getSize(TEMP_SIZE));
        } else {
            setSize(0, 0);
        }
    }

    @Override
    public void setPositionAndSize(float x, float y, float width, float height) {
        // Deltas are measured against the normal-state sequence's current size: a 100 by 40
        // sequence set to 120 by 40 gives deltas of 20 and 0 and stretches the animation, while a
        // matching size skips stretching.
        float deltaWidth = 0;
        float deltaHeight = 0;
        if (animation != null) {
            AnimationSequence seq = animation.getSequence(getSequenceNameForState(STATE_NORMAL));
            if (seq != null) {
                seq.getSize(TEMP_SIZE);
                deltaWidth = width - TEMP_SIZE.width;
                deltaHeight = height - TEMP_SIZE.height;
            }
        }
        super.setPositionAndSize(x, y, width, height);
        if (deltaWidth != 0 || deltaHeight != 0) {
            resizeAnimation(deltaWidth, deltaHeight);
        }
    }

    private void resizeAnimation(float deltaWidth, float deltaHeight) {
        animation.stretchAnimation(deltaWidth, deltaHeight);
        // Clearing the view first makes setSequence see a different previous sequence, so the
        // stretched sequence is set afresh rather than treated as the one already running.
        view.setSequence(null);
        setSequenceAppropriateForState();
    }

    private void handleSequenceCompletion() {
        int state = getState();
        if (animation == null) {
            setSequence(null, state);
            readyForNextSequence = true;
            return;
        }
        // If we've already reached the target state, we are ready for the next sequence
        // unless the current one loops.
        if (!inTransition && currentSequenceEndState == state) {
            // A looping sequence never finishes, so readiness stays false and willLoopSequence
            // rechecks the state on each loop.
            readyForNextSequence = view.getSequence() == null || !view.getSequence().getLoops();
            return;
        }
        AnimationSequence sequence = null;
        int endState = state;
        if (waitingForClick) {
            // Going from down to up: play clickSelected or click, depending on whether the button was selected.
            if ((currentSequenceEndState & ~STATE_SELECTED) == STATE_CLICKED && (state & ~STATE_SELECTED) == STATE_NORMAL) {
                String seqName = (currentSequenceEndState & STATE_SELECTED) == STATE_SELECTED ? "clickSelected" : "click";
                sequence = animation.getSequence(seqName);
            }
            waitingForClick = false;
        }
        // When a click sequence was chosen, endState stays the current state and the walk below is
        // skipped; inTransition makes the next completion continue to that state's own sequence.
        boolean transition = sequence != null;
        boolean foundSequence = sequence != null;
        inTransition = transition;
        // Walks up through getSuperState until a sequence exists or a state is its own super
        // state; endState is the last state tried, which may have no sequence, and setSequence
        // then clears the view.
        while (!foundSequence) {
            String sequenceName = getSequenceNameForState(state);
            sequence = animation.getSequence(sequenceName);
            int start = getSuperState(state);
            foundSequence = sequence != null || start == state;
            endState = state;
            state = start;
        }
        // If no click sequence was chosen, then check if there is an
        // appropriate transition between the states.
        if (!transition && currentSequenceEndState != endState) {
            // For example, if the shown state's name is "down" and the target's is "up", a
            // sequence named "down2up" is played first, and its completion then moves on to the
            // target sequence.
            String sequenceName = getSequenceNameForState(currentSequenceEndState) + "2" + getSequenceNameForState(endState);
            AnimationSequence anim = animation.getSequence(sequenceName);
            if (anim != null) {
                sequence = anim;
                inTransition = true;
            }
        }
        setSequence(sequence, endState);
    }

    /**
     * Same super-state walk as handleSequenceCompletion but without click or transition sequences;
     * both callers reach it only with a non-null animation.
     */
    private void setSequenceAppropriateForState() {
        int state = getState();
        AnimationSequence sequence = null;
        int endState = 0;
        boolean foundSequence = false;
        while (!foundSequence) {
            String sequenceName = getSequenceNameForState(state);
            sequence = animation.getSequence(sequenceName);
            int start = getSuperState(state);
            foundSequence = sequence != null || start == state;
            endState = state;
            state = start;
        }
        setSequence(sequence, endState);
    }

    /**
     * The end state recorded here is what later completions compare the live state against.
     */
    protected void setSequence(AnimationSequence sequence, int endState) {
        currentSequenceEndState = endState;
        AnimationSequence prevSequence = view.getSequence();
        view.setSequence(sequence);
        // If the sequence is set to non-null, then we need to wait for it to finish. But: we need to see if this is
        // already the sequence we're running. If it is, and this sequence is complete (we're at the end of the time),
        // we won't receive another notification saying that it's complete, so we need to treat is as complete now.
        // We also need to handle the special case where the sequence duration is exactly zero, so there will be no
        // sequence completion.
        readyForNextSequence = sequence == null || (prevSequence == sequence && sequence.getDuration() == view.getCurrentTime()) || sequence.getDuration() == 0;
    }

    private String getSequenceNameForState(int state) {
        // normalizeState must return an index from 0 to 7 to stay within SEQUENCE_NAMES.
        return SEQUENCE_NAMES[normalizeState(state)];
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        if (animation != null) {
            AnimatedViewInfo view = animation.getView("buttonTitle");
            if (view != null && view.getType() == AnimatedViewInfo.Type.LABEL) {
                for (AnimationSequence seq : animation.getSequences()) {
                    seq.addKeyFrame(view, AnimationSequence.Property.TEXT, 0, title);
                }
            }
        }
    }

    @Override
    protected String defaultAnalyticsIdentifier() {
        // Null when the animation was given directly, so an otherwise unnamed tap on such a button
        // is logged as "<generic>".
        return animationFile;
    }

    @Override
    public boolean click() {
        // Set before super.click so it is already in place when the selection change triggered by
        // the click is handled.
        waitingForClick = true;
        return super.click();
    }
    
    public void forceStateChange() {
        // Marks the button ready and calls stateChanged, whose override ignores the states, so the
        // sequence is chosen again even while one is still playing.
        readyForNextSequence = true;
        stateChanged(0, 0);
    }
    
    /**
     * Shorthand listener type for AnimationButton clicks.
     */
    public interface Listener extends AbstractButton.Listener<AnimationButton> {

    }

    /**
     * Forwards both sequence-finish and sequence-loop events to handleSequenceCompletion; the
     * view-loading hooks return null and do nothing.
     */
    public class AnimationButtonAnimationViewDelegate implements AnimationView.Delegate {
        protected AnimationButtonAnimationViewDelegate() {
            // Do nothing
        }

        public View willLoadView(AnimationView animationView, AnimatedViewInfo viewInfo) {
            return null;
        }

        public View didLoadView(AnimationView animationView, View newView, AnimatedViewInfo viewInfo) {
            return null;
        }

        public void applyStaticConfig(AnimationView animationView, AnimatedViewInfo viewInfo, View newView) {
            // Do nothing
        }

        public void didFinishSequence(AnimationView animationView, AnimationSequence sequence) {
            handleSequenceCompletion();
        }

        public void willLoopSequence(AnimationView animationView, AnimationSequence sequence) {
            handleSequenceCompletion();
        }
    }
}
