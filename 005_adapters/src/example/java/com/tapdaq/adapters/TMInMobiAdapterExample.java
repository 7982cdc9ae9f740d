/*
 * Walks an InMobi adapter through the calls a host makes. It sets privacy settings in the Tapdaq
 * config, registers and initialises the adapter with only an app key, then loads and shows banner,
 * interstitial, video and rewarded ads, including failing cases. Nothing is asserted. Each Printer
 * prefixes its output with a label, so the console shows which request heard which callback. Ad
 * unit ids travel on each TDAdRequest, and the main looper is drained after loads and shows so
 * that queued callbacks print in order.
 */
package com.tapdaq.adapters;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;

import com.inmobi.ads.InMobiInterstitial;
import com.inmobi.sdk.InMobiSdk;
import com.tapdaq.sdk.STATUS;
import com.tapdaq.sdk.Tapdaq;
import com.tapdaq.sdk.adnetworks.TDAdRequest;
import com.tapdaq.sdk.adnetworks.TDMediationServiceProvider;
import com.tapdaq.sdk.common.TMAdError;
import com.tapdaq.sdk.common.TMBannerAdSizes;
import com.tapdaq.sdk.helpers.TLog;
import com.tapdaq.sdk.listeners.TMRewardAdListenerBase;
import com.tapdaq.sdk.model.config.TDNetwork;
import com.tapdaq.sdk.model.launch.TMReward;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

/**
 * The host's part: settings, initialise, then load and show each ad type the adapter offers.
 * Prints what the host hears. Run: mvn -pl 005_adapters -am test -Dtest=TMInMobiAdapterExample
 * -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class TMInMobiAdapterExample {

    /**
     * Prints every listener callback with the label given to the constructor, so the same class
     * serves each request in the run.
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
        @Override public void didVerify(TMReward reward, boolean valid) { System.out.println(mType + ": reward " + reward + " verified " + valid); }
    }

    @Test
    public void run() {
        // A fully resumed activity, against which the ads are loaded and shown.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TLog.setDebugEnabled(true);
        // GDPR and consent are both TRUE before initialise, so the printed "consent at init"
        // reflects these values.
        Tapdaq.getInstance().config().setUserSubjectToGDPR(STATUS.TRUE);
        Tapdaq.getInstance().config().setConsentStatus(STATUS.TRUE);
        Map<String, Object> creds = new HashMap<>();
        creds.put("app_key", "account-0001");
        TDNetwork network = new TDNetwork("InMobi", creds);
        TMInMobiAdapter adapter = new TMInMobiAdapter();
        TDMediationServiceProvider.getMediationService().addAdapter(adapter, network);
        // This initialise overload takes the network directly, alongside the registration above.
        adapter.initialise(activity, network);
        idle();
        System.out.println("status " + adapter.getStatus() + ", sdk " + adapter.getSdkVersion() + ", log level "
                + InMobiSdk.getLogLevel() + ", consent at init " + InMobiSdk.getConsentAtInit());
        // The config is changed first and the adapter is told afterwards. The adapter tests use
        // the same order before they read InMobiSdk.getGDPRConsent().
        Tapdaq.getInstance().config().setUserSubjectToGDPR(STATUS.FALSE);
        adapter.setUserSubjectToGDPR(activity, STATUS.FALSE);
        System.out.println("consent after setUserSubjectToGDPR(FALSE) " + InMobiSdk.getGDPRConsent());
        Tapdaq.getInstance().config().setConsentStatus(STATUS.FALSE);
        adapter.setConsent(activity, false);
        System.out.println("consent after setConsent(false) " + InMobiSdk.getGDPRConsent());

        // Type 0 is used for banners; "home" is the tag and "1001" the numeric ad unit id.
        TDAdRequest banner = new TDAdRequest(0, "home", "1001", new Printer("banner"));
        // MEDIUM_RECT sizes the returned view; the adapter test expects 300x250 for it.
        ViewGroup view = adapter.loadAd(activity, TMBannerAdSizes.MEDIUM_RECT, banner);
        idle();
        System.out.println("banner view " + view.getLayoutParams().width + "x" + view.getLayoutParams().height);
        // Clicking the banner prints clicked, displayed and closed, the order the test expects.
        view.performClick();
        // LEADERBOARD has no banner size here, so this load returns null and fails with "Banner
        // size unavailable".
        adapter.loadAd(activity, TMBannerAdSizes.LEADERBOARD, new TDAdRequest(0, "home", "1001", new Printer("leaderboard banner")));
        // A non-numeric id fails on the id check, which runs before the size check.
        adapter.loadAd(activity, TMBannerAdSizes.STANDARD, new TDAdRequest(0, "home", "abc", new Printer("banner, id abc")));

        // With this setting, shown interstitials and videos report a click.
        InMobiInterstitial.setViewer(true, false);
        TDAdRequest interstitial = new TDAdRequest(1, "main_menu", "1002", new Printer("interstitial"));
        adapter.loadInterstitial(activity, interstitial);
        // Placement -5 is numeric but fails with a no-ad error once the looper drains.
        adapter.loadInterstitial(activity, new TDAdRequest(1, "main_menu", "-5", new Printer("interstitial, placement -5")));
        idle();
        adapter.showInterstitial(activity, interstitial);
        idle();
        // The second show finds the ad used up and reports a display failure ("No Ad loaded").
        adapter.showInterstitial(activity, interstitial);
        idle();

        TDAdRequest video = new TDAdRequest(2, "main_menu", "1003", new Printer("video"));
        adapter.loadVideo(activity, video);
        adapter.loadVideo(activity, new TDAdRequest(2, "main_menu", "-6", new Printer("video, placement -6")));
        // A second activity is used only for loading and is finished before the show. That show
        // then fails with "Error display InMobi ad", even though showVideo is given the live
        // activity.
        Activity finishing = Robolectric.buildActivity(Activity.class).setup().get();
        TDAdRequest undisplayed = new TDAdRequest(2, "main_menu", "1003", new Printer("video, activity finished"));
        adapter.loadVideo(finishing, undisplayed);
        idle();
        finishing.finish();
        adapter.showVideo(activity, video);
        adapter.showVideo(activity, undisplayed);
        idle();

        // Reward set for placement 1004. Per the adapter test, the verified reward is the
        // request's 5 coins, not this amount.
        InMobiInterstitial.setReward(1004, "coins", "2.9");
        InMobiInterstitial.setViewer(false, false);
        TDAdRequest rewarded = new TDAdRequest(3, "level_end", "1004", new Printer("rewarded"));
        // The full name is needed because this waterfall TMReward is a different class from the
        // launch TMReward that didVerify receives.
        rewarded.setReward(new com.tapdaq.sdk.model.waterfall.TMReward("coins", 5));
        adapter.loadRewardedVideo(activity, rewarded);
        idle();
        adapter.showRewardedVideo(activity, rewarded);
        idle();
        // Skipping makes the second rewarded show report the same request reward with valid false.
        InMobiInterstitial.setViewer(false, true);
        // A fresh request with its own Printer, so the skipped run's output carries its own label.
        TDAdRequest skipped = new TDAdRequest(3, "level_end", "1004", new Printer("rewarded, skipped"));
        skipped.setReward(new com.tapdaq.sdk.model.waterfall.TMReward("coins", 5));
        adapter.loadRewardedVideo(activity, skipped);
        idle();
        adapter.showRewardedVideo(activity, skipped);
        idle();

        // Summary of the adapter's capability checks; isAdReady is asked about an interstitial
        // that has already been shown twice.
        System.out.println("hasCredentials " + adapter.hasCredentials(activity)
                + ", hasRequiredActivities " + adapter.hasRequiredActivities(activity)
                + ", isBannerAvailable(standard) " + adapter.isBannerAvailable(activity, TMBannerAdSizes.STANDARD)
                + ", isBannerAvailable(leaderboard) " + adapter.isBannerAvailable(activity, TMBannerAdSizes.LEADERBOARD)
                + ", canDisplayInterstitial " + adapter.canDisplayInterstitial(activity)
                + ", canDisplayVideo " + adapter.canDisplayVideo(activity)
                + ", canDisplayRewardedVideo " + adapter.canDisplayRewardedVideo(activity)
                + ", isAdReady(shown interstitial) " + adapter.isAdReady(activity, interstitial));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
