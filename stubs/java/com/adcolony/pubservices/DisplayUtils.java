// Stand-in for the AdColony pub-services SDK: display helpers and error texts. The stand-in never
// sets up its display, so it never counts as initialized.
package com.adcolony.pubservices;

import android.content.res.Resources;

final class DisplayUtils
{
    private DisplayUtils()
    {
    }

    static boolean isInitialized()
    {
        return false;
    }

    static int dpToPx(int dp)
    {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * The name of the YvolverError with that ordinal.
     */
    static String getErrorMessage(int errorCode)
    {
        YvolverDefines.YvolverError[] errors = YvolverDefines.YvolverError.values();
        if (errorCode >= 0 && errorCode < errors.length)
            return errors[errorCode].name();
        return "Unknown error " + errorCode;
    }
}
