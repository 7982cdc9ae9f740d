/*
 * Walks a host through TMMintegralAdapter under Robolectric: it sets the host's GDPR and consent
 * config, registers and initialises the adapter with an app id and key, and then loads and shows
 * plain and bid video and rewarded requests. It also triggers each load and show failure the
 * adapter reports. Every request carries a Printer, so the console shows each callback in the
 * order it arrives. Adapter and SDK callbacks are posted to the main looper, so the flow calls
 * idle() after each load or show to deliver them before the next step.
 */
package com.tapdaq.adapters;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.mintegral.msdk.MIntegralConstans;
import com.mintegral.msdk.out.BaseVideoHandler;
import com.mintegral.msdk.out.MIntegralSDKFactory;
import com.tapdaq.sdk.STATUS;
import com.tapdaq.sdk.Tapdaq;
import com.tapdaq.sdk.adnetworks.TDAdRequest;
import com.tapdaq.sdk.adnetworks.TDMediationServiceProvider;
import com.tapdaq.sdk.common.TMAdError;
import com.tapdaq.sdk.helpers.TLog;
import com.tapdaq.sdk.listeners.TMRewardAdListenerBase;
import com.tapdaq.sdk.model.config.TDNetwork;
import com.tapdaq.sdk.model.launch.TMReward;
import com.tapdaq.sdk.model.waterfall.TDWaterfallBiddingItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The host's part: settings, initialise, then load and show each ad type the adapter offers.
 * Prints what the host hears. Run: mvn -pl 012_adapters -am test -Dtest=TMMintegralAdapterExample
 * -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class TMMintegralAdapterExample {

    /**
     * Listener that prints each callback with a fixed label, so output from several requests in
     * one run can be told apart.
     */
    static class Printer extends TMRewardAdListenerBase {
        private final String mType;

        Printer(String type) {
            mType = type;
        }

        @Override public void didLoad() { System.out.println(mType + ": loaded"); }
        @Override public void didFailToLoad(TMAdError error) { System.out.println(mType + ": failed to load " + error); }
        @Override public void didDisplay() { System.out.println(mType + ": displayed"); }
        @Override public void didFailToDisplay(TMAdError error) { System.out.println(mType + ": failed to display " + error); }
        @Override public void didComplete() { System.out.println(mType + ": video complete"); }
        @Override public void didClose() { System.out.println(mType + ": closed"); }
        @Override public void didVerify(TMReward reward, boolean valid) { System.out.println(mType + ": reward " + reward + " verified " + valid); }
    }

    @Test
    public void run() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TLog.setDebugEnabled(true);
        Tapdaq.getInstance().config().setUserSubjectToGDPR(STATUS.TRUE);
        Tapdaq.getInstance().config().setConsentStatus(STATUS.TRUE);
        Map<String, Object> creds = new HashMap<>();
        creds.put("app_id", "mtg-app");
        creds.put("app_key", "mtg-key");
        TDNetwork network = new TDNetwork("Mintegral", creds);
        TMMintegralAdapter adapter = new TMMintegralAdapter();
        TDMediationServiceProvider.getMediationService().addAdapter(adapter, network);
        // Registration must come before initialise, because that is the order the test's start()
        // helper uses to hand the credentials to the adapter.
        adapter.initialise(activity, network);
        // The ready flag is printed once before and once after idle(). The test shows the adapter
        // cannot display video until the looper has run, so the two values can differ.
        System.out.print("status " + adapter.getStatus() + ", initialised " + adapter.isInitialised(activity));
        idle();
        System.out.println(" then " + adapter.isInitialised(activity) + ", sdk " + adapter.getSdkVersion()
                + ", debug " + MIntegralConstans.DEBUG + ", private info " + privateInfo());
        // Each privacy change is made in two steps: first the host config, then the matching
        // adapter setter. Per the test, the first print should read 1 (not subject to GDPR) and
        // the second 0 (subject, without consent).
        Tapdaq.getInstance().config().setUserSubjectToGDPR(STATUS.FALSE);
        adapter.setUserSubjectToGDPR(activity, STATUS.FALSE);
        System.out.print("not subject to GDPR: private info " + privateInfo());
        Tapdaq.getInstance().config().setUserSubjectToGDPR(STATUS.TRUE);
        adapter.setUserSubjectToGDPR(activity, STATUS.TRUE);
        Tapdaq.getInstance().config().setConsentStatus(STATUS.FALSE);
        adapter.setConsent(activity, false);
        System.out.println(", subject without consent: " + privateInfo());
        // The adapter returns one token, which the test shows equals the SDK bid manager's buyer
        // uid.
        System.out.println("bid token " + adapter.getBidTokens(activity).get(0).getToken());

        TDAdRequest video = new TDAdRequest(2, "main_menu", "unit-video", new Printer("video"));
        adapter.loadVideo(activity, video);
        // A second load for the same unit while the first is still pending. The test shows both
        // listeners get didLoad together once the looper runs.
        adapter.loadVideo(activity, new TDAdRequest(2, "main_menu", "unit-video", new Printer("video, while loading")));
        idle();
        adapter.showVideo(activity, video);
        idle();
        // Same unit, but with a bidding item, so the load takes the auction path instead of the
        // waterfall.
        TDAdRequest bidVideo = bid(new TDAdRequest(2, "main_menu", "unit-video", new Printer("bid video")), "auction-1");
        adapter.loadVideo(activity, bidVideo);
        idle();
        adapter.showVideo(activity, bidVideo);
        idle();

        TDAdRequest rewarded = new TDAdRequest(3, "level_end", "unit-rewarded", new Printer("rewarded"));
        // The test shows this 5-coin reward echoed back in didVerify once a rewarded ad is shown.
        rewarded.setReward(new com.tapdaq.sdk.model.waterfall.TMReward("coins", 5));
        adapter.loadRewardedVideo(activity, rewarded);
        idle();
        adapter.showRewardedVideo(activity, rewarded);
        idle();
        TDAdRequest bidRewarded = bid(new TDAdRequest(3, "level_end", "unit-rewarded", new Printer("bid rewarded, skipped")), "auction-2");
        bidRewarded.setReward(new com.tapdaq.sdk.model.waterfall.TMReward("coins", 5));
        adapter.loadRewardedVideo(activity, bidRewarded);
        idle();
        // The skip switch is static. While it is on, the test shows no didComplete and didVerify
        // reporting false. It is turned off right after this show so later shows play through.
        BaseVideoHandler.setViewerSkips(true);
        adapter.showRewardedVideo(activity, bidRewarded);
        idle();
        BaseVideoHandler.setViewerSkips(false);

        // The video ad was already shown, so isAdReady is expected to print false, as the test
        // asserts after each show.
        System.out.println("hasRequiredActivities " + adapter.hasRequiredActivities(activity)
                + ", canDisplayVideo " + adapter.canDisplayVideo(activity)
                + ", canDisplayRewardedVideo " + adapter.canDisplayRewardedVideo(activity)
                + ", isAdReady(video, shown) " + adapter.isAdReady(activity, video));

        // Request type 1 passed to showVideo. The test shows this fails with error 210, unknown ad
        // type.
        adapter.showVideo(activity, new TDAdRequest(1, "main_menu", "unit-video", new Printer("interstitial")));
        // A null ad unit fails the load with the error "unit id is empty".
        adapter.loadRewardedVideo(activity, new TDAdRequest(3, "level_end", null, new Printer("rewarded without unit")));
        idle();
        // A separate activity is finished after loading and before showing, so the show reports
        // "activity is finishing".
        Activity closing = Robolectric.buildActivity(Activity.class).setup().get();
        TDAdRequest late = new TDAdRequest(2, "main_menu", "unit-video", new Printer("video, activity finishing"));
        adapter.loadVideo(closing, late);
        idle();
        closing.finish();
        adapter.showVideo(closing, late);
        idle();
        // The auction id here is null, so the bidding item carries no usable id under "id".
        adapter.loadVideo(activity, bid(new TDAdRequest(2, "main_menu", "unit-video", new Printer("bid video without token")), null));
    }

    /**
     * Attaches a bidding item whose map holds the auction id under "id", then returns the same
     * request so it can be built inline. singletonMap accepts a null value.
     */
    private static TDAdRequest bid(TDAdRequest request, String auctionId) {
        request.setWaterfallItem(new TDWaterfallBiddingItem(Collections.<String, Object>singletonMap("id", auctionId)));
        return request;
    }

    /**
     * Reads the SDK's user private-info type for the all-info key. The test shows 1 when data may
     * be used and 0 when it may not.
     */
    private static Integer privateInfo() {
        return MIntegralSDKFactory.getMIntegralSDK().getUserPrivateInfoType("authority_all_info");
    }

    /**
     * Runs every task queued on the main looper, delivering callbacks the adapter posted there.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
