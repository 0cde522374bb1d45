/*
 * Exposes one build stamp string constant for the native layer.
 */
package com.welronix.pbachallenge.util;

public class PBANativeVersion {

    public static final String NATIVE_VERSION = "2017-01-19 13:25:23.565";
}
