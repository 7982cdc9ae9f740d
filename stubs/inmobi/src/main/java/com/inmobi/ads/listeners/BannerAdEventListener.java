// Stand-in for the InMobi SDK: only the members the adapters call; no ads are fetched.
package com.inmobi.ads.listeners;

import com.inmobi.ads.InMobiAdRequestStatus;
import com.inmobi.ads.InMobiBanner;

import java.util.Map;

/**
 * Banner events as overridable no-ops; a click arrives as onAdClicked.
 */
public abstract class BannerAdEventListener implements InMobiBanner.BannerAdListener {

    @Override
    public void onAdLoadSucceeded(InMobiBanner banner) {
    }

    @Override
    public void onAdLoadFailed(InMobiBanner banner, InMobiAdRequestStatus status) {
    }

    @Override
    public void onAdDisplayed(InMobiBanner banner) {
    }

    @Override
    public void onAdDismissed(InMobiBanner banner) {
    }

    public void onAdClicked(InMobiBanner banner, Map<Object, Object> params) {
    }

    @Override
    public final void onAdInteraction(InMobiBanner banner, Map<Object, Object> params) {
        onAdClicked(banner, params);
    }

    @Override
    public void onUserLeftApplication(InMobiBanner banner) {
    }

    @Override
    public void onAdRewardActionCompleted(InMobiBanner banner, Map<Object, Object> rewards) {
    }
}
