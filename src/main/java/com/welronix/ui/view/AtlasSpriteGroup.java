package com.welronix.ui.view;

import com.welronix.system.saving.StateSaverException;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;
import com.welronix.ui.Node;
import com.welronix.ui.TextureAtlas;
import com.welronix.ui.View;
import com.welronix.ui.gl.GLArray;
import com.welronix.ui.gl.VertexBufferObject;
import com.welronix.util.IterableList;
import com.welronix.util.NativeObjectDestroyer;
import com.welronix.util.NativeObjectDestructionReference;

import java.util.List;

public class AtlasSpriteGroup extends View
{
    private long group;

    TextureAtlas atlas;

    private static final NativeObjectDestroyer DESTROYER_OF_SPRITE_GROUPS = new NativeObjectDestroyer()
    {
        @Override
        public void destroy(long nativeObject)
        {
            destroyNativeObject(nativeObject);
        }
    };

    /**
     * Shared by all constructors. A null atlas is allowed and leaves the texture unset.
     */
    private void doAtlasSpriteGroupSetup(TextureAtlas theAtlas)
    {
        atlas = theAtlas;
        if (atlas != null)
        {
            setTexture(atlas.getTexture());
        }

        interactionEnabled = false;

        // The native group is allocated once per instance and freed through the destruction
        // reference when this object is collected; every native call passes this handle.
        group = allocateAndInitializeNativeObject();
        new NativeObjectDestructionReference(this, group, DESTROYER_OF_SPRITE_GROUPS);
        // The native side manages the texture, vertex and texture coordinate state itself
        setActiveChanges(getActiveChanges() & ~(MASK_SET_ELEMENT_ARRAY_BUFFER | MASK_SET_VERTEX_ARRAY | MASK_SET_COLOR_ARRAY | MASK_SET_TEXTURE_ARRAY));
        setClobberMask(MASK_SET_ELEMENT_ARRAY_BUFFER | MASK_SET_VERTEX_ARRAY | MASK_SET_TEXTURE_ARRAY);

        setTextureScale(ATLAS_SPRITE_TEXTURE_SCALE_INVERSE);
        setTextureArray(GLArray.DUMMY_ARRAY);
    }

    public AtlasSpriteGroup()
    {
        this((TextureAtlas) null);
    }

    /**
     * Initialize the atlas sprite group with the named atlas.
     * @param name The name of the atlas to use.
     * @see com.welronix.ui.TextureAtlas#getAtlasNamed
     */
    public AtlasSpriteGroup(String name)
    {
        this(TextureAtlas.getAtlasNamed(name));
    }

    /**
     * Initialize the atlas sprite group with the given atlas.
     * 
     * @param theAtlas
     *            The atlas to use when rendering the sprites in the group.
     */
    public AtlasSpriteGroup(TextureAtlas theAtlas)
    {
        doAtlasSpriteGroupSetup(theAtlas);
    }

    protected AtlasSpriteGroup(PLStateLoader loader)
    {
        super(loader);

        String atlasName = loader.getString("atlasName");
        // A saved group with no atlas name restores with a null atlas.
        TextureAtlas atlas = (atlasName != null) ? TextureAtlas.getAtlasNamed(atlasName) : null;
        doAtlasSpriteGroupSetup(atlas);
        
        // Applied after setup, since both setters rely on the native group created there and
        // adjust the masks set there.
        setBufferMode(loader.getInt("bufferMode"));
        setVertexFormat(loader.getInt("vertexFormat"));
    }

    @Override
    protected Class<? extends Node> getChildClass()
    {
        return AtlasSprite.class;
    }
    
    @Override
    protected void loadChildren(List<Node> children)
    {
        // Every child is cast to AtlasSprite, matching getChildClass; any other node type fails
        // with ClassCastException.
        for (Node node : children)
        {
            addSprite((AtlasSprite) node);
        }
    }
    
    public void saveState(PLStateSaver saver) throws StateSaverException
    {
        super.saveState(saver);
        
        // An atlas without a name is not saved, so it reloads as a null atlas.
        if ((atlas != null) && (atlas.getAtlasName() != null))
        {
            saver.putString("atlasName", atlas.getAtlasName());
        }
        saver.putInt("vertexFormat", getVertexFormat());
        saver.putInt("bufferMode", getBufferMode());
    }

    public TextureAtlas getAtlas()
    {
        return atlas;
    }

    public void setAtlas(TextureAtlas newAtlas)
    {
        if (atlas != newAtlas)
        {
            atlas = newAtlas;
            // Throws NullPointerException for a null atlas unless the current atlas is already
            // null.
            setTexture(atlas.getTexture());
        }
    }

    /**
     * Get the vertex format for the sprite group.
     * 
     * @return The format will be the combination of VERTEX_FORMAT_COLOR_* (one
     *         of the color constants) and VERTEX_FORMAT_POSITION_* (one of the
     *         position constants).
     */
    public int getVertexFormat()
    {
        return getVertexFormat(group);
    }

    /**
     * Set the vertex format for the sprite group.
     * @b Warning: Only do this if you know exactly what you're doing so you
     * don't screw up the rendering.
     * 
     * @param vertexFormat
     *            The vertex format for the sprite group. The format will be the
     *            combination of VERTEX_FORMAT_COLOR_* (one of the color
     *            constants) and VERTEX_FORMAT_POSITION_* (one of the position
     *            constants).
     */
    public void setVertexFormat(int vertexFormat)
    {
        if ((vertexFormat & VERTEX_FORMAT_COLOR_MASK) != VERTEX_FORMAT_COLOR_NONE)
        {
            // With per-vertex color the native side writes the color array itself, so the color array bit is
            // marked clobbered and a placeholder array is set.
            setClobberMask(getClobberMask() | MASK_SET_COLOR_ARRAY);
            setColorArray(GLArray.DUMMY_ARRAY);
        }
        else
        {
            // It changes with the color, so we have to do this
            setClobberMask(getClobberMask() & ~MASK_SET_COLOR_ARRAY);
            setColorArray(null);
        }

        // Short texture coordinates are fixed point scaled by 2^14, so the texture scale is
        // 1/16384; float coordinates use a scale of 1.
        if ((vertexFormat & VERTEX_FORMAT_TEXTURE_MASK) == VERTEX_FORMAT_TEXTURE_SHORT)
        {
            setTextureScale(ATLAS_SPRITE_TEXTURE_SCALE_INVERSE);
        }
        else
        {
            setTextureScale(1.0f);
        }

        setVertexFormat(group, vertexFormat);
    }

    private native int getVertexFormat(long group);

    private native void setVertexFormat(long group, int vertexFormat);

    private native void propagateAncestorColor(long group, float red, float green, float blue, float alpha);

    public native boolean doRender(long group);

    /**
     * Get the buffering mode of the sprite group.
     * 
     * @return One of BUFFER_MODE_UNBUFFERED, BUFFER_MODE_SINGLE_BUFFERED, or
     *         BUFFER_MODE_DOUBLE_BUFFERED.
     */
    public int getBufferMode()
    {
        return getBufferMode(group);
    }

    /**
     * Sets the buffering mode for the sprite group.
     * 
     * @param bufferMode
     *            Either BUFFER_MODE_UNBUFFERED, BUFFER_MODE_SINGLE_BUFFERED, or
     *            BUFFER_MODE_DOUBLE_BUFFERED.
     */
    public void setBufferMode(int bufferMode)
    {
        if (bufferMode == BUFFER_MODE_UNBUFFERED)
        {
            setClobberMask(getClobberMask() & ~MASK_SET_ELEMENT_ARRAY_BUFFER);
            setActiveChanges(getActiveChanges() | MASK_SET_ELEMENT_ARRAY_BUFFER);
        }
        else
        {
            // vertex arrays are not contained by VBOs, so we have to rebind
            // them
            setClobberMask(getClobberMask() | MASK_SET_ELEMENT_ARRAY_BUFFER);
            setActiveChanges(getActiveChanges() & ~MASK_SET_ELEMENT_ARRAY_BUFFER);
        }
        setBufferMode(group, bufferMode);
    }

    private native int getBufferMode(long group);

    private native void setBufferMode(long group, int bufferMode);

    private native long allocateAndInitializeNativeObject();

    private static native void destroyNativeObject(long group);

    private native void insertSprite(long group, long sprite, int index);

    private native void removeSprite(long group, long sprite);

    private native void removeSprite(long group, long sprite, int index);

    private native void bringSpriteToFront(long group, long sprite);

    private native void sendSpriteToBack(long group, long sprite);

    public native void removeAllSprites(long group);

    /**
     * Add an AtlasSprite to this AtlasSpriteGroup.
     * 
     * @param sprite
     *            The sprite that is to be added to the group.
     * @return True on success, false on failure.
     * @see #setAtlas(TextureAtlas) setAtlas
     */
    public boolean addSprite(AtlasSprite sprite)
    {
        // Appends at the end; the index equals the current child count.
        return insertSprite(sprite, getNumberOfChildren());
    }

    /**
     * Insert a sprite at a given index in the group. The semantics of the index
     * is that if the parent and the desired new parent are the same, then it
     * has the same semantics as iterator.add, and if it is different parents,
     * then it is more like List.add, although the value can always be equal to
     * the size of the parent's child list.
     * 
     * @param sprite
     *            The sprite to add to the group.
     * @param index
     *            The index after which to add the node.
     * @return true on success, false on failure.
     */
    public boolean insertSprite(AtlasSprite sprite, int index)
    {
        boolean result = false;
        boolean alreadyInGroup = false;
        // Read before insertNode, which changes the parent.
        if (sprite.getParentNode() == this)
            alreadyInGroup = true;

        // Content state is compared before and after so setHasContent is only called on an actual
        // change, here from empty to non-empty.
        boolean hasContent = getHasContent();
        if (insertNode(sprite, index))
        {
            boolean newHasContent = getHasContent();
            if (hasContent != newHasContent)
                setHasContent(newHasContent);

            // The insertNode protects so that if you are moving within the
            // list, it doesn't get removed
            if (alreadyInGroup)
            {
                removeSprite(group, sprite.sprite);
            }
            insertSprite(group, sprite.sprite, index);
            // A sprite whose image was set before it had a group finishes that step here, once its
            // native sprite is in the group.
            if (sprite.setImageDeferred)
            {
                sprite.finishSetImage();
            }
            result = true;
        }

        return result;
    }

    /**
     * Remove an AtlasSprite from the group.
     * 
     * @param sprite
     *            The AtlasSprite to remove.
     * @return true on success, false if the AtlasSprite wasn't found in the
     *         list.
     */
    public boolean removeSprite(AtlasSprite sprite)
    {
        int index = indexOfNode(sprite);
        boolean result = false;
        if (index != -1)
        {
            boolean hasContent = getHasContent();
            // The Java child list and the native list are kept in the same order, so the same
            // index is used for both removals.
            removeNodeAt(index);
            removeSprite(group, sprite.sprite, index);
            boolean newHasContent = getHasContent();
            if (hasContent != newHasContent)
                setHasContent(newHasContent);
            result = true;
        }

        return result;
    }

    /**
     * Remove the sprite at the given index.
     * 
     * @param index
     *            The index of the AtlasSprite to remove.
     * @return true on success, false if the AtlasSprite wasn't found in the
     *         list.
     */
    public boolean removeSpriteAtIndex(int index)
    {
        boolean hasContent = getHasContent();
        // Fetched before removal because the node is no longer reachable by index afterwards; the
        // native removal needs its handle.
        AtlasSprite sprite = (AtlasSprite) getNodeAtIndex(index);
        boolean result = false;
        if (removeNodeAt(index))
        {
            removeSprite(group, sprite.sprite, index);
            boolean newHasContent = getHasContent();
            if (hasContent != newHasContent)
                setHasContent(newHasContent);
            result = true;
        }

        return result;
    }

    /**
     * Throws always.
     * 
     * @see #addSprite(AtlasSprite)
     */
    @Override
    public boolean addSubview(View s)
    {
        throw new UnsupportedOperationException("Subviews cannot be added to atlas sprite groups.");
    }

    /**
     * Throws always.
     * 
     * @see #insertSprite(AtlasSprite, int)
     */
    @Override
    public boolean insertSubview(View s, int i)
    {
        throw new UnsupportedOperationException("Subviews cannot be added to atlas sprite groups.");
    }

    /**
     * Bring the given AtlasSprite to the front of the list (so it will be
     * rendered last).
     * 
     * @param node
     *            The AtlasSprite to move.
     * @return true on success, false if the AtlasSprite wasn't found.
     */
    public boolean bringSpriteToFront(AtlasSprite node)
    {
        boolean result = false;
        if (bringNodeToFront(node))
        {
            bringSpriteToFront(group, node.sprite);
            result = true;
        }
        return result;
    }

    /**
     * Send the given AtlasSprite to the back of the list (so it will be
     * rendered first).
     * 
     * @param node
     *            The AtlasSprite to move.
     * @return true on success, false if the AtlasSprite wasn't found.
     */
    public boolean sendSpriteToBack(AtlasSprite node)
    {
        boolean result = false;
        if (sendNodeToBack(node))
        {
            sendSpriteToBack(group, node.sprite);
            result = true;
        }
        return result;
    }

    public void removeAllSprites()
    {
        boolean hasContent = getHasContent();
        // The native list and the child list are both emptied, keeping them in step; afterwards
        // getHasContent is always false.
        removeAllSprites(group);
        removeAllNodes();

        boolean newHasContent = getHasContent();
        if (hasContent != newHasContent)
            setHasContent(newHasContent);
    }

    /**
     * Does nothing.
     */
    @Override
    public boolean removeSubviewAtIndex(int index)
    {
        // Returns false for any index; use removeSpriteAtIndex instead.
        return false;
    }

    /**
     * Always returns an empty list.
     */
    @Override
    public IterableList<View> getSubviews()
    {
        // Sprites are children but not subviews, so view traversal sees none.
        return IterableList.getZeroList(View.class);
    }

    @Override
    public boolean getHasContent()
    {
        // Content depends only on the child count, never on the sprites' own visibility.
        return getNumberOfChildren() != 0;
    }

    @Override
    public void doRender()
    {
        // When native rendering reports true, shared VBO bindings are marked clobbered so the next
        // draw rebinds them.
        if (doRender(group))
        {
            VertexBufferObject.clobberBuffers(true, true);
        }
    }

    @Override
    protected void propagateAncestorColor(float r, float g, float b, float a)
    {
        // Color is handed to the native group, which applies it to its sprites.
        propagateAncestorColor(group, r, g, b, a);
    }

    public static final int VERTEX_FORMAT_COLOR_NONE = 0x0000;

    public static final int VERTEX_FORMAT_COLOR_BYTE = 0x0300;

    /**
     * Color occupies bits 8-11, position bits 0-3 and texture bits 12-15, so one value of each can
     * be OR-ed together, e.g. 0x0300 | 0x0002 | 0x2000 = 0x2302.
     */
    public static final int VERTEX_FORMAT_COLOR_MASK = 0x0F00;

    /**
     * Specifies use of 2D position in vertex components.
     */
    public static final int VERTEX_FORMAT_POSITION_FLOAT = 0x0001;

    public static final int VERTEX_FORMAT_POSITION_SHORT = 0x0002;

    public static final int VERTEX_FORMAT_POSITION_MASK = 0x000F;

    public static final int VERTEX_FORMAT_TEXTURE_FLOAT = 0x1000;

    public static final int VERTEX_FORMAT_TEXTURE_SHORT = 0x2000;

    public static final int VERTEX_FORMAT_TEXTURE_MASK = 0xF000;

    /**
     * Specifies double-buffered vertex data.
     */
    public static final int BUFFER_MODE_DOUBLE_BUFFERED = 0x0000;

    /**
     * Specifies single-buffered vertex data.
     */
    public static final int BUFFER_MODE_SINGLE_BUFFERED = 0x0001;

    /**
     * Specifies vertex data stored in CPU memory; no vertex buffer objects.
     */
    public static final int BUFFER_MODE_UNBUFFERED = 0x0002;

    /**
     * Equals 1/16384 (2^-14), the scale that maps short texture coordinates into the 0..1 range.
     */
    private static final float ATLAS_SPRITE_TEXTURE_SCALE_INVERSE = 0x1.0p-14f;
}
