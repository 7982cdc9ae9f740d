/*
 * Runs the HyprMX rewarded-video adapter end to end under Robolectric and prints every callback,
 * so the output shows what a host app would hear. run creates and initialises several adapters
 * against one network through start, changes the user id, then pushes rewarded requests through
 * show. show plays Android's part: it builds TMHyprMXActivity from the intent the adapter started
 * and hands that activity the offer's result. The helper, the Tapdaq config and the mediation
 * service are shared by the whole process, so each step sees what earlier steps set. Each
 * asynchronous step is followed by idle, so work posted to the main looper runs before the next
 * step reads its results.
 */
package com.tapdaq.adapters;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.hyprmx.android.sdk.HyprMXHelper;
import com.hyprmx.android.sdk.HyprMXPresentation;
import com.tapdaq.sdk.Tapdaq;
import com.tapdaq.sdk.adnetworks.TDAdRequest;
import com.tapdaq.sdk.adnetworks.TDMediationServiceProvider;
import com.tapdaq.sdk.common.TMAdError;
import com.tapdaq.sdk.helpers.TLog;
import com.tapdaq.sdk.listeners.TMRewardAdListenerBase;
import com.tapdaq.sdk.model.config.TDNetwork;
import com.tapdaq.sdk.model.launch.TMReward;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.HashMap;
import java.util.Map;

/**
 * The host's part: settings, initialise, then load and show rewarded videos; Android's part:
 * TMHyprMXActivity built from the intent the adapter started, and the offer's result handed back to
 * it. Prints what the host hears. Run: mvn -pl 001_adapters -am test -Dtest=TMHyprMXAdapterExample
 * -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class TMHyprMXAdapterExample {

    /**
     * Prefixes every callback with the request's label, so output from requests that follow one
     * another can be told apart.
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
        @Override public void didClose() { System.out.println(mType + ": closed"); }
        @Override public void didComplete() { System.out.println(mType + ": video complete"); }
        @Override public void didVerify(TMReward reward, boolean valid) { System.out.println(mType + ": reward " + reward + " verified " + valid); }
    }

    private Activity mActivity;
    private TDNetwork mNetwork;

    @Test
    public void run() {
        // setup() takes the activity through create, start and resume, so the adapter gets a
        // running activity.
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
        TLog.setDebugEnabled(true);
        Map<String, Object> creds = new HashMap<>();
        // The adapter's test shows app_key becoming the helper's distributor id and app_id its
        // property id.
        creds.put("app_key", "distributor-1");
        creds.put("app_id", "property-1");
        mNetwork = new TDNetwork("HyprMX", creds);

        // Loads before initialise; the matching test expects didFailToLoad with code 1100 and no
        // stored ad.
        TMHyprMXAdapter early = new TMHyprMXAdapter();
        TDMediationServiceProvider.getMediationService().addAdapter(early, mNetwork);
        early.loadRewardedVideo(mActivity, new TDAdRequest(3, "main_menu", null, new Printer("rewarded before initialise")));

        // Two plain starts show whether a generated user id survives a new initialise; the test
        // expects the second start to reuse the first start's id.
        start("first start");
        start("next start");
        // With forwarding on, initialise hands the config's user id to the helper instead of the
        // stored one.
        Tapdaq.getInstance().config().setUserId("user-42");
        Tapdaq.getInstance().config().setForwardUserId(true);
        TMHyprMXAdapter adapter = start("forwarded id");
        // The test shows setUserId reaching the helper only once the adapter is initialised, which
        // it is by now.
        Tapdaq.getInstance().config().setUserId("user-43");
        adapter.setUserId(mActivity, "user-43");
        System.out.println("after setUserId: helper user " + HyprMXHelper.current().getUserId());

        // Per the test, a completed offer gives load, display, complete, a verified reward and
        // close; a cancelled one has no complete and verifies false.
        TDAdRequest completed = show(adapter, "rewarded, completed", Activity.RESULT_OK);
        show(adapter, "rewarded, cancelled", Activity.RESULT_CANCELED);

        // Makes the next prepare find no offers, so this load fails and the show that follows it
        // fails to display.
        HyprMXPresentation.noOffersOnNextPrepare();
        TDAdRequest noOffers = new TDAdRequest(3, "level_end", null, new Printer("rewarded, no offers"));
        adapter.loadRewardedVideo(mActivity, noOffers);
        idle();
        adapter.showRewardedVideo(mActivity, noOffers);
        // This request was never loaded, so it fails to display and no activity is started.
        adapter.showRewardedVideo(mActivity, new TDAdRequest(3, "level_end", null, new Printer("rewarded, never loaded")));

        // The completed request has already been shown and closed by now, and the test expects
        // isAdReady to be false for it.
        System.out.println("hasCredentials " + adapter.hasCredentials(mActivity)
                + ", hasRequiredActivities " + adapter.hasRequiredActivities(mActivity)
                + ", canDisplayRewardedVideo " + adapter.canDisplayRewardedVideo(mActivity)
                + ", isAdReady(completed) " + adapter.isAdReady(mActivity, completed));
        // Returns the shared config to forwarding off and no user id, the same state the test's
        // setUp sets.
        Tapdaq.getInstance().config().setForwardUserId(false);
        Tapdaq.getInstance().config().setUserId(null);
    }

    /**
     * Registers a new adapter for the same network before initialising it, and idles so
     * initialisation finishes before the helper is read.
     */
    private TMHyprMXAdapter start(String label) {
        TMHyprMXAdapter adapter = new TMHyprMXAdapter();
        TDMediationServiceProvider.getMediationService().addAdapter(adapter, mNetwork);
        adapter.initialise(mActivity, mNetwork);
        idle();
        HyprMXHelper helper = HyprMXHelper.current();
        System.out.println(label + ": status " + adapter.getStatus() + ", sdk " + adapter.getSdkVersion()
                + ", helper " + helper.getDistributorId() + "/" + helper.getPropertyId() + " user " + helper.getUserId());
        return adapter;
    }

    /**
     * Loads and shows one rewarded video; Android starts TMHyprMXActivity and returns the offer's result.
     */
    private TDAdRequest show(TMHyprMXAdapter adapter, String label, int resultCode) {
        TDAdRequest request = new TDAdRequest(3, "level_end", null, new Printer(label));
        // Fully qualified because the imported TMReward is the launch class used by didVerify;
        // this 5 coins reward is what didVerify later reports.
        request.setReward(new com.tapdaq.sdk.model.waterfall.TMReward("coins", 5));
        adapter.loadRewardedVideo(mActivity, request);
        idle();
        System.out.println("isAdReady " + adapter.isAdReady(mActivity, request));
        adapter.showRewardedVideo(mActivity, request);
        // Takes the intent the adapter passed to startActivity; the test checks that its sharedId
        // extra equals the request's waterfall id.
        Intent started = shadowOf(mActivity).getNextStartedActivity();
        // Building the activity from that intent reproduces Android launching it, so it runs with
        // the sharedId of this request.
        TMHyprMXActivity host = Robolectric.buildActivity(TMHyprMXActivity.class, started).setup().get();
        ShadowActivity shadow = shadowOf(host);
        // Peeks at the offer activity that the host started for a result, without consuming it.
        Intent offer = shadow.peekNextStartedActivityForResult().intent;
        // The greedy regex drops everything up to the last dot, so x.y.Z prints as Z.
        System.out.println("TMHyprMXActivity opened " + offer.getComponent().getClassName().replaceAll(".*\\.", "") + " for a result");
        // Hands resultCode to the host as the offer's answer; RESULT_OK and RESULT_CANCELED lead
        // to the two outcomes shown above.
        shadow.receiveResult(offer, resultCode, null);
        idle();
        // The test expects the host to be finishing once the result has been handled.
        System.out.println("TMHyprMXActivity finishing " + host.isFinishing());
        return request;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
