/*
 * Runs this module's InMobi adapter, whose calls take a shared id and a tag in place of a request
 * object, through banner, interstitial, video and rewarded ads under Robolectric, printing each
 * callback. Loads take the shared id passed in; shows name only the tag and listener; getSharedKey
 * with getSharedId reads back the shared id held under an interstitial tag. Static
 * InMobiInterstitial switches set clicks, skips and the reward before each type. At the end the
 * credentials are replaced with other placements and the interstitial and video loads are
 * repeated.
 */
package com.tapdaq.adapters;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;

import com.inmobi.ads.InMobiInterstitial;
import com.inmobi.sdk.InMobiSdk;
import com.tapdaq.sdk.Tapdaq;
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
 * Prints what the host hears. Run: mvn -pl 004_adapters -am test -Dtest=TMInMobiAdapterExample
 * -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class TMInMobiAdapterExample {

    /**
     * Prefixes every callback with the label, so output from successive loads can be told apart.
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
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TLog.setDebugEnabled(true);
        // Fallback reward for level_end, the tag that both rewarded loads use.
        Tapdaq.getInstance().config().setReward("level_end", "coins", 5);
        Map<String, Object> creds = new HashMap<>();
        creds.put("app_key", "account-0001");
        creds.put("banner_id", "1001");
        creds.put("interstitial_id", "1002");
        creds.put("video_id", "1003");
        creds.put("rewarded_video_id", "1004");
        TDNetwork network = new TDNetwork("InMobi", creds);
        TMInMobiAdapter adapter = new TMInMobiAdapter();
        // Registered with the network before initialise, the same order the other examples use.
        TDMediationServiceProvider.getMediationService().addAdapter(adapter, network);
        adapter.initialise(activity);
        idle();
        System.out.println("status " + adapter.getStatus() + ", log level " + InMobiSdk.getLogLevel());

        Printer banner = new Printer("banner");
        // Each load gets its own shared id; the view is returned at once, and its load callbacks
        // run at idle.
        ViewGroup view = adapter.loadAd(activity, "shared-0", TMBannerAdSizes.MEDIUM_RECT, banner);
        idle();
        System.out.println("banner view " + view.getLayoutParams().width + "x" + view.getLayoutParams().height);
        view.performClick();
        adapter.loadAd(activity, "shared-00", TMBannerAdSizes.LEADERBOARD, new Printer("leaderboard banner"));

        // The first flag makes the simulated viewer click.
        InMobiInterstitial.setViewer(true, false);
        Printer interstitial = new Printer("interstitial");
        adapter.loadInterstitial(activity, "shared-1", "main_menu", interstitial);
        idle();
        // Printed before showing: readiness, and the shared id held under the key built from type
        // 1 and main_menu.
        System.out.println("interstitial ready " + adapter.isStaticInterstitialReady(activity)
                + ", shared id " + adapter.getSharedId(adapter.getSharedKey(1, "main_menu")));
        // The show names only the tag and listener; the shared id was fixed at load.
        adapter.showInterstitial(activity, "main_menu", interstitial);
        idle();

        Printer video = new Printer("video");
        adapter.loadVideo(activity, "shared-2", "main_menu", video);
        idle();
        adapter.showVideo(activity, "main_menu", video);
        idle();

        // Reward keyed by 1004, the rewarded_video_id, with an amount of 2.9.
        InMobiInterstitial.setReward(1004, "coins", "2.9");
        InMobiInterstitial.setViewer(false, false);
        Printer rewarded = new Printer("rewarded");
        adapter.loadRewardedVideo(activity, "shared-3", "level_end", rewarded);
        idle();
        adapter.showRewardedVideo(activity, "level_end", rewarded);
        idle();
        // The second flag marks this play as skipped; its load comes after the previous rewarded
        // show under the same tag.
        InMobiInterstitial.setViewer(false, true);
        Printer skipped = new Printer("rewarded, skipped");
        adapter.loadRewardedVideo(activity, "shared-4", "level_end", skipped);
        idle();
        adapter.showRewardedVideo(activity, "level_end", skipped);
        idle();

        // isStaticInterstitialReady is read again here, after the interstitial has been shown.
        System.out.println("isInitialised " + adapter.isInitialised(activity)
                + ", isBannerAvailable(standard) " + adapter.isBannerAvailable(activity, TMBannerAdSizes.STANDARD)
                + ", isBannerAvailable(leaderboard) " + adapter.isBannerAvailable(activity, TMBannerAdSizes.LEADERBOARD)
                + ", canDisplayInterstitial " + adapter.canDisplayInterstitial(activity)
                + ", canDisplayVideo " + adapter.canDisplayVideo(activity)
                + ", canDisplayRewardedVideo " + adapter.canDisplayRewardedVideo(activity)
                + ", isStaticInterstitialReady(shown) " + adapter.isStaticInterstitialReady(activity));

        creds.put("interstitial_id", "-5");
        creds.put("video_id", "-6");
        // Registering again makes the two loads below request placements -5 and -6.
        TDMediationServiceProvider.getMediationService().addAdapter(adapter, new TDNetwork("InMobi", creds));
        adapter.loadInterstitial(activity, "shared-5", "main_menu", new Printer("interstitial, placement -5"));
        adapter.loadVideo(activity, "shared-6", "main_menu", new Printer("video, placement -6"));
        // Idles so the results of both loads are printed before the test ends.
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
