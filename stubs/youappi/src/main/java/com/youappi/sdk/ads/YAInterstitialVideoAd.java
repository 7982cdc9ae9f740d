// Stand-in for the YouAppi SDK: only the members the adapters call; no ads are fetched.
package com.youappi.sdk.ads;

import com.youappi.sdk.BaseAd;

public class YAInterstitialVideoAd extends BaseAd {

    public YAInterstitialVideoAd(String adUnitId) {
        super(adUnitId);
    }

    public void setInterstitialVideoAdListener(InterstitialVideoAdListener listener) {
        setListener(listener);
    }

    /**
     * The video starts, then ends or is skipped (the stand-in plays no media, so at second 0).
     */
    @Override
    protected void playVideo(BaseAd.AdListener listener, String adUnitId, boolean skipped) {
        InterstitialVideoAdListener videoListener = (InterstitialVideoAdListener) listener;
        videoListener.onVideoStart(adUnitId);
        if (skipped) {
            videoListener.onVideoSkipped(adUnitId, 0);
        } else {
            videoListener.onVideoEnd(adUnitId);
        }
    }

    public interface InterstitialVideoAdListener extends BaseAd.AdListener {
        void onVideoStart(String adUnitId);

        void onVideoEnd(String adUnitId);

        void onVideoSkipped(String adUnitId, int position);
    }
}
