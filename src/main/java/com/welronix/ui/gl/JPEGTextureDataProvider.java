/*
 * Supplies texture data from a JPEG opened through native calls, keyed by a file name that is
 * saved to and restored from a property list under "filename". load opens the native handle once
 * and ties it to a destruction reference, and unload closes it and drops that reference. Width and
 * height queries report 0 until the image is loaded. Texture sizes equal the image sizes when
 * non-power-of-two textures are supported, and otherwise pass through
 * MathUtilities.nextPowerOfTwo.
 */
package com.welronix.ui.gl;

import com.welronix.system.NativeResource;
import com.welronix.system.saving.propertylist.PLSavable;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;
import com.welronix.util.MathUtilities;
import com.welronix.util.NativeObjectDestroyer;
import com.welronix.util.NativeObjectDestructionReference;

public class JPEGTextureDataProvider implements PLSavable, TextureDataProvider {
    private String name;
    /**
     * Native JPEG handle, where 0 means nothing is open; load, unload, the image size getters and
     * copyTexture all test it for 0 first.
     */
    private long jpeg;
    
    private NativeObjectDestructionReference destructionReference;
    /**
     * Static, so the destroyer holds no reference to any provider. It closes the
     * native handle if this object is collected without unload().
     */
    private static NativeObjectDestroyer DESTROYER_OF_JPEGS = new NativeObjectDestroyer() {
        
        @Override
        public void destroy(long pointer) {
            closeJPEG(pointer);
        }
    };
    
    /**
     * Leaves name null until initWithStateLoader reads it from the loader.
     */
    protected JPEGTextureDataProvider(PLStateLoader loader) {
        
    }
    
    public JPEGTextureDataProvider(String name) {
        this.name = name;
    }

    @Override
    public void initWithStateLoader(PLStateLoader loader) {
        name = loader.getString("filename");
    }

    @Override
    public void saveState(PLStateSaver saver) {
        saver.putString("filename", name);
    }

    public static TextureDataProvider createWithName(String fileName) {
        return new JPEGTextureDataProvider(fileName);
    }
    
    @Override
    public void load() {
        // A second load while a handle is open returns here, so no extra native handle or
        // destruction reference is created.
        if (jpeg != 0)
            return;
        
        NativeResource resource = new NativeResource(name);
        jpeg = openJPEG(resource);
        destructionReference = new NativeObjectDestructionReference(this, jpeg, DESTROYER_OF_JPEGS);
    }

    @Override
    public void unload() {
        if (jpeg != 0) {
            // The handle is closed and zeroed before the reference is invalidated, which lets a
            // later load open a fresh handle.
            closeJPEG(jpeg);
            jpeg = 0;
            destructionReference.invalidate();
            destructionReference = null;
        }
    }

    @Override
    public int getTextureWidth() {
        if (Texture2D.getNonPowerOfTwoTexturesSupported()) {
            return getImageWidth();
        }
        return MathUtilities.nextPowerOfTwo(getImageWidth());
    }

    @Override
    public int getTextureHeight() {
        if (Texture2D.getNonPowerOfTwoTexturesSupported()) {
            return getImageHeight();
        }
        return MathUtilities.nextPowerOfTwo(getImageHeight());
    }

    @Override
    public int getImageWidth() {
        return jpeg == 0 ? 0 : getImageWidth(jpeg);
    }

    @Override
    public int getImageHeight() {
        return jpeg == 0 ? 0 : getImageHeight(jpeg);
    }

    @Override
    public boolean isOpaque() {
        return true;
    }

    @Override
    public int setupTexture() {
        return 0;
    }

    @Override
    public void copyTexture(int target) {
        // Unlike the size getters, which fall back to 0, copying without a loaded image throws.
        if (jpeg == 0) {
            throw new NullPointerException("JPEG not loaded.");
        }
        nativeCopyTexture(jpeg, target);
    }

    @Override
    public boolean adjustTransform(float[] matrix) {
        return false;
    }

    private static native long openJPEG(NativeResource resource);
    private static native void closeJPEG(long jpeg);
    private static native int getImageWidth(long jpeg);
    private static native int getImageHeight(long jpeg);
    private static native void nativeCopyTexture(long jpeg, int target);
}
