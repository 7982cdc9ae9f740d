/*
 * Tests TMZPlayAdapter under Robolectric against PlayableAds, checking the order of the callbacks
 * it sends to one rewarded-ad listener. Each test registers an adapter in the process-wide
 * mediation service with an app id, initialises it, then loads and shows video (type 2) or
 * rewarded video (type 3) requests. Callbacks reach the listener only through the main looper, so
 * every assertion on events follows an idle(). setUp resets the static PlayableAds settings and
 * the viewer behaviour so that tests do not see each other's state.
 */
package com.tapdaq.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.playableads.PlayableAds;
import com.playableads.constants.BusinessConstants;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class TMZPlayAdapterTest {

    /**
     * Each callback is stored as a string so that a test can compare the whole sequence with one
     * toString. JUnit builds a fresh test instance per method, so the list starts empty in each
     * test.
     */
    private final List<String> mEvents = new ArrayList<>();
    /**
     * Errors print through TMAdError.toString as "code message", for example "1020 No Ad loaded".
     */
    private final TMRewardAdListenerBase mListener = new TMRewardAdListenerBase() {
        @Override public void didLoad() { mEvents.add("didLoad"); }
        @Override public void didFailToLoad(TMAdError error) { mEvents.add("didFailToLoad " + error); }
        @Override public void didDisplay() { mEvents.add("didDisplay"); }
        @Override public void didFailToDisplay(TMAdError error) { mEvents.add("didFailToDisplay " + error); }
        @Override public void didComplete() { mEvents.add("didComplete"); }
        @Override public void didClick() { mEvents.add("didClick"); }
        @Override public void didClose() { mEvents.add("didClose"); }
        @Override public void didVerify(TMReward reward, boolean valid) { mEvents.add("didVerify " + reward + " " + valid); }
    };
    private Activity mActivity;
    private TDNetwork mNetwork;

    @Before
    public void setUp() {
        // setup() takes the activity through create, start and resume, so the adapter gets a live
        // activity.
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
        // The SDK stand-in is one instance for the whole run: back to not initialised, auto-load on.
        PlayableAds.init(null, null);
        PlayableAds.getInstance().setAutoLoadAd(true);
        // As the expected events below show, setViewer(true, false) adds a click, and
        // setViewer(false, true) closes the ad before the incentive with no didComplete.
        PlayableAds.setViewer(false, false);
        PlayableAds.setRewardedZones("zone-r");
    }

    /**
     * A null appId still puts one entry into the map. The false expected at 106 therefore depends
     * on the value being null, not on the credentials being empty.
     */
    private TMZPlayAdapter adapter(String appId) {
        Map<String, Object> creds = new HashMap<>();
        creds.put("app_id", appId);
        mNetwork = new TDNetwork("ZPlay", creds);
        TMZPlayAdapter adapter = new TMZPlayAdapter();
        // addAdapter hands the network to the adapter, which reads its credentials from it. It
        // then registers the adapter by its id, so each call replaces the adapter that the
        // previous call registered.
        TDMediationServiceProvider.getMediationService().addAdapter(adapter, mNetwork);
        return adapter;
    }

    /**
     * initialise passes the network again. READY is then expected at once, with no idle().
     */
    private TMZPlayAdapter initialised() {
        TMZPlayAdapter adapter = adapter("app-1");
        adapter.initialise(mActivity, mNetwork);
        return adapter;
    }

    /**
     * The idle() between load and show lets the load callback run before the show. The final
     * idle() delivers the display events. Type 3 takes the rewarded path, and every other type
     * takes the video path.
     */
    private void play(TMZPlayAdapter adapter, TDAdRequest request) {
        if (request.getType() == 3) {
            adapter.loadRewardedVideo(mActivity, request);
            idle();
            adapter.showRewardedVideo(mActivity, request);
        } else {
            adapter.loadVideo(mActivity, request);
            idle();
            adapter.showVideo(mActivity, request);
        }
        idle();
    }

    /**
     * Runs the tasks queued on the main looper, which is where SDK callbacks reach the listener.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void initialiseSetsReadyWithAutoLoadOff() {
        TMZPlayAdapter adapter = initialised();
        assertEquals(TDAdapterStatus.READY, adapter.getStatus());
        assertEquals(BusinessConstants.VERSION, adapter.getSdkVersion());

        TDAdRequest video = new TDAdRequest(2, "main_menu", "zone-v", mListener);
        play(adapter, video);
        // With auto-load off the shown ad is used up and nothing fetches another.
        assertFalse(adapter.isAdReady(mActivity, video));
    }

    /**
     * hasCredentials depends on the app id, and both canDisplay checks depend on initialise.
     * Readiness is tracked per request.
     */
    @Test
    public void checksFollowAppIdInitialisationAndReadinessByType() {
        assertFalse(adapter(null).hasCredentials(mActivity));
        TMZPlayAdapter adapter = adapter("app-1");
        assertTrue(adapter.hasCredentials(mActivity));
        assertFalse(adapter.canDisplayVideo(mActivity) || adapter.canDisplayRewardedVideo(mActivity));
        adapter.initialise(mActivity, mNetwork);
        assertTrue(adapter.canDisplayVideo(mActivity) && adapter.canDisplayRewardedVideo(mActivity));

        TDAdRequest rewarded = new TDAdRequest(3, "level_end", "zone-r", mListener);
        // Before a load, nothing is stored under this request's id.
        assertFalse(adapter.isAdReady(mActivity, rewarded));
        adapter.loadRewardedVideo(mActivity, rewarded);
        idle();
        assertTrue(adapter.isAdReady(mActivity, rewarded));
        // Every new TDAdRequest gets a fresh random id, so nothing is stored for it even though an
        // ad was loaded.
        assertFalse(adapter.isAdReady(mActivity, new TDAdRequest(2, "main_menu", "zone-v", mListener)));
        // This request uses the loaded zone, zone-r, but has type 0 and a new id, and it is still
        // not ready.
        assertFalse(adapter.isAdReady(mActivity, new TDAdRequest(0, "main_menu", "zone-r", mListener)));
    }

    @Test
    public void videoShowFailsWith1020UntilLoadedThenPlays() {
        TMZPlayAdapter adapter = initialised();
        TDAdRequest video = new TDAdRequest(2, "main_menu", "zone-v", mListener);
        // A show before any load fails at once with 1020, which is why that failure comes first in
        // the expected string.
        adapter.showVideo(mActivity, video);
        PlayableAds.setViewer(true, false);
        play(adapter, video);
        // A video zone grants no incentive, so no reward is reported; the click is the viewer's.
        assertEquals("[didFailToDisplay 1020 No Ad loaded, didLoad, didDisplay, didComplete, didClick, didClose]",
                mEvents.toString());
    }

    @Test
    public void rewardedVideoIsVerifiedOnTheIncentiveAndUnverifiedOnACloseWithoutIt() {
        TMZPlayAdapter adapter = initialised();
        TDAdRequest rewarded = new TDAdRequest(3, "level_end", "zone-r", mListener);
        // Uses the waterfall TMReward, not the launch TMReward that didVerify receives. The test
        // expects it to print as "5 coins".
        rewarded.setReward(new com.tapdaq.sdk.model.waterfall.TMReward("coins", 5));
        adapter.showRewardedVideo(mActivity, rewarded);
        play(adapter, rewarded);
        assertEquals("[didFailToDisplay 1020 No Ad loaded, didLoad, didDisplay, didComplete, didVerify 5 coins true, "
                + "didClose]", mEvents.toString());

        mEvents.clear();
        PlayableAds.setViewer(false, true);
        // The same request is reused, so the load and the show share one waterfall id again.
        play(adapter, rewarded);
        assertEquals("[didLoad, didDisplay, didVerify 5 coins false, didClose]", mEvents.toString());
    }

    @Test
    public void missingAdUnitFailsWith1000AndAnSdkFailureIsForwarded() {
        TMZPlayAdapter adapter = initialised();
        adapter.loadRewardedVideo(mActivity, new TDAdRequest(3, "level_end", null, mListener));
        adapter.loadVideo(mActivity, new TDAdRequest(2, "main_menu", "", mListener));
        // Without this idle() the failure that the SDK reports for the empty zone would not have
        // reached the listener yet.
        idle();
        assertEquals("[didFailToLoad 1000 Failed to load ad, didFailToLoad " + PlayableAds.ERROR_NO_ZONE + " Zone id is empty]",
                mEvents.toString());
    }

    @Test
    public void presentingErrorFailsTheDisplay() {
        TMZPlayAdapter adapter = initialised();
        TDAdRequest video = new TDAdRequest(2, "main_menu", "zone-v", mListener);
        adapter.loadVideo(mActivity, video);
        idle();
        // Both shows run before any idle(). The first show's display, complete and close events
        // are listed before the second show's 2003 failure.
        adapter.showVideo(mActivity, video);
        adapter.showVideo(mActivity, video); // both pass canPresentAd; the first uses the ad up
        idle();
        assertEquals("[didLoad, didDisplay, didComplete, didClose, didFailToDisplay 2003 No ad loaded for zone zone-v]",
                mEvents.toString());
    }
}
