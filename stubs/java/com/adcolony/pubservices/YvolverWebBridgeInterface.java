// Stand-in for the AdColony pub-services SDK: what a toast's page may ask of the app.
package com.adcolony.pubservices;

import android.webkit.WebView;

import java.util.Map;

interface YvolverWebBridgeInterface
{
    WebView getWebview();

    void handleCloseButtonParameters(Map<String, Object> params);

    void handleClose();

    void handleOpenOverlay();

    void handleOpenOverlayItem(String id, String detail);
}
