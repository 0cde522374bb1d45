/*
 * Fetches remote configuration through the Google Play services Config API, turns the keys of the
 * "configns:games" namespace into a nested Dictionary, caches it in application storage as a
 * property list with an MD5 checksum spliced in, and hands the result to queued callbacks on the
 * main thread. The constructor connects the client, and app lifecycle hooks disconnect it before
 * stop and reconnect it before start. Each successful connection calls onConnected, which
 * refreshes and posts "ConfigManagerNewConfigLoaded" when the newly cached bytes differ from the
 * last known checksum. Concurrent load requests share one fetch: the callback list and the
 * in-flight flag are guarded by a single lock and swapped out when the fetch finishes.
 */
package com.welronix.pbachallenge.gameservices.google;

import android.os.Bundle;

import com.welronix.pbachallenge.game.CheatCodes;
import com.welronix.pbachallenge.game.StoreData;
import com.welronix.pbachallenge.util.RunnableWith1Parameter;
import com.welronix.system.ConcreteApplication;
import com.welronix.system.saving.Store;
import com.welronix.ui.Director;
import com.welronix.util.Dictionary;
import com.welronix.util.Log;
import com.welronix.util.NotificationCenter;
import com.welronix.util.PropertyList;
import com.welronix.util.PropertyListWriter;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.config.Config;
import com.google.android.gms.config.ConfigApi;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ConfigManager extends com.welronix.pbachallenge.gameservices.ConfigManager implements
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    private static final String TAG = "ConfigManager";

    private static final String CACHED_FILE_NAME = "cached_google_config";
    /**
     * Length of an MD5 digest; the loader uses this constant while the writer uses
     * getDigestLength(), and both give 16 for MD5.
     */
    private static final int CHECKSUM_LENGTH = 16;

    /**
     * Callbacks waiting for the fetch in progress; read and replaced only while holding lock.
     */
    private List<RunnableWith1Parameter<Dictionary>> callbacks = new ArrayList<RunnableWith1Parameter<Dictionary>>();
    /**
     * True from the moment a load request starts a fetch until finishFetchingConfiguration
     * delivers on the main thread; guarded by lock.
     */
    private boolean refreshingData;
    private final Object lock = new Object();

    private GoogleApiClient configClient;

    public ConfigManager() {
        configClient = new GoogleApiClient.Builder(ConcreteApplication.getConcreteApplication(), this, this)
                .addApi(Config.API).build();
        configClient.connect();

        // Disconnecting here and connecting again before start means every return to the
        // foreground triggers onConnected and therefore a fresh refresh.
        ConcreteApplication.getConcreteApplication().runBeforeStop(new Runnable() {

            @Override
            public void run() {
                // disconnect when we're stopping
                if (configClient.isConnected() || configClient.isConnecting()) {
                    configClient.disconnect();
                }
            }
        });

        ConcreteApplication.getConcreteApplication().runBeforeStart(new Runnable() {

            @Override
            public void run() {
                // connect again when we start up
                configClient.connect();
            }
        });
    }

    private void refreshConfiguration() {
        loadConfigurationI(new RunnableWith1Parameter<Dictionary>() {
            @Override
            public void run(Dictionary info) {
                // "different" is false on any error and true only when a new config was cached and
                // its checksum differs from the last one known in memory.
                if (info.getBoolean("different")) {
                    NotificationCenter.getDefaultCenter().postNotification("ConfigManagerNewConfigLoaded", this);
                }
            }
        });
    }

    @Override
    protected void loadConfigurationI(RunnableWith1Parameter<Dictionary> callback) {
        // A null callback is rejected before it is queued, so no fetch starts on its behalf.
        if (callback == null) {
            Log.tagW(TAG, "Null callback passed to loadConfigurationI. Not getting the configuration.");
            return;
        }
        boolean start = false;
        // Check-and-set under the lock lets only the first caller start a fetch; later callers
        // just queue and receive the same result. The fetch itself starts outside the lock.
        synchronized (lock) {
            callbacks.add(callback);
            if (!refreshingData) {
                refreshingData = true;
                start = true;
            }
        }
        if (start) {
            fetchConfiguration();
        }
    }

    private void fetchConfiguration() {
        ConfigApi.FetchConfigRequest.Builder requestBuilder = new ConfigApi.FetchConfigRequest.Builder();
        // Test mode asks for draft values and lets the cache expire after 5 seconds; otherwise the
        // expiry is 3600 seconds unless store data overrides it with
        // "googleConfigCacheExpirationSeconds".
        if (CheatCodes.testGoogleConfig) {
            requestBuilder.addCustomVariable("_rcn_developer", "true");
            requestBuilder.addCustomVariable("draft", "true");
            requestBuilder.setCacheExpirationSeconds(5);
        } else {
            int duration = 3600;// number of seconds to wait until the cache expires
            Dictionary storeData = StoreData.getStoreData();
            if (storeData != null) {
                duration = storeData.getInt("googleConfigCacheExpirationSeconds", duration);
            }
            requestBuilder.setCacheExpirationSeconds(duration);
        }
        try {
            PendingResult<ConfigApi.FetchConfigResult> result = Config.ConfigApi.fetchConfig(configClient,
                    requestBuilder.build());

            result.setResultCallback(new ResultCallback<ConfigApi.FetchConfigResult>() {
                @Override
                public void onResult(ConfigApi.FetchConfigResult result) {
                    handleFetchConfigResult(result);
                }
            });
        } catch (Exception e) {
            // A synchronous failure still goes through finishFetchingConfiguration so queued
            // callbacks run and refreshingData is cleared; otherwise every later load would only
            // queue and never fetch.
            Log.tagE(TAG, "Unable to fetch config.", e);
            finishFetchingConfiguration(null, "API threw exception: " + e);
        }
    }

    /**
     * Take the results of the fetch config call and turn it into our config plist.
     */
    private void handleFetchConfigResult(ConfigApi.FetchConfigResult result) {
        // A failed status is passed on as an error string with no config, leaving the cache
        // untouched.
        if (!result.getStatus().isSuccess()) {
            Log.tagW(TAG, "Unable to retrieve configuration. Status: %s", result.getStatus());
            finishFetchingConfiguration(null, "Status = " + result.getStatus() + "; "
                    + result.getStatus().getStatusMessage());
            return;
        }
        Map<String, Set<String>> allConfigKeys = result.getAllConfigKeys();
        // The key names are joined only for the log message; callbacks get the short "Namespace
        // missing" error.
        if (!allConfigKeys.containsKey("configns:games")) {
            String all = "";
            for (String key : allConfigKeys.keySet()) {
                all += key + ", ";
            }
            Log.tagW(TAG, "All config keys does not contain %s. There were %d keys: %s",
                    "configns:games", allConfigKeys.size(), all);
            finishFetchingConfiguration(null, "Namespace missing");
            return;
        }
        Set<String> keys = allConfigKeys.get("configns:games");
        Dictionary finalConfig = new Dictionary();
        for (String key : keys) {
            String finalKey = key;
            // check to see if this is the beginning of a big string...
            // Look to see if there are any number of digits at the end of the key
            int i = key.length();
            char c;
            do {
                // Walks back over trailing digits; i stops at the last non-digit, or at -1 for an
                // all-digit key, where the space sentinel ends the loop. For "msgEXTRA12", i stops
                // at index 7.
                i--;
                c = i >= 0 ? key.charAt(i) : ' ';
            } while (c >= '0' && c <= '9');
            Object value;
            // With i at the final "A", the five characters ending there must spell "EXTRA", and i
            // > 4 requires at least one character before them. For "msgEXTRA12" that is indices 3
            // to 7.
            if (i < key.length() && i > 4 && "EXTRA".regionMatches(0, key, i - 4, 5)) {
                // If it ends with "EXTRA" followed by a number, only the
                // "EXTRA0" part is handled; it gives us the name of the item,
                // and from there we can find the rest in the series.
                if (key.endsWith("EXTRA0")) {
                    // A long value arrives split over "nameEXTRA0", "nameEXTRA1", and so on. For
                    // "msgEXTRA0" the key becomes "msg", and the chunks are concatenated in order
                    // until the first missing index.
                    finalKey = key.substring(0, key.length() - 6);
                    value = result.getAsString(key, "(null)", "configns:games");
                    // look for more.
                    for (i = 1; result.hasConfiguredValue(finalKey + "EXTRA" + i,
                            "configns:games"); i++) {
                        value = ((String) value)
                                + result.getAsString(finalKey + "EXTRA" + i, "(null)", "configns:games");
                    }
                } else {
                    // Chunks after EXTRA0 are skipped because the loop above already appended
                    // them.
                    continue;
                }
            } else {
                value = result.getAsString(key, "(null)", "configns:games");
            }
            // An empty value keeps the '0' default, so it stays an empty string and is never
            // handed to the JSON parser.
            char firstCharacter = '0';
            if (((String) value).length() > 0) {
                firstCharacter = ((String) value).charAt(0);
            }
            // A leading '"' parses as a JSON string, which removes the quotes and escapes. If
            // parsing fails, the raw string is kept.
            if (firstCharacter == '[' || firstCharacter == '{' || firstCharacter == '"') {
                // Values that look like JSON are parsed.
                try {
                    Object parsed = new JSONTokener((String) value).nextValue();
                    value = convertJsonValue(parsed);
                } catch (JSONException e) {
                    Log.tagE(TAG, "Unable to parse what looked like a JSON value: %s", e, value);
                }
            }
            // Starting at position 0 splits the whole key on dots.
            put(finalConfig, finalKey, 0, value);
        }
        finishFetchingConfiguration(finalConfig, null);
    }

    /**
     * Insert the given key/value pair into the dictionary. If the key has dots, then it goes into inner dictionaries.
     *
     * @param keyStart
     *            The part of the key to start with. If you need the whole thing, pass 0.
     */
    private void put(Dictionary dictionary, String key, int keyStart, Object value) {
        // Each dot descends one level, reusing an existing inner dictionary or creating one. For
        // "a.b.c" it recurses with keyStart 2, then 4, and stores the value under "c" inside a ->
        // b.
        int dot = key.indexOf('.', keyStart);
        if (dot != -1) {
            String subKey = key.substring(keyStart, dot);
            Dictionary subDictionary = dictionary.getDictionary(subKey, false);
            if (subDictionary == null) {
                subDictionary = new Dictionary();
                dictionary.put(subKey, subDictionary);
            }
            put(subDictionary, key, dot + 1, value);
        } else {
            String finalKey = key.substring(keyStart);
            dictionary.put(finalKey, value);
        }
    }

    /**
     * Nested objects and arrays are converted recursively. Other values, including
     * JSONObject.NULL, pass through as returned by opt.
     */
    private Dictionary toDictionary(JSONObject jsonObj) {
        Dictionary result = new Dictionary();
        Iterator<String> keys = jsonObj.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = jsonObj.opt(key);
            result.put(key, convertJsonValue(value));
        }
        return result;
    }

    private Object convertJsonValue(Object value) {
        if (value instanceof JSONObject) {
            value = toDictionary((JSONObject) value);
        } else if (value instanceof JSONArray) {
            value = toList((JSONArray) value);
        }
        return value;
    }

    private List<Object> toList(JSONArray array) {
        int len = array.length();
        List<Object> result = new ArrayList<Object>(len);
        for (int i = 0; i < len; i++) {
            Object value = array.opt(i);
            result.add(convertJsonValue(value));
        }
        return result;
    }

    /**
     * Serializing and checksumming happen on the calling thread; only the callback delivery moves
     * to the main thread.
     */
    protected void finishFetchingConfiguration(final Dictionary result, String errorMessage) {
        boolean different = false;
        if (result != null) {
            different = cacheConfigServicesFile(result);
        }
        // Built once and shared by every queued callback, so callbacks see the same Dictionary
        // instance.
        final Dictionary callbackParameters = new Dictionary();
        if (result != null) {
            callbackParameters.put("config", result);
        }
        if (errorMessage != null) {
            callbackParameters.put("error", errorMessage);
        }
        callbackParameters.put("different", different);

        // We want this to run on the main thread so that the callbacks are also run on the main thread.
        Director.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                List<RunnableWith1Parameter<Dictionary>> callbacksToDeliver;
                // Swapping in a fresh list and clearing the flag before delivery means a callback
                // that calls loadConfigurationI again queues into the new list and starts a new
                // fetch, instead of changing the list being iterated.
                synchronized (lock) {
                    refreshingData = false;
                    callbacksToDeliver = callbacks;
                    callbacks = new ArrayList<RunnableWith1Parameter<Dictionary>>();
                }

                for (RunnableWith1Parameter<Dictionary> callback : callbacksToDeliver) {
                    callback.run(callbackParameters);
                }

            }
        }, false);
    }

    /**
     * In-memory copy of the config last read from or written to the cache file, with its MD5. The
     * checksum is what "different" is compared against.
     */
    Dictionary cachedPlist;
    byte[] cachedChecksum;

    @Override
    protected Dictionary getCachedConfigurationI() {
        // Loaded lazily; a missing or corrupt file leaves cachedPlist null, so every call reads
        // the file again.
        if (cachedPlist == null) {
            loadCachedConfigServicesFile();
        }
        return cachedPlist;
    }

    /**
     * File layout: plist bytes up to the offset table, then 16 checksum bytes, then the offset
     * table and trailer. The last 4 bytes hold the offset-table start already shifted by 16.
     */
    private Dictionary loadCachedConfigServicesFile() {
        byte[] buffer = Store.readData(CACHED_FILE_NAME, Store.StoreLocationType.APPLICATION);
        if (buffer == null) {
            return null;
        }
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            // Same as length - 4, so the big-endian int comes from the final 4 bytes.
            int offset = buffer.length - 8 + 4;
            int pos = (buffer[offset + 0] << 24) & 0xff000000 | (buffer[offset + 1] << 16) & 0xff0000
                    | (buffer[offset + 2] << 8) & 0xff00 | (buffer[offset + 3]) & 0xff;
            // The digest skips the 16 checksum bytes. In a 116-byte file with pos 96, it covers
            // bytes 0 to 79 and 96 to 115, which are exactly the bytes the writer hashed.
            messageDigest.update(buffer, 0, pos - CHECKSUM_LENGTH);
            messageDigest.update(buffer, pos, buffer.length - pos);
            byte[] sum = messageDigest.digest();
            boolean same = true;
            for (int i = 0; i < sum.length; i++) {
                same = same && sum[i] == buffer[(pos - CHECKSUM_LENGTH) + i];
            }
            if (!same) {
                Log.tagW(TAG, "Cached data is corrupt/invalid");
                return null;
            }
            // The parse gets the whole buffer, checksum included; it depends on the stored
            // offset-table pointer that the writer shifted past the inserted bytes.
            PropertyList plist = new PropertyList(buffer);
            cachedPlist = (Dictionary) plist.getRootObject();
            cachedChecksum = sum;
            return cachedPlist;
        } catch (Exception e) {
            // A buffer too short or with an out-of-range pointer throws here and is treated like a
            // missing cache.
            Log.tagE(TAG, "Error loading store data", e);
            return null;
        }
    }

    /**
     * Cache the file
     *
     * @param configDictionary
     *            The dictionary representing the config
     * @return Whether the cached file is different from the old one
     */
    private boolean cacheConfigServicesFile(Dictionary configDictionary) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        try {
            PropertyListWriter.writeObjectToStream(configDictionary, stream);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        byte[] bytes = stream.toByteArray();
        MessageDigest messageDigest;
        try {
            messageDigest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return false;
        }
        // The checksum goes between the data written by the
        // PropertyListWriter, and the offset table
        int offsetOffset = bytes.length - 4;
        // compute the new offsetTableStart, by shifting the offset by the
        // checksum length
        int offsetTableStart = ((bytes[offsetOffset + 0] & 0xff) << 24) | ((bytes[offsetOffset + 1] & 0xff) << 16)
                | ((bytes[offsetOffset + 2] & 0xff) << 8) | (bytes[offsetOffset + 3]) & 0xff;
        // Shifted by 16 before hashing, so the stored pointer, and the digest over it, already
        // match the file once the checksum is inserted. For a 100-byte plist whose table starts at
        // 80, the pointer becomes 96.
        offsetTableStart += messageDigest.getDigestLength(); // shift it by
        // checksum's
        // length
        bytes[offsetOffset + 0] = (byte) (offsetTableStart >>> 24);
        bytes[offsetOffset + 1] = (byte) (offsetTableStart >>> 16);
        bytes[offsetOffset + 2] = (byte) (offsetTableStart >>> 8);
        bytes[offsetOffset + 3] = (byte) (offsetTableStart);
        // Restored to 80 so that it marks where the plist bytes are split around the digest.
        offsetTableStart -= messageDigest.getDigestLength();
        messageDigest.update(bytes);
        byte[] digest = messageDigest.digest();
        Store.StoreOutputStream outputStream = Store.openDataForWriting(CACHED_FILE_NAME,
                Store.StoreLocationType.APPLICATION);
        try {
            // Writes bytes 0 to 79, then the 16-byte digest, then bytes 80 to 99, giving a
            // 116-byte file.
            outputStream.write(bytes, 0, offsetTableStart);
            outputStream.write(digest);
            outputStream.write(bytes, offsetTableStart, bytes.length - offsetTableStart);
        } catch (IOException e) {
            Log.tagE(TAG, "Error caching store data", e);
            outputStream.abort();
        } finally {
            try {
                outputStream.close();
            } catch (IOException e) {
            }
        }
        // With no checksum known in this session (cache never loaded or written yet), the first
        // fetch always counts as different.
        boolean result = cachedChecksum == null || !Arrays.equals(cachedChecksum, digest);
        cachedChecksum = digest;
        cachedPlist = configDictionary;
        return result;
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        // we do not care
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        // Each connection, including the one made before start, requests a refresh.
        refreshConfiguration();
    }

    @Override
    public void onConnectionSuspended(int cause) {
        // we do not care
    }
}
