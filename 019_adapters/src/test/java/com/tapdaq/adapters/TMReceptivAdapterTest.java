/*
 * Unit tests for TMReceptivAdapter under Robolectric, where MediabrixAPI's static setters script
 * the SDK: rewarded zones, viewer behaviour and whether callbacks arrive off the main thread.
 * setUp keeps one TDNetwork holding only a base URL and an app id. newAdapter() registers an
 * adapter with that network, and start() initialises with it. load() takes the zone from its
 * caller and gives every request a 5-coin reward; load(), show() and start() each end with idle().
 * All Recorders append to one shared list, so each test asserts the exact order of callbacks
 * across requests.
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
     * Shared by every Recorder, so one list holds the callbacks of all requests in the order they
     * arrived.
     */
    private final List<String> mEvents = new ArrayList<>();
    private Activity mActivity;
    /**
     * Kept so that each new adapter and each initialise use the same network, and so tests can
     * edit its credentials.
     */
    private TDNetwork mNetwork;
    private TMReceptivAdapter mAdapter;

    /**
     * Records each callback as a string, display failures included.
     */
    class Recorder extends TMRewardAdListenerBase {
        @Override public void didLoad() { mEvents.add("didLoad"); }
        @Override public void didFailToLoad(TMAdError error) { mEvents.add("didFailToLoad " + error); }
        @Override public void didDisplay() { mEvents.add("didDisplay"); }
        @Override public void didFailToDisplay(TMAdError error) { mEvents.add("didFailToDisplay " + error); }
        @Override public void didClick() { mEvents.add("didClick"); }
        @Override public void didClose() { mEvents.add("didClose"); }
        @Override public void didVerify(TMReward reward, boolean valid) { mEvents.add("didVerify " + reward + " " + valid); }
    }

    @Before
    public void setUp() {
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
        // Only the base URL and app id go in the credentials; zones come with each request.
        Map<String, Object> creds = new HashMap<>();
        creds.put("base_url", "https://mediabrix.example");
        creds.put("app_id", "app-0001");
        mNetwork = new TDNetwork("Receptiv", creds);
        MediabrixAPI.setRewardedZones("zone-rewarded");
        // Reset in every test because these SDK settings are static and would otherwise carry
        // over; the default is a viewer who clicks and does not skip, with callbacks on the main
        // thread.
        MediabrixAPI.setViewer(true, false);
        MediabrixAPI.setOffMainThread(false);
        mAdapter = newAdapter();
    }

    private TMReceptivAdapter newAdapter() {
        TMReceptivAdapter adapter = new TMReceptivAdapter();
        // Registered before any initialise call, tying this adapter to mNetwork in the mediation
        // service.
        TDMediationServiceProvider.getMediationService().addAdapter(adapter, mNetwork);
        return adapter;
    }

    private void start() {
        mAdapter.initialise(mActivity, mNetwork);
        idle();
    }

    private TDAdRequest load(int type, String zone) {
        TDAdRequest request = new TDAdRequest(type, type == 3 ? "level_end" : "main_menu", zone, new Recorder());
        // Every request gets the reward, videos too; only the rewarded flows report it through
        // didVerify.
        request.setReward(new com.tapdaq.sdk.model.waterfall.TMReward("coins", 5));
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
            mAdapter.showRewardedVideo(mActivity, request);
        } else {
            mAdapter.showVideo(mActivity, request);
        }
        idle();
    }

    @Test
    public void initialisedWhenTheSdkReportsStarted() {
        mAdapter.initialise(mActivity, mNetwork);
        // Right after initialise, before the looper runs, the adapter is still waiting for the SDK
        // to report that it has started.
        assertTrue(mAdapter.isWaitingState());
        idle();
        assertEquals(TDAdapterStatus.READY, mAdapter.getStatus());
        assertEquals("1.0-stand-in", mAdapter.getSdkVersion());
    }

    @Test
    public void withoutABaseUrlNothingStarts() {
        // Without "base_url" the adapter is still waiting even after idle(), and it reports no
        // credentials.
        mNetwork.getCredentials().remove("base_url");
        start();
        assertTrue(mAdapter.isWaitingState());
        assertFalse(mAdapter.hasCredentials(mActivity));
    }

    @Test
    public void aLateStartAfterAFailureOrTimeoutInitialises() {
        for (TDAdapterStatus status : new TDAdapterStatus[] {TDAdapterStatus.FAILED, TDAdapterStatus.TIMEOUT}) {
            // A new adapter each round, so the TIMEOUT round does not begin from the READY left by
            // the FAILED round.
            mAdapter = newAdapter();
            mAdapter.initialise(mActivity, mNetwork);
            mAdapter.setState(mActivity, status);
            idle();
            assertEquals(TDAdapterStatus.READY, mAdapter.getStatus());
        }
    }

    @Test
    public void aSecondInitialiseKeepsTheRunningSdk() {
        start();
        TDAdRequest video = load(2, "zone-video");
        // Initialising a started adapter again must keep the loaded video: the show afterwards
        // still yields the full four events.
        mAdapter.initialise(mActivity, mNetwork);
        idle();
        show(video);
        assertEquals(Arrays.asList("didLoad", "didDisplay", "didClick", "didClose"), mEvents);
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
        // A type 1 request that was never loaded is not ready, even with a zone given.
        assertFalse(mAdapter.isAdReady(mActivity, new TDAdRequest(1, "main_menu", "zone-video", null)));
    }

    @Test
    public void videoLoadsShowsAndIsNotReadyAfterClose() {
        start();
        TDAdRequest video = load(2, "zone-video");
        assertTrue(mAdapter.isAdReady(mActivity, video));
        show(video);
        // setViewer(true, false) from setUp makes the viewer click, so didClick falls between
        // display and close.
        assertEquals(Arrays.asList("didLoad", "didDisplay", "didClick", "didClose"), mEvents);
        assertFalse(mAdapter.isAdReady(mActivity, video));
    }

    @Test
    public void rewardedVideoVerifiesTheRequestRewardBeforeClose() {
        start();
        MediabrixAPI.setViewer(false, false);
        TDAdRequest rewarded = load(3, "zone-rewarded");
        show(rewarded);
        // didVerify comes before didClose and carries the request's 5-coin reward, marked valid
        // because the viewer did not skip.
        assertEquals(Arrays.asList("didLoad", "didDisplay", "didVerify 5 coins true", "didClose"), mEvents);
        assertFalse(mAdapter.isAdReady(mActivity, rewarded));
    }

    @Test
    public void aSkippedRewardedVideoReportsAnUnverifiedRewardBeforeClose() {
        start();
        // A skip still reports the reward, but with valid set to false.
        MediabrixAPI.setViewer(false, true);
        show(load(3, "zone-rewarded"));
        assertEquals(Arrays.asList("didLoad", "didDisplay", "didVerify 5 coins false", "didClose"), mEvents);
    }

    @Test
    public void loadAndShowErrors() {
        start();
        // A null zone fails with 1001, the empty zone reaches the SDK and fails with 19000, and
        // showing a request that was never loaded fails to display with 1020.
        load(2, null);
        load(3, "");
        show(new TDAdRequest(2, "main_menu", "zone-video", new Recorder()));
        assertEquals(Arrays.asList("didFailToLoad 1001 Ad config ID missing", "didFailToLoad 19000 Failed to load ad",
                "didFailToDisplay 1020 No Ad loaded"), mEvents);
    }

    @Test
    public void eventsFromAnotherThreadKeepTheirAdvert() {
        start();
        // From here the SDK raises its callbacks off the main thread; the expected list shows they
        // still arrive complete and in order.
        MediabrixAPI.setOffMainThread(true);
        MediabrixAPI.setViewer(false, true);
        show(load(3, "zone-rewarded"));
        // The video load with an empty zone adds its failure after the rewarded ad's four events.
        load(2, "");
        assertEquals(Arrays.asList("didLoad", "didDisplay", "didVerify 5 coins false", "didClose",
                "didFailToLoad 19000 Failed to load ad"), mEvents);
    }

    @Test
    public void aVideoLoadStillPendingIsReadyForItsZone() {
        start();
        TDAdRequest video = new TDAdRequest(2, "main_menu", "zone-video", new Recorder());
        // This load is not idled by itself, so its result is still pending while the rewarded load
        // runs.
        mAdapter.loadVideo(mActivity, video);
        load(3, "zone-rewarded");
        // Advances the clock by 30 seconds so delayed work runs too; both loads then report
        // didLoad, and the video request is still ready for its zone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(Arrays.asList("didLoad", "didLoad"), mEvents);
        assertTrue(mAdapter.isAdReady(mActivity, video));
    }

    /**
     * Runs only the main-looper tasks that are due now; time is not advanced.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
