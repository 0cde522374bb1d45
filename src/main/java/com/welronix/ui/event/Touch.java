/*
 * Tracks one pointer as a queue of states: the constructor queues DOWN, input threads then queue
 * MOVE positions and UP or CANCEL phases under the object's lock, and the event loop dequeues one
 * state per run, keeping the prior one as previous. Positions carry the Director's touch offset
 * and are converted from the key window into a view on request.
 */
package com.welronix.ui.event;

import android.annotation.SuppressLint;
import android.view.MotionEvent;

import com.welronix.ui.Director;
import com.welronix.ui.Node;
import com.welronix.ui.View;
import com.welronix.ui.event.TouchEvent.TouchPhase;
import com.welronix.util.Point;
import com.welronix.util.Rect;

import java.util.LinkedList;

public class Touch {
    private Node touchedNode = null;

    /**
     * The Touch class internally uses a many-produce single-consumer queue.
     * New touch states can be queued on any thread at any time, so we need to keep the touch data in a consistent state, and
     * we ALSO want the moves that happen on one run of the event loop to be executed independently of one another.
     *
     * Also, each move needs to happen in its own run of the event loop. (e.g. move from (100,100) to (200,200) needs to actually happen
     * at 60Hz so that children can animate between the points).
     */
    private static class TouchState {
        Point position;
        TouchPhase phase;
        float majorSize;
        float minorSize;
        float orientation;

        public TouchState(Point position, TouchPhase phase, float majorSize, float minorSize, float orientation) {
            this.position = position;
            this.phase = phase;
            this.majorSize = majorSize;
            this.minorSize = minorSize;
            this.orientation = orientation;
        }

        /**
         * Shallow copy: the Point object is shared with the source state, so changing that
         * object's coordinates affects both states.
         */
        public TouchState(TouchState touchState) {
            this.position = touchState.position;
            this.phase = touchState.phase;
            this.majorSize = touchState.majorSize;
            this.minorSize = touchState.minorSize;
            this.orientation = touchState.orientation;
        }

        public TouchState setPhase(TouchPhase phase) {
            this.phase = phase;
            return this;
        }
    }

    /**
     * state is the one the event loop last dequeued; lastQueuedState is the newest one queued,
     * which may be ahead of state.
     */
    private TouchState state;
    private TouchState previousState;
    private TouchState lastQueuedState;
    private LinkedList<TouchState> queuedStates;


    public final int pointerID;
    boolean finalized = false;
    boolean finalizing = false;


    /**
     * Starts with state and previousState equal at the DOWN position, and queues that same DOWN
     * state so the first dequeue delivers it.
     */
    Touch(MotionEvent event, int index) {
        pointerID = event.getPointerId(index);
        state = createTouchState(event, index, TouchPhase.DOWN);
        previousState = new TouchState(state);

        queuedStates = new LinkedList<TouchState>();
        queueState(state);
    }
    @SuppressLint("NewApi")
    private TouchState createTouchState(MotionEvent event, int index, TouchPhase phase) {
        // Adds the Director's touch offset, so stored positions are already shifted; e.g. x 100
        // with offset 10 is stored as 110.
        float x = event.getX(index) + Director.touchOffsetX();
        float y = event.getY(index) + Director.touchOffsetY();
        float majorSize = event.getTouchMajor(index);
        float minorSize = event.getTouchMinor(index);
        float orientation = event.getOrientation(index);
        return new TouchState(new Point(x,y), phase, majorSize, minorSize, orientation);
    }

    public Point getPosition() {
        return state.position;
    }

    public Point getPreviousPosition() {
        return previousState.position;
    }

    synchronized void queuePosition(MotionEvent event, int index) {
        queueState(createTouchState(event, index, TouchPhase.MOVE));
    }

    synchronized void queuePhase(TouchEvent.TouchPhase phase)
    {
        // finalizing becomes true as soon as UP or CANCEL is queued; finalized follows only when
        // dequeue reaches that state.
        if(phase == TouchPhase.UP || phase == TouchPhase.CANCEL)
            finalizing = true;
        // Reuses the newest queued position and sizes with only the phase changed, so an UP after
        // queued moves reports the last moved position.
        queueState(new TouchState(lastQueuedState).setPhase(phase));
    }
    private void queueState(TouchState state) {
        lastQueuedState = state;
        queuedStates.add(state);
    }

    /**
     * Dequeues one state from the queue. Also updates the previous state.
     */
    synchronized boolean dequeue() {
        // Moves state into previousState before polling, so the previous position is the one
        // delivered on the prior run; the queue must not be empty, since the phase check below
        // reads the polled state.
        this.previousState = this.state;
        this.state = queuedStates.poll();
        if ((state.phase == TouchPhase.CANCEL) || (state.phase == TouchPhase.UP)) {
            finalized = true;
            return true;
        }
        return false;
    }

    public TouchPhase getPhase() {
        return state.phase;
    }

    public void setPhaseInternal(TouchPhase phase) {
        this.state.phase = phase;
    }

    public void setFakePosition(Point position) {
        this.state.position = position;
    }

    public Node getTouchedNode() {
        return touchedNode;
    }

    public void setTouchedNode(Node touchedNode) {
        this.touchedNode = touchedNode;
    }

    public Point getPositionInView(View inView, Point p) {
        View fromView = Director.getKeyWindow();
        Point relative = state.position;
        return View.convertPoint(relative, fromView, inView, p);
    }

    public Point getPreviousPositionInView(View inView, Point p) {
        // Unlike getPositionInView, a null p is replaced here by a copy of the previous position
        // before conversion.
        if (p == null)
            p = new Point(previousState.position);

        // The previous position is converted from the key window, as in getPositionInView.
        View fromView = Director.getKeyWindow();
        Point relative = previousState.position;
        return View.convertPoint(relative, fromView, inView, p);
    }

    public float getMajorSize() {
        return state.majorSize;
    }

    public float getMinorSize() {
        return state.minorSize;
    }

    public float getOrientation() {
        return state.orientation;
    }

    public Rect calculateBounds(Rect result) {
        if (result == null)
            result = new Rect();
        float width;
        float height;
        // For a rotated ellipse, the axis-aligned box is |cos|*minor + |sin|*major wide and
        // |cos|*major + |sin|*minor tall; e.g. at pi/2 with major 20 and minor 10, width is 20 and
        // height 10.
        if ( state.orientation != 0 && state.majorSize != state.minorSize) {
            width = (float) ( Math.abs(Math.cos(state.orientation)) * state.minorSize + Math.abs(Math.sin(state.orientation)) * state.majorSize);
            height = (float) ( Math.abs(Math.cos(state.orientation)) * state.majorSize + Math.abs(Math.sin(state.orientation)) * state.minorSize);
        } else {
            width = state.minorSize;
            height = state.majorSize;

        }
        result.set(state.position.x - width / 2, state.position.y - height / 2, width, height);
        return result;
    }

    public Rect calculateBoundsInView(View inView, Rect result) {
        if (result == null)
            result = new Rect();
        // Bounds are computed in stored coordinates, then converted from the key window into
        // inView, reusing the same Rect for the result.
        result = calculateBounds(result);
        return View.convertRect(result, Director.getKeyWindow(), inView, result);
    }
}
