// Replacement for the host mediation SDK, which is not in this repository.
package com.tapdaq.sdk;

import android.content.Context;

/**
 * The host's entry point: its version and the privacy and user settings the publisher gave it.
 */
public class Tapdaq {

    private static final Tapdaq INSTANCE = new Tapdaq();

    private final TapdaqConfig mConfig = new TapdaqConfig();

    public static Tapdaq getInstance() {
        return INSTANCE;
    }

    public static String getSDKVersion() {
        return "7.3.2";
    }

    public TapdaqConfig config() {
        return mConfig;
    }

    public TapdaqConfig config(Context context) {
        return mConfig;
    }

    public boolean isConsentGiven(Context context) {
        return mConfig.isConsentGiven();
    }

    public STATUS isUserSubjectToGDPR(Context context) {
        return mConfig.isUserSubjectToGDPR();
    }

    public boolean isAgeRestrictedUser(Context context) {
        return mConfig.getAgeRestrictedUserStatus() == STATUS.TRUE;
    }
}
