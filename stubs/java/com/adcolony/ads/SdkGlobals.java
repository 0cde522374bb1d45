// Stand-in for the AdColony SDK: state shared across the ads package.
package com.adcolony.ads;

import android.content.Context;

class SdkGlobals {

    /**
     * Set by AdColony.configure; null before that.
     */
    static Context context;
}
