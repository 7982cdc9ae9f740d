/*
 * Drives the Kiip adapter as a host would, under Robolectric, and prints each callback. Here the
 * moment ids come from the network credentials, not from each request: interstitial_id and
 * rewarded_video_id. Requests therefore pass null in that slot. initialise gets only the activity,
 * so the adapter learns its credentials from the earlier addAdapter call. The run ends with a
 * second adapter whose credentials lack interstitial_id, to print how that case is reported.
 */
package com.tapdaq.adapters;

import android.app.Activity;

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
 * Prints what the host hears. Run: mvn -pl 010_adapters -am test -Dtest=TMKiipAdapterExample
 * -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class TMKiipAdapterExample {

    /**
     * Labels each callback so the output of different requests can be told apart.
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
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TLog.setDebugEnabled(true);
        Map<String, Object> creds = new HashMap<>();
        creds.put("app_key", "kiip-key");
        creds.put("app_secret", "kiip-secret");
        // Moment ids for both ad types sit in the credentials. The tests show a load fails with
        // 1000 when the matching id is absent.
        creds.put("interstitial_id", "moment-menu");
        creds.put("rewarded_video_id", "moment-level");
        TMKiipAdapter adapter = new TMKiipAdapter();
        // initialise below takes no network, so this registration is the only way the credentials
        // reach the adapter, and it has to come first.
        TDMediationServiceProvider.getMediationService().addAdapter(adapter, new TDNetwork("Kiip", creds));
        adapter.initialise(activity);
        System.out.println("status " + adapter.getStatus() + ", sdk " + adapter.getSdkVersion()
                + ", test mode " + Kiip.getInstance().isTestMode());

        // The moment slot is null because the interstitial moment comes from interstitial_id.
        TDAdRequest interstitial = new TDAdRequest(1, "main_menu", null, new Printer("interstitial"));
        adapter.loadInterstitial(activity, interstitial);
        adapter.showInterstitial(activity, interstitial);
        // The next moment has no poptart, so this load fails to load; the tests expect 23000.
        Kiip.setNextMoment(true, 0);
        adapter.loadInterstitial(activity, new TDAdRequest(1, "main_menu", null, new Printer("interstitial, no poptart")));

        TDAdRequest rewarded = new TDAdRequest(3, "level_end", null, new Printer("rewarded"));
        // The next moment grants content of quantity 3. didVerify then reports the
        // rewarded_video_id as the reward name with quantity 3, under this request's tag, printed
        // as 3 moment-level.
        Kiip.setNextMoment(false, 3);
        adapter.loadRewardedVideo(activity, rewarded);
        adapter.showRewardedVideo(activity, rewarded, "hashed-user");

        System.out.println("hasCredentials " + adapter.hasCredentials(activity)
                + ", canDisplayInterstitial " + adapter.canDisplayInterstitial(activity)
                + ", canDisplayRewardedVideo " + adapter.canDisplayRewardedVideo(activity)
                + ", isAdReady(rewarded, shown) " + adapter.isAdReady(activity, rewarded));

        // The map is stripped of interstitial_id before a second adapter is registered with it.
        creds.remove("interstitial_id");
        TMKiipAdapter noMoment = new TMKiipAdapter();
        TDMediationServiceProvider.getMediationService().addAdapter(noMoment, new TDNetwork("Kiip", creds));
        // This adapter is registered and initialised the same way as the first one, only without
        // the interstitial moment id.
        noMoment.initialise(activity);
        noMoment.loadInterstitial(activity, new TDAdRequest(1, "main_menu", null, new Printer("interstitial without moment id")));
        // Prints whether the interstitial display check still passes without the moment id.
        System.out.println("without moment id: canDisplayInterstitial " + noMoment.canDisplayInterstitial(activity));
    }
}
