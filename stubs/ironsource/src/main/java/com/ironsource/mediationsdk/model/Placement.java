// Stand-in for the IronSource SDK: only the members the adapters call; no ads are fetched.
package com.ironsource.mediationsdk.model;

/**
 * A rewarded placement and the reward it grants.
 */
public class Placement {

    private final String mRewardName;
    private final int mRewardAmount;

    public Placement(String rewardName, int rewardAmount) {
        mRewardName = rewardName;
        mRewardAmount = rewardAmount;
    }

    public String getRewardName() {
        return mRewardName;
    }

    public int getRewardAmount() {
        return mRewardAmount;
    }
}
