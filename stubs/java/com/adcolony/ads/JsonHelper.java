// Stand-in for the AdColony SDK: reads values out of message JSON; missing keys read as 0, "" or
// false.
package com.adcolony.ads;

import org.json.JSONObject;

class JsonHelper {

    static int getInt(JSONObject json, String key) {
        return json.optInt(key);
    }

    static String getString(JSONObject json, String key) {
        return json.optString(key);
    }

    static boolean getBoolean(JSONObject json, String key) {
        return json.optBoolean(key);
    }
}
