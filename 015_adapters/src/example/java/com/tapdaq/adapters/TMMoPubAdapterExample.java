/*
 * Plays the host end to end without asserting anything. It sets consent and user-id options,
 * registers and initialises the adapter with a network whose credentials hold only an
 * `ad_unit_ids` list, then loads, clicks and shows every ad type and prints each callback.
 * Requests carry the full map of units by key, because which unit applies depends on screen size
 * and orientation. The run switches Robolectric qualifiers to tablet-landscape, landscape and
 * portrait between steps, restoring the saved set after the tablet pass. It also flips MoPub's
 * static click and reward settings so each scenario can be seen. A single adapter and activity
 * serve the whole sequence, so the order of the steps matters.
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

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * The host's part (generation C): settings, initialise, then load and show each ad type the
 * adapter offers. Prints what the host hears. Run: mvn -pl 015_adapters -am test
 * -Dtest=TMMoPubAdapterExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class TMMoPubAdapterExample {

    /**
     * Prefixes each line with a label for the request, so output from several ads in one run can
     * be told apart. Unlike the test recorders, it also prints display failures.
     */
    static class Printer extends TMRewardAdListenerBase {
        private final String mType;

        Printer(String type) {
            mType = type;
        }

        @Override public void didLoad() { System.out.println(mType + ": loaded"); }
        @Override public void didFailToLoad(TMAdError error) { System.out.println(mType + ": failed to load " + error); }
        @Override public void didDisplay() { System.out.println(mType + ": displayed"); }
        @Override public void didFailToDisplay(TMAdError error) { System.out.println(mType + ": failed to display " + error); }
        @Override public void didClick() { System.out.println(mType + ": clicked"); }
        @Override public void didClose() { System.out.println(mType + ": closed"); }
        @Override public void didComplete() { System.out.println(mType + ": video complete"); }
        @Override public void didVerify(TMReward reward, boolean valid) { System.out.println(mType + ": reward " + reward + " verified " + valid); }
    }

    @Test
    public void run() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Turns on debug logging so the adapter's own log lines appear among the printed events.
        TLog.setDebugEnabled(true);
        Tapdaq.getInstance().config().setUserSubjectToGDPR(STATUS.TRUE);
        Tapdaq.getInstance().config().setConsentStatus(STATUS.TRUE);
        Tapdaq.getInstance().config().setUserId("user-42");
        Tapdaq.getInstance().config().setForwardUserId(true);
        // Ad units under the keys the adapter builds for a phone; its landscape interstitial unit
        // is left empty. The first configured unit doubles as the app id.
        Map<String, String> units = new HashMap<>();
        units.put("banner_id_phone_standard", "unit-banner");
        units.put("banner_id_phone_medium", "unit-mrec");
        units.put("banner_id_phone_leaderboard", "unit-leaderboard");
        units.put("banner_id_phone_skyscraper", "unit-skyscraper");
        units.put("interstitial_id_phone_portrait", "unit-interstitial");
        units.put("interstitial_id_phone_landscape", "");
        units.put("video_interstitial_id_phone_portrait", "unit-video");
        units.put("rewarded_video_id_phone", "unit-rewarded");
        // Units under the keys it builds for a tablet; the tablet skyscraper unit is left empty.
        units.put("banner_id_tablet_medium", "unit-tablet-mrec");
        units.put("banner_id_tablet_skyscraper", "");
        units.put("interstitial_id_tablet_landscape", "unit-tablet-interstitial");
        Map<String, Object> creds = new HashMap<>();
        // The network credentials hold only the id list. The per-key `units` map reaches the
        // adapter solely through each request, via `request()`.
        creds.put("ad_unit_ids", Arrays.asList("unit-banner", "unit-mrec", "unit-interstitial", "unit-video", "unit-rewarded"));
        TDNetwork network = new TDNetwork("MoPub", creds);
        TMMoPubAdapter adapter = new TMMoPubAdapter();
        TDMediationServiceProvider.getMediationService().addAdapter(adapter, network);
        // `addAdapter` comes first; the network is then passed to `initialise` directly.
        adapter.initialise(activity, network);
        // Printed before `idle()`, so it shows the status while MoPub's set-up is still queued;
        // the next print shows it after that work has run.
        System.out.println("status right after initialise " + adapter.getStatus());
        idle();
        System.out.println("status " + adapter.getStatus() + ", sdk " + adapter.getSdkVersion()
                + ", MoPub consent " + MoPub.getPersonalInformationManager().getConsent());
        // The user withdraws consent; the host forwards it.
        Tapdaq.getInstance().config().setConsentStatus(STATUS.FALSE);
        // Both the Tapdaq config and the adapter are told, so MoPub's consent reads FALSE
        // afterwards.
        adapter.setConsent(activity, false);
        System.out.println("consent withdrawn, MoPub consent " + MoPub.getPersonalInformationManager().getConsent());

        // The key is built from the size name with "_rect" dropped: "medium_rect" gives
        // "banner_id_phone_medium". The custom 468x60 "full_banner" gives a key absent from
        // `units`.
        for (TMAdSize size : new TMAdSize[]{TMBannerAdSizes.STANDARD, TMBannerAdSizes.MEDIUM_RECT, TMBannerAdSizes.LEADERBOARD, TMBannerAdSizes.SKYSCRAPER,
                new TMAdSize(468, 60, "full_banner")}) {
            ViewGroup banner = adapter.loadAd(activity, size, request(0, "home", units, "banner_id_phone_" + size.name.replace("_rect", ""), new Printer("banner " + size.name)));
            idle();
            // `loadAd` can return null, for example for a size with no unit, so click and destroy
            // happen only for a real view.
            if (banner != null) {
                banner.performClick();
                adapter.destroyBanner(banner);
            }
        }

        // The device becomes a tablet held sideways: the adapter takes the tablet units. A
        // destroyed banner no longer reports clicks; the empty skyscraper unit brings MoPub's
        // failure.
        String qualifiers = RuntimeEnvironment.getQualifiers();
        RuntimeEnvironment.setQualifiers("sw600dp-land");
        ViewGroup tabletBanner = adapter.loadAd(activity, TMBannerAdSizes.MEDIUM_RECT, request(0, "home", units, "banner_id_tablet_medium", new Printer("tablet banner medium_rect")));
        idle();
        // This click comes before `destroyBanner`, so it is reported.
        tabletBanner.performClick();
        adapter.destroyBanner(tabletBanner);
        System.out.println("tablet banner medium_rect destroyed, then clicked again:");
        tabletBanner.performClick();
        adapter.loadAd(activity, TMBannerAdSizes.SKYSCRAPER, request(0, "home", units, "banner_id_tablet_skyscraper", new Printer("tablet banner skyscraper")));
        idle();
        TDAdRequest tabletInterstitial = request(1, "home", units, "interstitial_id_tablet_landscape", new Printer("tablet interstitial"));
        adapter.loadInterstitial(activity, tabletInterstitial);
        idle();
        adapter.showInterstitial(activity, tabletInterstitial);
        idle();
        // Restores the saved qualifiers so the phone keys apply again for the ads that follow.
        RuntimeEnvironment.setQualifiers(qualifiers);

        // The simulated user clicks each full-screen ad once.
        MoPubInterstitial.setUserClicks(true);
        TDAdRequest interstitial = request(1, "home", units, "interstitial_id_phone_portrait", new Printer("interstitial"));
        System.out.println("interstitial shown with nothing loaded:");
        // Shown before any load, so the nothing-loaded display failure is printed here.
        adapter.showInterstitial(activity, interstitial);
        adapter.loadInterstitial(activity, interstitial);
        idle();
        // Checked after `idle()`, since the load result arrives asynchronously.
        System.out.println("isAdReady(interstitial) " + adapter.isAdReady(activity, interstitial));
        adapter.showInterstitial(activity, interstitial);
        idle();

        // The device turns to landscape, where the interstitial id is empty: MoPub's failure is
        // forwarded.
        RuntimeEnvironment.setQualifiers("+land");
        adapter.loadInterstitial(activity, request(1, "home", units, "interstitial_id_phone_landscape", new Printer("interstitial in landscape")));
        idle();
        // Back to portrait before the video, whose only key is the portrait one.
        RuntimeEnvironment.setQualifiers("+port");

        TDAdRequest video = request(2, "home", units, "video_interstitial_id_phone_portrait", new Printer("video"));
        adapter.loadVideo(activity, video);
        idle();
        adapter.showVideo(activity, video);
        idle();
        // Rewarded ads below are shown without simulated clicks.
        MoPubInterstitial.setUserClicks(false);

        TDAdRequest rewarded = request(3, "level_end", units, "rewarded_video_id_phone", new Printer("rewarded"));
        // The request carries its own reward, which is what `didVerify` prints.
        rewarded.setReward(new com.tapdaq.sdk.model.waterfall.TMReward("coins", 5));
        adapter.loadRewardedVideo(activity, rewarded);
        idle();
        System.out.println("isAdReady(rewarded) " + adapter.isAdReady(activity, rewarded)
                + ", customer id sent to MoPub " + MoPubRewardedVideos.getCustomerId("unit-rewarded"));
        adapter.showRewardedVideo(activity, rewarded);
        idle();
        // MoPub reports the next reward unsuccessful: the reward is not verified.
        MoPubRewardedVideos.setReward(MoPubReward.failure());
        // A new request with its own printer label, so the second run's output is distinguishable
        // from the first.
        rewarded = request(3, "level_end", units, "rewarded_video_id_phone", new Printer("rewarded, MoPub reward failed"));
        rewarded.setReward(new com.tapdaq.sdk.model.waterfall.TMReward("coins", 5));
        adapter.loadRewardedVideo(activity, rewarded);
        idle();
        adapter.showRewardedVideo(activity, rewarded);
        idle();

        // Resets consent and user-id forwarding before the final queries. The video and rewarded
        // requests queried there have already been shown.
        Tapdaq.getInstance().config().setUserSubjectToGDPR(STATUS.UNKNOWN);
        Tapdaq.getInstance().config().setConsentStatus(STATUS.FALSE);
        Tapdaq.getInstance().config().setForwardUserId(false);
        System.out.println("hasCredentials " + adapter.hasCredentials(activity)
                + ", hasRequiredActivities " + adapter.hasRequiredActivities(activity)
                + ", isBannerAvailable(standard) " + adapter.isBannerAvailable(activity, TMBannerAdSizes.STANDARD)
                + ", canDisplayInterstitial " + adapter.canDisplayInterstitial(activity)
                + ", canDisplayVideo " + adapter.canDisplayVideo(activity)
                + ", canDisplayRewardedVideo " + adapter.canDisplayRewardedVideo(activity)
                + ", isAdReady(video) " + adapter.isAdReady(activity, video)
                + ", isAdReady(rewarded) " + adapter.isAdReady(activity, rewarded));
    }

    /**
     * A request as the host builds it: the network's ad units by key, and the unit of its own type.
     */
    private static TDAdRequest request(int type, String tag, Map<String, String> units, String key, Printer printer) {
        // `units.get` returns null for an absent key, so such a request carries no unit of its
        // own. The whole map is then attached so the adapter can look up other keys.
        TDAdRequest request = new TDAdRequest(type, tag, units.get(key), printer);
        request.setAdUnitIds(units);
        return request;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
