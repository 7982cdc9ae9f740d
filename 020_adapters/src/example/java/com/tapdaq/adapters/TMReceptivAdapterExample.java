/*
 * Walks TMReceptivAdapter through the calls a host makes, under Robolectric, and prints statuses
 * and listener callbacks instead of asserting them. Loads here take a shared id, a placement and a
 * listener, while shows take the placement and a listener. Readiness is asked per ad kind, video
 * or reward, and not per request. Zones come from the network credentials, which the closing part
 * edits before a last load. idle() after each asynchronous call lets queued main-looper work print
 * before the next step.
 */
package com.tapdaq.adapters;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.mediabrix.android.api.MediabrixAPI;
import com.tapdaq.sdk.Tapdaq;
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
 * The host's part: settings, initialise, then load and show each ad type the adapter offers.
 * Prints what the host hears. Run: mvn -pl 020_adapters -am test -Dtest=TMReceptivAdapterExample
 * -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class TMReceptivAdapterExample {

    /**
     * Listener that only prints, prefixing each callback with its label so output from the several
     * requests below can be told apart.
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
        // setup() takes the activity through create, start and resume, so the adapter is handed a
        // resumed activity.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TLog.setDebugEnabled(true);
        Map<String, Object> creds = new HashMap<>();
        creds.put("base_url", "https://mediabrix.example");
        creds.put("app_id", "app-0001");
        creds.put("video_id", "zone-video");
        creds.put("rewarded_video_id", "zone-rewarded");
        TDNetwork network = new TDNetwork("Receptiv", creds);
        // Gives placement "level_end" a reward of 5 coins, which the rewarded show below should
        // report through didVerify.
        Tapdaq.getInstance().config().setReward("level_end", "coins", 5);
        MediabrixAPI.setRewardedZones("zone-rewarded");

        TMReceptivAdapter adapter = new TMReceptivAdapter();
        // initialise below receives only the activity, so the adapter is registered with its
        // network first and finds its credentials that way.
        TDMediationServiceProvider.getMediationService().addAdapter(adapter, network);
        adapter.initialise(activity);
        // Delivers the SDK's queued start before the status is printed.
        idle();
        System.out.println("status " + adapter.getStatus() + ", name " + adapter.getName());
        adapter.onPause(activity);
        System.out.println("paused: SDK holds " + MediabrixAPI.getInstance().getResumedContext());
        adapter.onResume(activity);
        System.out.println("resumed: SDK holds " + MediabrixAPI.getInstance().getResumedContext());

        Printer video = new Printer("video");
        // The shared id is the caller's; the zone comes from the "video_id" credential.
        adapter.loadVideo(activity, "shared-video-1", "main_menu", video);
        idle();
        // Asked for the video kind as a whole, so the answer covers any loaded video, not just
        // this load.
        System.out.println("video ready " + adapter.isVideoInterstitialReady(activity));
        // The first flag makes the viewer click and the second makes them skip, so this video is
        // clicked and watched to the end.
        MediabrixAPI.setViewer(true, false);
        adapter.showVideo(activity, "main_menu", video);
        idle();
        // Once shown and closed the ad is used up, so this should print false.
        System.out.println("video ready after close " + adapter.isVideoInterstitialReady(activity));

        Printer rewarded = new Printer("rewarded");
        adapter.loadRewardedVideo(activity, "shared-rewarded-1", "level_end", rewarded);
        idle();
        // No click and no skip, so the reward should be reported as verified.
        MediabrixAPI.setViewer(false, false);
        adapter.showRewardedVideo(activity, "level_end", rewarded);
        idle();

        // Mistakes: a show with nothing loaded (ignored), then the host's config holds an empty zone.
        adapter.showVideo(activity, "main_menu", video);
        // The edit goes to the network's own credentials, so the next load reads the empty zone.
        network.getCredentials().put("video_id", "");
        // A new shared id for a second, separate video load.
        adapter.loadVideo(activity, "shared-video-2", "main_menu", new Printer("video, empty zone"));
        idle();

        // The summary runs against the edited config, so canDisplayVideo reflects the empty video
        // zone.
        System.out.println("isInitialised " + adapter.isInitialised(activity)
                + ", canDisplayVideo " + adapter.canDisplayVideo(activity)
                + ", canDisplayRewardedVideo " + adapter.canDisplayRewardedVideo(activity)
                + ", isVideoInterstitialReady " + adapter.isVideoInterstitialReady(activity)
                + ", isRewardInterstitialReady " + adapter.isRewardInterstitialReady(activity));
    }

    /**
     * Runs every main-looper task that is due now without moving the clock, so delayed tasks stay
     * queued.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
