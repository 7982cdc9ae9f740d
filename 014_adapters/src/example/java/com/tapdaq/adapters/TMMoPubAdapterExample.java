/*
 * Walks a host through the generation-B TMMoPubAdapter with the same credentials map and device
 * switching as generation A. Here each load and show takes a TDAdRequest carrying type, tag and
 * listener, with a null ad unit so the ids come from the credentials. The host's GDPR and consent
 * config is set first. Readiness is printed before and after idling, and consent is withdrawn
 * through setConsent, with MoPub's consent state printed before and after the change. The rewarded
 * show also takes an extra string argument, and the closing summary uses isAdReady per request.
 */
package com.tapdaq.adapters;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;

import com.mopub.common.MoPub;
import com.mopub.common.MoPubReward;
import com.mopub.mobileads.MoPubInterstitial;
import com.mopub.mobileads.MoPubRewardedVideos;
import com.tapdaq.sdk.STATUS;
import com.tapdaq.sdk.Tapdaq;
import com.tapdaq.sdk.adnetworks.TDAdRequest;
import com.tapdaq.sdk.adnetworks.TDMediationServiceProvider;
import com.tapdaq.sdk.common.TMAdError;
import com.tapdaq.sdk.common.TMBannerAdSizes;
import com.tapdaq.sdk.helpers.TLog;
import com.tapdaq.sdk.listeners.TMRewardAdListenerBase;
import com.tapdaq.sdk.model.TMAdSize;
import com.tapdaq.sdk.model.config.TDNetwork;
import com.tapdaq.sdk.model.launch.TMReward;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

/**
 * The host's part (generation B): settings, initialise, then load and show each ad type the
 * adapter offers. Prints what the host hears. Run: mvn -pl 014_adapters -am test
 * -Dtest=TMMoPubAdapterExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class TMMoPubAdapterExample {

    /**
     * Prints each callback with a label naming the ad type or size, so output from different
     * requests can be told apart.
     */
    static class Printer extends TMRewardAdListenerBase {
        private final String mType;

        Printer(String type) {
            mType = type;
        }

        @Override public void didLoad() { System.out.println(mType + ": loaded"); }
        @Override public void didFailToLoad(TMAdError error) { System.out.println(mType + ": failed to load " + error); }
        @Override public void didDisplay() { System.out.println(mType + ": displayed"); }
        @Override public void didClick() { System.out.println(mType + ": clicked"); }
        @Override public void didClose() { System.out.println(mType + ": closed"); }
        @Override public void didComplete() { System.out.println(mType + ": video complete"); }
        @Override public void didVerify(TMReward reward, boolean valid) { System.out.println(mType + ": reward " + reward + " verified " + valid); }
    }

    @Test
    public void run() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TLog.setDebugEnabled(true);
        // These config values are set before initialise, so the consent MoPub reports after idling
        // reflects them.
        Tapdaq.getInstance().config().setUserSubjectToGDPR(STATUS.TRUE);
        Tapdaq.getInstance().config().setConsentStatus(STATUS.TRUE);
        // Keys the adapter builds for a phone; its landscape interstitial id is left empty.
        Map<String, Object> creds = new HashMap<>();
        creds.put("banner_id_phone_standard", "unit-banner");
        creds.put("banner_id_phone_medium", "unit-mrec");
        creds.put("banner_id_phone_leaderboard", "unit-leaderboard");
        creds.put("banner_id_phone_skyscraper", "unit-skyscraper");
        creds.put("interstitial_id_phone_portrait", "unit-interstitial");
        creds.put("interstitial_id_phone_landscape", "");
        creds.put("video_interstitial_id_phone_portrait", "unit-video");
        creds.put("rewarded_video_id_phone", "unit-rewarded");
        // Keys it builds for a tablet; the tablet skyscraper id is left empty.
        creds.put("banner_id_tablet_medium", "unit-tablet-mrec");
        creds.put("banner_id_tablet_skyscraper", "");
        creds.put("interstitial_id_tablet_landscape", "unit-tablet-interstitial");
        TDNetwork network = new TDNetwork("MoPub", creds);
        TMMoPubAdapter adapter = new TMMoPubAdapter();
        TDMediationServiceProvider.getMediationService().addAdapter(adapter, network);
        adapter.initialise(activity);
        // Printed before and after idle(), to show whether setup finished within initialise or
        // only once the looper ran.
        System.out.println("status right after initialise " + adapter.getStatus());
        idle();
        System.out.println("status " + adapter.getStatus() + ", sdk " + adapter.getSdkVersion()
                + ", MoPub consent " + MoPub.getPersonalInformationManager().getConsent());
        // The user withdraws consent; the host forwards it.
        Tapdaq.getInstance().config().setConsentStatus(STATUS.FALSE);
        // As in the other examples, the host config is changed first and the adapter is told
        // second.
        adapter.setConsent(activity, false);
        System.out.println("consent withdrawn, MoPub consent " + MoPub.getPersonalInformationManager().getConsent());

        for (TMAdSize size : new TMAdSize[]{TMBannerAdSizes.STANDARD, TMBannerAdSizes.MEDIUM_RECT, TMBannerAdSizes.LEADERBOARD, TMBannerAdSizes.SKYSCRAPER,
                new TMAdSize(468, 60, "full_banner")}) {
            // Every banner request uses type 0 and a null ad unit, so the id comes from the
            // credentials key for this size and device.
            ViewGroup banner = adapter.loadAd(activity, size, new TDAdRequest(0, "home", null, new Printer("banner " + size.name)));
            idle();
            // loadAd may return null when no id applies to a size, so only returned banners are
            // clicked and destroyed.
            if (banner != null) {
                banner.performClick();
                adapter.destroyBanner(banner);
            }
        }

        // The device becomes a tablet held sideways: the adapter takes the tablet ids. A destroyed
        // banner no longer reports clicks; the empty skyscraper id brings MoPub's failure.
        String qualifiers = RuntimeEnvironment.getQualifiers();
        // Tablet width plus landscape. The qualifiers in force before this were saved just above
        // and are restored after the tablet steps.
        RuntimeEnvironment.setQualifiers("sw600dp-land");
        ViewGroup tabletBanner = adapter.loadAd(activity, TMBannerAdSizes.MEDIUM_RECT, new TDAdRequest(0, "home", null, new Printer("tablet banner medium_rect")));
        idle();
        tabletBanner.performClick();
        adapter.destroyBanner(tabletBanner);
        System.out.println("tablet banner medium_rect destroyed, then clicked again:");
        // A banner that has already been destroyed; no "clicked" line is expected after the
        // header.
        tabletBanner.performClick();
        // The tablet skyscraper id is an empty string, so the failure comes from MoPub after the
        // looper runs.
        adapter.loadAd(activity, TMBannerAdSizes.SKYSCRAPER, new TDAdRequest(0, "home", null, new Printer("tablet banner skyscraper")));
        idle();
        TDAdRequest tabletInterstitial = new TDAdRequest(1, "home", null, new Printer("tablet interstitial"));
        adapter.loadInterstitial(activity, tabletInterstitial);
        idle();
        // The same request object is passed to load and to show, and the show uses it for its
        // callbacks.
        adapter.showInterstitial(activity, tabletInterstitial);
        idle();
        RuntimeEnvironment.setQualifiers(qualifiers);

        // The simulated user clicks each full-screen ad once.
        MoPubInterstitial.setUserClicks(true);
        TDAdRequest interstitial = new TDAdRequest(1, "home", null, new Printer("interstitial"));
        adapter.loadInterstitial(activity, interstitial);
        idle();
        // Printed between load and show, while the interstitial should still be ready.
        System.out.println("isAdReady(interstitial) " + adapter.isAdReady(activity, interstitial));
        adapter.showInterstitial(activity, interstitial);
        idle();
        System.out.println("interstitial shown again with nothing loaded:");
        // The request was already shown once and nothing new was loaded, so no further callbacks
        // are expected.
        adapter.showInterstitial(activity, interstitial);
        idle();

        // The device turns to landscape, where the interstitial id is empty: MoPub's failure is
        // forwarded.
        RuntimeEnvironment.setQualifiers("+land");
        adapter.loadInterstitial(activity, new TDAdRequest(1, "home", null, new Printer("interstitial in landscape")));
        idle();
        // Back to portrait, so the video request finds the portrait video id.
        RuntimeEnvironment.setQualifiers("+port");

        TDAdRequest video = new TDAdRequest(2, "home", null, new Printer("video"));
        adapter.loadVideo(activity, video);
        idle();
        adapter.showVideo(activity, video);
        idle();
        // Clicks are turned off before the rewarded ad, so its output shows no click line.
        MoPubInterstitial.setUserClicks(false);

        // The reward MoPub grants for this ad unit.
        MoPubRewardedVideos.setReward(MoPubReward.success("coins", 10));
        TDAdRequest rewarded = new TDAdRequest(3, "level_end", null, new Printer("rewarded"));
        adapter.loadRewardedVideo(activity, rewarded);
        idle();
        System.out.println("isAdReady(rewarded) " + adapter.isAdReady(activity, rewarded));
        // Unlike generation A, the rewarded show takes a third string argument in addition to the
        // activity and request.
        adapter.showRewardedVideo(activity, rewarded, "hashed-user");
        idle();

        // Only the host config changes here. No adapter setter is called, so the summary below
        // runs with config reading GDPR unknown and consent false.
        Tapdaq.getInstance().config().setUserSubjectToGDPR(STATUS.UNKNOWN);
        Tapdaq.getInstance().config().setConsentStatus(STATUS.FALSE);
        System.out.println("hasCredentials " + adapter.hasCredentials(activity)
                + ", hasRequiredActivities " + adapter.hasRequiredActivities(activity)
                + ", isBannerAvailable(standard) " + adapter.isBannerAvailable(activity, TMBannerAdSizes.STANDARD)
                + ", isBannerAvailable(leaderboard) " + adapter.isBannerAvailable(activity, TMBannerAdSizes.LEADERBOARD)
                + ", canDisplayInterstitial " + adapter.canDisplayInterstitial(activity)
                + ", canDisplayVideo " + adapter.canDisplayVideo(activity)
                + ", canDisplayRewardedVideo " + adapter.canDisplayRewardedVideo(activity)
                + ", isAdReady(video) " + adapter.isAdReady(activity, video)
                + ", isAdReady(rewarded) " + adapter.isAdReady(activity, rewarded));
    }

    /**
     * Runs every queued main-looper task, delivering the posted callbacks before the next step
     * prints.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
