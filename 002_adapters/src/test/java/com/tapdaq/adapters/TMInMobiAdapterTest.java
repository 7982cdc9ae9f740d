/*
 * Tests the InMobi adapter by recording callbacks from every request in one shared Rec and
 * comparing the whole list. start builds credentials from defaults plus overrides, registers a new
 * adapter and initialises it; request makes typed requests, and loadAndShow drives interstitial,
 * video or rewarded by that type. setUp resets the static InMobiInterstitial viewer and reward,
 * because those switches outlast a single test. The static InMobiSdk state, such as log level and
 * consent, is read back to check what initialise and the privacy calls sent.
 */
package com.tapdaq.adapters;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;

import com.inmobi.ads.InMobiInterstitial;
import com.inmobi.sdk.InMobiSdk;
import com.tapdaq.sdk.STATUS;
import com.tapdaq.sdk.Tapdaq;
import com.tapdaq.sdk.adnetworks.TDAdRequest;
import com.tapdaq.sdk.adnetworks.TDMediationServiceProvider;
import com.tapdaq.sdk.common.TMAdError;
import com.tapdaq.sdk.common.TMBannerAdSizes;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class TMInMobiAdapterTest {

    /**
     * Records no display failures, so a failed show leaves the list unchanged.
     */
    static class Rec extends TMRewardAdListenerBase {
        final List<String> events = new ArrayList<>();
        @Override public void didLoad() { events.add("didLoad"); }
        @Override public void didFailToLoad(TMAdError e) { events.add("didFailToLoad " + e); }
        @Override public void didDisplay() { events.add("didDisplay"); }
        @Override public void didClick() { events.add("didClick"); }
        @Override public void didClose() { events.add("didClose"); }
        @Override public void didVerify(TMReward r, boolean valid) { events.add("didVerify " + r + " " + valid); }
    }

    private final Rec mRec = new Rec();
    private Activity mActivity;

    @Before
    public void setUp() {
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
        InMobiInterstitial.setViewer(true, false);
        // 14 matches the default rewarded_video_id, so completed rewarded plays get this 2.9 coins
        // reward.
        InMobiInterstitial.setReward(14, "coins", "2.9");
    }

    /** Overrides are credential key/value pairs. */
    private TMInMobiAdapter start(String... overrides) {
        // Pairs are read in order and HashMap.put replaces earlier values, so an override such as
        // video_id, null clears a default; an odd number of overrides reads past the end of the
        // list.
        List<String> kv = new ArrayList<>(Arrays.asList("app_key", "account", "banner_id", "11",
                "interstitial_id", "12", "video_id", "13", "rewarded_video_id", "14"));
        kv.addAll(Arrays.asList(overrides));
        Map<String, Object> creds = new HashMap<>();
        for (int i = 0; i < kv.size(); i += 2) {
            creds.put(kv.get(i), kv.get(i + 1));
        }
        TMInMobiAdapter adapter = new TMInMobiAdapter();
        TDMediationServiceProvider.getMediationService().addAdapter(adapter, new TDNetwork("InMobi", creds));
        // initialise reads the current config and TLog setting, so tests change those before
        // calling start.
        adapter.initialise(mActivity);
        idle();
        return adapter;
    }

    private TDAdRequest request(int type) {
        return new TDAdRequest(type, "tag", null, mRec);
    }

    /**
     * Idles between load and show so that the load has finished when show runs.
     */
    private void loadAndShow(TMInMobiAdapter adapter, TDAdRequest request) {
        if (request.getType() == 1) adapter.loadInterstitial(mActivity, request);
        if (request.getType() == 2) adapter.loadVideo(mActivity, request);
        if (request.getType() == 3) adapter.loadRewardedVideo(mActivity, request);
        idle();
        if (request.getType() == 1) adapter.showInterstitial(mActivity, request);
        if (request.getType() == 2) adapter.showVideo(mActivity, request);
        if (request.getType() == 3) adapter.showRewardedVideo(mActivity, request, "user");
        idle();
    }

    @Test
    public void initialiseSetsLogLevelAndConsentBeforeInit() {
        TLog.setDebugEnabled(false);
        Tapdaq.getInstance().config().setUserSubjectToGDPR(STATUS.FALSE);
        Tapdaq.getInstance().config().setConsentStatus(STATUS.FALSE);
        // Debug off gives LogLevel NONE, and GDPR false with consent false give gdpr "0" and
        // consent false at init.
        assertTrue(start().isInitialised(mActivity));
        assertEquals(InMobiSdk.LogLevel.NONE, InMobiSdk.getLogLevel());
        assertEquals("{\"gdpr_consent_available\":false,\"gdpr\":\"0\"}", InMobiSdk.getConsentAtInit().toString());
        TLog.setDebugEnabled(true);
        // The log level is set at initialise, so another start is needed after debug is enabled.
        start();
        assertEquals(InMobiSdk.LogLevel.DEBUG, InMobiSdk.getLogLevel());
        // A null app_key leaves the adapter waiting, with no credentials and unable to show.
        TMInMobiAdapter noKey = start("app_key", null);
        assertTrue(noKey.isWaitingState());
        assertFalse(noKey.hasCredentials(mActivity) || noKey.canDisplayInterstitial(mActivity));
    }

    @Test
    public void privacySendsGdprFlagAndKnownConsent() {
        TMInMobiAdapter adapter = start();
        // With consent unknown, only the gdpr flag is sent; once consent is known,
        // gdpr_consent_available is added.
        Tapdaq.getInstance().config().setConsentStatus(STATUS.UNKNOWN);
        Tapdaq.getInstance().config().setUserSubjectToGDPR(STATUS.TRUE);
        adapter.setUserSubjectToGDPR(mActivity, STATUS.TRUE);
        assertEquals("{\"gdpr\":\"1\"}", InMobiSdk.getGDPRConsent().toString());
        Tapdaq.getInstance().config().setConsentStatus(STATUS.TRUE);
        adapter.setConsent(mActivity, true);
        assertEquals("{\"gdpr_consent_available\":true,\"gdpr\":\"1\"}", InMobiSdk.getGDPRConsent().toString());
    }

    @Test
    public void checks() {
        // A null video_id turns off video only; banners are offered in standard and
        // medium-rectangle sizes but not leaderboard.
        TMInMobiAdapter adapter = start("video_id", null);
        assertTrue(adapter.hasCredentials(mActivity) && adapter.hasRequiredActivities(mActivity));
        assertTrue(adapter.isBannerAvailable(mActivity, TMBannerAdSizes.STANDARD));
        assertTrue(adapter.isBannerAvailable(mActivity, TMBannerAdSizes.MEDIUM_RECT));
        assertFalse(adapter.isBannerAvailable(mActivity, TMBannerAdSizes.LEADERBOARD));
        assertTrue(adapter.canDisplayInterstitial(mActivity) && adapter.canDisplayRewardedVideo(mActivity));
        assertFalse(adapter.canDisplayVideo(mActivity));
    }

    @Test
    public void bannerLoadsSizedOrFailsOnSizeThenId() {
        // The view is sized at once, 320 by 50 for the standard size, before any idle.
        ViewGroup view = start().loadAd(mActivity, TMBannerAdSizes.STANDARD, request(0));
        assertEquals("320x50", view.getLayoutParams().width + "x" + view.getLayoutParams().height);
        idle();
        view.performClick();
        assertNull(start().loadAd(mActivity, TMBannerAdSizes.LEADERBOARD, request(0)));
        // With a non-numeric id the id failure is reported instead of the size failure, though
        // leaderboard is unsupported too.
        assertNull(start("banner_id", "abc").loadAd(mActivity, TMBannerAdSizes.LEADERBOARD, request(0)));
        assertEquals(Arrays.asList("didLoad", "didClick", "didDisplay", "didClose", "didFailToLoad 1010 Banner size unavailable",
                "didFailToLoad 16100 Invalid ad ID. Must a number"), mRec.events);
    }

    @Test
    public void interstitialAndVideoLoadThenShowOnce() {
        TMInMobiAdapter adapter = start();
        TDAdRequest interstitial = request(1);
        // Shown before loading; Rec records nothing for it, so the list begins with the later
        // didLoad.
        adapter.showInterstitial(mActivity, interstitial);
        loadAndShow(adapter, interstitial);
        loadAndShow(adapter, request(2));
        // Once shown, the interstitial is no longer ready.
        assertFalse(adapter.isAdReady(mActivity, interstitial));
        assertEquals(Arrays.asList("didLoad", "didDisplay", "didClick", "didClose",
                "didLoad", "didDisplay", "didClick", "didClose"), mRec.events);
    }

    @Test
    public void loadFailureCarriesInMobiMessage() {
        // The non-numeric video id fails inside loadVideo, before the no-ad failure for -5 arrives
        // at idle, which sets the expected order.
        TMInMobiAdapter adapter = start("interstitial_id", "-5", "video_id", "x");
        adapter.loadInterstitial(mActivity, request(1));
        adapter.loadVideo(mActivity, request(2));
        idle();
        assertEquals(Arrays.asList("didFailToLoad 16100 Invalid ad ID. Must a number",
                "didFailToLoad 16000 No ad for placement -5"), mRec.events);
    }

    @Test
    public void rewardedVideoVerifiesTruncatedRewardOrUnverifiedOnSkip() {
        // Config reward for the request's tag, which is reported when the play is skipped.
        Tapdaq.getInstance().config().setReward("tag", "gems", 3);
        TMInMobiAdapter adapter = start();
        InMobiInterstitial.setViewer(false, false);
        loadAndShow(adapter, request(3));
        InMobiInterstitial.setViewer(false, true);
        loadAndShow(adapter, request(3));
        // Completed: the network's 2.9 is cut to 2 coins and verified. Skipped: the config's 3
        // gems, unverified.
        assertEquals(Arrays.asList("didLoad", "didDisplay", "didVerify 2 coins true", "didClose",
                "didLoad", "didDisplay", "didVerify 3 gems false", "didClose"), mRec.events);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
