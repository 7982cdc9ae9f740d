/*
 * Robolectric tests for the 015 adapter. Here the network credentials hold only an `ad_unit_ids`
 * list, and each request carries the unit map plus its own unit, chosen by `KEYS[type]`. `mUnits`,
 * `mRec`, the shared Tapdaq config and the static MoPub settings are prepared in `setUp`. A test
 * then edits `mUnits` before building requests, since `req` reads the map at call time. The
 * callbacks reach `Rec` as strings, including display failures, so each test ends by comparing the
 * exact event order, with the failure codes 1000, 1001, 1020 and 18000.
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
import com.tapdaq.sdk.TapdaqConfig;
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
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class TMMoPubAdapterTest {

    /**
     * Compared with the 014 recorder, this one adds display failures, recorded with their code
     * only.
     */
    static class Rec extends TMRewardAdListenerBase {
        final List<String> events = new ArrayList<>();

        @Override public void didLoad() { events.add("load"); }
        @Override public void didFailToLoad(TMAdError e) { events.add("fail " + e.getErrorCode() + " " + e.getErrorMessage()); }
        @Override public void didDisplay() { events.add("display"); }
        @Override public void didFailToDisplay(TMAdError e) { events.add("displayFail " + e.getErrorCode()); }
        @Override public void didClick() { events.add("click"); }
        @Override public void didClose() { events.add("close"); }
        @Override public void didComplete() { events.add("complete"); }
        @Override public void didVerify(TMReward r, boolean valid) { events.add("verify " + r + " " + valid); }
    }

    /**
     * The array index equals the request type from 0 to 3, so `req(3)` uses
     * "rewarded_video_id_phone", whose unit is "unit-r".
     */
    private static final String[] KEYS = {"banner_id_phone_standard", "interstitial_id_phone_portrait",
            "video_interstitial_id_phone_portrait", "rewarded_video_id_phone"};
    /**
     * A singleton, so every field the tests rely on is set again in `setUp`.
     */
    private final TapdaqConfig mConfig = Tapdaq.getInstance().config();
    private final Map<String, String> mUnits = new HashMap<>();
    private final Rec mRec = new Rec();
    private Activity mActivity;
    private TMMoPubAdapter mAdapter;

    @Before
    public void setUp() {
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
        for (String key : KEYS) {
            mUnits.put(key, "unit-" + key.charAt(0));
        }
        mConfig.setUserSubjectToGDPR(STATUS.TRUE);
        mConfig.setConsentStatus(STATUS.TRUE);
        mConfig.setUserId("user-42");
        // Off by default; only the rewarded play-through test turns forwarding on.
        mConfig.setForwardUserId(false);
        MoPubInterstitial.setUserClicks(true);
    }

    /**
     * The credentials hold nothing but `ad_unit_ids`. `singletonMap` accepts a null value, which
     * `start(null)` uses to test missing ids.
     */
    private void start(Object adUnitIds) {
        TDNetwork network = new TDNetwork("MoPub", Collections.singletonMap("ad_unit_ids", adUnitIds));
        mAdapter = new TMMoPubAdapter();
        TDMediationServiceProvider.getMediationService().addAdapter(mAdapter, network);
        mAdapter.initialise(mActivity, network);
        idle();
    }

    private void start() {
        // One unit, "unit-b", the same value `setUp` gives the standard banner key.
        start(asList("unit-b"));
    }

    // A request as the host builds it: the network's units by key, and the unit of its own type.
    private TDAdRequest req(int type) {
        // Reads `mUnits` when called, so later edits to the map affect only requests built
        // afterwards.
        TDAdRequest request = new TDAdRequest(type, "home", mUnits.get(KEYS[type]), mRec);
        request.setAdUnitIds(mUnits);
        return request;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void initialiseWithFirstAdUnitThenForwardsConsent() {
        // With no `ad_unit_ids` the adapter stays WAITING and reports no credentials.
        start(null);
        assertEquals(TDAdapterStatus.WAITING, mAdapter.getStatus());
        assertFalse(mAdapter.hasCredentials(mActivity));
        start();
        assertEquals(TDAdapterStatus.READY, mAdapter.getStatus());
        assertEquals(Boolean.TRUE, MoPub.getPersonalInformationManager().getConsent());
        mAdapter.setConsent(mActivity, false);
        assertEquals(Boolean.FALSE, MoPub.getPersonalInformationManager().getConsent());
        // Under UNKNOWN the consent passed to MoPub is null, yet credentials and the standard
        // banner remain available.
        mConfig.setUserSubjectToGDPR(STATUS.UNKNOWN);
        start();
        assertNull(MoPub.getPersonalInformationManager().getConsent());
        assertTrue(mAdapter.hasCredentials(mActivity) && mAdapter.hasRequiredActivities(mActivity));
        assertTrue(mAdapter.isBannerAvailable(mActivity, TMBannerAdSizes.STANDARD));
    }

    @Test
    @Config(qualifiers = "sw600dp-land")
    public void idsFollowDeviceOrientationAndSize() {
        mUnits.put("banner_id_tablet_medium", "unit-tm");
        mUnits.put("interstitial_id_tablet_landscape", "unit-tl");
        start();
        assertTrue(mAdapter.loadAd(mActivity, TMBannerAdSizes.MEDIUM_RECT, req(0)) != null);
        mAdapter.loadInterstitial(mActivity, req(1));
        mAdapter.loadVideo(mActivity, req(2));
        idle();
        assertEquals(asList("fail 1000 Failed to load ad", "load", "load"), mRec.events);
    }

    @Test
    public void bannerLoadsClicksAndIsReleased() {
        start();
        ViewGroup banner = mAdapter.loadAd(mActivity, TMBannerAdSizes.STANDARD, req(0));
        idle();
        banner.performClick();
        mAdapter.destroyBanner(banner);
        // Clicking the destroyed banner adds nothing, so only "load" and "click" are recorded.
        banner.performClick();
        assertEquals(asList("load", "click"), mRec.events);
    }

    @Test
    public void interstitialAndVideoShowOnceAndNothingLoadedIs1020() {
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
        // Both calls fail with display code 1020: the interstitial was already shown and the
        // rewarded ad was never loaded. No `idle()` follows them, so both failures are reported
        // synchronously.
        mAdapter.showInterstitial(mActivity, interstitial);
        mAdapter.showRewardedVideo(mActivity, req(3));
        assertEquals(asList("load", "load", "display", "click", "close", "display", "click", "close",
                "displayFail 1020", "displayFail 1020"), mRec.events);
    }

    @Test
    public void loadFailuresForwardCodes() {
        // One unit is empty, another set to "", and the rewarded key is removed, so `req(3)`
        // carries a null unit. The missing leaderboard key makes `loadAd` return null with 1001,
        // and MoPub's failures carry 18000.
        mUnits.put("banner_id_phone_skyscraper", "");
        mUnits.put(KEYS[1], "");
        mUnits.remove(KEYS[3]);
        start();
        assertNull(mAdapter.loadAd(mActivity, TMBannerAdSizes.LEADERBOARD, req(0)));
        mAdapter.loadAd(mActivity, TMBannerAdSizes.SKYSCRAPER, req(0));
        mAdapter.loadInterstitial(mActivity, req(1));
        mAdapter.loadRewardedVideo(mActivity, req(3));
        idle();
        assertEquals(asList("fail 1001 Ad config ID missing", "fail 1000 Failed to load ad",
                "fail 18000 MISSING_AD_UNIT_ID", "fail 18000 MISSING_AD_UNIT_ID"), mRec.events);
    }

    @Test
    public void rewardedLoadResultsReachOnlyTheirAdUnit() {
        start();
        // The first request is built with "unit-q" and the second after the map is changed to "".
        // The result is one load and one 18000 failure rather than two of each.
        mUnits.put(KEYS[3], "unit-q");
        mAdapter.loadRewardedVideo(mActivity, req(3));
        mUnits.put(KEYS[3], "");
        mAdapter.loadRewardedVideo(mActivity, req(3));
        idle();
        assertEquals(asList("load", "fail 18000 MISSING_AD_UNIT_ID"), mRec.events);
    }

    @Test
    public void rewardedVideoPlaysThroughWithUserIdRequestRewardAndMoPubFlag() {
        mConfig.setForwardUserId(true);
        // MoPub is set to report an unsuccessful reward, so the verify carries the request's
        // reward "5 coins" with false.
        MoPubRewardedVideos.setReward(MoPubReward.failure());
        start();
        TDAdRequest request = req(3);
        request.setReward(new com.tapdaq.sdk.model.waterfall.TMReward("coins", 5));
        mAdapter.loadRewardedVideo(mActivity, request);
        idle();
        // Forwarding is on, so "user-42" reaches MoPub for "unit-r".
        assertEquals("user-42", MoPubRewardedVideos.getCustomerId("unit-r"));
        assertTrue(mAdapter.isAdReady(mActivity, request));
        // A unit that already holds a video reports the load at once.
        mAdapter.loadRewardedVideo(mActivity, request);
        mAdapter.showRewardedVideo(mActivity, request);
        idle();
        assertFalse(mAdapter.isAdReady(mActivity, request));
        // "complete" comes before "verify", which comes before "close". The second "load" is from
        // reloading a unit that is already filled.
        assertEquals(asList("load", "load", "display", "complete", "verify 5 coins false", "close"), mRec.events);
    }
}
