/*
 * A static logging gate whose level defaults to LOG_LEVEL_DEBUG. Only info and error reach
 * android.util.Log, each when the current level's ordinal is at least that level's ordinal;
 * verbose, debug, warning and logException discard their input.
 */
package com.adcolony.pubservices;

import android.util.Log;

class PubServicesLog
{
    static AdColonyPubServices.LogLevel level = AdColonyPubServices.LogLevel.LOG_LEVEL_DEBUG;
    static AdColonyPubServices.LogLevel getLevel()
    {
        return level;
    }
    
    protected static void logException (final Exception e)
    {
    }
    
    static void verbose (String tag, String str)
    {
    }

    static void debug (String tag, String str)
    {
    }

    static void info (String tag, String str)
    {
        if (getLevel().ordinal() >= AdColonyPubServices.LogLevel.LOG_LEVEL_INFO.ordinal ())
            Log.i (tag, str);
    }

    static void warning (String tag, String str)
    {
    }

    static void error (String tag, String str) 
    {
        if (getLevel().ordinal() >= AdColonyPubServices.LogLevel.LOG_LEVEL_ERROR.ordinal ())
            Log.e (tag, str);
    }

}
