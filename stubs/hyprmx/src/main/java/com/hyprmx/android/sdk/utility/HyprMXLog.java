// Stand-in for the HyprMX SDK: only the members the adapters call; no offers are fetched.
package com.hyprmx.android.sdk.utility;

import android.util.Log;

public class HyprMXLog
{
    private static boolean sDebugEnabled;

    public static void enableDebugLogs(boolean enabled)
    {
        sDebugEnabled = enabled;
    }

    public static void d(String message)
    {
        if(sDebugEnabled)
        {
            Log.d("HyprMX", message);
        }
    }
}
