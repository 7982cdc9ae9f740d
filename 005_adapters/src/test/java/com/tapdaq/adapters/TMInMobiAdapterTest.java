/*
 * Checks the InMobi adapter that takes its ad unit ids and rewards from TDAdRequest objects. start
 * registers and initialises it with only an app key, and request builds a request bound to the
 * shared recorder with a reward of 3 gems. load and show dispatch on the request type and then
 * drain the main looper. Each test compares the ordered callback strings, whose errors carry
 * numeric codes, or the consent JSON that InMobiSdk reports.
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
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TMInMobiAdapterTest {

    /**
     * Records every callback, display failures included, as one string in arrival order for the
     * expected lists.
     */
    static class Rec extends TMRewardAdListenerBase {
        final List<String> events = new ArrayList<>();
        @Override public void didLoad() { events.add("didLoad"); }
        @Override public void didFailToLoad(TMAdError e) { events.add("didFailToLoad " + e); }
        @Override public void didDisplay() { events.add("didDisplay"); }
        @Override public void didFailToDisplay(TMAdError e) { events.add("didFailToDisplay " + e); }
        @Override public void didClick() { events.add("didClick"); }
        @Override public void didClose() { events.add("didClose"); }
        @Override public void didVerify(TMReward r, boolean valid) { events.add("didVerify " + r + " " + valid); }
    }

    private final Rec mRec = new Rec();
    private Activity mActivity;
    private TMInMobiAdapter mAdapter;

    @Before
    public void setUp() {
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
        // Shown ads report a click and rewarded views finish unskipped unless a test changes this.
        InMobiInterstitial.setViewer(true, false);
        // The "2.9 coins" reward on placement 14 never appears;
        // rewardedVideoVerifiesRequestRewardOrUnverifiedOnSkip expects the request's 3 gems
        // instead.
        InMobiInterstitial.setReward(14, "coins", "2.9");
        mAdapter = new TMInMobiAdapter();
    }

    private void start(String appKey) {
        // Only app_key is supplied; the per-type ids come from the requests.
        TDNetwork network = new TDNetwork("InMobi", Collections.<String, Object>singletonMap("app_key", appKey));
        TDMediationServiceProvider.getMediationService().addAdapter(mAdapter, network);
        mAdapter.initialise(mActivity, network);
        idle();
    }

    private TDAdRequest request(int type, String adUnitId) {
        TDAdRequest request = new TDAdRequest(type, "tag", adUnitId, mRec);
        // Each request carries 3 gems, which the rewarded test expects in didVerify whether or not
        // the viewer skips.
        request.setReward(new com.tapdaq.sdk.model.waterfall.TMReward("gems", 3));
        return request;
    }

    private void load(TDAdRequest request) {
        // Type codes are 1 interstitial, 2 video and 3 rewarded. Any other type loads nothing but
        // still drains the looper.
        if (request.getType() == 1) mAdapter.loadInterstitial(mActivity, request);
        if (request.getType() == 2) mAdapter.loadVideo(mActivity, request);
        if (request.getType() == 3) mAdapter.loadRewardedVideo(mActivity, request);
        idle();
    }

    /**
     * Shows use the same type codes, and draining afterwards lets the display, click, verify and
     * close callbacks reach the recorder.
     */
    private void show(TDAdRequest request) {
        if (request.getType() == 1) mAdapter.showInterstitial(mActivity, request);
        if (request.getType() == 2) mAdapter.showVideo(mActivity, request);
        if (request.getType() == 3) mAdapter.showRewardedVideo(mActivity, request);
        idle();
    }

    @Test
    public void initialiseOnceSetsLogLevelAndConsentBeforeInit() {
        TLog.setDebugEnabled(true);
        Tapdaq.getInstance().config().setUserSubjectToGDPR(STATUS.FALSE);
        Tapdaq.getInstance().config().setConsentStatus(STATUS.FALSE);
        // No app key is registered before start, so the display check is false.
        assertFalse(mAdapter.canDisplayInterstitial(mActivity));
        start("account");
        assertTrue(mAdapter.isInitialised(mActivity) && InMobiSdk.isInitialised());
        assertEquals(InMobiSdk.LogLevel.DEBUG, InMobiSdk.getLogLevel());
        // GDPR FALSE maps to "gdpr":"0" and consent FALSE to gdpr_consent_available false, as
        // captured when the SDK initialised.
        assertEquals("{\"gdpr_consent_available\":false,\"gdpr\":\"0\"}", InMobiSdk.getConsentAtInit().toString());
        // Turning debug off and starting again leaves DEBUG in place, so a second initialise does
        // not apply the log level again.
        TLog.setDebugEnabled(false);
        start("account");
        assertEquals(InMobiSdk.LogLevel.DEBUG, InMobiSdk.getLogLevel());
    }

    @Test
    public void privacySendsGdprFlagAndKnownConsent() {
        start("account");
        // With consent UNKNOWN only the gdpr flag is sent; gdpr_consent_available appears once
        // consent becomes TRUE.
        Tapdaq.getInstance().config().setConsentStatus(STATUS.UNKNOWN);
        Tapdaq.getInstance().config().setUserSubjectToGDPR(STATUS.TRUE);
        mAdapter.setUserSubjectToGDPR(mActivity, STATUS.TRUE);
        assertEquals("{\"gdpr\":\"1\"}", InMobiSdk.getGDPRConsent().toString());
        Tapdaq.getInstance().config().setConsentStatus(STATUS.TRUE);
        mAdapter.setConsent(mActivity, true);
        assertEquals("{\"gdpr_consent_available\":true,\"gdpr\":\"1\"}", InMobiSdk.getGDPRConsent().toString());
    }

    @Test
    public void checks() {
        // hasCredentials is false before any network is registered.
        assertFalse(mAdapter.hasCredentials(mActivity));
        start("account");
        assertTrue(mAdapter.hasCredentials(mActivity) && mAdapter.hasRequiredActivities(mActivity));
        assertTrue(mAdapter.isBannerAvailable(mActivity, TMBannerAdSizes.STANDARD));
        assertTrue(mAdapter.isBannerAvailable(mActivity, TMBannerAdSizes.MEDIUM_RECT));
        assertFalse(mAdapter.isBannerAvailable(mActivity, TMBannerAdSizes.LEADERBOARD));
        // With just the app key, every ad type reports that it can be displayed, since no per-type
        // ids are checked.
        assertTrue(mAdapter.canDisplayInterstitial(mActivity) && mAdapter.canDisplayVideo(mActivity)
                && mAdapter.canDisplayRewardedVideo(mActivity));
    }

    @Test
    public void bannerLoadsSizedOrFailsOnIdThenSize() {
        start("account");
        // MEDIUM_RECT is expected to give a 300x250 view right away.
        ViewGroup view = mAdapter.loadAd(mActivity, TMBannerAdSizes.MEDIUM_RECT, request(0, "11"));
        assertEquals("300x250", view.getLayoutParams().width + "x" + view.getLayoutParams().height);
        idle();
        view.performClick();
        // Invalid id and unsupported size together: the id error (16100) is reported, so the id is
        // checked first. The size error (1010) comes only with a valid id, and both arrive with no
        // idle.
        assertNull(mAdapter.loadAd(mActivity, TMBannerAdSizes.LEADERBOARD, request(0, "x")));
        assertNull(mAdapter.loadAd(mActivity, TMBannerAdSizes.LEADERBOARD, request(0, "11")));
        assertEquals(Arrays.asList("didLoad", "didClick", "didDisplay", "didClose",
                "didFailToLoad 16100 Invalid ad ID. Must a number", "didFailToLoad 1010 Banner size unavailable"), mRec.events);
    }

    @Test
    public void interstitialAndVideoLoadThenShowOnce() {
        start("account");
        TDAdRequest interstitial = request(1, "12");
        load(interstitial);
        assertTrue(mAdapter.isAdReady(mActivity, interstitial));
        show(interstitial);
        TDAdRequest video = request(2, "13");
        load(video);
        show(video);
        // Showing the used-up interstitial again reports 1020 "No Ad loaded" instead of staying
        // silent.
        show(interstitial);
        assertEquals(Arrays.asList("didLoad", "didDisplay", "didClick", "didClose", "didLoad", "didDisplay",
                "didClick", "didClose", "didFailToDisplay 1020 No Ad loaded"), mRec.events);
    }

    @Test
    public void loadAndDisplayFailures() {
        start("account");
        // -5 is a valid number yet yields no ad (16000), while "x" fails the number check (16100).
        load(request(1, "-5"));
        load(request(2, "x"));
        // The video is loaded on a second activity that is finished before the show. The display
        // then fails with 16200, although show passes the live mActivity.
        Activity gone = Robolectric.buildActivity(Activity.class).setup().get();
        TDAdRequest video = request(2, "13");
        mAdapter.loadVideo(gone, video);
        idle();
        gone.finish();
        show(video);
        assertEquals(Arrays.asList("didFailToLoad 16000 No ad for placement -5", "didFailToLoad 16100 Invalid ad ID. Must a number",
                "didLoad", "didFailToDisplay 16200 Error display InMobi ad"), mRec.events);
    }

    @Test
    public void rewardedVideoVerifiesRequestRewardOrUnverifiedOnSkip() {
        start("account");
        InMobiInterstitial.setViewer(false, false);
        TDAdRequest rewarded = request(3, "14");
        load(rewarded);
        show(rewarded);
        InMobiInterstitial.setViewer(false, true);
        // The same request is loaded again after its show. With the viewer skipping, the request
        // reward is reported with valid false.
        load(rewarded);
        show(rewarded);
        assertEquals(Arrays.asList("didLoad", "didDisplay", "didVerify 3 gems true", "didClose",
                "didLoad", "didDisplay", "didVerify 3 gems false", "didClose"), mRec.events);
    }

    /**
     * Delivers callbacks queued on the main looper.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
