// Stand-in for the AdColony pub-services SDK: the core its implementation builds on. Nothing calls
// the network, so config and init never succeed; the stand-in keeps no stats, never learns of the
// app's visibility, and so never shows a toast.
package com.adcolony.pubservices;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Map;

abstract class YvolverBaseImpl
{
    boolean _yvolverConfigSuccess;
    boolean _yvolverInitSuccess;
    String _apiSecret;
    String _sessionToken;
    boolean canShowInAppPurchasePage;

    Config config;
    DeviceData deviceData;
    Assets assetManager;
    Stats statsManager;
    Rewards rewardsManager;
    Handler scheduleStats;

    /**
     * Null: the stand-in is never started with a context.
     */
    private Context context;
    private Handler uiHandler;

    protected void initialize()
    {
        config = new Config();
        deviceData = new DeviceData();
        assetManager = new Assets();
        statsManager = new Stats();
        rewardsManager = new Rewards();
        uiHandler = new Handler(Looper.getMainLooper());
        scheduleStats = uiHandler;
    }

    protected abstract String getTag();

    protected abstract ArrayList<String> initializeKeys();

    protected abstract void handleDeviceToken(Map<String, Object> tok);

    protected abstract void saveState();

    protected abstract boolean provideCanShowInAppPurchasePage();

    boolean isStatsEnabled()
    {
        return false;
    }

    boolean isYvolverDisabled()
    {
        return false;
    }

    void handleException(Exception e)
    {
        PubServicesLog.logException(e);
    }

    /**
     * The map's "api_key" entry, or null.
     */
    String resolveApiKey(Map apiKeyMap)
    {
        return apiKeyMap == null ? null : (String) apiKeyMap.get("api_key");
    }

    boolean isAppVisible()
    {
        return false;
    }

    boolean isReady()
    {
        return _yvolverInitSuccess;
    }

    /**
     * Nothing is sent.
     */
    void trackEvent(String name, Map<String, Object> data)
    {
    }

    Config getConfig()
    {
        return config;
    }

    DeviceData getDeviceData()
    {
        return deviceData;
    }

    Context getContext()
    {
        return context;
    }

    Context getApplicationContext()
    {
        return context == null ? null : context.getApplicationContext();
    }

    Handler getUiHandler()
    {
        return uiHandler;
    }

    /**
     * Values the service sends in its config; none is ever received here.
     */
    static class Config
    {
        String getValue(String key)
        {
            return null;
        }

        long getToastDelayMs()
        {
            return 0;
        }
    }

    static class DeviceData
    {
        int getApiLevel()
        {
            return Build.VERSION.SDK_INT;
        }

        String getSerializedData()
        {
            try
            {
                return new JSONObject().put("api_level", getApiLevel()).toString();
            }
            catch (JSONException e)
            {
                return "{}";
            }
        }
    }

    /**
     * Signatures of downloaded assets; nothing is ever downloaded here.
     */
    static class Assets
    {
        void updateAssetSignatures()
        {
        }

        JSONObject getAssetSignatures()
        {
            return new JSONObject();
        }
    }

    static class Stats
    {
        void save(boolean now)
        {
        }
    }

    /**
     * Commands for the rewards service; nothing is sent.
     */
    static class Rewards
    {
        void sendCommand(String command)
        {
        }
    }
}
