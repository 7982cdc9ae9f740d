/*
 * Unit tests for TMReceptivAdapter under Robolectric, where MediabrixAPI's static setters script
 * the SDK: rewarded zones, viewer behaviour and whether callbacks arrive off the main thread.
 * setUp builds the credentials, registers a new adapter with its network and resets those statics.
 * One Recorder serves every load and show, and readiness is checked per ad kind. Helpers idle()
 * after each call, and two tests advance the clock 30 seconds so delayed work runs. Assertions
 * compare the full ordered list of callbacks.
 */
package com.tapdaq.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.mediabrix.android.api.MediabrixAPI;
import com.tapdaq.sdk.Tapdaq;
import com.tapdaq.sdk.adnetworks.TDMediationServiceProvider;
import com.tapdaq.sdk.common.TDAdapterStatus;
import com.tapdaq.sdk.common.TMAdError;
import com.tapdaq.sdk.listeners.TMRewardAdListenerBase;
import com.tapdaq.sdk.model.config.TDNetwork;
import com.tapdaq.sdk.model.launch.TMReward;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class TMReceptivAdapterTest {

    private final List<String> mEvents = new ArrayList<>();
    /**
     * A single listener for every call, so events from all loads and shows land in mEvents in
     * arrival order.
     */
    private final Recorder mListener = new Recorder();
    /**
     * Reassigned in setUp to the network's own map, so removes and puts in tests change the config
     * the adapter reads.
     */
    private Map<String, Object> mCreds = new HashMap<>();
    private Activity mActivity;
    private TMReceptivAdapter mAdapter;

    class Recorder extends TMRewardAdListenerBase {
        @Override public void didLoad() { mEvents.add("didLoad"); }
        @Override public void didFailToLoad(TMAdError error) { mEvents.add("didFailToLoad " + error); }
        @Override public void didDisplay() { mEvents.add("didDisplay"); }
        @Override public void didClick() { mEvents.add("didClick"); }
        @Override public void didClose() { mEvents.add("didClose"); }
        @Override public void didVerify(TMReward reward, boolean valid) { mEvents.add("didVerify " + reward + " " + valid); }
    }

    @Before
    public void setUp() {
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
        mCreds.put("base_url", "https://mediabrix.example");
        mCreds.put("app_id", "app-0001");
        mCreds.put("video_id", "zone-video");
        mCreds.put("rewarded_video_id", "zone-rewarded");
        Tapdaq.getInstance().config().setReward("level_end", "coins", 5);
        MediabrixAPI.setRewardedZones("zone-rewarded");
        // Reset in every test because these SDK settings are static and would otherwise carry
        // over; the default is a viewer who clicks and does not skip, with callbacks on the main
        // thread.
        MediabrixAPI.setViewer(true, false);
        MediabrixAPI.setOffMainThread(false);
        mAdapter = new TMReceptivAdapter();
        TDNetwork network = new TDNetwork("Receptiv", mCreds);
        mCreds = network.getCredentials();
        // initialise takes only the activity, so this registration is what ties the adapter to
        // these credentials.
        TDMediationServiceProvider.getMediationService().addAdapter(mAdapter, network);
    }

    private void start() {
        mAdapter.initialise(mActivity);
        idle();
    }

    private void loadVideo(String sharedId) {
        // The caller picks the shared id so repeated loads can be told apart; the placement is
        // always "main_menu".
        mAdapter.loadVideo(mActivity, sharedId, "main_menu", mListener);
        idle();
    }

    private void playRewarded() {
        mAdapter.loadRewardedVideo(mActivity, "shared-rewarded", "level_end", mListener);
        // Idled between load and show, so the show finds a ready ad.
        idle();
        mAdapter.showRewardedVideo(mActivity, "level_end", mListener);
        idle();
    }

    @Test
    public void initialisedWhenTheSdkReportsStarted() {
        mAdapter.initialise(mActivity);
        // Right after initialise, before the looper runs, the adapter is still waiting for the SDK
        // to report that it has started.
        assertTrue(mAdapter.isWaitingState());
        idle();
        assertEquals(TDAdapterStatus.READY, mAdapter.getStatus());
    }

    @Test
    public void withoutAnAppIdNothingStarts() {
        mCreds.remove("app_id");
        start();
        assertTrue(mAdapter.isWaitingState());
        // Without "app_id" the adapter is still waiting after idle(), and it reports that it is
        // not initialised.
        assertFalse(mAdapter.isInitialised(mActivity));
    }

    @Test
    public void aStartAfterAFailedStateLeavesItFailed() {
        mAdapter.initialise(mActivity);
        // Forced before the start callback runs; here the late start must not override it, so the
        // status stays FAILED.
        mAdapter.setState(mActivity, TDAdapterStatus.FAILED);
        idle();
        assertEquals(TDAdapterStatus.FAILED, mAdapter.getStatus());
    }

    @Test
    public void lifecycleReachesTheSdk() {
        start();
        mAdapter.onPause(mActivity);
        // Pausing is expected to clear the context the SDK holds, and resuming to hand it this
        // activity.
        assertNull(MediabrixAPI.getInstance().getResumedContext());
        mAdapter.onResume(mActivity);
        assertSame(mActivity, MediabrixAPI.getInstance().getResumedContext());
    }

    @Test
    public void checks() {
        start();
        assertTrue(mAdapter.isInitialised(mActivity));
        assertTrue(mAdapter.canDisplayVideo(mActivity));
        assertTrue(mAdapter.canDisplayRewardedVideo(mActivity));
        // The capability checks read the credentials on each call, so removing the zones turns
        // them false.
        mCreds.remove("video_id");
        mCreds.remove("rewarded_video_id");
        assertFalse(mAdapter.canDisplayVideo(mActivity));
        assertFalse(mAdapter.canDisplayRewardedVideo(mActivity));
    }

    @Test
    public void videoLoadsShowsAndIsNotReadyAfterClose() {
        start();
        loadVideo("shared-video");
        assertTrue(mAdapter.isVideoInterstitialReady(mActivity));
        // A loaded video does not make the reward kind ready.
        assertFalse(mAdapter.isRewardInterstitialReady(mActivity));
        mAdapter.showVideo(mActivity, "main_menu", mListener);
        idle();
        assertEquals(Arrays.asList("didLoad", "didDisplay", "didClick", "didClose"), mEvents);
        assertFalse(mAdapter.isVideoInterstitialReady(mActivity));
        // Showing with nothing loaded adds no callback, so the count stays at four.
        mAdapter.showVideo(mActivity, "main_menu", mListener);
        idle();
        assertEquals(4, mEvents.size());
    }

    @Test
    public void rewardedVideoVerifiesThePlacementRewardBeforeClose() {
        start();
        MediabrixAPI.setViewer(false, false);
        playRewarded();
        // didVerify comes before didClose and carries the "level_end" reward of 5 coins, marked
        // valid.
        assertEquals(Arrays.asList("didLoad", "didDisplay", "didVerify 5 coins true", "didClose"), mEvents);
        assertFalse(mAdapter.isRewardInterstitialReady(mActivity));
    }

    @Test
    public void aSkippedRewardedVideoClosesWithoutAReward() {
        start();
        MediabrixAPI.setViewer(false, true);
        playRewarded();
        // A skip gives no didVerify at all, only display and close.
        assertEquals(Arrays.asList("didLoad", "didDisplay", "didClose"), mEvents);
    }

    @Test
    public void aMissingZoneOnlyTimesOutAndAnUnavailableAdFailsWithTheSdkMessage() {
        start();
        mCreds.remove("video_id");
        // With no video zone nothing fails at once; only after the clock moves 30 seconds does the
        // failure arrive, with 1200 and "Load timed out".
        loadVideo("shared-video-1");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        mCreds.put("video_id", "");
        // An empty zone fails on a plain idle() with code 0 and the SDK's own message.
        loadVideo("shared-video-2");
        assertEquals(Arrays.asList("didFailToLoad 1200 Load timed out", "didFailToLoad 0 No zone given"), mEvents);
    }

    @Test
    public void eventsFromAnotherThreadKeepTheirAdvertAndListener() {
        start();
        // From here the SDK raises its callbacks off the main thread; the expected list shows they
        // still reach mListener complete and in order.
        MediabrixAPI.setOffMainThread(true);
        MediabrixAPI.setViewer(false, false);
        playRewarded();
        mCreds.put("video_id", "");
        loadVideo("shared-video");
        assertEquals(Arrays.asList("didLoad", "didDisplay", "didVerify 5 coins true", "didClose",
                "didFailToLoad 0 No zone given"), mEvents);
    }

    @Test
    public void aReadyEventReachesTheLoadMadeForItsZone() {
        start();
        mAdapter.loadVideo(mActivity, "shared-video-1", "main_menu", mListener);
        mAdapter.loadRewardedVideo(mActivity, "shared-rewarded-1", "level_end", mListener);
        // Both loads are queued before time moves; after 30 seconds each reports didLoad and the
        // video kind is ready.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertTrue(mAdapter.isVideoInterstitialReady(mActivity));
        mCreds.put("rewarded_video_id", "");
        // The rewarded load with an empty zone fails, and the video load that follows still
        // succeeds, as the final didLoad shows.
        mAdapter.loadRewardedVideo(mActivity, "shared-rewarded-2", "level_end", mListener);
        loadVideo("shared-video-2");
        assertEquals(Arrays.asList("didLoad", "didLoad", "didFailToLoad 0 No zone given", "didLoad"), mEvents);
    }

    /**
     * Runs only the main-looper tasks that are due now; time is not advanced.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
