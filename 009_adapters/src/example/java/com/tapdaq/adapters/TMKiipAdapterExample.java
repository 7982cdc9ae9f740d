/*
 * Drives the Kiip adapter the way a host app would, under Robolectric, and prints every listener
 * callback instead of asserting anything. It turns on debug logging and user-id forwarding, then
 * registers the adapter with the mediation service before initialising it. It then loads and shows
 * interstitials and rewarded ads. Before some loads, Kiip.setNextMoment sets what the next Kiip
 * moment returns. The tests show that each call covers only the load that follows it, which is why
 * a call sits right before the load it is meant to change.
 */
package com.tapdaq.adapters;

import android.app.Activity;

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

import java.util.HashMap;
import java.util.Map;

import me.kiip.sdk.Kiip;

/**
 * The host's part: settings, initialise, then load and show each ad type the adapter offers.
 * Prints what the host hears. Run: mvn -pl 009_adapters -am test -Dtest=TMKiipAdapterExample
 * -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class TMKiipAdapterExample {

    /**
     * Tags each callback with a label so the output of several requests in one run can be told
     * apart; didVerify prints the reward and whether it was judged valid.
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
        @Override public void didVerify(TMReward reward, boolean valid) { System.out.println(mType + ": reward " + reward + " verified " + valid); }
    }

    @Test
    public void run() {
        // setup() takes the activity through its create, start and resume steps, so the adapter
        // gets a live Activity to work with.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // With debug logging on, initialise turns Kiip test mode on. With both the user id and
        // forwarding set, the tests expect Kiip to receive player-7 as its user id.
        TLog.setDebugEnabled(true);
        Tapdaq.getInstance().config().setUserId("player-7");
        Tapdaq.getInstance().config().setForwardUserId(true);
        // The adapter reads app_key and app_secret from this map, and hasCredentials turns false
        // if either one is null.
        Map<String, Object> creds = new HashMap<>();
        creds.put("app_key", "kiip-key");
        creds.put("app_secret", "kiip-secret");
        TDNetwork network = new TDNetwork("Kiip", creds);
        TMKiipAdapter adapter = new TMKiipAdapter();
        // Registration comes before initialise, the same order every test in this module uses.
        TDMediationServiceProvider.getMediationService().addAdapter(adapter, network);
        // initialise acts only while the adapter is still waiting. A second call on the same
        // adapter leaves the current Kiip instance in place.
        adapter.initialise(activity, network);
        System.out.println("status " + adapter.getStatus() + ", sdk " + adapter.getSdkVersion()
                + ", test mode " + Kiip.getInstance().isTestMode() + ", user " + Kiip.getInstance().getUserId());

        TDAdRequest interstitial = new TDAdRequest(1, "main_menu", "moment-menu", new Printer("interstitial"));
        // Load then show on one request. The tests expect loaded, displayed and closed with no
        // reward callback, and the request no longer counts as ready afterwards.
        adapter.loadInterstitial(activity, interstitial);
        adapter.showInterstitial(activity, interstitial);
        // The next moment comes back without a poptart, so the load below fails to load; the tests
        // expect error code 23000.
        Kiip.setNextMoment(true, 0);
        adapter.loadInterstitial(activity, new TDAdRequest(1, "main_menu", "moment-menu", new Printer("interstitial, no poptart")));
        // A null moment id fails the load; the tests expect error code 1000.
        adapter.loadInterstitial(activity, new TDAdRequest(1, "main_menu", null, new Printer("interstitial without moment")));

        TDAdRequest rewarded = new TDAdRequest(3, "level_end", "moment-level", new Printer("rewarded"));
        // didVerify reports this reward back, shown as 5 coins in the tests.
        rewarded.setReward(new com.tapdaq.sdk.model.waterfall.TMReward("coins", 5));
        adapter.loadRewardedVideo(activity, rewarded);
        adapter.showRewardedVideo(activity, rewarded);
        // The next moment has a poptart but no content, so the show below still displays and
        // closes, but didVerify reports false.
        Kiip.setNextMoment(false, 0);
        TDAdRequest noContent = new TDAdRequest(3, "level_end", "moment-level", new Printer("rewarded, no content"));
        noContent.setReward(new com.tapdaq.sdk.model.waterfall.TMReward("coins", 5));
        adapter.loadRewardedVideo(activity, noContent);
        adapter.showRewardedVideo(activity, noContent);
        // Shows the first rewarded request a second time, after it has already been shown once.
        adapter.showRewardedVideo(activity, rewarded);

        System.out.println("hasCredentials " + adapter.hasCredentials(activity)
                + ", canDisplayInterstitial " + adapter.canDisplayInterstitial(activity)
                + ", canDisplayRewardedVideo " + adapter.canDisplayRewardedVideo(activity)
                + ", isAdReady(rewarded, shown) " + adapter.isAdReady(activity, rewarded));
    }
}
