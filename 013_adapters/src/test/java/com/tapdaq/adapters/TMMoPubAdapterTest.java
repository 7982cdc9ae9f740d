/*
 * Unit tests for the generation-A TMMoPubAdapter, covering initialisation, id choice by device
 * size and orientation, banners, full-screen ads, load failures and rewards. setUp fills mCreds
 * with phone ids for four ad types and turns on simulated clicks. Each test edits mCreds before
 * calling start(), which builds a fresh adapter from the map as it stands. A single Rec records
 * compact event strings, which each test compares against a list in order.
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

import com.mopub.common.MoPubReward;
import com.mopub.mobileads.MoPubInterstitial;
import com.mopub.mobileads.MoPubRewardedVideos;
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
     * Errors are stored as "fail code message", so assertions can check MoPub's and the adapter's
     * codes and texts.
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
     * Order matters: loadFailuresReportCodeZeroAndShowsThenDoNothing edits entries 1 to 3 by
     * index.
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
            // Each id is "unit-" plus the key's first letter. For example,
            // "banner_id_phone_standard" gives "unit-b". The four letters differ, so the ids are
            // distinct.
            mCreds.put(key, "unit-" + key.charAt(0));
        }
        // With simulated clicks on, every interstitial and video show records a click between
        // display and close.
        MoPubInterstitial.setUserClicks(true);
    }

    /**
     * Replaces mAdapter and registers it with the live mCreds map, so calling start() again after
     * editing mCreds restarts with the new ids.
     */
    private void start() {
        mAdapter = new TMMoPubAdapter();
        TDMediationServiceProvider.getMediationService().addAdapter(mAdapter, new TDNetwork("MoPub", mCreds));
        mAdapter.initialise(mActivity);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void initialiseReadiesAdapterAndChecksNeedIds() {
        start();
        assertEquals(TDAdapterStatus.READY, mAdapter.getStatus());
        assertTrue(mAdapter.isInitialised(mActivity));
        assertTrue(mAdapter.canDisplayRewardedVideo(mActivity));
        // With every id removed, the restarted adapter reports not initialised. Initialising with
        // a null activity leaves the status WAITING.
        mCreds.clear();
        start();
        assertFalse(mAdapter.isInitialised(mActivity));
        assertFalse(mAdapter.canDisplayRewardedVideo(mActivity));
        TMMoPubAdapter noActivity = new TMMoPubAdapter();
        noActivity.initialise(null);
        assertEquals(TDAdapterStatus.WAITING, noActivity.getStatus());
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
        // The skyscraper id is empty, while leaderboard has no key at all. This tells the two
        // failure paths apart.
        mCreds.put("banner_id_phone_skyscraper", "");
        start();
        ViewGroup banner = mAdapter.loadAd(mActivity, "s1", TMBannerAdSizes.STANDARD, "home", mRec);
        idle();
        banner.performClick();
        mAdapter.destroyBanner(banner);
        banner.performClick();
        assertNull(mAdapter.loadAd(mActivity, "s2", TMBannerAdSizes.LEADERBOARD, "home", mRec));
        mAdapter.loadAd(mActivity, "s3", TMBannerAdSizes.SKYSCRAPER, "home", mRec);
        idle();
        // One click is expected even though there are two performClick calls, because the second
        // came after destroyBanner. The missing leaderboard id fails synchronously with the
        // adapter's message, and loadAd returns null. The empty skyscraper id fails later in
        // MoPub, with MISSING_AD_UNIT_ID.
        assertEquals(asList("load", "click", "fail 0 MoPub Banner: No ad id available", "fail 0 MISSING_AD_UNIT_ID"), mRec.events);
    }

    @Test
    public void interstitialAndVideoLoadThenShowOnce() {
        start();
        mAdapter.loadInterstitial(mActivity, "s1", "home", mRec);
        mAdapter.loadVideo(mActivity, "s2", "home", mRec);
        idle();
        assertTrue(mAdapter.isStaticInterstitialReady(mActivity) && mAdapter.isVideoInterstitialReady(mActivity));
        mAdapter.showInterstitial(mActivity, "home", mRec);
        idle();
        mAdapter.showVideo(mActivity, "home", mRec);
        idle();
        // Both ready flags are false after one show each, so the third show adds no events.
        assertFalse(mAdapter.isStaticInterstitialReady(mActivity) || mAdapter.isVideoInterstitialReady(mActivity));
        mAdapter.showInterstitial(mActivity, "home", mRec);
        idle();
        assertEquals(asList("load", "load", "display", "click", "close", "display", "click", "close"), mRec.events);
    }

    @Test
    public void loadFailuresReportCodeZeroAndShowsThenDoNothing() {
        // Trace: the portrait interstitial id becomes empty, and the video and rewarded ids are
        // removed. Video and rewarded fail straight away with the adapter's own messages. The
        // interstitial fails after idle() with MoPub's code. The rewarded show adds nothing, and
        // every failure has code 0.
        mCreds.put(KEYS[1], "");
        mCreds.remove(KEYS[2]);
        mCreds.remove(KEYS[3]);
        start();
        mAdapter.loadInterstitial(mActivity, "s1", "home", mRec);
        mAdapter.loadVideo(mActivity, "s2", "home", mRec);
        mAdapter.loadRewardedVideo(mActivity, "s3", "level", mRec);
        mAdapter.showRewardedVideo(mActivity, "level", mRec);
        idle();
        assertEquals(asList("fail 0 MoPub Video Interstitial Unavailable", "fail 0 MoPub Rewarded Ad Unavailable",
                "fail 0 MISSING_AD_UNIT_ID"), mRec.events);
    }

    @Test
    public void rewardedVideoPlaysThroughWithMoPubRewardAndFlag() {
        start();
        // Runs the same load and show twice, first with a successful 10-coin reward and then with
        // a failed reward. The test expects didComplete both times, and didVerify turns false with
        // an amount of 0.
        for (MoPubReward reward : new MoPubReward[]{MoPubReward.success("coins", 10), MoPubReward.failure()}) {
            MoPubRewardedVideos.setReward(reward);
            mAdapter.loadRewardedVideo(mActivity, "s1", "level", mRec);
            idle();
            assertTrue(mAdapter.isRewardInterstitialReady(mActivity));
            mAdapter.showRewardedVideo(mActivity, "level", mRec);
            idle();
            assertFalse(mAdapter.isRewardInterstitialReady(mActivity));
        }
        assertEquals(asList("load", "display", "complete", "verify 10 coins true", "close",
                "load", "display", "complete", "verify 0  false", "close"), mRec.events);
    }
}
