/*
 * Checks the YouAppi adapter against the SDK's recorded state and against the exact sequence of
 * listener callbacks. Each test builds an activity and a fresh adapter and registers the app_key
 * credential through initialise. It then loads and shows requests whose Recorder appends every
 * callback to mEvents. Load and show both idle the main looper before returning, so the assertions
 * see callbacks already delivered. Settings go through the Tapdaq config singleton, and the first
 * test switches debug logging and user-id forwarding back off in a finally block.
 */
package com.tapdaq.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.tapdaq.sdk.STATUS;
import com.tapdaq.sdk.Tapdaq;
import com.tapdaq.sdk.TapdaqConfig;
import com.tapdaq.sdk.adnetworks.TDAdRequest;
import com.tapdaq.sdk.adnetworks.TDMediationServiceProvider;
import com.tapdaq.sdk.common.TDAdapterStatus;
import com.tapdaq.sdk.common.TMAdError;
import com.tapdaq.sdk.helpers.TLog;
import com.tapdaq.sdk.listeners.TMRewardAdListenerBase;
import com.tapdaq.sdk.model.config.TDNetwork;
import com.tapdaq.sdk.model.launch.TMReward;
import com.youappi.sdk.BaseAd;
import com.youappi.sdk.YAErrorCode;
import com.youappi.sdk.YouAPPi;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class TMYouAppiAdapterTest {

    /**
     * Holds callback names in arrival order, with error or reward text appended; the assertions
     * compare the whole list, so an extra or reordered event fails them.
     */
    private final List<String> mEvents = new ArrayList<>();
    private final Map<String, Object> mCreds = new HashMap<>();
    /**
     * Read from the Tapdaq singleton when the test object is built; setUp does not undo changes
     * made through it.
     */
    private final TapdaqConfig mConfig = Tapdaq.getInstance().config();
    private Activity mActivity;
    private TMYouAppiAdapter mAdapter;

    @Before
    public void setUp() {
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
        mCreds.put("app_key", "key-1");
        mAdapter = new TMYouAppiAdapter();
    }

    /**
     * Registers the adapter with mCreds, then initialises with the same network;
     * checksNeedTheAppKeyAndInit re-registers with changed credentials to change what
     * hasCredentials sees.
     */
    private void initialise() {
        TDNetwork network = new TDNetwork("YouAppi", mCreds);
        TDMediationServiceProvider.getMediationService().addAdapter(mAdapter, network);
        mAdapter.initialise(mActivity, network);
    }

    /**
     * Every request gets a 10-coin reward, even interstitials and videos, but only rewarded shows
     * report it, as "10 coins" in didVerify. Type 1 loads an interstitial, 2 a video and anything
     * else a rewarded video; the looper is idled so the load callbacks are recorded before the
     * request is returned.
     */
    private TDAdRequest load(int type, String adUnitId) {
        TDAdRequest request = new TDAdRequest(type, "tag", adUnitId, new Recorder());
        request.setReward(new com.tapdaq.sdk.model.waterfall.TMReward("coins", 10));
        switch (type) {
            case 1: mAdapter.loadInterstitial(mActivity, request); break;
            case 2: mAdapter.loadVideo(mActivity, request); break;
            default: mAdapter.loadRewardedVideo(mActivity, request);
        }
        idle();
        return request;
    }

    /**
     * Uses the same type routing as load and idles so the display callbacks are recorded before
     * any assertion.
     */
    private void show(TDAdRequest request) {
        switch (request.getType()) {
            case 1: mAdapter.showInterstitial(mActivity, request); break;
            case 2: mAdapter.showVideo(mActivity, request); break;
            default: mAdapter.showRewardedVideo(mActivity, request);
        }
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void initialisePassesConsentLogListenerAgeRestrictionAndUserId() {
        mConfig.setConsentStatus(STATUS.TRUE);
        mConfig.setAgeRestrictedUserStatus(STATUS.TRUE);
        mConfig.setUserId("user-1");
        mConfig.setForwardUserId(true);
        // The finally block switches debug logging and forwarding back off even if initialise
        // throws; userIdIsForwardedAtInitOnlyWhenAllowedButAlwaysWhenSet expects forwarding to be
        // off.
        TLog.setDebugEnabled(true);
        try {
            initialise();
        } finally {
            TLog.setDebugEnabled(false);
            mConfig.setForwardUserId(false);
        }

        YouAPPi sdk = YouAPPi.getInstance();
        assertEquals(TDAdapterStatus.READY, mAdapter.getStatus());
        assertTrue(sdk.getUserConsent());
        assertTrue(sdk.isAgeRestrictedUser());
        assertEquals("user-1", sdk.getDynamicUserId());
        boolean heard = false;
        // One entry under the Tapdaq tag whose message is exactly YouAPPi is enough, because heard
        // is ORed across all entries.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Tapdaq")) {
            heard |= "YouAPPi".equals(item.msg);
        }
        assertTrue(heard);

        // A second initialise has to leave the SDK singleton as the same object.
        initialise();
        assertSame(sdk, YouAPPi.getInstance());
    }

    @Test
    public void userIdIsForwardedAtInitOnlyWhenAllowedButAlwaysWhenSet() {
        // Forwarding is off here, so the configured user-1 does not reach the SDK at initialise
        // and its user id stays null, while setUserId forwards user-2 directly.
        mConfig.setUserId("user-1");
        initialise();
        assertNull(YouAPPi.getInstance().getDynamicUserId());

        mAdapter.setUserId(mActivity, "user-2");
        assertEquals("user-2", YouAPPi.getInstance().getDynamicUserId());
    }

    @Test
    public void consentIsForwardedOnlyUnderGdpr() {
        mConfig.setConsentStatus(STATUS.FALSE);
        initialise();
        // With the user not subject to GDPR, setConsent(true) is not forwarded and the SDK keeps
        // the false consent from initialise; once GDPR is TRUE, the same call gets through.
        mConfig.setUserSubjectToGDPR(STATUS.FALSE);
        mAdapter.setConsent(mActivity, true);
        assertFalse(YouAPPi.getInstance().getUserConsent());
        mConfig.setUserSubjectToGDPR(STATUS.TRUE);
        mAdapter.setConsent(mActivity, true);
        assertTrue(YouAPPi.getInstance().getUserConsent());
    }

    @Test
    public void checksNeedTheAppKeyAndInit() {
        initialise();
        assertTrue(mAdapter.hasCredentials(mActivity));
        assertTrue(mAdapter.hasRequiredActivities(mActivity));
        assertTrue(mAdapter.canDisplayInterstitial(mActivity));
        assertTrue(mAdapter.canDisplayVideo(mActivity));
        assertTrue(mAdapter.canDisplayRewardedVideo(mActivity));

        // Re-registering with app_key removed turns hasCredentials false, so the check reads the
        // credentials of the network registered last.
        mCreds.remove("app_key");
        TDMediationServiceProvider.getMediationService().addAdapter(mAdapter, new TDNetwork("YouAppi", mCreds));
        assertFalse(mAdapter.hasCredentials(mActivity));
    }

    @Test
    public void interstitialLoadsAndShows() {
        initialise();
        TDAdRequest request = load(1, "INT-1");
        assertTrue(mAdapter.isAdReady(mActivity, request));

        // The flags (false, true) give a click between display and close, and no completion.
        BaseAd.setNextShow(false, true);
        show(request);

        // The shown ad is used up, so the same request is no longer ready.
        assertFalse(mAdapter.isAdReady(mActivity, request));
        assertEquals(Arrays.asList("didLoad", "didDisplay", "didClick", "didClose"), mEvents);
    }

    @Test
    public void videoCompletes() {
        initialise();
        // With no setNextShow call, the expected run has a completion and no click.
        show(load(2, "VIDEO-1"));

        assertEquals(Arrays.asList("didLoad", "didDisplay", "didComplete", "didClose"), mEvents);
    }

    @Test
    public void rewardedVideoIsVerifiedWhenWatchedAndUnverifiedWhenSkipped() {
        initialise();
        show(load(3, "REWARD-1"));
        // The second show is armed with (true, false), so its expected sequence has no completion
        // and the 10-coin reward comes through unverified.
        BaseAd.setNextShow(true, false);
        show(load(3, "REWARD-1"));

        assertEquals(Arrays.asList("didLoad", "didDisplay", "didComplete", "didVerify 10 coins true", "didClose",
                "didLoad", "didDisplay", "didVerify 10 coins false", "didClose"), mEvents);
    }

    @Test
    public void failedLoadCarriesTheSdkErrorNameAndLeavesNothingToShow() {
        initialise();
        // A null ad unit id fails the load with code -1 and the SDK error name INVALID_AD_UNIT_ID,
        // and the show that follows fails with 1020 because nothing loaded.
        TDAdRequest request = load(2, null);
        show(request);

        assertEquals(Arrays.asList("didFailToLoad -1 INVALID_AD_UNIT_ID", "didFailToDisplay 1020 No Ad loaded"), mEvents);
    }

    @Test
    public void sdkShowFailureIsReported() {
        initialise();
        // The next show fails with this SDK error, which reaches didFailToDisplay as code -1 with
        // the error's name, after a normal didLoad.
        BaseAd.setNextShowError(YAErrorCode.SDK_NOT_INITIALIZED);
        show(load(1, "INT-1"));

        assertEquals(Arrays.asList("didLoad", "didFailToDisplay -1 SDK_NOT_INITIALIZED"), mEvents);
    }

    /**
     * Non-static so that each callback appends to this test's mEvents.
     */
    private class Recorder extends TMRewardAdListenerBase {
        @Override public void didLoad() { mEvents.add("didLoad"); }
        @Override public void didFailToLoad(TMAdError error) { mEvents.add("didFailToLoad " + error); }
        @Override public void didDisplay() { mEvents.add("didDisplay"); }
        @Override public void didFailToDisplay(TMAdError error) { mEvents.add("didFailToDisplay " + error); }
        @Override public void didClick() { mEvents.add("didClick"); }
        @Override public void didComplete() { mEvents.add("didComplete"); }
        @Override public void didVerify(TMReward reward, boolean valid) { mEvents.add("didVerify " + reward + " " + valid); }
        @Override public void didClose() { mEvents.add("didClose"); }
    }
}
