// Stand-in for the AdColony pub-services SDK: the SDK's core is its one implementation instance.
package com.adcolony.pubservices;

final class SdkCore
{
    private SdkCore()
    {
    }

    static YvolverBaseImpl getInstance()
    {
        return AdColonyPubServicesImpl.getInstance();
    }
}
