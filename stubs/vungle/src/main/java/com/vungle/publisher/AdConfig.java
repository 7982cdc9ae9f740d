// Stand-in for the Vungle SDK: only the members the adapters call; no ads are fetched.
package com.vungle.publisher;

/**
 * Options of one play.
 */
public class AdConfig {

    private boolean mBackButtonImmediatelyEnabled = true;

    /**
     * The stub never reads this value, so it has no effect on a play.
     */
    public void setBackButtonImmediatelyEnabled(boolean enabled) {
        mBackButtonImmediatelyEnabled = enabled;
    }
}
