package com.welronix.ui.gl;

/**
 * For providing data to a {@link Texture2D} on demand. {@link #setupTexture()} is the most important method - it
 * returns a texture ID, and if you've already made a texture, that should be it.
 */
public interface TextureDataProvider {

    /**
     * Called to inform the provider to start loading the texture data, if possible.
     */
    public abstract void load();

    /**
     * Called to inform the provider to stop loading texture data, if applicable.
     */
    public abstract void unload();

    /**
     * @return The width of the texture. At least as wide as getImageWidth().
     */
    public abstract int getTextureWidth();

    /**
     * @return The height of the texture. At least as tall as getImageHeight().
     */
    public abstract int getTextureHeight();

    /**
     * @return The width of this image.
     */
    public abstract int getImageWidth();

    /**
     * @return The height of this image.
     */
    public abstract int getImageHeight();

    /**
     * @return True if this texture is to be used in a context where it is known to be opaque.
     */
    public abstract boolean isOpaque();

    /**
     * Sets up the texture and returns its ID, if it is already created. After calling this, Texture2D also calls
     * {@link #copyTexture(int)} to put the image data in the texture. This gets called from the rendering thread.
     * 
     * @return The texture's ID, or 0 to indicate that no texture has been set up yet.
     */
    public abstract int setupTexture();

    /**
     * Copy the texture data into the given texture type, for instance, GL_TEXTURE_2D. This gets called from the
     * rendering thread.
     * 
     * @param textureType The texture type.
     */
    public abstract void copyTexture(int textureType);
    
    /**
     * Called to allow the TextureDataProvider to modify a transformation matrix.
     * A TextureDataProvider can use this to, for example, flip the texture vertically
     * or rotate the texture.
     * 
     * @param textureMatrix A 4x4 matrix to modify. Modify it at your own risk!
     * @return True if the TextureDataProvider modified the matrix, false if not.
     */
    public abstract boolean adjustTransform(float[] textureMatrix);

}
