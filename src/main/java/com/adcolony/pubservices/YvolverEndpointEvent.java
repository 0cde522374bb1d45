/*
 * Queued event that calls the URL stored in the base config under the endpoint key, without an API
 * key, and hands the outcome to its callback.
 */
package com.adcolony.pubservices;

class YvolverEndpointEvent extends YvolverEvent
{
    final YvolverBaseImpl base;

    YvolverEndpointEvent(YvolverBaseImpl base, EventQueue queue)
    {
        super(queue);
        this.base = base;
    }

    @Override
    public void execute()
    {
        // The URL is looked up when the event runs, not when it is queued.
        ApiClient.getInstance().callEndpoint(base.config.getValue(YvolverDefines.ENDPOINT_URL_KEY), null, null, false,
                                             null, 1, new YvolverEndpointCallback(this));
	}
}
