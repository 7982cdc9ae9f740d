/*
 * Checks the InMobi adapter under Robolectric. Each test registers the adapter with the mediation
 * service, using credentials built from key/value pairs, initialises it, drives loads and shows,
 * and compares the ordered callback strings captured by Rec. Asynchronous results arrive through
 * the main looper, so each step whose outcome is checked is followed by idle(). Any failure that
 * shows up in the list without a drain was delivered synchronously. The InMobiInterstitial statics
 * set in setUp decide how shown ads behave, and each test instance gets its own mRec, shared by
 * every load in that test.
 */
package com.tapdaq.adapters;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;

import com.inmobi.ads.InMobiInterstitial;
import com.inmobi.sdk.InMobiSdk;
import com.tapdaq.sdk.Tapdaq;
import com.tapdaq.sdk.adnetworks.TDMediationServiceProvider;
import com.tapdaq.sdk.common.TMAdError;
import com.tapdaq.sdk.common.TMBannerAdSizes;
import com.tapdaq.sdk.helpers.TLog;
import com.tapdaq.sdk.listeners.TMAdListenerBase;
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
     * Turns each callback into one string in arrival order. Errors and rewards are appended
     * through their toString, which the expectations show as code then message (e.g. "0 InMobi:
     * Invalid Banner Size") or as amount then name.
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
    private TMInMobiAdapter mAdapter;

    @Before
    public void setUp() {
        // setup() takes the activity through its lifecycle up to resumed, so the adapter gets a
        // live activity.
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
        // With these settings, shown ads report didClick and rewarded views end with a verified
        // reward. rewardsReachRewardListenersOnly changes this first to no click and then to an
        // unverified reward.
        InMobiInterstitial.setViewer(true, false);
        // Reward for placement 14, the default rewarded_video_id. The expected "didVerify 2 coins
        // true" shows the "2.9" amount reaching the listener as 2.
        InMobiInterstitial.setReward(14, "coins", "2.9");
        mAdapter = new TMInMobiAdapter();
    }

    /** Registers the adapter; overrides are credential key/value pairs. */
    private void register(String... overrides) {
        // The defaults cover every credential the adapter reads. Overrides are appended after
        // them, so HashMap.put in the loop replaces a default; e.g. register("video_id", null)
        // leaves video_id null. An odd number of overrides makes kv.get(i + 1) throw
        // IndexOutOfBoundsException.
        List<String> kv = new ArrayList<>(Arrays.asList("app_key", "account", "banner_id", "11",
                "interstitial_id", "12", "video_id", "13", "rewarded_video_id", "14"));
        kv.addAll(Arrays.asList(overrides));
        Map<String, Object> creds = new HashMap<>();
        for (int i = 0; i < kv.size(); i += 2) {
            creds.put(kv.get(i), kv.get(i + 1));
        }
        // Registering again swaps in the new network, and later adapter calls read the new
        // credentials without a fresh initialise; bannerLoadsSizedOrFailsOnSize relies on this.
        TDMediationServiceProvider.getMediationService().addAdapter(mAdapter, new TDNetwork("InMobi", creds));
    }

    private void start(String... overrides) {
        register(overrides);
        mAdapter.initialise(mActivity);
        // Drains posted work so that initialisation results are visible before the caller asserts.
        idle();
    }

    @Test
    public void initialiseSetsLogLevelThenInitiated() {
        // Debug off must map to LogLevel.NONE and debug on to DEBUG. The second start on the same
        // adapter shows that the level is applied again on each initialise.
        TLog.setDebugEnabled(false);
        start();
        assertEquals(InMobiSdk.LogLevel.NONE, InMobiSdk.getLogLevel());
        assertTrue(InMobiSdk.isInitialised() && !mAdapter.isWaitingState());
        TLog.setDebugEnabled(true);
        start();
        assertEquals(InMobiSdk.LogLevel.DEBUG, InMobiSdk.getLogLevel());
        // A fresh adapter with a null app_key must stay in the waiting state instead of
        // initialising.
        mAdapter = new TMInMobiAdapter();
        start("app_key", null);
        assertTrue(mAdapter.isWaitingState());
    }

    @Test
    public void checksNeedAppKeyAndIdsNotState() {
        // There is no initialise call here, because the checks depend only on the registered
        // credentials. A null video_id turns off video while the other ad types stay available.
        register("video_id", null);
        assertTrue(mAdapter.isInitialised(mActivity));
        assertTrue(mAdapter.isBannerAvailable(mActivity, TMBannerAdSizes.STANDARD));
        assertTrue(mAdapter.isBannerAvailable(mActivity, TMBannerAdSizes.MEDIUM_RECT));
        assertFalse(mAdapter.isBannerAvailable(mActivity, TMBannerAdSizes.LEADERBOARD));
        assertTrue(mAdapter.canDisplayInterstitial(mActivity) && mAdapter.canDisplayRewardedVideo(mActivity));
        assertFalse(mAdapter.canDisplayVideo(mActivity));
        // Removing the app key turns off both isInitialised and the per-type checks, even though
        // the other ids are still set.
        register("app_key", null);
        assertFalse(mAdapter.isInitialised(mActivity) || mAdapter.canDisplayInterstitial(mActivity));
    }

    @Test
    public void bannerLoadsSizedOrFailsOnSize() {
        start();
        ViewGroup view = mAdapter.loadAd(mActivity, "s0", TMBannerAdSizes.STANDARD, mRec);
        // STANDARD is expected to size the returned view to 320x50 before any load result arrives.
        assertEquals("320x50", view.getLayoutParams().width + "x" + view.getLayoutParams().height);
        idle();
        // Per the expected list, a click produces click, display and close, in that order.
        view.performClick();
        // LEADERBOARD is unsupported, so loadAd returns null and reports the size error at once;
        // it reaches the list with no idle.
        assertNull(mAdapter.loadAd(mActivity, "s1", TMBannerAdSizes.LEADERBOARD, mRec));
        // Re-registering with a non-numeric banner id makes the next load fail with the
        // NumberFormatException message for "x".
        register("banner_id", "x");
        assertNull(mAdapter.loadAd(mActivity, "s2", TMBannerAdSizes.STANDARD, mRec));
        assertEquals(Arrays.asList("didLoad", "didClick", "didDisplay", "didClose",
                "didFailToLoad 0 InMobi: Invalid Banner Size", "didFailToLoad 0 For input string: \"x\""), mRec.events);
    }

    @Test
    public void interstitialAndVideoLoadThenShowOnce() {
        start();
        // Showing before anything is loaded must produce no callback, which is why the expected
        // list starts with didLoad.
        mAdapter.showInterstitial(mActivity, "tag", mRec);
        mAdapter.loadInterstitial(mActivity, "s1", "tag", mRec);
        mAdapter.loadVideo(mActivity, "s2", "tag", mRec);
        idle();
        assertTrue(mAdapter.isStaticInterstitialReady(mActivity) && mAdapter.isVideoInterstitialReady(mActivity));
        // The shared key for type 1 and tag "tag" maps back to "s1", the ad unit id that was given
        // to loadInterstitial.
        assertEquals("s1", mAdapter.getSharedId(mAdapter.getSharedKey(1, "tag")));
        mAdapter.showInterstitial(mActivity, "tag", mRec);
        mAdapter.showVideo(mActivity, "tag", mRec);
        idle();
        // Each ad is used up by its show, so neither type stays ready.
        assertFalse(mAdapter.isStaticInterstitialReady(mActivity) || mAdapter.isVideoInterstitialReady(mActivity));
        assertEquals(Arrays.asList("didLoad", "didLoad", "didDisplay", "didClick", "didClose",
                "didDisplay", "didClick", "didClose"), mRec.events);
    }

    @Test
    public void loadFailureCarriesInMobiMessage() {
        // The non-numeric video id fails synchronously, so its message comes first even though
        // loadVideo is called second. The interstitial's no-ad result for placement -5 arrives
        // only when the looper drains.
        start("interstitial_id", "-5", "video_id", "x");
        mAdapter.loadInterstitial(mActivity, "s1", "tag", mRec);
        mAdapter.loadVideo(mActivity, "s2", "tag", mRec);
        idle();
        assertEquals(Arrays.asList("didFailToLoad 0 For input string: \"x\"",
                "didFailToLoad 0 No ad for placement -5"), mRec.events);
    }

    @Test
    public void rewardsReachRewardListenersOnly() {
        // Config reward for the tag. It is the one reported when the rewarded view is skipped, as
        // "3 gems false".
        Tapdaq.getInstance().config().setReward("tag", "gems", 3);
        // Gives interstitial placement 15 a reward. No verify event appears for it, because the
        // interstitial's listener below only overrides didClose.
        InMobiInterstitial.setReward(15, "coins", "1");
        // With no click and no skip, the first rewarded show verifies placement 14's reward as "2
        // coins true".
        InMobiInterstitial.setViewer(false, false);
        start("interstitial_id", "15");
        mAdapter.loadRewardedVideo(mActivity, "s3", "tag", mRec);
        mAdapter.loadInterstitial(mActivity, "s1", "tag", mRec);
        idle();
        mAdapter.showRewardedVideo(mActivity, "tag", mRec);
        // Only didClose is overridden, so this show records just "plain didClose".
        mAdapter.showInterstitial(mActivity, "tag", new TMAdListenerBase() {
            @Override public void didClose() { mRec.events.add("plain didClose"); }
        });
        idle();
        // The viewer now skips, which turns the reported reward into the config one with valid
        // false.
        InMobiInterstitial.setViewer(false, true);
        mAdapter.loadRewardedVideo(mActivity, "s4", "tag", mRec);
        idle();
        mAdapter.showRewardedVideo(mActivity, "tag", mRec);
        idle();
        assertEquals(Arrays.asList("didLoad", "didLoad", "didDisplay", "didVerify 2 coins true", "didClose",
                "plain didClose", "didLoad", "didDisplay", "didVerify 3 gems false", "didClose"), mRec.events);
    }

    /**
     * Runs everything queued on the main looper, so posted adapter callbacks are delivered before
     * the next step.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
