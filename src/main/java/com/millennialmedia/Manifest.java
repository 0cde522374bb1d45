package com.millennialmedia;

/**
 * The <code>Manifest</code> class contains the custom permission required by the Millennial Media advertising SDK.
 */
public final class Manifest {
    /**
     * The <code>Manifest.permission</code> class contains the
     * {@link #C2D_MESSAGE} custom permission required by the
     * Millennial Media advertising SDK.
     */
    public static final class permission {
        /**
         * A compile-time constant, so callers inline this string and must be recompiled if it
         * changes.
         */
        public static final String C2D_MESSAGE = "com.welronix.pbachallenge_androidmarket.permission.C2D_MESSAGE";
    }
}
