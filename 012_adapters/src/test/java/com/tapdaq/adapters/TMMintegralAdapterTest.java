/*
 * Unit tests for TMMintegralAdapter that check privacy forwarding, bid tokens, required
 * activities, load and show flows, request batching and error reporting. setUp gives each test a
 * fresh activity and an adapter that was initialised with GDPR and consent set to true, then
 * drains the looper so the adapter is ready. Every Recorder writes "name event" strings into the
 * shared mEvents list. assertEvents compares that list, in arrival order, against the expected
 * callbacks across several requests and then clears it.
 */
package com.tapdaq.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.os.Looper;

import com.mintegral.msdk.MIntegralConstans;
import com.mintegral.msdk.mtgbid.out.BidManager;
import com.mintegral.msdk.out.BaseVideoHandler;
import com.mintegral.msdk.out.MIntegralSDKFactory;
import com.mintegral.msdk.reward.player.MTGRewardVideoActivity;
import com.tapdaq.sdk.STATUS;
import com.tapdaq.sdk.Tapdaq;
import com.tapdaq.sdk.adnetworks.TDAdRequest;
import com.tapdaq.sdk.adnetworks.TDMediationServiceProvider;
import com.tapdaq.sdk.common.TMAdError;
import com.tapdaq.sdk.helpers.TLog;
import com.tapdaq.sdk.listeners.TMRewardAdListenerBase;
import com.tapdaq.sdk.model.config.TDNetwork;
import com.tapdaq.sdk.model.launch.TMReward;
import com.tapdaq.sdk.model.waterfall.TDBidToken;
import com.tapdaq.sdk.model.waterfall.TDWaterfallBiddingItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class TMMintegralAdapterTest {

    /**
     * Shared by all Recorders in one test. Entry order is the order the callbacks fired, and
     * assertEvents empties the list after each check.
     */
    private final List<String> mEvents = new ArrayList<>();
    private Activity mActivity;
    private TMMintegralAdapter mAdapter;

    private class Recorder extends TMRewardAdListenerBase {
        private final String mName;

        Recorder(String name) {
            // The trailing space makes entries read like "v didLoad".
            mName = name + " ";
        }

        @Override public void didLoad() { mEvents.add(mName + "didLoad"); }
        @Override public void didFailToLoad(TMAdError error) { mEvents.add(mName + "didFailToLoad " + error); }
        @Override public void didDisplay() { mEvents.add(mName + "didDisplay"); }
        @Override public void didFailToDisplay(TMAdError error) { mEvents.add(mName + "didFailToDisplay " + error); }
        @Override public void didComplete() { mEvents.add(mName + "didComplete"); }
        @Override public void didClose() { mEvents.add(mName + "didClose"); }
        @Override public void didVerify(TMReward reward, boolean valid) { mEvents.add(mName + "didVerify " + reward + " " + valid); }
    }

    @Before
    public void setUp() {
        // The skip switch is static, and rewardedIsVerifiedOnlyForACompleteView leaves it on, so
        // it is reset before every test.
        BaseVideoHandler.setViewerSkips(false);
        Tapdaq.getInstance().config().setUserSubjectToGDPR(STATUS.TRUE);
        Tapdaq.getInstance().config().setConsentStatus(STATUS.TRUE);
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
        mAdapter = start();
        // Drains the initialisation work, so tests start with an adapter that can already display.
        idle();
    }

    /**
     * Registers before initialising and returns without idling. A caller that needs a ready
     * adapter must call idle() itself, as the first test does to show the not-ready state.
     */
    private TMMintegralAdapter start() {
        TDNetwork network = new TDNetwork("Mintegral", Map.<String, Object>of("app_id", "app-id", "app_key", "app-key"));
        TMMintegralAdapter adapter = new TMMintegralAdapter();
        TDMediationServiceProvider.getMediationService().addAdapter(adapter, network);
        adapter.initialise(mActivity, network);
        return adapter;
    }

    /**
     * Every request gets a 5-coin reward, even video. auctionId is an Object so tests can pass a
     * non-string such as 42. Null leaves the request as a plain waterfall request with no bidding
     * item.
     */
    private TDAdRequest request(String name, int type, String unit, Object auctionId) {
        TDAdRequest request = new TDAdRequest(type, "tag", unit, new Recorder(name));
        request.setReward(new com.tapdaq.sdk.model.waterfall.TMReward("coins", 5));
        if (auctionId != null) {
            request.setWaterfallItem(new TDWaterfallBiddingItem(Map.of("id", auctionId)));
        }
        return request;
    }

    private void load(TDAdRequest request) {
        // Type 3 goes to the rewarded path and any other type to video. No idle here, so several
        // loads can queue before their callbacks run.
        if (request.getType() == 3) mAdapter.loadRewardedVideo(mActivity, request); else mAdapter.loadVideo(mActivity, request);
    }

    private void show(TDAdRequest request) {
        if (request.getType() == 3) mAdapter.showRewardedVideo(mActivity, request); else mAdapter.showVideo(mActivity, request);
        // Idles after showing, so display, complete, verify and close are all recorded before the
        // caller asserts.
        idle();
    }

    private static int privateInfo() {
        return MIntegralSDKFactory.getMIntegralSDK().getUserPrivateInfoType("authority_all_info");
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertEvents(String... expected) {
        // Exact match, order included. Clearing afterwards means the next check sees only new
        // events.
        assertEquals(Arrays.asList(expected), mEvents);
        mEvents.clear();
    }

    @Test
    public void initialiseSendsConsentAndDebugThenWaitsForSdk() {
        TLog.setDebugEnabled(true);
        Tapdaq.getInstance().config().setConsentStatus(STATUS.FALSE);
        TMMintegralAdapter adapter = start();
        assertEquals(0, privateInfo());
        assertTrue(MIntegralConstans.DEBUG);
        assertFalse(adapter.canDisplayVideo(mActivity));
        idle();
        assertTrue(adapter.canDisplayVideo(mActivity) && adapter.canDisplayRewardedVideo(mActivity));
    }

    @Test
    public void privacyStatusFollowsGdprAndConsent() {
        // Trace: setUp's subject-with-consent gives 1; withdrawing consent gives 0; not subject
        // gives 1 again even without consent; UNKNOWN with consent still false gives 0.
        assertEquals(1, privateInfo());
        // The host keeps each setting in its config, then passes it on to the adapter.
        Tapdaq.getInstance().config().setConsentStatus(STATUS.FALSE);
        mAdapter.setConsent(mActivity, false);
        assertEquals(0, privateInfo());
        Tapdaq.getInstance().config().setUserSubjectToGDPR(STATUS.FALSE);
        mAdapter.setUserSubjectToGDPR(mActivity, STATUS.FALSE);
        assertEquals(1, privateInfo());
        Tapdaq.getInstance().config().setUserSubjectToGDPR(STATUS.UNKNOWN);
        mAdapter.setUserSubjectToGDPR(mActivity, STATUS.UNKNOWN);
        assertEquals(0, privateInfo());
    }

    @Test
    public void checksAndBidToken() {
        List<TDBidToken> tokens = mAdapter.getBidTokens(mActivity);
        assertEquals(1, tokens.size());
        assertEquals(BidManager.getBuyerUid(mActivity), tokens.get(0).getToken());
        assertTrue(mAdapter.hasRequiredActivities(mActivity));
        // Removing the rewarded-video player activity from the package manager makes the
        // required-activity check fail.
        shadowOf(mActivity.getPackageManager()).removeActivity(new ComponentName(mActivity, MTGRewardVideoActivity.class));
        assertFalse(mAdapter.hasRequiredActivities(mActivity));
    }

    @Test
    public void videoLoadsAndPlaysFromWaterfallAndBid() {
        // Both requests share the name "v", so the same event list is expected whether the ad
        // comes from the waterfall or from the "auction" bid.
        for (TDAdRequest request : Arrays.asList(request("v", 2, "unit", null), request("v", 2, "unit", "auction"))) {
            load(request);
            idle();
            assertTrue(mAdapter.isAdReady(mActivity, request));
            show(request);
            // didLoad was recorded during the earlier idle and is checked together with the show
            // events.
            assertEvents("v didLoad", "v didDisplay", "v didComplete", "v didClose");
            assertFalse(mAdapter.isAdReady(mActivity, request));
        }
    }

    @Test
    public void rewardedIsVerifiedOnlyForACompleteView() {
        TDAdRequest request = request("r", 3, "unit", null);
        load(request);
        idle();
        show(request);
        assertEvents("r didLoad", "r didDisplay", "r didComplete", "r didVerify 5 coins true", "r didClose");

        BaseVideoHandler.setViewerSkips(true);
        request = request("r", 3, "unit", "auction");
        load(request);
        idle();
        show(request);
        assertEvents("r didLoad", "r didDisplay", "r didVerify 5 coins false", "r didClose");
    }

    @Test
    public void loadingAnswersRequestsTogetherAndReadyAtOnce() {
        // Two loads for the same bid unit before idling produce no events. After idle() both get
        // didLoad in request order. A third load once the ad is ready answers at once, with no
        // idle.
        load(request("a", 3, "unit", "auction"));
        load(request("b", 3, "unit", "auction"));
        assertEvents();
        idle();
        assertEvents("a didLoad", "b didLoad");
        load(request("c", 3, "unit", "auction"));
        assertEvents("c didLoad");
    }

    @Test
    public void loadAndShowErrors() {
        // Trace: auction id 42 (not a string) and an empty bidding map both fail with 24100,
        // missing auction token. Video and rewarded bid loads with "auction" succeed. A null unit
        // fails with code 0. Show type 1 gives 210. Showing after the activity finishes gives code
        // 0.
        load(request("token", 2, "unit", 42));
        TDAdRequest request = request("none", 3, "unit", null);
        request.setWaterfallItem(new TDWaterfallBiddingItem(Map.of()));
        load(request);
        load(request("bid", 2, "unit", "auction"));
        load(request("bid", 3, "unit", "auction"));
        load(request("unit", 3, null, null));
        idle();
        show(request("type", 1, "unit", null));
        request = request("late", 2, "unit", null);
        load(request);
        idle();
        mActivity.finish();
        show(request);
        assertEvents("token didFailToLoad 24100 Missing Auction Token", "none didFailToLoad 24100 Missing Auction Token",
                "bid didLoad", "bid didLoad", "unit didFailToLoad 0 unit id is empty",
                "type didFailToDisplay 210 Unable to show unknown ad type",
                "late didLoad", "late didFailToDisplay 0 activity is finishing");
    }
}
