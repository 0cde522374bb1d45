/*
 * Runs one-off operations as zero-length actions inside an animation sequence. Each subclass
 * supplies doAction, and the shared finish runs it the first time the action is updated or
 * finished, after which the action is done. Duration and elapsed are fixed at zero, so a container
 * such as a composite sees these actions as instant. The nested actions push or pop a scene
 * through Director, detach a node from its parent, and set, clear or toggle a node's interaction
 * or visibility flag. None of the nested actions writes or reads saved state; their save and load
 * hooks only log.
 */
package com.welronix.ui.action;

import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;
import com.welronix.ui.AbstractRenderableNode;
import com.welronix.ui.Director;
import com.welronix.ui.Node;
import com.welronix.ui.Transition;
import com.welronix.ui.view.Scene;
import com.welronix.util.Log;

/**
 * This class contains a set of actions for common operations that should be
 * performed within an animation sequence.
 */
public abstract class CommonAction extends Action {
    
    public CommonAction() {
        super();
    }

    protected CommonAction(PLStateLoader load) {
        super(load);
    }

    /**
     * Marks the action done before running the operation. A finish call that re-enters from inside
     * doAction then finds the action done and returns, so doAction runs once until the done flag
     * is cleared again.
     */
    public void finish() {
        if (!isDone()) {
            setDone();
            doAction();
        }
    }

    /**
     * Any update, whatever the delta, completes the action at once.
     */
    public void update( float delta ) {
        finish();
    }

    public float getDuration() {
        return 0f;
    }
    
    public float getElapsed() {
        return 0f;
    }

    /**
     * The operation to perform. This is called when the action finishes.
     */
    protected abstract void doAction();
    
    /**
     * A common action for pushing or popping a scene onto or off of the scene stack.
     */
    public static class PushPopSceneAction extends CommonAction {

        /**
         * Stays null when no transition is given, and is passed to Director as it is.
         */
        private Transition transition;
        /**
         * A non-null scene selects a push and null selects a pop; the no-argument and
         * transition-only constructors leave it null.
         */
        private Scene newScene;

        public PushPopSceneAction() {
            super();
        }

        public PushPopSceneAction(Transition transition) {
            super();
            this.transition = transition;
        }

        public PushPopSceneAction( Scene newScene, Transition transition ) {
            this.newScene = newScene;
            this.transition = transition;
        }

        public PushPopSceneAction( Scene newScene ) {
            this.newScene = newScene;
            transition = null;
        }

        protected PushPopSceneAction( PLStateLoader load ) {
            super( load );
        }

        @Override
        public void initWithStateLoader( PLStateLoader load ) {
            // Only logs, so the fields stay as the loader constructor left them.
            Log.tagD( "PushPopSceneAction", "Saving/Loading PushPopSceneActions is not implemented" );
        }

        @Override
        public void saveState( PLStateSaver save ) {
            Log.tagD( "PushPopSceneAction", "Saving/Loading PushPopSceneActions is not implemented" );
        }

        /**
         * Example: new PushPopSceneAction(scene) pushes scene with a null transition, while new
         * PushPopSceneAction(t) pops the current scene using t.
         */
        protected void doAction() {
            if (newScene != null) {
                Director.pushScene(newScene, transition);
            } else {
                Director.popScene(transition);
            }
        }
    }

    /**
     * A common action for removing a Node from its parent.
     */
    public static class RemoveFromParentAction extends CommonAction {
        /**
         * Set only by the public constructor; the loader constructor leaves it null.
         */
        private Node node;

        public RemoveFromParentAction( Node n ) {
            node = n;
        }

        protected RemoveFromParentAction( PLStateLoader load ) {
            super( load );
        }

        @Override
        public void initWithStateLoader( PLStateLoader load ) {
            Log.tagD( "RemoveFromParentAction", "Saving/Loading RemoveFromParentActions is not implemented" );
        }

        @Override
        public void saveState( PLStateSaver save ) {
            Log.tagD( "RemoveFromParentAction", "Saving/Loading RemoveFromParentActions is not implemented" );
        }

        protected void doAction() {
            node.removeFromParent();
        }
    }
    
    /**
     * A common action for changing a node's <code>interactionEnabled</code> state.
     */
    public static class ChangeEnabledAction extends CommonAction {
        private Node node;
        /*
         * 0 == disable 1 == enable 2 == toggle
         */
        private byte actionType;

        /**
         * Without a flag the action toggles, using code 2.
         */
        public ChangeEnabledAction( Node n ) {
            node = n;
            actionType = 2;
        }

        public ChangeEnabledAction( Node n, boolean enable ) {
            node = n;
            // true maps to 1 (enable) and false maps to 0 (disable).
            actionType = (byte) (enable ? 1 : 0);
        }

        protected ChangeEnabledAction( PLStateLoader load ) {
            super( load );
        }

        @Override
        public void initWithStateLoader( PLStateLoader load ) {
            Log.tagD( "ChangeEnabledAction", "Saving/Loading ChangeEnabledActions is not implemented" );
        }

        @Override
        public void saveState( PLStateSaver save ) {
            Log.tagD( "ChangeEnabledAction", "Saving/Loading ChangeEnabledActions is not implemented" );
        }

        protected void doAction() {
            switch (actionType) {
                case 0:
                    node.setInteractionEnabled(false);
                    break;
                case 1:
                    node.setInteractionEnabled(true);
                    break;
                case 2:
                    // Reads the flag at the moment the action runs, not when it was built, so a
                    // node that is enabled at that moment becomes disabled, and vice versa.
                    node.setInteractionEnabled(node.isInteractionEnabled() ? false : true);
                    break;
                // The public constructors only store 0, 1 or 2, so any other code falls through
                // with no change.
                default:
                    break;
            }
        }
    }

    /**
     * A common action for changing an AbstractRenderableNode's <code>visible</code>
     * state.
     */
    public static class ChangeVisibilityAction extends CommonAction {
        private AbstractRenderableNode node;
        /*
         * 0 == hide 1 == show 2 == toggle
         */
        private byte actionType;

        public ChangeVisibilityAction( AbstractRenderableNode n, boolean show ) {
            node = n;
            // true maps to 1 (show) and false maps to 0 (hide).
            actionType = (byte) (show ? 1 : 0);
        }

        public ChangeVisibilityAction( AbstractRenderableNode n ) {
            node = n;
            actionType = 2;
        }

        protected ChangeVisibilityAction( PLStateLoader load ) {
            super( load );
        }

        @Override
        public void initWithStateLoader( PLStateLoader load ) {
            Log.tagD( "ChangeVisibilityAction", "Saving/Loading ChangeVisibilityActions is not implemented" );
        }

        @Override
        public void saveState( PLStateSaver save ) {
            Log.tagD( "ChangeVisibilityAction", "Saving/Loading ChangeVisibilityActions is not implemented" );
        }

        protected void doAction() {
            switch (actionType) {
                case 0:
                    node.setVisible(false);
                    break;
                case 1:
                    node.setVisible(true);
                    break;
                case 2:
                    // Inverts the visibility the node has when the action runs, not the visibility
                    // it had when the action was built.
                    node.setVisible(node.isVisible() ? false : true);
                    break;
                default:
                    break;
            }
        }
    }
}
