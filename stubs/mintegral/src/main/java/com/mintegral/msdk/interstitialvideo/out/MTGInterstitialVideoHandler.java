// Stand-in for the Mintegral SDK: only the members the adapter calls; no ads are fetched.
package com.mintegral.msdk.interstitialvideo.out;

import android.content.Context;

import com.mintegral.msdk.out.BaseVideoHandler;

public class MTGInterstitialVideoHandler extends BaseVideoHandler {

    private InterstitialVideoListener mListener;

    public MTGInterstitialVideoHandler(Context context, String unitId) {
        super(context, unitId);
    }

    public void setInterstitialVideoListener(InterstitialVideoListener listener) {
        mListener = listener;
        setCallbacks(listener);
    }

    public void load() {
        startLoad(false, null);
    }

    public boolean isReady() {
        return ready();
    }

    public void show() {
        play();
    }

    @Override
    protected void close(boolean completeView) {
        mListener.onAdClose(completeView);
    }
}
