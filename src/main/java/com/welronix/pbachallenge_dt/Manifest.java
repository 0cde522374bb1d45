/*
 * Holds a permission name string as a constant in a nested class.
 */
package com.welronix.pbachallenge_dt;

public final class Manifest { 
    public static final class permission { 
        public static final String C2D_MESSAGE="com.welronix.pbachallenge_androidmarket.permission.C2D_MESSAGE";
    } 
}
