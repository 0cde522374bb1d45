/*
 * Keeps a stack of OpenGL ES settings (depth, stencil, scissor, viewport, culling, blending, color
 * mask and clear color) and sends only the calls that change something through GLBridge.gl. The
 * static current fields hold what this class last sent to GL, and all instances share them. Each
 * instance holds the values it wants plus a bitmask of the states it manages. push() has
 * computeDifferences compare wanted values against the current ones, record a list of steps with
 * the prior values, and issue those steps. pop() replays the same steps with the prior values, so
 * every push must be matched by its pop in strict nested order. Instances can be saved and rebuilt
 * through the property-list saver and loader, which leave out zero and false values.
 */
package com.welronix.ui;

import android.opengl.GLES11;

import com.welronix.system.saving.StateSaverException;
import com.welronix.system.saving.propertylist.PLSavable;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;
import com.welronix.ui.gl.GLBridge;
import com.welronix.util.RGBAColor;
import com.welronix.util.Rect;

/**
 * class to manage the OpenGL state machine in various ways
 */
public class OpenGLState implements PLSavable {
    /**
     * Bit flags used in userMarkedValidStateBits, dirtyStateBits, overwrittenStateBits and
     * unknownStateBits. Each flag 1<<n lines up with STEP value n below, but computeDifferences
     * maps flags to steps by explicit tests rather than by that arithmetic.
     */
    public static final int MASK_DEPTH_TEST      = 1;
    public static final int MASK_DEPTH_FUNCTION  = 2;
    public static final int MASK_DEPTH_MASK      = 4;
    public static final int MASK_DEPTH_RANGE     = 8;
    public static final int MASK_STENCIL_TEST    = 1<<4;
    public static final int MASK_STENCIL_FRONT_FUNC = 1<<5;
    public static final int MASK_STENCIL_BACK_FUNC = 1<<6;
    public static final int MASK_STENCIL_FRONT_MASK = 1<<7;
    public static final int MASK_STENCIL_BACK_MASK = 1<<8;
    public static final int MASK_STENCIL_FRONT_OP = 1<<9;
    public static final int MASK_STENCIL_BACK_OP = 1<<10;
    public static final int MASK_SCISSOR_TEST    = 1<<11;
    public static final int MASK_SCISSOR_RECT    = 1<<12;
    public static final int MASK_VIEWPORT        = 1<<13;
    public static final int MASK_CULLING_ENABLED = 1<<14;
    public static final int MASK_CULLED_FACE     = 1<<15;
    public static final int MASK_BLEND_FUNC      = 1<<16;
    public static final int MASK_COLOR_MASK      = 1<<17;
    public static final int MASK_CLEAR_COLOR     = 1<<18;
    
    /**
     * Controls how push() treats the scissor test. Only NONE turns GL scissoring off. INHERIT asks
     * for the test to be on but computes no rectangle, so it keeps whatever rectangle is current.
     * Only INTERSECT and SET produce a new rectangle.
     */
    public static enum ScissorMode {
        NONE,     // no scissoring is enabled
        INHERIT,  // the parent's scissor setting should be inherited without changes
        INTERSECT,// intersect the parent's scissor rect with the passed in scissor rect
        SET       // set the scissor rect to the rect passed in
    }
    /**
     * Works the same way for face culling. NONE disables culling, while INHERIT, BACK and FRONT
     * all ask for it to be enabled. Only BACK and FRONT can add a step that changes the culled
     * face.
     */
    public static enum CullingMode {
        NONE,
        INHERIT,
        BACK,
        FRONT,
        
    }
    
    // states
    private static boolean currentDepthTestEnabled = false;
    /**
     * These statics, one group per state, are the values the class last sent to GL. They are only
     * compared against and never read back from GL. Any GL call made elsewhere without updating
     * them leaves computeDifferences working from values that no longer match GL.
     */
    private static int currentDepthFunction = GLES11.GL_LESS;
    private static boolean currentDepthMask = true;
    private static float currentDepthNear = 0f, currentDepthFar=1f;
    private static boolean currentStencilEnabled = false;
    private static int currentStencilFrontFunc = GLES11.GL_ALWAYS;
    private static int currentStencilFrontRef = 0;
    private static int currentStencilFrontFuncMask = 0xffffffff;
    private static int currentStencilBackFunc = GLES11.GL_ALWAYS;
    private static int currentStencilBackRef = 0;
    private static int currentStencilBackFuncMask = 0xffffffff;
    private static int currentStencilFrontOpSfail = GLES11.GL_KEEP;
    private static int currentStencilFrontOpDpfail = GLES11.GL_KEEP;
    private static int currentStencilFrontOpDppass = GLES11.GL_KEEP;
    private static int currentStencilBackOpSfail = GLES11.GL_KEEP;
    private static int currentStencilBackOpDpfail = GLES11.GL_KEEP;
    private static int currentStencilBackOpDppass = GLES11.GL_KEEP;
    private static int currentStencilFrontMask = 0xffffffff;
    private static int currentStencilBackMask = 0xffffffff;
    private static boolean currentScissorEnabled = false;
    private static int currentScissorX = 0;
    private static int currentScissorY = 0;
    /**
     * Scissor and viewport sizes start at the screen size read from Director once, when this class
     * is initialized, cast to int.
     */
    private static int currentScissorW = (int)Director.screenSize.width;
    private static int currentScissorH = (int)Director.screenSize.height;
    private static int currentViewportX = 0;
    private static int currentViewportY = 0;
    private static int currentViewportW = (int)Director.screenSize.width;
    private static int currentViewportH = (int)Director.screenSize.height;
    private static boolean currentCullingEnabled = false;
    private static int currentCulledFace = GLES11.GL_BACK;
    private static int currentBlendSrcRGB = GLES11.GL_ONE;
    private static int currentBlendDstRGB = GLES11.GL_ONE_MINUS_SRC_ALPHA;
    private static int currentBlendSrcAlpha = GLES11.GL_ONE;
    private static int currentBlendDstAlpha = GLES11.GL_ONE_MINUS_SRC_ALPHA;
    private static boolean currentMaskRed = true;
    private static boolean currentMaskGreen = true;
    private static boolean currentMaskBlue = true;
    private static boolean currentMaskAlpha = true;
    
    /**
     * The clear color is shared like the other current values. Each object compares against the
     * last applied color.
     */
    private static float currentClearColorRed = 0f;
    private static float currentClearColorGreen = 0f;
    private static float currentClearColorBlue = 0f;
    private static float currentClearColorAlpha = 0f;
    
    /**
     * Packed framebuffer view offset, with x in the upper 16 bits and y in the lower 16 bits;
     * setFramebufferViewOffset shows the encoding. The scissor step always adds it, and the
     * viewport step adds it only for relative viewports.
     */
    private static int currentFramebufferViewOffset = 0;
    
    // steps performed
    private static final byte STEP_SET_DEPTH_TEST_ENABLED = 0;
    /**
     * Codes stored in the steps array. push and pop switch on them to choose which GL call to
     * make.
     */
    private static final byte STEP_SET_DEPTH_FUNCTION     = 1;
    private static final byte STEP_SET_DEPTH_MASK         = 2;
    private static final byte STEP_SET_DEPTH_RANGE        = 3;
    private static final byte STEP_SET_STENCIL_ENABLED    = 4;
    private static final byte STEP_SET_STENCIL_FRONT_FUNC = 5;
    private static final byte STEP_SET_STENCIL_BACK_FUNC  = 6;
    private static final byte STEP_SET_STENCIL_FRONT_MASK = 7;
    private static final byte STEP_SET_STENCIL_BACK_MASK  = 8;
    private static final byte STEP_SET_STENCIL_FRONT_OP   = 9;
    private static final byte STEP_SET_STENCIL_BACK_OP    = 10;
    private static final byte STEP_SET_SCISSOR_ENABLED    = 11;
    private static final byte STEP_SET_SCISSOR_RECT       = 12;
    private static final byte STEP_SET_VIEWPORT           = 13;
    private static final byte STEP_SET_CULLING_ENABLED    = 14;
    private static final byte STEP_SET_CULLED_FACE        = 15;
    private static final byte STEP_SET_BLEND_FUNC         = 16;
    private static final byte STEP_SET_COLOR_MASK         = 17;
    private static final byte STEP_SET_CLEAR_COLOR        = 18;
    
    /**
     * Feeds the per-instance uid. Because it is pre-incremented, the first instance gets 1 and uid
     * 0 never names an instance.
     */
    private static int nextUID = 0;
    /**
     * uid of the instance whose push is currently innermost. It is 0 before any push and is put
     * back by pop from restoreTopUID. push compares it with lastUID to decide whether this
     * instance's cached steps still fit.
     */
    private static int topUID = 0;
    
    /**
     * One slot per step code, because computeDifferences adds each code at most once per run.
     */
    private static final int STEP_COUNT = 19;
    
    /**
     * Scissor rectangle that computeDifferences derives from scissorMode. The scissor step sends
     * this rectangle to GL, not scissorX..scissorH.
     */
    private int intersectedScissorX;
    private int intersectedScissorY;
    private int intersectedScissorW;
    private int intersectedScissorH;
    
    // set to the storage in use by this state, so that we can
    // quickly tell if we need to recompute
    private int uid = ++nextUID;
    /**
     * topUID as it was when this instance last fully recomputed its steps. If the same parent is
     * on top again, nothing is dirty and the framebuffer offset has not changed, push may reuse
     * the old step list.
     */
    private int lastUID;
    
    // offset for displaying into a framebuffer for drawing into a framebuffer view
    private int lastFramebufferOffset;
    
    /**
     * Step codes in the order they run. Only the first stepCount entries count. pop replays
     * exactly the list push ran, so the list must not be recomputed between a push and its pop.
     */
    private final byte[] steps = new byte[STEP_COUNT];
    private int stepCount;
    
    /**
     * Both modes start as NONE, which the save code stores as ordinal 0 and therefore leaves out.
     */
    private ScissorMode scissorMode = ScissorMode.NONE;
    private CullingMode cullingMode = CullingMode.NONE;
    
//Start users set states
    // bitfield of states the user has marked as valid
    private int userMarkedValidStateBits;

    // bitfield of states the user has marked as dirty
    private int dirtyStateBits;

    /**
     * Values this instance wants. push applies a value only when its MASK bit is set in
     * userMarkedValidStateBits. A default-constructed instance starts with Java zero and false
     * values and manages no states.
     */
    private boolean depthTestEnabled;
    private int     depthFunction;
    private boolean depthMask;
    private float   depthNear, depthFar;
    private boolean stencilEnabled;
    private int     stencilFrontFunc;
    private int     stencilFrontRef;
    private int     stencilFrontFuncMask;
    private int     stencilBackFunc;
    private int     stencilBackRef;
    private int     stencilBackFuncMask;
    private int     stencilFrontMask;
    private int     stencilBackMask;
    private int     stencilFrontOpSfail;
    private int     stencilFrontOpDpfail;
    private int     stencilFrontOpDppass;
    private int     stencilBackOpSfail;
    private int     stencilBackOpDpfail;
    private int     stencilBackOpDppass;
    private int     scissorX, scissorY, scissorW, scissorH;
    private int     viewportX, viewportY, viewportW, viewportH;
    private boolean viewportRelativeToFramebufferView;
    private int     blendSrcRGB;
    private int     blendDstRGB;
    private int     blendSrcAlpha;
    private int     blendDstAlpha;
    private boolean maskRed, maskGreen, maskBlue, maskAlpha;
    private float   clearColorRed, clearColorGreen, clearColorBlue, clearColorAlpha;
    
// stored versions of the states that we overwrite so that we can restore them on
// pop.  just those needed for the steps
    private boolean restoreDepthTestEnabled;
    /**
     * Current values captured by computeDifferences just before a step overwrites them, which pop
     * writes back. Only the fields belonging to steps in the current list hold meaningful values.
     */
    private int     restoreDepthFunction;
    private boolean restoreDepthMask;
    private float   restoreDepthNear, restoreDepthFar;
    private boolean restoreStencilEnabled;
    private int     restoreStencilFrontFunc;
    private int     restoreStencilFrontRef;
    private int     restoreStencilFrontFuncMask;
    private int     restoreStencilBackFunc;
    private int     restoreStencilBackRef;
    private int     restoreStencilBackFuncMask;
    private int     restoreStencilFrontMask;
    private int     restoreStencilBackMask;
    private int     restoreStencilFrontOpSfail;
    private int     restoreStencilFrontOpDpfail;
    private int     restoreStencilFrontOpDppass;
    private int     restoreStencilBackOpSfail;
    private int     restoreStencilBackOpDpfail;
    private int     restoreStencilBackOpDppass; 
    private boolean restoreScissorEnabled;
    private int     restoreScissorX, restoreScissorY, restoreScissorW, restoreScissorH;
    private int     restoreViewportX, restoreViewportY, restoreViewportW, restoreViewportH;
    private boolean restoreCullingEnabled;
    private int     restoreCulledFace;
    private int     restoreBlendSrcRGB;
    private int     restoreBlendDstRGB;
    private int     restoreBlendSrcAlpha;
    private int     restoreBlendDstAlpha;
    private boolean restoreMaskRed, restoreMaskGreen, restoreMaskBlue, restoreMaskAlpha;
    private float   restoreClearColorRed, restoreClearColorGreen, restoreClearColorBlue, restoreClearColorAlpha;
    
    /**
     * MASK bits of the steps in the current list. The cached path of push clears these bits from
     * the shared unknownStateBits before deciding whether to recompute.
     */
    private int     overwrittenStateBits;
    
// tracking of intersect-state 
    private int     restoreTopUID;
    
// tracking of current states
    private static int unknownStateBits;
    /**
     * The static unknownStateBits declared above gains the dirty bits of each push that
     * recomputes. This field saves its value at push so the matching pop can put it back.
     */
    private int restoreUnknownStateBits;
    
    /**
     * Manages no states until setters are called, since each setter adds its own bit to the
     * managed set.
     */
    public OpenGLState() {
    }
    
    /**
     * Rebuilds an instance from the keys saveState writes, so every key string here must match the
     * one used there.
     */
    public OpenGLState(PLStateLoader loader) {
        userMarkedValidStateBits = loader.getInt("userMarkedValidStateBits");
        // Marks every bit dirty. push masks this down to the managed bits, so the first push
        // always takes the full recomputation path instead of trusting an empty step list.
        dirtyStateBits = 0xffffffff;
        
        depthTestEnabled = loader.getBoolean("depthTestEnabled");
        depthFunction = loader.getInt("depthFunction");
        depthMask = loader.getBoolean("depthMask");
        depthNear = loader.getFloat("depthNear");
        depthFar = loader.getFloat("depthFar");
        
        stencilEnabled = loader.getBoolean("stencilEnabled");
        stencilFrontFunc = loader.getInt("stencilFrontFunc");
        stencilFrontRef = loader.getInt("stencilFrontRef");
        stencilFrontFuncMask = loader.getInt("stencilFrontFuncMask");
        stencilBackFunc = loader.getInt("stencilBackFunc");
        stencilBackRef = loader.getInt("stencilBackRef");
        stencilBackFuncMask = loader.getInt("stencilBackFuncMask");
        stencilFrontMask = loader.getInt("stencilFrontMask");
        stencilBackMask = loader.getInt("stencilBackMask");
        stencilFrontOpSfail = loader.getInt("stencilFrontOpSfail");
        stencilFrontOpDpfail = loader.getInt("stencilFrontOpDpfail");
        stencilFrontOpDppass = loader.getInt("stencilFrontOpDppass");
        stencilBackOpSfail = loader.getInt("stencilBackOpSfail");
        stencilBackOpDpfail = loader.getInt("stencilBackOpDpfail");
        stencilBackOpDppass = loader.getInt("stencilBackOpDppass");
        
        
        // Enums are stored by ordinal, so reordering ScissorMode or CullingMode changes what saved
        // data means. An ordinal outside values() throws ArrayIndexOutOfBoundsException.
        scissorMode = ScissorMode.values()[loader.getInt("scissorMode")];
        scissorX = loader.getInt("scissorX");
        scissorY = loader.getInt("scissorY");
        scissorW = loader.getInt("scissorW");
        scissorH = loader.getInt("scissorH");
        
        viewportX = loader.getInt("viewportX");
        viewportY = loader.getInt("viewportY");
        viewportW = loader.getInt("viewportW");
        viewportH = loader.getInt("viewportH");
        viewportRelativeToFramebufferView = loader.getBoolean("viewportRelative");
        
        // Same ordinal rule as scissorMode above, applied to CullingMode.
        cullingMode = CullingMode.values()[loader.getInt("cullingMode")];
        
        blendSrcRGB = loader.getInt("blendSrcRGB");
        blendDstRGB = loader.getInt("blendDstRGB");
        blendSrcAlpha = loader.getInt("blendSrcAlpha");
        blendDstAlpha = loader.getInt("blendDstAlpha");
        
        maskRed = loader.getBoolean("maskRed");
        maskGreen = loader.getBoolean("maskGreen");
        maskBlue = loader.getBoolean("maskBlue");
        maskAlpha = loader.getBoolean("maskAlpha");
        
        clearColorRed = loader.getFloat("clearColorRed");
        clearColorGreen = loader.getFloat("clearColorGreen");
        clearColorBlue = loader.getFloat("clearColorBlue");
        clearColorAlpha = loader.getFloat("clearColorAlpha");
    }
    
    public void initWithStateLoader(PLStateLoader loader) throws StateSaverException {
    }
    
    /**
     * Writes the key only for a nonzero value, so zero settings such as GL_ZERO blend factors or
     * ordinal 0 leave no entry in the saved list.
     */
    private void saveIntIfNotZero(PLStateSaver saver, String key, int value) {
        if (value != 0) {
            saver.putInt(key, value);
        }
    }
    /**
     * Same rule for floats: 0f is not written, so a depth near value of 0 and a black, fully
     * transparent clear color take no keys.
     */
    private void saveFloatIfNotZero(PLStateSaver saver, String key, float value) {
        if (value != 0f) {
            saver.putFloat(key, value);
        }
    }
    
    /**
     * Only true values are written, so false booleans leave no key.
     */
    private void saveIfTrue(PLStateSaver saver, String key, boolean value) {
        if (value) {
            saver.putBoolean(key, value);
        }
    }
    
    /**
     * Writes each setting under the key the loader constructor reads. The static current values,
     * the step list and the restore fields are not saved, so a rebuilt instance recomputes them on
     * its first push.
     */
    public void saveState(PLStateSaver saver) throws StateSaverException {
        saveIntIfNotZero(saver, "userMarkedValidStateBits", userMarkedValidStateBits);
        saveIfTrue(saver, "depthTestEnabled", depthTestEnabled);
        saveIntIfNotZero(saver, "depthFunction", depthFunction);
        saveIfTrue(saver, "depthMask", depthMask);
        
        saveFloatIfNotZero(saver, "depthNear", depthNear);
        saveFloatIfNotZero(saver, "depthFar", depthFar);
        
        saveIfTrue(saver, "stencilEnabled", stencilEnabled);
        saveIntIfNotZero(saver, "stencilFrontFunc", stencilFrontFunc);
        saveIntIfNotZero(saver, "stencilFrontRef", stencilFrontRef);
        saveIntIfNotZero(saver, "stencilFrontFuncMask", stencilFrontFuncMask);
        saveIntIfNotZero(saver, "stencilBackFunc", stencilBackFunc);
        saveIntIfNotZero(saver, "stencilBackRef", stencilBackRef);
        saveIntIfNotZero(saver, "stencilBackFuncMask", stencilBackFuncMask);
        saveIntIfNotZero(saver, "stencilFrontMask", stencilFrontMask);
        saveIntIfNotZero(saver, "stencilBackMask", stencilBackMask);
        saveIntIfNotZero(saver, "stencilFrontOpSfail", stencilFrontOpSfail);
        saveIntIfNotZero(saver, "stencilFrontOpDpfail", stencilFrontOpDpfail);
        saveIntIfNotZero(saver, "stencilFrontOpDppass", stencilFrontOpDppass);
        saveIntIfNotZero(saver, "stencilBackOpSfail", stencilBackOpSfail);
        saveIntIfNotZero(saver, "stencilBackOpDpfail", stencilBackOpDpfail);
        saveIntIfNotZero(saver, "stencilBackOpDppass", stencilBackOpDppass);
        
        
        // NONE has ordinal 0 and is skipped like any other zero.
        saveIntIfNotZero(saver, "scissorMode", scissorMode.ordinal());
        saveIntIfNotZero(saver, "scissorX", scissorX);
        saveIntIfNotZero(saver, "scissorY", scissorY);
        saveIntIfNotZero(saver, "scissorW", scissorW);
        saveIntIfNotZero(saver, "scissorH", scissorH);
        
        saveIntIfNotZero(saver, "viewportX", viewportX);
        saveIntIfNotZero(saver, "viewportY", viewportY);
        saveIntIfNotZero(saver, "viewportW", viewportW);
        saveIntIfNotZero(saver, "viewportH", viewportH);
        saveIfTrue(saver, "viewportRelative", viewportRelativeToFramebufferView);
        
        saveIntIfNotZero(saver, "cullingMode", cullingMode.ordinal());
        
        saveIntIfNotZero(saver, "blendSrcRGB", blendSrcRGB);
        saveIntIfNotZero(saver, "blendDstRGB", blendDstRGB);
        saveIntIfNotZero(saver, "blendSrcAlpha", blendSrcAlpha);
        saveIntIfNotZero(saver, "blendDstAlpha", blendDstAlpha);
        
        saveIfTrue(saver, "maskRed", maskRed);
        saveIfTrue(saver, "maskGreen", maskGreen);
        saveIfTrue(saver, "maskBlue", maskBlue);
        saveIfTrue(saver, "maskAlpha", maskAlpha);
        
        saveFloatIfNotZero(saver, "clearColorRed", clearColorRed);
        saveFloatIfNotZero(saver, "clearColorGreen", clearColorGreen);
        saveFloatIfNotZero(saver, "clearColorBlue", clearColorBlue);
        saveFloatIfNotZero(saver, "clearColorAlpha", clearColorAlpha);
    }
    
    /********************************************
     *                     GETTERS AND SETTERS  *
     ********************************************/
    
    /** 
     * returns which states this state has changed from the defaults when initialized. this can be a subset of all setable states.
     */
    public int getActiveChanges() {
        return userMarkedValidStateBits;
    }
    
    /**
     * sets which states should be managed with push/pop
     */
    public void setActiveChanges(int validStates) {            
        // Any bit that changes in either direction becomes dirty. For example, going from 0b0011
        // to 0b0110 gives XOR 0b0101, which marks depth test and depth mask dirty, while depth
        // function stays managed and is not touched.
        dirtyStateBits |= (userMarkedValidStateBits ^ validStates);
        userMarkedValidStateBits = validStates;
    }
    
    /*
     * accessors for this particular state set
     */
    public boolean getDepthTestEnabled() {
        return depthTestEnabled;
    }
 
    /**
     * Setters here share a pattern: they mark the bit dirty only when the value changes, then add
     * the bit to the managed set. Calling a setter with the value already held still makes the
     * instance manage that state.
     */
    public void setDepthTestEnabled(boolean enabled) {
        if (depthTestEnabled != enabled) {
            this.depthTestEnabled = enabled;
            dirtyStateBits |= MASK_DEPTH_TEST;
        }
        setActiveChanges(MASK_DEPTH_TEST|userMarkedValidStateBits);
    }
    
    public int getDepthFunction() {
        return depthFunction;
    }

    /**
     * Stores the GL compare function as given; computeDifferences later compares it against the
     * shared currentDepthFunction.
     */
    public void setDepthFunction(int depthFunction) {
        if (this.depthFunction != depthFunction) {
            this.depthFunction = depthFunction;
            dirtyStateBits |= MASK_DEPTH_FUNCTION;
        }
        setActiveChanges(MASK_DEPTH_FUNCTION|userMarkedValidStateBits);
    }
    
    public boolean getDepthMask() {
        return depthMask;
    }
    
    public void setDepthMask(boolean depthMask) {
        if (depthMask != this.depthMask) {
            this.depthMask = depthMask;
            dirtyStateBits |= MASK_DEPTH_MASK;
        }
        setActiveChanges(MASK_DEPTH_MASK|userMarkedValidStateBits);
    }
    
    /**
     * Both ends are compared with float !=, so any change to near or far dirties the range, and a
     * step is added on push.
     */
    public void setDepthRange(float near, float far) {
        if ((far != this.depthFar) || (near != this.depthNear)) {
            this.depthNear = near;
            this.depthFar = far;
            dirtyStateBits |= MASK_DEPTH_RANGE;
        }
        setActiveChanges(MASK_DEPTH_RANGE|userMarkedValidStateBits);
    }
    
    public float getDepthRangeNear() {
        return depthNear;
    }
    
    public float getDepthRangeFar() {
        return depthFar;
    }
    
    public boolean getStencilTestEnabled() {
        return stencilEnabled;
    }
    
    /**
     * Same dirty-then-manage pattern as setDepthTestEnabled.
     */
    public void setStencilTestEnabled(boolean enabled) {
        if (enabled != this.stencilEnabled) {
            this.stencilEnabled = enabled;
            dirtyStateBits |= MASK_STENCIL_TEST;
        }
        setActiveChanges(MASK_STENCIL_TEST|userMarkedValidStateBits);
    }
    
    /**
     * GL_FRONT_AND_BACK delegates to setStencilFunc, GL_FRONT sets the front group, and any other
     * faces value sets the back group.
     */
    public void setStencilFuncSeparate(int faces, int function, int reference, int func_mask) {
        if (faces == GLES11.GL_FRONT_AND_BACK)
            setStencilFunc(function, reference, func_mask);
        else {
            if (faces == GLES11.GL_FRONT) {
                if ((function != stencilFrontFunc) || (reference != stencilFrontRef) || (func_mask != stencilFrontFuncMask)) {
                    stencilFrontFunc = function;
                    stencilFrontRef = reference;
                    stencilFrontFuncMask = func_mask;
                    dirtyStateBits |= MASK_STENCIL_FRONT_FUNC;
                }
                setActiveChanges(MASK_STENCIL_FRONT_FUNC | userMarkedValidStateBits);
            } else {
                if ((function != stencilBackFunc) || (reference != stencilBackRef) || (func_mask != stencilBackFuncMask)) {
                    stencilBackFunc = function;
                    stencilBackRef = reference;
                    stencilBackFuncMask = func_mask;
                    dirtyStateBits |= MASK_STENCIL_BACK_FUNC;
                }
                setActiveChanges(MASK_STENCIL_BACK_FUNC | userMarkedValidStateBits);
            }
        }
    }
    
    public void setStencilFunc(int function, int reference, int func_mask) {
        // Sets front and back separately, so both bits become dirty and managed, and push issues
        // separate front and back glStencilFuncSeparate calls when they differ from current.
        setStencilFuncSeparate(GLES11.GL_FRONT, function, reference, func_mask);
        setStencilFuncSeparate(GLES11.GL_BACK, function, reference, func_mask);
    }
    
    /**
     * These getters return the back value for any face other than GL_FRONT, including
     * GL_FRONT_AND_BACK.
     */
    public int getStencilFunc(int face) {
        return (face == GLES11.GL_FRONT)?stencilFrontFunc:stencilBackFunc;
    }
    
    public int getStencilRef(int face) {
        return (face == GLES11.GL_FRONT)?stencilFrontRef:stencilBackRef;
    }
    
    public int getStencilFuncMask(int face) {
        return (face == GLES11.GL_FRONT)?stencilFrontFuncMask:stencilBackFuncMask;
    }
    
    public int getStencilMask(int face) {
        return (face == GLES11.GL_FRONT)?stencilFrontMask:stencilBackMask;
    }
    
    /**
     * Here the face's bit joins the managed set only when the mask actually changes. Setting a
     * mask equal to the stored one leaves the state managed or unmanaged exactly as it was.
     */
    public void setStencilMask(int mask, int faces) {
        if (faces == GLES11.GL_FRONT_AND_BACK)
            setStencilMask(mask);
        else {
            if (faces == GLES11.GL_FRONT) {
                if (stencilFrontMask != mask) {
                    stencilFrontMask = mask;
                    dirtyStateBits |= MASK_STENCIL_FRONT_MASK;
                    setActiveChanges(MASK_STENCIL_FRONT_MASK | userMarkedValidStateBits);
                }
            } else {
                if (stencilBackMask != mask) {
                    stencilBackMask = mask;
                    dirtyStateBits |= MASK_STENCIL_BACK_MASK;
                    setActiveChanges(MASK_STENCIL_BACK_MASK | userMarkedValidStateBits);
                }                
            }
        }
    }
    
    /**
     * Handles both faces by calling the per-face setter twice, once for GL_FRONT and once for
     * GL_BACK.
     */
    public void setStencilMask(int mask) {
        setStencilMask(mask, GLES11.GL_FRONT);
        setStencilMask(mask, GLES11.GL_BACK);
    }
    

    public int getStencilStencilFailOp(int face) {
        return (face == GLES11.GL_FRONT)?stencilFrontOpSfail:stencilBackOpSfail;
    }
    
    public int getStencilDepthFailOp(int face) {
        return (face == GLES11.GL_FRONT)?stencilFrontOpDpfail:stencilBackOpDpfail;
    }

    public int getStencilDepthPassOp(int face) {
        return (face == GLES11.GL_FRONT)?stencilFrontOpDppass:stencilBackOpDppass;
    }    
    
    /**
     * As with setStencilMask, the bit is added to the managed set only inside the change branch.
     * Any faces value other than GL_FRONT_AND_BACK and GL_FRONT updates the back operations.
     */
    public void setStencilOp(int sfail, int dpfail, int dppass, int faces) {
        if (faces == GLES11.GL_FRONT_AND_BACK)
            setStencilOp(sfail, dpfail, dppass);
        else {
            if (faces == GLES11.GL_FRONT) {
                if ((stencilFrontOpSfail != sfail) || (stencilFrontOpDpfail != dpfail) || (stencilFrontOpDppass != dppass)) {
                    stencilFrontOpSfail = sfail;
                    stencilFrontOpDpfail = dpfail;
                    stencilFrontOpDppass = dppass;
                    dirtyStateBits |= MASK_STENCIL_FRONT_OP;
                    setActiveChanges(MASK_STENCIL_FRONT_OP | userMarkedValidStateBits);
                }
            } else {
                if ((stencilBackOpSfail != sfail) || (stencilBackOpDpfail != dpfail) || (stencilBackOpDppass != dppass)) {
                    stencilBackOpSfail = sfail;
                    stencilBackOpDpfail= dpfail;
                    stencilBackOpDppass = dppass;
                    dirtyStateBits |= MASK_STENCIL_BACK_OP;
                    setActiveChanges(MASK_STENCIL_BACK_OP | userMarkedValidStateBits);
                }                
            }
        }        
    }
    
    public void setStencilOp(int sfail, int dpfail, int dppass) {
        setStencilOp(sfail, dpfail, dppass, GLES11.GL_FRONT);
        setStencilOp(sfail, dpfail, dppass, GLES11.GL_BACK);
    }
    
    /**
     * Changing the mode dirties both the test and the rectangle, because the applied rectangle
     * depends on the mode. NONE and INHERIT add only the test bit, so a rectangle bit added
     * earlier for INTERSECT or SET stays managed, although computeDifferences then adds no
     * rectangle step.
     */
    public void setScissorTestMode(ScissorMode mode) {
        if (mode != scissorMode) {            
            this.dirtyStateBits |= MASK_SCISSOR_TEST | MASK_SCISSOR_RECT;
            this.scissorMode = mode;
        }
        if (mode == ScissorMode.INHERIT || mode == ScissorMode.NONE) {
            setActiveChanges(MASK_SCISSOR_TEST|userMarkedValidStateBits);
        } else {
            setActiveChanges(MASK_SCISSOR_TEST|MASK_SCISSOR_RECT|userMarkedValidStateBits);
        }
    }
    
    public ScissorMode getScissorTestMode() {
        return scissorMode;
    }
    
    /**
     * Fills the caller's rect with this instance's wanted rectangle, not the intersected one that
     * push applies.
     */
    public Rect getScissorRect(Rect fillRect) {
        return fillRect.set(scissorX, scissorY, scissorW, scissorH);
    }
    
    /**
     * The rectangle only affects GL while scissorMode is INTERSECT or SET.
     */
    public void setScissorRect(int x, int y, int w, int h) {
        if ((x != this.scissorX) || (y != this.scissorY) || (w != this.scissorW) || (h != this.scissorH)) {            
            scissorX = x;
            scissorY = y;
            scissorW = w;
            scissorH = h;
            dirtyStateBits |= MASK_SCISSOR_RECT;
        }
        setActiveChanges(MASK_SCISSOR_RECT|userMarkedValidStateBits);
    }
    
    public static Rect getCurrentScissorRect(Rect fillRect) {
        // Returns null while the tracked scissor test is off. Otherwise it returns the last
        // rectangle sent, without the framebuffer offset that was added in the GL call.
        return currentScissorEnabled?fillRect.set(currentScissorX, currentScissorY, currentScissorW, currentScissorH):null;
    }
    
    public Rect getViewport(Rect fillRect) {
        return fillRect.set(viewportX, viewportY, viewportW, viewportH);
    }
    
    /**
     * relative true makes push add the framebuffer view offset to x and y. The viewport is marked
     * dirty only when one of the four numbers differs.
     */
    public void setViewport(int x, int y, int w, int h, boolean relative) {
        if ((x != this.viewportX) || (y != this.viewportY) || (w != this.viewportW) || (h != this.viewportH)) {            
            viewportX = x;
            viewportY = y;
            viewportW = w;
            viewportH = h;
            viewportRelativeToFramebufferView = relative;
            dirtyStateBits |= MASK_VIEWPORT;
        }
        setActiveChanges(MASK_VIEWPORT|userMarkedValidStateBits);
    }

    public CullingMode getCullingMode() {
        return cullingMode;
    }
    
    /**
     * Changing the mode dirties both culling bits. BACK and FRONT also manage the culled face,
     * while NONE and INHERIT manage only the enable bit.
     */
    public void setCullingMode(CullingMode mode) {
        if (this.cullingMode != mode) {
            cullingMode = mode;
            dirtyStateBits |= MASK_CULLING_ENABLED | MASK_CULLED_FACE;
        }
        if (mode == CullingMode.NONE || mode == CullingMode.INHERIT) {
            setActiveChanges(MASK_CULLING_ENABLED|userMarkedValidStateBits);
        } else {
            setActiveChanges(MASK_CULLING_ENABLED|MASK_CULLED_FACE|userMarkedValidStateBits);            
        }
    }
    
    /**
     * Sets separate RGB and alpha factors, which push sends with glBlendFuncSeparate. Any one
     * factor changing dirties all four together.
     */
    public void setBlendFunction(int srcRGB, int dstRGB, int srcAlpha, int dstAlpha) {
        if ((blendSrcRGB != srcRGB) || (blendDstRGB != dstRGB) || (blendSrcAlpha != srcAlpha) || (blendDstAlpha != dstAlpha)) {
            blendSrcRGB = srcRGB;
            blendDstRGB = dstRGB;
            blendSrcAlpha = srcAlpha;
            blendDstAlpha = dstAlpha;
            dirtyStateBits |= MASK_BLEND_FUNC;
        }
        setActiveChanges(MASK_BLEND_FUNC|userMarkedValidStateBits);
    }
    
    public int getBlendSourceRGB() {
        return blendSrcRGB;
    }
    
    public int getBlendDestinationRGB() {
        return blendDstRGB;
    }

    public int getBlendSourceAlpha() {
        return blendSrcAlpha;
    }

    public int getBlendDestinationAlpha() {
        return blendDstAlpha;
    }

    /**
     * All four channel flags form one state, so changing any one flag resends the whole
     * glColorMask call.
     */
    public void setColorMask(boolean red, boolean green, boolean blue, boolean alpha) {
        if ((maskRed != red) || (maskGreen != green) || (maskBlue != blue) || (maskAlpha != alpha)) {
            maskRed = red;
            maskGreen = green;
            maskBlue = blue;
            maskAlpha = alpha;
            dirtyStateBits |= MASK_COLOR_MASK;
        }
        setActiveChanges(MASK_COLOR_MASK|userMarkedValidStateBits);
    }
    
    public boolean getColorMaskRed() {
        return maskRed;
    }
    
    public boolean getColorMaskGreen() {
        return maskGreen;
    }
    
    public boolean getColorMaskBlue() {
        return maskBlue;
    }
    
    public boolean getColorMaskAlpha() {
        return maskAlpha;
    }
    
    public RGBAColor getClearColor(RGBAColor fillColor) {
        // When no color is passed, a new RGBAColor is created and filled.
        if (fillColor == null)
            fillColor = new RGBAColor();
        return fillColor.set(clearColorRed, clearColorGreen, clearColorBlue, clearColorAlpha);
    }
    
    public void setClearColor(RGBAColor fillColor) {
        // Copies the r, g, b and a fields of the given color; passing null throws
        // NullPointerException.
        setClearColor(fillColor.r, fillColor.g, fillColor.b, fillColor.a);
    }
    
    public void setClearColor(float red, float green, float blue, float alpha) {
        if ((red != clearColorRed) || (green != clearColorGreen) || (blue != clearColorBlue) || (alpha != clearColorAlpha)) {
            clearColorRed = red;
            clearColorGreen = green;
            clearColorBlue = blue;
            clearColorAlpha = alpha;
            dirtyStateBits |= MASK_CLEAR_COLOR;
        }
        setActiveChanges(MASK_CLEAR_COLOR|userMarkedValidStateBits);
    }
    
    /**
     * Applies this instance on top of the current GL state. It either reuses the step list from
     * the last push or rebuilds it with computeDifferences, then runs each step. Each step writes
     * the wanted value into the shared current field before making the GL call, so later
     * comparisons see it.
     */
    public void push() {
        // compute the states that need to be changed
        
        // first mask off dirtyStateBits, since it passes down unchanged state that is pushed in
        dirtyStateBits &= userMarkedValidStateBits;

        // we store off the unknown states, since steps may be recalculated that
        // restore some unknown state values.  if the recalculation does restore them,
        // we clear the unknown flag below
        restoreUnknownStateBits = unknownStateBits;
        // Saved so the matching pop can restore the parent's uid as topUID.
        restoreTopUID = topUID;
        // Takes the cached path only when the same parent instance is on top as when the steps
        // were built, no managed state has changed since, and the framebuffer offset is unchanged.
        // Any one of these differing forces a full recomputation.
        if ((topUID == lastUID) && (dirtyStateBits == 0) && (lastFramebufferOffset == currentFramebufferViewOffset)) {
            // Replaying the cached steps puts these states back to known values, so their unknown
            // bits are cleared. If unknown bits remain among this instance's managed states, the
            // list is rebuilt anyway.
            unknownStateBits &= ~overwrittenStateBits;

            // we can still get erroneous results here, since overwrittenStateBits
            // can include updated states from deeper than topUID on the stack
            if ((unknownStateBits & userMarkedValidStateBits) != 0)
                computeDifferences();
        } else {
            // Records the parent uid and the offset this list is built against, so the next push
            // can test whether it may be reused.
            lastUID = topUID;
            // make sure we regenerate a correct stepCount and 
            // that states we alter on the stack are cleared before
            // this state fiddles with them
            lastFramebufferOffset = currentFramebufferViewOffset;
            // States this push changes are marked unknown for the pushes nested inside it. pop
            // restores the old unknown bits.
            unknownStateBits |= dirtyStateBits;

            computeDifferences();
        }
        
        // Runs the steps in the order computeDifferences produced them. With an empty list, no GL
        // calls are made.
        for (int i=0; i< stepCount; i++) {
            switch(steps[i]) {
                case STEP_SET_DEPTH_TEST_ENABLED:
                    currentDepthTestEnabled = depthTestEnabled;
                    if (currentDepthTestEnabled)
                        GLBridge.gl.glEnable(GLES11.GL_DEPTH_TEST);
                    else 
                        GLBridge.gl.glDisable(GLES11.GL_DEPTH_TEST);
                    break;
                case STEP_SET_DEPTH_FUNCTION:
                    currentDepthFunction = depthFunction;
                    GLBridge.gl.glDepthFunc(currentDepthFunction);
                    break;    
                case STEP_SET_DEPTH_MASK:
                    currentDepthMask = depthMask;
                    GLBridge.gl.glDepthMask(currentDepthMask);
                    break;
                case STEP_SET_DEPTH_RANGE:
                    currentDepthNear = depthNear;
                    currentDepthFar = depthFar;
                    GLBridge.gl.glDepthRangef(currentDepthNear, currentDepthFar);
                    break;
                case STEP_SET_STENCIL_ENABLED:
                    currentStencilEnabled = stencilEnabled;
                    if (currentStencilEnabled)
                        GLBridge.gl.glEnable(GLES11.GL_STENCIL_TEST);
                    else
                        GLBridge.gl.glDisable(GLES11.GL_STENCIL_TEST);
                    break;
                case STEP_SET_STENCIL_FRONT_FUNC:
                    currentStencilFrontFunc = stencilFrontFunc;
                    currentStencilFrontRef = stencilFrontRef;
                    currentStencilFrontFuncMask = stencilFrontFuncMask;
                    GLBridge.gl.glStencilFuncSeparate(GLES11.GL_FRONT, currentStencilFrontFunc, currentStencilFrontRef,currentStencilFrontFuncMask);
                    break;
                case STEP_SET_STENCIL_BACK_FUNC:
                    currentStencilBackFunc = stencilBackFunc;
                    currentStencilBackRef = stencilBackRef;
                    currentStencilBackFuncMask = stencilBackFuncMask;
                    GLBridge.gl.glStencilFuncSeparate(GLES11.GL_BACK, currentStencilBackFunc, currentStencilBackRef,currentStencilBackFuncMask);
                    break;                    
                case STEP_SET_STENCIL_FRONT_MASK:
                    currentStencilFrontMask = stencilFrontMask;
                    GLBridge.gl.glStencilMaskSeparate(GLES11.GL_FRONT, currentStencilFrontMask);
                    break;                        
                case STEP_SET_STENCIL_BACK_MASK:
                    currentStencilBackMask = stencilBackMask;
                    GLBridge.gl.glStencilMaskSeparate(GLES11.GL_BACK, currentStencilBackMask);
                    break;                           
                case STEP_SET_STENCIL_FRONT_OP:
                    currentStencilFrontOpSfail = stencilFrontOpSfail;
                    currentStencilFrontOpDpfail = stencilFrontOpDpfail;
                    currentStencilFrontOpDppass = stencilFrontOpDppass;
                    GLBridge.gl.glStencilOpSeparate(GLES11.GL_FRONT, currentStencilFrontOpSfail, currentStencilFrontOpDpfail,currentStencilFrontOpDppass);
                    break;
                case STEP_SET_STENCIL_BACK_OP:
                    currentStencilBackOpSfail = stencilBackOpSfail;
                    currentStencilBackOpDpfail = stencilBackOpDpfail;
                    currentStencilBackOpDppass = stencilBackOpDppass;
                    GLBridge.gl.glStencilOpSeparate(GLES11.GL_BACK, currentStencilBackOpSfail, currentStencilBackOpDpfail,currentStencilBackOpDppass);
                    break;                            
                case STEP_SET_SCISSOR_ENABLED:
                    // INHERIT, INTERSECT and SET all enable the test; only NONE disables it.
                    currentScissorEnabled = scissorMode != ScissorMode.NONE;
                    if (currentScissorEnabled)
                        GLBridge.gl.glEnable(GLES11.GL_SCISSOR_TEST);
                    else
                        GLBridge.gl.glDisable(GLES11.GL_SCISSOR_TEST);
                    break;
                case STEP_SET_SCISSOR_RECT:
                    // The scissor step stores the intersected rectangle, not the raw scissorX..H,
                    // so that a nested INTERSECT push clips against what is really applied.
                    currentScissorX = intersectedScissorX;
                    currentScissorY = intersectedScissorY;
                    currentScissorW = intersectedScissorW;
                    currentScissorH = intersectedScissorH;
                    // Adds the packed offset without storing it in the current fields. For offset
                    // (10, -5), a stored x of 20 and y of 30 are sent as 30 and 25.
                    GLBridge.gl.glScissor(currentScissorX + (currentFramebufferViewOffset>>>16), currentScissorY + ((short)(currentFramebufferViewOffset&0xffff)), currentScissorW,currentScissorH);
                    break;
                case STEP_SET_VIEWPORT:
                    // The stored current viewport includes the offset, because computeDifferences
                    // compares absolute coordinates.
                    if (viewportRelativeToFramebufferView) {
                        currentViewportX = viewportX + (currentFramebufferViewOffset>>>16);
                        currentViewportY = viewportY + ((short)(currentFramebufferViewOffset&0xffff));
                    } else {
                        currentViewportX = viewportX;
                        currentViewportY = viewportY;
                    }
                    currentViewportW = viewportW;
                    currentViewportH = viewportH;
                    GLBridge.gl.glViewport(currentViewportX, currentViewportY, currentViewportW, currentViewportH);                    
                    break;
                case STEP_SET_CULLING_ENABLED:
                    currentCullingEnabled = cullingMode != CullingMode.NONE;
                    if (currentCullingEnabled)
                        GLBridge.gl.glEnable(GLES11.GL_CULL_FACE);
                    else
                        GLBridge.gl.glDisable(GLES11.GL_CULL_FACE);
                    break;
                case STEP_SET_CULLED_FACE:
                    // Any mode other than FRONT sends GL_BACK. computeDifferences only adds this
                    // step for BACK or FRONT.
                    if (cullingMode == CullingMode.FRONT)
                        currentCulledFace = GLES11.GL_FRONT;
                    else
                        currentCulledFace = GLES11.GL_BACK;
                    GLBridge.gl.glCullFace(currentCulledFace);
                    break;
                case STEP_SET_BLEND_FUNC:
                    currentBlendSrcRGB = blendSrcRGB;
                    currentBlendDstRGB = blendDstRGB;
                    currentBlendSrcAlpha = blendSrcAlpha;
                    currentBlendDstAlpha = blendDstAlpha;
                    GLBridge.gl.glBlendFuncSeparate(currentBlendSrcRGB , currentBlendDstRGB, currentBlendSrcAlpha, currentBlendDstAlpha);                    
                    break;
                case STEP_SET_COLOR_MASK:
                    currentMaskRed = maskRed;
                    currentMaskGreen = maskGreen;
                    currentMaskBlue = maskBlue;
                    currentMaskAlpha = maskAlpha;
                    GLBridge.gl.glColorMask(currentMaskRed,currentMaskGreen,currentMaskBlue,currentMaskAlpha);
                    break;
                case STEP_SET_CLEAR_COLOR:
                    currentClearColorRed = clearColorRed;
                    currentClearColorGreen = clearColorGreen;
                    currentClearColorBlue = clearColorBlue;
                    currentClearColorAlpha = clearColorAlpha;
                    GLBridge.gl.glClearColor(currentClearColorRed,currentClearColorGreen,currentClearColorBlue,currentClearColorAlpha);
                    break;
            }
        }
        
        // Cleared so that the next push under the same parent, with no setter calls in between,
        // can reuse these steps.
        dirtyStateBits = 0;
        // Makes this instance the parent that nested pushes compare against.
        topUID = uid;
    }
    
    /**
     * Undoes the matching push by replaying the same step list with the captured prior values. It
     * must be called after that push, with no push of this same instance in between, because a
     * push of the same instance would overwrite the steps and restore values.
     */
    public void pop() {
        // Restoring unknown bits and topUID first gives the parent's next nested push the same
        // view it had before this push.
        unknownStateBits = restoreUnknownStateBits;
        topUID = restoreTopUID;
        
        // Running the steps in push order is enough, since each step touches a different state and
        // appears at most once.
        for (int i=0; i< stepCount; i++) {
            switch(steps[i]) {
                case STEP_SET_DEPTH_TEST_ENABLED:
                    currentDepthTestEnabled = restoreDepthTestEnabled;
                    if (currentDepthTestEnabled)
                        GLBridge.gl.glEnable(GLES11.GL_DEPTH_TEST);
                    else 
                        GLBridge.gl.glDisable(GLES11.GL_DEPTH_TEST);
                    break;
                case STEP_SET_DEPTH_FUNCTION:
                    currentDepthFunction = restoreDepthFunction;
                    GLBridge.gl.glDepthFunc(currentDepthFunction);
                    break;    
                case STEP_SET_DEPTH_MASK:
                    currentDepthMask = restoreDepthMask;
                    GLBridge.gl.glDepthMask(currentDepthMask);
                    break;
                case STEP_SET_DEPTH_RANGE:
                    currentDepthNear = restoreDepthNear;
                    currentDepthFar = restoreDepthFar;
                    GLBridge.gl.glDepthRangef(currentDepthNear, currentDepthFar);
                    break;
                case STEP_SET_STENCIL_ENABLED:
                    currentStencilEnabled = restoreStencilEnabled;
                    if (currentStencilEnabled)
                        GLBridge.gl.glEnable(GLES11.GL_STENCIL_TEST);
                    else
                        GLBridge.gl.glDisable(GLES11.GL_STENCIL_TEST);
                    break;
                case STEP_SET_STENCIL_FRONT_FUNC:
                    currentStencilFrontFunc = restoreStencilFrontFunc;
                    currentStencilFrontRef = restoreStencilFrontRef;
                    currentStencilFrontFuncMask = restoreStencilFrontFuncMask;
                    GLBridge.gl.glStencilFuncSeparate(GLES11.GL_FRONT, currentStencilFrontFunc, currentStencilFrontRef,currentStencilFrontFuncMask);
                    break;
                case STEP_SET_STENCIL_BACK_FUNC:
                    currentStencilBackFunc = restoreStencilBackFunc;
                    currentStencilBackRef = restoreStencilBackRef;
                    currentStencilBackFuncMask = restoreStencilBackFuncMask;
                    GLBridge.gl.glStencilFuncSeparate(GLES11.GL_BACK, currentStencilBackFunc, currentStencilBackRef,currentStencilBackFuncMask);
                    break;                    
                case STEP_SET_STENCIL_FRONT_MASK:
                    currentStencilFrontMask = restoreStencilFrontMask;
                    GLBridge.gl.glStencilMaskSeparate(GLES11.GL_FRONT, currentStencilFrontMask);
                    break;                        
                case STEP_SET_STENCIL_BACK_MASK:
                    currentStencilBackMask = restoreStencilBackMask;
                    GLBridge.gl.glStencilMaskSeparate(GLES11.GL_BACK, currentStencilBackMask);
                    break;                           
                case STEP_SET_STENCIL_FRONT_OP:
                    currentStencilFrontOpSfail = restoreStencilFrontOpSfail;
                    currentStencilFrontOpDpfail = restoreStencilFrontOpDpfail;
                    currentStencilFrontOpDppass = restoreStencilFrontOpDppass;
                    GLBridge.gl.glStencilOpSeparate(GLES11.GL_FRONT, currentStencilFrontOpSfail, currentStencilFrontOpDpfail,currentStencilFrontOpDppass);
                    break;
                case STEP_SET_STENCIL_BACK_OP:
                    currentStencilBackOpSfail = restoreStencilBackOpSfail;
                    currentStencilBackOpDpfail = restoreStencilBackOpDpfail;
                    currentStencilBackOpDppass = restoreStencilBackOpDppass;
                    GLBridge.gl.glStencilOpSeparate(GLES11.GL_BACK, currentStencilBackOpSfail, currentStencilBackOpDpfail,currentStencilBackOpDppass);
                    break;                            
                case STEP_SET_SCISSOR_ENABLED:
                    currentScissorEnabled = restoreScissorEnabled;
                    if (currentScissorEnabled)
                        GLBridge.gl.glEnable(GLES11.GL_SCISSOR_TEST);
                    else
                        GLBridge.gl.glDisable(GLES11.GL_SCISSOR_TEST);
                    break;
                case STEP_SET_SCISSOR_RECT:
                    currentScissorX = restoreScissorX;
                    currentScissorY = restoreScissorY;
                    currentScissorW = restoreScissorW;
                    currentScissorH = restoreScissorH;
                    // Re-adds the current framebuffer offset to the restored rectangle, because
                    // the restore values were captured without it.
                    GLBridge.gl.glScissor(currentScissorX + (currentFramebufferViewOffset>>>16), currentScissorY + ((short)(currentFramebufferViewOffset&0xffff)), currentScissorW,currentScissorH);
                    break;
                case STEP_SET_VIEWPORT:
                    // Restored viewport values were captured as absolute GL coordinates, offset
                    // included, so nothing is added here.
                    currentViewportX = restoreViewportX;
                    currentViewportY = restoreViewportY;
                    currentViewportW = restoreViewportW;
                    currentViewportH = restoreViewportH;
                    
                    GLBridge.gl.glViewport(currentViewportX, currentViewportY, currentViewportW, currentViewportH);                                        
                    break;
                case STEP_SET_CULLING_ENABLED:
                    currentCullingEnabled = restoreCullingEnabled;
                    if (currentCullingEnabled)
                        GLBridge.gl.glEnable(GLES11.GL_CULL_FACE);
                    else
                        GLBridge.gl.glDisable(GLES11.GL_CULL_FACE);
                    break;
                case STEP_SET_CULLED_FACE:
                    // Restores the face value captured, which may be GL_FRONT or GL_BACK, rather
                    // than deriving it from a mode.
                    currentCulledFace = restoreCulledFace;
                    GLBridge.gl.glCullFace(currentCulledFace);
                    break;
                case STEP_SET_BLEND_FUNC:
                    currentBlendSrcRGB = restoreBlendSrcRGB;
                    currentBlendDstRGB = restoreBlendDstRGB;
                    currentBlendSrcAlpha = restoreBlendSrcAlpha;
                    currentBlendDstAlpha = restoreBlendDstAlpha;
                    GLBridge.gl.glBlendFuncSeparate(currentBlendSrcRGB , currentBlendDstRGB, currentBlendSrcAlpha, currentBlendDstAlpha);
                    break;
                case STEP_SET_COLOR_MASK:
                    currentMaskRed = restoreMaskRed;
                    currentMaskGreen = restoreMaskGreen;
                    currentMaskBlue = restoreMaskBlue;
                    currentMaskAlpha = restoreMaskAlpha;
                    GLBridge.gl.glColorMask(currentMaskRed,currentMaskGreen,currentMaskBlue,currentMaskAlpha);
                    break;
                case STEP_SET_CLEAR_COLOR:
                    currentClearColorRed = restoreClearColorRed;
                    currentClearColorGreen = restoreClearColorGreen;
                    currentClearColorBlue = restoreClearColorBlue;
                    currentClearColorAlpha = restoreClearColorAlpha;
                    GLBridge.gl.glClearColor(currentClearColorRed,currentClearColorGreen,currentClearColorBlue,currentClearColorAlpha);
                    break;
            }
        }
    }
    
    public static void setFramebufferViewOffset(int x, int y) {
        // Packs x into the upper half and y into the lower half. For example, (10, -5) gives
        // 0x000AFFFB. Readers take x with an unsigned shift, which gives 10, and y by casting the
        // low half to short, which gives -5, so y keeps its sign. Call this before push, because
        // push compares against the offset the steps were built for.
        currentFramebufferViewOffset = (x<<16) | (0xffff&y);
    }
    
    /**
     * For each managed state whose shared current value differs from the wanted one, in fixed
     * order, this appends one step, copies the current value into the matching restore field and
     * sets its overwritten bit. It makes no GL calls. If nothing differs, it leaves stepCount at 0
     * and the overwritten bits cleared.
     */
    private void computeDifferences() {
        stepCount = 0;
        overwrittenStateBits = 0;
        
        // Unmanaged states are skipped even when their values differ, so a pushed instance leaves
        // them as its parent set them.
        if (((userMarkedValidStateBits & MASK_DEPTH_TEST) != 0) && (currentDepthTestEnabled != depthTestEnabled)) {
            steps[stepCount] = STEP_SET_DEPTH_TEST_ENABLED;
            
            restoreDepthTestEnabled = currentDepthTestEnabled;
            overwrittenStateBits |= MASK_DEPTH_TEST;
            
            stepCount++;
        }

        if (((userMarkedValidStateBits & MASK_DEPTH_FUNCTION) != 0) && (currentDepthFunction != depthFunction)) {
            steps[stepCount] = STEP_SET_DEPTH_FUNCTION;
            
            restoreDepthFunction = currentDepthFunction;
            overwrittenStateBits |= MASK_DEPTH_FUNCTION;
            
            stepCount++;
        }

        if (((userMarkedValidStateBits & MASK_DEPTH_MASK) != 0) && (currentDepthMask != depthMask)) {
            steps[stepCount] = STEP_SET_DEPTH_MASK;
            
            restoreDepthMask = currentDepthMask;
            overwrittenStateBits |= MASK_DEPTH_MASK;
            

            stepCount++;
        }

        // Either end differing triggers one step that resends both ends and captures both old
        // ends.
        if (((userMarkedValidStateBits & MASK_DEPTH_RANGE) != 0) && ((currentDepthFar != depthFar) || (currentDepthNear != depthNear))) {
            steps[stepCount] = STEP_SET_DEPTH_RANGE;

            restoreDepthFar = currentDepthFar;
            restoreDepthNear = currentDepthNear;
            overwrittenStateBits |= MASK_DEPTH_RANGE;
            
            stepCount++;
        }

        if (((userMarkedValidStateBits & MASK_STENCIL_TEST) != 0) && (currentStencilEnabled != stencilEnabled)) {
            steps[stepCount] = STEP_SET_STENCIL_ENABLED;
            
            restoreStencilEnabled = currentStencilEnabled;
            overwrittenStateBits |= MASK_STENCIL_TEST;
            
            stepCount++;
        }
        
        // Function, reference and compare mask travel together in one glStencilFuncSeparate call,
        // so any one of them differing adds the whole front-function step.
        if (((userMarkedValidStateBits & MASK_STENCIL_FRONT_FUNC) != 0) && ((currentStencilFrontFunc != stencilFrontFunc) || (currentStencilFrontRef != stencilFrontRef)  || (currentStencilFrontFuncMask != stencilFrontFuncMask)) ) {
            steps[stepCount] = STEP_SET_STENCIL_FRONT_FUNC;
            
            restoreStencilFrontFunc = currentStencilFrontFunc;
            restoreStencilFrontRef = currentStencilFrontRef;
            restoreStencilFrontFuncMask = currentStencilFrontFuncMask;
            overwrittenStateBits |= MASK_STENCIL_FRONT_FUNC;
            
            stepCount++;
        }

        if (((userMarkedValidStateBits & MASK_STENCIL_BACK_FUNC) != 0) && ((currentStencilBackFunc != stencilBackFunc) || (currentStencilBackRef != stencilBackRef)  || (currentStencilBackFuncMask != stencilBackFuncMask)) ) {
            steps[stepCount] = STEP_SET_STENCIL_BACK_FUNC;
            
            restoreStencilBackFunc = currentStencilBackFunc;
            restoreStencilBackRef = currentStencilBackRef;
            restoreStencilBackFuncMask = currentStencilBackFuncMask;
            overwrittenStateBits |= MASK_STENCIL_BACK_FUNC;
            
            stepCount++;
        }        

        if (((userMarkedValidStateBits & MASK_STENCIL_FRONT_MASK) != 0) && (currentStencilFrontMask != stencilFrontMask) ) {
            steps[stepCount] = STEP_SET_STENCIL_FRONT_MASK;
            
            restoreStencilFrontMask = currentStencilFrontMask;
            overwrittenStateBits |= MASK_STENCIL_FRONT_MASK;
            
            stepCount++;
        }       
        
        if (((userMarkedValidStateBits & MASK_STENCIL_BACK_MASK) != 0) && (currentStencilBackMask != stencilBackMask) ) {
            steps[stepCount] = STEP_SET_STENCIL_BACK_MASK;
            
            restoreStencilBackMask = currentStencilBackMask;
            overwrittenStateBits |= MASK_STENCIL_BACK_MASK;
            
            stepCount++;
        }  
        
        if (((userMarkedValidStateBits & MASK_STENCIL_FRONT_OP) != 0) && ((currentStencilFrontOpSfail != stencilFrontOpSfail) || (currentStencilFrontOpDpfail != stencilFrontOpDpfail) || (currentStencilFrontOpDppass != stencilFrontOpDppass)) ) {
            steps[stepCount] = STEP_SET_STENCIL_FRONT_OP;
            
            restoreStencilFrontOpSfail = currentStencilFrontOpSfail;
            restoreStencilFrontOpDpfail = currentStencilFrontOpDpfail;
            restoreStencilFrontOpDppass = currentStencilFrontOpDppass;
            overwrittenStateBits |= MASK_STENCIL_FRONT_OP;
            
            stepCount++;
        }           
        
        if (((userMarkedValidStateBits & MASK_STENCIL_BACK_OP) != 0) && ((currentStencilBackOpSfail != stencilBackOpSfail) || (currentStencilBackOpDpfail != stencilBackOpDpfail) || (currentStencilBackOpDppass != stencilBackOpDppass)) ) {
            steps[stepCount] = STEP_SET_STENCIL_BACK_OP;
            
            restoreStencilBackOpSfail = currentStencilBackOpSfail;
            restoreStencilBackOpDpfail = currentStencilBackOpDpfail;
            restoreStencilBackOpDppass = currentStencilBackOpDppass;
            overwrittenStateBits |= MASK_STENCIL_BACK_OP;
            
            stepCount++;
        }                   
        
        // Compares the tracked enable flag with the mode's wish, so INHERIT under a parent that
        // already enables scissoring adds no step.
        if (((userMarkedValidStateBits & MASK_SCISSOR_TEST) != 0) && (currentScissorEnabled != (scissorMode != ScissorMode.NONE))) {
            steps[stepCount] = STEP_SET_SCISSOR_ENABLED;
            
            restoreScissorEnabled = currentScissorEnabled;
            overwrittenStateBits |= MASK_SCISSOR_TEST;
            
            stepCount++;
        }                
       
        // Modes NONE and INHERIT add no rectangle step, even when the rectangle bit is managed.
        if (((userMarkedValidStateBits & MASK_SCISSOR_RECT) != 0) && ((scissorMode == ScissorMode.INTERSECT) || (scissorMode == ScissorMode.SET))) {
            switch (scissorMode) 
            {
                case INTERSECT:                    
                    // Intersection of the wanted rectangle with the current one. For example,
                    // wanted (10,10,100,50) and current (0,0,80,40) give x=10, y=10,
                    // w=max(min(110,80)-10,0)=70 and h=max(min(60,40)-10,0)=30. When the
                    // rectangles do not overlap, the width or height clamps to 0.
                    intersectedScissorX = Math.max(scissorX,currentScissorX);
                    intersectedScissorY = Math.max(scissorY,currentScissorY);
                    intersectedScissorW = Math.max(Math.min(scissorW + scissorX, currentScissorX + currentScissorW) - intersectedScissorX, 0);
                    intersectedScissorH = Math.max(Math.min(scissorH + scissorY, currentScissorY + currentScissorH) - intersectedScissorY, 0);
                    break;
                case SET:
                    intersectedScissorX = scissorX;
                    intersectedScissorY = scissorY;
                    intersectedScissorW = scissorW;
                    intersectedScissorH = scissorH;
                    break;
            }
            // The step is added only when the computed rectangle differs from the current one, but
            // the intersected fields are updated either way.
            if ((intersectedScissorX != currentScissorX) || (intersectedScissorY != currentScissorY) || (intersectedScissorW != currentScissorW) || (intersectedScissorH != currentScissorH)) {
                steps[stepCount] = STEP_SET_SCISSOR_RECT;

                restoreScissorX = currentScissorX;
                restoreScissorY = currentScissorY;
                restoreScissorW = currentScissorW;
                restoreScissorH = currentScissorH;
                overwrittenStateBits |= MASK_SCISSOR_RECT;

                stepCount++;
            }
        }

        // Compares in absolute GL coordinates, adding the framebuffer offset first for relative
        // viewports, so a changed offset alone can add a viewport step.
        if ((userMarkedValidStateBits & MASK_VIEWPORT) != 0) {
            int targetX = viewportX;
            int targetY = viewportY;
            
            if (viewportRelativeToFramebufferView) {
                targetX += (currentFramebufferViewOffset>>>16);
                targetY += ((short)(currentFramebufferViewOffset&0xffff));
            }
            if ((targetX != currentViewportX) || (targetY != currentViewportY) || (viewportW != currentViewportW) || 
                    (viewportH != currentViewportH)) {
                steps[stepCount] = STEP_SET_VIEWPORT;
                
                restoreViewportX = currentViewportX;
                restoreViewportY = currentViewportY;
                restoreViewportW = currentViewportW;
                restoreViewportH = currentViewportH;
                overwrittenStateBits |= MASK_VIEWPORT;
                
                stepCount++;
            }                                
        }
        
        if (((userMarkedValidStateBits & MASK_CULLING_ENABLED) != 0) && (currentCullingEnabled != (cullingMode != CullingMode.NONE))) {
            steps[stepCount] = STEP_SET_CULLING_ENABLED;
            
            restoreCullingEnabled = currentCullingEnabled;
            overwrittenStateBits |= MASK_CULLING_ENABLED;
            
            stepCount++;
        }                    
        
        // A step is added only for BACK or FRONT when the current face differs; NONE and INHERIT
        // leave the culled face alone.
        if (((userMarkedValidStateBits & MASK_CULLED_FACE) != 0) && 
                (((cullingMode == CullingMode.BACK) && (currentCulledFace != GLES11.GL_BACK)) ||
                 ((cullingMode == CullingMode.FRONT) && (currentCulledFace != GLES11.GL_FRONT)))) {
            steps[stepCount] = STEP_SET_CULLED_FACE;
            
            restoreCulledFace = currentCulledFace;
            overwrittenStateBits |= MASK_CULLED_FACE;
            
            stepCount++;
        }
        
        // All four blend factors form one state; any one differing adds the step and captures all
        // four current factors.
        if (((userMarkedValidStateBits & MASK_BLEND_FUNC) != 0) && ((blendSrcRGB != currentBlendSrcRGB)  || (blendDstRGB != currentBlendDstRGB) ||
                (blendSrcAlpha != currentBlendSrcAlpha)  || (blendDstAlpha != currentBlendDstAlpha))) {
            steps[stepCount] = STEP_SET_BLEND_FUNC;
            
            restoreBlendSrcRGB = currentBlendSrcRGB;
            restoreBlendDstRGB = currentBlendDstRGB;
            restoreBlendSrcAlpha= currentBlendSrcAlpha;
            restoreBlendDstAlpha= currentBlendDstAlpha;
            overwrittenStateBits |= MASK_BLEND_FUNC;
            
            stepCount++;
        }
        
        if (((userMarkedValidStateBits & MASK_COLOR_MASK) != 0) && ((maskRed != currentMaskRed)  || (maskGreen != currentMaskGreen) ||
                (maskBlue != currentMaskBlue)  || (maskAlpha != currentMaskAlpha))) {
            steps[stepCount] = STEP_SET_COLOR_MASK;
            
            restoreMaskRed = currentMaskRed;
            restoreMaskGreen = currentMaskGreen;
            restoreMaskBlue= currentMaskBlue;
            restoreMaskAlpha= currentMaskAlpha;
            overwrittenStateBits |= MASK_COLOR_MASK;
            
            stepCount++;
        }
       
        // The clear color is compared channel by channel with float !=, and any one channel
        // differing adds the step that resends all four.
        if (((userMarkedValidStateBits & MASK_CLEAR_COLOR) != 0) && ((currentClearColorRed != clearColorRed) || (currentClearColorGreen != clearColorGreen) ||
                (currentClearColorBlue != clearColorBlue)  || (currentClearColorAlpha != clearColorAlpha))) {
            steps[stepCount] = STEP_SET_CLEAR_COLOR;
            
            restoreClearColorRed = currentClearColorRed;
            restoreClearColorGreen = currentClearColorGreen;
            restoreClearColorBlue = currentClearColorBlue;
            restoreClearColorAlpha = currentClearColorAlpha;
            overwrittenStateBits |= MASK_CLEAR_COLOR;
            
            stepCount++;
        }        
    }
}
