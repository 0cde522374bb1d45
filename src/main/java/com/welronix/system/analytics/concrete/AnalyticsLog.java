/*
 * Logging helpers for the analytics subsystem that record warnings and errors in the queue's
 * summary and, while echoMessagesToConsole is true, also echo them to the platform log under one
 * tag. Debug messages go only to the console. errorWhileSending hands send failures for a list of
 * batch summaries to the queue.
 */
package com.welronix.system.analytics.concrete;

import com.welronix.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;

public class AnalyticsLog {
    private static final String TAG = "ConcreteAnalytics";
    public static boolean echoMessagesToConsole = true;

    public static void w(String format, Object... args) {
       ConcreteAnalytics.getQueue().logToSummary("Warning:" + String.format(format, args));
        if (echoMessagesToConsole) {
            Log.tagW(TAG, format, args);
        }
    }

    public static void e(String format, Throwable e, Object... args) {
        // The summary copy gets the fully formatted message plus the whole stack trace as text,
        // while the console copy passes the raw format, throwable and arguments to the logger.
        ConcreteAnalytics.getQueue().logToSummary("Error:" + String.format(format, args) + ((e != null) ? (": " + getStackTraceString(e)) : ""));
        if (echoMessagesToConsole) {
            Log.tagE(TAG, format, e, args);
        }
    }

    private static String getStackTraceString(Throwable e) {
        StringWriter writer = new StringWriter();
        e.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    public static void d(String format, Object... args) {
        if (echoMessagesToConsole) {
            Log.tagD(TAG, format, args);
        }
    }

    public static void errorWhileSending(List<BatchSummary> summaries, String format, Throwable e, Object context) {
        // The queue gets two strings: a detailed one with context and exception, and a short one
        // with only the format. In AnalyticsClient, the context is the summaries list itself, so
        // its string form appears in the detailed message.
        ConcreteAnalytics.getQueue().errorWhileSending(summaries, "Error:" + format + context + ": " + e, "Error:" + format);
        if (echoMessagesToConsole) {
            Log.tagE(TAG, format + context, e);
        }
    }
}
