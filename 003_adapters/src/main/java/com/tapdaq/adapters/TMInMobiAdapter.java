/*
 * Connects the InMobi SDK to the Tapdaq mediation layer. It initialises the SDK on the UI thread,
 * passes GDPR state to it as JSON, and loads banners plus three full-screen formats. Interstitial,
 * video and rewarded video all use InMobiInterstitial and differ only in the placement ID. Each
 * load stores its ad under the request with storeAd, so isAdReady and the show methods can find it
 * later through getAd. Every request is wrapped in a TapdaqAd, and the two inner listener classes
 * turn InMobi callbacks into calls on the shared ad event handler.
 */
package com.tapdaq.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;

import com.inmobi.ads.InMobiAdRequestStatus;
import com.inmobi.ads.InMobiBanner;
import com.inmobi.ads.InMobiInterstitial;
import com.inmobi.rendering.InMobiAdActivity;
import com.inmobi.sdk.InMobiSdk;
import com.tapdaq.sdk.STATUS;
import com.tapdaq.sdk.Tapdaq;
import com.tapdaq.sdk.adnetworks.TDAdRequest;
import com.tapdaq.sdk.adnetworks.TapdaqAd;
import com.tapdaq.sdk.common.TMAdError;
import com.tapdaq.sdk.common.TMAdapter;
import com.tapdaq.sdk.common.TMBannerAdSizes;
import com.tapdaq.sdk.helpers.TLog;
import com.tapdaq.sdk.model.TMAdSize;
import com.tapdaq.sdk.model.launch.TMReward;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TMInMobiAdapter extends TMAdapter {

    /**
     * Extras attached to every banner and full-screen request through setExtras. They are filled
     * once in the constructor and shared by all requests from this adapter.
     */
    private Map<String, String> mExtras = new HashMap<>();

    public TMInMobiAdapter() {
        mExtras.put("tp", "c_tapdaq");
        mExtras.put("tp-ver", Tapdaq.getSDKVersion());
    }

    /**
     * Maps the flag onto InMobi's DEBUG or NONE log level. It returns this so calls can be
     * chained. initialise calls it with TLog's debug flag.
     */
    public TMInMobiAdapter setDebuggingEnabled(boolean enabled) {
        if (enabled) {
            InMobiSdk.setLogLevel(InMobiSdk.LogLevel.DEBUG);
        } else {
            InMobiSdk.setLogLevel(InMobiSdk.LogLevel.NONE);
        }
        return this;
    }

    @Override
    public String getAdapterVersion() {
        // Hard-coded adapter version, unlike getSdkVersion, which asks the linked SDK at runtime.
        return "6.3.2";
    }

    @Override
    public String getSdkVersion() {
        return InMobiSdk.getVersion();
    }

    @Override
    public int getID() {
        return 9;
    }

    @Override
    public void initialise(final Activity activity) {
        super.initialise(activity);

        // Without an activity or an app key nothing is scheduled, so setState is never called with
        // INITIATED.
        if (activity != null && getAppKey(activity) != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // Log level and consent are applied before InMobiSdk.init so the SDK starts
                    // with them. The state becomes INITIATED only after init has been called on
                    // the UI thread.
                    setDebuggingEnabled(TLog.isDebugEnabled());

                    setConsent(activity, Tapdaq.getInstance().isConsentGiven(activity));

                    InMobiSdk.init(activity, getAppKey(activity));

                    TMInMobiAdapter.this.setState(activity, ADAPTER_STATUS.INITIATED);
                }
            });
        }
    }

    /**
     * TRUE gives "1" and FALSE gives "0". Any other status, including UNKNOWN, gives the literal
     * "UNKNOWN".
     */
    private String getGDPRFlag(STATUS status){
        switch (status) {
            case TRUE: return "1";
            case FALSE: return "0";
            default:  return "UNKNOWN";
        }
    }

    @Override
    public void setUserSubjectToGDPR(final Context context, final STATUS isSubjectToGDPR) {
        super.setUserSubjectToGDPR(context, isSubjectToGDPR);

        try {
            JSONObject jsonObject = new JSONObject();
            // The object carries only the gdpr flag; setConsent sends the consent-availability
            // field.
            jsonObject.put("gdpr", getGDPRFlag(isSubjectToGDPR));

            InMobiSdk.updateGDPRConsent(jsonObject);
        } catch (JSONException e) {
            TLog.error(e);
        }
    }

    @Override
    public void setConsent(final Context context, final boolean consent) {
        super.setConsent(context, consent);

        try {
            JSONObject jsonObject = new JSONObject();
            // The consent field is added only when the stored consent status is known, and the
            // value sent is the consent argument. Example: status UNKNOWN with subject TRUE sends
            // {"gdpr":"1"}. A known status with consent false and subject FALSE sends
            // {"gdpr_consent_available":false,"gdpr":"0"}.
            if(Tapdaq.getInstance().config(context).getConsenStatus() != STATUS.UNKNOWN) {
                jsonObject.put("gdpr_consent_available", consent);
            }
            jsonObject.put("gdpr", getGDPRFlag(Tapdaq.getInstance().isUserSubjectToGDPR(context)));

            InMobiSdk.updateGDPRConsent(jsonObject);
        } catch (JSONException e) {
            TLog.error(e);
        }
    }

    @Override
    public boolean hasCredentials(Context context) {
        return getAppKey(context) != null;
    }

    @Override
    public boolean hasRequiredActivities(Context context) {
        // Reports credentials as insufficient on their own: the InMobiAdActivity must also be
        // available to the app.
        return isActivityAvailable(context, InMobiAdActivity.class);
    }

    @Override
    public boolean isBannerAvailable(Context context, TMAdSize size) {
        // Depends only on initialisation and on the size name matching STANDARD or MEDIUM_RECT.
        // The banner ID is not checked here; a bad ID only fails later inside loadAd.
        return isInitialised(context) && getBannerSize(size) != null;
    }

    @Override
    public boolean canDisplayInterstitial(Context context) {
        return isInitialised(context) && getInterstitialId(context) != null;
    }

    @Override
    public boolean canDisplayVideo(Context context) {
        return isInitialised(context) && getVideoId(context) != null;
    }

    @Override
    public boolean canDisplayRewardedVideo(Context context) {
        return isInitialised(context) && getRewardedVideoId(context) != null;
    }

    @Override
    public boolean isAdReady(Activity activity, TDAdRequest adRequest) {
        // Only the full-screen load methods call storeAd, so this check applies to
        // InMobiInterstitial instances. An ad still loading is stored but reports not ready.
        InMobiInterstitial ad = getAd(InMobiInterstitial.class, adRequest);
        return ad != null && ad.isReady();
    }

    @Override
    public ViewGroup loadAd(final Activity activity, TMAdSize size, TDAdRequest adRequest) {

        // Replaces the caller's size with a fixed one chosen by name alone. A size named
        // "standard" in any case becomes 320x50. An unrecognised name becomes null and is reported
        // as error 1010 below.
        size = getBannerSize(size);

        // The advert is built first so both failure paths can report it. Load paths apply
        // withTimeout; the show paths build their advert without it.
        TapdaqAd advert = new TapdaqAd(getStatsManager(), adRequest, this.getName(), this.getTimeout(adRequest.getType()), isPublisherKeys(), getVersionID(activity)).withTimeout(activity, adRequest);

        final InMobiBanner view;
        try {
            // The banner ID must parse as a long. A non-numeric or null ID throws, and the method
            // reports error 16100 and returns null. The ID is checked before the size, so an input
            // bad in both ways reports 16100.
            view = new InMobiBanner(activity, Long.parseLong(getBannerId(activity)));
        } catch (Exception e) {
            TLog.error(e);
            TMAdError error = new TMAdError(16100, "Invalid ad ID. Must a number");
            getAdEventHandler().OnDidFailToLoad(activity, advert, adRequest, error);
            return null;
        }

        if (size != null) {
            if (size.height == 0 || size.width == 0) {
                view.setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            } else {
                view.setBannerSize(size.width, size.height);
            }
            InMobiBannerListener listener = new InMobiBannerListener(activity, advert);
            view.setListener(listener);
            view.setAnimationType(InMobiBanner.AnimationType.ANIMATION_OFF);
            // With auto-refresh off, each view loads a single ad, and a fresh banner needs another
            // loadAd call.
            view.setEnableAutoRefresh(false);
            view.setExtras(mExtras);
            // The returned view is handed back before the load finishes. Success or failure
            // arrives only through InMobiBannerListener.
            view.load();
            return view;
        } else {
            TMAdError error = new TMAdError(1010, "Banner size unavailable");
            getAdEventHandler().OnDidFailToLoad(activity, advert, adRequest, error);
            return null;
        }
    }

    @Override
    public void loadInterstitial(final Activity activity, final TDAdRequest adRequest) {

        TapdaqAd advert = new TapdaqAd(getStatsManager(), adRequest, this.getName(), this.getTimeout(adRequest.getType()), isPublisherKeys(), getVersionID(activity)).withTimeout(activity, adRequest);

        try {
            // Each load gets its own listener, so the load outcome is tied to this request's
            // advert.
            InMobiInterstitial ad = new InMobiInterstitial(activity, Long.parseLong(getInterstitialId(activity)), new InMobiListener(activity, advert));
            ad.setExtras(mExtras);
            ad.load();
            // The ad is stored right after load() starts, so it can be found before loading
            // completes. If loading fails, the listener removes it again.
            storeAd(ad, adRequest);
        } catch (Exception e) {
            TLog.error(e);
            TMAdError error = new TMAdError(16100, "Invalid ad ID. Must a number");
            getAdEventHandler().OnDidFailToLoad(activity, advert, adRequest, error);
        }
    }

    @Override
    public void loadVideo(final Activity activity, final TDAdRequest adRequest) {

        TapdaqAd advert = new TapdaqAd(getStatsManager(), adRequest, this.getName(), this.getTimeout(adRequest.getType()), isPublisherKeys(), getVersionID(activity)).withTimeout(activity, adRequest);

        try {
            // Same flow as loadInterstitial, but with the separate video placement ID.
            InMobiInterstitial ad = new InMobiInterstitial(activity, Long.parseLong(getVideoId(activity)), new InMobiListener(activity, advert));
            ad.setExtras(mExtras);
            ad.load();
            storeAd(ad, adRequest);
        } catch (Exception e) {
            TLog.error(e);
            TMAdError error = new TMAdError(16100, "Invalid ad ID. Must a number");
            getAdEventHandler().OnDidFailToLoad(activity, advert, adRequest, error);
        }
    }

    @Override
    public void loadRewardedVideo(final Activity activity, final TDAdRequest adRequest) {

        TapdaqAd advert = new TapdaqAd(getStatsManager(), adRequest, this.getName(), this.getTimeout(adRequest.getType()), isPublisherKeys(), getVersionID(activity)).withTimeout(activity, adRequest);

        try {
            // Uses the rewarded placement ID; the reward details arrive later in
            // onAdRewardActionCompleted.
            InMobiInterstitial ad = new InMobiInterstitial(activity, Long.parseLong(getRewardedVideoId(activity)), new InMobiListener(activity, advert));
            ad.setExtras(mExtras);
            ad.load();
            storeAd(ad, adRequest);
        } catch (Exception e) {
            TMAdError error = new TMAdError(16100, "Invalid ad ID. Must a number");
            getAdEventHandler().OnDidFailToLoad(activity, advert, adRequest, error);
        }
    }

    @Override
    public void showInterstitial(final Activity activity, final TDAdRequest adRequest) {

        // A new listener replaces the one set at load time. It starts with mHasRewardedUser false
        // and holds this show's activity, because the load listener has already dropped its own.
        TapdaqAd advert = new TapdaqAd(getStatsManager(), adRequest, this.getName(), this.getTimeout(adRequest.getType()), isPublisherKeys(), getVersionID(activity));

        InMobiInterstitial ad = getAd(InMobiInterstitial.class, adRequest);
        // If the ad is missing or not ready, nothing is shown and no event is reported.
        if (ad != null && ad.isReady()) {
            ad.setInterstitialAdListener(new InMobiListener(activity, advert));
            ad.show();
        }
    }

    @Override
    public void showVideo(final Activity activity, final TDAdRequest adRequest) {

        TapdaqAd advert = new TapdaqAd(getStatsManager(), adRequest, this.getName(), this.getTimeout(adRequest.getType()), isPublisherKeys(), getVersionID(activity));

        InMobiInterstitial ad = getAd(InMobiInterstitial.class, adRequest);
        if (ad != null && ad.isReady()) {
            ad.setInterstitialAdListener(new InMobiListener(activity, advert));
            ad.show();
        }
    }

    @Override
    public void showRewardedVideo(final Activity activity, final TDAdRequest adRequest, final String hashed_user_id) {
        super.showRewardedVideo(activity, adRequest, hashed_user_id);

        TapdaqAd advert = new TapdaqAd(getStatsManager(), adRequest, this.getName(), this.getTimeout(adRequest.getType()), isPublisherKeys(), getVersionID(activity));

        InMobiInterstitial ad = getAd(InMobiInterstitial.class, adRequest);
        if (ad != null && ad.isReady()) {
            ad.setInterstitialAdListener(new InMobiListener(activity, advert));
            ad.show();
        }
    }

    /**
     * One instance per banner load. It forwards load, display, dismiss and click callbacks for a
     * single advert.
     */
    private class InMobiBannerListener implements InMobiBanner.BannerAdListener {

        private Activity mActivity;
        private TapdaqAd mAdvert;

        InMobiBannerListener(Activity activity, TapdaqAd advert) {
            mActivity = activity;
            mAdvert = advert;
        }

        @Override
        public void onAdLoadSucceeded(InMobiBanner inMobiBanner) {
            getAdEventHandler().OnDidLoad(mAdvert);
        }

        @Override
        public void onAdLoadFailed(InMobiBanner inMobiBanner, InMobiAdRequestStatus inMobiAdRequestStatus) {
            TMAdError error = new TMAdError(16000, inMobiAdRequestStatus.getMessage());
            getAdEventHandler().OnDidFailToLoad(mActivity, mAdvert, mAdvert.getAdRequest(), error);
            // The activity is dropped after a failure, so a later dismiss callback on this
            // listener would pass null.
            mActivity = null;
        }

        @Override
        public void onAdDisplayed(InMobiBanner inMobiBanner) {
            getAdEventHandler().OnDidDisplay(mAdvert);
        }

        @Override
        public void onAdDismissed(InMobiBanner inMobiBanner) {
            getAdEventHandler().OnDidClose(mActivity, mAdvert);
        }

        @Override
        public void onAdInteraction(InMobiBanner inMobiBanner, Map<Object, Object> map) {
            getAdEventHandler().OnDidClick(mAdvert);
        }

        @Override
        public void onUserLeftApplication(InMobiBanner inMobiBanner) {
            // Do nothing
        }

        @Override
        public void onAdRewardActionCompleted(InMobiBanner inMobiBanner, Map<Object, Object> map) {
            // Do nothing
        }
    }

    /**
     * Used twice per full-screen ad: the load listener reports load success or failure, then the
     * show listener reports display, click, reward and close.
     */
    private class InMobiListener implements InMobiInterstitial.InterstitialAdListener2 {

        private Activity mActivity;
        /**
         * Set once the SDK reports a completed reward action. onAdDismissed reads it to decide
         * whether to send an unverified reward.
         */
        private boolean mHasRewardedUser = false;
        private TapdaqAd mAdvert;

        InMobiListener(Activity activity, TapdaqAd advert) {
            mActivity = activity;
            mAdvert = advert;
        }

        @Override
        public void onAdLoadFailed(InMobiInterstitial inMobiInterstitial, InMobiAdRequestStatus inMobiAdRequestStatus) {
            TLog.debug("onAdLoadFailed");
            // The stored ad is removed before the failure is reported, so getAd for this request
            // finds nothing afterwards.
            removeAd(mAdvert.getAdRequest());
            TMAdError error = new TMAdError(16000, inMobiAdRequestStatus.getMessage());
            getAdEventHandler().OnDidFailToLoad(mActivity, mAdvert, mAdvert.getAdRequest(), error);
            mActivity = null;
        }

        @Override
        public void onAdReceived(InMobiInterstitial inMobiInterstitial) {
            TLog.debug("onAdReceived");
        }

        @Override
        public void onAdLoadSucceeded(InMobiInterstitial inMobiInterstitial) {
            TLog.debug("onAdLoadSucceeded");
            getAdEventHandler().OnDidLoad(mAdvert);
            // The load listener releases its activity after success; showing uses a separate
            // listener with its own activity.
            mActivity = null;
        }

        @Override
        public void onAdRewardActionCompleted(InMobiInterstitial inMobiInterstitial, Map<Object, Object> map) {
            TLog.debug("onAdRewardActionCompleted");
            mHasRewardedUser = true;

            // Defaults are a null currency and an amount of -1 when the map lacks the entries or
            // Value is not numeric. Example: {"Reward":"coins","Value":"2.7"} gives currency
            // "coins" and amount 2 after the int cast truncates.
            String currency = null;
            double amountDouble = -1;
            try {
                currency = (String) map.get("Reward");
                String amount = (String) map.get("Value");
                amountDouble = Double.parseDouble(amount);
            } catch (Exception e) {
                TLog.error(e);
            }

            TMReward reward = getReward(mAdvert.getPlacementTag(), currency, (int) amountDouble);
            // Always reported as verified, using this show listener's activity.
            getAdEventHandler().OnRewardVerified(mActivity, mAdvert, reward, true);
        }

        @Override
        public void onAdDisplayFailed(InMobiInterstitial inMobiInterstitial) {
            // Display failures are only logged; no event reaches the handler and the stored ad is
            // kept.
            TLog.debug("onAdDisplayFailed");
        }

        @Override
        public void onAdWillDisplay(InMobiInterstitial inMobiInterstitial) {
            TLog.debug("onAdWillDisplay");
        }

        @Override
        public void onAdDisplayed(InMobiInterstitial inMobiInterstitial) {
            TLog.debug("onAdDisplayed");
            getAdEventHandler().OnDidDisplay(mAdvert);
        }

        @Override
        public void onAdDismissed(InMobiInterstitial inMobiInterstitial) {
            TLog.debug("onAdDismissed");
            // Removing the ad on close means isAdReady and the show methods no longer find it for
            // this request.
            removeAd(mAdvert.getAdRequest());
            // The activity is copied first so both the reward and close callbacks get it before
            // mActivity is cleared.
            Activity activity = mActivity;
            // Type 3 is a rewarded video; report an unverified reward if none was granted
            if (!mHasRewardedUser && mAdvert.getType() == 3) {
                TMReward reward = getReward(mAdvert.getPlacementTag());
                getAdEventHandler().OnRewardVerified(activity, mAdvert, reward, false);
            }
            getAdEventHandler().OnDidClose(activity, mAdvert);
            mActivity = null;
        }

        @Override
        public void onAdInteraction(InMobiInterstitial inMobiInterstitial, Map<Object, Object> map) {
            TLog.debug("onAdInteraction");
            getAdEventHandler().OnDidClick(mAdvert);
        }

        @Override
        public void onUserLeftApplication(InMobiInterstitial inMobiInterstitial) {
            TLog.debug("onUserLeftApplication");
        }

    }

    /**
     * Ignores the incoming width and height and keeps only the name. Only two names map to fixed
     * sizes; every other name returns null.
     */
    private TMAdSize getBannerSize(TMAdSize size) {
        if (size.name.equalsIgnoreCase(TMBannerAdSizes.STANDARD.name)) {
            return new TMAdSize(320, 50, size.name);
        } else if (size.name.equalsIgnoreCase(TMBannerAdSizes.MEDIUM_RECT.name)) {
            return new TMAdSize(300, 250, size.name);
        } else {
            return null;
        }
    }
}
