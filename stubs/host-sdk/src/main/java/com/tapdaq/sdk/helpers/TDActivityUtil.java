// Replacement for the host mediation SDK, which is not in this repository.
package com.tapdaq.sdk.helpers;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

public class TDActivityUtil {

    /**
     * True when the activity is declared in the app's manifest.
     */
    public static boolean IsActivityAvailable(Context context, Class<?> activity) {
        try {
            context.getPackageManager().getActivityInfo(new ComponentName(context, activity), 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            TLog.debug(activity.getName() + " is not declared in the manifest");
            return false;
        }
    }
}
