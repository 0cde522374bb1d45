/*
 * Holds one process-wide configuration backend, set through setConfigManager, and forwards the two
 * static calls to it. Until a backend is set, loadConfiguration reports an error dictionary to its
 * callback and getCachedConfiguration returns null.
 */
package com.welronix.pbachallenge.gameservices;

import com.welronix.pbachallenge.util.RunnableWith1Parameter;
import com.welronix.util.Dictionary;

public abstract class ConfigManager {
    public static final String NEW_CONFIG_LOADED_NOTIFICATION = "ConfigManagerNewConfigLoaded";
    public static final String CONFIG_KEY = "config";
    public static final String ERROR_KEY = "error";
    public static final String DIFFERENT_KEY = "different";

    private static ConfigManager instance;
    
    public static void setConfigManager(ConfigManager m) {
        instance = m;
    }
    
    /**
     * With no backend, the callback still runs, right away, with a dictionary that holds only the
     * message under ERROR_KEY. A null callback is skipped.
     */
    public static void loadConfiguration(RunnableWith1Parameter<Dictionary> callback) {
        if(instance == null) {
            if(callback != null) {
                callback.run(Dictionary.dictionaryWithObjectsAndKeys("No ConfigManager specified", ERROR_KEY));
            }
        } else {
            instance.loadConfigurationI(callback);
        }
    }
    
    public static Dictionary getCachedConfiguration() {
        return (instance == null ? null : instance.getCachedConfigurationI());
    }
    
    protected abstract void loadConfigurationI(RunnableWith1Parameter<Dictionary> callback);
    protected abstract Dictionary getCachedConfigurationI();
}
