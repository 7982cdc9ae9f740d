/*
 * Adapter that connects the Tapdaq mediation layer to the InMobi SDK. It starts the SDK, passes on
 * GDPR and consent state, loads and shows banner, interstitial, video and rewarded video ads, and
 * turns InMobi listener callbacks into calls on the Tapdaq ad event handler. All three full-screen
 * formats use InMobiInterstitial. A load creates the ad and stores it under its request. A later
 * show looks it up, installs a fresh listener and displays it. The stored ad is removed when its
 * load fails or when it is dismissed.
 */
package com.tapdaq.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;

import com.inmobi.ads.InMobiAdRequestStatus;
import com.inmobi.ads.InMobiBanner;
import com.inmobi.ads.InMobiInterstitial;
import com.inmobi.ads.listeners.BannerAdEventListener;
import com.inmobi.ads.listeners.InterstitialAdEventListener;
import com.inmobi.rendering.InMobiAdActivity;
import com.inmobi.sdk.InMobiSdk;
import com.tapdaq.sdk.STATUS;
import com.tapdaq.sdk.Tapdaq;
import com.tapdaq.sdk.adnetworks.TDAdRequest;
import com.tapdaq.sdk.adnetworks.TapdaqAd;
import com.tapdaq.sdk.common.TDAdapterStatus;
import com.tapdaq.sdk.common.TMAdError;
import com.tapdaq.sdk.common.TMAdapter;
import com.tapdaq.sdk.common.TMBannerAdSizes;
import com.tapdaq.sdk.helpers.TDActivityUtil;
import com.tapdaq.sdk.helpers.TDDeviceInfo;
import com.tapdaq.sdk.helpers.TLog;
import com.tapdaq.sdk.model.TMAdSize;
import com.tapdaq.sdk.model.config.TDNetwork;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TMInMobiAdapter extends TMAdapter {

    /**
     * The same map instance is handed to every banner and interstitial through setExtras, so
     * anything added here goes out with every later request.
     */
    private Map<String, String> mExtras = new HashMap<>();

    /**
     * Fills the shared extras once: the "tp" tag and the running Tapdaq SDK version under
     * "tp-ver".
     */
    public TMInMobiAdapter() {
        mExtras.put("tp", "c_tapdaq");
        mExtras.put("tp-ver", Tapdaq.getSDKVersion());
    }

    /**
     * Maps the flag to the InMobi log level, DEBUG or NONE, and returns this so calls can be
     * chained. initialise passes in TLog's debug state.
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
        return "7.0.1";
    }

    @Override
    public String getSdkVersion() {
        return InMobiSdk.getVersion();
    }

    @Override
    public int getID() {
        return 6;
    }

    @Override
    public void initialise(final Activity activity, final TDNetwork config) {
        super.initialise(activity, config);

        // The SDK is only set up while the base class reports a waiting state, so a repeat call
        // after READY does nothing here. The work is posted to the UI thread and runs after this
        // method returns.
        if (isWaitingState()) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    setDebuggingEnabled(TLog.isDebugEnabled());
                    // Consent is pushed before InMobiSdk.init so the SDK already holds the GDPR
                    // data when it starts. READY is set only after init has been called.
                    setConsent(activity, Tapdaq.getInstance().isConsentGiven(activity));
                    InMobiSdk.init(activity, getAppKey());
                    setState(activity, TDAdapterStatus.READY);
                }
            });
        }
    }

    /**
     * Converts the tri-state status to the string InMobi receives: TRUE gives "1", FALSE gives
     * "0", and any other value, such as UNKNOWN, gives "UNKNOWN".
     */
    private String getGDPRFlag(STATUS status) {
        switch (status) {
            case TRUE:
                return "1";
            case FALSE:
                return "0";
            default:
                return "UNKNOWN";
        }
    }

    @Override
    public void setUserSubjectToGDPR(Context context, STATUS isSubjectToGDPR) {
        super.setUserSubjectToGDPR(context, isSubjectToGDPR);

        // Sends only the "gdpr" key. The consent key is left to setConsent.
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("gdpr", getGDPRFlag(isSubjectToGDPR));
            InMobiSdk.updateGDPRConsent(jsonObject);
        } catch (JSONException e) {
            TLog.error(e);
        }
    }

    @Override
    public void setConsent(Context context, boolean consent) {
        super.setConsent(context, consent);

        try {
            JSONObject jsonObject = new JSONObject();

            // The consent key is left out while the stored consent status is UNKNOWN, so an
            // unanswered prompt is not sent as a false consent value.
            if (Tapdaq.getInstance().config().getConsenStatus() != STATUS.UNKNOWN) {
                jsonObject.put("gdpr_consent_available", consent);
            }

            // The subject flag comes from the Tapdaq instance, not from a parameter, so each
            // consent update also resends the current GDPR subject status.
            jsonObject.put("gdpr", getGDPRFlag(Tapdaq.getInstance().isUserSubjectToGDPR(context)));
            InMobiSdk.updateGDPRConsent(jsonObject);

        } catch (JSONException e) {
            TLog.error(e);
        }
    }

    @Override
    public boolean hasCredentials(Context context) {
        // Credentials depend only on the app key being non-null. No other network setting is
        // checked.
        return getAppKey() != null;
    }

    @Override
    public boolean hasRequiredActivities(Context context) {
        // Ads can only be shown when InMobiAdActivity is available to the app, as reported by
        // TDActivityUtil.
        return TDActivityUtil.IsActivityAvailable(context, InMobiAdActivity.class);
    }

    @Override
    public boolean isBannerAvailable(Context context, TMAdSize size) {
        // A banner needs both an initialised adapter and a size that getBannerSize maps. STANDARD
        // or MEDIUM_RECT pass, and any other size name fails.
        return isInitialised(context) && getBannerSize(size) != null;
    }

    @Override
    public boolean canDisplayInterstitial(Context context) {
        return isInitialised(context);
    }

    @Override
    public boolean canDisplayVideo(Context context) {
        return isInitialised(context);
    }

    @Override
    public boolean canDisplayRewardedVideo(Context context) {
        return isInitialised(context);
    }

    @Override
    public boolean isAdReady(Activity activity, TDAdRequest request) {
        // Looks up the interstitial that a load stored under this request. The result is null when
        // nothing was stored or it was removed after a failed load or a dismissal.
        InMobiInterstitial ad = getAd(InMobiInterstitial.class, request);
        return ad != null && ad.isReady();
    }

    @Override
    public ViewGroup loadAd(Activity activity, TMAdSize adSize, TDAdRequest request) {
        TMAdSize inmobiAdSize = getBannerSize(adSize);

        // withTimeout ties a timeout to this load. The show paths build their TapdaqAd without
        // one.
        TapdaqAd advert = new TapdaqAd(getStatsManager(), request, getName()).withTimeout(activity, request);
        InMobiBanner bannerView;

        try {
            // The banner is built before the size check, so an unparsable ad unit ID is reported
            // first. Any exception from parsing or construction is reported as error 16100.
            bannerView = new InMobiBanner(activity, Long.parseLong(request.getAdUnitId()));
        } catch (Exception ex) {
            TLog.error(ex);
            TMAdError error = new TMAdError(16100, "Invalid ad ID. Must a number");
            getAdEventHandler().OnDidFailToLoad(activity, advert, request, error);
            return  null;
        }

        if (inmobiAdSize == null) {
            TMAdError error = new TMAdError(1010, "Banner size unavailable");
            getAdEventHandler().OnDidFailToLoad(activity, advert, request, error);
            return  null;
        }

        // A zero dimension makes the view fill its parent instead of using a fixed pixel size.
        if (inmobiAdSize.height == 0 || inmobiAdSize.width == 0) {
            bannerView.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        } else {
            // Converts the dp size to pixels with the device resolution factor. For example,
            // 320x50 at a factor of 2.0 becomes 640x100, and any fraction is dropped by the int
            // cast.
            bannerView.setLayoutParams(new ViewGroup.LayoutParams(
                    (int)(inmobiAdSize.width * TDDeviceInfo.getResolutionFloat(activity)),
                    (int)(inmobiAdSize.height * TDDeviceInfo.getResolutionFloat(activity))));
        }

        // The listener is attached before load so the load result reaches Tapdaq. Auto-refresh is
        // off, so each banner view reports a single load.
        bannerView.setListener(new InMobiBannerListener(activity, advert));
        bannerView.setAnimationType(InMobiBanner.AnimationType.ANIMATION_OFF);
        bannerView.setEnableAutoRefresh(false);
        bannerView.setExtras(mExtras);
        bannerView.load();

        // The view is returned while the load is still pending. Success or failure arrives later
        // through InMobiBannerListener.
        return bannerView;
    }

    @Override
    public void loadInterstitial(Activity activity, TDAdRequest request) {
        TapdaqAd advert = new TapdaqAd(getStatsManager(), request, getName()).withTimeout(activity, request);

        try {
            // The listener is bound to this load's advert. If parsing or construction throws,
            // nothing is stored, so isAdReady stays false for this request.
            InMobiInterstitial interstitialAd = new InMobiInterstitial(activity, Long.parseLong(request.getAdUnitId()), new InMobiListener(activity, advert));
            interstitialAd.setExtras(mExtras);
            interstitialAd.load();

            // The ad is stored under the request so that isAdReady and showInterstitial can find
            // it. It stays stored until a load failure or a dismissal removes it.
            storeAd(interstitialAd, request);
        } catch (Exception ex) {
            TLog.error(ex);
            TMAdError error = new TMAdError(16100, "Invalid ad ID. Must a number");
            getAdEventHandler().OnDidFailToLoad(activity, advert, request, error);
        }
    }

    @Override
    public void loadVideo(Activity activity, TDAdRequest request) {
        TapdaqAd advert = new TapdaqAd(getStatsManager(), request, getName()).withTimeout(activity, request);

        try {
            // Video uses the same InMobiInterstitial flow as loadInterstitial. Only the request
            // differs.
            InMobiInterstitial interstitialAd = new InMobiInterstitial(activity, Long.parseLong(request.getAdUnitId()), new InMobiListener(activity, advert));
            interstitialAd.setExtras(mExtras);
            interstitialAd.load();

            storeAd(interstitialAd, request);
        } catch (Exception ex) {
            TLog.error(ex);
            TMAdError error = new TMAdError(16100, "Invalid ad ID. Must a number");
            getAdEventHandler().OnDidFailToLoad(activity, advert, request, error);
        }
    }

    public void loadRewardedVideo(Activity activity, TDAdRequest request) {
        final TapdaqAd advert = new TapdaqAd(getStatsManager(), request, getName()).withTimeout(activity, request);

        try {
            // Rewarded video also loads an InMobiInterstitial. Whether a reward was earned is
            // decided later by InMobiListener from onRewardsUnlocked and onAdDismissed.
            InMobiInterstitial interstitialAd = new InMobiInterstitial(activity, Long.parseLong(request.getAdUnitId()), new InMobiListener(activity, advert));
            interstitialAd.setExtras(mExtras);
            interstitialAd.load();

            storeAd(interstitialAd, request);
        } catch (Exception ex) {
            TMAdError error = new TMAdError(16100, "Invalid ad ID. Must a number");
            getAdEventHandler().OnDidFailToLoad(activity, advert, request, error);
        }
    }

    @Override
    public void showInterstitial(Activity activity, TDAdRequest request) {
        // This advert carries no timeout. It is used only for the display, click, close and reward
        // events of this show.
        TapdaqAd advert = new TapdaqAd(getStatsManager(), request, getName());

        InMobiInterstitial ad = getAd(InMobiInterstitial.class, request);
        // An ad that is stored but not ready is treated the same as no ad. It reports error 1020
        // and stays stored.
        if (ad != null && ad.isReady()){
            // Replaces the load-time listener, whose activity was cleared on load success, with
            // one that holds this show's activity and advert.
            ad.setListener(new InMobiListener(activity, advert));
            ad.show();
        } else {
            getAdEventHandler().OnDidFailToDisplay(advert, new TMAdError(1020, "No Ad loaded"));
        }
    }

    @Override
    public void showVideo(Activity activity, TDAdRequest request) {
        TapdaqAd advert = new TapdaqAd(getStatsManager(), request, getName());

        InMobiInterstitial ad = getAd(InMobiInterstitial.class, request);
        if (ad != null && ad.isReady()){
            ad.setListener(new InMobiListener(activity, advert));
            ad.show();
        } else {
            getAdEventHandler().OnDidFailToDisplay(advert, new TMAdError(1020, "No Ad loaded"));
        }
    }

    @Override
    public void showRewardedVideo(Activity activity, TDAdRequest request) {
        // The base class handling runs before the stored ad is looked up.
        super.showRewardedVideo(activity, request);

        TapdaqAd advert = new TapdaqAd(getStatsManager(), request, getName());

        InMobiInterstitial ad = getAd(InMobiInterstitial.class, request);
        if (ad != null && ad.isReady()){
            ad.setListener(new InMobiListener(activity, advert));
            ad.show();
        } else {
            getAdEventHandler().OnDidFailToDisplay(advert, new TMAdError(1020, "No Ad loaded"));
        }
    }

    /**
     * Forwards banner events to the event handler, keeping the activity and advert of the load
     * that created it.
     */
    private class InMobiBannerListener extends BannerAdEventListener {
        private Activity mActivity;
        private TapdaqAd mAdvert;

        InMobiBannerListener(Activity activity, TapdaqAd advert) {
            this.mActivity = activity;
            this.mAdvert = advert;
        }

        @Override
        public void onAdLoadSucceeded(InMobiBanner bannerAd) {
            getAdEventHandler().OnDidLoad(mAdvert);
        }

        @Override
        public void onAdLoadFailed(InMobiBanner bannerAd, InMobiAdRequestStatus status) {
            TMAdError error = new TMAdError(16000, status.getMessage());
            getAdEventHandler().OnDidFailToLoad(mActivity, mAdvert, mAdvert.getAdRequest(), error);
            // The activity is released after a failed load. Any callback that comes later passes
            // null as the activity.
            mActivity = null;
        }

        @Override
        public void onAdDisplayed(InMobiBanner bannerAd) {
            getAdEventHandler().OnDidDisplay(mActivity, mAdvert);
        }

        @Override
        public void onAdDismissed(InMobiBanner bannerAd) {
            getAdEventHandler().OnDidClose(mActivity, mAdvert);
        }

        @Override
        public void onAdClicked(InMobiBanner bannerAd, Map<Object, Object> map) {
            super.onAdClicked(bannerAd, map);

            getAdEventHandler().OnDidClick(mAdvert);
        }
    }

    /**
     * One instance serves the load, and a new one replaces it at show time. mHasRewardedUser is
     * per instance, so each show starts without a reward.
     */
    private class InMobiListener extends InterstitialAdEventListener {
        private Activity mActivity;
        private boolean mHasRewardedUser = false;
        private TapdaqAd mAdvert;

        InMobiListener(Activity activity, TapdaqAd advert) {
            this.mActivity = activity;
            this.mAdvert = advert;
        }

        @Override
        public void onAdLoadSucceeded(InMobiInterstitial ad) {
            super.onAdLoadSucceeded(ad);
            TLog.debug(String.format("onAdLoadSucceeded - %s", getName()));
            getAdEventHandler().OnDidLoad(mAdvert);
            // The activity is dropped once the load succeeds. Display events use the listener
            // installed by the show methods, which carries its own activity.
            mActivity = null;
        }

        @Override
        public void onAdLoadFailed(InMobiInterstitial ad, InMobiAdRequestStatus status) {
            super.onAdLoadFailed(ad, status); TLog.debug(String.format("onAdLoadFailed - %s", getName()));
            // The ad is removed before reporting, so a failed ad can never be found by isAdReady
            // or shown. Error 16000 carries InMobi's status message.
            removeAd(mAdvert.getAdRequest());
            TMAdError error = new TMAdError(16000, status.getMessage());
            getAdEventHandler().OnDidFailToLoad(mActivity, mAdvert, mAdvert.getAdRequest(), error);
            mActivity = null;
        }

        @Override
        public void onAdReceived(InMobiInterstitial inMobiInterstitial) {
            super.onAdReceived(inMobiInterstitial);
            TLog.debug(String.format("onAdReceived - %s", getName()));
        }

        @Override
        public void onAdClicked(InMobiInterstitial ad, Map<Object, Object> map) {
            super.onAdClicked(ad, map);
            TLog.debug(String.format("onAdClicked - %s", getName()));
            getAdEventHandler().OnDidClick(mAdvert);
        }

        @Override
        public void onAdWillDisplay(InMobiInterstitial ad) {
            super.onAdWillDisplay(ad);
            TLog.debug(String.format("onAdWillDisplay - %s", getName()));
        }

        @Override
        public void onAdDisplayed(InMobiInterstitial ad) {
            super.onAdDisplayed(ad); TLog.debug(String.format("onAdDisplayed - %s", getName()));
            getAdEventHandler().OnDidDisplay(mActivity, mAdvert);
        }

        @Override
        public void onAdDisplayFailed(InMobiInterstitial inMobiInterstitial) {
            super.onAdDisplayFailed(inMobiInterstitial); TLog.debug(String.format("onAdDisplayFailed - %s", getName()));
            // A display failure is reported as 16200. The stored ad is not removed here.
            getAdEventHandler().OnDidFailToDisplay(mAdvert, new TMAdError(16200, "Error display InMobi ad"));
        }

        @Override
        public void onAdDismissed(InMobiInterstitial ad) {
            super.onAdDismissed(ad);
            TLog.debug(String.format("onAdDismissed - %s", getName()));
            // The dismissed ad is removed, so another show on this request needs a fresh load.
            removeAd(mAdvert.getAdRequest());

            // The activity is copied to a local variable because the field is cleared at the end,
            // after both reports have used it.
            Activity activity = mActivity;

            // Type 3 is a rewarded video; report an unverified reward if none was unlocked
            if (!mHasRewardedUser && mAdvert.getType() == 3) {
                getAdEventHandler().OnRewardVerified(activity, mAdvert, false);
            }

            getAdEventHandler().OnDidClose(activity, mAdvert);

            mActivity = null;
        }

        @Override
        public void onUserLeftApplication(InMobiInterstitial ad) {
            super.onUserLeftApplication(ad);
            TLog.debug(String.format("onUserLeftApplication - %s", getName()));
        }

        @Override
        public void onRewardsUnlocked(InMobiInterstitial ad, Map<Object, Object> rewards) {
            super.onRewardsUnlocked(ad, rewards);
            TLog.debug(String.format("onRewardsUnlocked - %s", getName()));
            // The flag is set before reporting, so the later dismissal does not add an unverified
            // reward. An unlock followed by a dismiss gives a single true report, and a dismiss
            // without an unlock gives a single false one.
            mHasRewardedUser = true;
            getAdEventHandler().OnRewardVerified(mActivity, mAdvert, true);
        }

        @Override
        public void onRequestPayloadCreated(byte[] payload) {
            super.onRequestPayloadCreated(payload);
            TLog.debug(String.format("onRequestPayloadCreated - %s", getName()));
        }

        @Override
        public void onRequestPayloadCreationFailed(InMobiAdRequestStatus status) {
            super.onRequestPayloadCreationFailed(status);
            TLog.debug(String.format("onRequestPayloadCreationFailed - %s", getName()));
        }
    }

    /**
     * Matches the size name case-insensitively and keeps the caller's name on the result. For
     * example, "standard" gives 320x50 and MEDIUM_RECT gives 300x250. Any other name gives null,
     * which makes isBannerAvailable false and loadAd fail with error 1010.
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
