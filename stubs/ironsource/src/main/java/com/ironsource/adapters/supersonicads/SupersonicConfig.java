// Stand-in for the IronSource SDK: only the members the adapters call; no ads are fetched.
package com.ironsource.adapters.supersonicads;

/**
 * Settings read when the SDK starts.
 */
public class SupersonicConfig {

    private static final SupersonicConfig sConfig = new SupersonicConfig();

    private boolean mClientSideCallbacks;

    public static SupersonicConfig getConfigObj() {
        return sConfig;
    }

    public void setClientSideCallbacks(boolean clientSideCallbacks) {
        mClientSideCallbacks = clientSideCallbacks;
    }

    public boolean getClientSideCallbacks() {
        return mClientSideCallbacks;
    }
}
