/*
 * Checks a Vungle adapter on a Robolectric activity by recording each listener callback as a
 * string in mEvents and comparing the list with the expected order. setUp gives each test a fresh
 * activity, a fresh adapter and a 10-coin reward on "reward_tag". The helpers register
 * credentials, initialise, load and show, and each ends in idle() so posted callbacks land in
 * mEvents before the assertions read it. All requests share one Recorder, so events from several
 * loads interleave in a single list.
 */
package com.tapdaq.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.tapdaq.sdk.Tapdaq;
import com.tapdaq.sdk.adnetworks.TDAdRequest;
import com.tapdaq.sdk.adnetworks.TDMediationServiceProvider;
import com.tapdaq.sdk.common.TDAdapterStatus;
import com.tapdaq.sdk.common.TMAdError;
import com.tapdaq.sdk.listeners.TMRewardAdListenerBase;
import com.tapdaq.sdk.model.config.TDNetwork;
import com.tapdaq.sdk.model.launch.TMReward;
import com.vungle.publisher.VunglePub;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class TMVungleAdapterTest {

    /**
     * Written by Recorder and read by the assertions; one entry per callback, in arrival order.
     */
    private final List<String> mEvents = new ArrayList<>();
    private final Recorder mListener = new Recorder();
    private Activity mActivity;
    private TMVungleAdapter mAdapter;

    @Before
    public void setUp() {
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
        Tapdaq.getInstance().config().setReward("reward_tag", "coins", 10);
        mAdapter = new TMVungleAdapter();
    }

    /**
     * Registers the three credentials, any of which may be null, with the mediation service before
     * initialise, so the adapter starts with exactly this set.
     */
    private void initialise(String appId, String videoId, String rewardedId) {
        Map<String, Object> creds = new HashMap<>();
        creds.put("app_id", appId);
        creds.put("video_id", videoId);
        creds.put("rewarded_video_id", rewardedId);
        TDMediationServiceProvider.getMediationService().addAdapter(mAdapter, new TDNetwork("Vungle", creds));
        mAdapter.initialise(mActivity);
        idle();
    }

    private TDAdRequest load(int type) {
        // Type 3 gets "reward_tag" so the reward from setUp applies; other types get "video_tag".
        TDAdRequest request = new TDAdRequest(type, type == 3 ? "reward_tag" : "video_tag", null, mListener);
        if (type == 2) {
            mAdapter.loadVideo(mActivity, request);
        } else {
            mAdapter.loadRewardedVideo(mActivity, request);
        }
        idle();
        return request;
    }

    private void show(TDAdRequest request) {
        if (request.getType() == 2) {
            mAdapter.showVideo(mActivity, request);
        } else {
            mAdapter.showRewardedVideo(mActivity, request, null);
        }
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void initialisesWithAppIdAndPlacements() {
        initialise("app-1", "VIDEO-1", "REWARD-1");

        assertEquals(TDAdapterStatus.READY, mAdapter.getStatus());
        assertTrue(mAdapter.isInitialised(mActivity));
        assertTrue(mAdapter.hasCredentials(mActivity));
        assertTrue(mAdapter.hasRequiredActivities(mActivity));
        assertTrue(mAdapter.canDisplayVideo(mActivity));
        assertTrue(mAdapter.canDisplayRewardedVideo(mActivity));
    }

    @Test
    public void initialiseFailsWithoutPlacementsOrWhenTheSdkRejectsIt() {
        // No placement ids, so the status is FAILED even with an app id.
        initialise("app-1", null, null);
        assertEquals(TDAdapterStatus.FAILED, mAdapter.getStatus());

        // An empty app id also ends FAILED, whereas a null one (next test) leaves the adapter
        // waiting with no credentials.
        initialise("", "VIDEO-1", null);
        assertEquals(TDAdapterStatus.FAILED, mAdapter.getStatus());
        assertFalse(mAdapter.isInitialised(mActivity));
        assertFalse(mAdapter.canDisplayVideo(mActivity));
    }

    @Test
    public void withoutAppIdNothingStarts() {
        initialise(null, "VIDEO-1", "REWARD-1");

        assertTrue(mAdapter.isWaitingState());
        assertFalse(mAdapter.hasCredentials(mActivity));
    }

    @Test
    public void canDisplayNeedsThePlacementOfItsType() {
        initialise("app-1", "VIDEO-1", null);

        assertTrue(mAdapter.canDisplayVideo(mActivity));
        assertFalse(mAdapter.canDisplayRewardedVideo(mActivity));
        // A type-1 request, which is never loaded here, is not ready.
        assertFalse(mAdapter.isAdReady(mActivity, new TDAdRequest(1, "tag", null, mListener)));
    }

    @Test
    public void videoLoadsAndPlaysThrough() {
        initialise("app-1", "VIDEO-1", "REWARD-1");
        TDAdRequest request = load(2);
        assertTrue(mAdapter.isAdReady(mActivity, request));

        // true, true is the play setting under which the expected list includes didComplete and
        // didClick.
        VunglePub.setNextPlay(true, true);
        show(request);

        // The availability change the play causes is not reported as a load failure.
        assertEquals(Arrays.asList("didLoad", "didDisplay", "didComplete", "didClick", "didClose"), mEvents);
        assertFalse(mAdapter.isAdReady(mActivity, request));
    }

    @Test
    public void rewardedVideoVerifiesThePlacementRewardBeforeClose() {
        initialise("app-1", "VIDEO-1", "REWARD-1");
        // No play setting is given here; the expected "10 coins" comes from the setReward call in
        // setUp, matched through the request's "reward_tag".
        show(load(3));

        assertEquals(Arrays.asList("didLoad", "didDisplay", "didComplete", "didVerify 10 coins true", "didClose"), mEvents);
    }

    @Test
    public void unfinishedRewardedViewIsUnverifiedAndNotComplete() {
        initialise("app-1", "VIDEO-1", "REWARD-1");
        TDAdRequest request = load(3);
        // Drops the didLoad so the assertion covers only the show.
        mEvents.clear();

        // false, false gives a play without didComplete, and the reward is reported with valid set
        // to false.
        VunglePub.setNextPlay(false, false);
        show(request);

        assertEquals(Arrays.asList("didDisplay", "didVerify 10 coins false", "didClose"), mEvents);
    }

    @Test
    public void pendingLoadIgnoresTheOtherPlacementsAvailability() {
        initialise("app-1", "VIDEO-1", "REWARD-1");
        // Starts a video load without idling, so it is still pending when the rewarded load runs
        // the looper.
        mAdapter.loadVideo(mActivity, new TDAdRequest(2, "video_tag", null, mListener));
        load(3);

        // Both requests share mListener, so a single didLoad means only one of the two loads
        // reported success.
        assertEquals(Arrays.asList("didLoad"), mEvents);
    }

    @Test
    public void missingPlacementFailsTheLoadWith1001() {
        initialise("app-1", "VIDEO-1", null);
        // The rewarded id is null, so the load fails with code 1001 rather than the 22000 seen
        // when no ad is available.
        load(3);

        assertEquals(Arrays.asList("didFailToLoad 1001 Ad config ID missing"), mEvents);
    }

    @Test
    public void unavailableAdFailsTheLoadWith22000() {
        // Initialisation fails on the empty app id, so the video load with a valid placement id
        // still finds no ad and fails with 22000.
        initialise("", "VIDEO-1", null);
        TDAdRequest request = load(2);

        assertEquals(Arrays.asList("didFailToLoad 22000 Failed to load ad"), mEvents);
        assertFalse(mAdapter.isAdReady(mActivity, request));
    }

    @Test
    public void showWithNothingLoadedPlaysNothing() {
        initialise("app-1", "VIDEO-1", "REWARD-1");
        // Neither show is preceded by a load.
        show(new TDAdRequest(2, "video_tag", null, mListener));
        show(new TDAdRequest(3, "reward_tag", null, mListener));

        assertTrue(mEvents.isEmpty());
    }

    /**
     * Inner rather than static so it can append to the test's own mEvents; errors and rewards go
     * in through their string forms, e.g. "1001 Ad config ID missing" and "10 coins".
     */
    private class Recorder extends TMRewardAdListenerBase {
        @Override public void didLoad() { mEvents.add("didLoad"); }
        @Override public void didFailToLoad(TMAdError error) { mEvents.add("didFailToLoad " + error); }
        @Override public void didDisplay() { mEvents.add("didDisplay"); }
        @Override public void didClick() { mEvents.add("didClick"); }
        @Override public void didComplete() { mEvents.add("didComplete"); }
        @Override public void didVerify(TMReward reward, boolean valid) { mEvents.add("didVerify " + reward + " " + valid); }
        @Override public void didClose() { mEvents.add("didClose"); }
    }
}
