// Stand-in for the MoPub SDK: only the members the adapters call; no ads are fetched.
package com.mopub.common;

/**
 * The reward a rewarded video grants: its label and amount, and whether it was earned.
 */
public final class MoPubReward {

    private final boolean mSuccessful;
    private final String mLabel;
    private final int mAmount;

    private MoPubReward(boolean successful, String label, int amount) {
        mSuccessful = successful;
        mLabel = label;
        mAmount = amount;
    }

    public static MoPubReward success(String label, int amount) {
        return new MoPubReward(true, label, amount);
    }

    public static MoPubReward failure() {
        return new MoPubReward(false, "", 0);
    }

    public boolean isSuccessful() {
        return mSuccessful;
    }

    public String getLabel() {
        return mLabel;
    }

    public int getAmount() {
        return mAmount;
    }
}
