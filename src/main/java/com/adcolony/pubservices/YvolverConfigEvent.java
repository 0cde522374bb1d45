/*
 * Queued event that clears the config and init success flags, then requests the config endpoint
 * with the stored key and secret; its callback later sets the config flag from the reply.
 */
package com.adcolony.pubservices;

class YvolverConfigEvent extends YvolverEvent
{
    final YvolverBaseImpl base;
    final String apiKey;
    final String apiSecret;

    YvolverConfigEvent(YvolverBaseImpl base, EventQueue queue, String apiKey, String apiSecret)
    {
        super(queue);
        this.base = base;
        this.apiKey = apiKey;
        this.apiSecret = apiSecret;
    }

    @Override
    public void execute()
    {
        // Reset first so an earlier success is not read while this request is still in flight.
        base._yvolverConfigSuccess = false;
        base._yvolverInitSuccess = false;
        ApiClient.getInstance().callEndpointWithApiKey(apiKey, apiSecret, null, "config", false,
                                                  null, 0, new YvolverConfigCallback(this));
    }
}
