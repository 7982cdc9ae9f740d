/*
 * Runs one scripted host session against TMIronSourceAdapter under Robolectric and prints every
 * listener callback, custom events included. Global config and the IronSource reward and skip
 * switches are set first; then one adapter is initialised and interstitial, rewarded and offerwall
 * requests are driven by placement name, with idle() pumping the main looper so posted results
 * reach the Printer. Later steps show a skipped rewarded view, a reshow and forced show failure of
 * the interstitial, and a summary of state. The session ends with a second adapter built without
 * an app key, whose loads report failures.
 */
package com.tapdaq.adapters;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.ironsource.mediationsdk.IronSource;
import com.tapdaq.sdk.STATUS;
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

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

/**
 * The host's part: settings, initialise, then load and show each ad type the adapter offers.
 * Prints what the host hears. Run: mvn -pl 008_adapters -am test -Dtest=TMIronSourceAdapterExample
 * -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class TMIronSourceAdapterExample {

    /**
     * Prefixes each callback with the ad type label it was built with.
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
        @Override public void didClick() { System.out.println(mType + ": clicked"); }
        @Override public void didClose() { System.out.println(mType + ": closed"); }
        @Override public void didComplete() { System.out.println(mType + ": video complete"); }
        @Override public void didVerify(TMReward reward, boolean valid) { System.out.println(mType + ": reward " + reward + " verified " + valid); }
        /**
         * The event is copied into a TreeMap so its keys print in sorted order; this is where the
         * offerwall credit event arrives.
         */
        @Override public void didCustomEvent(Map<Object, Object> event) { System.out.println(mType + ": custom event " + new TreeMap<>(event)); }
    }

    @Test
    public void run() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TLog.setDebugEnabled(true);
        Tapdaq.getInstance().config().setUserSubjectToGDPR(STATUS.TRUE);
        Tapdaq.getInstance().config().setConsentStatus(STATUS.TRUE);
        // Sets the placement reward used when a request carries none; the tests expect 'didVerify
        // 10 gems true' then, while this run's rewarded request sets its own 5 coins.
        IronSource.setReward("gems", 10);
        IronSource.setViewerSkips(false);

        TDNetwork network = new TDNetwork("IronSource", Collections.<String, Object>singletonMap("app_key", "app-key-1"));
        TMIronSourceAdapter adapter = new TMIronSourceAdapter();
        TDMediationServiceProvider.getMediationService().addAdapter(adapter, network);
        // For this adapter the tests expect only a consent call and one client-side init with the
        // app key, with no mediation type or user id calls.
        adapter.initialise(activity, network);
        Tapdaq.getInstance().config().setConsentStatus(STATUS.FALSE);
        // Config is set to FALSE first, since the forwarded value follows it; the tests show this
        // giving 'setConsent false'.
        adapter.setConsent(activity, false);
        System.out.println("status " + adapter.getStatus() + ", sdk " + adapter.getSdkVersion() + ", sdk told " + IronSource.getCalls());

        // The third argument is the placement name these calls use.
        TDAdRequest video = new TDAdRequest(2, "main_menu", "video-placement", new Printer("video"));
        adapter.loadVideo(activity, video);
        idle();
        System.out.println("isAdReady(video) " + adapter.isAdReady(activity, video));
        adapter.showVideo(activity, video);
        idle();

        TDAdRequest rewarded = new TDAdRequest(3, "level_end", "rewarded-placement", new Printer("rewarded"));
        rewarded.setReward(new com.tapdaq.sdk.model.waterfall.TMReward("coins", 5));
        // No idle() between load and show: the tests find rewarded video ready right after
        // initialise, so the show does not depend on this load finishing.
        adapter.loadRewardedVideo(activity, rewarded);
        adapter.showRewardedVideo(activity, rewarded);
        idle();
        // With skips on, the tests expect didComplete, then didVerify with valid false, then
        // didClose.
        IronSource.setViewerSkips(true);
        adapter.showRewardedVideo(activity, rewarded);
        idle();
        IronSource.setViewerSkips(false);

        TDAdRequest offerwall = new TDAdRequest(5, "shop", "offerwall-placement", new Printer("offerwall"));
        // Offerwall also reports ready right after initialise; its show is expected to yield
        // didDisplay, a credit custom event and didClose.
        adapter.loadOfferwall(activity, offerwall);
        adapter.showOfferwall(activity, offerwall);
        idle();

        // Reshows the interstitial already shown, then reloads it so the forced failure below has
        // a loaded ad to fail on.
        adapter.showVideo(activity, video);
        adapter.loadVideo(activity, video);
        idle();
        // The tests expect this as didFailToDisplay with code 17000 and the given message.
        IronSource.failNextShow("Interstitial error");
        adapter.showVideo(activity, video);
        idle();

        System.out.println("hasCredentials " + adapter.hasCredentials(activity)
                + ", hasRequiredActivities " + adapter.hasRequiredActivities(activity)
                + ", canDisplayVideo " + adapter.canDisplayVideo(activity)
                + ", canDisplayRewardedVideo " + adapter.canDisplayRewardedVideo(activity)
                + ", canDisplayOfferwall " + adapter.canDisplayOfferwall(activity)
                + ", isAdReady(video) " + adapter.isAdReady(activity, video)
                + ", isAdReady(rewarded) " + adapter.isAdReady(activity, rewarded)
                + ", isAdReady(offerwall) " + adapter.isAdReady(activity, offerwall));

        System.out.println("without an app key:");
        // An empty credentials map has no 'app_key' entry at all, whereas the tests map 'app_key'
        // to null.
        TDNetwork noKeyNetwork = new TDNetwork("IronSource", Collections.<String, Object>emptyMap());
        TMIronSourceAdapter noKey = new TMIronSourceAdapter();
        TDMediationServiceProvider.getMediationService().addAdapter(noKey, noKeyNetwork);
        noKey.initialise(activity, noKeyNetwork);
        // Without a key, the tests expect the interstitial load to fail with 508 and the rewarded
        // and offerwall loads with 1000 'Failed to load ad'.
        noKey.loadVideo(activity, new TDAdRequest(2, "main_menu", "video-placement", new Printer("video")));
        idle();
        noKey.loadRewardedVideo(activity, new TDAdRequest(3, "level_end", "rewarded-placement", new Printer("rewarded")));
        noKey.loadOfferwall(activity, new TDAdRequest(5, "shop", "offerwall-placement", new Printer("offerwall")));
    }

    /**
     * Runs every task queued on Robolectric's main looper so posted callbacks are printed.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
