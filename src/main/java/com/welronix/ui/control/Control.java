/*
 * Tracks a control's interaction state in one small integer and turns touch events into state
 * changes and a click. Bits 0-1 hold one exclusive mode (focused, clicked, disabled or none) and
 * bit 2 a separate selected flag, so the values 0-7 cover every combination. The focused, clicked,
 * disabled and selected setters all go through setState, which reports real changes to the
 * subclass through stateChanged. Loading from a property list reads a "states" dictionary whose
 * entries are routed by name to loadStateDictionary. The touch handlers set clicked while the
 * finger is inside the control and call click when it lifts inside.
 */
package com.welronix.ui.control;

import com.welronix.system.saving.StateSaverException;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.ui.View;
import com.welronix.ui.event.Touch;
import com.welronix.ui.event.TouchEvent;
import com.welronix.util.Dictionary;
import com.welronix.util.Insets;
import com.welronix.util.Point;

import java.util.HashMap;
import java.util.Map;

/**
 * subclasses must be able to receive touch events and determine the state of the Control.
 */
public abstract class Control extends View {
    public static final int STATE_FOCUSED = 1;
    public static final int STATE_CLICKED = 2;
    public static final int STATE_DISABLED = 3;
    public static final int STATE_SELECTED = 4;

    public static final int STATE_NORMAL = 0;

    /**
     * Number of distinct state values, 0 through 7, that the two mode bits and the selected bit
     * can form.
     */
    public static final int STATE_COUNT = 8;

    /**
     * Resolves the key names of a loaded "states" dictionary to state values; setupState skips any
     * key not in this map.
     */
    private static final Map<String, Integer> defaultStateNameDict = new HashMap<String, Integer>();

    static {
        defaultStateNameDict.put("normal", STATE_NORMAL); //0
        defaultStateNameDict.put("selected", STATE_SELECTED); //4
        defaultStateNameDict.put("focused", STATE_FOCUSED); //1
        defaultStateNameDict.put("focusedSelected", STATE_FOCUSED | STATE_SELECTED); //5
        defaultStateNameDict.put("clicked", STATE_CLICKED); //2
        defaultStateNameDict.put("clickedSelected", STATE_CLICKED | STATE_SELECTED); //6
        defaultStateNameDict.put("disabled", STATE_DISABLED); //3
        defaultStateNameDict.put("disabledSelected", STATE_DISABLED | STATE_SELECTED); //7
    }

    //this is the raw state -- bit 2 is the "selected" bit, bits 0-1 represent focused, clicked, disabled etc
    private int state;

    /**
     * One scratch Point shared by every Control and handed to each getPositionInView call in the
     * touch handlers.
     */
    private static final Point tmpPoint = new Point(0.0F, 0.0F);

    protected Control() {

    }

    protected Control(PLStateLoader loader) {
        super(loader);
    }

    @Override
    public void initWithStateLoader(PLStateLoader loader) throws StateSaverException {
        super.initWithStateLoader(loader);

        // A missing "states" entry is allowed, since setupState returns at once on null.
        Dictionary stateDict = loader.getDictionary("states");
        setupState(stateDict);
    }

    @Override
    protected boolean shouldSaveChildren() {
        return false;
    }

    protected void setupState(Dictionary stateDict) {
        if (stateDict == null)
            return;
        for (String stateName : stateDict.keySet()) {
            Dictionary stateValues = stateDict.getDictionary(stateName);

            // Entries for which getDictionary gives null are skipped rather than loaded.
            if (stateValues == null)
                continue;
            //stateName -> integer
            //"normal" -> 0
            //"selected" -> 4 
            //"focused" -> 1
            //"focusedSelected" -> 5 
            //"clicked" -> 2
            //"clickedSelected" -> 6 
            //"disabled" -> 3
            //"disabledSelected" -> 7 

            Integer state = defaultStateNameDict.get(stateName);
            // Unknown names are ignored; known ones are passed on in range, so "clickedSelected"
            // reaches loadStateDictionary as 6.
            if (state != null) {
                loadStateDictionary(stateValues, normalizeState(state.intValue()));
            }
        }
    }

    /**
     * Does nothing here; subclasses override it to take the values for one state, and it is called
     * once per recognised entry.
     */
    protected void loadStateDictionary(Dictionary stateValues, int state) {
    }

    public int getState() {
        return state;
    }

    /**
     * The value is stored as given, without normalizeState, and stateChanged runs only when it
     * differs from the current one, so repeating the same state notifies nothing.
     */
    public void setState(int state) {
        if (state == this.state)
            return;
        int oldState = this.state;
        this.state = state;
        stateChanged(oldState, state);
    }

    protected abstract void stateChanged(int oldState, int newState);

    protected int normalizeState(int state) {
        // STATE_DISABLED + STATE_SELECTED is 7, so anything outside 0-7, such as 9 or -1, falls
        // back to STATE_NORMAL.
        if (state < STATE_NORMAL || state > STATE_DISABLED + STATE_SELECTED)
            return STATE_NORMAL;
        return state;
    }

    /**
     * Gets the state that this state "descends from".
     * 
     * @param state
     * @return
     */
    protected int getSuperState(int state) {
        // Clicked steps back to focused, and focused or disabled step back to no mode, each
        // keeping the selected bit; only after that is selected dropped, so 6 gives 5, then 4,
        // then 0.
        state = normalizeState(state);
        if ((state & 3) == STATE_CLICKED)
            return (state & (~STATE_CLICKED)) | STATE_FOCUSED;
        if ((state & 3) == STATE_FOCUSED)
            return state & (~STATE_FOCUSED);
        if ((state & 3) == STATE_DISABLED)
            return state & (~STATE_DISABLED);

        if ((state & STATE_SELECTED) != 0)
            return state & (~STATE_SELECTED);

        return STATE_NORMAL;
    }

    public boolean getFocused() {
        // Masking off the selected bit compares only the mode bits, so both focused and
        // focusedSelected (1 and 5) count.
        return (state & (~STATE_SELECTED)) == STATE_FOCUSED;
    }

    public void setFocused(boolean focused) {
        if (focused) {
            // Setting focused replaces whatever mode was held, clicked or disabled included, while
            // keeping the selected bit.
            setState((state & STATE_SELECTED) | STATE_FOCUSED);
        } else if (getFocused()) {
            // Clearing happens only when the mode is focused now, so setFocused(false) never
            // clears clicked or disabled.
            setState(state & STATE_SELECTED);
        }
    }

    public boolean getClicked() {
        return (state & (~STATE_SELECTED)) == STATE_CLICKED;
    }
    
    public void setClicked(boolean clicked) {
        if (clicked) {
            setState((state & STATE_SELECTED) | STATE_CLICKED);
        } else if (getClicked()) {
            setState(state & STATE_SELECTED);
        }
    }
    
    public boolean getDisabled() {
        return (state & (~STATE_SELECTED)) == STATE_DISABLED;
    }
    
    public void setDisabled(boolean disabled) {
        if (disabled) {
            // Disabling drops focused or clicked, so after setDisabled(false) the mode is none,
            // not the one held before.
            setState((state & STATE_SELECTED) | STATE_DISABLED);
        } else if (getDisabled()) {
            setState(state & STATE_SELECTED);
        }
    }
    
    public boolean getSelected() {
        return (state & STATE_SELECTED)!=0;
    }
    
    public void setSelected(boolean selected) {
        if (selected) {
            // Selection is independent of the mode bits, so setting it on clicked (2) gives 6.
            setState(state | STATE_SELECTED);
        } else {
            setState(state & (~STATE_SELECTED));
        }
    }

    /**
     * Tests a point in the control's own coordinates against 0..width and 0..height, inclusive,
     * widened outward by the touch-area padding; with width 100 and left and right padding 10, any
     * x from -10 to 110 counts as inside. A null point is outside.
     */
    private boolean isPointWithin(Point point) {
        if (point == null)
            return false;
        float x = point.x;
        float y = point.y;
        Insets insets = getTouchAreaPadding();
        float x1 = 0;
        float x2 = getWidth();
        float y1 = 0;
        float y2 = getHeight();
        if (insets != null) {
            x1 -= insets.left;
            x2 += insets.right;
            y1 -= insets.top;
            y2 += insets.bottom;
        }
        return x >= x1 && x <= x2 && y >= y1 && y <= y2;
    }

    @Override
    public boolean touchBegan(Touch touch, TouchEvent event) {
        // A disabled control declines the touch by returning false.
        if (getDisabled())
            return false;

        setClicked(true);
        return true;
    }

    @Override
    public boolean touchMoved(Touch touch, TouchEvent event) {
        if (getDisabled())
            return false;

        // Dragging out of the widened bounds clears clicked, and dragging back in sets it again,
        // while the touch stays claimed.
        boolean pointWithin = isPointWithin(touch.getPositionInView(this, tmpPoint));
        setClicked(pointWithin);
        return true;
    }

    @Override
    public boolean touchEnded(Touch touch, TouchEvent event) {
        if (getDisabled())
            return false;

        // Clicked is cleared before click runs, click fires only when the lift is inside the
        // bounds, and its return value becomes the handler's result.
        setClicked(false);
        if (isPointWithin(touch.getPositionInView(this, tmpPoint))) {
            return click();
        }
        return true;
    }

    @Override
    public boolean touchCanceled(Touch touch, TouchEvent event) {
        // There is no disabled check here, because setClicked(false) only clears a clicked mode,
        // so a disabled control stays disabled.
        setClicked(false);
        return true;
    }

    /**
     * By default does nothing and reports false; subclasses override it to act on a completed tap.
     */
    public boolean click() {
        return false;
    };
}
