/*
 * Tests the generation B ZPlay adapter, which takes zone ids from credentials and its rewarded
 * amount from the config reward for a tag. setUp fixes the viewer, the rewarded zone and the
 * config reward that each test starts from. Tests build adapters from key/value credential pairs
 * and initialise them where needed. Load and show run through play, which idles the main looper
 * between the steps, while one listener records every callback into mEvents for an exact
 * comparison.
 */
package com.tapdaq.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.playableads.PlayableAds;
import com.playableads.constants.BusinessConstants;
import com.tapdaq.sdk.Tapdaq;
import com.tapdaq.sdk.adnetworks.TDAdRequest;
import com.tapdaq.sdk.adnetworks.TDMediationServiceProvider;
import com.tapdaq.sdk.common.TMAdError;
import com.tapdaq.sdk.common.TMAdapter;
import com.tapdaq.sdk.listeners.TMRewardAdListenerBase;
import com.tapdaq.sdk.model.config.TDNetwork;
import com.tapdaq.sdk.model.launch.TMReward;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class TMZPlayAdapterTest {

    private final List<String> mEvents = new ArrayList<>();
    /**
     * Shared by every request in a test, so mEvents holds one ordered stream across all its loads
     * and shows.
     */
    private final TMRewardAdListenerBase mListener = new TMRewardAdListenerBase() {
        @Override public void didLoad() { mEvents.add("didLoad"); }
        @Override public void didFailToLoad(TMAdError error) { mEvents.add("didFailToLoad " + error); }
        @Override public void didDisplay() { mEvents.add("didDisplay"); }
        @Override public void didFailToDisplay(TMAdError error) { mEvents.add("didFailToDisplay " + error); }
        @Override public void didComplete() { mEvents.add("didComplete"); }
        @Override public void didClick() { mEvents.add("didClick"); }
        @Override public void didClose() { mEvents.add("didClose"); }
        @Override public void didVerify(TMReward reward, boolean valid) { mEvents.add("didVerify " + reward + " " + valid); }
    };
    private Activity mActivity;

    @Before
    public void setUp() {
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
        // The SDK stand-in is one instance for the whole run: back to not initialised, auto-load on.
        PlayableAds.init(null, null);
        PlayableAds.getInstance().setAutoLoadAd(true);
        PlayableAds.setViewer(false, false);
        // Only zone-r grants the incentive, which is why a rewarded show can verify a reward and a
        // video show cannot.
        PlayableAds.setRewardedZones("zone-r");
        // 5 coins for tag level_end, the tag every rewarded request here uses; this is the value
        // didVerify reports.
        Tapdaq.getInstance().config().setReward("level_end", "coins", 5);
    }

    /**
     * Arguments alternate key and value, so an odd count throws ArrayIndexOutOfBoundsException on
     * the missing value. Registering the network is enough for the credential checks, and
     * initialise is left to the caller.
     */
    private TMZPlayAdapter adapter(String... keysAndValues) {
        Map<String, Object> creds = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            creds.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        TMZPlayAdapter adapter = new TMZPlayAdapter();
        TDMediationServiceProvider.getMediationService().addAdapter(adapter, new TDNetwork("ZPlay", creds));
        return adapter;
    }

    private TMZPlayAdapter initialised() {
        TMZPlayAdapter adapter = adapter("app_id", "app-1", "video_id", "zone-v", "rewarded_video_id", "zone-r");
        adapter.initialise(mActivity);
        return adapter;
    }

    /**
     * Type 3 goes through the rewarded calls with a null third argument and any other type through
     * video; idling after the load lets didLoad arrive before the show.
     */
    private void play(TMZPlayAdapter adapter, TDAdRequest request) {
        if (request.getType() == 3) {
            adapter.loadRewardedVideo(mActivity, request);
            idle();
            adapter.showRewardedVideo(mActivity, request, null);
        } else {
            adapter.loadVideo(mActivity, request);
            idle();
            adapter.showVideo(mActivity, request);
        }
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void initialiseWithAppIdTurnsAutoLoadOff() {
        TMZPlayAdapter adapter = initialised();
        assertEquals(TMAdapter.ADAPTER_STATUS.INITIATED, adapter.getStatus());
        // The adapter reports BusinessConstants.VERSION as its SDK version.
        assertEquals(BusinessConstants.VERSION, adapter.getSdkVersion());

        TDAdRequest video = new TDAdRequest(2, "main_menu", null, mListener);
        play(adapter, video);
        // With auto-load off the shown ad is used up and nothing fetches another.
        assertFalse(adapter.isAdReady(mActivity, video));
    }

    @Test
    public void initialiseWithoutAppIdLeavesTheSdkUnset() {
        // Without app_id, neither initialise call, the one with a null activity included, moves
        // the adapter out of its waiting state.
        TMZPlayAdapter adapter = adapter("video_id", "zone-v");
        adapter.initialise(mActivity);
        adapter.initialise(null);
        assertTrue(adapter.isWaitingState());

        // Nothing stops a load before initialisation: the SDK refuses it, its code and message come through.
        adapter.loadVideo(mActivity, new TDAdRequest(2, "main_menu", null, mListener));
        idle();
        assertEquals("[didFailToLoad " + PlayableAds.ERROR_NOT_INITIALISED + " PlayableAds is not initialised with an app id]",
                mEvents.toString());
    }

    @Test
    public void checksFollowZoneIdsAndSdkReadinessByType() {
        TMZPlayAdapter adapter = adapter("app_id", "app-1", "video_id", "zone-v");
        // Before initialise, the checks follow the credentials alone: a video zone exists and a
        // rewarded one does not.
        assertTrue(adapter.canDisplayVideo(mActivity));
        assertFalse(adapter.canDisplayRewardedVideo(mActivity));
        adapter.initialise(mActivity);

        TDAdRequest video = new TDAdRequest(2, "main_menu", null, mListener);
        // A video is ready only after a load; the rewarded request has no zone and the type 0
        // request is reported unready.
        assertFalse(adapter.isAdReady(mActivity, video));
        adapter.loadVideo(mActivity, video);
        idle();
        assertTrue(adapter.isAdReady(mActivity, video));
        assertFalse(adapter.isAdReady(mActivity, new TDAdRequest(3, "level_end", null, mListener)));
        assertFalse(adapter.isAdReady(mActivity, new TDAdRequest(0, "main_menu", null, mListener)));
    }

    @Test
    public void videoLoadsAndShows() {
        TMZPlayAdapter adapter = initialised();
        TDAdRequest video = new TDAdRequest(2, "main_menu", null, mListener);
        adapter.showVideo(mActivity, video); // nothing loaded: no event at all
        // (true, false) makes the viewer click, and the expected events place that click after
        // completion.
        PlayableAds.setViewer(true, false);
        play(adapter, video);
        // A video zone grants no incentive, so no reward is reported; the click is the viewer's.
        assertEquals("[didLoad, didDisplay, didComplete, didClick, didClose]", mEvents.toString());
    }

    @Test
    public void rewardedVideoIsVerifiedOnTheIncentiveAndUnverifiedOnACloseWithoutIt() {
        TMZPlayAdapter adapter = initialised();
        TDAdRequest rewarded = new TDAdRequest(3, "level_end", null, mListener);
        adapter.showRewardedVideo(mActivity, rewarded, null); // nothing loaded: no event at all
        // play uses the viewer from setUp, so the rewarded video completes and 5 coins are
        // verified.
        play(adapter, rewarded);
        assertEquals("[didLoad, didDisplay, didComplete, didVerify 5 coins true, didClose]", mEvents.toString());

        mEvents.clear();
        // (false, true) closes before the incentive, giving no completion and an unverified
        // reward.
        PlayableAds.setViewer(false, true);
        play(adapter, rewarded);
        assertEquals("[didLoad, didDisplay, didVerify 5 coins false, didClose]", mEvents.toString());
    }

    @Test
    public void missingZoneFailsWith1000AndAnSdkFailureIsForwarded() {
        // The rewarded zone is missing from the credentials and the video zone is an empty string:
        // the missing one fails with 1000, while the empty one gets the SDK's ERROR_NO_ZONE with
        // its message, in call order.
        TMZPlayAdapter adapter = adapter("app_id", "app-1", "video_id", "");
        adapter.initialise(mActivity);
        adapter.loadRewardedVideo(mActivity, new TDAdRequest(3, "level_end", null, mListener));
        adapter.loadVideo(mActivity, new TDAdRequest(2, "main_menu", null, mListener));
        idle();
        assertEquals("[didFailToLoad 1000 Failed to load ad, didFailToLoad " + PlayableAds.ERROR_NO_ZONE + " Zone id is empty]",
                mEvents.toString());
    }

    @Test
    public void presentingErrorFailsTheDisplay() {
        TMZPlayAdapter adapter = initialised();
        TDAdRequest video = new TDAdRequest(2, "main_menu", null, mListener);
        adapter.loadVideo(mActivity, video);
        idle();
        // Both shows' callbacks wait for the idle below: the first show's run comes first, and the
        // second fails with 2003 naming zone-v.
        adapter.showVideo(mActivity, video);
        adapter.showVideo(mActivity, video); // both pass canPresentAd; the first uses the ad up
        idle();
        assertEquals("[didLoad, didDisplay, didComplete, didClose, didFailToDisplay 2003 No ad loaded for zone zone-v]",
                mEvents.toString());
    }
}
