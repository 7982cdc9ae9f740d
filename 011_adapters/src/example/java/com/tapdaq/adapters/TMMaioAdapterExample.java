/*
 * Drives the maio adapter as a host app would, under Robolectric, and prints each listener
 * callback. maio answers through the main looper, so the example drains it with idle after
 * initialising and after every show. Without that, the ready status and the show callbacks would
 * not have arrived when the next line runs. Before each show, MaioAds.setViewer sets how the next
 * viewing goes: the tests show its first flag adding a click and its second marking the reward as
 * skipped.
 */
package com.tapdaq.adapters;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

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

import jp.maio.sdk.android.MaioAds;

/**
 * The host's part: settings, initialise, then load and show each ad type the adapter offers.
 * Prints what the host hears. Run: mvn -pl 011_adapters -am test -Dtest=TMMaioAdapterExample
 * -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class TMMaioAdapterExample {

    /**
     * Labels each callback, including didClick, which maio videos can report.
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
        // maio needs only an app_id. The tests show that without one, the adapter never leaves
        // WAITING.
        TDNetwork network = new TDNetwork("maio", Collections.<String, Object>singletonMap("app_id", "media-0001"));
        TMMaioAdapter adapter = new TMMaioAdapter();
        TDMediationServiceProvider.getMediationService().addAdapter(adapter, network);
        adapter.initialise(activity, network);
        // Status turns READY only once idle lets maio's posted callback run; until then the
        // display checks are false.
        idle();
        System.out.println("status " + adapter.getStatus() + ", sdk " + adapter.getSdkVersion() + ", test mode " + MaioAds.isAdTestMode());

        // The tests show isAdReady is true for a zoned request once maio is ready, even before the
        // load.
        TDAdRequest video = new TDAdRequest(2, "main_menu", "zone-video", new Printer("video"));
        adapter.loadVideo(activity, video);
        // The next viewing includes a click and is not skipped, so the video reports displayed,
        // clicked and closed.
        MaioAds.setViewer(true, false);
        adapter.showVideo(activity, video);
        idle();

        TDAdRequest rewarded = new TDAdRequest(3, "level_end", "zone-rewarded", new Printer("rewarded"));
        rewarded.setReward(new com.tapdaq.sdk.model.waterfall.TMReward("coins", 5));
        adapter.loadRewardedVideo(activity, rewarded);
        // Not skipped, so the reward is verified true before the close.
        MaioAds.setViewer(false, false);
        adapter.showRewardedVideo(activity, rewarded);
        idle();
        // The same request is shown again, this time skipped, so the reward is verified false.
        MaioAds.setViewer(false, true);
        adapter.showRewardedVideo(activity, rewarded);
        idle();

        // A request with no zone fails both its load and its show with 1020, per the tests.
        TDAdRequest noZone = new TDAdRequest(2, "main_menu", null, new Printer("video without zone"));
        adapter.loadVideo(activity, noZone);
        adapter.showVideo(activity, noZone);
        idle();

        // isAdReady is false for the request without a zone.
        System.out.println("hasRequiredActivities " + adapter.hasRequiredActivities(activity)
                + ", canDisplayVideo " + adapter.canDisplayVideo(activity)
                + ", canDisplayRewardedVideo " + adapter.canDisplayRewardedVideo(activity)
                + ", isAdReady(video) " + adapter.isAdReady(activity, video)
                + ", isAdReady(no zone) " + adapter.isAdReady(activity, noZone));
    }

    /**
     * Runs the tasks waiting on the main looper, so maio's posted callbacks are delivered before
     * the next step.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
