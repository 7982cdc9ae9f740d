/*
 * Unit tests for the Receptiv adapter that gather callbacks from every Recorder into one shared
 * list and assert the full sequence. setUp creates the activity, fills credentials, sets the
 * level_end reward and the MediabrixAPI behaviour flags, and registers a new adapter. start() then
 * initialises it and drains the looper, while load() and show() choose the video or rewarded path
 * from the request type. mCreds is re-pointed at the network's own map, so tests that edit
 * credentials after registration change what the adapter reads.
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
import com.tapdaq.sdk.adnetworks.TDAdRequest;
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

    /**
     * Shared by all Recorders, because Recorder is an inner class; the order of entries across
     * requests is part of what the tests assert.
     */
    private final List<String> mEvents = new ArrayList<>();
    private Map<String, Object> mCreds = new HashMap<>();
    private Activity mActivity;
    private TMReceptivAdapter mAdapter;

    /**
     * No didFailToDisplay or didComplete override, so those callbacks leave no entry.
     */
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
        // By default the viewer clicks and does not skip, and SDK callbacks arrive on the main
        // thread; single tests change these flags.
        MediabrixAPI.setViewer(true, false);
        MediabrixAPI.setOffMainThread(false);
        mAdapter = new TMReceptivAdapter();
        TDNetwork network = new TDNetwork("Receptiv", mCreds);
        // From here on, edits to mCreds go to the map held by the network the adapter was
        // registered with.
        mCreds = network.getCredentials();
        TDMediationServiceProvider.getMediationService().addAdapter(mAdapter, network);
    }

    private void start() {
        mAdapter.initialise(mActivity);
        idle();
    }

    private TDAdRequest load(int type) {
        // Rewarded requests use level_end so the placement reward set in setUp applies; other
        // types use main_menu.
        TDAdRequest request = new TDAdRequest(type, type == 3 ? "level_end" : "main_menu", null, new Recorder());
        if (type == 3) {
            mAdapter.loadRewardedVideo(mActivity, request);
        } else {
            mAdapter.loadVideo(mActivity, request);
        }
        idle();
        return request;
    }

    private void show(TDAdRequest request) {
        if (request.getType() == 3) {
            mAdapter.showRewardedVideo(mActivity, request, null);
        } else {
            mAdapter.showVideo(mActivity, request);
        }
        idle();
    }

    @Test
    public void initialisedWhenTheSdkReportsStarted() {
        mAdapter.initialise(mActivity);
        // Waiting right after initialise; READY appears only once the looper runs the SDK's start
        // callback.
        assertTrue(mAdapter.isWaitingState());
        idle();
        assertEquals(TDAdapterStatus.READY, mAdapter.getStatus());
        assertEquals("1.0-stand-in", mAdapter.getSdkVersion());
    }

    @Test
    public void withoutAnAppIdNothingStarts() {
        mCreds.remove("app_id");
        start();
        assertTrue(mAdapter.isWaitingState());
        assertFalse(mAdapter.hasCredentials(mActivity));
    }

    @Test
    public void aStartAfterAFailedStateLeavesItFailed() {
        mAdapter.initialise(mActivity);
        // Set before the queued start callback runs; the assertion checks that the callback does
        // not overwrite FAILED.
        mAdapter.setState(mActivity, TDAdapterStatus.FAILED);
        idle();
        assertEquals(TDAdapterStatus.FAILED, mAdapter.getStatus());
    }

    @Test
    public void lifecycleReachesTheSdk() {
        start();
        mAdapter.onPause(mActivity);
        assertNull(MediabrixAPI.getInstance().getResumedContext());
        mAdapter.onResume(mActivity);
        assertSame(mActivity, MediabrixAPI.getInstance().getResumedContext());
    }

    @Test
    public void checks() {
        start();
        assertTrue(mAdapter.hasCredentials(mActivity));
        assertTrue(mAdapter.hasRequiredActivities(mActivity));
        assertTrue(mAdapter.canDisplayVideo(mActivity));
        assertTrue(mAdapter.canDisplayRewardedVideo(mActivity));
        mCreds.remove("video_id");
        mCreds.remove("rewarded_video_id");
        assertFalse(mAdapter.canDisplayVideo(mActivity));
        assertFalse(mAdapter.canDisplayRewardedVideo(mActivity));
        // Type 1 is an interstitial, which this adapter never reports as ready.
        assertFalse(mAdapter.isAdReady(mActivity, new TDAdRequest(1, "main_menu", null, null)));
    }

    @Test
    public void videoLoadsShowsAndIsNotReadyAfterClose() {
        start();
        TDAdRequest video = load(2);
        assertTrue(mAdapter.isAdReady(mActivity, video));
        // A loaded video does not make a rewarded request ready.
        assertFalse(mAdapter.isAdReady(mActivity, new TDAdRequest(3, "level_end", null, null)));
        show(video);
        assertEquals(Arrays.asList("didLoad", "didDisplay", "didClick", "didClose"), mEvents);
        assertFalse(mAdapter.isAdReady(mActivity, video));
        // Showing an ad that has already closed adds no events, so the count stays at 4.
        show(video);
        assertEquals(4, mEvents.size());
    }

    @Test
    public void rewardedVideoVerifiesThePlacementRewardBeforeClose() {
        start();
        MediabrixAPI.setViewer(false, false);
        TDAdRequest rewarded = load(3);
        show(rewarded);
        // didVerify must come before didClose, and the viewer neither clicked nor skipped here.
        assertEquals(Arrays.asList("didLoad", "didDisplay", "didVerify 5 coins true", "didClose"), mEvents);
        assertFalse(mAdapter.isAdReady(mActivity, rewarded));
    }

    @Test
    public void aSkippedRewardedVideoClosesWithoutAReward() {
        start();
        MediabrixAPI.setViewer(false, true);
        show(load(3));
        // A skip drops the verify event but still closes.
        assertEquals(Arrays.asList("didLoad", "didDisplay", "didClose"), mEvents);
    }

    @Test
    public void loadErrors() {
        start();
        mCreds.remove("video_id");
        load(2);
        mCreds.put("rewarded_video_id", "");
        load(3);
        // A missing key fails with 1001 without reaching the SDK; an empty zone reaches it and
        // fails with 19000.
        assertEquals(Arrays.asList("didFailToLoad 1001 Ad config ID missing", "didFailToLoad 19000 Failed to load ad"), mEvents);
    }

    @Test
    public void eventsFromAnotherThreadKeepTheirAdvert() {
        start();
        // Callbacks now come off the main thread, yet each must still reach its own request's
        // Recorder; the click appears because setUp's viewer clicks.
        MediabrixAPI.setOffMainThread(true);
        show(load(3));
        mCreds.put("video_id", "");
        load(2);
        assertEquals(Arrays.asList("didLoad", "didDisplay", "didClick", "didVerify 5 coins true", "didClose",
                "didFailToLoad 19000 Failed to load ad"), mEvents);
    }

    @Test
    public void aVideoLoadStillPendingIsReadyForItsZone() {
        start();
        TDAdRequest video = new TDAdRequest(2, "main_menu", null, new Recorder());
        mAdapter.loadVideo(mActivity, video);
        load(3);
        // Advances the looper clock by 30 seconds so delayed callbacks also run; both loads must
        // report didLoad, and the video must be ready.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(Arrays.asList("didLoad", "didLoad"), mEvents);
        assertTrue(mAdapter.isAdReady(mActivity, video));
    }

    @Test
    public void aCloseAfterAnotherLoadFailedEndsItsOwnAd() {
        start();
        TDAdRequest rewarded = load(3);
        // An empty video zone makes this second load fail between the rewarded load and its show.
        // Closing the rewarded ad must still end that rewarded ad's readiness.
        mCreds.put("video_id", "");
        mAdapter.loadVideo(mActivity, new TDAdRequest(2, "main_menu", null, new Recorder()));
        show(rewarded);
        assertFalse(mAdapter.isAdReady(mActivity, rewarded));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
