// Stand-in for the YouAppi SDK: only the members the adapters call; no ads are fetched.
package com.youappi.sdk.ads;

import com.youappi.sdk.BaseAd;

public class YAInterstitialAd extends BaseAd {

    public YAInterstitialAd(String adUnitId) {
        super(adUnitId);
    }

    public void setInterstitialAdListener(InterstitialAdListener listener) {
        setListener(listener);
    }

    public interface InterstitialAdListener extends BaseAd.AdListener {
    }
}
