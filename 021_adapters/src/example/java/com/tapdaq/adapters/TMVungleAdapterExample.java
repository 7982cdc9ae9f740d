/*
 * Drives one Vungle adapter through the whole host sequence on a Robolectric activity. It prints
 * each status, readiness flag and listener callback to standard output instead of asserting.
 * Before every initialise call the adapter is registered with the mediation service again under
 * fresh credentials, so each step starts from the network entry set just before it. Every call
 * that may post work is followed by idle(), so posted callbacks print before the next status line.
 */
package com.tapdaq.adapters;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.tapdaq.sdk.Tapdaq;
import com.tapdaq.sdk.adnetworks.TDAdRequest;
import com.tapdaq.sdk.adnetworks.TDMediationServiceProvider;
import com.tapdaq.sdk.common.TMAdError;
import com.tapdaq.sdk.model.config.TDNetwork;
import com.tapdaq.sdk.model.launch.TMReward;
import com.tapdaq.sdk.listeners.TMRewardAdListenerBase;
import com.vungle.publisher.VunglePub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

/**
 * The host's part for Vungle: configure, initialise, load and show a video and a rewarded video,
 * and the mistakes the adapter checks for (no placements, an app id the SDK rejects, a missing
 * placement id, a load the SDK cannot serve, a show with nothing loaded).
 */
@RunWith(RobolectricTestRunner.class)
public class TMVungleAdapterExample {

    private Activity mActivity;
    private TMVungleAdapter mAdapter;

    @Test
    public void run() {
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
        // The tag matches the rewarded request built below, so its didVerify prints the reward as
        // "10 coins".
        Tapdaq.getInstance().config().setReward("reward_tag", "coins", 10);
        mAdapter = new TMVungleAdapter();
        System.out.println("Vungle adapter " + mAdapter.getAdapterVersion() + ", SDK " + mAdapter.getSdkVersion());

        // No placement ids: TMVungleAdapterTest expects FAILED here, so the load that follows runs
        // against a failed adapter.
        initialise("app-1", null, null);
        load(new TDAdRequest(2, "video_tag", null, new Printer("video")));
        // An empty app id with both placements: the test expects FAILED here, and a video load
        // that fails with "22000 Failed to load ad".
        initialise("", "VIDEO-1", "REWARD-1");
        load(new TDAdRequest(2, "video_tag", null, new Printer("video")));
        // Only this call gives the full credential set, so every show below runs against an
        // adapter the test expects to be READY.
        initialise("app-1", "VIDEO-1", "REWARD-1");

        TDAdRequest video = new TDAdRequest(2, "video_tag", null, new Printer("video"));
        // Shown before any load; the matching test expects no callbacks at all.
        mAdapter.showVideo(mActivity, video);
        idle();
        System.out.println("video shown with nothing loaded, isAdReady " + mAdapter.isAdReady(mActivity, video));
        load(video);
        // With true, true the test expects didDisplay, didComplete, didClick and didClose once a
        // loaded video is shown.
        VunglePub.setNextPlay(true, true);
        mAdapter.showVideo(mActivity, video);
        idle();

        TDAdRequest rewarded = new TDAdRequest(3, "reward_tag", null, new Printer("rewarded"));
        load(rewarded);
        mAdapter.showRewardedVideo(mActivity, rewarded, null);
        idle();
        // The video test asserts that a shown ad is no longer ready, so the rewarded ad is loaded
        // again before the unfinished play; with false, false the test expects didVerify with
        // false and no didComplete.
        load(rewarded);
        VunglePub.setNextPlay(false, false);
        mAdapter.showRewardedVideo(mActivity, rewarded, null);
        idle();

        System.out.println("hasCredentials " + mAdapter.hasCredentials(mActivity)
                + ", hasRequiredActivities " + mAdapter.hasRequiredActivities(mActivity)
                + ", canDisplayVideo " + mAdapter.canDisplayVideo(mActivity)
                + ", canDisplayRewardedVideo " + mAdapter.canDisplayRewardedVideo(mActivity)
                + ", isAdReady " + mAdapter.isAdReady(mActivity, rewarded));
    }

    private void initialise(String appId, String videoId, String rewardedId) {
        Map<String, Object> creds = new HashMap<>();
        creds.put("app_id", appId);
        creds.put("video_id", videoId);
        creds.put("rewarded_video_id", rewardedId);
        TDMediationServiceProvider.getMediationService().addAdapter(mAdapter, new TDNetwork("Vungle", creds));
        mAdapter.initialise(mActivity);
        idle();
        System.out.println("initialise app " + appId + ", video " + videoId + ", rewarded " + rewardedId
                + ": " + mAdapter.getStatus() + ", isInitialised " + mAdapter.isInitialised(mActivity));
    }

    private void load(TDAdRequest request) {
        // Type 2 goes to the video load and every other type to the rewarded load.
        if (request.getType() == 2) {
            mAdapter.loadVideo(mActivity, request);
        } else {
            mAdapter.loadRewardedVideo(mActivity, request);
        }
        idle();
        // The cast needs every request passed here to carry a Printer listener; any other listener
        // throws ClassCastException.
        System.out.println(((Printer) request.getListener()).mType + " isAdReady " + mAdapter.isAdReady(mActivity, request));
    }

    private static void idle() {
        // Runs the tasks already queued on the main looper, so callbacks the adapter or SDK posted
        // there run before the next line prints.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Prefixes every callback with the label given at construction, so output from the video and
     * rewarded requests can be told apart.
     */
    private static class Printer extends TMRewardAdListenerBase {
        private final String mType;

        Printer(String type) {
            mType = type;
        }

        private void print(String event) {
            System.out.println(mType + " " + event);
        }

        @Override public void didLoad() { print("didLoad"); }
        @Override public void didFailToLoad(TMAdError error) { print("didFailToLoad " + error); }
        @Override public void didDisplay() { print("didDisplay"); }
        @Override public void didFailToDisplay(TMAdError error) { print("didFailToDisplay " + error); }
        @Override public void didClick() { print("didClick"); }
        @Override public void didComplete() { print("didComplete"); }
        @Override public void didVerify(TMReward reward, boolean valid) { print("didVerify " + reward + " " + valid); }
        @Override public void didClose() { print("didClose"); }
    }
}
