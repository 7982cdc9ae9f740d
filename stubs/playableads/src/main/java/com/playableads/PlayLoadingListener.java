// Stand-in for the ZPlay (com.playableads) SDK: only the members the adapters call; no ads are fetched.
package com.playableads;

/**
 * Hears one presentPlayableAD call: start, end of the video, the incentive (rewarded zones only), a
 * click on the install button (when the viewer clicks) and the close, in that order; or an error.
 */
public interface PlayLoadingListener {

    void onVideoStart();

    void onVideoFinished();

    void playableAdsIncentive();

    void onLandingPageInstallBtnClicked();

    void onAdClosed();

    void onAdsError(int errorCode, String errorMsg);
}
