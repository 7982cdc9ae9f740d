/*
 * Tests the Kiip adapter under Robolectric, with each test starting from a fresh adapter that
 * setUp initialises. Every Recorder appends to one shared list, so a test can assert the exact
 * order of callbacks across several requests. Kiip.setNextMoment shapes only the next load: a true
 * first argument makes it fail with 23000, and false with zero makes the poptart carry no content.
 * The rewarded no-content test proves this by getting content again on the load after.
 */
package com.tapdaq.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.tapdaq.sdk.Tapdaq;
import com.tapdaq.sdk.adnetworks.TDAdRequest;
import com.tapdaq.sdk.adnetworks.TDMediationServiceProvider;
import com.tapdaq.sdk.common.TDAdapterStatus;
import com.tapdaq.sdk.common.TMAdError;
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

import me.kiip.sdk.Kiip;

@RunWith(RobolectricTestRunner.class)
public class TMKiipAdapterTest {

    /**
     * One list shared by every Recorder, so the events of all requests in a test land in a single
     * ordered list.
     */
    private final List<String> mEvents = new ArrayList<>();
    private Activity mActivity;
    private TMKiipAdapter mAdapter;

    private class Recorder extends TMRewardAdListenerBase {
        @Override public void didLoad() { mEvents.add("didLoad"); }
        /**
         * Only the error code is kept, so assertions can compare plain strings such as
         * didFailToLoad 1000.
         */
        @Override public void didFailToLoad(TMAdError error) { mEvents.add("didFailToLoad " + error.getErrorCode()); }
        @Override public void didDisplay() { mEvents.add("didDisplay"); }
        @Override public void didFailToDisplay(TMAdError error) { mEvents.add("didFailToDisplay " + error.getErrorCode()); }
        @Override public void didClose() { mEvents.add("didClose"); }
        /**
         * The reward goes in through its toString, which gives 5 coins for the reward set in
         * request().
         */
        @Override public void didVerify(TMReward reward, boolean valid) { mEvents.add("didVerify " + reward + " " + valid); }
    }

    @Before
    public void setUp() {
        // Debug logging and the Tapdaq config are global, so they are reset before each test.
        // Otherwise a test that turns them on would carry test mode and the user id into the next
        // test.
        TLog.setDebugEnabled(false);
        Tapdaq.getInstance().config().setForwardUserId(false);
        Tapdaq.getInstance().config().setUserId(null);
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
        mAdapter = start("key", "secret");
    }

    /**
     * Builds, registers and initialises a fresh adapter with the given key and secret. A null key
     * or secret goes into the HashMap as a null value, which is how the credential tests make
     * hasCredentials fail. Kiip is reached through a shared instance, so each fresh initialise
     * applies the current settings to it.
     */
    private TMKiipAdapter start(String key, String secret) {
        Map<String, Object> creds = new HashMap<>();
        creds.put("app_key", key);
        creds.put("app_secret", secret);
        TDNetwork network = new TDNetwork("Kiip", creds);
        TMKiipAdapter adapter = new TMKiipAdapter();
        TDMediationServiceProvider.getMediationService().addAdapter(adapter, network);
        adapter.initialise(mActivity, network);
        return adapter;
    }

    /**
     * Every request carries a 5-coin reward, so the rewarded tests can check what didVerify
     * reports; the tag is always the word tag.
     */
    private TDAdRequest request(int type, String momentId) {
        TDAdRequest request = new TDAdRequest(type, "tag", momentId, new Recorder());
        request.setReward(new com.tapdaq.sdk.model.waterfall.TMReward("coins", 5));
        return request;
    }

    /**
     * Compares the whole recorded list, so extra or reordered callbacks fail the test just as
     * missing ones do.
     */
    private void assertEvents(String... expected) {
        assertEquals(Arrays.asList(expected), mEvents);
    }

    @Test
    public void initialiseSetsTestModeAndForwardsUserIdOnlyWhenAllowed() {
        // setUp ran with debug and forwarding off, so Kiip starts with no test mode and no user
        // id.
        assertEquals(TDAdapterStatus.READY, mAdapter.getStatus());
        assertFalse(Kiip.getInstance().isTestMode());
        assertNull(Kiip.getInstance().getUserId());

        TLog.setDebugEnabled(true);
        Tapdaq.getInstance().config().setUserId("player-7");
        Tapdaq.getInstance().config().setForwardUserId(true);
        // A new adapter is needed to pick up the changed settings, because the setUp adapter is no
        // longer waiting and would ignore another initialise.
        start("key", "secret");
        assertTrue(Kiip.getInstance().isTestMode());
        assertEquals("player-7", Kiip.getInstance().getUserId());
    }

    @Test
    public void initialiseRunsOnlyFromWaitingState() {
        Kiip first = Kiip.getInstance();
        // A second initialise on a ready adapter must not replace the Kiip instance. The check
        // uses identity (==), not equals.
        mAdapter.initialise(mActivity, mAdapter.getNetwork());
        assertTrue(first == Kiip.getInstance());
    }

    @Test
    public void checksNeedKeyAndSecretAndInitialisation() {
        assertTrue(mAdapter.hasCredentials(mActivity));
        assertTrue(mAdapter.canDisplayInterstitial(mActivity));
        assertTrue(mAdapter.canDisplayRewardedVideo(mActivity));
        // Taking away either the key or the secret makes hasCredentials false.
        assertFalse(start("key", null).hasCredentials(mActivity));
        assertFalse(start(null, "secret").hasCredentials(mActivity));

        // This adapter was never initialised, so both display checks are false.
        TMKiipAdapter waiting = new TMKiipAdapter();
        assertFalse(waiting.canDisplayInterstitial(mActivity));
        assertFalse(waiting.canDisplayRewardedVideo(mActivity));
    }

    @Test
    public void interstitialLoadsAndShowsOnceWithoutReward() {
        TDAdRequest request = request(1, "moment-menu");
        mAdapter.loadInterstitial(mActivity, request);
        // The request counts as ready between load and show, and stops counting once it has been
        // shown.
        assertTrue(mAdapter.isAdReady(mActivity, request));
        mAdapter.showInterstitial(mActivity, request);
        // The poptart grants content, but an interstitial show reports no reward.
        assertEvents("didLoad", "didDisplay", "didClose");
        assertFalse(mAdapter.isAdReady(mActivity, request));
    }

    @Test
    public void rewardedVerifiesContentShownBeforeDismiss() {
        TDAdRequest request = request(3, "moment-level");
        mAdapter.loadRewardedVideo(mActivity, request);
        mAdapter.showRewardedVideo(mActivity, request);
        // With no setNextMoment call the moment grants content, so didVerify true arrives before
        // didClose.
        assertEvents("didLoad", "didDisplay", "didVerify 5 coins true", "didClose");
    }

    @Test
    public void rewardedClosedWithoutContentIsUnverified() {
        // Only this next moment lacks content, so this show reports didVerify false.
        Kiip.setNextMoment(false, 0);
        TDAdRequest request = request(3, "moment-level");
        mAdapter.loadRewardedVideo(mActivity, request);
        mAdapter.showRewardedVideo(mActivity, request);
        assertEvents("didLoad", "didDisplay", "didVerify 5 coins false", "didClose");

        // The next rewarded show starts unrewarded again and earns its own content.
        mEvents.clear();
        TDAdRequest next = request(3, "moment-level");
        mAdapter.loadRewardedVideo(mActivity, next);
        mAdapter.showRewardedVideo(mActivity, next);
        assertEvents("didLoad", "didDisplay", "didVerify 5 coins true", "didClose");
    }

    @Test
    public void loadFailures() {
        // Each setNextMoment covers one load, so it is set again before the rewarded load.
        Kiip.setNextMoment(true, 0);
        mAdapter.loadInterstitial(mActivity, request(1, "moment-menu"));
        Kiip.setNextMoment(true, 0);
        mAdapter.loadRewardedVideo(mActivity, request(3, "moment-level"));
        // A null moment id and an empty one both fail with 1000, for the interstitial and for the
        // rewarded type.
        mAdapter.loadInterstitial(mActivity, request(1, null));
        mAdapter.loadRewardedVideo(mActivity, request(3, ""));
        // A fresh adapter whose secret is null fails its load with 1000, the fifth recorded event.
        start("key", null).loadInterstitial(mActivity, request(1, "moment-menu"));
        assertEvents("didFailToLoad 23000", "didFailToLoad 23000", "didFailToLoad 1000", "didFailToLoad 1000", "didFailToLoad 1000");
    }

    @Test
    public void showWithNothingLoadedFailsWith1020() {
        // Showing with nothing loaded fails to display with 1020 for both types, and no didDisplay
        // or didClose follows.
        mAdapter.showInterstitial(mActivity, request(1, "moment-menu"));
        mAdapter.showRewardedVideo(mActivity, request(3, "moment-level"));
        assertEvents("didFailToDisplay 1020", "didFailToDisplay 1020");
    }
}
