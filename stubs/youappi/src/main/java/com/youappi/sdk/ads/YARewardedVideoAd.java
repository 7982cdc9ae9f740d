// Stand-in for the YouAppi SDK: only the members the adapters call; no ads are fetched.
package com.youappi.sdk.ads;

import com.youappi.sdk.BaseAd;

public class YARewardedVideoAd extends BaseAd {

    public YARewardedVideoAd(String adUnitId) {
        super(adUnitId);
    }

    public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
        setListener(listener);
    }

    /**
     * The video starts, then either ends and rewards the viewer or is skipped (at second 0: the
     * stand-in plays no media).
     */
    @Override
    protected void playVideo(BaseAd.AdListener listener, String adUnitId, boolean skipped) {
        RewardedVideoAdListener videoListener = (RewardedVideoAdListener) listener;
        videoListener.onVideoStart(adUnitId);
        if (skipped) {
            videoListener.onVideoSkipped(adUnitId, 0);
        } else {
            videoListener.onVideoEnd(adUnitId);
            videoListener.onRewarded(adUnitId);
        }
    }

    public interface RewardedVideoAdListener extends YAInterstitialVideoAd.InterstitialVideoAdListener {
        void onRewarded(String adUnitId);
    }
}
