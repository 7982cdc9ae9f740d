/*
 * Tests the HyprMX rewarded-video adapter under Robolectric by recording every listener callback
 * as a string and comparing the list in order. The helpers follow a request from start to end:
 * adapter registers and can initialise, load loads, show starts and builds TMHyprMXActivity, and
 * offerResult answers the offer. setUp clears the user-id settings in the shared Tapdaq config and
 * fills the credentials map that adapter wraps into a new network on each call. idle drains the
 * main looper after initialise and load, so posted callbacks arrive before the assertions.
 */
package com.tapdaq.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.hyprmx.android.sdk.HyprMXHelper;
import com.hyprmx.android.sdk.HyprMXPresentation;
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
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class TMHyprMXAdapterTest {

    /**
     * JUnit makes a new instance for each test, so this list starts empty every time.
     */
    private final List<String> mEvents = new ArrayList<>();
    /**
     * Read each time adapter builds a network, so removing a key affects every adapter made
     * afterwards in the same test.
     */
    private final Map<String, Object> mCreds = new HashMap<>();
    private Activity mActivity;

    /**
     * Error callbacks record only the code, so assertions compare codes and not messages.
     */
    private final TMRewardAdListenerBase mListener = new TMRewardAdListenerBase() {
        @Override public void didLoad() { mEvents.add("didLoad"); }
        @Override public void didFailToLoad(TMAdError error) { mEvents.add("didFailToLoad " + error.getErrorCode()); }
        @Override public void didDisplay() { mEvents.add("didDisplay"); }
        @Override public void didFailToDisplay(TMAdError error) { mEvents.add("didFailToDisplay " + error.getErrorCode()); }
        @Override public void didClose() { mEvents.add("didClose"); }
        @Override public void didComplete() { mEvents.add("didComplete"); }
        // The reward's string form puts the amount before the name, as in 5 coins.
        @Override public void didVerify(TMReward reward, boolean valid) { mEvents.add("didVerify " + reward + " " + valid); }
    };

    @Before
    public void setUp() {
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
        // The config is shared across tests, so forwarding and the user id are reset before each
        // one.
        Tapdaq.getInstance().config().setForwardUserId(false);
        Tapdaq.getInstance().config().setUserId(null);
        mCreds.put("app_key", "dist");
        mCreds.put("app_id", "prop");
    }

    /**
     * With initialise false the adapter is only registered; those tests then initialise it
     * themselves with getNetwork().
     */
    private TMHyprMXAdapter adapter(boolean initialise) {
        TDNetwork network = new TDNetwork("HyprMX", mCreds);
        TMHyprMXAdapter adapter = new TMHyprMXAdapter();
        TDMediationServiceProvider.getMediationService().addAdapter(adapter, network);
        if (initialise) {
            adapter.initialise(mActivity, network);
            idle();
        }
        return adapter;
    }

    private TDAdRequest load(TMHyprMXAdapter adapter) {
        // Type 3 with a 5 coins reward, the reward that didVerify reports.
        TDAdRequest request = new TDAdRequest(3, "tag", null, mListener);
        request.setReward(new com.tapdaq.sdk.model.waterfall.TMReward("coins", 5));
        adapter.loadRewardedVideo(mActivity, request);
        idle();
        return request;
    }

    private TMHyprMXActivity show(TMHyprMXAdapter adapter, TDAdRequest request) {
        adapter.showRewardedVideo(mActivity, request);
        Intent started = shadowOf(mActivity).getNextStartedActivity();
        // The started intent must carry the request's waterfall id as sharedId; the errors test
        // shows that an unknown id makes the activity finish at once.
        assertEquals(request.getWaterfallId(), started.getStringExtra("sharedId"));
        return Robolectric.buildActivity(TMHyprMXActivity.class, started).setup().get();
    }

    private static void offerResult(TMHyprMXActivity host, int resultCode) {
        ShadowActivity shadow = shadowOf(host);
        // Consumes the offer intent that the host started for a result and answers it with
        // resultCode, which runs the host's onActivityResult.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, resultCode, null);
    }

    @Test
    public void initialiseUsesKeysAndAStoredOrForwardedUserId() {
        TMHyprMXAdapter adapter = adapter(true);
        HyprMXHelper helper = HyprMXHelper.current();
        assertEquals(TDAdapterStatus.READY, adapter.getStatus());
        assertEquals("dist", helper.getDistributorId());
        assertEquals("prop", helper.getPropertyId());
        // No id is forwarded yet, so the helper gets a generated one that must not be null.
        String uuid = helper.getUserId();
        assertNotNull(uuid);

        // A second initialise without forwarding must reuse that stored id and not generate
        // another.
        adapter(true);
        assertEquals(uuid, HyprMXHelper.current().getUserId());

        // With forwarding switched on, the next initialise passes user-1 instead.
        Tapdaq.getInstance().config().setUserId("user-1");
        Tapdaq.getInstance().config().setForwardUserId(true);
        adapter(true);
        assertEquals("user-1", HyprMXHelper.current().getUserId());
    }

    @Test
    public void setUserIdReachesTheHelperOnlyAfterInitialise() {
        TMHyprMXAdapter adapter = adapter(false);
        // An id set before initialise does not reach the helper, and initialise does not apply it
        // afterwards either.
        adapter.setUserId(mActivity, "early");
        adapter.initialise(mActivity, adapter.getNetwork());
        idle();
        assertFalse("early".equals(HyprMXHelper.current().getUserId()));
        adapter.setUserId(mActivity, "late");
        assertEquals("late", HyprMXHelper.current().getUserId());
    }

    @Test
    public void checks() {
        TMHyprMXAdapter adapter = adapter(false);
        assertTrue(adapter.hasCredentials(mActivity));
        assertTrue(adapter.hasRequiredActivities(mActivity));
        // Credentials and activities pass before initialise, but display needs initialise.
        assertFalse(adapter.canDisplayRewardedVideo(mActivity));
        adapter.initialise(mActivity, adapter.getNetwork());
        idle();
        assertTrue(adapter.canDisplayRewardedVideo(mActivity));

        // Without app_id, both the credentials check and initialisation fail.
        mCreds.remove("app_id");
        TMHyprMXAdapter noId = adapter(true);
        assertFalse(noId.hasCredentials(mActivity));
        assertFalse(noId.isInitialised(mActivity));
    }

    @Test
    public void completedOfferRewardsAndClosesThroughTheActivity() {
        TMHyprMXAdapter adapter = adapter(true);
        TDAdRequest request = load(adapter);
        assertTrue(adapter.isAdReady(mActivity, request));
        // Taken before showing, so the listener lookup can still be made on it after the ad has
        // closed.
        HyprMXPresentation ad = adapter.getAd(HyprMXPresentation.class, request);
        TMHyprMXActivity host = show(adapter, request);
        offerResult(host, Activity.RESULT_OK);

        assertEquals(Arrays.asList("didLoad", "didDisplay", "didComplete", "didVerify 5 coins true", "didClose"), mEvents);
        assertTrue(host.isFinishing());
        // After closing, the ad is no longer ready and its reward listener is cleared.
        assertFalse(adapter.isAdReady(mActivity, request));
        assertNull(adapter.getRewardListener(ad));
    }

    @Test
    public void cancelledOfferReportsAnUnverifiedRewardThenClose() {
        TMHyprMXAdapter adapter = adapter(true);
        TDAdRequest request = load(adapter);
        HyprMXPresentation ad = adapter.getAd(HyprMXPresentation.class, request);
        offerResult(show(adapter, request), Activity.RESULT_CANCELED);

        // Cancelled: there is no didComplete, the reward is reported unverified, and close still
        // follows.
        assertEquals(Arrays.asList("didLoad", "didDisplay", "didVerify 5 coins false", "didClose"), mEvents);
        assertNull(adapter.getRewardListener(ad));
    }

    @Test
    public void activityStaysOpenForRequest17UnlessResultIs1Or2() {
        TMHyprMXAdapter adapter = adapter(true);
        TMHyprMXActivity host = show(adapter, load(adapter));
        // With request code 17, RESULT_OK leaves the host open and result 2 finishes it; neither
        // adds a callback.
        host.onActivityResult(17, Activity.RESULT_OK, null);
        assertFalse(host.isFinishing());
        host.onActivityResult(17, 2, null);
        assertTrue(host.isFinishing());
        assertEquals(Arrays.asList("didLoad", "didDisplay"), mEvents);
    }

    @Test
    public void errors() {
        TMHyprMXAdapter adapter = adapter(false);
        // Before initialise the load fails with 1100 and no ad is stored.
        TDAdRequest early = load(adapter);
        assertNull(adapter.getAd(HyprMXPresentation.class, early));
        adapter.initialise(mActivity, adapter.getNetwork());
        idle();

        // The next prepare finds no offers, giving 15000 on load and then 15100 when the same
        // request is shown.
        HyprMXPresentation.noOffersOnNextPrepare();
        TDAdRequest noOffers = load(adapter);
        assertFalse(adapter.isAdReady(mActivity, noOffers));
        adapter.showRewardedVideo(mActivity, noOffers);
        // A request that was never loaded fails to display with 1020; none of the failed shows
        // starts an activity.
        adapter.showRewardedVideo(mActivity, new TDAdRequest(3, "tag", null, mListener));

        assertEquals(Arrays.asList("didFailToLoad 1100", "didFailToLoad 15000", "didFailToDisplay 15100",
                "didFailToDisplay 1020"), mEvents);
        assertNull(shadowOf(mActivity).getNextStartedActivity());

        // An intent whose sharedId matches no loaded ad makes TMHyprMXActivity finish straight
        // away.
        Intent stale = new Intent(mActivity, TMHyprMXActivity.class).putExtra("sharedId", "gone");
        assertTrue(Robolectric.buildActivity(TMHyprMXActivity.class, stale).setup().get().isFinishing());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
