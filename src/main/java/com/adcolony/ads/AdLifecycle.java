/*
 * Package-private contract for components that start, stop, load configuration from a JSONObject
 * and report an integer state.
 */
package com.adcolony.ads;

import org.json.JSONObject;

interface AdLifecycle {

    void start();

    void stop();

    void loadConfig(JSONObject adData);

    int getState();
}
