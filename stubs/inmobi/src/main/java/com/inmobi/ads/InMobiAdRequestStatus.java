// Stand-in for the InMobi SDK: only the members the adapters call; no ads are fetched.
package com.inmobi.ads;

import com.inmobi.sdk.InMobiSdk;

/**
 * Why a load failed.
 */
public class InMobiAdRequestStatus {

    private final String mMessage;

    InMobiAdRequestStatus(String message) {
        mMessage = message;
    }

    public String getMessage() {
        return mMessage;
    }

    /**
     * The failure of a load of this placement now, or null when an ad is served: every positive
     * placement id serves once the SDK is initialised.
     */
    static InMobiAdRequestStatus check(long placementId) {
        if (!InMobiSdk.isInitialised()) {
            return new InMobiAdRequestStatus("InMobi SDK is not initialised");
        }
        if (placementId <= 0) {
            return new InMobiAdRequestStatus("No ad for placement " + placementId);
        }
        return null;
    }
}
