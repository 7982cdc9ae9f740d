// Stand-in for the InMobi SDK: only the members the adapters call; no ads are fetched.
package com.inmobi.ads.listeners;

import com.inmobi.ads.InMobiAdRequestStatus;
import com.inmobi.ads.InMobiInterstitial;

import java.util.Map;

/**
 * Interstitial events as overridable no-ops; a click arrives as onAdClicked and a reward as
 * onRewardsUnlocked.
 */
public abstract class InterstitialAdEventListener implements InMobiInterstitial.InterstitialAdListener2 {

    @Override
    public void onAdLoadSucceeded(InMobiInterstitial ad) {
    }

    @Override
    public void onAdLoadFailed(InMobiInterstitial ad, InMobiAdRequestStatus status) {
    }

    @Override
    public void onAdReceived(InMobiInterstitial ad) {
    }

    public void onAdClicked(InMobiInterstitial ad, Map<Object, Object> params) {
    }

    @Override
    public final void onAdInteraction(InMobiInterstitial ad, Map<Object, Object> params) {
        onAdClicked(ad, params);
    }

    @Override
    public void onAdWillDisplay(InMobiInterstitial ad) {
    }

    @Override
    public void onAdDisplayed(InMobiInterstitial ad) {
    }

    @Override
    public void onAdDisplayFailed(InMobiInterstitial ad) {
    }

    @Override
    public void onAdDismissed(InMobiInterstitial ad) {
    }

    @Override
    public void onUserLeftApplication(InMobiInterstitial ad) {
    }

    public void onRewardsUnlocked(InMobiInterstitial ad, Map<Object, Object> rewards) {
    }

    @Override
    public final void onAdRewardActionCompleted(InMobiInterstitial ad, Map<Object, Object> rewards) {
        onRewardsUnlocked(ad, rewards);
    }

    public void onRequestPayloadCreated(byte[] payload) {
    }

    public void onRequestPayloadCreationFailed(InMobiAdRequestStatus status) {
    }
}
