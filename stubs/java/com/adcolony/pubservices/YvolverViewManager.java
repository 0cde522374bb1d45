// Stand-in for the AdColony pub-services SDK: shows the SDK's overlay; no overlay is ever shown here.
package com.adcolony.pubservices;

class YvolverViewManager
{
    private static YvolverViewManager instance;

    static synchronized YvolverViewManager getInstance()
    {
        if (instance == null)
            instance = new YvolverViewManager();
        return instance;
    }

    void openOverlay(String id, boolean animated, boolean fromToast, int toastType, String sourceId)
    {
    }

    boolean isOverlayShowing()
    {
        return false;
    }
}
