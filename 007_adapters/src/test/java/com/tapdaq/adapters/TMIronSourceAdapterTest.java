/*
 * Tests that pin down, call by call, what TMIronSourceAdapter passes to IronSource and which
 * listener callbacks reach the host. Each test starts from IronSource.reset() and fresh GDPR,
 * consent and user-id config in setUp, builds an initialised adapter through adapter(), and logs
 * callbacks as strings in mEvents so whole sequences can be compared with assertEquals. Requests
 * come from request(), which attaches a 5 coins reward to each one, and tests call idle() wherever
 * posted results must be delivered before an assertion.
 */
package com.tapdaq.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.ironsource.mediationsdk.IronSource;
import com.tapdaq.sdk.STATUS;
import com.tapdaq.sdk.Tapdaq;
import com.tapdaq.sdk.adnetworks.TDAdRequest;
import com.tapdaq.sdk.adnetworks.TDMediationServiceProvider;
import com.tapdaq.sdk.common.TMAdError;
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

@RunWith(RobolectricTestRunner.class)
public class TMIronSourceAdapterTest {

    /**
     * The expected demand-only init call for 'app-key', naming both formats and client-side
     * callbacks; it must appear once even when initialise runs twice.
     */
    private static final String INIT = "initISDemandOnly app-key [INTERSTITIAL, REWARDED_VIDEO] (client-side callbacks)";

    /**
     * Callback log shared by every request; entries are in arrival order, which several assertions
     * compare exactly.
     */
    private final List<String> mEvents = new ArrayList<>();
    /**
     * One listener serves every request, so events from different units land in the same list and
     * assertions depend on their interleaving.
     */
    private final TMRewardAdListenerBase mListener = new TMRewardAdListenerBase() {
        @Override public void didLoad() { mEvents.add("didLoad"); }
        @Override public void didFailToLoad(TMAdError e) { mEvents.add("didFailToLoad " + e); }
        @Override public void didDisplay() { mEvents.add("didDisplay"); }
        @Override public void didFailToDisplay(TMAdError e) { mEvents.add("didFailToDisplay " + e); }
        @Override public void didClick() { mEvents.add("didClick"); }
        @Override public void didClose() { mEvents.add("didClose"); }
        @Override public void didComplete() { mEvents.add("didComplete"); }
        @Override public void didVerify(TMReward r, boolean valid) { mEvents.add("didVerify " + r + " " + valid); }
    };
    private Activity mActivity;

    @Before
    public void setUp() {
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
        // IronSource state is reached through static methods and is shared by every test, so its
        // recorded calls and switches are cleared before each one.
        IronSource.reset();
        Tapdaq.getInstance().config().setUserSubjectToGDPR(STATUS.TRUE);
        Tapdaq.getInstance().config().setConsentStatus(STATUS.TRUE);
        Tapdaq.getInstance().config().setUserId("user-42");
        // Forwarding is off by default so the expected call lists omit setUserId; only the first
        // test turns it on.
        Tapdaq.getInstance().config().setForwardUserId(false);
    }

    /**
     * A null appKey still goes into the map, because singletonMap accepts null values, giving a
     * network whose key entry is null.
     */
    private TMIronSourceAdapter adapter(String appKey) {
        TDNetwork network = new TDNetwork("IronSource", Collections.<String, Object>singletonMap("app_key", appKey));
        TMIronSourceAdapter adapter = new TMIronSourceAdapter();
        TDMediationServiceProvider.getMediationService().addAdapter(adapter, network);
        adapter.initialise(mActivity, network);
        return adapter;
    }

    private TDAdRequest request(int type, String unit) {
        TDAdRequest request = new TDAdRequest(type, "menu", unit, mListener);
        // Each request carries 5 coins, which is the reward didVerify is expected to report.
        request.setReward(new com.tapdaq.sdk.model.waterfall.TMReward("coins", 5));
        return request;
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void initialiseStartsDemandOnlyOnceAndForwardsTheUserId() {
        // Set before adapter() so initialise sees it and sends the user id.
        Tapdaq.getInstance().config().setForwardUserId(true);
        TMIronSourceAdapter adapter = adapter("app-key");
        // A second initialise must add no calls: the expected list holds INIT once.
        adapter.initialise(mActivity, adapter.getNetwork());
        // Expected order: consent, mediation type, user id, then the init call.
        assertEquals(Arrays.asList("setConsent true", "setMediationType tapdaq", "setUserId user-42", INIT), IronSource.getCalls());
        assertTrue(adapter.isInitialised(mActivity) && adapter.hasCredentials(mActivity) && adapter.hasRequiredActivities(mActivity));
        assertTrue(adapter.canDisplayVideo(mActivity) && adapter.canDisplayRewardedVideo(mActivity));
        assertFalse(adapter.isAdReady(mActivity, request(2, "unit")) || adapter.isAdReady(mActivity, request(3, "unit")));
        assertFalse(adapter.isAdReady(mActivity, request(5, "unit")));
    }

    @Test
    public void consentIsForwardedOnlyForGdprUsersAndUserIdOnlyWhenAsked() {
        TMIronSourceAdapter adapter = adapter("app-key");
        // FALSE for a GDPR user is forwarded as 'setConsent false'.
        Tapdaq.getInstance().config().setConsentStatus(STATUS.FALSE);
        adapter.setConsent(mActivity, false);
        // UNKNOWN consent adds no call.
        Tapdaq.getInstance().config().setConsentStatus(STATUS.UNKNOWN);
        adapter.setConsent(mActivity, false);
        // Once the user is not subject to GDPR nothing is forwarded, even when setConsent is
        // passed true.
        Tapdaq.getInstance().config().setUserSubjectToGDPR(STATUS.FALSE);
        adapter.setConsent(mActivity, true);
        assertEquals(Arrays.asList("setConsent true", "setMediationType tapdaq", INIT, "setConsent false"), IronSource.getCalls());
    }

    @Test
    public void interstitialLoadsAndShowsPerUnit() {
        TMIronSourceAdapter adapter = adapter("app-key");
        TDAdRequest req = request(2, "unit-a");
        adapter.loadVideo(mActivity, req);
        idle();
        assertTrue(adapter.isAdReady(mActivity, req));
        // Readiness is keyed by unit, so unit-b stays false after only unit-a was loaded.
        assertFalse(adapter.isAdReady(mActivity, request(2, "unit-b")));
        // The show's didDisplay, didClick and didClose are expected before the reload's didLoad,
        // with a single idle() after both calls.
        adapter.showVideo(mActivity, req);
        adapter.loadVideo(mActivity, req);
        idle();
        assertEquals(Arrays.asList("didLoad", "didDisplay", "didClick", "didClose", "didLoad"), mEvents);
    }

    @Test
    public void loadsForOneUnitInFlightShareOneResult() {
        TMIronSourceAdapter adapter = adapter("app-key");
        // Two loads per unit before idle() must each get their own didLoad, four in all, so a
        // second request for a unit with a load in flight is not dropped.
        adapter.loadVideo(mActivity, request(2, "unit-a"));
        adapter.loadVideo(mActivity, request(2, "unit-a"));
        adapter.loadRewardedVideo(mActivity, request(3, "unit-r"));
        adapter.loadRewardedVideo(mActivity, request(3, "unit-r"));
        idle();
        assertEquals(Arrays.asList("didLoad", "didLoad", "didLoad", "didLoad"), mEvents);
    }

    @Test
    public void loadErrorsForwardCodeAndMessage() {
        // A null app key fails the load with 508 and an empty instance id with 510, each reported
        // through didFailToLoad with code and message.
        adapter(null).loadVideo(mActivity, request(2, "unit-a"));
        idle();
        adapter("app-key").loadRewardedVideo(mActivity, request(3, ""));
        idle();
        assertEquals(Arrays.asList("didFailToLoad 508 Not initialised with an app key", "didFailToLoad 510 Missing instance id"), mEvents);
    }

    @Test
    public void rewardedVideoVerifiesBeforeCloseOrUnverifiedWhenSkipped() {
        TMIronSourceAdapter adapter = adapter("app-key");
        TDAdRequest req = request(3, "unit-r");
        adapter.loadRewardedVideo(mActivity, req);
        idle();
        adapter.showRewardedVideo(mActivity, req);
        // In a normal view, didVerify with valid true is expected before didComplete and didClose.
        adapter.loadRewardedVideo(mActivity, req);
        idle();
        assertEquals(Arrays.asList("didLoad", "didDisplay", "didVerify 5 coins true", "didComplete", "didClose", "didLoad"), mEvents);
        mEvents.clear();
        adapter.loadRewardedVideo(mActivity, req);
        idle();
        // With skips, the order changes: didComplete comes before didVerify, and valid is false.
        IronSource.setViewerSkips(true);
        adapter.showRewardedVideo(mActivity, req);
        idle();
        assertEquals(Arrays.asList("didLoad", "didDisplay", "didComplete", "didVerify 5 coins false", "didClose"), mEvents);
    }

    @Test
    public void showWithNothingReadyReports1020AndShowFailure17000() {
        TMIronSourceAdapter adapter = adapter("app-key");
        // With nothing loaded, both shows report 1020 without any idle(), so this failure reaches
        // the listener during the show call.
        adapter.showVideo(mActivity, request(2, "unit-a"));
        adapter.showRewardedVideo(mActivity, request(3, "unit-r"));
        assertEquals(Collections.nCopies(2, "didFailToDisplay 1020 No Ad loaded"), mEvents);
        adapter.loadVideo(mActivity, request(2, "unit-a"));
        adapter.loadRewardedVideo(mActivity, request(3, "unit-r"));
        idle();
        mEvents.clear();
        // failNextShow covers one show only, so it is set again before the rewarded show.
        IronSource.failNextShow("Interstitial error");
        adapter.showVideo(mActivity, request(2, "unit-a"));
        idle();
        IronSource.failNextShow("Rewarded error");
        adapter.showRewardedVideo(mActivity, request(3, "unit-r"));
        idle();
        assertEquals(Arrays.asList("didFailToDisplay 17000 Interstitial error", "didFailToDisplay 17000 Rewarded error"), mEvents);
    }
}
