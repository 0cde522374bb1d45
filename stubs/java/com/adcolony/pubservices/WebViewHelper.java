// Stand-in for the AdColony pub-services SDK: passes SDK events to a toast's page; nothing is sent
// here.
package com.adcolony.pubservices;

import android.webkit.WebView;

final class WebViewHelper
{
    private WebViewHelper()
    {
    }

    static void send(WebView webView, int type, String arg)
    {
    }
}
