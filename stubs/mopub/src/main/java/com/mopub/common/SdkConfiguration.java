// Stand-in for the MoPub SDK: only the members the adapters call; no ads are fetched.
package com.mopub.common;

/**
 * The settings MoPub.initializeSdk starts with: the ad unit id that identifies the app.
 */
public class SdkConfiguration {

    final String mAdUnitId;

    private SdkConfiguration(String adUnitId) {
        mAdUnitId = adUnitId;
    }

    public static class Builder {

        private final String mAdUnitId;

        public Builder(String adUnitId) {
            mAdUnitId = adUnitId;
        }

        public SdkConfiguration build() {
            return new SdkConfiguration(mAdUnitId);
        }
    }
}
