// Stand-in for the Mintegral SDK: only the members the adapter calls; no ads are fetched.
package com.mintegral.msdk.interstitialvideo.out;

import android.content.Context;

import com.mintegral.msdk.out.BaseVideoHandler;

public class MTGBidInterstitialVideoHandler extends BaseVideoHandler {

    private InterstitialVideoListener mListener;

    public MTGBidInterstitialVideoHandler(Context context, String unitId) {
        super(context, unitId);
    }

    public void setInterstitialVideoListener(InterstitialVideoListener listener) {
        mListener = listener;
        setCallbacks(listener);
    }

    public void loadFromBid(String bidToken) {
        startLoad(true, bidToken);
    }

    public boolean isBidReady() {
        return ready();
    }

    public void showFromBid() {
        play();
    }

    @Override
    protected void close(boolean completeView) {
        mListener.onAdClose(completeView);
    }
}
