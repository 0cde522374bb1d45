package com.welronix.pbachallenge.gamedata;

import com.welronix.system.RemotePackageManager;
import com.welronix.system.RemoteResource;
import com.welronix.system.crashreport.Asserts;
import com.welronix.ui.Director;
import com.welronix.ui.gl.ScaledImageDataProvider;
import com.welronix.util.Log;
import com.welronix.util.NotificationCenter;
import com.welronix.util.ReflectionUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class StoreResources {
    /**
     * Owner tag for packages loaded here. Only packages with this owner are released by
     * deleteRemotePackagesNotRequired.
     */
    private static final String STORE_RESOURCES_PACKAGE_OWNER = "StoreResources";
    private static final String TAG = STORE_RESOURCES_PACKAGE_OWNER;
    public static final String LOADED_NOTIFICATION = "PBAStoreResourcesLoaded";
    public static final String LOADED_RESOURCE_KEY = "resourcecName";
    
    private static RemoteResourceLoader runningLoader = null;
    /**
     * Starts empty rather than null so setActiveResourceDefinitions can read from it before the
     * first configuration scan.
     */
    private static Map<List<String>, String> resourceListToIdentifier = Collections.emptyMap();
    private static Map<String, List<String>> identifierToResourceList = null;
    /**
     * Only ever increases, so an identifier that is dropped is never given to a different list
     * later.
     */
    private static int nextIdentifier = 0;
    private static final String RESOURCE_SCHEME = "pbaresource://";
    
    private static HashSet<String> downloadingLazyResources = new HashSet<String>();
    
    /**
     * Synchronized so that replacing runningLoader and starting its successor happen as one step.
     * The previous loader is canceled, and the new one begins downloading only after it has
     * stopped.
     */
    public synchronized static void downloadResourcesInDictionary(Map<String, ?> dict) {
        RemoteResourceLoader oldLoader = runningLoader;
        if (oldLoader != null) {
            oldLoader.cancelLoad();
        }
            
        runningLoader = new RemoteResourceLoader();
        runningLoader.scanDictionary(dict);
        runningLoader.setupResourceIdentifiers();
        runningLoader.startAfter(oldLoader);
    }
    
    /**
     * Keeps the existing identifier for any list that was already registered, so identifiers stay
     * stable across reconfiguration. Lists no longer present are dropped. Lists are keys by value,
     * so equal contents share one identifier.
     */
    private static void setActiveResourceDefinitions(List<List<String>> resourceList) {
        Map<String, List<String>> newIdentifierToResourceList = new HashMap<String, List<String>>();
        Map<List<String>, String> newResourceListToIdentifier = new HashMap<List<String>, String>();
        for (List<String> list : resourceList) {
            String identifier = resourceListToIdentifier.get(list);
            if (identifier == null) {
                identifier = RESOURCE_SCHEME + nextIdentifier;
                nextIdentifier++;
            }
            newIdentifierToResourceList.put(identifier, list);
            newResourceListToIdentifier.put(list, identifier);
        }
        identifierToResourceList = newIdentifierToResourceList;
        resourceListToIdentifier = newResourceListToIdentifier;
    }
    
    /**
     * Definitions with one entry may use that entry as their identifier. This matches the
     * single-entry fallback in ResourceLoader. A multi-entry list without an identifier triggers
     * an assertion.
     */
    public static String getUniqueIdentifier(List<String> resourceDefinition) {
        String result = null;
        if (resourceDefinition != null) {
            result = resourceListToIdentifier.get(resourceDefinition);
            if (result == null) {
                if (resourceDefinition.size() == 1) {
                    result = resourceDefinition.get(0);
                } else {
                    Asserts.CSAssert(false, "No identifier available for resource definition: %s", resourceDefinition);
                }
            }
        }
        
        return result;
    }
    
    public static List<String> getResourceDefinition(String identifier) {
        return (identifierToResourceList == null ? null : identifierToResourceList.get(identifier));
    }
    
    /**
     * At most one background download per name runs at a time; repeated requests while one is in
     * flight are ignored. The name is removed after the attempt, even a failed one, so it can be
     * retried later.
     */
    public static void downloadLazyRemoteResource(final String resourceName) {
        synchronized (downloadingLazyResources) {
            if (downloadingLazyResources.contains(resourceName)) {
                // We're already trying to download this.
                return;
            }
            downloadingLazyResources.add(resourceName);
        }
        
        Director.runOnBackgroundThread(new Runnable() {
            public void run() {
                File localFile = RemoteResource.getLocalFileForRemoteResource(resourceName, true);
                if (localFile != null) {
                    // Listeners receive the name exactly as requested, including its "remote:"
                    // prefix.
                    NotificationCenter.getDefaultCenter().postNotification(LOADED_NOTIFICATION, null, Collections.singletonMap(LOADED_RESOURCE_KEY, resourceName));
                }
                synchronized (downloadingLazyResources) {
                    downloadingLazyResources.remove(resourceName);
                }
            }
        });
    }
    
    /**
     * One configuration pass. It scans the configuration data for resource definitions, prunes
     * stale cache, then downloads required files and packages on a background thread.
     */
    private static class RemoteResourceLoader {
        // These track resources referenced anywhere in the configuration data.

        /** Every resource definition (list of alternative definition to try, in preferred order, for some resource) that references remote resources */
        List<List<String>> resourceDefinitionsToLoad = new ArrayList<List<String>>();
        /** The remote resources that must be downloaded up front */
        List<String> requiredRemoteResources = new ArrayList<String>();
        /** All the remote resources that should be downloaded lazily */
        List<String> lazyRemoteResources = new ArrayList<String>();
        /** The names of all required remote packages */
        Set<String> requiredRemotePackages = new HashSet<String>();

        /** True if the load has been canceled */
        boolean canceled;
        /** True if this loader is still loading things */
        boolean running;
        
        
        public void cancelLoad() {
            canceled = true;
        }
        
        /**
         * Blocks the caller until the previous loader finishes, so two loaders never prune or
         * download at the same time. Being interrupted while waiting cancels this loader.
         */
        public void startAfter(RemoteResourceLoader previous) {
            if (previous != null) {
                synchronized (previous) {
                    while (previous.running) {
                        try {
                            previous.wait();
                        } catch (InterruptedException e) {
                            canceled = true;
                            return;
                        }
                    }
                }
            }
            synchronized (this) {
                if (!canceled) {
                    running = true;
                }
            }
            if (running) {
                Director.runOnBackgroundThread(new ReflectionUtils.MethodRunner(this, "loadRequiredResources"));
            }
        }
        
        /**
         * Scans the given dictionary for any lists consisting of resource definitions (i.e. all strings)
         */
        @SuppressWarnings("unchecked")
        private void scanDictionary(Map<?, ?> dict) {
            for (Object key : dict.keySet()) {
                Object value = dict.get(key);
                if (value instanceof Map<?, ?>) {
                    scanDictionary((Map<?, ?>)value);
                } else if (value instanceof List<?>) {
                    scanList((List<?>)value);
                }
            }
        }

        private void setupResourceIdentifiers() {
            setActiveResourceDefinitions(resourceDefinitionsToLoad);
        }
    
        /**
         * Recognises remote names by prefix only. "preloadremote:" is included here, unlike the
         * system loader's check used elsewhere.
         */
        private static boolean isRemoteResource(String resourceName) {
            return resourceName.startsWith("preloadremote:") || resourceName.startsWith("remote:") || resourceName.startsWith("http:") || resourceName.startsWith("https:");
        }
        
        /**
         * Scans the given list recursively, looking for lists that consist of resource definitions. If it finds one
         * that also contains some remote resource definitions, then it adds that list to resourceDefinitionsToLoad
         * so it can be resolved later.
         */
        @SuppressWarnings("unchecked")
        private void scanList(List<?> list) {
            // A list counts as a definition only when every item is a string and at least one item
            // is remote. Nested maps or lists disqualify the outer list, but they are still
            // scanned themselves.
            boolean anyInvalid = false;
            boolean anyRemote = false;
            for (Object value : list) {
                if (value instanceof Map<?, ?>) {
                    scanDictionary((Map<?, ?>)value);
                    anyInvalid = true;
                } else if (value instanceof List<?>) {
                    scanList((List<?>)value);
                    anyInvalid = true;
                } else if (value instanceof String) {
                    if (isRemoteResource((String)value)) {
                        anyRemote = true;
                    }
                } else {
                    anyInvalid = true; // Found something other than a string, so not all items are strings.
                }
            }
            if (!anyInvalid && anyRemote) {
                resourceDefinitionsToLoad.add((List<String>)list);
            }
        }
    
        /**
         * Runs on a background thread. running is cleared and waiters are woken in all cases,
         * including cancellation and exceptions, so startAfter never waits forever.
         */
        void loadRequiredResources() {
            try {
                // First go through and find all of the remote resources we need to load.
                for (List<String> resourceDefinition : resourceDefinitionsToLoad) {
                    if (canceled) {
                        return;
                    }
                    findRequiredRemoteResources(resourceDefinition);
                }
                
                if (!canceled) {
                    // Must run after every definition has been examined; otherwise files still
                    // needed by a later definition could be deleted.
                    deleteRemoteResourcesNotInList(requiredRemoteResources, lazyRemoteResources);
                }
                if (!canceled) {
                    deleteRemotePackagesNotRequired();
                }
                
                // Now download all of the remote resource files
                for (String remoteResource : requiredRemoteResources) {
                    if (canceled) {
                        return;
                    }
                    File localFile = RemoteResource.getLocalFileForRemoteResource(remoteResource, true);
                    if (localFile != null) {
                        NotificationCenter.getDefaultCenter().postNotification(LOADED_NOTIFICATION, null, Collections.singletonMap(LOADED_RESOURCE_KEY, remoteResource));
                    }
                }
                for (String remotePackage : requiredRemotePackages) {
                    if (canceled) {
                        return;
                    }
                    if (RemotePackageManager.getSharedManager().loadPackage(RemotePackageManager.getSharedManager().packageNameFromURL(remotePackage), STORE_RESOURCES_PACKAGE_OWNER)) {
                    	NotificationCenter.getDefaultCenter().postNotification(LOADED_NOTIFICATION, null, Collections.singletonMap(LOADED_RESOURCE_KEY, remotePackage));
                    }
                }
            } finally {
                synchronized (this) {
                    running = false;
                    notifyAll();
                }
            }
        }
    
        /**
         * Scans the given resource definition to find the best choice of resource (following the rules for how the
         * resource loading code works) and then adds any remote resources to the appropriate list, requiredRemotePackages,
         * requiredRemoteResources, or lazyRemoteResources.
         */
        private void findRequiredRemoteResources(List<String> resourceDefinition) {
            com.welronix.system.ResourceLoader loader = com.welronix.system.ResourceLoader.getInstance();
            RemotePackageManager packageManager = RemotePackageManager.getSharedManager();
            
            for (String resourceName : resourceDefinition) {
                boolean preload = false;
                if (resourceName.startsWith("preloadremote:")) {
                    // Drops "preload" and keeps "remote:...", as in ResourceLoader.getResource.
                    resourceName = resourceName.substring(7);
                    preload = true;
                }
                if (loader.isRemoteResource(resourceName)) {
                    if (packageManager.isRemotePackage(resourceName)) {
                        requiredRemotePackages.add(packageManager.packageNameFromURL(resourceName));
                    } else if (preload) {
                        requiredRemoteResources.add(resourceName);
                    } else {
                        lazyRemoteResources.add(resourceName);
                        File localFile = RemoteResource.getLocalFileForRemoteResource(resourceName, false);
                        if (localFile == null) {
                            // A lazy resource that is not yet downloaded does not end the search.
                            // Later alternatives are still examined, so whatever will actually be
                            // displayed meanwhile is kept as well.
                            continue;
                        }
                    }
                    // We stop here, because other alternatives in the definition are ignored.
                    break;
                } else {
                    if (loader.localResourceExists(resourceName)) {
                        // If this resource exists locally, then we don't need to consider it, or any of the resources
                        // that come after it in the list.
                        break;
                    }
                }
            }
        }
        
        /**
         * Deletes any cached remote resources that are in neither of the given lists. Any deleted files get their
         * corresponding scaled images deleted from the scaled image cache.
         */
        private void deleteRemoteResourcesNotInList(List<String> preloadRemoteResourcesList, List<String> lazyRemoteResourcesList) {
            String[] cachedRemoteResourcesArry = RemoteResource.getCachedFiles();
            Set<String> testCollection = new HashSet<String>(preloadRemoteResourcesList);
            testCollection.addAll(lazyRemoteResourcesList);
            Set<String> toDeleteFromScaledCache = new HashSet<String>();
            for (String cached : cachedRemoteResourcesArry) {
                if (!testCollection.contains(cached)) {
                    Log.tagD(TAG, "Deleting remote resource %s because it is no longer necessary", cached);
                    RemoteResource.deleteCachedRemoteResource(cached);
                    // Turns a cached name into the key used by the scaled image cache by removing
                    // the extension and replacing ':' and '/' with '_'. For example,
                    // "remote:a/b.png" becomes "remote_a_b". A name without a '.' is used whole.
                    String cachedFilename = (cached.lastIndexOf('.') >= 0 ? cached.substring(0, cached.lastIndexOf('.')) : cached).replace(':', '_').replace("/", "_");
                    toDeleteFromScaledCache.add(cachedFilename);
                }
            }
            if (toDeleteFromScaledCache.size() > 0) {
                ScaledImageDataProvider.clearCachedImages(new ScaledImageDataProvider.CachedImageFilter() {
                    @Override
                    public boolean deleteCacheFile(String filename, String scaleFactorToTwoDecimals) {
                        return toDeleteFromScaledCache.contains(filename);
                    }
                });
            }
        }
        
        /**
         * Releases only this class's claim on each package, and only for packages not listed by
         * the current scan.
         */
        private void deleteRemotePackagesNotRequired() {
            RemotePackageManager packageManager = RemotePackageManager.getSharedManager();
            List<String> allPackages = packageManager.packagesOwnedBy(STORE_RESOURCES_PACKAGE_OWNER);
            for (String packageName : allPackages) {
                if (!requiredRemotePackages.contains(packageName)) {
                    Log.tagD(TAG, "Deleting remote package %s because it is no longer necessary", packageName);
                    packageManager.releasePackage(packageName, STORE_RESOURCES_PACKAGE_OWNER);
                }
            }
        }
    }
}
