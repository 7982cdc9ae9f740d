/*
 * Tests the Kiip adapter that reads its moment ids from the network credentials. setUp registers
 * and initialises a fresh adapter from a full credential map, and every Recorder appends to one
 * shared list so tests can assert the exact callback order. Kiip.setNextMoment sets the outcome of
 * the next load: failure, content with a quantity, or no content. A missing moment id or app key
 * fails a load with 1000, while a moment without a poptart fails with 23000.
 */
package com.tapdaq.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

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
     * Shared by all Recorder instances, so events from several requests form one ordered list.
     */
    private final List<String> mEvents = new ArrayList<>();
    private Activity mActivity;
    private TMKiipAdapter mAdapter;

    private class Recorder extends TMRewardAdListenerBase {
        @Override public void didLoad() { mEvents.add("didLoad"); }
        @Override public void didFailToLoad(TMAdError error) { mEvents.add("didFailToLoad " + error.getErrorCode()); }
        @Override public void didDisplay() { mEvents.add("didDisplay"); }
        @Override public void didFailToDisplay(TMAdError error) { mEvents.add("didFailToDisplay " + error.getErrorCode()); }
        @Override public void didClose() { mEvents.add("didClose"); }
        /**
         * The placement tag is written before the reward, so tests can check the reward carries
         * the request's tag. The reward's toString then gives the quantity and the name, for
         * example 3 moment-level.
         */
        @Override public void didVerify(TMReward reward, boolean valid) {
            mEvents.add("didVerify " + reward.getPlacementTag() + " " + reward + " " + valid);
        }
    }

    @Before
    public void setUp() {
        // The debug flag is global and turns on Kiip test mode at initialise, so it is reset here
        // to keep one test's setting out of the next.
        TLog.setDebugEnabled(false);
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
        mAdapter = start(credentials());
    }

    /**
     * Returns a new mutable map on each call, so a test can remove entries without touching any
     * other adapter's credentials.
     */
    private static Map<String, Object> credentials() {
        Map<String, Object> creds = new HashMap<>();
        creds.put("app_key", "key");
        creds.put("app_secret", "secret");
        creds.put("interstitial_id", "moment-menu");
        creds.put("rewarded_video_id", "moment-level");
        return creds;
    }

    /**
     * initialise takes no network, so registration must come first; the adapter finds its
     * credentials through it.
     */
    private TMKiipAdapter start(Map<String, Object> creds) {
        TMKiipAdapter adapter = new TMKiipAdapter();
        TDMediationServiceProvider.getMediationService().addAdapter(adapter, new TDNetwork("Kiip", creds));
        adapter.initialise(mActivity);
        return adapter;
    }

    /**
     * The moment slot is always null, because the moment ids come from interstitial_id and
     * rewarded_video_id.
     */
    private TDAdRequest request(int type) {
        return new TDAdRequest(type, "tag", null, new Recorder());
    }

    private void assertEvents(String... expected) {
        assertEquals(Arrays.asList(expected), mEvents);
    }

    @Test
    public void initialiseSetsTestModeFromDebugFlag() {
        assertEquals(TDAdapterStatus.READY, mAdapter.getStatus());
        assertFalse(Kiip.getInstance().isTestMode());
        TLog.setDebugEnabled(true);
        // A new adapter initialised after debug is turned on switches Kiip test mode on.
        start(credentials());
        assertTrue(Kiip.getInstance().isTestMode());

        // initialise with a null activity leaves the adapter uninitialised.
        TMKiipAdapter noActivity = new TMKiipAdapter();
        noActivity.initialise(null);
        assertFalse(noActivity.isInitialised(mActivity));
    }

    @Test
    public void checksNeedKeySecretInitialisationAndMomentIds() {
        assertTrue(mAdapter.hasCredentials(mActivity));
        assertTrue(mAdapter.canDisplayInterstitial(mActivity));
        assertTrue(mAdapter.canDisplayRewardedVideo(mActivity));

        // With the secret gone, hasCredentials is false, yet the interstitial display check still
        // passes, so that check does not need the secret. With rewarded_video_id gone, the
        // rewarded check fails.
        Map<String, Object> creds = credentials();
        creds.remove("app_secret");
        creds.remove("rewarded_video_id");
        TMKiipAdapter partial = start(creds);
        assertFalse(partial.hasCredentials(mActivity));
        assertTrue(partial.canDisplayInterstitial(mActivity));
        assertFalse(partial.canDisplayRewardedVideo(mActivity));

        // This adapter is registered with full credentials but never initialised, so both display
        // checks fail.
        TMKiipAdapter waiting = new TMKiipAdapter();
        TDMediationServiceProvider.getMediationService().addAdapter(waiting, new TDNetwork("Kiip", credentials()));
        assertFalse(waiting.canDisplayInterstitial(mActivity));
        assertFalse(waiting.canDisplayRewardedVideo(mActivity));
    }

    @Test
    public void interstitialLoadsAndShowsOnceWithoutReward() {
        TDAdRequest request = request(1);
        mAdapter.loadInterstitial(mActivity, request);
        assertTrue(mAdapter.isAdReady(mActivity, request));
        mAdapter.showInterstitial(mActivity, request);
        // The poptart grants content, but an interstitial show reports no reward.
        assertEvents("didLoad", "didDisplay", "didClose");
        assertFalse(mAdapter.isAdReady(mActivity, request));
    }

    @Test
    public void rewardedVerifiesContentWithMomentIdAndQuantity() {
        // The next moment grants quantity 3. didVerify carries the tag, quantity 3 and
        // moment-level as the reward name, and arrives before didClose.
        Kiip.setNextMoment(false, 3);
        TDAdRequest request = request(3);
        mAdapter.loadRewardedVideo(mActivity, request);
        mAdapter.showRewardedVideo(mActivity, request, "hashed");
        assertEvents("didLoad", "didDisplay", "didVerify tag 3 moment-level true", "didClose");
    }

    @Test
    public void rewardedWithoutContentReportsNoReward() {
        // With no content, the show reports only display and close; didVerify is not called at
        // all.
        Kiip.setNextMoment(false, 0);
        TDAdRequest request = request(3);
        mAdapter.loadRewardedVideo(mActivity, request);
        mAdapter.showRewardedVideo(mActivity, request, "hashed");
        assertEvents("didLoad", "didDisplay", "didClose");
    }

    @Test
    public void loadFailures() {
        // Set twice because each setNextMoment covers a single load.
        Kiip.setNextMoment(true, 0);
        mAdapter.loadInterstitial(mActivity, request(1));
        Kiip.setNextMoment(true, 0);
        mAdapter.loadRewardedVideo(mActivity, request(3));
        // Each credentials() call gives a new map, so removing interstitial_id here and app_key
        // below affects only one adapter each.
        Map<String, Object> creds = credentials();
        creds.remove("interstitial_id");
        start(creds).loadInterstitial(mActivity, request(1));
        creds = credentials();
        creds.remove("app_key");
        start(creds).loadRewardedVideo(mActivity, request(3));
        assertEvents("didFailToLoad 23000", "didFailToLoad 23000", "didFailToLoad 1000", "didFailToLoad 1000");
    }

    @Test
    public void showWithNothingLoadedIsSilent() {
        // With nothing loaded, neither show reports any callback, not even a display failure.
        mAdapter.showInterstitial(mActivity, request(1));
        mAdapter.showRewardedVideo(mActivity, request(3), "hashed");
        assertEvents();
    }
}
