package com.welronix.ui.gl;

import com.welronix.system.saving.StateSaverException;
import com.welronix.system.saving.propertylist.PLSavable;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;
import com.welronix.ui.Director;
import com.welronix.util.Log;
import com.welronix.util.MathUtilities;
import com.welronix.util.NativeObjectDestroyer;
import com.welronix.util.NativeObjectDestructionReference;
import com.welronix.util.WeakValueHashMap;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/**
 * Represents a 2D texture. These must be created using static factory methods, from an implementation of
 * {@link TextureDataProvider}, for example with {@link #createTextureWithProvider(TextureDataProvider, String)}.
 */
public class Texture2D implements PLSavable.Replaceable {
    private static WeakValueHashMap<String, Object> textureCache = new WeakValueHashMap<String, Object>();

    private static List<Texture2D> deferredLoadTextures = new ArrayList<Texture2D>();
    private static List<Integer> texturesPendingDeletion = new ArrayList<Integer>();
    private static List<NativeObjectDestructionReference> currentGenerationDestructionReferences = new ArrayList<NativeObjectDestructionReference>();

    protected static Texture2D lastTexture = null;
    protected static Texture2D invalidTexture;

    private static Director.ContextLostListener contextLossListener = new Director.ContextLostListener() {
        @Override
        public void contextLost() {
            Texture2D.contextLost();
        }
    };

    private static boolean nonPowerOfTwoTexturesSupported;

    static {
        Director.addContextLostListener(contextLossListener);
        if (GLBridge.OPEN_GL_20) {
            // Open GL 2 requires non-power-of-two textures
            nonPowerOfTwoTexturesSupported = true;
        } else {
            nonPowerOfTwoTexturesSupported = false;
        }
        setInvalidTexture(null);
    }

    /**
     * @return true if the platform supports textures whose width or height is not a power of two. These textures can
     *         only use the GL_CLAMP_TO_EDGE wrap mode.
     */
    public static boolean getNonPowerOfTwoTexturesSupported() {
        return nonPowerOfTwoTexturesSupported;
    }

    /**
     * Convenience method that creates a data provider for the given resource name.
     * 
     * @param resourceName The simple base filename, for example "graphic"
     * @param format The desired format
     * @return a data provider for this texture.
     */
    public static TextureDataProvider textureProviderForFilename(String resourceName, BitmapTextureDataProvider.Format format) {
        return AutomaticTextureDataProvider.createWithName(resourceName, format);
    }

    /**
     * For internal Concrete use only.
     */
    protected int textureID;
    protected int textureWrap = GL.GL_REPEAT;

    private static void contextLost() {
        // References of the lost context are invalidated so their IDs are not passed to
        // glDeleteTextures after the GL objects are already gone.
        synchronized (currentGenerationDestructionReferences) {
            for (NativeObjectDestructionReference ref : currentGenerationDestructionReferences) {
                ref.invalidate();
            }
            currentGenerationDestructionReferences.clear();
        }
        synchronized (textureCache) {
            synchronized (deferredLoadTextures) {
                // Pending realizations belong to the lost context; each cached texture is queued
                // again by load() once its ID is reset to 0.
                deferredLoadTextures.clear();
            }
            // TODO: keep track of cached textures without locking?
            for (String key : textureCache.keySet()) {
                Object o = textureCache.get(key);
                if (o instanceof Texture2D) {
                    ((Texture2D) o).textureID = 0;
                }
            }
            reloadAllCachedTextures();
        }
    }

    private static boolean reloadThreadRunning;
    private static int runningReloadThreadID;

    private static void reloadAllCachedTextures() {
        // The snapshot is taken while the caller holds the textureCache lock.
        final List<Texture2D> texturesToReload = new ArrayList<Texture2D>();
        for (Object o : textureCache.values()) {
            if (o instanceof Texture2D) {
                texturesToReload.add((Texture2D) o);
            }
        }
        final int myID;
        synchronized (Texture2D.class) {
            // Bumping the ID first tells a still-running older reload thread to stop, and then
            // waits for it to end before starting a new one.
            myID = ++runningReloadThreadID;
            while (reloadThreadRunning) {
                try {
                    Texture2D.class.wait();
                } catch (InterruptedException ex) {
                }
            }
            reloadThreadRunning = true;
        }
        new Thread(new Runnable() {

            @Override
            public void run() {
                final int size = texturesToReload.size();
                for (int i = 0; i < size; i++) {
                    // a newer reload has been started, so stop this one
                    if (myID != runningReloadThreadID) {
                        break;
                    }
                    Texture2D tex = texturesToReload.get(i);
                    tex.load();
                }
                synchronized (Texture2D.class) {
                    reloadThreadRunning = false;
                    Texture2D.class.notifyAll();
                }
            }
        }, "Texture reload thread").start();
    }

    private void load() {
        synchronized (this) {
            // Textures already given a new ID since the context loss are skipped.
            if (textureID == 0) {
                loadData();
                scheduleDeferredTextureRealization(this);
            }
        }
    }

    protected void loadData() {
        dataProvider.load();
    }

    protected void unloadData() {
        dataProvider.unload();
    }

    protected static interface TextureCreator {
        Texture2D createNewTexture(String key, Object imageDataSource);
    }

    private static final TextureCreator TEXTURE_2D_CREATOR = new TextureCreator() {
        @Override
        public Texture2D createNewTexture(String key, Object imageDataSource) {
            TextureDataProvider dataProvider = (TextureDataProvider) imageDataSource;
            dataProvider.load();
            Texture2D ret;
            if (dataProvider.getImageHeight() != dataProvider.getTextureHeight() || dataProvider.getImageWidth() != dataProvider.getTextureWidth()) {
                // Column-major 4x4 scale from image size to texture size, e.g. a 100x60 image in a
                // 128x64 texture gives 0.78125 and 0.9375, so coordinates 0..1 cover only the
                // image pixels.
                float[] transform = {
                        (float) dataProvider.getImageWidth() / dataProvider.getTextureWidth(), 0, 0, 0, 0,
                        (float) dataProvider.getImageHeight() / dataProvider.getTextureHeight(), 0, 0, 0, 0, 1, 0, 0, 0, 0, 1 };
                dataProvider.adjustTransform(transform);
                // A ScalableTexture is used whenever the image is smaller than its texture,
                // because the scale has to be applied on every bind.
                ret = new ScalableTexture(dataProvider, key, transform);
            } else {
                float[] transform = { 1f, 0f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 0f, 1f};
                // With equal sizes the identity only matters if the provider changed it; otherwise
                // a plain Texture2D avoids the matrix push and pop on every bind.
                if (dataProvider.adjustTransform(transform)) {
                    ret = new ScalableTexture(dataProvider, key, transform);
                } else {
                    ret = new Texture2D(dataProvider, key);
                }
            }
            return ret;
        }
    };

    private static final Runnable realizeDeferredTexturesRunnable = new Runnable() {
        @Override
        public void run() {
            synchronized (textureCache) {
                synchronized (deferredLoadTextures) {
                    // The current binding is set aside and restored afterwards, because bind()
                    // updates lastTexture and the caller's state would otherwise be lost.
                    Texture2D lastTexture = Texture2D.lastTexture;
                    if (lastTexture != null) {
                        lastTexture.unbind(); // bind() does some caching based on this, so we don't want Concrete to
                                              // get confused
                    }
                    int size = deferredLoadTextures.size();
                    for (int i = 0; i < size; i++) {
                        Texture2D tex = deferredLoadTextures.get(i);
                        // Unrealized textures are realized by binding; ones that already have an
                        // ID only drop the data loaded for them.
                        if (tex.textureID == 0) {
                            tex.bind();
                            tex.unbind();
                        } else {
                            tex.unloadData();
                        }
                    }
                    deferredLoadTextures.clear();
                    if (lastTexture != null) {
                        lastTexture.bind();
                    } else {
                        // The previous texture was unbound, so lastTexture is cleared to match the
                        // GL state.
                        Texture2D.lastTexture = null; // we unbound the previous texture, so "binding" null actually
                                                      // changes texture bindings
                    }
                }
            }
        }
    };

    private static final Runnable doDeleteTextures = new Runnable() {
        @Override
        public void run() {
            synchronized (texturesPendingDeletion) {
                int size = texturesPendingDeletion.size();
                int[] data = new int[size];
                for (int i = 0; i < size; i++) {
                    data[i] = texturesPendingDeletion.get(i);
                }
                GLBridge.gl.glDeleteTextures(size, data, 0);
                texturesPendingDeletion.clear();
                Log.i("Deleted %d textures", size);
            }
        }
    };

    private static final NativeObjectDestroyer DESTROYER_OF_TEXTURES = new NativeObjectDestroyer() {
        @Override
        public void destroy(long id) {
            synchronized (texturesPendingDeletion) {
                // Texture IDs are queued and deleted together on the renderer thread; only the
                // first entry schedules the runnable, and later ones join that pending batch.
                texturesPendingDeletion.add((int) id);
                if (texturesPendingDeletion.size() == 1) {
                    Director.runOnRendererThread(doDeleteTextures);
                }
            }
        }
    };

    private static long lastJunkTextureKey = 0;

    /**
     * Create a custom texture from a custom data provider, without an associated key. Throw-away textures are stored
     * in the texture cache under a generated "junk:" key instead of a caller-supplied one.
     * 
     * @param provider The texture data provider.
     * @return A {@link Texture2D} made from the provider.
     */
    public static Texture2D createThrowawayTextureWithProvider(TextureDataProvider provider) {
        Texture2D result = performCreate(null, provider, TEXTURE_2D_CREATOR);

        /*
         * The cache only holds weak values, so throw-away textures stay in it only as long as something else holds a
         * strong reference to them; while they do, they can be found (and reloaded) like any other cached texture.
         */
        cacheJunkTexture(result);

        return result;
    }

    protected static void cacheJunkTexture(Texture2D texture) {
        synchronized (textureCache) {
            // Junk keys come from a counter that is incremented under the cache lock, so each one
            // is unique for the run of the process.
            texture.myKey = "junk:" + ++lastJunkTextureKey;
            textureCache.put(texture.myKey, texture);
        }
    }

    /**
     * Create a {@link Texture2D} from a custom data provider and assign it to the given key. Textures created from
     * this key can be found with {@link #getTextureForKey(String)}.
     * 
     * @param provider The texture data provider
     * @param key The key to assign this texture to. Must not be null. Only textures created using this method can be
     *            found using that key later, using {@link #getTextureForKey(String)}. Keys for textures created with
     *            this method are not related to filenames.
     * @return A {@link Texture2D}.
     */
    public static Texture2D createTextureWithProvider(TextureDataProvider provider, String key) {
        if (key == null) {
            throw new IllegalArgumentException("Key can't be null.");
        }
        // we use a custom namespace in order not to conflict with texture keys based on filenames
        key = "custom:" + key;
        return performCreate(key, provider, TEXTURE_2D_CREATOR);
    }

    /**
     * Set the texture that will be bound whenever a texture fails to load. This invalid texture defaults to a checkered
     * pattern by default.
     * 
     * @param texture The invalid texture.
     */
    public static void setInvalidTexture(Texture2D texture) {
        if (texture == null) {
            // Don't stomp on the currently existing default texture if its still around
            if (invalidTexture != null && invalidTexture.dataProvider instanceof InvalidTextureDataProvider) {
                return;
            }
            texture = new Texture2D(new InvalidTextureDataProvider(), null);
        }

        invalidTexture = texture;
    }

    /**
     * @return The texture currently used when loading other textures fail.
     */
    public static Texture2D getInvalidTexture() {
        return invalidTexture;
    }

    private static class InvalidTextureDataProvider implements TextureDataProvider {
        private static final byte[] shade = { 64, 64, 64, 64, 64, 64, 64, 64, 64, 64, 64, 64};
        private static final byte[] white = { ~0, ~0, ~0, ~0, ~0, ~0, ~0, ~0, ~0, ~0, ~0, ~0};

        @Override
        public void load() {
        }

        @Override
        public void unload() {
        }

        @Override
        public int getTextureWidth() {
            return 32;
        }

        @Override
        public int getTextureHeight() {
            return 32;
        }

        @Override
        public int getImageWidth() {
            return 32;
        }

        @Override
        public int getImageHeight() {
            return 32;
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
        public void copyTexture(int textureType) {
            // 32x32 RGB bytes: 12 bytes is 4 pixels, so each row is 4-pixel cells alternating
            // shade and white. Each half of 16 rows swaps the order, giving a 4x4-pixel-cell
            // pattern across 32 rows.
            ByteBuffer bytes = ByteBuffer.allocateDirect(32 * 32 * 3).order(ByteOrder.nativeOrder());
            for (int j = 0; j < 2; j++) {
                byte[] row1Data = (j == 0) ? shade : white;
                byte[] row2Data = (j == 0) ? white : shade;
                for (int i = 0; i < 16; i++) {
                    bytes.put(row1Data);
                    bytes.put(row1Data);
                    bytes.put(row1Data);
                    bytes.put(row1Data);
                    bytes.put(row2Data);
                    bytes.put(row2Data);
                    bytes.put(row2Data);
                    bytes.put(row2Data);
                }
            }
            GLBridge.gl.glTexImage2D(textureType, 0, GL.GL_RGB, 32, 32, 0, GL.GL_RGB, GL.GL_UNSIGNED_BYTE, bytes);
            GLBridge.gl.glTexParameteri(textureType, GL.GL_TEXTURE_MAG_FILTER, GL.GL_NEAREST);
        }

        @Override
        public boolean adjustTransform(float[] transform) {
            return false;
        }
    }

    Texture2D(PLStateLoader stateLoader) {
        // Dummy constructor; textures are restored through replacementObject() rather than loaded
    }

    @Override
    public Texture2D replacementObject(PLStateLoader stateLoader) {
        Texture2D result;
        String key = stateLoader.getString("key");
        // A texture already cached under the saved key is reused; otherwise it is recreated from
        // the saved provider, or the invalid texture is used when no provider was saved.
        result = getTextureForActualKey(key);
        if (result == null) {
            TextureDataProvider dataProvider = (TextureDataProvider) stateLoader.getSavable("provider");
            if (dataProvider != null) {
                result = performCreate(key, dataProvider, TEXTURE_2D_CREATOR);
            } else {
                result = invalidTexture;
            }
        }
        return result;
    }

    @Override
    public void initWithStateLoader(PLStateLoader stateLoader) throws StateSaverException {
        throw new StateSaverException("Textures should never be initialized through a state loader.");
    }

    @Override
    public void saveState(PLStateSaver stateSaver) throws StateSaverException {
        if (!isSavable()) {
            throw new StateSaverException("Trying to save an unsavable texture.  Check isSavable() first.");
        }
        stateSaver.putString("key", myKey);
        stateSaver.putSavable("provider", (PLSavable) dataProvider);
    }

    /**
     * @return True if this texture is able to be saved using a state save operation.
     */
    public boolean isSavable() {
        // Textures without a key, with a provider that cannot be saved, or equal to the invalid
        // texture cannot be restored by replacementObject, so they are reported as unsavable.
        return myKey != null && dataProvider instanceof PLSavable && this != invalidTexture;
    }

    private static class TexturePlaceholder {
        public Texture2D loadedTexture;
    }

    /**
     * Get the texture associated with a particular key. This texture must have previously been created using the given
     * key.
     * 
     * @param key The key used to create this texture.
     * @return The texture for this key. Returns null if no texture matching the given key is found.
     */
    public static Texture2D getTextureForKey(String key) {
        return getTextureForActualKey("custom:" + key);
    }

    /**
     * Create a {@link Texture2D} using the given creator and cache it under the given key, unless the key is null.
     * If a texture is already cached under the key, that texture is returned instead.
     * 
     * @param key The cache key that identifies this texture, or null to skip caching
     * @param dataProvider The texture data provider. Must not be null.
     * @param creator The creator that will create the texture
     * @return A {@link Texture2D}.
     */
    protected static Texture2D performCreate(String key, Object dataProvider, TextureCreator creator) {
        if (creator == null) {
            throw new NullPointerException("Null creator when trying to creating texture " + key);
        }

        if (dataProvider == null) {
            throw new NullPointerException("Null texture data when trying to creating texture " + key);
        }

        // A placeholder is put in the cache before the texture is created, so concurrent lookups
        // of the same key wait in getTextureForActualKey instead of creating a second texture.
        TexturePlaceholder newPlaceholder = null;
        Texture2D result = null;
        if (key != null) {
            synchronized (textureCache) {
                // the check is done again because of synchronization
                result = getTextureForActualKey(key);
                if (result == null) {
                    newPlaceholder = new TexturePlaceholder();
                    // This tells everyone else who's trying to load this that
                    // there is something already loading it
                    textureCache.put(key, newPlaceholder);
                }
            }
        }
        if (result == null) {
            try {
                result = creator.createNewTexture(key, dataProvider);
            } catch (Exception ex) {
                Log.e("Error loading texture for key \"%s\".", ex, key);
                result = getInvalidTexture();
            }
            scheduleDeferredTextureRealization(result);
            if (key != null) {
                synchronized (textureCache) {
                    // The real texture replaces the placeholder, then notifyAll wakes threads
                    // waiting for it; newPlaceholder is non-null here because result was null
                    // while key was set.
                    textureCache.put(key, result);
                    // let the waiting threads know that the actual texture is
                    // put in place
                    newPlaceholder.loadedTexture = result;
                    textureCache.notifyAll();
                }
            }
        }

        return result;
    }

    private static void scheduleDeferredTextureRealization(Texture2D texture) {
        synchronized (deferredLoadTextures) {
            deferredLoadTextures.add(texture);
            // Only the transition from empty schedules the runnable; it clears the list when done,
            // so the next add schedules it again.
            if (deferredLoadTextures.size() == 1) {
                Director.runOnRendererThread(realizeDeferredTexturesRunnable);
            }
        }
    }

    /**
     * Looks up a cached texture by its full cache key, waiting while another thread is still creating it.
     */
    private static Texture2D getTextureForActualKey(String key) {
        synchronized (textureCache) {
            Object cachedObject = textureCache.get(key);
            if (cachedObject instanceof TexturePlaceholder) {
                TexturePlaceholder textureSync = (TexturePlaceholder) cachedObject;
                // Waits until performCreate fills in the placeholder; interrupts are ignored and
                // the wait simply continues.
                while (textureSync.loadedTexture == null) {
                    try {
                        textureCache.wait();
                    } catch (InterruptedException ex) {
                    }
                }
                cachedObject = textureSync.loadedTexture;
            }
            // Returns null when the key is absent, including when its weak value has been
            // collected.
            return (Texture2D) cachedObject;
        }
    }

    /**
     * Sets the minification and magnification filter. This is a static setting affecting all Texture2Ds generated using
     * Concrete. The initial setting of this parameter is <code>GL_LINEAR</code>
     * 
     * @param filter The filter to use
     */
    public static void setFilter(int filter) {
        Texture2D.filter = filter;
    }

    /**
     * @return The current filter used for textures created using Concrete.
     */
    public static int getFilter() {
        return filter;
    }

    private TextureDataProvider dataProvider;
    private String myKey;

    private int width;
    private int height;
    private boolean opaque;

    protected Texture2D(TextureDataProvider dataProvider, String key) {
        this.dataProvider = dataProvider;
        this.myKey = key;
        textureWrap = GL.GL_REPEAT;
        this.dataProvider.load();
        width = this.dataProvider.getImageWidth();
        height = this.dataProvider.getImageHeight();
        opaque = this.dataProvider.isOpaque();

        // Where non-power-of-two sizes are supported they allow only clamp-to-edge wrapping, so
        // such textures switch away from GL_REPEAT.
        if (nonPowerOfTwoTexturesSupported) {
            if (!MathUtilities.isPowerOfTwo(width) || !MathUtilities.isPowerOfTwo(height)) {
                setTextureWrap(false);
            }
        }
    }

    protected void realize() {
        dataProvider.load();
        // A nonzero ID from the provider is used as is; only when it returns 0 does this class
        // generate an ID and set the filter and wrap parameters.
        textureID = dataProvider.setupTexture();
        if (textureID == 0) {
            GLBridge.gl.glGenTextures(1, GENERATED_TEXTURES, 0);
            textureID = GENERATED_TEXTURES[0];
            if (textureID == 0) {
                Log.tagW("Texture2D", "Error creating texture");
                // The ID stays 0, so a later bind or getTextureID will try to realize the texture
                // again.
                return;
            }

            GLBridge.gl.glBindTexture(GL.GL_TEXTURE_2D, textureID);
            GLBridge.gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_MIN_FILTER, filter);
            GLBridge.gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_MAG_FILTER, filter);
            GLBridge.gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_WRAP_S, textureWrap);
            GLBridge.gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_WRAP_T, textureWrap);
        } else {
            GLBridge.gl.glBindTexture(GL.GL_TEXTURE_2D, textureID);
        }
        // Registered before the copy, so the ID gets freed once this texture is collected.
        prepareDestructionReference();
        dataProvider.copyTexture(GL.GL_TEXTURE_2D);
        dataProvider.unload();
    }

    protected void prepareDestructionReference() {
        synchronized (currentGenerationDestructionReferences) {
            NativeObjectDestructionReference ref = new NativeObjectDestructionReference(this, textureID, DESTROYER_OF_TEXTURES);
            currentGenerationDestructionReferences.add(ref);
            // Every 100 references the list is swept, so it does not grow without bound between
            // context losses; the newest entry is skipped by the sweep starting at size - 2.
            if (currentGenerationDestructionReferences.size() % 100 == 99) {
                cleanupDestructionReferences();
            }
        }
    }

    private static void cleanupDestructionReferences() {
        // References that are no longer valid are dropped from this list, since there is nothing
        // left to invalidate for them on the next context loss.
        for (int i = currentGenerationDestructionReferences.size() - 2; i >= 0; i--) {
            NativeObjectDestructionReference ref = currentGenerationDestructionReferences.get(i);
            if (!ref.isValid()) {
                currentGenerationDestructionReferences.remove(i);
            }
        }
    }
    
    /**
     * Shared output array for glGenTextures; it is only used on the renderer thread inside
     * realize().
     */
    private static final int[] GENERATED_TEXTURES = new int[1];

    /**
     * @return The width of this texture.
     */
    public int getWidth() {
        return width;
    }

    /**
     * @return the height of this texture.
     */
    public int getHeight() {
        return height;
    }

    /**
     * @return True if the texture is fully opaque.
     */
    public boolean isOpaque() {
        return opaque;
    }

    /**
     * @return The GL texture ID, realizing the texture first if this is the renderer thread and it hasn't been
     *         realized yet.
     */
    public int getTextureID() {
        // Realization is only done on the renderer thread; other threads may get 0 back.
        if (textureID == 0 && Director.isRendererThread()) {
            Texture2D lastTexture = Texture2D.lastTexture;
            if (lastTexture != null) {
                // realize() binds its own texture, so the previous binding is restored afterwards.
                lastTexture.unbind();
            }
            realize();
            if (lastTexture != null) {
                lastTexture.bind();
            }
        }
        return textureID;
    }

    /**
     * Sets how this texture will behave in the x- and y-directions when textures coordinates are outside of the unit
     * square. If repeat is false, such texture coordinates will be clamped to the nearest value in the unit square (0,
     * 1).
     * 
     * @param repeat True to make the texture repeat outside of the unit square, in both the X and Y dimensions. False
     *            to clamp all texture coordinates to the unit square.
     */
    public void setTextureWrap(boolean repeat) {
        int newWrap = (repeat ? GL.GL_REPEAT : GL.GL_CLAMP_TO_EDGE);
        if (newWrap != textureWrap) {
            textureWrap = newWrap;
            // Unrealized textures pick up the new wrap mode in realize(); realized ones need a GL
            // call on the renderer thread.
            if (textureID != 0) {
                final int parameter = textureWrap;
                Runnable r = new Runnable() {

                    @Override
                    public void run() {
                        Texture2D lastTexture = Texture2D.lastTexture;
                        // The texture is bound temporarily unless it is already current, and the
                        // previous binding is put back afterwards.
                        if (lastTexture != Texture2D.this) {
                            GLBridge.gl.glBindTexture(GL.GL_TEXTURE_2D, textureID);
                        }
                        GLBridge.gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_WRAP_S, parameter);
                        GLBridge.gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_WRAP_T, parameter);
		                if (lastTexture != Texture2D.this && lastTexture != null) {
		                    GLBridge.gl.glBindTexture(GL.GL_TEXTURE_2D, lastTexture.textureID);
		                }
                    }

                };
                if (Director.isRendererThread()) {
                    r.run();
                } else {
                    Director.runOnRendererThread(r);
                }

            }
        }
    }

    /**
     * Bind this texture so it can be used. Only internal Concrete classes should need to call this.
     */
    public void bind() {
        if (textureID == 0) {
            realize();
        }
        GLBridge.gl.glBindTexture(GL.GL_TEXTURE_2D, textureID);
        lastTexture = this;
    }

    /**
     * Unbind this texture. Only internal Concrete classes should need to call this.
     */
    public void unbind() {
        // For now, leaving this empty will cause us to do less state change.
    }

    /**
     * Bind a texture. This will also unbind the last bound texture, if it exists. You can pass one Texture2D to it, and
     * it will bind it.
     * 
     * @param texture The texture to bind.
     */
    public static void bind(Texture2D texture) {
        // The previous texture is always unbound first, so a ScalableTexture pops its matrix
        // before the next texture is bound.
        if (lastTexture != null) {
            lastTexture.unbind();
        }
        if (texture != null) {
            texture.bind();
        }

        lastTexture = texture;
    }

    /**
     * The texture bound last, or null.
     */
    public static Texture2D getBoundTexture() {
        return lastTexture;
    }

    protected static int filter = GL.GL_LINEAR;

    private static class ScalableTexture extends Texture2D {
        private float[] transform;

        public ScalableTexture(TextureDataProvider dataProvider, String key, float[] transform) {
            super(dataProvider, key);
            setTextureWrap(false);
            this.transform = transform;
        }

        @Override
        public void bind() {
            // The image-to-texture scale is pushed onto the texture matrix for this bind; unbind()
            // pops it, so binds and unbinds must stay paired.
            GLBridge.gl.glMatrixMode(GL.GL_TEXTURE);
            GLBridge.gl.glPushMatrix();
            GLBridge.gl.glMultMatrixf(transform);
            GLBridge.gl.glMatrixMode(GL.GL_MODELVIEW);
            if (textureID == 0) {
                // realize() binds the new ID itself.
                super.realize();
            } else {
                GLBridge.gl.glBindTexture(GL.GL_TEXTURE_2D, textureID);
            }
            lastTexture = this;
        }

        @Override
        public void unbind() {
            GLBridge.gl.glMatrixMode(GL.GL_TEXTURE);
            GLBridge.gl.glPopMatrix();
            GLBridge.gl.glMatrixMode(GL.GL_MODELVIEW);
        }
    }

    private static final float[] simpleScaleMatrixTemp = { 1f, 0f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 0f, 1f};

    public static void setBaseTextureScale(float scale) {
        simpleScaleMatrixTemp[0] = scale;
        simpleScaleMatrixTemp[5] = scale;
        // A bound ScalableTexture has pushed its transform, so it is popped, the base scale is
        // loaded underneath, and the transform is reapplied on top.
        if (lastTexture instanceof ScalableTexture) {
            ScalableTexture st = (ScalableTexture) lastTexture;
            GLBridge.gl.glPopMatrix();
            GLBridge.gl.glLoadMatrixf(simpleScaleMatrixTemp);
            GLBridge.gl.glPushMatrix();
            GLBridge.gl.glMultMatrixf(st.transform);
        } else {
            GLBridge.gl.glLoadMatrixf(simpleScaleMatrixTemp);
        }
    }
}
