/*
 * Drives the YouAppi adapter the way a host app would under Robolectric and prints what it hears.
 * Privacy and user settings go into the shared Tapdaq config first. The adapter is then registered
 * with its network credentials and initialised, and each setter is called with a changed value;
 * printSdk reads the SDK back to show what reached it. Each ad request then goes through
 * loadAndShow, which loads by type, drains the main looper, reports readiness, arms the next show
 * and shows it. A Printer listener echoes every callback under its request's label.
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
 * The host's part for YouAppi (7.3.2): privacy and user settings, initialise with debug logging,
 * load and show an interstitial, a video and a rewarded video by ad unit id, a load without an ad
 * unit id and a show with nothing loaded.
 */
@RunWith(RobolectricTestRunner.class)
public class TMYouAppiAdapterExample {

    private Activity mActivity;
    private TMYouAppiAdapter mAdapter;

    @Test
    public void run() {
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
        // The user is marked subject to GDPR here and never unmarked, so the later
        // setConsent(false) is forwarded; with GDPR off the adapter leaves the SDK's consent as it
        // was.
        Tapdaq.getInstance().config().setUserSubjectToGDPR(STATUS.TRUE);
        Tapdaq.getInstance().config().setConsentStatus(STATUS.TRUE);
        Tapdaq.getInstance().config().setAgeRestrictedUserStatus(STATUS.FALSE);
        Tapdaq.getInstance().config().setUserId("user-1");
        // Forwarding has to be on before initialise for user-1 to reach the SDK at start; the
        // later setUserId call forwards its id directly.
        Tapdaq.getInstance().config().setForwardUserId(true);
        Map<String, Object> creds = new HashMap<>();
        creds.put("app_key", "youappi-key");
        TDNetwork network = new TDNetwork("YouAppi", creds);
        mAdapter = new TMYouAppiAdapter();
        TDMediationServiceProvider.getMediationService().addAdapter(mAdapter, network);

        // Debug logging and the ShadowLog stream are on only around initialise, so only the
        // start-up log lines reach standard output; the null stream stops the echo again.
        TLog.setDebugEnabled(true);
        ShadowLog.stream = System.out;
        mAdapter.initialise(mActivity, network);
        ShadowLog.stream = null;
        TLog.setDebugEnabled(false);
        printSdk("YouAppi " + mAdapter.getAdapterVersion() + ", SDK " + mAdapter.getSdkVersion() + ": " + mAdapter.getStatus());
        // Each host setting is changed in the config and then passed to the matching adapter
        // setter, so config and SDK agree when printSdk reads the SDK back.
        Tapdaq.getInstance().config().setConsentStatus(STATUS.FALSE);
        mAdapter.setConsent(mActivity, false);
        Tapdaq.getInstance().config().setAgeRestrictedUserStatus(STATUS.TRUE);
        mAdapter.setIsAgeRestrictedUser(mActivity, true);
        Tapdaq.getInstance().config().setUserId("user-2");
        mAdapter.setUserId(mActivity, "user-2");
        printSdk("after setConsent(false), setIsAgeRestrictedUser(true), setUserId(user-2)");

        // A null ad unit id takes the failed-load path, so the show that follows meets nothing
        // loaded.
        loadAndShow(new TDAdRequest(1, "interstitial_tag", null, new Printer("interstitial without id")), false);
        loadAndShow(new TDAdRequest(1, "interstitial_tag", "INT-1", new Printer("interstitial")), false);
        loadAndShow(new TDAdRequest(2, "video_tag", "VIDEO-1", new Printer("video")), false);
        loadAndShow(rewarded("rewarded"), false);
        loadAndShow(rewarded("rewarded skipped"), true);

        System.out.println("hasCredentials " + mAdapter.hasCredentials(mActivity)
                + ", hasRequiredActivities " + mAdapter.hasRequiredActivities(mActivity)
                + ", canDisplayInterstitial " + mAdapter.canDisplayInterstitial(mActivity)
                + ", canDisplayVideo " + mAdapter.canDisplayVideo(mActivity)
                + ", canDisplayRewardedVideo " + mAdapter.canDisplayRewardedVideo(mActivity));
    }

    private static TDAdRequest rewarded(String name) {
        TDAdRequest request = new TDAdRequest(3, "reward_tag", "REWARD-1", new Printer(name));
        // The reward type is written out in full because the imported TMReward is the launch type
        // that the listener's didVerify receives.
        request.setReward(new com.tapdaq.sdk.model.waterfall.TMReward("coins", 10));
        return request;
    }

    private void printSdk(String title) {
        YouAPPi sdk = YouAPPi.getInstance();
        System.out.println(title + ": SDK consent " + sdk.getUserConsent() + ", age restricted "
                + sdk.isAgeRestrictedUser() + ", user id " + sdk.getDynamicUserId());
    }

    /**
     * Type 1 is routed to the interstitial calls, 2 to video and any other value to rewarded
     * video, for both load and show; the cast requires the request's listener to be a Printer.
     */
    private void loadAndShow(TDAdRequest request, boolean skipped) {
        String type = ((Printer) request.getListener()).mType;
        if (request.getType() == 1) {
            mAdapter.loadInterstitial(mActivity, request);
        } else if (request.getType() == 2) {
            mAdapter.loadVideo(mActivity, request);
        } else {
            mAdapter.loadRewardedVideo(mActivity, request);
        }
        // Idling runs whatever was posted to the main looper, so the load callbacks print before
        // readiness is read.
        idle();
        System.out.println(type + " isAdReady " + mAdapter.isAdReady(mActivity, request));
        // Arms the next show, with the first flag carrying skipped and the second true on every
        // call here; skipped is true only for the second rewarded request.
        BaseAd.setNextShow(skipped, true);
        if (request.getType() == 1) {
            mAdapter.showInterstitial(mActivity, request);
        } else if (request.getType() == 2) {
            mAdapter.showVideo(mActivity, request);
        } else {
            mAdapter.showRewardedVideo(mActivity, request);
        }
        // Drains the display callbacks so they print before the next request starts.
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Labels every callback with its request's name so the output of several requests can be told
     * apart; loadAndShow also reads mType.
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
