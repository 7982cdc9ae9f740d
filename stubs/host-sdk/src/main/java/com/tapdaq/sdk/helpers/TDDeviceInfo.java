// Replacement for the host mediation SDK, which is not in this repository.
package com.tapdaq.sdk.helpers;

import android.content.Context;
import android.content.res.Configuration;

public class TDDeviceInfo {

    public static boolean isTablet(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    public static boolean isDevicePortrait(Context context) {
        return context.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
    }

    public static String getDeviceOrientation(Context context) {
        return isDevicePortrait(context) ? "portrait" : "landscape";
    }

    public static float getResolutionFloat(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }
}
