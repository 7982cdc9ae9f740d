// Replacement for the host mediation SDK, which is not in this repository.
package com.tapdaq.sdk.helpers;

import android.util.Log;

/**
 * The host's log. Debug lines are written only while debugging is enabled.
 */
public class TLog {

    private static final String TAG = "Tapdaq";
    private static boolean sDebugEnabled;

    public static boolean isDebugEnabled() {
        return sDebugEnabled;
    }

    public static void setDebugEnabled(boolean enabled) {
        sDebugEnabled = enabled;
    }

    public static void debug(String message) {
        if (sDebugEnabled) {
            Log.d(TAG, String.valueOf(message));
        }
    }

    public static void error(String message) {
        Log.e(TAG, String.valueOf(message));
    }

    public static void error(Throwable throwable) {
        Log.e(TAG, String.valueOf(throwable), throwable);
    }
}
