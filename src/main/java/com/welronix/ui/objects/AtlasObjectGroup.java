package com.welronix.ui.objects;

import android.opengl.GLES20;

import com.welronix.ui.Director;
import com.welronix.ui.Node;
import com.welronix.ui.Object3D;
import com.welronix.ui.TextureAtlas;
import com.welronix.ui.gl.DoubleBufferedVBODestructionReference;
import com.welronix.ui.gl.GLArray;
import com.welronix.ui.gl.GLBridge;
import com.welronix.ui.gl.Texture2D;
import com.welronix.ui.gl.VertexBufferObject;
import com.welronix.util.IterableList;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The AtlasObjectGroup is a container for AtlasObjects. It manages the creation
 * of VBOs and vertex arrays, and renders all of the AtlasObjects that it
 * contains. It also manages a TextureAtlas, on which the AtlasObjects will be
 * mapped.
 * <p>
 * The vertex format used by an AtlasObjectGroup can be specified by combining
 * certain AtlasObjectGroup constants. Normal, color and texture data are all
 * optional.
 * <p>
 * The AtlasObjectGroup can use one of three buffering modes: double buffered,
 * single buffered or unbuffered. See {@link BufferMode}.
 */
public class AtlasObjectGroup extends Object3D implements Director.ContextLostListener {
    /**
     * The four attribute fields each use their own 4-bit nibble, so one value of each kind can be
     * ORed together. Position is required. Normal, color and texture may be NONE (zero).
     */
    public static final int VERTEX_FORMAT_POSITION_FLOAT = 0x01;
    public static final int VERTEX_FORMAT_POSITION_SHORT = 0x02;
    public static final int VERTEX_FORMAT_POSITION_BYTE = 0x03;
    public static final int VERTEX_FORMAT_POSITION_MASK = 0x0F;

    public static final int VERTEX_FORMAT_NORMAL_NONE = 0x00;
    public static final int VERTEX_FORMAT_NORMAL_FLOAT = 0x10;
    public static final int VERTEX_FORMAT_NORMAL_SHORT = 0x20;
    public static final int VERTEX_FORMAT_NORMAL_BYTE = 0x30;
    public static final int VERTEX_FORMAT_NORMAL_MASK = 0xF0;

    public static final int VERTEX_FORMAT_COLOR_NONE = 0x000;
    public static final int VERTEX_FORMAT_COLOR_FLOAT = 0x100;
    public static final int VERTEX_FORMAT_COLOR_BYTE = 0x300;
    public static final int VERTEX_FORMAT_COLOR_MASK = 0xF00;

    public static final int VERTEX_FORMAT_TEXTURE_NONE = 0x0000;
    public static final int VERTEX_FORMAT_TEXTURE_FLOAT = 0x1000;
    public static final int VERTEX_FORMAT_TEXTURE_SHORT = 0x2000;
    public static final int VERTEX_FORMAT_TEXTURE_BYTE = 0x3000;
    public static final int VERTEX_FORMAT_TEXTURE_MASK = 0xF000;

    private TextureAtlas atlas;
    float textureScaleFactor;
    int vertexFormat;
    int vertexSize;
    int vertexIntSize;
    int colorOffset;
    int normalOffset;
    int textureOffset;
    private int glPositionType;
    private int glNormalType;
    private int glColorType;
    private int glTextureType;
    private List<AtlasObject> dirtyObjects = new ArrayList<AtlasObject>();
    private boolean forceUpdateAll = true;
    private int indexCount;
    int[] indexVBOs = new int[2];
    int[] vertexVBOs = new int[2];
    ShortBuffer indexBuffer;
    IntBuffer intBuffer;
    ByteBuffer buffer;
    int updateIndexStart = Integer.MAX_VALUE;
    int updateIndexEnd;
    int updateVertexStart = Integer.MAX_VALUE;
    int updateVertexEnd;
    private BufferMode bufferMode = BufferMode.DOUBLE_BUFFERED;
    private boolean recreateVertexBufferObjects = true;
    int lastUpdateIndexStart;
    int lastUpdateIndexEnd;
    int lastUpdateVertexStart;
    int lastUpdateVertexEnd;
    int activeBuffer;
    private static final int NUMBER_OF_GL_ARRAYS = 4;
    /**
     * Cached GLArray pointers: four per buffer slot (normal, color, texture, position), times two
     * slots for double buffering.
     */
    private GLArray[] renderArrays = new GLArray[NUMBER_OF_GL_ARRAYS * 2];

    /**
     * Creates the AtlasObjectGroup with the specified TextureAtlas and vertex
     * format. The vertexFormat value should be the same as that used for all
     * AtlasObjects in this group.
     * 
     * @param atlas
     *            The TextureAtlas that will be used by the AtlasObjects
     *            contained in this AtlasObjectGroup.
     * @param vertexFormat
     *            An integer describing the vertex format.
     */
    public AtlasObjectGroup(TextureAtlas atlas, int vertexFormat) {
        this.vertexFormat = vertexFormat;
        setAtlas(atlas);
        computeVertexSize();

        // Adjust which state changes this node reacts to and which it clobbers
        setActiveChanges(getActiveChanges() & ~(MASK_SET_ELEMENT_ARRAY_BUFFER | MASK_SET_VERTEX_ARRAY | MASK_SET_NORMAL_ARRAY | MASK_SET_COLOR_ARRAY | MASK_SET_TEXTURE_ARRAY));
        // Vertex and index buffer bindings are marked as changed by this node's draw.
        setClobberMask(getClobberMask() | MASK_SET_ELEMENT_ARRAY_BUFFER | MASK_SET_VERTEX_ARRAY);
        if ((vertexFormat & VERTEX_FORMAT_NORMAL_MASK) != VERTEX_FORMAT_NORMAL_NONE) {
            setClobberMask(getClobberMask() | MASK_SET_NORMAL_ARRAY);
            // A placeholder array is registered so the normal array state is enabled. The real
            // pointer is set in doRender.
            setNormalArray(GLArray.DUMMY_ARRAY);
        }
        if ((vertexFormat & VERTEX_FORMAT_COLOR_MASK) != VERTEX_FORMAT_COLOR_NONE) {
            setClobberMask(getClobberMask() | MASK_SET_COLOR_ARRAY);
            setColorArray(GLArray.DUMMY_ARRAY);
        }
        if ((vertexFormat & VERTEX_FORMAT_TEXTURE_MASK) != VERTEX_FORMAT_TEXTURE_NONE) {
            setClobberMask(getClobberMask() | MASK_SET_TEXTURE_ARRAY);
            setTextureArray(GLArray.DUMMY_ARRAY);
        }

        // Registration lets contextLost drop the buffer handles when the GL context goes away.
        Director.addContextLostListener(this);
        // Ties the lifetime of both VBO handle arrays to this group, so the handles can be
        // released once the group is gone. The same array objects are mutated later, never
        // replaced.
        new DoubleBufferedVBODestructionReference(this, indexVBOs, vertexVBOs);
    }

    /**
     * Creates an AtlasObjectGroup with the given texture atlas and vertex
     * format. This is just a convenience that gets the texture atlas and then
     * invokes <code>{@link #AtlasObjectGroup(TextureAtlas, int)}</code>
     * 
     * @param atlasName
     *            The name of the TextureAtlas to be used by the
     *            AtlasObjectGroup.
     * @param vertexFormat
     *            An integer describing the vertex format.
     * @see #AtlasObjectGroup(TextureAtlas, int)
     */
    public AtlasObjectGroup(String atlasName, int vertexFormat) {
        this(TextureAtlas.getAtlasNamed(atlasName), vertexFormat);
    }

    /**
     * Computes the interleaved vertex stride and each attribute's byte offset in the order
     * position, normal, color, texture. GL types are GL_FLOAT, GL_SHORT, GL_BYTE
     * and GL_UNSIGNED_BYTE. For example, float position, float normal and short
     * texture give offsets 0, 12 and 24 (color has no bytes), with a stride of 28.
     */
    private void computeVertexSize() {
        vertexSize = 0;
        switch (vertexFormat & VERTEX_FORMAT_POSITION_MASK) {
        case VERTEX_FORMAT_POSITION_FLOAT:
            vertexSize += 3 * 4;
            glPositionType = GLES20.GL_FLOAT;
            break;
        case VERTEX_FORMAT_POSITION_SHORT:
            // Short positions are padded to four components (8 bytes) to keep each vertex 4-byte
            // aligned.
            vertexSize += 4 * 2;
            glPositionType = GLES20.GL_SHORT;
            break;
        case VERTEX_FORMAT_POSITION_BYTE:
            vertexSize += 4;
            glPositionType = GLES20.GL_BYTE;
            break;
        default:
            throw new IllegalArgumentException("Invalid vertex format: no or invalid position type specified.");
        }

        normalOffset = vertexSize;
        switch (vertexFormat & VERTEX_FORMAT_NORMAL_MASK) {
        case VERTEX_FORMAT_NORMAL_NONE:
            glNormalType = 0;
            break;
        case VERTEX_FORMAT_NORMAL_FLOAT:
            vertexSize += 3 * 4;
            glNormalType = GLES20.GL_FLOAT;
            break;
        case VERTEX_FORMAT_NORMAL_SHORT:
            vertexSize += 4 * 2;
            glNormalType = GLES20.GL_SHORT;
            break;
        case VERTEX_FORMAT_NORMAL_BYTE:
            vertexSize += 4;
            glNormalType = GLES20.GL_BYTE;
            break;
        default:
            throw new IllegalArgumentException("Invalid vertex format: invalid normal type specified.");
        }
        colorOffset = vertexSize;
        switch (vertexFormat & VERTEX_FORMAT_COLOR_MASK) {
        case VERTEX_FORMAT_COLOR_NONE:
            glColorType = 0;
            break;
        case VERTEX_FORMAT_COLOR_FLOAT:
            vertexSize += 4 * 4;
            glColorType = GLES20.GL_FLOAT;
            break;
        case VERTEX_FORMAT_COLOR_BYTE:
            vertexSize += 4;
            glColorType = GLES20.GL_UNSIGNED_BYTE;
            break;
        default:
            throw new IllegalArgumentException("Invalid vertex format: invalid color type specified.");
        }
        textureOffset = vertexSize;
        switch (vertexFormat & VERTEX_FORMAT_TEXTURE_MASK) {
        case VERTEX_FORMAT_TEXTURE_NONE:
            glTextureType = 0;
            break;
        case VERTEX_FORMAT_TEXTURE_FLOAT:
            vertexSize += 2 * 4;
            glTextureType = GLES20.GL_FLOAT;
            break;
        case VERTEX_FORMAT_TEXTURE_SHORT:
            vertexSize += 2 * 2;
            glTextureType = GLES20.GL_SHORT;
            break;
        case VERTEX_FORMAT_TEXTURE_BYTE:
            vertexSize += 4;
            glTextureType = GLES20.GL_BYTE;
            break;
        default:
            throw new IllegalArgumentException("Invalid vertex format: invalid color type specified.");
        }

        // Every size added above is a multiple of 4, so the stride divides exactly into ints.
        // intBuffer positions are counted in these units.
        vertexIntSize = vertexSize / 4;
    }

    /** Represents a buffering mode supported by AtlasObjectGroup. */
    public static enum BufferMode {
        /**
         * In double-buffered mode, two copies of the underlying buffers are
         * used, alternating between frames.
         */
        DOUBLE_BUFFERED,

        /**
         * In single-buffered mode, only one copy of the underlying buffers is
         * used.
         */
        SINGLE_BUFFERED,

        /**
         * In unbuffered mode, no VBOs will be used at all and the underlying
         * vertex arrays will be sent to OpenGL at every frame.
         */
        UNBUFFERED;
    }

    /**
     * Returns the current {@link BufferMode} of this AtlasObjectGroup.
     * <code>DOUBLE_BUFFERED</code> by default.
     * 
     * @return The {@link BufferMode} value that is being used.
     * @see BufferMode
     */
    public BufferMode getBufferMode() {
        return bufferMode;
    }

    /**
     * Sets the buffering mode for this AtlasObjectGroup. The BufferMode
     * specifies how underlying vertex data will be buffered. See BufferMode for
     * more information.
     * <p>
     * Changing the mode causes the VBOs to be recreated at the next render.
     * 
     * @param bufferMode
     *            The one of the BufferMode values that you wish to use.
     * @see BufferMode
     */
    public void setBufferMode(BufferMode bufferMode) {
        // Any mode change drops the cached pointers, because they refer to either VBO ids or the
        // client buffer depending on the mode.
        if (this.bufferMode != bufferMode) {
            resetRenderArrays();
            if (bufferMode == BufferMode.UNBUFFERED) {
                // Unbuffered drawing binds no vertex buffer, so this node no longer claims that
                // state and instead reacts to it.
                setClobberMask(getClobberMask() & ~MASK_SET_ELEMENT_ARRAY_BUFFER);
                setActiveChanges(getActiveChanges() | MASK_SET_ELEMENT_ARRAY_BUFFER);
            } else {
                setClobberMask(getClobberMask() | MASK_SET_ELEMENT_ARRAY_BUFFER);
                setActiveChanges(getActiveChanges() & ~MASK_SET_ELEMENT_ARRAY_BUFFER);
            }
            recreateVertexBufferObjects = true;
            this.bufferMode = bufferMode;
        }
    }

    /**
     * @see com.welronix.ui.Director.ContextLostListener#contextLost()
     */
    @Override
    public void contextLost() {
        // Handles from a lost context are already invalid, so they are zeroed without being
        // deleted. The next render regenerates them.
        indexVBOs[0] = indexVBOs[1] = vertexVBOs[0] = vertexVBOs[1] = 0;
        recreateVertexBufferObjects = true;
        resetRenderArrays();
    }

    private void recreateVertexBufferObjects() {
        int[] handles = new int[] { indexVBOs[0], indexVBOs[1], vertexVBOs[0], vertexVBOs[1] };
        // All four handles are generated together, so a nonzero first handle means there are
        // handles to delete.
        if (handles[0] != 0) {
            GLBridge.gl.glDeleteBuffers(4, handles, 0);
            indexVBOs[0] = indexVBOs[1] = vertexVBOs[0] = vertexVBOs[1] = 0;
        }

        // Slot 0 becomes active again because both new buffers are empty.
        activeBuffer = 0;
        int number = 0;
        switch (bufferMode) {
        case DOUBLE_BUFFERED:
            number = 2;
            break;
        case SINGLE_BUFFERED:
            number = 1;
            break;
        default:
            break;
        }

        // Unbuffered mode generates no handles and leaves them all 0.
        if (number > 0) {
            GLBridge.gl.glGenBuffers(number, indexVBOs, 0);
            GLBridge.gl.glGenBuffers(number, vertexVBOs, 0);
        }

        // The buffer data is uploaded in doRender, no need to do it here
    }

    /**
     * Overridden to update and render all of the AtlasObjects. If an
     * AtlasObject is removed from or added to this AtlasObjectGroup, or its
     * size changes, then the entire buffer will be updated. Otherwise only
     * those AtlasObjects that have changed will have their data buffered.
     * 
     * @see com.welronix.ui.Object3D#doRender()
     */
    @Override
    public void doRender() {
        boolean buffersAreNew = false;
        boolean updateIndices = false;
        // New buffers hold nothing yet, so indices and vertices must both be uploaded in full with
        // glBufferData below.
        if (recreateVertexBufferObjects) {
            recreateVertexBufferObjects = false;
            recreateVertexBufferObjects();
            buffersAreNew = true;
            updateIndices = true;
        }
        // The update ranges are reset each frame and widened by AtlasObject.update as objects
        // write their data. A start greater than the end means nothing changed.
        updateIndexStart = Integer.MAX_VALUE;
        updateIndexEnd = 0;
        updateVertexStart = Integer.MAX_VALUE;
        updateVertexEnd = 0;

        /*
         * If everything needs to be updated, lay out and fill the index and
         * vertex buffers here.
         */
        if (forceUpdateAll) {
            indexCount = 0;
            IterableList<AtlasObject> objects = getAtlasObjects();
            int count = 0;
            // An empty group draws nothing and leaves forceUpdateAll set, so the layout is rebuilt
            // once objects are present.
            if (objects == null || ((count = objects.size()) == 0)) {
                return;
            }

            int vertexCount = 0;
            for (int i = 0; i < count; i++) {
                AtlasObject object = objects.get(i);
                // Objects are laid out contiguously in child order, so list order is draw order.
                // Their indices are marked dirty so update rewrites them with the new base
                // offsets.
                object.indexStart = indexCount;
                object.vertexStart = vertexCount;
                object.markIndicesDirty();
                indexCount += object.getIndexCount();
                vertexCount += object.getVertexCount();
            }

            /*
             * Every AtlasObject has had its index and vertex start offset set,
             * so we can now loop through and update the index and vertex
             * buffers.
             */
            if (indexBuffer == null || indexBuffer.capacity() < indexCount) {
                // Buffers are only ever grown. A smaller layout reuses the larger buffer, and the
                // GL upload sends its whole capacity, including stale space past the last object.
                indexBuffer = ByteBuffer.allocateDirect(2 * indexCount).order(ByteOrder.nativeOrder()).asShortBuffer();
            } else {
                ((Buffer) indexBuffer).rewind();
            }

            int bufferSize = vertexSize * vertexCount;
            if (buffer == null || buffer.capacity() < bufferSize) {
                buffer = ByteBuffer.allocateDirect(bufferSize).order(ByteOrder.nativeOrder());
                intBuffer = buffer.asIntBuffer();
                resetRenderArrays();
            } else {
                ((Buffer) intBuffer).rewind();
            }
            for (int i = 0; i < count; i++) {
                AtlasObject object = objects.get(i);
                ((Buffer) intBuffer).position(object.vertexStart * vertexIntSize);
                ((Buffer) indexBuffer).position(object.indexStart);
                object.update();
            }
            ((Buffer) indexBuffer).rewind();

            forceUpdateAll = false;
            buffersAreNew = true;
            updateIndices = true;
        } else {
            /*
             * Only a subset has changed, so only update those AtlasObjects now.
             */
            int count = dirtyObjects.size();
            for (int i = 0; i < count; i++) {
                AtlasObject object = dirtyObjects.get(i);
                ((Buffer) intBuffer).position(object.vertexStart * vertexIntSize);
                object.update();
            }
            ((Buffer) indexBuffer).rewind();
        }

        if (bufferMode != BufferMode.UNBUFFERED) {
            GLBridge.gl.glBindBuffer(GLBridge.GL_ELEMENT_ARRAY_BUFFER, indexVBOs[activeBuffer]);
            GLBridge.gl.glBindBuffer(GLBridge.GL_ARRAY_BUFFER, vertexVBOs[activeBuffer]);
            if (updateIndices) {
                if (bufferMode == BufferMode.SINGLE_BUFFERED) {
                    GLBridge.gl.glBufferData(GLBridge.GL_ELEMENT_ARRAY_BUFFER, indexBuffer.capacity() * 2, indexBuffer, GLES20.GL_STATIC_DRAW);
                } else {
                    // A full upload also fills the idle slot, so both copies start identical and
                    // later partial updates only need to catch up on changes.
                    int oldBuffer = (activeBuffer + 1) & 0x01;
                    GLBridge.gl.glBufferData(GLBridge.GL_ELEMENT_ARRAY_BUFFER, indexBuffer.capacity() * 2, indexBuffer, GLBridge.GL_STREAM_DRAW);
                    GLBridge.gl.glBindBuffer(GLBridge.GL_ELEMENT_ARRAY_BUFFER, indexVBOs[oldBuffer]);
                    GLBridge.gl.glBufferData(GLBridge.GL_ELEMENT_ARRAY_BUFFER, indexBuffer.capacity() * 2, indexBuffer, GLBridge.GL_STREAM_DRAW);
                    GLBridge.gl.glBindBuffer(GLBridge.GL_ELEMENT_ARRAY_BUFFER, indexVBOs[activeBuffer]);
                    lastUpdateIndexEnd = 0;
                    lastUpdateIndexStart = Integer.MAX_VALUE;
                }
            } else {
                int tempStart;
                int tempEnd;

                if (bufferMode == BufferMode.DOUBLE_BUFFERED) {
                    // In double-buffered mode this slot last changed two frames ago. It must
                    // receive both this frame's range and the previous frame's, so the two ranges
                    // are merged. For example, a range of 10–20 now and 4–8 before uploads 4–20.
                    tempStart = Math.min(updateIndexStart, lastUpdateIndexStart);
                    tempEnd = Math.max(updateIndexEnd, lastUpdateIndexEnd);
                    lastUpdateIndexStart = updateIndexStart;
                    lastUpdateIndexEnd = updateIndexEnd;
                } else {
                    tempStart = updateIndexStart;
                    tempEnd = updateIndexEnd;
                }
                if (tempStart <= tempEnd) {
                    // Index ranges count shorts, so offsets and lengths are doubled into bytes.
                    GLBridge.gl.glBufferSubData(GLBridge.GL_ELEMENT_ARRAY_BUFFER, tempStart * 2, (tempEnd - tempStart) * 2, indexBuffer, tempStart * 2);
                }
            }

            // Vertex data is uploaded in full when the buffers were just created or the layout was
            // rebuilt.
            if (buffersAreNew) {
                if (bufferMode == BufferMode.SINGLE_BUFFERED) {
                    GLBridge.gl.glBufferData(GLBridge.GL_ARRAY_BUFFER, buffer.capacity(), buffer, GLES20.GL_STATIC_DRAW);
                } else {
                    int oldBuffer = (activeBuffer + 1) & 0x01;
                    GLBridge.gl.glBufferData(GLBridge.GL_ARRAY_BUFFER, buffer.capacity(), buffer, GLBridge.GL_STREAM_DRAW);
                    GLBridge.gl.glBindBuffer(GLBridge.GL_ARRAY_BUFFER, vertexVBOs[oldBuffer]);
                    GLBridge.gl.glBufferData(GLBridge.GL_ARRAY_BUFFER, buffer.capacity(), buffer, GLBridge.GL_STREAM_DRAW);
                    GLBridge.gl.glBindBuffer(GLBridge.GL_ARRAY_BUFFER, vertexVBOs[activeBuffer]);
                    lastUpdateVertexEnd = 0;
                    lastUpdateVertexStart = Integer.MAX_VALUE;
                }
            } else {
                int tempStart;
                int tempEnd;
                if (bufferMode == BufferMode.DOUBLE_BUFFERED) {
                    tempStart = Math.min(updateVertexStart, lastUpdateVertexStart);
                    tempEnd = Math.max(updateVertexEnd, lastUpdateVertexEnd);
                    lastUpdateVertexStart = updateVertexStart;
                    lastUpdateVertexEnd = updateVertexEnd;
                } else {
                    tempStart = updateVertexStart;
                    tempEnd = updateVertexEnd;
                }
                if (tempStart <= tempEnd) {
                    // Vertex ranges are already in bytes, so no scaling is applied.
                    GLBridge.gl.glBufferSubData(GLBridge.GL_ARRAY_BUFFER, tempStart, tempEnd - tempStart, buffer, tempStart);
                }
            }

            if (bufferMode == BufferMode.DOUBLE_BUFFERED) {
                // The slot just written becomes the idle one. getRenderArray draws from it by
                // flipping activeBuffer back.
                activeBuffer = (activeBuffer + 1) & 0x01;
            }
        }
        // Dirty objects are cleared even on unbuffered frames, because their data was already
        // written to the client buffer.
        dirtyObjects.clear();

        if (glNormalType != 0) {
            GLBridge.gl.glNormalPointer(getRenderArray(0, 3, glNormalType, normalOffset));
        }
        if (glColorType != 0) {
            GLBridge.gl.glColorPointer(getRenderArray(1, 4, glColorType, colorOffset));
        }
        if (glTextureType != 0) {
            GLBridge.gl.glTexCoordPointer(getRenderArray(2, 2, glTextureType, textureOffset));
        }
        // Position is always present, so its pointer is set unconditionally and at offset 0.
        GLBridge.gl.glVertexPointer(getRenderArray(3, 3, glPositionType, 0));
        GLBridge.gl.prepareToDraw();
        if (bufferMode != BufferMode.UNBUFFERED) {
            // Triangles with unsigned short indices, read from the bound element buffer at offset
            // 0. indexCount therefore cannot exceed what 16-bit indices address.
            GLBridge.gl.glDrawElements(GLES20.GL_TRIANGLES, indexCount, GLES20.GL_UNSIGNED_SHORT, 0);
            // Tells the shared VBO tracking that both bindings were changed.
            VertexBufferObject.clobberBuffers(true, true);
        } else {
            GLBridge.gl.glDrawElements(GLES20.GL_TRIANGLES, indexCount, GLES20.GL_UNSIGNED_SHORT, ((Buffer) indexBuffer).rewind());
        }
    }

    private void resetRenderArrays() {
        for (int i = 0; i < renderArrays.length; i++) {
            renderArrays[i] = null;
        }
    }

    private GLArray getRenderArray(int arrayIndex, int size, int type, int offset) {
        int bufferIndex = 0;
        if (bufferMode == BufferMode.DOUBLE_BUFFERED) {
            // Picks the slot just uploaded. doRender has already advanced activeBuffer by this
            // point.
            bufferIndex = (activeBuffer + 1) & 0x01;
        }
        int index = bufferIndex * NUMBER_OF_GL_ARRAYS + arrayIndex;
        GLArray array = renderArrays[index];
        if (array == null) {
            if (bufferMode == BufferMode.UNBUFFERED) {
                // Unbuffered arrays point into the client buffer, which must be rewound so the
                // pointer starts at vertex 0.
                array = renderArrays[index] = new GLArray(size, type, vertexSize, offset, buffer);
            } else {
                int id = vertexVBOs[bufferIndex];
                array = renderArrays[index] = new GLArray(size, type, vertexSize, offset, id);
            }
        }
        if (bufferMode == BufferMode.UNBUFFERED) {
            ((Buffer) buffer).rewind();
        }
        return array;
    }

    void markDirty(AtlasObject object) {
        // While a full relayout is pending, every object is rewritten anyway, so dirty objects are
        // not queued individually.
        if (!forceUpdateAll) {
            dirtyObjects.add(object);
        }
    }

    /**
     * Any change in an object's vertex or index count shifts the offsets of later objects, so a
     * full relayout is required.
     */
    void markSizeChanged(AtlasObject object) {
        forceUpdateAll = true;
    }

    /**
     * Inserts an AtlasObject at the specified index. This will cause the
     * internal buffers to be refilled the next time this AtlasObjectGroup is
     * rendered.
     * 
     * @param object
     *            The AtlasObject to be inserted.
     * @param index
     *            The index at which the object will be inserted.
     * @return true after the object has been successfully inserted, false
     *         otherwise.
     */
    public boolean insertAtlasObject(AtlasObject object, int index) {
        boolean r = true;
        boolean original = getHasContent();
        if (!insertNode(object, index)) {
            r = false;
        } else {
            boolean hasContent = getHasContent();
            if (original != hasContent) {
                setHasContent(hasContent);
            }
            // The group is set on the object only after a successful insert. A full relayout
            // follows because offsets shift.
            object.group = this;
            forceUpdateAll = true;
        }
        return r;
    }

    /**
     * Adds an AtlasObject to the end of the list. This will cause the internal
     * buffers to be refilled the next time this AtlasObjectGroup is rendered.
     * 
     * @param object
     *            The AtlasObject to be added.
     * @return true after the object has been successfully added, false
     *         otherwise.
     */
    public boolean addAtlasObject(AtlasObject object) {
        return insertAtlasObject(object, getNumberOfChildren());
    }

    /**
     * Removes one object and schedules a full relayout. The hasContent state is reported only when
     * it flips.
     */
    public boolean removeAtlasObject(AtlasObject object) {
        boolean r = true;
        boolean original = getHasContent();

        if (removeNode(object)) {
            boolean hasContent = getHasContent();
            if (original != hasContent) {
                setHasContent(hasContent);
            }
            forceUpdateAll = true;
        } else {
            r = false;
        }

        return r;
    }

    public void removeAtlasObjects(Collection<? extends AtlasObject> objects) {
        boolean original = getHasContent();
        forceUpdateAll = true;

        removeNodes(objects);

        boolean hasContent = getHasContent();
        if (original != hasContent) {
            setHasContent(hasContent);
        }
    }

    public int indexOfAtlasObject(AtlasObject object) {
        return indexOfNode(object);
    }

    public IterableList<AtlasObject> getAtlasObjects() {
        return getChildren();
    }

    @Override
    public IterableList<Object3D> getObject3Ds() {
        // The children are AtlasObjects drawn through the shared buffers, so no separate Object3D
        // list is given.
        return null;
    }

    @Override
    protected void propagateAncestorColor(float r, float g, float b, float a) {
        // Without a color attribute, there is no per-vertex color to carry an ancestor color.
        if (glColorType == 0) {
            return;
        }
        IterableList<AtlasObject> objects = getAtlasObjects();
        for (int i = 0, count = objects.size(); i < count; i++) {
            objects.get(i).setAncestorColor(r, g, b, a);
        }
    }

    @Override
    protected boolean getHasContent() {
        return getAtlasObjects().size() > 0;
    }

    @Override
    protected Class<? extends Node> getChildClass() {
        return AtlasObject.class;
    }

    /**
     * Moves the AtlasObject to the end of the list, which will cause it to be
     * rendered last and thus end up on top of the other AtlasObjects.
     * 
     * @param object
     *            the AtlasObject to move to the front of the list.
     * @return true if the object was moved, false otherwise.
     */
    public boolean bringAtlasObjectToFront(AtlasObject object) {
        boolean r = true;
        if (bringNodeToFront(object)) {
            forceUpdateAll = true;
        } else {
            r = false;
        }
        return r;
    }

    /**
     * Moves the AtlasObject to the beginning of the list, which will cause it
     * to be rendered first and thus end up below the other AtlasObjects.
     * 
     * @param object
     *            the AtlasObject to move to the back of the list.
     * @return true if the object was moved, false otherwise.
     */
    public boolean sendAtlasObjectToBack(AtlasObject object) {
        boolean r = true;
        if (sendNodeToBack(object)) {
            forceUpdateAll = true;
        } else {
            r = false;
        }
        return r;
    }

    /**
     * Marks the relayout before removing, so it is scheduled even if the removal throws partway.
     */
    public void removeAtlasObjectAt(int index) {
        forceUpdateAll = true;
        boolean original = getHasContent();
        removeNodeAt(index);
        boolean hasContent = getHasContent();
        if (original != hasContent) {
            setHasContent(hasContent);
        }
    }

    public void removeAllAtlasObjects() {
        boolean original = getHasContent();
        forceUpdateAll = true;
        removeAllNodes();
        boolean hasContent = getHasContent();
        if (original != hasContent) {
            setHasContent(hasContent);
        }
    }

    /**
     * Returns the TextureAtlas used by this AtlasObjectGroup.
     * 
     * @return The TextureAtlas, or null if none is set.
     */
    public TextureAtlas getAtlas() {
        return atlas;
    }

    /**
     * Sets the TextureAtlas to be used by this AtlasObjectGroup and updates the
     * texture and texture scale accordingly.
     * 
     * @param atlas
     *            The TextureAtlas to use, or null for none.
     */
    public void setAtlas(TextureAtlas atlas) {
        if (this.atlas == atlas) {
            return;
        }
        this.atlas = atlas;
        if (this.atlas == null) {
            setTexture(null);
            textureScaleFactor = 0;
        } else {
            Texture2D tex = this.atlas.getTexture();
            setTexture(tex);
            // Non-float texture coordinates are stored as integers scaled by twice the larger
            // texture side and scaled back here. For example, a 512×256 atlas gives a factor of
            // 1024 and a texture scale of 1/1024.
            if ((vertexFormat & VERTEX_FORMAT_TEXTURE_MASK) != VERTEX_FORMAT_TEXTURE_FLOAT) {
                textureScaleFactor = 2 * Math.max(tex.getWidth(), tex.getHeight());
                setTextureScale(1f / textureScaleFactor);
            } else {
                textureScaleFactor = 1;
                setTextureScale(1f);
            }
        }
    }

    /**
     * This value should be used to divide by the texture coordinates of an
     * AtlasObject with texture coordinates that are shorts or bytes (as opposed
     * to floats).
     * 
     * @return The scale to apply to the texture coordinates.
     */
    public float getTextureScaleFactor() {
        return textureScaleFactor;
    }
}
