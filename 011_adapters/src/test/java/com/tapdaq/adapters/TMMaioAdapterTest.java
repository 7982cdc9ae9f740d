/*
 * Tests the maio adapter under Robolectric. Each test creates a new adapter, then registers and
 * initialises it with the media id it needs. The tests drain the main looper with idle, so maio's
 * posted callbacks, including the one that makes the adapter ready, arrive before the assertions.
 * Each Recorder keeps its own event list. MaioAds.setViewer decides whether the next show includes
 * a click or is skipped.
 */
package com.tapdaq.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.tapdaq.sdk.adnetworks.TDAdRequest;
import com.tapdaq.sdk.adnetworks.TDMediationServiceProvider;
import com.tapdaq.sdk.common.TDAdapterStatus;
import com.tapdaq.sdk.common.TMAdError;
import com.tapdaq.sdk.helpers.TLog;
import com.tapdaq.sdk.listeners.TMRewardAdListenerBase;
import com.tapdaq.sdk.model.config.TDNetwork;
import com.tapdaq.sdk.model.launch.TMReward;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import jp.maio.sdk.android.MaioAds;

@RunWith(RobolectricTestRunner.class)
public class TMMaioAdapterTest {

    /**
     * Events are kept per listener, so each test checks only the requests it made itself.
     */
    static class Recorder extends TMRewardAdListenerBase {
        final List<String> events = new ArrayList<>();

        @Override public void didLoad() { events.add("load"); }
        @Override public void didFailToLoad(TMAdError error) { events.add("loadFail " + error.getErrorCode()); }
        @Override public void didDisplay() { events.add("display"); }
        @Override public void didFailToDisplay(TMAdError error) { events.add("displayFail " + error.getErrorCode()); }
        @Override public void didClick() { events.add("click"); }
        @Override public void didClose() { events.add("close"); }
        @Override public void didVerify(TMReward reward, boolean valid) { events.add("reward " + reward + " " + valid); }
    }

    /**
     * setUp does not initialise the adapter, because each test picks its own media id.
     */
    private Activity mActivity;
    private TMMaioAdapter mAdapter;

    @Before
    public void setUp() {
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
        mAdapter = new TMMaioAdapter();
    }

    /**
     * singletonMap gives a fixed map holding only app_id, and it accepts the null media id used by
     * the never-ready test.
     */
    private void initialise(String mediaId) {
        TDNetwork network = new TDNetwork("maio", Collections.<String, Object>singletonMap("app_id", mediaId));
        TDMediationServiceProvider.getMediationService().addAdapter(mAdapter, network);
        mAdapter.initialise(mActivity, network);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void initialiseStartsMaioAndIsReadyOnlyWhenMaioReportsIt() {
        // The debug flag turns maio test mode on at initialise. It is switched off at the end of
        // the test because the flag is global.
        TLog.setDebugEnabled(true);
        initialise("media-1");
        assertTrue(MaioAds.isAdTestMode());
        // Straight after initialise the adapter is not ready yet; readiness arrives only when idle
        // runs maio's callback.
        assertFalse(mAdapter.canDisplayVideo(mActivity));
        idle();
        assertEquals(TDAdapterStatus.READY, mAdapter.getStatus());
        assertTrue(mAdapter.canDisplayVideo(mActivity));
        assertTrue(mAdapter.canDisplayRewardedVideo(mActivity));
        assertTrue(mAdapter.hasRequiredActivities(mActivity));
        TLog.setDebugEnabled(false);
    }

    @Test
    public void initialiseWithoutMediaIdNeverBecomesReady() {
        // Without a media id, the status stays WAITING even after the looper is drained.
        initialise(null);
        idle();
        assertEquals(TDAdapterStatus.WAITING, mAdapter.getStatus());
        assertFalse(mAdapter.canDisplayRewardedVideo(mActivity));
    }

    @Test
    public void videoLoadsThenShowsDisplayClickClose() {
        initialise("media-1");
        idle();
        Recorder listener = new Recorder();
        TDAdRequest request = new TDAdRequest(2, "menu", "zone-1", listener);
        // The request is ready before loadVideo, because maio is already ready for this zone.
        assertTrue(mAdapter.isAdReady(mActivity, request));
        mAdapter.loadVideo(mActivity, request);
        // The next viewing is clicked and not skipped, so the expected order is load, display,
        // click, close.
        MaioAds.setViewer(true, false);
        mAdapter.showVideo(mActivity, request);
        idle();
        assertEquals(Arrays.asList("load", "display", "click", "close"), listener.events);
    }

    @Test
    public void rewardedIsVerifiedUnlessSkipped() {
        initialise("media-1");
        idle();
        Recorder listener = new Recorder();
        TDAdRequest request = new TDAdRequest(3, "level", "zone-2", listener);
        request.setReward(new com.tapdaq.sdk.model.waterfall.TMReward("coins", 5));
        mAdapter.loadRewardedVideo(mActivity, request);
        // The first show is not skipped and reports the 5-coin reward as true, then closes.
        MaioAds.setViewer(false, false);
        mAdapter.showRewardedVideo(mActivity, request);
        idle();
        // The same request is shown again, this time skipped: it displays again, reports the
        // reward false, and closes.
        MaioAds.setViewer(false, true);
        mAdapter.showRewardedVideo(mActivity, request);
        idle();
        assertEquals(Arrays.asList("load", "display", "reward 5 coins true", "close",
                "display", "reward 5 coins false", "close"), listener.events);
    }

    @Test
    public void unavailableAdUnitFailsLoadAndShowWith1020() {
        initialise("media-1");
        idle();
        Recorder listener = new Recorder();
        // With a null zone, isAdReady is false, the load fails with 1020, and both show methods
        // fail to display with 1020, with no display callback.
        TDAdRequest request = new TDAdRequest(3, "level", null, listener);
        assertFalse(mAdapter.isAdReady(mActivity, request));
        mAdapter.loadRewardedVideo(mActivity, request);
        mAdapter.showRewardedVideo(mActivity, request);
        mAdapter.showVideo(mActivity, request);
        idle();
        assertEquals(Arrays.asList("loadFail 1020", "displayFail 1020", "displayFail 1020"), listener.events);
    }
}
