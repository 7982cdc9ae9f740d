// Stand-in for the Mintegral SDK: only the members the adapter calls; no ads are fetched.
package com.mintegral.msdk.out;

public interface RewardVideoListener extends BaseVideoHandler.Callbacks {
    void onAdClose(boolean isCompleteView, String rewardName, float rewardAmount);
}
