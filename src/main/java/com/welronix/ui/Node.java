/*
 * Keeps a tree of nodes where each node holds its parent, an ordered child list and a list of
 * timed actions, and can save and restore that state through a property list. Nodes with actions,
 * or with children that need updates, register in their parent's updatableChildren list, and the
 * chain goes up to the root, so update() only walks branches where something is running. Empty
 * child, updatable and action lists are swapped for shared sentinel lists, and the code tests for
 * them by identity. Key and touch events are turned into overridable hooks that return whether the
 * event was handled, and touch handling also follows one touch for the single-touch hooks.
 */
package com.welronix.ui;

import com.welronix.system.saving.StateSaverException;
import com.welronix.system.saving.propertylist.PLSavable;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;
import com.welronix.ui.action.Action;
import com.welronix.ui.event.JoystickEvent;
import com.welronix.ui.event.KeyEvent;
import com.welronix.ui.event.Touch;
import com.welronix.ui.event.TouchEvent;
import com.welronix.util.CollectionUtilities;
import com.welronix.util.IterableList;
import com.welronix.util.StringUtilities;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public abstract class Node implements PLSavable {
    /**
     * Shared by every node, so the code swaps in a new list before adding any action; a list that
     * empties is set back to this sentinel.
     */
    private static final IterableList<Action> ZERO_ACTIONS = IterableList.getZeroList(Action.class);

    /**
     * Visitor return codes for iterateNodes: STOP ends the whole walk, CONTINUE goes into the
     * node's children, and a positive count skips the node's children, with each extra unit also
     * skipping the remaining siblings one level further up.
     */
    public interface NodeIterator {
        public static final int STOP = -1;
        public static final int CONTINUE = 0;
        public static final int SKIP_CHILDREN = 1;

        public int iterateNode(Node node);
    }

    /**
     * Built while Node's own fields are set up, so getChildClass() runs before any subclass field
     * is set and must not depend on one; children and updatableChildren both start as this same
     * instance.
     */
    protected final IterableList<Node> ZERO_CHILDREN = IterableList.getZeroList(getChildClass());

    protected Node parent;

    protected IterableList<Node> children = ZERO_CHILDREN;

    /**
     * Holds the children that need updates, and each member has addedToUpdatableChildren set;
     * setChildNeedsUpdates keeps the two in step.
     */
    protected IterableList<Node> updatableChildren = ZERO_CHILDREN;

    /**
     * The touch followed for the single-touch hooks; set on a DOWN phase and cleared when it ends
     * or goes unhandled.
     */
    private Touch singleTouch;

    private IterableList<Action> actions = ZERO_ACTIONS;

    protected boolean interactionEnabled = false;
    
    /**
     * Set on a child while it is in its parent's updatableChildren, which stops it being added
     * twice.
     */
    private boolean addedToUpdatableChildren = false;

    protected Node() {
    }

    /**
     * Fills in nothing; the saved values are read later by initWithStateLoader.
     */
    protected Node(PLStateLoader stateLoader) {
    }

    @Override
    public void initWithStateLoader(PLStateLoader stateLoader) throws StateSaverException {
        interactionEnabled = stateLoader.getBoolean("interactionEnabled");

        List<Node> savedChildren = stateLoader.getSavedList("children");
        if (savedChildren != null) {
            // Goes through addNodes, so each loaded child gets its parent link and, if it needs
            // updates, its place in updatableChildren.
            loadChildren(savedChildren);
        }

        List<Action> savedActions = stateLoader.getSavedList("actions");
        if (savedActions != null && savedActions.size() > 0) {
            // Taken before the actions are added so the parent is told only when the state goes
            // from not needing updates to needing them, not on every load.
            boolean hasUpdates = needsUpdates();
            if (actions == ZERO_ACTIONS) {
                actions = new IterableList<Action>(Action.class);
            }
            actions.addAll(savedActions);
            if (hasUpdates != needsUpdates()) {
                setNeedsUpdates(!hasUpdates);
            }
        }
    }

    @Override
    public void saveState(PLStateSaver stateSaver) throws StateSaverException {
        // Writes only values that differ from the defaults: the flag only when true, and actions
        // only when the list is not the empty sentinel.
        if (interactionEnabled) {
            stateSaver.putBoolean("interactionEnabled", interactionEnabled);
        }
        if (shouldSaveChildren()) {
            stateSaver.putEncodedList("children", children);
        }
        if (actions != ZERO_ACTIONS) {
            stateSaver.putEncodedList("actions", actions);
        }
    }

    /**
     * Subclasses return false to leave children out of the saved state.
     */
    protected boolean shouldSaveChildren() {
        return true;
    }

    protected void loadChildren(List<Node> savedChildren) {
        addNodes(savedChildren);
    }

    /**
     * Depth-first and pre-order: the iterator sees this node before any of its children, and
     * children in list order.
     */
    public int iterateNodes(NodeIterator iterator) {
        int result = iterator.iterateNode(this);
        if (result == NodeIterator.STOP) {
            return NodeIterator.STOP;
        } else if (result == NodeIterator.CONTINUE) {
            if (children.size() > 0) {
                for (Node child : children) {
                    result = child.iterateNodes(iterator);
                    if (result != NodeIterator.CONTINUE) {
                        // A skip count is decremented once more here, so a value of 1 reaches this
                        // node's caller as CONTINUE.
                        if (result >= 1) {
                            result--;
                        }
                        return result;
                    }
                }
            }
        } else if (result >= 1) {
            // A skip count returned for this node: children are not visited. Example: 1 becomes 0
            // and the parent goes on with the siblings, while 2 becomes 1, so the parent also
            // stops its remaining children.
            result--;
        }

        return result;
    }

    protected Class<? extends Node> getChildClass() {
        return Node.class;
    }

    public IterableList<Node> getNodes() {
        return children;
    }

    /**
     * Unchecked cast chosen by the caller; a wrong T only fails with ClassCastException when an
     * element is used as T.
     */
    protected <T extends Node> IterableList<T> getChildren() {
        return (IterableList<T>) children;
    }

    public Node getParentNode() {
        return parent;
    }

    protected boolean addNode(Node node) {
        // Appends at the end; a node that is already a child is moved to the last place instead.
        return insertNode(node, children.size());
    }

    protected void addNodes(Collection<Node> nodes) {
        for (Node node : nodes) {
            addNode(node);
        }
    }

    protected boolean insertNode(Node node, int index) {
        boolean changed = false;

        // Null and the node itself are refused, and the method returns false.
        if (node != null && node != this) {
            if (node.parent == this) {
                // Node is already here, just move it to the right place.
                int oldIndex = children.indexOf(node);
                // If the node's parent field names this node but the list lacks it, nothing
                // changes and false is returned.
                if (oldIndex != -1) {
                    if (index == children.size()) {
                        // The index is lowered because removing the node first shortens the list.
                        // Example: [A,B,C] with A inserted at 3 becomes index 2, remove gives
                        // [B,C], add at 2 gives [B,C,A].
                        index--;
                    }
                    if (oldIndex != index) {
                        children.remove(oldIndex);
                        children.add(index, node);
                    }
                    // Counts as a change even when the node was already at that index.
                    changed = true;
                }
            } else if (node.parent == null || node.parent.prepareNodeForMove(node)) {

                if (children == ZERO_CHILDREN) {
                    children = new IterableList<Node>(getChildClass());
                }

                children.add(index, node);
                // The parent link is set before registration so setChildNeedsUpdates can pass the
                // change on up through this node.
                node.parent = this;

                if (node.needsUpdates()) {
                    setChildNeedsUpdates(node, true);
                }

                changed = true;
            }
        }
        return changed;
    }

    /**
     * Remove the given node in order to add it elsewhere. Subclasses may override this to do additional cleanup
     * before the node is removed.
     * 
     * @param node
     *            The node being removed.
     */
    protected boolean prepareNodeForMove(Node node) {
        return removeNode(node);
    }

    protected Node getNodeAtIndex(int index) {
        // Returns null for an index out of range instead of throwing.
        if (index >= 0 && children != ZERO_CHILDREN && children.size() > index) {
            return children.get(index);
        } else {
            return null;
        }
    }

    protected boolean removeNode(Node node) {
        if (node != null && node.parent == this) {
            return removeNodeAt(children.indexOf(node));
        }
        return false;
    }

    protected boolean removeNodeAt(int index) {
        if (index >= 0 && index < children.size()) {
            Node node = children.get(index);
            // Taken out of updatableChildren while the parent link still holds, so ancestors that
            // no longer need updates are told.
            setChildNeedsUpdates(node, false);
            node.parent = null;
            children.remove(index);
            if (children.size() == 0) {
                // Set back to the sentinel so identity checks such as needsUpdates and
                // getNodeAtIndex still see "no children".
                children = ZERO_CHILDREN;
            }
            return true;
        }
        return false;
    }

    protected boolean bringNodeToFront(Node node) {
        // The last index is the front; a node that is missing or already last returns false.
        int oldIndex = children.indexOf(node);

        if (oldIndex >= 0 && oldIndex < (children.size() - 1)) {
            children.remove(oldIndex);
            children.add(node);

            return true;
        }

        return false;
    }

    protected boolean sendNodeToBack(Node node) {
        boolean nodeMoved = false;
        int oldIndex = children.indexOf(node);

        // Index 0 is the back, so a node that is missing (-1) or already first is left alone.
        if (oldIndex > 0) {
            children.remove(oldIndex);
            children.add(0, node);

            nodeMoved = true;
        }

        return nodeMoved;
    }

    public void removeFromParent() {
        if (parent != null) {
            parent.removeNode(this);
        }
    }

    protected void removeAllNodes() {
        if (children != ZERO_CHILDREN) {
            // Each child loses its parent link and updatable flag here, since the lists are
            // dropped whole rather than one node at a time.
            IterableList.FastIterator<Node> enumerator = children.safeEnumerate();
            for (Node node : enumerator.get()) {
                node.parent = null;
                node.addedToUpdatableChildren = false;
            }
            enumerator.finishIteration();
            children = ZERO_CHILDREN;
            if (updatableChildren != ZERO_CHILDREN) {
                updatableChildren = ZERO_CHILDREN;
                // Actions can still keep this node registered with its parent, so the parent is
                // told only when nothing else needs updates.
                if (!needsUpdates()) {
                    setNeedsUpdates(false);
                }
            }
        }
    }

    protected void removeNodes(Collection<? extends Node> nodes) {
        if (children != ZERO_CHILDREN) {
            for (Node node : nodes) {
                // Only nodes that belong to this node are detached; the rest of the collection
                // does not change their parent.
                if (node.parent == this) {
                    node.parent = null;
                    node.addedToUpdatableChildren = false;
                }
            }
            children.removeAll(nodes);
            if (children.size() == 0) {
                children = ZERO_CHILDREN;
            }
            if (updatableChildren != ZERO_CHILDREN) {
                updatableChildren.removeAll(nodes);
                if (updatableChildren.size() == 0) {
                    updatableChildren = ZERO_CHILDREN;
                }
                if (!needsUpdates()) {
                    setNeedsUpdates(false);
                }
            }
        }
    }

    public int getNumberOfChildren() {
        return children.size();
    }

    protected int indexOfNode(Object node) {
        return children.indexOf(node);
    }

    /**
     * See getter for comments.
     * 
     * @param interactionEnabled
     *            New value of interactionEnabled property
     */
    public void setInteractionEnabled(boolean interactionEnabled) {
        this.interactionEnabled = interactionEnabled;
    }

    /**
     * Indicates whether this Node should respond to interaction. Defaults to false.
     * 
     * @return interactionEnabled property
     */
    public boolean isInteractionEnabled() {
        return interactionEnabled;
    }

    /*====================*
     * Updates and Actions.
     *====================*/

    protected void update(float timeFromLastUpdate) {
        // Actions run before children, so a child sees any change this node's actions made in the
        // same frame.
        updateActions(timeFromLastUpdate);
        updateChildren(timeFromLastUpdate);
    }

    protected void updateActions(float timeFromLastUpdate) {
        if (actions != ZERO_ACTIONS) {
            // Go through actions and update them
            IterableList.FastIterator<Action> enumerator = actions.safeEnumerate();
            int index = 0;
            // Goes over the list through safeEnumerate, so finished actions can be removed from it
            // while the loop runs.
            for (Action action : enumerator.get()) {
                action.update(timeFromLastUpdate);
                if (action.isDone()) {
                    // The index counts positions in the enumerated sequence and is passed to
                    // remove with the action.
                    actions.remove(action, index);
                }
                index++;
            }
            enumerator.finishIteration();
            if (actions.size() == 0) {
                actions = ZERO_ACTIONS;
            }
            // When the last action ends and no children need updates, the parent drops this node
            // from its update list.
            if (!needsUpdates()) {
                setNeedsUpdates(false);
            }
        }
    }

    protected boolean updateChildren(float timeFromLastUpdate) {
        boolean updated;
        // Visits only children in updatableChildren, so branches without actions are skipped;
        // returns false when there are none.
        if (updatableChildren != ZERO_CHILDREN) {
            IterableList.FastIterator<Node> enumerator = updatableChildren.safeEnumerate();
            for (Node node : enumerator.get()) {
                node.update(timeFromLastUpdate);
            }
            enumerator.finishIteration();
            updated = true;
        } else {
            updated = false;
        }
        return updated;
    }

    /**
     * Indicates whether or not this node needs to be updated, and therefore should be added to it's parent's update
     * list. This gets added or removed if the node or its parent's updatableChildren ZERO_CHILDREN status changes, or
     * if there are actions added or removed.
     * 
     * @return true if this node has updatable children or actions
     */
    protected boolean needsUpdates() {
        // Identity tests against the sentinels; they hold because every list that empties is set
        // back to its sentinel.
        return updatableChildren != ZERO_CHILDREN || actions != ZERO_ACTIONS;
    }

    protected void setChildNeedsUpdates(Node child, boolean needsUpdates) {
        // Adding a child can pass the change up: if this node did not need updates before, it now
        // registers with its own parent. Example: a leaf gets its first action, its parent
        // registers it, and each ancestor without updates registers in turn, stopping at the first
        // one that already had them.
        if (needsUpdates && !child.addedToUpdatableChildren) {
            boolean hasUpdates = needsUpdates();
            if (updatableChildren == ZERO_CHILDREN) {
                updatableChildren = new IterableList<Node>(getChildClass());
            }
            updatableChildren.add(child);
            child.addedToUpdatableChildren = true;
            if (hasUpdates != needsUpdates()) {
                setNeedsUpdates(!hasUpdates);
            }
        } else if (!needsUpdates && child.addedToUpdatableChildren && updatableChildren != ZERO_CHILDREN) {
            updatableChildren.remove(child);
            child.addedToUpdatableChildren = false;
            if (updatableChildren.size() == 0) {
                updatableChildren = ZERO_CHILDREN;
            }
            if (!needsUpdates()) {
                setNeedsUpdates(false);
            }
        }
    }

    protected void setNeedsUpdates(boolean needsUpdates) {
        // A root has no parent, so the change stops here.
        if (parent != null) {
            parent.setChildNeedsUpdates(this, needsUpdates);
        }
    }

    public void addAction(Action action) {
        // Read before adding so only the first action, which moves the node from idle to needing
        // updates, notifies the parent.
        boolean hasUpdates = needsUpdates();
        if (actions == ZERO_ACTIONS) {
            actions = new IterableList<Action>(Action.class);
        }
        actions.add(action);
        if (hasUpdates != needsUpdates()) {
            setNeedsUpdates(!hasUpdates);
        }
    }

    public void removeAction(Action action) {
        // Called on the empty sentinel, this removes nothing and the list stays the sentinel.
        actions.remove(action);
        if (actions.size() == 0) {
            actions = ZERO_ACTIONS;
        }
        if (!needsUpdates()) {
            setNeedsUpdates(false);
        }
    }

    public void removeAllActions() {
        actions = ZERO_ACTIONS;
        if (!needsUpdates()) {
            setNeedsUpdates(false);
        }
    }

    public void finishAllActions() {
        // This node's actions finish before the children's, and the recursion reaches every
        // descendant.
        finishActions();
        IterableList.FastIterator<Node> it = getNodes().safeEnumerate();
        for (Node node : it.get()) {
            node.finishAllActions();
        }
        it.finishIteration();
    }

    public void finishActions() {
        if (actions != ZERO_ACTIONS) {
            // Go through actions and finish them
            IterableList.FastIterator<Action> enumerator = actions.safeEnumerate();
            // Every action is finished and then all are dropped, without checking isDone.
            for (Action action : enumerator.get()) {
                action.finish();
            }
            enumerator.finishIteration();
            actions = ZERO_ACTIONS;
            if (!needsUpdates()) {
                setNeedsUpdates(false);
            }
        }
    }

    public float getActionTimeRemaining() {
        // Returns the longest time left among the actions, 0 when there are none. Example: (2.0
        // duration, 0.5 elapsed) and (1.0, 0.8) give 1.5.
        float result = 0;
        for (Action action : actions) {
            result = Math.max(result, action.getDuration() - action.getElapsed());
        }
        return result;
    }

    public List<Action> getActions() {
        // Returns the live list, or the shared sentinel when there are no actions.
        return actions;
    }

    /*=====================*
     * Interaction Handling
     *=====================*/

    /*-----------------------*
     * Keyboard and Joysticks
     *-----------------------*/

    public boolean keyEvent(KeyEvent event) {
        // Sends each key phase to its hook; any other phase is reported as not handled.
        switch (event.getPhase()) {
        case DOWN:
            return keyDown(event);
        case UP:
            return keyUp(event);
        case CANCELED:
            return keyCanceled(event);
        case PRESSED:
            return keyPressed(event);
        default:
            return false;
        }
    }

    public boolean keyDown(KeyEvent event) {
        return false;
    }

    public boolean keyUp(KeyEvent event) {
        return false;
    }

    public boolean keyCanceled(KeyEvent event) {
        return false;
    }

    public boolean keyPressed(KeyEvent event) {
        int eventKeyCode = event.getKeyCode();
        // Remaps platform key codes through KEY_MAP and keeps the original code when it has no
        // entry.
        int modifiedKeyCode = KeyEvent.KEY_MAP.get(eventKeyCode, eventKeyCode);
        switch (modifiedKeyCode) {
        case KeyEvent.KEY_MENU:
            return menuPressed(event);
        case KeyEvent.KEY_BACK:
            return escapePressed(event);
        case KeyEvent.KEY_ENTER:
            return enterPressed(event);
        default:
            return false;
        }
    }

    /**
     * A convenience method for when the user presses the 'enter' button
     * 
     * @param event
     *            The event that triggers this method
     * @return returns true if the event was handled and should not be passed down the hierarchy, false if other objects
     *         should get a chance to handle it.
     */
    public boolean enterPressed(KeyEvent event) {
        return false;
    }

    /**
     * A convenience method for when the user presses the 'escape' button
     * 
     * @param event
     *            The event that triggers this method
     * @return returns true if the event was handled and should not be passed down the hierarchy, false if other objects
     *         should get a chance to handle it.
     */
    public boolean escapePressed(KeyEvent event) {
        return false;
    }

    /**
     * A convenience method for when the user presses the 'menu' button
     * 
     * @param event
     *            The event that triggers this method
     * @return returns true if the event was handled and should not be passed down the hierarchy, false if other objects
     *         should get a chance to handle it.
     */
    public boolean menuPressed(KeyEvent event) {
        return false;
    }

    public boolean joystickEvent(JoystickEvent event) {
        // Does nothing by default. Override in subclass.
        return false;
    }

    /*---------------*
     * Touch Handling
     *---------------*/

    public Node hitTest(float x, float y) {
        // Returns null by default, so the node is never a hit until a subclass overrides this.
        return null;
    }

    public boolean isExclusiveTouch() {
        return false;
    }

    public boolean isExclusiveForTouch(Touch touch) {
        // Lets subclasses decide exclusivity per touch; by default it follows isExclusiveTouch for
        // every touch.
        return isExclusiveTouch();
    }

    public boolean touchEvent(Touch[] touches, TouchEvent event) {
        // The multi-touch hook runs first, and the single-touch hook only runs if that one did not
        // handle the event.
        boolean result = false;
        TouchEvent.TouchPhase phase = event.getPhase();
        switch (phase) {
        case DOWN:
            result = touchesBegan(touches, event);
            break;
        case MOVE:
            result = touchesMoved(touches, event);
            break;
        case UP:
            result = touchesEnded(touches, event);
            break;
        case CANCEL:
            result = touchesCanceled(touches, event);
            break;
        }

        // On DOWN, a tracked touch missing from this event is replaced by the event's first touch,
        // so DOWN events need at least one touch.
        if (phase == TouchEvent.TouchPhase.DOWN
                && (singleTouch == null || !CollectionUtilities.arrayContainsInstance(touches, singleTouch))) {
            // Start tracking the first touch of this event for the single-touch handlers.
            singleTouch = touches[0];
        }

        // Only runs when the tracked touch's own phase matches the event's, so events from other
        // touches never reach the single-touch hooks.
        if (!result && singleTouch != null && singleTouch.getPhase() == phase) {
            switch (event.getPhase()) {
            case DOWN:
                result = touchBegan(singleTouch, event);
                break;
            case MOVE:
                result = touchMoved(singleTouch, event);
                break;
            case UP:
                result = touchEnded(singleTouch, event);
                break;
            case CANCEL:
                result = touchCanceled(singleTouch, event);
                break;
            }
        }

        // Tracking ends when the touch goes up or is canceled, or when its DOWN was not handled,
        // but only if the tracked touch is part of this event.
        if ((phase == TouchEvent.TouchPhase.UP || phase == TouchEvent.TouchPhase.CANCEL
                || (phase == TouchEvent.TouchPhase.DOWN && !result))
                && CollectionUtilities.arrayContainsInstance(touches, singleTouch)) {
            singleTouch = null;
        }
        return result;
    }

    public boolean touchesBegan(Touch[] touches, TouchEvent event) {
        return false;
    }

    public boolean touchBegan(Touch touch, TouchEvent event) {
        return false;
    }

    public boolean touchesEnded(Touch[] touches, TouchEvent event) {
        return false;
    }

    public boolean touchEnded(Touch touch, TouchEvent event) {
        return false;
    }

    public boolean touchesMoved(Touch[] touches, TouchEvent event) {
        return false;
    }

    public boolean touchMoved(Touch touch, TouchEvent event) {
        return false;
    }

    public boolean touchesCanceled(Touch[] touches, TouchEvent event) {
        return false;
    }

    public boolean touchCanceled(Touch touch, TouchEvent event) {
        return false;
    }

    /*----------------*
     * Miscellaneous
     *----------------*/

    public boolean isDescendantOf(Node ancestor) {
        // Starts from the parent, so a node is not its own descendant; a null ancestor always
        // gives false.
        Node parent = this.parent;
        while (parent != null) {
            if (parent == ancestor) {
                return true;
            }
            parent = parent.parent;
        }
        return false;
    }

    public String toString() {
        List<String> innerDescription = new ArrayList<String>();
        // Lists only the non-zero counts, so a bare node prints with empty braces.
        if (children.size() > 0) {
            innerDescription.add("Children: " + children.size());
        }
        if (updatableChildren.size() > 0) {
            innerDescription.add("Updatable Children: " + updatableChildren.size());
        }
        if (actions.size() > 0) {
            innerDescription.add("Actions: " + actions.size());
        }
        String inner = StringUtilities.componentsJoinedByString(innerDescription, ", ");
        return super.toString() + "; Node: {" + inner + "}";
    }
}
