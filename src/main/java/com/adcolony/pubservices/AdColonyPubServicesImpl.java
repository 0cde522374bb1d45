/*
 * A lazily created singleton that plugs fixed settings into YvolverBaseImpl: its log tag, an empty
 * key list and a device-token handler that does nothing. Saving state and sending commands go
 * through fields shared from the base class (scheduleStats, statsManager, rewardsManager), each
 * reached via the one instance.
 */
package com.adcolony.pubservices;

import java.util.ArrayList;
import java.util.Map;

class AdColonyPubServicesImpl extends YvolverBaseImpl
{
    private static AdColonyPubServicesImpl instance;
    /**
     * Synchronized so that concurrent first calls create just one instance, whose constructor runs
     * initialize().
     */
    static synchronized AdColonyPubServicesImpl getInstance()
    {
        if (instance == null)
            instance = new AdColonyPubServicesImpl();
        return instance;
    }
    
    private AdColonyPubServicesImpl()
    {
        initialize();
    }
    
    @Override
    protected String getTag()
    {
        return "AdColonyPubServices";
    }
    
    @Override
    protected ArrayList<String> initializeKeys() 
    {
        ArrayList<String> result = new ArrayList<>();
        return result;
    }
    
    @Override
    protected void handleDeviceToken (Map<String, Object> tok)
    {
    }
    
    @Override
    protected void saveState() 
    {
        // The save is posted to scheduleStats rather than run on the caller's thread, and
        // isStatsEnabled is checked when the runnable runs, not when it is posted.
        getInstance().scheduleStats.post (new Runnable () 
        {
            @Override
            public void run() 
            {
                if (AdColonyPubServicesImpl.this.isStatsEnabled())
                {
                    AdColonyPubServicesImpl.this.statsManager.save (true);
                }
            }
        });
    }
    
    @Override
    protected boolean provideCanShowInAppPurchasePage()
    {
        return getInstance().canShowInAppPurchasePage;
    }

    protected void sendCommand (final String s)
    {
        // Returns silently before setup or when disabled; any exception from rewardsManager goes
        // to handleException instead of reaching the caller.
        if (!DisplayUtils.isInitialized() || isYvolverDisabled())
            return;
        
        try
        {
            getInstance().rewardsManager.sendCommand (s);
        }
        catch (Exception e)
        {
            handleException (e);
        }       
    }
}
