/*
 * Supplies texture pixels from a Buffer, sizes, GL format and pixel type all fixed by the caller,
 * so load and unload do nothing and the buffer stays held for the provider's lifetime. Image and
 * texture sizes are reported separately, but only the texture size is used to upload, in
 * copyTexture.
 */
package com.welronix.ui.gl;

import android.opengl.GLES20;

import java.nio.Buffer;

public class RawDataTextureDataProvider implements TextureDataProvider
{

    private final Buffer imageData;
    private final int imageWidth, imageHeight;
    private final int textureWidth, textureHeight;
    private final int format;
    private final int type;

    public RawDataTextureDataProvider(Buffer imageData, int imageWidth, int imageHeight, int textureWidth,
            int textureHeight, int format, int type)
    {
        super();
        this.imageData = imageData;
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
        this.textureWidth = textureWidth;
        this.textureHeight = textureHeight;
        this.format = format;
        this.type = type;
    }

    @Override
    public void unload()
    {
        // Do nothing.
    }

    @Override
    public void load()
    {
        // Do nothing.
    }

    @Override
    public int getTextureWidth()
    {
        return textureWidth;
    }

    @Override
    public int getTextureHeight()
    {
        return textureHeight;
    }

    @Override
    public int getImageWidth()
    {
        return imageWidth;
    }

    @Override
    public int getImageHeight()
    {
        return imageHeight;
    }

    @Override
    public int setupTexture()
    {
        return 0;
    }

    @Override
    public void copyTexture(int target)
    {
        // Uploads level 0, using format as both the internal and the pixel format, so the buffer
        // must cover the whole texture size. For example, 256×128 RGBA with UNSIGNED_BYTE needs
        // 131072 bytes.
        GLBridge.gl.glTexImage2D(target, 0, format, textureWidth, textureHeight, 0, format, type, imageData);
    }

    @Override
    public boolean isOpaque()
    {
        // Only formats with no alpha channel count as opaque; RGBA, ALPHA and LUMINANCE_ALPHA
        // return false.
        return format == GLES20.GL_RGB || format == GLES20.GL_LUMINANCE;
    }

    @Override
    public boolean adjustTransform(float[] mat)
    {
        // Leaves mat unchanged; this provider applies no texture-coordinate transform.
        return false;
    }

}
