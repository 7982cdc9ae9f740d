/*
 * Walks an IronSource adapter through a host's calls. First it uses an adapter registered with no
 * credentials, whose loads fail. Then it uses one with an app key and per-type ids to load and
 * show video, rewarded video (watched and skipped) and the offerwall. Rewards come from
 * IronSource.setReward and from the Tapdaq config for the "level_end" tag.
 * IronSource.setViewerSkips decides whether the rewarded view is skipped, and IronSource.getCalls
 * lists what the SDK was told. Output is printed under each request's label rather than asserted.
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

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * The host's part: settings, initialise, then load and show each ad type the adapter offers.
 * Prints what the host hears. Run: mvn -pl 006_adapters -am test -Dtest=TMIronSourceAdapterExample
 * -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class TMIronSourceAdapterExample {

    /**
     * Prints every callback with its label. Custom events are copied into a TreeMap so their keys
     * print sorted.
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
        @Override public void didCustomEvent(Map<Object, Object> event) { System.out.println(mType + ": custom event " + new TreeMap<>(event)); }
    }

    @Test
    public void run() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TLog.setDebugEnabled(true);
        Tapdaq.getInstance().config().setUserSubjectToGDPR(STATUS.TRUE);
        Tapdaq.getInstance().config().setConsentStatus(STATUS.TRUE);
        // Config reward for the rewarded tag; per the adapter test it is reported, unverified,
        // when the viewer skips.
        Tapdaq.getInstance().config().setReward("level_end", "coins", 5);
        // Reward reported for a completed view: 10 gems, verified.
        IronSource.setReward("gems", 10);
        IronSource.setViewerSkips(false);

        System.out.println("without an app key:");
        TMIronSourceAdapter noKey = new TMIronSourceAdapter();
        // With empty credentials nothing reaches the SDK. Per the adapter test, the video load
        // fails with 508 "Not initialised with an app key", and the rewarded and offerwall loads
        // fail with 1000.
        TDMediationServiceProvider.getMediationService().addAdapter(noKey, new TDNetwork("IronSource", new HashMap<String, Object>()));
        noKey.initialise(activity);
        noKey.loadVideo(activity, new TDAdRequest(2, "main_menu", null, new Printer("video")));
        idle();
        noKey.loadRewardedVideo(activity, new TDAdRequest(3, "level_end", null, new Printer("rewarded")));
        noKey.loadOfferwall(activity, new TDAdRequest(5, "shop", null, new Printer("offerwall")));

        Map<String, Object> creds = new HashMap<>();
        creds.put("app_key", "app-key-1");
        creds.put("video_id", "video-placement");
        creds.put("rewarded_video_id", "rewarded-placement");
        creds.put("offerwall_id", "offerwall-placement");
        TDNetwork network = new TDNetwork("IronSource", creds);
        TMIronSourceAdapter adapter = new TMIronSourceAdapter();
        TDMediationServiceProvider.getMediationService().addAdapter(adapter, network);
        adapter.initialise(activity);
        // Consent FALSE is forwarded because the user is still subject to GDPR, so "setConsent
        // false" follows the consent and init calls in the printed list.
        Tapdaq.getInstance().config().setConsentStatus(STATUS.FALSE);
        adapter.setConsent(activity, false);
        System.out.println("status " + adapter.getStatus() + ", sdk " + adapter.getSdkVersion() + ", sdk told " + IronSource.getCalls());

        TDAdRequest video = new TDAdRequest(2, "main_menu", null, new Printer("video"));
        adapter.loadVideo(activity, video);
        idle();
        // Video is ready only after a completed load; per the adapter test, rewarded video and
        // offerwall are ready straight after initialise.
        System.out.println("isAdReady(video) " + adapter.isAdReady(activity, video));
        adapter.showVideo(activity, video);
        idle();

        TDAdRequest rewarded = new TDAdRequest(3, "level_end", null, new Printer("rewarded"));
        adapter.loadRewardedVideo(activity, rewarded);
        // There is no idle between load and show; the adapter test uses the same pattern and
        // receives display, complete, verify and close.
        adapter.showRewardedVideo(activity, rewarded, null);
        idle();
        // Shown again without another load; when skipped, the reported reward becomes the config's
        // 5 coins with valid false.
        IronSource.setViewerSkips(true);
        adapter.showRewardedVideo(activity, rewarded, null);
        idle();
        IronSource.setViewerSkips(false);

        TDAdRequest offerwall = new TDAdRequest(5, "shop", null, new Printer("offerwall"));
        // Offerwall credits arrive as a custom event with Credits and TotalCredits entries and a
        // Network entry naming IronSource.
        adapter.loadOfferwall(activity, offerwall);
        adapter.showOfferwall(activity, offerwall);
        idle();

        System.out.println("video shown with nothing loaded (silent):");
        // No load follows the earlier show of this request.
        adapter.showVideo(activity, video);
        idle();

        // Final capability checks after all shows, including whether each request type is ready.
        System.out.println("hasCredentials " + adapter.hasCredentials(activity)
                + ", hasRequiredActivities " + adapter.hasRequiredActivities(activity)
                + ", canDisplayVideo " + adapter.canDisplayVideo(activity)
                + ", canDisplayRewardedVideo " + adapter.canDisplayRewardedVideo(activity)
                + ", canDisplayOfferwall " + adapter.canDisplayOfferwall(activity)
                + ", isAdReady(video) " + adapter.isAdReady(activity, video)
                + ", isAdReady(rewarded) " + adapter.isAdReady(activity, rewarded)
                + ", isAdReady(offerwall) " + adapter.isAdReady(activity, offerwall));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
