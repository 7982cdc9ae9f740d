/*
 * Checks the IronSource adapter against an IronSource class that records the calls made to it and
 * lets tests set rewards, skipped views and show failures. setUp resets that class, sets GDPR and
 * consent to TRUE, and adds a 5 coins config reward for "level_end". adapter() registers and
 * initialises an adapter with an app key and an offerwall id. request() builds a request with a
 * null ad unit id, whose tag matches that reward only for rewarded video. Tests compare mEvents,
 * the ordered callback strings, and IronSource.getCalls().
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

@RunWith(RobolectricTestRunner.class)
public class TMIronSourceAdapterTest {

    private final List<String> mEvents = new ArrayList<>();
    /**
     * One listener records every callback, so events from different adapters and requests in a
     * test share this list. Custom event maps go through a TreeMap to give a stable string.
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
        @Override public void didCustomEvent(Map<Object, Object> e) { mEvents.add("didCustomEvent " + new TreeMap<>(e)); }
    };
    private Activity mActivity;

    @Before
    public void setUp() {
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
        // Clears what earlier tests told IronSource, since its calls and settings are reached
        // through the class itself.
        IronSource.reset();
        // Reward reported for completed rewarded views: "10 gems true".
        IronSource.setReward("gems", 10);
        Tapdaq.getInstance().config().setUserSubjectToGDPR(STATUS.TRUE);
        Tapdaq.getInstance().config().setConsentStatus(STATUS.TRUE);
        // Reward used for skipped rewarded views, reported as "5 coins false".
        Tapdaq.getInstance().config().setReward("level_end", "coins", 5);
    }

    private TMIronSourceAdapter adapter(String appKey, String offerwallId) {
        Map<String, Object> creds = new HashMap<>();
        // Null values are stored as given, so tests can register an adapter with no app key or no
        // offerwall id.
        creds.put("app_key", appKey);
        creds.put("offerwall_id", offerwallId);
        TMIronSourceAdapter adapter = new TMIronSourceAdapter();
        TDMediationServiceProvider.getMediationService().addAdapter(adapter, new TDNetwork("IronSource", creds));
        adapter.initialise(mActivity);
        return adapter;
    }

    private TMIronSourceAdapter adapter() {
        return adapter("app-key", "offerwall-placement");
    }

    private TDAdRequest request(int type) {
        // Only type 3 gets the "level_end" tag that has the configured reward; ad unit ids are
        // left null.
        return new TDAdRequest(type, type == 3 ? "level_end" : "menu", null, mListener);
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void initialiseSetsCallbacksAndConsentThenStarts() {
        TMIronSourceAdapter adapter = adapter();
        // Consent is sent before init, and init asks for client-side callbacks.
        assertEquals(Arrays.asList("setConsent true", "init app-key (client-side callbacks)"), IronSource.getCalls());
        assertTrue(adapter.isInitialised(mActivity) && adapter.hasCredentials(mActivity) && adapter.hasRequiredActivities(mActivity));
        assertTrue(adapter.canDisplayVideo(mActivity) && adapter.canDisplayRewardedVideo(mActivity) && adapter.canDisplayOfferwall(mActivity));
        // Video needs a load before it is ready, while rewarded video and offerwall are ready
        // straight after initialise; type 1 does not report ready here.
        assertFalse(adapter.isAdReady(mActivity, request(2)));
        assertTrue(adapter.isAdReady(mActivity, request(3)) && adapter.isAdReady(mActivity, request(5)));
        assertFalse(adapter.isAdReady(mActivity, request(1)));
    }

    @Test
    public void withoutAppKeyNothingStartsAndEveryLoadFails() {
        TMIronSourceAdapter adapter = adapter(null, null);
        // Initialising an unregistered adapter with a null activity does not reach the SDK either,
        // since getCalls stays empty.
        new TMIronSourceAdapter().initialise(null);
        assertTrue(IronSource.getCalls().isEmpty());
        assertFalse(adapter.hasCredentials(mActivity) || adapter.isInitialised(mActivity) || adapter.canDisplayVideo(mActivity));
        adapter.loadVideo(mActivity, request(2));
        idle();
        adapter.loadRewardedVideo(mActivity, request(3));
        adapter.loadOfferwall(mActivity, request(5));
        // Shows with nothing ready report nothing.
        adapter.showVideo(mActivity, request(2));
        adapter.showRewardedVideo(mActivity, request(3), null);
        adapter.showOfferwall(mActivity, request(5));
        idle();
        // Only the video load names the missing app key (508). The rewarded and offerwall loads
        // fail with the generic 1000, and the shows add nothing.
        assertEquals(Arrays.asList("didFailToLoad 508 Not initialised with an app key",
                "didFailToLoad 1000 Failed to load ad", "didFailToLoad 1000 Failed to load ad"), mEvents);
    }

    @Test
    public void consentIsForwardedOnlyForGdprUsersOnceKnown() {
        TMIronSourceAdapter adapter = adapter();
        // Of the three setConsent calls, only the first is forwarded: FALSE while GDPR is TRUE.
        // After that consent stays UNKNOWN and GDPR becomes FALSE, and neither later call reaches
        // the SDK.
        Tapdaq.getInstance().config().setConsentStatus(STATUS.FALSE);
        adapter.setConsent(mActivity, false);
        Tapdaq.getInstance().config().setConsentStatus(STATUS.UNKNOWN);
        adapter.setConsent(mActivity, false);
        Tapdaq.getInstance().config().setUserSubjectToGDPR(STATUS.FALSE);
        adapter.setConsent(mActivity, true);
        assertEquals(Arrays.asList("setConsent true", "init app-key (client-side callbacks)", "setConsent false"), IronSource.getCalls());
    }

    @Test
    public void interstitialLoadsAndShows() {
        TMIronSourceAdapter adapter = adapter();
        TDAdRequest req = request(2);
        adapter.loadVideo(mActivity, req);
        idle();
        assertTrue(adapter.isAdReady(mActivity, req));
        adapter.showVideo(mActivity, req);
        idle();
        adapter.loadVideo(mActivity, req);
        idle();
        // The next show fails with the given message, which comes back as didFailToDisplay with
        // code 17000 after a fresh load.
        IronSource.failNextShow("Show error");
        adapter.showVideo(mActivity, req);
        idle();
        assertEquals(Arrays.asList("didLoad", "didDisplay", "didClick", "didClose", "didLoad", "didFailToDisplay 17000 Show error"), mEvents);
    }

    @Test
    public void rewardedVideoVerifiesThePlacementRewardOrUnverifiedWhenSkipped() {
        TMIronSourceAdapter adapter = adapter();
        TDAdRequest req = request(3);
        adapter.loadRewardedVideo(mActivity, req);
        // Shown right after load without draining. A completed view gives didComplete, then the
        // IronSource reward, verified.
        adapter.showRewardedVideo(mActivity, req, null);
        idle();
        assertEquals(Arrays.asList("didLoad", "didDisplay", "didComplete", "didVerify 10 gems true", "didClose"), mEvents);
        mEvents.clear();
        IronSource.setViewerSkips(true);
        // Shown again without reloading. When skipped, didComplete still fires but the reward is
        // the config's 5 coins, unverified.
        adapter.showRewardedVideo(mActivity, req, null);
        idle();
        // A failed rewarded show uses the same 17000 code as video.
        IronSource.failNextShow("Show error");
        adapter.showRewardedVideo(mActivity, req, null);
        idle();
        assertEquals(Arrays.asList("didDisplay", "didComplete", "didVerify 5 coins false", "didClose", "didFailToDisplay 17000 Show error"), mEvents);
    }

    @Test
    public void offerwallCreditsReachTheRequestListener() {
        TMIronSourceAdapter adapter = adapter();
        TDAdRequest req = request(5);
        adapter.loadOfferwall(mActivity, req);
        adapter.showOfferwall(mActivity, req);
        idle();
        // Credits and TotalCredits are both 10 from a single credit, and the Network entry names
        // IronSource.
        assertEquals(Arrays.asList("didLoad", "didDisplay",
                "didCustomEvent {Credits=10, Event=onOfferwallAdCredited, Network=IronSource, TotalCredits=10, TotalCreditsFlag=false}",
                "didClose"), mEvents);
    }

    @Test
    public void offerwallNeedsItsIdAndReportsShowFailureAsDisplayFailure() {
        // Without an offerwall id the offerwall is never ready, its load fails with 1000, and its
        // show reports nothing.
        TMIronSourceAdapter noId = adapter("app-key", null);
        assertFalse(noId.isAdReady(mActivity, request(5)));
        noId.loadOfferwall(mActivity, request(5));
        noId.showOfferwall(mActivity, request(5));
        IronSource.failNextShow("Offerwall error");
        // A new adapter that has the id, whose show fails, reports code 520 through the same
        // listener.
        adapter().showOfferwall(mActivity, request(5));
        idle();
        assertEquals(Arrays.asList("didFailToLoad 1000 Failed to load ad", "didFailToDisplay 520 Offerwall error"), mEvents);
    }
}
