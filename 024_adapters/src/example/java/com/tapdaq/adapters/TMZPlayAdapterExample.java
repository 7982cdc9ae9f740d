/*
 * Runs the generation B ZPlay adapter as a host would and prints every listener callback. Zones
 * come from the network credentials video_id and rewarded_video_id, since the requests carry null
 * ad unit ids. The rewarded amount comes from the config reward for the level_end tag. After
 * initialise, a video and a rewarded video are loaded and shown with different viewer settings,
 * and a second adapter with faulty zones walks the failure path. A final video load leaves
 * something ready for the closing readiness and capability report.
 */
package com.tapdaq.adapters;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.playableads.PlayableAds;
import com.tapdaq.sdk.Tapdaq;
import com.tapdaq.sdk.adnetworks.TDAdRequest;
import com.tapdaq.sdk.adnetworks.TDMediationServiceProvider;
import com.tapdaq.sdk.common.TMAdError;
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
 * The host's part (generation B): settings, initialise, then load and show each ad type the adapter
 * offers. Prints what the host hears. Run: mvn -pl 024_adapters -am test
 * -Dtest=TMZPlayAdapterExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class TMZPlayAdapterExample {

    /**
     * Prefixes every callback with its request's label so the interleaved output of several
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
        @Override public void didFailToDisplay(TMAdError error) { System.out.println(mType + ": failed to display " + error); }
        @Override public void didComplete() { System.out.println(mType + ": video complete"); }
        @Override public void didClick() { System.out.println(mType + ": clicked"); }
        @Override public void didClose() { System.out.println(mType + ": closed"); }
        @Override public void didVerify(TMReward reward, boolean valid) { System.out.println(mType + ": reward " + reward + " verified " + valid); }
    }

    @Test
    public void run() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TLog.setDebugEnabled(true);
        // Marks zone-rewarded as the only zone that grants an incentive, so the video zone never
        // produces a reward callback.
        PlayableAds.setRewardedZones("zone-rewarded");
        // The reward is keyed by tag, and the rewarded request below uses level_end, so it is
        // worth 5 coins.
        Tapdaq.getInstance().config().setReward("level_end", "coins", 5);
        Map<String, Object> creds = new HashMap<>();
        creds.put("app_id", "zplay-app-1");
        creds.put("video_id", "zone-video");
        creds.put("rewarded_video_id", "zone-rewarded");
        TMZPlayAdapter adapter = new TMZPlayAdapter();
        TDMediationServiceProvider.getMediationService().addAdapter(adapter, new TDNetwork("ZPlay", creds));
        // This adapter takes only the activity; its credentials come from the network registered
        // above.
        adapter.initialise(activity);
        idle();
        System.out.println("status " + adapter.getStatus() + ", sdk " + adapter.getSdkVersion());

        TDAdRequest video = new TDAdRequest(2, "main_menu", null, new Printer("video"));
        adapter.loadVideo(activity, video);
        idle();
        // Viewer settings apply to the next show: (true, false) adds a click to the video run, and
        // they go back to (false, false) right after.
        PlayableAds.setViewer(true, false);
        adapter.showVideo(activity, video);
        idle();
        PlayableAds.setViewer(false, false);
        // Initialise with an app id turns auto-load off, so the shown video is used up, nothing
        // fetches another, and this prints false.
        System.out.println("video ready after show (auto-load off) " + adapter.isAdReady(activity, video));

        TDAdRequest rewarded = new TDAdRequest(3, "level_end", null, new Printer("rewarded"));
        adapter.loadRewardedVideo(activity, rewarded);
        idle();
        // With the default viewer, the rewarded video completes and reports 5 coins verified.
        adapter.showRewardedVideo(activity, rewarded, null);
        idle();
        adapter.loadRewardedVideo(activity, rewarded);
        idle();
        // (false, true) closes the rewarded video before the incentive, so there is no completion
        // and the reward is reported unverified.
        PlayableAds.setViewer(false, true);
        adapter.showRewardedVideo(activity, rewarded, null);
        idle();
        System.out.println("rewarded: show with nothing loaded (no event expected)");
        // The previous show used the ad up, so this call has nothing to show and fires no
        // callback.
        adapter.showRewardedVideo(activity, rewarded, null);
        idle();

        // A second configuration: an empty video zone reaches the SDK, a missing rewarded zone does not.
        Map<String, Object> badCreds = new HashMap<>();
        badCreds.put("app_id", "zplay-app-1");
        badCreds.put("video_id", "");
        TMZPlayAdapter badAdapter = new TMZPlayAdapter();
        // setNetwork gives this adapter its credentials without registering it with the mediation
        // service or initialising it.
        badAdapter.setNetwork(new TDNetwork("ZPlay", badCreds));
        badAdapter.loadVideo(activity, new TDAdRequest(2, "main_menu", null, new Printer("video, empty zone")));
        badAdapter.loadRewardedVideo(activity, new TDAdRequest(3, "level_end", null, new Printer("rewarded, no zone")));
        idle();

        // Reloading the video makes isAdReady(video) true in the report below; the rewarded ad was
        // used up, and a type 0 request is reported unready.
        adapter.loadVideo(activity, video);
        idle();
        System.out.println("hasCredentials " + adapter.hasCredentials(activity)
                + ", hasRequiredActivities " + adapter.hasRequiredActivities(activity)
                + ", canDisplayVideo " + adapter.canDisplayVideo(activity)
                + ", canDisplayRewardedVideo " + adapter.canDisplayRewardedVideo(activity)
                + ", isAdReady(video) " + adapter.isAdReady(activity, video)
                + ", isAdReady(rewarded) " + adapter.isAdReady(activity, rewarded)
                + ", isAdReady(banner) " + adapter.isAdReady(activity, new TDAdRequest(0, "main_menu", null, null))
                + "; empty video zone, no rewarded zone: canDisplayVideo " + badAdapter.canDisplayVideo(activity)
                + ", canDisplayRewardedVideo " + badAdapter.canDisplayRewardedVideo(activity));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
