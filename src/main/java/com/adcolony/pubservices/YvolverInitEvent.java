/*
 * Queued event, built with the config event as its dependency, that sends device data, a reason,
 * an optional session token and refreshed asset signatures to the init endpoint. It first reports
 * the dependency's outcome, then sends only if the config flag is set and an API secret exists;
 * its callback sets the init flag.
 */
package com.adcolony.pubservices;

import java.util.HashMap;
import java.util.Map;

class YvolverInitEvent extends YvolverEvent
{
    final YvolverBaseImpl base;
    final String reason;
    /**
     * Handed to resolveApiKey to choose the key used for the request.
     */
    final Map apiKeyMap;

    YvolverInitEvent(YvolverBaseImpl base, EventQueue queue, YvolverEvent configEvent, String reason, Map apiKeyMap)
    {
        super(queue, configEvent);
        this.base = base;
        this.reason = reason;
        this.apiKeyMap = apiKeyMap;
    }

    @Override
    public void execute()
    {
        // Cleared up front, so each early exit below leaves init marked unsuccessful.
        base._yvolverInitSuccess = false;
        // Propagate the outcome of the event this one depends on
        if(!isDependencyChecked()){
            if(getDependency().isSuccessful()){
                onDependencySucceeded();
            }else{
                onDependencyFailed(getDependency().getError());
            }
        }
        // If config failed, nothing is sent and no init callback is created.
        if(base._yvolverConfigSuccess)
        {
            if(base._apiSecret == null)
            {
                PubServicesLog.error(base.getTag(), "Invalid api key");
                return;
            }
            Map<String, String> sendDataMap = new HashMap<String, String>();

            sendDataMap.put("data", base.deviceData.getSerializedData());
            sendDataMap.put("reason", reason);
            // The token key is left out entirely when there is no session token.
            if(base._sessionToken != null)
                sendDataMap.put("s2s_session_token", base._sessionToken);
            // Refreshed before being read so the request carries the current signatures.
            base.assetManager.updateAssetSignatures();
            sendDataMap.put("asset_signatures", base.assetManager.getAssetSignatures().toString());
            ApiClient.getInstance().callEndpointWithApiKey(base.resolveApiKey(apiKeyMap), base.config.getValue(YvolverDefines.INIT_URL_KEY),
                                                      sendDataMap, "init", false,
                                                      null, 1, new YvolverInitCallback(this));
        }
    }
}
