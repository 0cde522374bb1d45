/*
 * Resolves a resource from an ordered list of alternative names, most preferred first, and falls
 * back to a default value or default name when none can be loaded. The list is looked up in
 * StoreResources by definition name; a name with no list is used as a one-entry list. When a list
 * exists, the loader observes StoreResources' loaded notification. If a download completes for an
 * alternative ranked above the current one, the loader swaps it in and posts
 * LOADED_RESOURCE_CHANGED_NOTIFICATION on the main thread. The loaded resource and its rank are
 * shared state guarded by one lock, and the nested subclasses supply the actual loading for
 * animations, textures, images and physics models.
 */
package com.welronix.pbachallenge.gamedata;

import com.welronix.pbachallenge.object.BumpMapPhysicsBoundModel;
import com.welronix.pbachallenge.util.TextureManager;
import com.welronix.system.RemotePackageManager;
import com.welronix.system.RemoteResource;
import com.welronix.system.layout.Layout;
import com.welronix.ui.Director;
import com.welronix.ui.Image;
import com.welronix.ui.animation.Animation;
import com.welronix.ui.gl.AutomaticTextureDataProvider;
import com.welronix.ui.gl.BitmapTextureDataProvider;
import com.welronix.ui.gl.Texture2D;
import com.welronix.util.CollectionUtilities;
import com.welronix.util.Log;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;
import com.welronix.util.PropertyListFetcher;
import com.welronix.util.ReflectionUtils;

import java.lang.reflect.Constructor;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Used as a base class for classes that need to be able to have resource definitions - something that
 * can download a higher quality, maybe remote, resource.
 */
public abstract class ResourceLoader<T> {
    /**
     * Posted on the main thread with the loader as its object, only after resourceLoaded has
     * replaced the current resource with a better-ranked one.
     */
    public static final String LOADED_RESOURCE_CHANGED_NOTIFICATION = "PBAResourceListChanged";
    
    T loadedResource;
    /**
     * Position in resourceDefinition of the loaded alternative, where a lower value is better; a
     * value at or past the list size means the fallback is in use, so every listed match in
     * resourceLoaded counts as an improvement.
     */
    int loadedResourceIndex;
    T defaultResourceValue;
    /**
     * Guards loadedResource and loadedResourceIndex across getResource, getResourceInMemory,
     * unloadResource and resourceLoaded, which can run on different threads.
     */
    Lock lock = new ReentrantLock();
    private String defaultResourceName;
    private List<String> resourceDefinition;
    
    /**
     * The observer is registered by the method name "resourceLoaded", so renaming that method
     * silently stops upgrades. A plain name with no stored definition gets no observer, because
     * nothing can replace it.
     */
    public ResourceLoader(String definitionName, T defaultValue) {
        this.defaultResourceValue = defaultValue;
        if (definitionName != null) {
            resourceDefinition = StoreResources.getResourceDefinition(definitionName);
            if (resourceDefinition == null) {
                resourceDefinition = Collections.singletonList(definitionName);
            } else {
            	NotificationCenter.getDefaultCenter().addObserver(this, "resourceLoaded", StoreResources.LOADED_NOTIFICATION, null);
            }
        }
    }

    /**
     * Same as the other constructor, but the fallback is a name loaded through loadResource
     * instead of a ready value; resourceDefinition stays null only when both the lookup and
     * definitionName are null.
     */
    public ResourceLoader(String definitionName, String defaultResource) {
    	this.defaultResourceName = defaultResource;
        resourceDefinition = StoreResources.getResourceDefinition(definitionName);
        if (resourceDefinition == null) {
            if (definitionName != null) {
                resourceDefinition = Collections.singletonList(definitionName);
            }
        } else {
        	NotificationCenter.getDefaultCenter().addObserver(this, "resourceLoaded", StoreResources.LOADED_NOTIFICATION, null);
        }
    }
    
    /**
     * Blocking load: it walks the alternatives in order, loads the first one that exists, and
     * otherwise falls back to the default. Missing remote alternatives are queued for download
     * along the way, so a later notification can upgrade the result.
     */
    public T getResource() {
        lock.lock();
        try {
            if (resourceDefinition != null) {
                int index = 0;
                for (String resourceName : resourceDefinition) {
                    resourceName = fixResourceName(resourceName);
                    if (resourceName.startsWith("preloadremote:")) {
                        // Removes the seven characters of "preload", so "preloadremote:a.png"
                        // becomes "remote:a.png".
                        resourceName = resourceName.substring(7);
                    }
                    if (resourceExists(resourceName)) {
                        loadedResource = doLoadResource(resourceName);
                        if (loadedResource != null) {
                            loadedResourceIndex = index;
                            break;
                        } else {
                            // A listed resource that exists but fails to load is refetched when it
                            // is remote, and the walk continues to the next alternative.
                            failedToLoadResource(resourceName);
                        }
                    } else if (resourceName.startsWith("remote:")) {
                        // The loop keeps going to lower alternatives; downloadLazyRemoteResource
                        // ignores a name whose download is already running.
                        StoreResources.downloadLazyRemoteResource(resourceName);
                    }
                    index++;
                }
            }
            if (loadedResource == null) {
                // The fallback is ranked past every listed entry: three entries give 4 and a null
                // list gives 1.
                loadedResourceIndex = (resourceDefinition == null ? 1 : resourceDefinition.size()+1);
                if (defaultResourceValue != null) {
                	loadedResource = defaultResourceValue;
                } else {
                	loadedResource = doLoadResource(defaultResourceName);
                }
            }
            return loadedResource;
        } finally {
            lock.unlock();
        }
    }
    
    /**
     * Delegates to the platform resource loader; ImageResourceLoader widens this to include its
     * image cache.
     */
    protected boolean resourceExists(String name) {
        return com.welronix.system.ResourceLoader.getInstance().resourceExists(name);
    }
    
    /**
     * Non-blocking variant. It returns null at once if another thread holds the lock, and it only
     * tries reloadResourceQuickly, so subclasses that keep the base version never load anything
     * here.
     */
    public T getResourceInMemory() {
        if (lock.tryLock()) {
            try {
                if (loadedResource == null) {
                    int resourceCount = (resourceDefinition == null ? 0 : resourceDefinition.size());
                    boolean maybeBetter = false;
                    // The loop runs one step past the list, and that last step tries
                    // defaultResourceName; with two entries, indices 0 and 1 come from the list
                    // and index 2 is the default.
                    for (int index = 0; index <= resourceCount; index++) {
                        String resourceName;
                        if (index < resourceCount) {
                            resourceName = fixResourceName(resourceDefinition.get(index));
                        } else {
                        	resourceName = defaultResourceName;
                        }
                        if (resourceName != null) {
                            if (resourceName.startsWith("preloadremote:")) {
                                resourceName = resourceName.substring(7);
                            }
    
                            loadedResource = reloadResourceQuickly(resourceName);
                            if (loadedResource != null) {
                                loadedResourceIndex = index;
                                break;
                            } else if (com.welronix.system.ResourceLoader.getInstance().isRemoteResource(resourceName)) {
                                // The flag stays set even if a later alternative then loads, so
                                // the better remote one is still fetched in the background.
                                maybeBetter = true;
                            }
                        }
                    }
                       
                    if (loadedResource == null) {
                        loadedResourceIndex = resourceCount;
                    }
                    if (maybeBetter) {
                        // Runs the private loadBetterResource reflectively by name, off the
                        // calling thread and without holding the lock.
                        Director.runOnBackgroundThread(new ReflectionUtils.MethodRunner(this, "loadBetterResource"));
                    }
                }
                return loadedResource;
            } finally {
                lock.unlock();
            }
        } else {
            return null;
        }
    }
    
    /**
     * Starts a download only for the first "remote:" alternative ranked above the current one;
     * "preloadremote:" entries do not start with "remote:" and are skipped. The completed download
     * then reaches resourceLoaded through the notification.
     */
    private void loadBetterResource() {
        for (int index = 0; index < loadedResourceIndex; index++) {
            String resourceName = fixResourceName(resourceDefinition.get(index));
            if (resourceName.startsWith("remote:")) {
                StoreResources.downloadLazyRemoteResource(resourceName);
                break;
            }
        }
    }
    
    /**
     * Clears only the resource and keeps its rank, so the next get call loads it again.
     */
    public void unloadResource() {
        lock.lock();
        loadedResource = null;
        lock.unlock();
    }

    /**
     * Hook for subclasses to normalise names, such as adding an extension, before lookup. It is
     * applied by getResource, getResourceInMemory, loadBetterResource and resourceLoaded.
     */
    protected String fixResourceName(String name) {
        return name;
    }

    /**
     * For a remote name that is not a package, the cached copy is deleted and a fresh download is
     * queued; its completion notification makes resourceLoaded try the load again.
     */
    private void failedToLoadResource(String resourceName) {
        if (com.welronix.system.ResourceLoader.getInstance().isRemoteResource(resourceName) && !RemotePackageManager.getSharedManager().isRemotePackage(resourceName)) { 
            RemoteResource.deleteCachedRemoteResource(resourceName);
            StoreResources.downloadLazyRemoteResource(resourceName);
        }
    }
    
    /**
     * Receives every StoreResources loaded notification, including ones for other loaders. Package
     * names are matched against the package name derived from each entry. Other names are matched
     * raw or after fixResourceName, and a match is swapped in only when it outranks the current
     * resource.
     */
    void resourceLoaded(Notification note) {
        String loadedResourceName = PropertyListFetcher.convertToString(note.getUserInfo().get(StoreResources.LOADED_RESOURCE_KEY), null);
        int newIndex = -1;
        final RemotePackageManager manager = RemotePackageManager.getSharedManager();
        if (manager.isRemotePackage(loadedResourceName)) {
            newIndex = CollectionUtilities.indexOfObjectPassingTest(resourceDefinition, new CollectionUtilities.Predicate<String>() {
                @Override
                public boolean test(String object, int index, boolean[] stop) {
                    return manager.packageNameFromURL(object).equals(loadedResourceName);
                }
            });
        } else {
            newIndex = CollectionUtilities.indexOfObjectPassingTest(resourceDefinition, new CollectionUtilities.Predicate<String>() {
                @Override
                public boolean test(String object, int index, boolean[] stop) {
                    return object.equals(loadedResourceName) || fixResourceName(object).equals(loadedResourceName);
                }
            });
        }
        
        if (newIndex != -1) {
            boolean changed = false;
            lock.lock();
            try {
                // With loaded index 2, a match at 0 or 1 is loaded; a match at 2 or later is
                // ignored.
                if (loadedResourceIndex > newIndex) {
                    changed = true;
                }
                if (changed) {
                    String resourceName = fixResourceName(resourceDefinition.get(newIndex));
                    if (resourceName.startsWith("preloadremote:")) {
                        resourceName = resourceName.substring(7);
                    }
                    T newResource = doLoadResource(resourceName);
                    if (newResource == null) {
                        failedToLoadResource(resourceName);
                        // On failure the current resource stays and no change is posted.
                        changed = false;
                    } else {
                        loadedResource = newResource;
                        loadedResourceIndex = newIndex;
                    }
                }
            } finally {
                lock.unlock();
            }
            if (changed) {
            	// Posted after the lock is released, so observers that call getResource cannot
            	// deadlock on it here.
            	NotificationCenter.getDefaultCenter().postNotificationOnMainThread(LOADED_RESOURCE_CHANGED_NOTIFICATION, this);
            }
        }
    }

    /**
     * Turns any exception from a subclass into null, so every caller treats it the same as a
     * failed load.
     */
    private T doLoadResource(String resourceName) {
        T result;
        try {
            result = loadResource(resourceName);
        } catch (Exception ex) {
            Log.e("Caught exception loading resource", ex);
            result = null;
        }
        return result;
    }

    /**
     * Must return null, or throw, when the name cannot be loaded, so the caller moves on to the
     * next alternative.
     */
    protected abstract T loadResource(String resourceName);

    /**
     * Fast path for getResourceInMemory that must not block on storage or the network; the default
     * null means no fast path.
     */
    protected T reloadResourceQuickly(String resourceName) {
        return null;
    }

    
    public static class AnimationResourceLoader extends ResourceLoader<Animation> {
        private boolean loadUsingSmartScaling = true;
        /**
         * Read on each loadResource call, so a change affects only later loads, not the animation
         * already held.
         */
        private float scaleFactor = Layout.DEFAULT_IMAGE_SCALE;
        private String resourceDefinitionName;
        
        public AnimationResourceLoader(String definitionName, Animation defaultValue) {
            super(definitionName, defaultValue);
            resourceDefinitionName = definitionName;
        }
        
        public AnimationResourceLoader(String definitionName, String defaultValue) {
        	super(definitionName, defaultValue);
        	resourceDefinitionName = definitionName;
        }
        
		@Override
		protected String fixResourceName(String name) {
		    // "hero" becomes "hero.animation"; this runs before the preload prefix is stripped, so
		    // "preloadremote:hero" ends up as "remote:hero.animation".
		    if (!name.endsWith(".animation")) {
		        name = name + ".animation";
		    }
		    return name;
		}
		
        @Override
        protected Animation loadResource(String resourceName) {
            return Animation.load(resourceName, loadUsingSmartScaling, scaleFactor);
        }
        
        public float getScaleFactor() {
        	return scaleFactor;
        }
        
        public void setScaleFactor(float scaleFactor) {
        	this.scaleFactor = scaleFactor;
        }
        
        public boolean getLoadUsingSmartScaling() {
        	return loadUsingSmartScaling;
        }
        
        public void setLoadUsingSmartScaling(boolean smartScaling) {
        	this.loadUsingSmartScaling = smartScaling;
        }
        
        public String getResourceDefinitionName() {
        	return resourceDefinitionName;
        }
    }

    public static class TextureResourceLoader extends ResourceLoader<Texture2D> {
        /**
         * OPAQUE unless the three-argument constructor is used; it is passed to TextureManager on
         * every load.
         */
        private BitmapTextureDataProvider.Format format;

        public TextureResourceLoader(String definitionName, Texture2D defaultValue) {
            super(definitionName, defaultValue);
        	format = BitmapTextureDataProvider.Format.OPAQUE;
        }
        
        public TextureResourceLoader(String definitionName, String defaultValue) {
        	super(definitionName, defaultValue);
        	format = BitmapTextureDataProvider.Format.OPAQUE;
        }
        
        public TextureResourceLoader(String definitionName, String defaultValue, BitmapTextureDataProvider.Format format) {
        	super(definitionName, defaultValue);
            this.format = format;
        }
        
        @Override
        public String fixResourceName(String name) {
            // A null result means there is no automatic substitute, so the name is kept as given.
            String result = AutomaticTextureDataProvider.automaticName(name);
            return (result != null ? result : name);
        }
        
        @Override
        protected Texture2D loadResource(String resourceName) {
        	return TextureManager.getTexture(resourceName, format);
        }
    }
    
    public static class ImageResourceLoader extends ResourceLoader<Image> {
        
        public ImageResourceLoader(String definitionName, Image defaultValue) {
            super(definitionName, defaultValue);
        }

        public ImageResourceLoader(String definitionName, String defaultValue) {
        	super(definitionName, defaultValue);
        }
        
        @Override
        public String fixResourceName(String name) {
            String result = AutomaticTextureDataProvider.automaticName(name);
            return (result != null ? result : name);
        }

        @Override
        protected Image loadResource(String resourceName) {
            Image result = Image.getImage(resourceName);
            // Invalid placeholders are reported as null so that getResource tries the next
            // alternative instead of keeping a broken image.
            if (result instanceof Image.InvalidImage || result != null && result.getTexture() == Texture2D.getInvalidTexture()) {
                result = null;
            }
            return result;
        }
        
        @Override
        protected Image reloadResourceQuickly(String resourceName) {
            // Looks only in the image cache, never loading from storage, which keeps
            // getResourceInMemory non-blocking.
            Image result = Image.getCachedImage(resourceName);
            if (result instanceof Image.InvalidImage) {
                result = null;
            }
            return result;
        }
        
        @Override
        protected boolean resourceExists(String name) {
            // A cached image counts as existing even when the platform loader cannot see its file.
            return Image.getCachedImage(name) != null || super.resourceExists(name);
        }
    }

    public static class PhysicsModelResourceLoader extends ResourceLoader<BumpMapPhysicsBoundModel> {
        /**
         * Fully qualified class name of a BumpMapPhysicsBoundModel subclass to create instead of
         * the base class, or null to use the base class.
         */
        String customClassName;
        
        public PhysicsModelResourceLoader(String definitionName, BumpMapPhysicsBoundModel defaultValue, String customClass) {
            super(definitionName, defaultValue);
            customClassName = customClass;
        }
            
        public PhysicsModelResourceLoader(String definitionName, String defaultValue, String customClass) {
        	super(definitionName, defaultValue);
        	customClassName = customClass;
        }
        
        @Override
        protected BumpMapPhysicsBoundModel loadResource(String resourceName) {
            // Falls back to a plain BumpMapPhysicsBoundModel when the class is missing, is not a
            // subclass, or cannot be built, so a bad class name never stops loading.
            Class<BumpMapPhysicsBoundModel> customClass = null;
            if (customClassName != null) {
                try {
                    customClass = (Class<BumpMapPhysicsBoundModel>) Class.forName(customClassName);
                } catch (ClassNotFoundException ex) {
                    Log.e("Unable to load custom class %s", ex, customClassName);
                }
                if (customClass != null && !BumpMapPhysicsBoundModel.class.isAssignableFrom(customClass)) {
                    customClass = null;
                }
            }
            if (customClass != null) {
                try {
                    // Requires a public constructor that takes the resource name as a single
                    // String argument.
                    Constructor<BumpMapPhysicsBoundModel> constructor = customClass.getConstructor(String.class);
                    return constructor.newInstance(resourceName);
                } catch (Exception ex) {
                    Log.e("Unable to instantiate custom class %s", ex, customClassName);
                }
            }
            return new BumpMapPhysicsBoundModel(resourceName);
        }
    }
}
