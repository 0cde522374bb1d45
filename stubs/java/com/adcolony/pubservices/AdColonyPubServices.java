// Stand-in for the AdColony pub-services SDK: its public face, of which the code uses the log levels.
package com.adcolony.pubservices;

public final class AdColonyPubServices
{
    private AdColonyPubServices()
    {
    }

    /**
     * Declared from least to most verbose; PubServicesLog compares ordinals.
     */
    public enum LogLevel
    {
        LOG_LEVEL_ERROR,
        LOG_LEVEL_INFO,
        LOG_LEVEL_DEBUG
    }
}
