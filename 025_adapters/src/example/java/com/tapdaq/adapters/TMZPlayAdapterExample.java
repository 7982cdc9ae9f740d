/*
 * Runs the generation C ZPlay adapter as a host would and prints every callback. The network holds
 * only app_id, so each request carries its zone as the ad unit id, and the rewarded request
 * carries its own 5-coin reward. The run checks credentials before initialise and initialises with
 * the network. It then loads and shows a video and a rewarded video under different viewer
 * settings and tries loads with a null and with an empty ad unit id. Finally it reloads the video
 * before the closing readiness and capability report.
 */
package com.tapdaq.adapters;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.playableads.PlayableAds;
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

import java.util.Collections;

/**
 * The host's part (generation C): settings, initialise, then load and show each ad type the adapter
 * offers. Prints what the host hears. Run: mvn -pl 025_adapters -am test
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
        // Only zone-rewarded grants the incentive; it matches the rewarded request's ad unit id
        // below.
        PlayableAds.setRewardedZones("zone-rewarded");
        TDNetwork network = new TDNetwork("ZPlay", Collections.<String, Object>singletonMap("app_id", "zplay-app-1"));
        TMZPlayAdapter adapter = new TMZPlayAdapter();
        TDMediationServiceProvider.getMediationService().addAdapter(adapter, network);
        // Both values are read before initialise, with only app_id in the credentials.
        System.out.println("hasCredentials " + adapter.hasCredentials(activity) + ", canDisplayVideo before initialise " + adapter.canDisplayVideo(activity));
        // This adapter is initialised with the network as well as the activity.
        adapter.initialise(activity, network);
        idle();
        System.out.println("status " + adapter.getStatus() + ", sdk " + adapter.getSdkVersion());

        TDAdRequest video = new TDAdRequest(2, "main_menu", "zone-video", new Printer("video"));
        adapter.loadVideo(activity, video);
        idle();
        PlayableAds.setViewer(true, false);
        adapter.showVideo(activity, video);
        idle();
        // The viewer goes back to no click, and the second show follows the first without a reload
        // in between.
        PlayableAds.setViewer(false, false);
        adapter.showVideo(activity, video);
        idle();

        TDAdRequest rewarded = new TDAdRequest(3, "level_end", "zone-rewarded", new Printer("rewarded"));
        // The reward is set on the request itself, because the config is given none in this run.
        rewarded.setReward(new com.tapdaq.sdk.model.waterfall.TMReward("coins", 5));
        adapter.loadRewardedVideo(activity, rewarded);
        idle();
        adapter.showRewardedVideo(activity, rewarded);
        idle();
        adapter.loadRewardedVideo(activity, rewarded);
        idle();
        // (false, true) closes this show without the incentive.
        PlayableAds.setViewer(false, true);
        adapter.showRewardedVideo(activity, rewarded);
        idle();

        // The null and the empty ad unit id are loads that carry no zone at all.
        adapter.loadVideo(activity, new TDAdRequest(2, "main_menu", null, new Printer("video, no ad unit")));
        adapter.loadRewardedVideo(activity, new TDAdRequest(3, "level_end", "", new Printer("rewarded, empty ad unit")));
        idle();

        // Reloading the video gives the closing isAdReady(video) a loaded ad; the type 0 request
        // carries the video zone, so only its type differs from the video request.
        adapter.loadVideo(activity, video);
        idle();
        System.out.println("hasRequiredActivities " + adapter.hasRequiredActivities(activity)
                + ", canDisplayVideo " + adapter.canDisplayVideo(activity)
                + ", canDisplayRewardedVideo " + adapter.canDisplayRewardedVideo(activity)
                + ", isAdReady(video) " + adapter.isAdReady(activity, video)
                + ", isAdReady(rewarded) " + adapter.isAdReady(activity, rewarded)
                + ", isAdReady(banner) " + adapter.isAdReady(activity, new TDAdRequest(0, "main_menu", "zone-video", null)));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
