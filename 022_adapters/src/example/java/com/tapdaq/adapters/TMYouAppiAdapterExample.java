/*
 * Runs a YouAppi adapter through the host's steps on a Robolectric activity and prints statuses,
 * the SDK's consent and age flags, readiness and each listener callback. Privacy settings go into
 * the Tapdaq config before initialise and are changed afterwards through setConsent and
 * setIsAgeRestrictedUser, so both the first hand-over and later updates show in the YouAPPi
 * singleton. One credential map, mCreds, is registered with the mediation service. It is then
 * registered again after a video id is added, so the same adapter serves a video it first could
 * not. loadAndShow sets the next show outcome through BaseAd.setNextShow between each load and
 * show.
 */
package com.tapdaq.adapters;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.tapdaq.sdk.STATUS;
import com.tapdaq.sdk.Tapdaq;
import com.tapdaq.sdk.adnetworks.TDAdRequest;
import com.tapdaq.sdk.adnetworks.TDMediationServiceProvider;
import com.tapdaq.sdk.common.TMAdError;
import com.tapdaq.sdk.helpers.TLog;
import com.tapdaq.sdk.listeners.TMRewardAdListenerBase;
import com.tapdaq.sdk.model.config.TDNetwork;
import com.tapdaq.sdk.model.launch.TMReward;
import com.youappi.sdk.BaseAd;
import com.youappi.sdk.YouAPPi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.HashMap;
import java.util.Map;

/**
 * The host's part for YouAppi (6.4.0): privacy settings, initialise with debug logging, load and
 * show an interstitial, a video and a rewarded video, and a video load before the host has a
 * video placement id.
 */
@RunWith(RobolectricTestRunner.class)
public class TMYouAppiAdapterExample {

    private Activity mActivity;
    private TMYouAppiAdapter mAdapter;
    /**
     * Kept as a field so the video id can be added after initialise and the same map registered
     * again.
     */
    private final Map<String, Object> mCreds = new HashMap<>();

    @Test
    public void run() {
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
        // GDPR is set to TRUE first; TMYouAppiAdapterTest shows that setConsent reaches the SDK
        // only when the user is subject to GDPR, so the later setConsent(false) takes effect.
        Tapdaq.getInstance().config().setUserSubjectToGDPR(STATUS.TRUE);
        Tapdaq.getInstance().config().setConsentStatus(STATUS.TRUE);
        Tapdaq.getInstance().config().setAgeRestrictedUserStatus(STATUS.FALSE);
        Tapdaq.getInstance().config().setReward("reward_tag", "coins", 10);
        mCreds.put("app_key", "youappi-key");
        mCreds.put("interstitial_id", "INT-1");
        mCreds.put("rewarded_video_id", "REWARD-1");
        mAdapter = new TMYouAppiAdapter();
        TDMediationServiceProvider.getMediationService().addAdapter(mAdapter, new TDNetwork("YouAppi", mCreds));

        // Debug logging plus routing Robolectric's log to standard output prints log lines during
        // initialise; both are reset straight after so later steps stay quiet.
        TLog.setDebugEnabled(true);
        ShadowLog.stream = System.out;
        mAdapter.initialise(mActivity);
        ShadowLog.stream = null;
        TLog.setDebugEnabled(false);
        System.out.println("YouAppi " + mAdapter.getAdapterVersion() + ", SDK " + mAdapter.getSdkVersion()
                + ": " + mAdapter.getStatus() + ", SDK consent " + YouAPPi.getInstance().getUserConsent()
                + ", age restricted " + YouAPPi.getInstance().isAgeRestrictedUser());
        // Each config change is paired with the matching adapter call; the print below reads the
        // result back from the SDK singleton.
        Tapdaq.getInstance().config().setConsentStatus(STATUS.FALSE);
        mAdapter.setConsent(mActivity, false);
        Tapdaq.getInstance().config().setAgeRestrictedUserStatus(STATUS.TRUE);
        mAdapter.setIsAgeRestrictedUser(mActivity, true);
        System.out.println("after setConsent(false), setIsAgeRestrictedUser(true): SDK consent "
                + YouAPPi.getInstance().getUserConsent() + ", age restricted " + YouAPPi.getInstance().isAgeRestrictedUser());

        // No video id is registered yet, so this prints false, and the video load below fails with
        // "-1 INVALID_AD_UNIT_ID", as the test expects.
        System.out.println("canDisplayVideo without a video id " + mAdapter.canDisplayVideo(mActivity));
        loadAndShow(new TDAdRequest(2, "video_tag", null, new Printer("video")), false);
        mCreds.put("video_id", "VIDEO-1");
        // Registers the updated map again; initialise is not called a second time.
        TDMediationServiceProvider.getMediationService().addAdapter(mAdapter, new TDNetwork("YouAppi", mCreds));

        loadAndShow(new TDAdRequest(1, "interstitial_tag", null, new Printer("interstitial")), false);
        loadAndShow(new TDAdRequest(2, "video_tag", null, new Printer("video")), false);
        loadAndShow(new TDAdRequest(3, "reward_tag", null, new Printer("rewarded")), false);
        // Same rewarded flow with skipped set to true; the test, with the same first argument to
        // setNextShow, expects didVerify with false and no didComplete.
        loadAndShow(new TDAdRequest(3, "reward_tag", null, new Printer("rewarded skipped")), true);

        System.out.println("hasCredentials " + mAdapter.hasCredentials(mActivity)
                + ", hasRequiredActivities " + mAdapter.hasRequiredActivities(mActivity)
                + ", canDisplayInterstitial " + mAdapter.canDisplayInterstitial(mActivity)
                + ", canDisplayVideo " + mAdapter.canDisplayVideo(mActivity)
                + ", canDisplayRewardedVideo " + mAdapter.canDisplayRewardedVideo(mActivity));
    }

    private void loadAndShow(TDAdRequest request, boolean skipped) {
        // The cast requires a Printer listener on every request passed in.
        String type = ((Printer) request.getListener()).mType;
        // Type 1 is the interstitial, 2 the video and any other type the rewarded video; the show
        // below uses the same dispatch.
        if (request.getType() == 1) {
            mAdapter.loadInterstitial(mActivity, request);
        } else if (request.getType() == 2) {
            mAdapter.loadVideo(mActivity, request);
        } else {
            mAdapter.loadRewardedVideo(mActivity, request);
        }
        idle();
        System.out.println(type + " isAdReady " + mAdapter.isAdReady(mActivity, request));
        // Set after the load and before the show, so each show gets the skipped flag passed in;
        // the second argument is always true here.
        BaseAd.setNextShow(skipped, true);
        if (request.getType() == 1) {
            mAdapter.showInterstitial(mActivity, request);
        } else if (request.getType() == 2) {
            mAdapter.showVideo(mActivity, request);
        } else {
            mAdapter.showRewardedVideo(mActivity, request, null);
        }
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Prefixes every callback with the label given at construction, so the output from the five
     * requests can be told apart.
     */
    private static class Printer extends TMRewardAdListenerBase {
        private final String mType;

        Printer(String type) {
            mType = type;
        }

        private void print(String event) {
            System.out.println(mType + " " + event);
        }

        @Override public void didLoad() { print("didLoad"); }
        @Override public void didFailToLoad(TMAdError error) { print("didFailToLoad " + error); }
        @Override public void didDisplay() { print("didDisplay"); }
        @Override public void didFailToDisplay(TMAdError error) { print("didFailToDisplay " + error); }
        @Override public void didClick() { print("didClick"); }
        @Override public void didComplete() { print("didComplete"); }
        @Override public void didVerify(TMReward reward, boolean valid) { print("didVerify " + reward + " " + valid); }
        @Override public void didClose() { print("didClose"); }
    }
}
