/*
 * Robolectric tests for `TMMoPubAdapter`, where each test runs the adapter as the mediation host
 * would and checks exactly which callbacks it reports. The ad unit ids are held in `mCreds`, and
 * `start()` turns them into a "MoPub" network, registers a fresh adapter with the mediation
 * service, initialises it and drains the main looper. The events reach `Rec` as strings, so one
 * `assertEquals` on the list checks both what happened and in what order. The tests also share the
 * Tapdaq config singleton and the static MoPub settings, and `setUp` sets these before every test.
 */
package com.tapdaq.adapters;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;

import com.mopub.common.MoPub;
import com.mopub.common.MoPubReward;
import com.mopub.mobileads.MoPubInterstitial;
import com.mopub.mobileads.MoPubRewardedVideos;
import com.tapdaq.sdk.STATUS;
import com.tapdaq.sdk.Tapdaq;
import com.tapdaq.sdk.adnetworks.TDAdRequest;
import com.tapdaq.sdk.adnetworks.TDMediationServiceProvider;
import com.tapdaq.sdk.common.TDAdapterStatus;
import com.tapdaq.sdk.common.TMAdError;
import com.tapdaq.sdk.common.TMBannerAdSizes;
import com.tapdaq.sdk.listeners.TMRewardAdListenerBase;
import com.tapdaq.sdk.model.config.TDNetwork;
import com.tapdaq.sdk.model.launch.TMReward;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class TMMoPubAdapterTest {

    /**
     * Records every callback as one string. A failure carries its code and message, and a verify
     * carries the reward's `toString` and the validity flag.
     */
    static class Rec extends TMRewardAdListenerBase {
        final List<String> events = new ArrayList<>();

        @Override public void didLoad() { events.add("load"); }
        @Override public void didFailToLoad(TMAdError e) { events.add("fail " + e.getErrorCode() + " " + e.getErrorMessage()); }
        @Override public void didDisplay() { events.add("display"); }
        @Override public void didClick() { events.add("click"); }
        @Override public void didClose() { events.add("close"); }
        @Override public void didComplete() { events.add("complete"); }
        @Override public void didVerify(TMReward r, boolean valid) { events.add("verify " + r + " " + valid); }
    }

    /**
     * The phone keys for the four ad types. `setUp` maps each one to "unit-" plus its first
     * letter, so "banner_id_phone_standard" becomes "unit-b".
     */
    private static final String[] KEYS = {"banner_id_phone_standard", "interstitial_id_phone_portrait",
            "video_interstitial_id_phone_portrait", "rewarded_video_id_phone"};
    private Activity mActivity;
    private final Map<String, Object> mCreds = new HashMap<>();
    private final Rec mRec = new Rec();
    private TMMoPubAdapter mAdapter;

    @Before
    public void setUp() {
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
        for (String key : KEYS) {
            mCreds.put(key, "unit-" + key.charAt(0));
        }
        // With the user subject to GDPR and consent given, the adapter forwards TRUE to MoPub, and
        // the first test asserts this.
        Tapdaq.getInstance().config().setUserSubjectToGDPR(STATUS.TRUE);
        Tapdaq.getInstance().config().setConsentStatus(STATUS.TRUE);
        // Makes shown interstitials report a click, which is why the expected lists have "click"
        // between "display" and "close".
        MoPubInterstitial.setUserClicks(true);
    }

    /**
     * Each call builds a new adapter from whatever `mCreds` holds at that moment. Tests therefore
     * edit the credentials before calling it, and calling it again replaces `mAdapter`.
     */
    private void start() {
        mAdapter = new TMMoPubAdapter();
        TDMediationServiceProvider.getMediationService().addAdapter(mAdapter, new TDNetwork("MoPub", mCreds));
        mAdapter.initialise(mActivity);
        // Callbacks posted during initialisation only run once the looper is drained, so status
        // checks right after this see the settled state.
        idle();
    }

    private TDAdRequest req(int type) {
        // Tag "home" with null in place of a unit, so the units these tests load come from the
        // network credentials.
        return new TDAdRequest(type, "home", null, mRec);
    }

    private static void idle() {
        // Runs every task queued on the main looper. Without this, asynchronous load and show
        // callbacks would not yet be in `Rec` when the asserts run.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void initialiseWaitsForMoPubThenForwardsConsent() {
        start();
        assertEquals(TDAdapterStatus.READY, mAdapter.getStatus());
        assertEquals(Boolean.TRUE, MoPub.getPersonalInformationManager().getConsent());
        mAdapter.setConsent(mActivity, false);
        assertEquals(Boolean.FALSE, MoPub.getPersonalInformationManager().getConsent());
        assertTrue(mAdapter.hasCredentials(mActivity) && mAdapter.hasRequiredActivities(mActivity));
        // Once the subject status is UNKNOWN, a freshly started adapter leaves MoPub's consent
        // null rather than TRUE or FALSE.
        Tapdaq.getInstance().config().setUserSubjectToGDPR(STATUS.UNKNOWN);
        start();
        assertNull(MoPub.getPersonalInformationManager().getConsent());
        // With no credentials the next adapter stays WAITING and reports no credentials.
        mCreds.clear();
        start();
        assertEquals(TDAdapterStatus.WAITING, mAdapter.getStatus());
        assertFalse(mAdapter.hasCredentials(mActivity));
    }

    @Test
    @Config(qualifiers = "sw600dp-land")
    public void idsFollowDeviceOrientationAndSize() {
        mCreds.put("banner_id_tablet_medium", "unit-tm");
        mCreds.put("interstitial_id_tablet_landscape", "unit-tl");
        start();
        assertTrue(mAdapter.isBannerAvailable(mActivity, TMBannerAdSizes.MEDIUM_RECT));
        assertFalse(mAdapter.isBannerAvailable(mActivity, TMBannerAdSizes.STANDARD));
        assertTrue(mAdapter.canDisplayInterstitial(mActivity));
        assertFalse(mAdapter.canDisplayVideo(mActivity));
        assertFalse(mAdapter.canDisplayRewardedVideo(mActivity));
    }

    @Test
    public void bannerLoadsClicksIsReleasedOrFails() {
        // An empty id is present but unusable, so the skyscraper load reaches MoPub and fails
        // there.
        mCreds.put("banner_id_phone_skyscraper", "");
        start();
        ViewGroup banner = mAdapter.loadAd(mActivity, TMBannerAdSizes.STANDARD, req(0));
        idle();
        banner.performClick();
        // After `destroyBanner` the second click adds no event.
        mAdapter.destroyBanner(banner);
        banner.performClick();
        // No leaderboard key exists, so `loadAd` returns null and reports failure 1001 at once.
        assertNull(mAdapter.loadAd(mActivity, TMBannerAdSizes.LEADERBOARD, req(0)));
        mAdapter.loadAd(mActivity, TMBannerAdSizes.SKYSCRAPER, req(0));
        idle();
        assertEquals(asList("load", "click", "fail 1001 Ad config ID missing", "fail 17000 MISSING_AD_UNIT_ID"), mRec.events);
    }

    @Test
    public void interstitialAndVideoLoadThenShowOnce() {
        start();
        TDAdRequest interstitial = req(1);
        TDAdRequest video = req(2);
        mAdapter.loadInterstitial(mActivity, interstitial);
        mAdapter.loadVideo(mActivity, video);
        idle();
        assertTrue(mAdapter.isAdReady(mActivity, interstitial) && mAdapter.isAdReady(mActivity, video));
        mAdapter.showInterstitial(mActivity, interstitial);
        idle();
        mAdapter.showVideo(mActivity, video);
        idle();
        // A shown ad no longer counts as ready. Showing the interstitial again then adds no event,
        // so the list holds only two display/click/close runs.
        assertFalse(mAdapter.isAdReady(mActivity, interstitial) || mAdapter.isAdReady(mActivity, video));
        mAdapter.showInterstitial(mActivity, interstitial);
        idle();
        assertEquals(asList("load", "load", "display", "click", "close", "display", "click", "close"), mRec.events);
    }

    @Test
    public void interstitialFailures() {
        // An empty interstitial id yields 1000 "Failed to load ad", while a removed video key
        // yields MoPub's 17000.
        mCreds.put(KEYS[1], "");
        mCreds.remove(KEYS[2]);
        start();
        mAdapter.loadInterstitial(mActivity, req(1));
        mAdapter.loadVideo(mActivity, req(2));
        idle();
        assertEquals(asList("fail 1000 Failed to load ad", "fail 17000 MISSING_AD_UNIT_ID"), mRec.events);
    }

    @Test
    public void rewardedVideoPlaysThroughWithMoPubReward() {
        // The static reward must be set before loading. The expected "verify 10 coins true" is
        // this reward's `toString` and its success flag, and it comes after "complete" and before
        // "close".
        MoPubRewardedVideos.setReward(MoPubReward.success("coins", 10));
        start();
        TDAdRequest request = req(3);
        mAdapter.loadRewardedVideo(mActivity, request);
        idle();
        assertTrue(mAdapter.isAdReady(mActivity, request));
        mAdapter.showRewardedVideo(mActivity, request, "user");
        idle();
        assertFalse(mAdapter.isAdReady(mActivity, request));
        assertEquals(asList("load", "display", "complete", "verify 10 coins true", "close"), mRec.events);
    }
}
