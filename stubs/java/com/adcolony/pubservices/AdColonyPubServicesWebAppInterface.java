// Stand-in for the AdColony pub-services SDK: the object a toast's page reaches as "Android"; it
// hands the page's requests to the bridge.
package com.adcolony.pubservices;

public class AdColonyPubServicesWebAppInterface
{
    private final YvolverWebBridgeInterface bridge;

    AdColonyPubServicesWebAppInterface(YvolverWebBridgeInterface bridge)
    {
        this.bridge = bridge;
    }
}
