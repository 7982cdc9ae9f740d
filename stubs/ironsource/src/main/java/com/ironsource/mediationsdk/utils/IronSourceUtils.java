// Stand-in for the IronSource SDK: only the members the adapters call; no ads are fetched.
package com.ironsource.mediationsdk.utils;

public class IronSourceUtils {

    /**
     * Fixed string here; the SDK returns its own version.
     */
    public static String getSDKVersion() {
        return "stand-in";
    }
}
