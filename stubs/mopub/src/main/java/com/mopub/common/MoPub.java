// Stand-in for the MoPub SDK: only the members the adapters call; no ads are fetched.
package com.mopub.common;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.mopub.common.privacy.PersonalInfoManager;

/**
 * SDK start-up. Initialisation finishes (posted to the main thread) only when the configuration
 * names an ad unit; it then creates the personal info manager, which is null until then.
 */
public class MoPub {

    public static final String SDK_VERSION = "1.0.0-stand-in";

    private static PersonalInfoManager sPersonalInfoManager;

    public static void initializeSdk(Context context, SdkConfiguration configuration, final SdkInitializationListener listener) {
        String adUnitId = configuration == null ? null : configuration.mAdUnitId;
        if (context == null || adUnitId == null || adUnitId.isEmpty()) {
            // Without an ad unit id the SDK never finishes initialising.
            return;
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            sPersonalInfoManager = new PersonalInfoManager();
            if (listener != null) {
                listener.onInitializationFinished();
            }
        });
    }

    public static PersonalInfoManager getPersonalInformationManager() {
        return sPersonalInfoManager;
    }

    public static boolean isSdkInitialized() {
        return sPersonalInfoManager != null;
    }
}
