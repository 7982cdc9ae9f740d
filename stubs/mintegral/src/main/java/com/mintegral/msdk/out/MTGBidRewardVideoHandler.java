// Stand-in for the Mintegral SDK: only the members the adapter calls; no ads are fetched.
package com.mintegral.msdk.out;

import android.content.Context;

public class MTGBidRewardVideoHandler extends BaseVideoHandler {

    private RewardVideoListener mListener;

    public MTGBidRewardVideoHandler(Context context, String unitId) {
        super(context, unitId);
    }

    public void setRewardVideoListener(RewardVideoListener listener) {
        mListener = listener;
        setCallbacks(listener);
    }

    public void loadFromBid(String bidToken) {
        startLoad(true, bidToken);
    }

    public boolean isBidReady() {
        return ready();
    }

    /**
     * Ignores both ids; the real SDK sends them with server-side reward callbacks.
     */
    public void showFromBid(String rewardId, String userId) {
        play();
    }

    @Override
    protected void close(boolean completeView) {
        mListener.onAdClose(completeView, "", completeView ? 1 : 0);
    }
}
