package com.welronix.util;

/**
 * Contains the native layer version.
 */
public class NativeVersion
{
    /**
     * Build timestamp of the native layer, used only as a constant string.
     */
    public static final String NATIVE_VERSION = "2017-01-19 13:20:02.331";
}
