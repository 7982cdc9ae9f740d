// Stand-in for the Mintegral SDK: only the members the adapter calls; no ads are fetched.
package com.mintegral.msdk.out;

import android.content.Context;

public class MTGRewardVideoHandler extends BaseVideoHandler {

    private RewardVideoListener mListener;

    public MTGRewardVideoHandler(Context context, String unitId) {
        super(context, unitId);
    }

    public void setRewardVideoListener(RewardVideoListener listener) {
        mListener = listener;
        setCallbacks(listener);
    }

    public void load() {
        startLoad(false, null);
    }

    public boolean isReady() {
        return ready();
    }

    /**
     * Ignores userId; the real SDK sends it with server-side reward callbacks.
     */
    public void show(String userId) {
        play();
    }

    @Override
    protected void close(boolean completeView) {
        mListener.onAdClose(completeView, "", completeView ? 1 : 0);
    }
}
