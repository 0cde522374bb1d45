/*
 * Carries one key event: its phase, key code, modifier state and up to four characters chosen by
 * modifier combination, and routes itself to a node's keyEvent. KEY_MAP folds several keyboard and
 * gamepad codes onto back or enter so that handlers can test one code for each action.
 */
package com.welronix.ui.event;

import android.util.SparseIntArray;

import com.welronix.ui.Node;

public class KeyEvent extends Event {
    public static final int KEY_UP = 19;
    public static final int KEY_DOWN = 20;
    public static final int KEY_LEFT = 21;
    public static final int KEY_RIGHT = 22;
    public static final int KEY_FIRE = 23;
    public static final int KEY_ESCAPE = 111;
    public static final int KEY_ENTER = 66;
    public static final int KEY_BACK = 4;
    public static final int KEY_MENU = 82;
    public static final int KEY_VOLUME_UP = 24;
    public static final int KEY_VOLUME_DOWN = 25;
    public static final int KEY_BACKSPACE = 67;
    /**
     * Shares its value with KEY_BACKSPACE, so the two cannot be told apart by key code.
     */
    public static final int KEY_DELETE = 67;
    public static final int KEY_BUTTON_A = 96;
    public static final int KEY_BUTTON_B = 97;
    public static final int KEY_BUTTON_X = 99;
    public static final int KEY_BUTTON_Y = 100;
    public static final int KEY_BUTTON_L1 = 102;
    public static final int KEY_BUTTON_R1 = 103;
    public static final int KEY_BUTTON_THUMBL = 106;
    public static final int KEY_BUTTON_THUMBR = 107;
    public static final SparseIntArray KEY_MAP;


    public static final int MODIFIER_NONE = 0;
    public static final int MODIFIER_SHIFT = 1;
    public static final int MODIFIER_ALT = 2;

    static {
    	// Readers look codes up with get(code, code), so any code absent here maps to itself; e.g.
    	// 97 (button B) becomes 4 (back), while 19 stays 19.
    	KEY_MAP = new SparseIntArray();
    	KEY_MAP.put( KEY_ESCAPE, KEY_BACK );
        KEY_MAP.put( KEY_BUTTON_B, KEY_BACK );
    	KEY_MAP.put( KEY_BUTTON_A, KEY_ENTER );
    	KEY_MAP.put( KEY_FIRE, KEY_ENTER );
        KEY_MAP.put( KEY_BUTTON_THUMBL, KEY_ENTER );
        KEY_MAP.put( KEY_BUTTON_X, KEY_ENTER );
        KEY_MAP.put( KEY_BUTTON_Y, KEY_ENTER );
    }

    public static enum Phase {
        DOWN, UP, CANCELED, PRESSED
    }

    private Phase phase;
    private int code;
    private int modifiers;

    private int char0;
    private int char1;
    private int char2;
    private int char3;

    /**
     * The chars array must hold at least four entries, indexed by modifier combination: 0 for
     * none, 1 for shift, 2 for alt, 3 for shift plus alt.
     */
    public KeyEvent(Phase phase, int keyCode, int modifierState, int[] chars, long timestamp) {
        super(timestamp);
        this.phase = phase;
        this.code = keyCode;
        this.modifiers = modifierState;
        char0 = chars[0];
        char1 = chars[1];
        char2 = chars[2];
        char3 = chars[3];
    }

    public int getKeyCode() {
        return code;
    }

    public Phase getPhase() {
        return phase;
    }

    public int getModifierState() {
        return modifiers;
    }

    public int getCharacter() {
        return getCharacter(modifiers);
    }

    /**
     * Modifiers are matched as an exact combination, not tested bit by bit; e.g. 3 (shift|alt)
     * returns char3, while any other value, such as 4, yields 0.
     */
    public int getCharacter(int modifiers) {
        switch (modifiers) {
            case MODIFIER_NONE:
                return char0;
            case MODIFIER_SHIFT:
                return char1;
            case MODIFIER_ALT:
                return char2;
            case MODIFIER_SHIFT | MODIFIER_ALT:
                return char3;
        }
        return 0;
    }

    public boolean dispatch(Node node) {
        return node.keyEvent(this);
    }
}
