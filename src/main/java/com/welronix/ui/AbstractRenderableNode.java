package com.welronix.ui;

import android.opengl.GLES10;

import com.welronix.system.saving.StateSaverException;
import com.welronix.system.saving.propertylist.PLSavable;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;
import com.welronix.ui.gl.GLArray;
import com.welronix.ui.gl.GLBridge;
import com.welronix.ui.gl.Program;
import com.welronix.ui.gl.Texture2D;
import com.welronix.ui.gl.VertexBufferObject;
import com.welronix.ui.interfaces.Colorable;
import com.welronix.util.IterableList;
import com.welronix.util.RGBAColor;
import com.welronix.util.StringUtilities;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractRenderableNode extends Node implements PLSavable, Colorable
{
    /**
     * Each mask is 1 shifted left by the STEP_ constant of the same name (for example
     * MASK_SET_COLOR 32 = 1 << STEP_SET_COLOR 5), so one bit names one piece of GL state in
     * dirtyStateBits, relevantStateBits, unknownStateBits, clobber masks and the active-changes
     * mask.
     */
    public static final int MASK_ENABLE_TEXTURE = 1;
    public static final int MASK_SCALE_TEXTURE = 2;
    public static final int MASK_SET_TEXTURE = 4;
    public static final int MASK_SET_TEXTURE_ARRAY = 8;
    public static final int MASK_SET_BLENDING_ENABLED = 16;
    public static final int MASK_SET_COLOR = 32;
    public static final int MASK_SET_COLOR_ARRAY_ENABLED = 64;
    public static final int MASK_SET_COLOR_ARRAY = 128;
    public static final int MASK_SET_NORMAL_ARRAY_ENABLED = 256;
    public static final int MASK_SET_NORMAL_ARRAY = 512;
    public static final int MASK_SET_VERTEX_ARRAY = 1024;
    public static final int MASK_SET_ELEMENT_ARRAY_BUFFER = 2048;
    public static final int MASK_SET_CUSTOM_PROGRAM = 4096;
    public static final int MASK_SET_CUSTOM_PROGRAM_ATTRIBUTES = 8192;

    /**
     * Size of renderSteps. SET_COLOR is only queued with no color array and SET_COLOR_ARRAY only
     * with one, so at most 13 of the 14 state steps plus the 6 structural steps (push transform,
     * push state, render, render children, pop state, pop transform) can be queued: 13 + 6 = 19.
     */
    private static final int MAX_RENDER_STEPS = 19;
    /**
     * Opcodes stored in renderSteps and switched on in render. Values 0 to 13 are state-setting
     * steps chosen by computeDifferences; 14 to 19 are the structural steps appended by
     * computeFinalRenderSteps.
     */
    private static final byte STEP_ENABLE_TEXTURE = 0;
    private static final byte STEP_SCALE_TEXTURE = 1;
    private static final byte STEP_SET_TEXTURE = 2;
    private static final byte STEP_SET_TEXTURE_ARRAY = 3;
    private static final byte STEP_SET_BLENDING_ENABLED = 4;
    private static final byte STEP_SET_COLOR = 5;
    private static final byte STEP_SET_COLOR_ARRAY_ENABLED = 6;
    private static final byte STEP_SET_COLOR_ARRAY = 7;
    private static final byte STEP_SET_NORMAL_ARRAY_ENABLED = 8;
    private static final byte STEP_SET_NORMAL_ARRAY = 9;
    private static final byte STEP_SET_VERTEX_ARRAY = 10;
    private static final byte STEP_SET_ELEMENT_ARRAY_BUFFER = 11;
    private static final byte STEP_SET_CUSTOM_PROGRAM = 12;
    private static final byte STEP_SET_CUSTOM_PROGRAM_ATTRIBUTES = 13;
    private static final byte STEP_PUSH_TRANSFORM = 14;
    private static final byte STEP_PUSH_STATE = 15;
    private static final byte STEP_RENDER = 16;
    private static final byte STEP_RENDER_CHILDREN = 17;
    private static final byte STEP_POP_STATE = 18;
    private static final byte STEP_POP_TRANSFORM = 19;

    /**
     * Shared counter for uid; it starts at 1 so the sentinel values 0 and -1 written to
     * lastFramePreviousUID can never equal a real uid.
     */
    private static int nextAvailableUID = 1;

    /**
     * Identity used by rebuildRenderableChildren to notice when the node rendered just before
     * another one has changed.
     */
    protected final int uid;

    /**
     * Uid of the node rendered just before this one at the parent's last rebuild, or the parent
     * itself when this is its first renderable child. A mismatch on rebuild marks every state bit
     * of this node dirty, since the GL state it starts from now comes from a different node.
     */
    protected int lastFramePreviousUID;
    /**
     * Uid of the last renderable child found at the last rebuild, or this node's own uid if there
     * was none; a change tells render that the GL state left after the children is different.
     */
    protected int lastFrameLastChild;

    /**
     * Shared by all nodes: bits whose real GL state may differ from what GLBridge tracks, because
     * a node rendered earlier listed them in its clobber mask. computeDifferences queues the step
     * for such a bit without comparing, and render clears the bits a node's own steps rewrite.
     */
    private static int clobberedStateBits;
    /**
     * Shared by all nodes: bits for which cached step lists may be stale. render recomputes a
     * node's steps when these overlap its relevant bits; -1 makes every bit unknown.
     */
    protected static int unknownStateBits;

    /**
     * Bits whose inputs changed since this node's steps were last computed. Setters add a bit only
     * if it is also set in userMarkedValidStateBits, so inactive state never triggers
     * recomputation.
     */
    protected int dirtyStateBits;

    /**
     * Bits for which the last computeDifferences queued a step; those steps set the GL state
     * outright, so once they run the state is known again.
     */
    private int overwrittenStateBits;
    /**
     * Bits computeDifferences looked at for this node: active ones, minus those that do not apply,
     * such as SET_COLOR_ARRAY while colorArray is null. Replaced on every recomputation.
     */
    private int relevantStateBits = MASK_SET_CUSTOM_PROGRAM | MASK_SET_ELEMENT_ARRAY_BUFFER | MASK_SET_VERTEX_ARRAY
            | MASK_SET_NORMAL_ARRAY_ENABLED | MASK_SET_COLOR_ARRAY_ENABLED | MASK_SET_COLOR | MASK_SET_BLENDING_ENABLED
            | MASK_SCALE_TEXTURE | MASK_ENABLE_TEXTURE;

    /**
     * Program and config last chosen by a SET_CUSTOM_PROGRAM or SET_CUSTOM_PROGRAM_ATTRIBUTES step
     * of any node; computeDifferences compares a node's own program and config against these
     * rather than querying GL.
     */
    private static Program activeCustomProgram;
    private static Program.Config activeCustomProgramConfig;

    /**
     * Set whenever child order or a child's need to render changes; the list itself is rebuilt
     * only when STEP_RENDER_CHILDREN runs.
     */
    protected boolean renderableChildrenNeedsRebuild;

    /**
     * Children whose needsRender was true at the last rebuild, in child order. It can be stale
     * between rebuilds; renderableChildrenAdjustment holds the pending change in count.
     */
    protected final List<AbstractRenderableNode> renderableChildren = new ArrayList<AbstractRenderableNode>();
    
    /**
     * 4x4 matrix in column-major order as glMultMatrixf expects: t[12], t[13], t[14] hold the
     * translation and t[0], t[5], t[10], t[15] the diagonal, set to 1 in initializeState so a new
     * node starts with the identity.
     */
    protected final float[] t = new float[16];
    /**
     * Optional extra GL state; when present, computeFinalRenderSteps wraps rendering in
     * STEP_PUSH_STATE and STEP_POP_STATE.
     */
    private OpenGLState uncommonState;
    /**
     * When true, rendering is wrapped in a push and multiply by t and a pop, and saveState writes
     * t; when false, t is neither applied nor saved.
     */
    private boolean transformNeedsApply;

    /**
     * Whether this node draws anything itself through doRender. Without content, no state steps
     * are computed and STEP_RENDER is left out.
     */
    private boolean hasContent;
    private float textureScale = 1.0f;
    
    /**
     * The node's own color, not yet combined with its ancestors; 1 in every channel is the default
     * that saveState leaves out.
     */
    protected float r = 1.0f;
    protected float g = 1.0f;
    protected float b = 1.0f;
    protected float a = 1.0f;

    /**
     * Color actually sent to glColor4f: ancestor times own color, with RGB then multiplied by the
     * combined alpha. For ancestor (1, 1, 1, 0.5) and own (1, 0, 0, 0.5), alpha is 0.25 and the
     * result is (0.25, 0, 0, 0.25).
     */
    protected float premultipliedR = 1.0f, premultipliedG = 1.0f, premultipliedB = 1.0f, premultipliedA = 1.0f;
    
    /**
     * Combined color of all ancestors as passed down by the parent: RGB not multiplied by alpha,
     * and alpha multiplied along the chain.
     */
    protected float ancestorR = 1.0f, ancestorG = 1.0f, ancestorB = 1.0f, ancestorA = 1.0f;

    protected boolean visible = true;
    private Texture2D texture;
    private boolean blendingEnabled;
    private GLArray vertexArray;
    private GLArray textureArray;
    private GLArray colorArray;
    private GLArray normalArray;
    private VertexBufferObject elementBuffer;
    private Program program;
    private Program.Config programConfig;

    /**
     * Cached opcodes run in order by render: the first renderStateStepCount entries are state
     * steps, the rest are structural steps.
     */
    private byte[] renderSteps = new byte[MAX_RENDER_STEPS];
    private int renderStepCount = 0;
    /**
     * Number of leading state steps, kept so computeFinalRenderSteps can rebuild the structural
     * tail without recomputing state.
     */
    private int renderStateStepCount;

    /**
     * Bits of GL state this node's rendering may change without GLBridge tracking it; render adds
     * them to clobberedStateBits for the nodes that follow.
     */
    private int clobberMask;
    /**
     * Active-state mask: only bits set here are ever considered, marked relevant or dirtied. The
     * default -1 activates every bit.
     */
    private int userMarkedValidStateBits = -1;

    /**
     * Net change in the number of children needing render since the last rebuild, so
     * renderableChildren.size() + renderableChildrenAdjustment is the current count. Each rebuild
     * resets it to 0.
     */
    private int renderableChildrenAdjustment;

    /**
     * Whether the last computeFinalRenderSteps queued STEP_RENDER_CHILDREN, used to detect the
     * moment children stop being rendered.
     */
    private boolean wasRenderingChildren;
    /**
     * True when premultipliedA is exactly 0; STEP_RENDER then skips doRender, but the state steps
     * and the children still run.
     */
    private boolean hidden;
    /**
     * Package-visible and shared: set when a program step selects a non-null program, and cleared
     * once useActiveProgram has called useProgram, so each selection leads to a single useProgram
     * call.
     */
    static boolean customProgramNeedsUse = false;

    /**
     * Callback handed to GLBridge.gl.setCustomPrepareToDraw while a custom program is active. It
     * reads only the static active program and config, so one instance serves every node.
     */
    private final static Runnable useActiveProgram = new Runnable() {
        @Override
        public void run() {
            // useProgram runs once per selection, while the config below is applied on every run.
            if(customProgramNeedsUse)
            {
                activeCustomProgram.useProgram();
                customProgramNeedsUse = false;
            }
            if(activeCustomProgramConfig != null)
                activeCustomProgramConfig.apply();
        }
    };

    /**
     * Shared: the texture scale last applied by any node's STEP_SCALE_TEXTURE, compared by
     * computeDifferences to skip redundant scaling.
     */
    private static float lastTextureScale = 1.0f;

    public AbstractRenderableNode()
    {
        this.uid = createUID();
        initializeState();
    }
    
    protected AbstractRenderableNode(PLStateLoader stateLoader)
    {
        super(stateLoader);
        this.uid = createUID();
        initializeState();
    }

    /**
     * Synchronized so that nodes built on different threads still get distinct ids; ids run 1, 2,
     * 3 in creation order.
     */
    private static synchronized int createUID()
    {
        return nextAvailableUID++;
    }

    /**
     * Shared by both constructors. getHasContent and needsBlending are overridable and run here,
     * before a subclass's own field initializers, so an override must not rely on those fields.
     */
    private void initializeState()
    {
        visible=true;
        
        t[0] = t[5] = t[10] =
                t[15] = 1.0f;
        // Fields are set directly rather than through setHasContent and setBlendingEnabled, so no
        // dirty bits or parent notifications happen during construction.
        hasContent = getHasContent();
        blendingEnabled = needsBlending();
    }

    /**
     * Missing keys fall back to the defaults that saveState omits: visible true and 1 in every
     * color channel. Visibility and color go through their setters so the render and blending
     * bookkeeping stays consistent.
     */
    @Override
    public void initWithStateLoader(PLStateLoader stateLoader) throws StateSaverException
    {
        super.initWithStateLoader(stateLoader);
        setVisible(stateLoader.getBoolean("visible", true));
        setColor(stateLoader.getFloat("r", 1), stateLoader.getFloat("g", 1), stateLoader.getFloat("b", 1), stateLoader.getFloat("a", 1));
        // The matrix is stored as 16 big-endian 32-bit float bit patterns; any length other than
        // 64 leaves the identity from initializeState in place.
        byte[] transformBits = stateLoader.getData("t");
        if (transformBits != null && transformBits.length == 64)
        {
            for (int i = 0; i < 16; i++)
            {
                // Lower bytes are masked so sign extension cannot fill the higher bits; the top
                // byte needs no mask because its extended bits are shifted out. Bytes 3F 80 00 00
                // give 0x3F800000, which is 1.0f.
                int bits = ((transformBits[i*4] << 24) |
                        ((transformBits[i*4 + 1] << 16) & 0x00ff0000) |
                        ((transformBits[i*4 + 2] << 8) & 0x0000ff00) |
                        ((transformBits[i*4 + 3]) & 0x000000ff));
                t[i] = Float.intBitsToFloat(bits);
            }
            // A loaded matrix is only applied while this flag is set, so a successful load turns
            // it on.
            setTransformNeedsApply(true);        
        }
        // Assigned directly, so this line does not queue the push and pop state steps.
        uncommonState = (OpenGLState)stateLoader.getSavable("uncommonState");
    }

    /**
     * Only values that differ from the defaults used by initWithStateLoader are written, which
     * keeps the saved data small.
     */
    @Override
    public void saveState(PLStateSaver stateSaver) throws StateSaverException
    {
        super.saveState(stateSaver);
        if (!visible)
        {
            stateSaver.putBoolean("visible", visible);
        }
        if (r != 1)
        {
            stateSaver.putFloat("r", r);
        }
        if (g != 1)
        {
            stateSaver.putFloat("g", g);
        }
        if (b != 1)
        {
            stateSaver.putFloat("b", b);
        }
        if (a != 1)
        {
            stateSaver.putFloat("a", a);
        }
        // t is saved only while it is applied; a matrix set without transformNeedsApply is not
        // written.
        if (transformNeedsApply)
        {
            byte[] transformBits = new byte[64];
            for (int i = 0; i < 16; i++)
            {
                // Raw bits are written so every float, NaN payloads included, comes back
                // unchanged; bytes go most significant first to match the loader.
                int bits = Float.floatToRawIntBits(t[i]);
                transformBits[i*4] = (byte)(bits >>> 24);
                transformBits[i*4+1] = (byte)(bits >>> 16);
                transformBits[i*4+2] = (byte)(bits >>> 8);
                transformBits[i*4+3] = (byte)bits;
            }
            stateSaver.putData("t", transformBits);
        }
        if (uncommonState != null)
        {
            stateSaver.putSavable("uncommonState", uncommonState);
        }
    }
    
    /**
     * Restored children are added through addAbstractRenderableNode so they inherit color and are
     * counted for rendering; a child that is not an AbstractRenderableNode fails the cast.
     */
    @SuppressWarnings("unchecked")
    @Override
    protected void loadChildren(List<Node> children)
    {
        for (Node node : children)
        {
            addAbstractRenderableNode((AbstractRenderableNode) node);
        }
    }

    public Texture2D getTexture()
    {
        return texture;
    }

    /**
     * A non-opaque texture requires blending, so changing the texture can change whether blending
     * is needed; blending is updated only when that answer flips.
     */
    public void setTexture(Texture2D theTexture)
    {
        if (this.texture != theTexture)
        {
            boolean oldNeedsBlending = needsBlending();
            this.texture = theTexture;
            boolean newNeedsBlending = needsBlending();
            dirtyStateBits |= userMarkedValidStateBits & MASK_SET_TEXTURE;
            if (oldNeedsBlending != newNeedsBlending)
            {
                setBlendingEnabled(newNeedsBlending);
            }
        }
    }

    public boolean isVisible()
    {
        return visible;
    }

    /**
     * The parent is notified only when needsRender actually flips; hiding a node that has no
     * content and no renderable children changes nothing upstream.
     */
    public void setVisible(boolean visible)
    {
        if(this.visible!=visible)
        {
            boolean oldNeedsRender = needsRender();
            this.visible=visible;
            boolean newNeedsRender = needsRender();
            if (oldNeedsRender != newNeedsRender)
            {
                setNeedsRender(newNeedsRender);
            }
        }
    }

    /**
     * Recurses up the parent chain and returns false at the first parent that is not an
     * AbstractRenderableNode, including a missing parent, so a true result depends on some
     * ancestor overriding this method.
     */
    public boolean isVisibleOnScreen()
    {
        return visible && parent instanceof AbstractRenderableNode && ((AbstractRenderableNode) parent).isVisibleOnScreen();
    }

    /**
     * Returns a new object on each call; getColor(RGBAColor) fills a caller's instance instead.
     */
    @Override
    public RGBAColor getColor() {
        return new RGBAColor(r, g, b, a);
    }

    @Override
    public RGBAColor getColor(RGBAColor result) {
        result.r = r;
        result.g = g;
        result.b = b;
        result.a = a;
        return result;
    }

    /**
     * null resets the node to opaque white.
     */
    @Override
    public void setColor(RGBAColor color) {
        if(color != null)
            setColor(color.r, color.g, color.b, color.a);
        else
            setColor(1, 1, 1, 1);
    }
    
    /**
     * Recomputes the effective color from the stored ancestor color, pushes the combined color
     * down to every descendant, and flips blending when the effective alpha moves to or from
     * exactly 1. Calls with unchanged values do nothing.
     */
    @Override
    public void setColor(float r, float g, float b, float a)
    {
        if(this.a!=a || this.r != r || this.g != g || this.b != b)
        {
            boolean oldNeedsBlending = needsBlending();
            this.r = r;
            this.g = g;
            this.b = b;
            this.a = a;
            
            // Children receive the combined RGB without alpha applied, plus the combined alpha;
            // each child does the alpha multiplication itself.
            float calcR = ancestorR * this.r;
            float calcG = ancestorG * this.g;
            float calcB = ancestorB * this.b;
            premultipliedA = ancestorA*this.a;
            premultipliedR = premultipliedA*calcR;
            premultipliedG = premultipliedA*calcG;
            premultipliedB = premultipliedA*calcB;
            // A fully transparent effective color skips this node's own drawing.
            hidden = (premultipliedA == 0);
            this.propagateAncestorColor(calcR, calcG, calcB, this.premultipliedA);
            dirtyStateBits |= userMarkedValidStateBits & MASK_SET_COLOR;

            boolean newNeedsBlending = needsBlending();
            if (oldNeedsBlending != newNeedsBlending)
            {
                setBlendingEnabled(newNeedsBlending);
            }
        }
    }
    
    @Override
    public float getRed()
    {
        return r;
    }

    @Override
    public float getGreen()
    {
        return g;
    }

    @Override
    public float getBlue()
    {
        return b;
    }

    @Override
    public float getOpacity()
    {
        return a;
    }

    /**
     * The parameter shadows the field, so setColor receives the new red together with the current
     * green, blue and opacity; the other single-channel setters work the same way.
     */
    @Override
    public void setRed(float r)
    {
        setColor(r, g, b, a);
    }

    @Override
    public void setGreen(float g)
    {
        setColor(r, g, b, a);
    }

    @Override
    public void setBlue(float b)
    {
        setColor(r, g, b, a);
    }

    @Override
    public void setOpacity(float a)
    {
        setColor(r, g, b, a);
    }

    public VertexBufferObject getElementArrayBuffer() {
        return elementBuffer;
    }

    /**
     * Compared by identity; a null buffer makes the render step unbind GL_ELEMENT_ARRAY_BUFFER.
     */
    public void setElementArrayBuffer(VertexBufferObject arrayBuffer) {
        if(arrayBuffer != this.elementBuffer)
        {
            this.elementBuffer = arrayBuffer;
            dirtyStateBits |= userMarkedValidStateBits & MASK_SET_ELEMENT_ARRAY_BUFFER;        
        }
    }

    public GLArray getTextureArray() {
        return textureArray;
    }

    /**
     * Switching between having and not having a texture array dirties MASK_ENABLE_TEXTURE, which
     * toggles the texture-coordinate client state. MASK_SET_TEXTURE_ARRAY is dirtied on every
     * call, even when the array is the same.
     */
    public void setTextureArray(GLArray textureArray) {
        if((textureArray == null) != (this.textureArray == null))
            dirtyStateBits |= userMarkedValidStateBits & MASK_ENABLE_TEXTURE;
        this.textureArray = textureArray;
        dirtyStateBits |= userMarkedValidStateBits & MASK_SET_TEXTURE_ARRAY;
    }

    public float getTextureScale() {
        return textureScale;
    }

    /**
     * The scale only matters while a texture array is set; computeDifferences ignores it
     * otherwise.
     */
    public void setTextureScale(float scale)
    {
        if (textureScale != scale)
        {
            dirtyStateBits |= userMarkedValidStateBits & MASK_SCALE_TEXTURE;
            textureScale = scale;
        }
    }

    public boolean getBlendingEnabled() {
        return blendingEnabled;
    }

    /**
     * setColor, setTexture and setAncestorColor call this whenever needsBlending flips, so a value
     * set here by hand lasts only until the next such flip.
     */
    public void setBlendingEnabled(boolean blendingEnabled)
    {
        if(blendingEnabled != this.blendingEnabled)
        {
            this.blendingEnabled = blendingEnabled;
            dirtyStateBits |= userMarkedValidStateBits & MASK_SET_BLENDING_ENABLED;
        }
    }

    @SuppressWarnings("unused")
    public GLArray getColorArray() {
        return colorArray;
    }

    /**
     * Whether a color array is set also decides between per-vertex colors and the single glColor4f
     * color, because computeDifferences treats MASK_SET_COLOR as relevant only when there is no
     * color array. render catches that change of relevance by comparing the old and new
     * relevantStateBits.
     */
    public void setColorArray(GLArray colorArray) {
        if(this.colorArray != colorArray)
        {
            if((colorArray == null) != (this.colorArray == null))
                dirtyStateBits |= userMarkedValidStateBits & MASK_SET_COLOR_ARRAY_ENABLED;
            dirtyStateBits |= userMarkedValidStateBits & MASK_SET_COLOR_ARRAY;
            this.colorArray = colorArray;
        }
    }

    public GLArray getNormalArray() {
        return normalArray;
    }

    /**
     * Works like setColorArray, but for the normal client state.
     */
    public void setNormalArray(GLArray normalArray) {
        if(this.normalArray != normalArray)
        {
            if((normalArray == null) != (this.normalArray == null))
                dirtyStateBits |= userMarkedValidStateBits & MASK_SET_NORMAL_ARRAY_ENABLED;
            dirtyStateBits |= userMarkedValidStateBits & MASK_SET_NORMAL_ARRAY;
            this.normalArray = normalArray;
        }
    }

    protected GLArray getVertexArray() {
        return vertexArray;
    }

    /**
     * Compared by identity; with a null vertex array the vertex pointer step is left out, and GL
     * keeps whatever array it had.
     */
    protected void setVertexArray(GLArray vertexArray) {
        if(vertexArray != this.vertexArray)
        {
            this.vertexArray = vertexArray;
            dirtyStateBits |= userMarkedValidStateBits & AbstractRenderableNode.MASK_SET_VERTEX_ARRAY;
        }
    }

    public Program getCustomProgram() {
        return program;
    }

    /**
     * A null program is a valid value: its step clears the program history and removes the
     * prepare-to-draw callback.
     */
    public void setCustomProgram(Program program) {
        if(this.program != program)
        {
            this.program = program;
            dirtyStateBits |= userMarkedValidStateBits & AbstractRenderableNode.MASK_SET_CUSTOM_PROGRAM;
        }
    }

    public Program.Config getCustomProgramConfig() {
        return programConfig;
    }

    /**
     * Applied only while a program is also set; computeDifferences ignores a config that has no
     * program.
     */
    public void setCustomProgramConfig(Program.Config programConfig) {
        if(programConfig != this.programConfig)
        {
            this.programConfig = programConfig;
            dirtyStateBits |= userMarkedValidStateBits & AbstractRenderableNode.MASK_SET_CUSTOM_PROGRAM_ATTRIBUTES;
        }
    }

    /**
     * Creates the state lazily and recomputes the structural steps so the new push and pop state
     * steps are queued.
     */
    public OpenGLState getOpenGLState()
    {
        if (uncommonState == null)
        {
            uncommonState = new OpenGLState();
            computeFinalRenderSteps();
        }
        return uncommonState;
    }

    /**
     * A zero mask discards the OpenGLState and drops its push and pop steps; a non-zero mask is
     * passed on. Does nothing when no state exists, so it never creates one.
     */
    public void setActiveOpenGLStateChanges(int changeMask)
    {
        if (uncommonState != null)
        {
            if (changeMask != 0)
            {
                uncommonState.setActiveChanges(changeMask);
            }
            else
            {
                uncommonState = null;
                computeFinalRenderSteps();
            }
        }
    }

    /**
     * Returns 0 both when no OpenGLState exists and when its mask is empty.
     */
    public int getActiveOpenGLStateChanges()
    {
        if (uncommonState != null)
        {
            return uncommonState.getActiveChanges();
        }
        return 0;
    }

    /**
     * Copies t, stored column-major, into a row-major array. Length 9 gets the upper-left 3x3.
     * Length 12 or more gets three rows of four, with the translation at indices 3, 7 and 11, so
     * t[12] lands at index 3. Length 16 or more also gets the bottom row. Lengths below 9, and 10
     * or 11, throw.
     */
    public void getTransformRowMajor(float[] transform)
    {
        if (transform.length == 9) {
            transform[0] = t[0];
            transform[1] = t[4];
            transform[2] = t[8];
            transform[3] = t[1];
            transform[4] = t[5];
            transform[5] = t[9];
            transform[6] = t[2];
            transform[7] = t[6];
            transform[8] = t[10];
        }
        else if (transform.length >= 12) {
            transform[0] = t[0];
            transform[1] = t[4];
            transform[2] = t[8];
            transform[3] = t[12];
            transform[4] = t[1];
            transform[5] = t[5];
            transform[6] = t[9];
            transform[7] = t[13];
            transform[8] = t[2];
            transform[9] = t[6];
            transform[10] = t[10];
            transform[11] = t[14];
            if (transform.length >= 16) {
                transform[12] = t[3];
                transform[13] = t[7];
                transform[14] = t[11];
                transform[15] = t[15];
            }
        }
        else {
            throw new IllegalArgumentException("m isn't the right size (" + transform.length + ", must be 9, >=12, or >=16)");
        }
    }
	
	/**
	 * Arguments are named m<row><column> and stored column-major. Only the upper-left 3x3 changes;
	 * the translation, transformNeedsApply and the dirty bits are left untouched, so the new
	 * matrix is applied only if the flag is already set.
	 */
	public void setTransformArbitrarily(float m00, float m01, float m02,
			float m10, float m11, float m12,
			float m20, float m21, float m22)
	{
    	t[0] = m00;   t[4] = m01;   t[8] = m02;
    	t[1] = m10;   t[5] = m11;   t[9] = m12;
    	t[2] = m20;   t[6] = m21;   t[10] = m22;
	}

    /**
     * Brings this node's cached steps up to date, then runs them. With dirty bits the steps are
     * always recomputed; otherwise they are recomputed only when state this node depends on was
     * made unknown by nodes rendered earlier.
     */
    public void render()
    {
        if (dirtyStateBits != 0)
        {
            int oldRelevantStateBits = relevantStateBits;
            computeDifferences();
            // Once this node's steps are computed its relevant bits are known, but its dirty bits
            // are made unknown for the nodes rendered after it, because the state it leaves behind
            // has changed.
            unknownStateBits = (unknownStateBits & ~relevantStateBits) | dirtyStateBits;
            // Bits that became relevant or stopped being relevant are also unknown to later nodes,
            // since this node now sets them, or no longer does.
            unknownStateBits |= (oldRelevantStateBits ^ relevantStateBits);
            dirtyStateBits = 0;
        }
        else
        {
            // Bits that this node's cached steps overwrite are set to a fixed value by those
            // steps, so they are known again before the check below. Example: a sibling made
            // MASK_SET_COLOR unknown. If this node's list already holds a color step, nothing is
            // recomputed; if it does not, the color is compared again.
            unknownStateBits &= ~overwrittenStateBits;

            if ((unknownStateBits & relevantStateBits) != 0)
            {
                computeDifferences();
                unknownStateBits &= ~relevantStateBits;
            }
        }

        // Copied so the loop bound stays fixed even if the step list is recomputed while the
        // children render.
        int count = renderStepCount;

        for (int i = 0; i < count; i++)
        {
            switch (renderSteps[i])
            {
                case STEP_ENABLE_TEXTURE:
                    if (textureArray == null)
                    {
                        GLBridge.gl.glDisableClientState(GLES10.GL_TEXTURE_COORD_ARRAY);
                        // Under OpenGL ES 2.0 only the client array is toggled; enabling and
                        // disabling GL_TEXTURE_2D exists only in the fixed-function path.
                        if(!GLBridge.OPEN_GL_20)
                            GLBridge.gl.glDisable(GLES10.GL_TEXTURE_2D);
                    }
                    else
                    {
                        GLBridge.gl.glEnableClientState(GLES10.GL_TEXTURE_COORD_ARRAY);
                        if (!GLBridge.OPEN_GL_20)
                            GLBridge.gl.glEnable(GLES10.GL_TEXTURE_2D);
                    }
                    break;
                case STEP_SCALE_TEXTURE:
                    // Switches to the texture matrix for the scale and back to the modelview
                    // matrix, which later steps such as STEP_PUSH_TRANSFORM need to be current.
                    GLBridge.gl.glMatrixMode(GLES10.GL_TEXTURE);
                    lastTextureScale = textureScale;
                    Texture2D.setBaseTextureScale(textureScale);
                    GLBridge.gl.glMatrixMode(GLES10.GL_MODELVIEW);
                    break;
                case STEP_SET_TEXTURE:
                    Texture2D.bind(texture);
                    break;
                case STEP_SET_TEXTURE_ARRAY:
                    GLBridge.gl.glTexCoordPointer(textureArray);
                    break;
                case STEP_SET_BLENDING_ENABLED:
                    GLBridge.gl.setBlendingEnabled(blendingEnabled);
                    break;
                case STEP_SET_COLOR:
                    GLBridge.gl.glColor4f(premultipliedR, premultipliedG, premultipliedB, premultipliedA);
                    break;
                case STEP_SET_COLOR_ARRAY_ENABLED:
                    if(colorArray == null)
                        GLBridge.gl.glDisableClientState(GLES10.GL_COLOR_ARRAY);
                    else
                        GLBridge.gl.glEnableClientState(GLES10.GL_COLOR_ARRAY);
                    break;
                case STEP_SET_COLOR_ARRAY:
                    GLBridge.gl.glColorPointer(colorArray);
                    break;
                case STEP_SET_NORMAL_ARRAY_ENABLED:
                    if(normalArray == null)
                        GLBridge.gl.glDisableClientState(GLES10.GL_NORMAL_ARRAY);
                    else
                        GLBridge.gl.glEnableClientState(GLES10.GL_NORMAL_ARRAY);
                    break;
                case STEP_SET_NORMAL_ARRAY:
                    GLBridge.gl.glNormalPointer(normalArray);
                    break;
                case STEP_SET_VERTEX_ARRAY:
                    GLBridge.gl.glVertexPointer(vertexArray);
                    break;
                case STEP_SET_ELEMENT_ARRAY_BUFFER:
                    if(elementBuffer != null)
                        elementBuffer.bind();
                    else
                        VertexBufferObject.unbind(GLBridge.GL_ELEMENT_ARRAY_BUFFER);
                    break;
                case STEP_SET_CUSTOM_PROGRAM:
                    // Stored first so that computeDifferences in later nodes compares against it.
                    activeCustomProgram = program;

                    if(activeCustomProgram == null)
                    {
                        GLBridge.gl.clearProgramHistory();
                        GLBridge.gl.setCustomPrepareToDraw(null);
                    }
                    else if(program != null) {
                        // The program is not used here; useActiveProgram does that through the
                        // GLBridge callback, and customProgramNeedsUse marks that the call is
                        // still pending.
                        GLBridge.gl.setCustomPrepareToDraw(useActiveProgram);
                        customProgramNeedsUse = true;
                    }
                    break;
                case STEP_SET_CUSTOM_PROGRAM_ATTRIBUTES:
                    activeCustomProgramConfig = programConfig;
                    break;
                case STEP_PUSH_TRANSFORM:
                    // Pushed before multiplying so that STEP_POP_TRANSFORM restores the parent's
                    // matrix; t is applied on top of the current modelview.
                    GLBridge.gl.glPushMatrix();
                    GLBridge.gl.glMultMatrixf(t);
                    break;
                case STEP_PUSH_STATE:
                    uncommonState.push();
                    break;
                case STEP_RENDER:
                    if (!hidden)
                        doRender();
                    break;
                case STEP_RENDER_CHILDREN:
                    // The child list is rebuilt only here, when the children are actually about to
                    // render.
                    boolean rebuilt = false;
                    if (renderableChildrenNeedsRebuild)
                    {
                        rebuilt = rebuildRenderableChildren();
                    }
                    renderChildren();
                    if (rebuilt)
                    {
                        // A different last child leaves different GL state behind, so every bit
                        // becomes unknown for the nodes rendered next.
                        unknownStateBits = -1;
                    }
                    break;
                case STEP_POP_STATE:
                    uncommonState.pop();
                    break;
                case STEP_POP_TRANSFORM:
                    GLBridge.gl.glPopMatrix();
                    break;
            }
        }

        // Bits set by this node's own steps are no longer clobbered; this node's clobber mask is
        // then added for the nodes that follow.
        clobberedStateBits = (clobberedStateBits & ~overwrittenStateBits) | clobberMask;
    }

    /**
     * For each active state item that applies, marks it relevant and queues its step when the bit
     * is clobbered or when the value GLBridge reports differs from the node's own. Items that
     * already match get no step, which is what saves GL calls.
     */
    private void computeDifferences()
    {
        renderStepCount = 0;
        overwrittenStateBits = 0;
        relevantStateBits = 0;

        // A node without content draws nothing itself, so it queues no state steps; its children
        // set their own.
        if (!hasContent)
        {
            renderStateStepCount = 0;
            computeFinalRenderSteps();
        }
        else
        {
            if ((userMarkedValidStateBits & MASK_ENABLE_TEXTURE) != 0)
            {
                relevantStateBits |= MASK_ENABLE_TEXTURE;
                // A mismatch means the array is null while the client state is enabled, or set
                // while it is disabled. Example: textureArray is set and GL_TEXTURE_COORD_ARRAY is
                // reported disabled, so false == false holds and the enable step is queued.
                if ((clobberedStateBits & MASK_ENABLE_TEXTURE) != 0 || ((textureArray == null) == GLBridge.gl.getArrayEnabled(GLES10.GL_TEXTURE_COORD_ARRAY)))
                {
                    renderSteps[renderStepCount] = STEP_ENABLE_TEXTURE;
                    overwrittenStateBits |= MASK_ENABLE_TEXTURE;
                    renderStepCount++;
                }
            }

            // Scaling only matters when there are texture coordinates to scale, so without a
            // texture array the bit stays out of relevantStateBits.
            if ((userMarkedValidStateBits & MASK_SCALE_TEXTURE) != 0 && textureArray != null)
            {
                relevantStateBits |= MASK_SCALE_TEXTURE;
                if ((clobberedStateBits & MASK_SCALE_TEXTURE) != 0 || lastTextureScale != textureScale)
                {
                    renderSteps[renderStepCount] = STEP_SCALE_TEXTURE;
                    overwrittenStateBits |= MASK_SCALE_TEXTURE;
                    renderStepCount++;
                }
            }

            if ((userMarkedValidStateBits & MASK_SET_TEXTURE) != 0)
            {
                relevantStateBits |= MASK_SET_TEXTURE;
                // With no texture nothing is bound, even though the bit is relevant, so whatever
                // texture is already bound stays bound.
                if (texture != null && ((clobberedStateBits & MASK_SET_TEXTURE) != 0 || Texture2D.getBoundTexture() != texture))
                {
                    renderSteps[renderStepCount] = STEP_SET_TEXTURE;
                    overwrittenStateBits |= MASK_SET_TEXTURE;
                    renderStepCount++;
                }
            }

            if ((userMarkedValidStateBits & MASK_SET_TEXTURE_ARRAY) != 0 && textureArray != null)
            {
                relevantStateBits |= MASK_SET_TEXTURE_ARRAY;
                if ((clobberedStateBits & MASK_SET_TEXTURE_ARRAY) != 0 || textureArray != GLBridge.gl.getArrayState(GLES10.GL_TEXTURE_COORD_ARRAY))
                {
                    renderSteps[renderStepCount] = STEP_SET_TEXTURE_ARRAY;
                    overwrittenStateBits |= MASK_SET_TEXTURE_ARRAY;
                    renderStepCount++;
                }
            }

            if ((userMarkedValidStateBits & MASK_SET_BLENDING_ENABLED) != 0)
            {
                relevantStateBits |= MASK_SET_BLENDING_ENABLED;
                if ((clobberedStateBits & MASK_SET_BLENDING_ENABLED) != 0 || GLBridge.gl.getBlendingEnabled() != blendingEnabled)
                {
                    renderSteps[renderStepCount] = STEP_SET_BLENDING_ENABLED;
                    overwrittenStateBits |= MASK_SET_BLENDING_ENABLED;
                    renderStepCount++;
                }
            }

            // The single color matters only without a color array, because a color array supplies
            // per-vertex colors.
            if ((userMarkedValidStateBits & MASK_SET_COLOR) != 0 && colorArray == null)
            {
                relevantStateBits |= MASK_SET_COLOR;
                if ((clobberedStateBits & MASK_SET_COLOR) != 0)
                {
                    renderSteps[renderStepCount] = STEP_SET_COLOR;
                    overwrittenStateBits |= MASK_SET_COLOR;
                    renderStepCount++;
                }
                else
                {
                    // Exact float comparison against the color GLBridge last recorded; any
                    // difference queues the step.
                    float[] bridgeColor = GLBridge.gl.getColor();
                    if (bridgeColor[0] != premultipliedR || bridgeColor[1] != premultipliedG || bridgeColor[2] != premultipliedB || bridgeColor[3] != premultipliedA)
                    {
                        renderSteps[renderStepCount] = STEP_SET_COLOR;
                        overwrittenStateBits |= MASK_SET_COLOR;
                        renderStepCount++;
                    }
                }
            }

            if ((userMarkedValidStateBits & MASK_SET_COLOR_ARRAY_ENABLED) != 0)
            {
                relevantStateBits |= MASK_SET_COLOR_ARRAY_ENABLED;
                if ((clobberedStateBits & MASK_SET_COLOR_ARRAY_ENABLED) != 0 || (colorArray == null) == GLBridge.gl.getArrayEnabled(GLES10.GL_COLOR_ARRAY))
                {
                    renderSteps[renderStepCount] = STEP_SET_COLOR_ARRAY_ENABLED;
                    overwrittenStateBits |= MASK_SET_COLOR_ARRAY_ENABLED;
                    renderStepCount++;
                }
            }
            if ((userMarkedValidStateBits & MASK_SET_COLOR_ARRAY) != 0 && colorArray != null)
            {
                relevantStateBits |= MASK_SET_COLOR_ARRAY;
                if ((clobberedStateBits & MASK_SET_COLOR_ARRAY) != 0 || colorArray != GLBridge.gl.getArrayState(GLES10.GL_COLOR_ARRAY))
                {
                    renderSteps[renderStepCount] = STEP_SET_COLOR_ARRAY;
                    overwrittenStateBits |= MASK_SET_COLOR_ARRAY;
                    renderStepCount++;
                }
            }

            if ((userMarkedValidStateBits & MASK_SET_NORMAL_ARRAY_ENABLED) != 0)
            {
                relevantStateBits |= MASK_SET_NORMAL_ARRAY_ENABLED;
                if ((clobberedStateBits & MASK_SET_NORMAL_ARRAY_ENABLED) != 0 || (normalArray == null) == GLBridge.gl.getArrayEnabled(GLES10.GL_NORMAL_ARRAY))
                {
                    renderSteps[renderStepCount] = STEP_SET_NORMAL_ARRAY_ENABLED;
                    overwrittenStateBits |= MASK_SET_NORMAL_ARRAY_ENABLED;
                    renderStepCount++;
                }
            }
            if ((userMarkedValidStateBits & MASK_SET_NORMAL_ARRAY) != 0 && normalArray != null)
            {
                relevantStateBits |= MASK_SET_NORMAL_ARRAY;
                if ((clobberedStateBits & MASK_SET_NORMAL_ARRAY) != 0 || normalArray != GLBridge.gl.getArrayState(GLES10.GL_NORMAL_ARRAY))
                {
                    renderSteps[renderStepCount] = STEP_SET_NORMAL_ARRAY;
                    overwrittenStateBits |= MASK_SET_NORMAL_ARRAY;
                    renderStepCount++;
                }
            }

            if ((userMarkedValidStateBits & MASK_SET_VERTEX_ARRAY) != 0 && vertexArray != null)
            {
                relevantStateBits |= MASK_SET_VERTEX_ARRAY;
                if ((clobberedStateBits & MASK_SET_VERTEX_ARRAY) != 0 || vertexArray != GLBridge.gl.getArrayState(GLES10.GL_VERTEX_ARRAY))
                {
                    renderSteps[renderStepCount] = STEP_SET_VERTEX_ARRAY;
                    overwrittenStateBits |= MASK_SET_VERTEX_ARRAY;
                    renderStepCount++;
                }
            }

            // Compared by identity with the buffer that VertexBufferObject reports as bound; a
            // null elementBuffer matches an unbound target.
            if ((userMarkedValidStateBits & MASK_SET_ELEMENT_ARRAY_BUFFER) != 0)
            {
                relevantStateBits |= MASK_SET_ELEMENT_ARRAY_BUFFER;
                if ((clobberedStateBits & MASK_SET_ELEMENT_ARRAY_BUFFER) != 0 || VertexBufferObject.getBoundBuffer(GLBridge.GL_ELEMENT_ARRAY_BUFFER) != elementBuffer)
                {
                    renderSteps[renderStepCount] = STEP_SET_ELEMENT_ARRAY_BUFFER;
                    overwrittenStateBits |= MASK_SET_ELEMENT_ARRAY_BUFFER;
                    renderStepCount++;
                }
            }

            // Compared with the shared active program rather than with GL, so a change to
            // activeCustomProgram made by another node is seen here.
            if ((userMarkedValidStateBits & MASK_SET_CUSTOM_PROGRAM) != 0)
            {
                relevantStateBits |= MASK_SET_CUSTOM_PROGRAM;
                if ((clobberedStateBits & MASK_SET_CUSTOM_PROGRAM) != 0 || activeCustomProgram != program)
                {
                    renderSteps[renderStepCount] = STEP_SET_CUSTOM_PROGRAM;
                    overwrittenStateBits |= MASK_SET_CUSTOM_PROGRAM;
                    renderStepCount++;
                }
            }

            // Needs both a program and a config; a config on its own is ignored.
            if ((userMarkedValidStateBits & MASK_SET_CUSTOM_PROGRAM_ATTRIBUTES) != 0 && program != null && programConfig != null)
            {
                relevantStateBits |= MASK_SET_CUSTOM_PROGRAM_ATTRIBUTES;
                if ((clobberedStateBits & MASK_SET_CUSTOM_PROGRAM_ATTRIBUTES) != 0 || activeCustomProgramConfig != programConfig)
                {
                    renderSteps[renderStepCount] = STEP_SET_CUSTOM_PROGRAM_ATTRIBUTES;
                    overwrittenStateBits |= MASK_SET_CUSTOM_PROGRAM_ATTRIBUTES;
                    renderStepCount++;
                }
            }

            // Remembers where the state steps end so the structural tail can be rebuilt on its
            // own.
            renderStateStepCount = renderStepCount;
            computeFinalRenderSteps();
        }
    }

    /**
     * Rebuilds the steps after the state steps, nested so the pops mirror the pushes: push
     * transform, push state, render, render children, pop state, pop transform. With a transform
     * and children but no content and no OpenGLState, the tail is PUSH_TRANSFORM, RENDER_CHILDREN,
     * POP_TRANSFORM.
     */
    private void computeFinalRenderSteps()
    {
        renderStepCount = renderStateStepCount;

        if (transformNeedsApply)
        {
            renderSteps[renderStepCount] = STEP_PUSH_TRANSFORM;
            renderStepCount++;
        }

        if (uncommonState != null)
        {
            renderSteps[renderStepCount] = STEP_PUSH_STATE;
            renderStepCount++;
        }

        if (hasContent)
        {
            renderSteps[renderStepCount] = STEP_RENDER;
            renderStepCount++;
        }

        // Counts pending changes too, since renderableChildren can be stale until the next
        // rebuild.
        if (renderableChildren.size() + renderableChildrenAdjustment > 0)
        {
            renderSteps[renderStepCount] = STEP_RENDER_CHILDREN;
            renderStepCount++;
            wasRenderingChildren = true;
        }
        else if (wasRenderingChildren)
        {
            // Set to -1 without masking, so on the next render every bit is dirty: the whole state
            // is recomputed and every bit becomes unknown for the nodes that follow.
            dirtyStateBits = -1;
            wasRenderingChildren = false;
        }

        if (uncommonState != null)
        {
            renderSteps[renderStepCount] = STEP_POP_STATE;
            renderStepCount++;
        }

        if (transformNeedsApply)
        {
            renderSteps[renderStepCount] = STEP_POP_TRANSFORM;
            renderStepCount++;
        }
    }

    /**
     * Collects the children that need rendering and chains their uids to find which child now
     * follows a different node than last time. Example: children with uids 5, 7 and 9 all render;
     * if 7 stops, 9's predecessor becomes 5 instead of 7 and 9 is marked fully dirty. Returns true
     * when the last renderable child changed.
     */
    protected boolean rebuildRenderableChildren()
    {
        renderableChildren.clear();
        // The first renderable child follows the parent itself.
        int previousUID = uid;
        // safeEnumerate is paired with finishIteration below; get() is cast to an array of this
        // type, so every child must be an AbstractRenderableNode.
        IterableList.FastIterator<Node> enumerator = getChildren().safeEnumerate();
        for (AbstractRenderableNode node : (AbstractRenderableNode[])enumerator.get())
        {
            if (node.needsRender())
            {
                renderableChildren.add(node);
                if (node.lastFramePreviousUID != previousUID)
                {
                    node.lastFramePreviousUID = previousUID;
                    node.dirtyStateBits = -1;
                }
                previousUID = node.uid;
            }
        }
        enumerator.finishIteration();
        // With no renderable children, previousUID is still this node's uid.
        boolean result = lastFrameLastChild != previousUID;
        lastFrameLastChild = previousUID;
        renderableChildrenAdjustment = 0;
        renderableChildrenNeedsRebuild = false;
        return result;
    }

    /**
     * Renders the list as it stands after any rebuild in STEP_RENDER_CHILDREN.
     */
    protected void renderChildren()
    {
        List<AbstractRenderableNode> children = renderableChildren;
        int childrenLength = children.size();
        for (int i = 0; i < childrenLength; i++)
        {
            children.get(i).render();
        }
    }

    protected void doRender() {}

    /**
     * Uses size plus adjustment because the list may not have been rebuilt yet.
     */
    protected boolean needsRender()
    {
        return visible && (hasContent || (renderableChildren.size() + renderableChildrenAdjustment > 0));
    }

    /**
     * Called by a child whose need to render flipped. Counts the change, flags the list for
     * rebuild, passes the change upward when this node's own answer flips, and refreshes the
     * structural steps when the count crosses zero.
     */
    private void setChildNeedsRender(AbstractRenderableNode child, boolean childNeedsRender)
    {
        int previousCount = renderableChildren.size() + renderableChildrenAdjustment;
        boolean oldNeedsRender = needsRender();
        renderableChildrenAdjustment += (childNeedsRender ? 1 : -1);
        boolean newNeedsRender = needsRender();
        renderableChildrenNeedsRebuild = true;
        if (oldNeedsRender != newNeedsRender)
        {
            // This node no longer renders at all, so the list is emptied now and no rebuild is
            // left pending.
            if (!newNeedsRender)
            {
                renderableChildren.clear();
                renderableChildrenAdjustment = 0;
                renderableChildrenNeedsRebuild = false;
            }
            setNeedsRender(newNeedsRender);
        }
        // Example: the count was 1 and the only child stops rendering, giving 0, so
        // STEP_RENDER_CHILDREN is removed.
        if ((previousCount > 0) != (renderableChildren.size() + renderableChildrenAdjustment > 0))
        {
            computeFinalRenderSteps();
        }
    }

    /**
     * Only a parent that is an AbstractRenderableNode is told; any other parent is not.
     */
    protected void setNeedsRender(boolean needsRender)
    {
        if (parent instanceof AbstractRenderableNode)
        {
            ((AbstractRenderableNode) parent).setChildNeedsRender(this, needsRender);
        }
        // -1 never matches a uid, so the next rebuild that includes this node dirties all of its
        // state.
        lastFramePreviousUID = -1;
    }

    /**
     * Stores the combined color from the parent, recomputes this node's effective color and passes
     * its own combined color on, so one call updates the whole subtree. Unlike setColor it has no
     * change check, and it marks the color dirty whenever that bit is active.
     */
    public void setAncestorColor(float r, float g, float b, float a)
    {
        boolean oldNeedsBlending = needsBlending();
        ancestorR = r;
        ancestorG = g;
        ancestorB = b;
        ancestorA = a;

        // The parameters are reused to hold the combined RGB that is passed to the children.
        r = r * this.r;
        g = g * this.g;
        b = b * this.b;

        premultipliedA = ancestorA * this.a;

        premultipliedR = premultipliedA * r;
        premultipliedG = premultipliedA * g;
        premultipliedB = premultipliedA * b;
        hidden = premultipliedA == 0;
        dirtyStateBits |= userMarkedValidStateBits & MASK_SET_COLOR;

        propagateAncestorColor(r, g, b, premultipliedA);

        boolean newNeedsBlending = needsBlending();
        if (oldNeedsBlending != newNeedsBlending)
        {
            setBlendingEnabled(newNeedsBlending);
        }
    }

    /**
     * Children that are not an AbstractRenderableNode are skipped.
     */
    protected void propagateAncestorColor(float r, float g, float b, float a)
    {
        IterableList.FastIterator<Node> enumerator = getChildren().safeEnumerate();
        for (Node child : (Node[])enumerator.get())
        {
            if (child instanceof AbstractRenderableNode)
            {
                ((AbstractRenderableNode) child).setAncestorColor(r, g, b, a);
            }
        }
        enumerator.finishIteration();
    }

    /**
     * Blending is needed when the effective alpha is anything but exactly 1, or when the texture
     * is not opaque.
     */
    protected boolean needsBlending()
    {
        return premultipliedA != 1.0f || (texture != null && !texture.isOpaque());
    }

    /**
     * Subclasses that draw override this; the constructor reads the value once.
     */
    protected boolean getHasContent()
    {
        return false;
    }

    /**
     * Also marks every active bit dirty, because a node that had no content had no state steps and
     * now needs them computed, and the reverse.
     */
    protected void setHasContent(boolean b)
    {
        if (b != hasContent)
        {
            boolean oldNeedsRender = needsRender();
            hasContent = b;
            // Refreshes the structural steps so STEP_RENDER is added or removed.
            computeFinalRenderSteps();
            boolean newNeedsRender = needsRender();
            if (newNeedsRender != oldNeedsRender)
            {
                setNeedsRender(newNeedsRender);
            }
            dirtyStateBits |= userMarkedValidStateBits; 
        }
    }

    protected boolean getTransformNeedsApply()
    {
        return transformNeedsApply;
    }

    /**
     * Adds or removes the push and pop transform steps.
     */
    protected void setTransformNeedsApply(boolean b)
    {
        if (transformNeedsApply != b)
        {
            transformNeedsApply = b;
            computeFinalRenderSteps();
        }
    }

    protected int getClobberMask()
    {
        return clobberMask;
    }

    /**
     * Bits added to or removed from the mask become dirty, so render passes the change on to later
     * nodes as unknown state.
     */
    protected void setClobberMask(int mask)
    {
        dirtyStateBits |= (clobberMask ^ mask);
        clobberMask = mask;
    }

    protected int getActiveChanges()
    {
        return userMarkedValidStateBits;
    }

    /**
     * Bits switched on or off are dirtied; on the next computeDifferences the switched-off ones
     * drop out of relevantStateBits and become unknown for later nodes.
     */
    protected void setActiveChanges(int mask)
    {
        dirtyStateBits |= (userMarkedValidStateBits ^ mask);
        userMarkedValidStateBits = mask;
    }

    /**
     *
     * @param node the node to add
     * @return true, if the node was added, false otherwise
     *
     */
    protected boolean addAbstractRenderableNode(AbstractRenderableNode node)
    {
        // Appends after the current last child.
        return insertAbstractRenderableNode(node, getNumberOfChildren());
    }

    /**
     * @param node  node to insert
     * @param index  the index at which it should be inserted
     * @return true, if it was able to insert it, false otherwise
     */
    protected boolean insertAbstractRenderableNode(AbstractRenderableNode node, int index)
    {
        // After insertNode succeeds, the child inherits this node's combined color. If the child
        // needs rendering it is counted, unless it was already this node's child, and the list is
        // flagged for rebuild; the change goes up the tree when this node starts needing render.
        boolean inserted = false;
        if(node!=null)
        {
            // Read before insertNode changes the parent, so a node that was already a child is not
            // counted twice.
            boolean nodeIsAlreadyOurChild = node.getParentNode()==this;
            inserted = insertNode(node, index);

            if(inserted)
            {
                node.setAncestorColor(ancestorR * r, ancestorG * g, ancestorB * b, premultipliedA);
                final boolean childNeedsRender = node.needsRender();
                if (childNeedsRender) {
                    boolean oldNeedsRender = this.needsRender();

                    boolean hadNoChildren = renderableChildren.size()==0;
                    renderableChildrenNeedsRebuild = true;
                    if (!nodeIsAlreadyOurChild)
                        renderableChildrenAdjustment++;

                    // 0 never matches a uid, so the next rebuild dirties the inserted node's whole
                    // state.
                    node.lastFramePreviousUID = 0;
                    // Tests the stale list size, not the adjusted count; the structural steps are
                    // recomputed so that STEP_RENDER_CHILDREN gets queued.
                    if (hadNoChildren) {
                        computeFinalRenderSteps();
                    }

                    // if we didn't need rendering before but do now, tell the parent
                    if(!oldNeedsRender && this.needsRender())
                        this.setNeedsRender(true);
                   
                }
            }
        }
        return inserted;
    }

    /**
     * @param index the index at which to return the node
     * @return the node that is at the provided index.
     */
    protected AbstractRenderableNode getAbstractRenderableNodeAtIndex(int index)
    {
        return (AbstractRenderableNode) getChildren().get(index);
    }

    /**
     * Routes the removal of a child being moved through removeAbstractRenderableNode so that the
     * renderable count stays correct.
     */
    @Override
    protected boolean prepareNodeForMove(Node node) {
        if(node instanceof AbstractRenderableNode)
            return removeAbstractRenderableNode((AbstractRenderableNode) node);
        else
            return super.prepareNodeForMove(node);
    }
    
    /**
     * @param node the node that should be removed.
     * @return true, if it was able to remove it, false otherwise.
     */
    protected boolean removeAbstractRenderableNode(AbstractRenderableNode node)
    {
        // Only a removed child that needs rendering lowers the count. When the count reaches zero
        // the list is emptied at once and STEP_RENDER_CHILDREN is dropped; otherwise a rebuild is
        // flagged.
        boolean result = false;
        result = removeNode(node);
        if(result)
        {
            if(node.needsRender())
            {
                boolean didNeedRender = this.needsRender();
                renderableChildrenAdjustment--;
                if(renderableChildren.size() + renderableChildrenAdjustment == 0)
                {
                    renderableChildrenAdjustment = 0;
                    renderableChildren.clear();
                    renderableChildrenNeedsRebuild = false;
                    computeFinalRenderSteps();
                } else {
                    renderableChildrenNeedsRebuild = true;
                }
                boolean doesNeedRender = this.needsRender();

                if(didNeedRender != doesNeedRender)
                    setNeedsRender(doesNeedRender);
            }
        }
        return result;
    }

    /**
     * @param index the index of the node to remove
     * @return true, if it was able to remove the node, false otherwise. 
     */
    protected boolean removeAbstractRenderableNodeAtIndex(int index)
    {
        // The child is read before removal because afterwards the index no longer names it.
        AbstractRenderableNode removedChild = (AbstractRenderableNode) getChildren().get(index);
        boolean result = removeNodeAt(index);
        if(result)
        {
            if(removedChild.needsRender())
            {
                boolean didNeedRender = this.needsRender();
                renderableChildrenAdjustment--;
                if(renderableChildren.size() + renderableChildrenAdjustment == 0)
                {
                    renderableChildrenAdjustment = 0;
                    renderableChildren.clear();
                    renderableChildrenNeedsRebuild = false;
                    computeFinalRenderSteps();
                } else {
                    renderableChildrenNeedsRebuild = true;
                }
                boolean doesNeedRender = this.needsRender();
                if(didNeedRender != doesNeedRender)
                    setNeedsRender(doesNeedRender);
            }
        }
        return result;
    }

    /**
     * Handles correctly removing this node from its parent if its parent is an AbstractRenderableNode
     */
    @Override
    public void removeFromParent()
    {
        // Going through the parent keeps the parent's renderable count correct.
        if(getParentNode() instanceof AbstractRenderableNode)
        {
            ((AbstractRenderableNode)getParentNode()).removeAbstractRenderableNode(this);
        } else
            super.removeFromParent();
    }

    /**
     * Method to bring a child render node to the front of the render list. Should only be called on children.
     *
     * @param node the node to bring to the front
     *
     * @return true if the node was successfully brought to the front.
     */
    protected boolean bringAbstractRenderableNodeToFront(AbstractRenderableNode node) {
        // Only the order changes, so the count stays the same and just a rebuild is flagged.
        boolean result = true;
        if(bringNodeToFront(node)) {
            renderableChildrenNeedsRebuild = true;
        } else {
            result = false;
        }
        return result;
    }

    /**
     *
     * Method to send a child render node to the back of the render list. Should only be called on children.
     *
     * @param node the node to send to the back
     * @return true, if it was successfully sent to the back, false otherwise.
     */
    protected boolean sendAbstractRenderableNodeToBack(AbstractRenderableNode node) {
        boolean result = true;
        if(sendNodeToBack(node)) {
            renderableChildrenNeedsRebuild = true;
        } else
            result = false;
        return result;
    }

    /**
     * Removes all child nodes.
     */
    protected void removeAllAbstractRenderableNodes()
    {
        // Resets all child bookkeeping in one go instead of counting removals, then tells the
        // parent if this node's need to render flipped.
        boolean oldNeedsRender = this.needsRender();

        removeAllNodes();
        renderableChildrenAdjustment=0;
        renderableChildren.clear();
        renderableChildrenNeedsRebuild = false;
        computeFinalRenderSteps();
        boolean newNeedsRender = this.needsRender();

        if(oldNeedsRender != newNeedsRender)
        {
            setNeedsRender(newNeedsRender);
        }
    }

    /**
     * @param nodes
     * Helper method to remove a larger group of AbstractRenderableNodes
     */
    protected void removeAbstractRenderableNodes(List<? extends AbstractRenderableNode> nodes)
    {
        // Removes the nodes in two batches so that renderableChildrenAdjustment is lowered only by
        // children that needed rendering.
        boolean oldNeedsRender = this.needsRender();
        List<Node> filteredNodes = null;

        // The first node decides the state: 2 if it needs render, 1 if not.
        // Nodes of the other kind are collected and removed first, so that
        // renderableChildrenAdjustment is only reduced by removed renderable children.
        int state = 0;
        for(AbstractRenderableNode node : nodes)
        {
            if(node.needsRender())
            {
                if(state==0)
                    state=2;
                if(state == 1)
                {
                    if(filteredNodes == null)
                        filteredNodes = new ArrayList<Node>(nodes.size());
                    filteredNodes.add(node);
                }
            } else {
                if(state==0)
                    state=1;
                if(state == 2)
                {
                    if(filteredNodes == null)
                        filteredNodes = new ArrayList<Node>(nodes.size());
                    filteredNodes.add(node);
                }
            }
        }
        if(filteredNodes!=null)
        {
            // The first node did not need rendering, so the filtered batch holds the rendering
            // ones and the drop in child count is subtracted. Example: [B not rendering, A
            // rendering] puts A here and lowers the adjustment by 1.
            if(state==1)
            {
                int previousSize = getNumberOfChildren();
                removeNodes(filteredNodes);
                int newSize = getNumberOfChildren();
                this.renderableChildrenAdjustment-=(previousSize-newSize);
            } else
                removeNodes(filteredNodes);

        }
        // The non-rendering nodes were already removed with the filtered batch, and the difference
        // in getNumberOfChildren counts only nodes actually removed now. Example: for [A, B, C]
        // with B not rendering, B goes first, then A and C, lowering the adjustment by 2.
        if(state==2)
        {
            int previousSize = getNumberOfChildren();
            removeNodes(nodes);
            int newSize = getNumberOfChildren();
            this.renderableChildrenAdjustment-=(previousSize-newSize);
        } else
            removeNodes(nodes);

        // The rebuild flag and the structural steps are refreshed however many nodes were removed.
        renderableChildrenNeedsRebuild = true;
        computeFinalRenderSteps();

        boolean newNeedsRender = this.needsRender();

        if(oldNeedsRender != newNeedsRender)
        {
            setNeedsRender(newNeedsRender);
        }
    }

    
    /**
     * @param node the node you want the index of
     * @return index of provided node
     */
    protected int getIndexOfAbstractRenderableNode(AbstractRenderableNode node)
    {
        return getChildren().indexOf(node);
    }
    
    @SuppressWarnings("unchecked")
    @Override
    protected Class<? extends Node> getChildClass()
    {
        return AbstractRenderableNode.class;
    }

    @Override
    public String toString()
    {
        List<String> components = new ArrayList<String>();
        // Color is listed only when it differs from opaque white.
        if (r != 1 || g != 1 || b != 1 || a != 1)
            components.add("Color: {r=" + r + ", g=" + g + ", b=" + b + ", a=" + a
                           + ", premultipliedA=" + premultipliedA + "}");
        components.add("Visible: "+(isVisible()?"YES":"NO"));
        components.add("uid: "+uid);
        if(renderableChildren.size()>0)
            components.add("Renderable Children: "+renderableChildren.size());

        String intro = StringUtilities.componentsJoinedByString(components, ", ");

        return super.toString()+
               "; ARN: {"+intro+"}";
    }

    /**
     * Static because every node shares the unknown-state bits.
     */
    static void handleContextLost()
    {
        // Every state bit becomes unknown at once, so the next render of any node recomputes its
        // steps against GLBridge.
        unknownStateBits = -1;

        // Mark all state unknown again on the next two passes of the renderer thread.
        Director.runOnRendererThread(new Runnable() {
            // Lets the runnable queue itself once more and then stop.
            boolean first = true;

            @Override
            public void run()
            {
                unknownStateBits = -1;
                if (first)
                {
                    first = false;
                    Director.runOnRendererThread(this);
                }
            }
        });
    }
}
