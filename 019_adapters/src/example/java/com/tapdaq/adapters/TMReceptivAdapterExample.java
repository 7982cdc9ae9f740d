/*
 * Walks TMReceptivAdapter through the calls a host makes, under Robolectric, and prints each
 * status and listener callback instead of asserting it. The network carries only a base URL and an
 * app id, and initialise is handed that network directly. Each TDAdRequest names its own zone, and
 * the rewarded request carries its own reward. Two adapters are used: one is left with a forced
 * FAILED status, and the other is forced to TIMEOUT and then serves a video, a rewarded video
 * watched and then skipped, three mistaken calls and a closing summary. idle() after each
 * asynchronous call lets queued main-looper work print before the next step.
 */
package com.tapdaq.adapters;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.mediabrix.android.api.MediabrixAPI;
import com.tapdaq.sdk.adnetworks.TDAdRequest;
import com.tapdaq.sdk.adnetworks.TDMediationServiceProvider;
import com.tapdaq.sdk.common.TDAdapterStatus;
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
 * Prints what the host hears. Run: mvn -pl 019_adapters -am test -Dtest=TMReceptivAdapterExample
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
        // Turns on debug logging so the adapter's own log lines appear between the printed
        // callbacks.
        TLog.setDebugEnabled(true);
        Map<String, Object> creds = new HashMap<>();
        creds.put("base_url", "https://mediabrix.example");
        creds.put("app_id", "app-0001");
        TDNetwork network = new TDNetwork("Receptiv", creds);
        // Marks "zone-rewarded" as a rewarded zone in the scripted SDK, matching the zone the
        // rewarded request names below.
        MediabrixAPI.setRewardedZones("zone-rewarded");

        // The host marks an adapter failed before the SDK reports started; the late start still counts.
        TMReceptivAdapter failed = new TMReceptivAdapter();
        // Registered with the same network that initialise is given on the next line.
        TDMediationServiceProvider.getMediationService().addAdapter(failed, network);
        failed.initialise(activity, network);
        // Forced before idle(), so the SDK's start has not yet been delivered; the print after
        // idle() shows whether the start replaced FAILED.
        failed.setState(activity, TDAdapterStatus.FAILED);
        System.out.println("status before start " + failed.getStatus());
        idle();
        System.out.println("status " + failed.getStatus());

        // A second, separate adapter repeats the race with TIMEOUT and goes on to serve every ad
        // below.
        TMReceptivAdapter adapter = new TMReceptivAdapter();
        TDMediationServiceProvider.getMediationService().addAdapter(adapter, network);
        adapter.initialise(activity, network);
        // The host gives up waiting before the SDK reports started; the late start still counts.
        adapter.setState(activity, TDAdapterStatus.TIMEOUT);
        System.out.println("status before start " + adapter.getStatus());
        idle();
        System.out.println("status " + adapter.getStatus() + ", sdk " + adapter.getSdkVersion());
        adapter.onPause(activity);
        System.out.println("paused: SDK holds " + MediabrixAPI.getInstance().getResumedContext());
        adapter.onResume(activity);
        System.out.println("resumed: SDK holds " + MediabrixAPI.getInstance().getResumedContext());

        // The zone travels in the request's third argument, so the network needs no zone
        // credentials.
        TDAdRequest video = new TDAdRequest(2, "main_menu", "zone-video", new Printer("video"));
        adapter.loadVideo(activity, video);
        idle();
        System.out.println("video ready " + adapter.isAdReady(activity, video));
        // The first flag makes the viewer click and the second makes them skip, so this video is
        // clicked and watched to the end.
        MediabrixAPI.setViewer(true, false);
        adapter.showVideo(activity, video);
        idle();
        // Once shown and closed the ad is used up, so this readiness should print false.
        System.out.println("video ready after close " + adapter.isAdReady(activity, video));

        TDAdRequest rewarded = new TDAdRequest(3, "level_end", "zone-rewarded", new Printer("rewarded"));
        // The reward is attached to the request, so didVerify should report 5 coins.
        rewarded.setReward(new com.tapdaq.sdk.model.waterfall.TMReward("coins", 5));
        adapter.loadRewardedVideo(activity, rewarded);
        idle();
        MediabrixAPI.setViewer(false, false);
        adapter.showRewardedVideo(activity, rewarded);
        idle();
        // The first rewarded ad has closed, so a fresh load is needed before the second show.
        adapter.loadRewardedVideo(activity, rewarded);
        idle();
        // This time the viewer skips, so the reward should be reported as not verified.
        MediabrixAPI.setViewer(false, true);
        adapter.showRewardedVideo(activity, rewarded);
        idle();

        // Mistakes: a request without a zone, one with an empty zone, a show with nothing loaded.
        adapter.loadVideo(activity, new TDAdRequest(2, "main_menu", null, new Printer("video without zone")));
        // An empty zone gets past that check, but the SDK then fails to load.
        adapter.loadVideo(activity, new TDAdRequest(2, "main_menu", "", new Printer("video, empty zone")));
        idle();
        // The video request was already shown and closed, so nothing is loaded for it and the show
        // should fail to display.
        adapter.showVideo(activity, video);

        // Summary of the capability checks and of readiness for both requests, all of which have
        // been used by now.
        System.out.println("hasCredentials " + adapter.hasCredentials(activity)
                + ", hasRequiredActivities " + adapter.hasRequiredActivities(activity)
                + ", canDisplayVideo " + adapter.canDisplayVideo(activity)
                + ", canDisplayRewardedVideo " + adapter.canDisplayRewardedVideo(activity)
                + ", isAdReady(video) " + adapter.isAdReady(activity, video)
                + ", isAdReady(rewarded) " + adapter.isAdReady(activity, rewarded));
    }

    /**
     * Runs every main-looper task that is due now without moving the clock, so delayed tasks stay
     * queued.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
