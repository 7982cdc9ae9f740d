/*
 * Connects the InMobi SDK to the Tapdaq mediation framework by reporting what it can show,
 * forwarding GDPR and consent flags, loading banners and full-screen ads, and turning InMobi
 * callbacks into calls on the shared ad event handler. initialise must run first: it pushes
 * consent, starts InMobi on the UI thread and only then sets the INITIATED state. Interstitial,
 * video and rewarded loads each build an InMobiInterstitial and store it under its TDAdRequest,
 * and the show methods look it up by that same request. The listeners remove the stored ad on load
 * failure or dismissal, while banners are never stored and loadAd hands the view back to the
 * caller.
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
     * Filled once in the constructor and shared by every ad this adapter loads; each load call
     * passes it with setExtras, so all requests carry the same "tp" and "tp-ver" values.
     */
    private Map<String, String> mExtras = new HashMap<>();

    public TMInMobiAdapter() {
        mExtras.put("tp", "c_tapdaq");
        mExtras.put("tp-ver", Tapdaq.getSDKVersion());
    }

    @Override
    public TMInMobiAdapter setDebuggingEnabled(boolean enable) {

        // Called from initialise with the framework's own debug flag, so InMobi logging follows
        // Tapdaq logging unless a caller overrides it later.
        if (enable) {
            InMobiSdk.setLogLevel(InMobiSdk.LogLevel.DEBUG);
        } else {
            InMobiSdk.setLogLevel(InMobiSdk.LogLevel.NONE);
        }

        return this;
    }

    @Override
    public String getAdapterVersion() {
        // A fixed string for the adapter layer, separate from getSdkVersion, which asks the linked
        // InMobi SDK at runtime.
        return "6.4.0";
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

        // The base initialise runs even when the activity or app key is missing, but the early
        // returns below skip setState, so in those cases this method never marks the adapter
        // INITIATED.
        super.initialise(activity);

        if (activity == null) {
            return;
        }

        if (getAppKey(activity) == null) {
            return;
        }

        // Everything in the runnable runs on the UI thread in order: logging, then consent, then
        // InMobiSdk.init, and only after init returns is the state set to INITIATED.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                setDebuggingEnabled(TLog.isDebugEnabled());

                setConsent(activity, Tapdaq.getInstance().isConsentGiven(activity));
                InMobiSdk.init(activity, getAppKey(activity));

                setState(activity, ADAPTER_STATUS.INITIATED);
            }
        });
    }

    private String getGDPRFlag(STATUS isSubjectToGDPR) {
        // Maps the tri-state flag to InMobi's strings: TRUE gives "1", FALSE gives "0", and
        // UNKNOWN or any other constant gives "UNKNOWN".
        switch (isSubjectToGDPR) {
            case TRUE:
                return "1";
            case FALSE:
                return "0";
            case UNKNOWN:
            default:
                return "UNKNOWN";
        }
    }

    @Override
    public void setUserSubjectToGDPR(Context context, STATUS isSubjectToGDPR) {
        // Sends only the "gdpr" key and leaves out "gdpr_consent_available", so this call updates
        // subject status without touching consent. A JSONException is logged and InMobi is not
        // updated.
        super.setUserSubjectToGDPR(context, isSubjectToGDPR);
        try {
            JSONObject consentObject = new JSONObject();
            consentObject.put("gdpr", getGDPRFlag(isSubjectToGDPR));
            InMobiSdk.updateGDPRConsent(consentObject);

        } catch (JSONException e) {
            TLog.error(e);
        }
    }

    @Override
    public void setConsent(Context context, boolean consent) {
        super.setConsent(context, consent);
        try {
            JSONObject consentObject = new JSONObject();
            // Only pass the consent flag once the consent status is known
            if (Tapdaq.getInstance().config(context).getConsenStatus() != STATUS.UNKNOWN) {
                // For example, while the stored consent status is still UNKNOWN, the object holds
                // only the "gdpr" key even though a consent boolean was passed in.
                consentObject.put("gdpr_consent_available", consent);
            }
            // The GDPR flag comes from Tapdaq's stored state rather than from a parameter, so this
            // reflects whatever setUserSubjectToGDPR last recorded through the base class.
            consentObject.put("gdpr", getGDPRFlag(Tapdaq.getInstance().isUserSubjectToGDPR(context)));
            InMobiSdk.updateGDPRConsent(consentObject);

        } catch (JSONException e) {
            TLog.error(e);
        }
    }

    @Override
    public boolean hasCredentials(Context context) {
        if (getAppKey(context) == null) {
            return false;
        }
        return true;
    }

    @Override
    public boolean hasRequiredActivities(Context context) {

        // InMobi shows full-screen ads in its own activity, so the adapter reports itself usable
        // only if that activity class is available to the app.
        return IsActivityAvailable(context, InMobiAdActivity.class);
    }

    @Override
    public boolean isBannerAvailable(Context context, TMAdSize size) {
        // Only the STANDARD and MEDIUM_RECT names map to a size, so any other banner size reports
        // unavailable even after initialisation.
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
    public boolean isAdReady(final Activity activity, TDAdRequest adRequest) {
        // Interstitial, video and rewarded ads are all stored as InMobiInterstitial, so this one
        // check serves every full-screen type; it returns false when nothing is stored for the
        // request.
        InMobiInterstitial ad = getAd(InMobiInterstitial.class, adRequest);
        return ad != null && ad.isReady();
    }

    @Override
    public ViewGroup loadAd(final Activity activity, final TMAdSize size, final TDAdRequest adRequest) {

        TMAdSize bannerSize = getBannerSize(size);

        // The advert is built before the placement id is parsed so that an id failure can still be
        // reported against it.
        final TapdaqAd advert = new TapdaqAd(getStatsManager(), adRequest, getName(), getTimeout(adRequest.getType()), isPublisherKeys(), getVersionID(activity))
                .withTimeout(activity, adRequest);

        InMobiBanner view;

        try {
            // The banner id must parse as a long. A non-numeric or missing id throws, and the
            // request fails with error 16100 and returns null.
            view = new InMobiBanner(activity, Long.parseLong(getBannerId(activity)));
        } catch (Exception e) {
            TLog.error(e);
            TMAdError error = new TMAdError(16100, "Invalid ad ID. Must a number");
            getAdEventHandler().OnDidFailToLoad(activity, advert, adRequest, error);
            return null;
        }

        if (bannerSize != null) {

            // A zero width or height falls back to filling the parent; otherwise the fixed size,
            // such as 320x50 for STANDARD, is passed to InMobi.
            if (bannerSize.height == 0 || bannerSize.width == 0) {
                view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            } else {
                view.setBannerSize(bannerSize.width, bannerSize.height);
            }

            // Auto refresh is off, so each returned view loads a single ad, and its results reach
            // the event handler only through this listener.
            view.setListener(new InMobiBannerListener(activity, advert));
            view.setAnimationType(InMobiBanner.AnimationType.ANIMATION_OFF);
            view.setEnableAutoRefresh(false);

            view.setExtras(mExtras);
            view.load();

        } else {
            // For example, a size named anything other than STANDARD or MEDIUM_RECT ends here with
            // error 1010 and a null view.
            TMAdError error = new TMAdError(1010, "Banner size unavailable");
            getAdEventHandler().OnDidFailToLoad(activity, advert, adRequest, error);
            return null;
        }
        return view;
    }

    @Override
    public void loadInterstitial(final Activity activity, final TDAdRequest adRequest) {

        final TapdaqAd advert = new TapdaqAd(getStatsManager(), adRequest, getName(), getTimeout(adRequest.getType()), isPublisherKeys(), getVersionID(activity))
                .withTimeout(activity, adRequest);

        try {
            // storeAd runs only after the constructor and load call succeed, so a bad id leaves
            // nothing stored and isAdReady stays false for this request.
            InMobiInterstitial ad = new InMobiInterstitial(activity, Long.parseLong(getInterstitialId(activity)), new InMobiListener(activity, advert));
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
    public void loadVideo(final Activity activity, final TDAdRequest adRequest) {

        final TapdaqAd advert = new TapdaqAd(getStatsManager(), adRequest, getName(), getTimeout(adRequest.getType()), isPublisherKeys(), getVersionID(activity))
                .withTimeout(activity, adRequest);

        try {
            // Same flow as loadInterstitial but with the video placement id; the stored ad is
            // later found by showVideo through the same request.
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

        final TapdaqAd advert = new TapdaqAd(getStatsManager(), adRequest, getName(), getTimeout(adRequest.getType()), isPublisherKeys(), getVersionID(activity))
                .withTimeout(activity, adRequest);

        try {
            // Same flow again with the rewarded placement id; the listener created here is
            // replaced at show time, so reward callbacks arrive on the listener set in
            // showRewardedVideo.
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

        // Unlike the load paths, this advert has no timeout attached, since it only tracks
        // display-side events.
        final TapdaqAd advert = new TapdaqAd(getStatsManager(), adRequest, getName(), getTimeout(adRequest.getType()), isPublisherKeys(), getVersionID(activity));

        final InMobiInterstitial ad = getAd(InMobiInterstitial.class, adRequest);
        // If the ad is missing or not ready the call does nothing and no event is raised.
        // Otherwise a fresh listener replaces the load listener so show events carry this activity
        // and advert.
        if (ad != null && ad.isReady()) {
            ad.setListener(new InMobiListener(activity, advert));
            ad.show();
        }
    }

    @Override
    public void showVideo(final Activity activity, final TDAdRequest adRequest) {

        final TapdaqAd advert = new TapdaqAd(getStatsManager(), adRequest, getName(), getTimeout(adRequest.getType()), isPublisherKeys(), getVersionID(activity));

        final InMobiInterstitial ad = getAd(InMobiInterstitial.class, adRequest);
        if (ad != null && ad.isReady()) {
            ad.setListener(new InMobiListener(activity, advert));
            ad.show();
        }
    }

    @Override
    public void showRewardedVideo(final Activity activity, final TDAdRequest adRequest, String hashedUserId) {

        // The base class handles the hashed user id before the ad is looked up; the rest mirrors
        // showInterstitial.
        super.showRewardedVideo(activity, adRequest, hashedUserId);

        final TapdaqAd advert = new TapdaqAd(getStatsManager(), adRequest, getName(), getTimeout(adRequest.getType()), isPublisherKeys(), getVersionID(activity));

        final InMobiInterstitial ad = getAd(InMobiInterstitial.class, adRequest);
        if (ad != null && ad.isReady()) {
            ad.setListener(new InMobiListener(activity, advert));
            ad.show();
        }
    }

    // Internal Classes and Methods

    private class InMobiBannerListener extends BannerAdEventListener {

        private TapdaqAd mAdvert;
        /**
         * Held so failure and close events can pass the activity to the handler; it is cleared
         * after a load failure.
         */
        private Activity mActivity;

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
            // Drops the activity reference once the failure is reported.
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
        public void onAdClicked(InMobiBanner inMobiBanner, Map<Object, Object> map) {
            super.onAdClicked(inMobiBanner, map);
            getAdEventHandler().OnDidClick(mAdvert);
        }
    }

    private class InMobiListener extends InterstitialAdEventListener {

        private TapdaqAd mAdvert;
        /**
         * Set by onRewardsUnlocked and read at dismissal to decide whether an unverified reward
         * must be reported. Each show attaches a new listener, so the flag starts false for every
         * display.
         */
        private boolean mHasRewardedUser = false;
        private Activity mActivity;

        InMobiListener(Activity activity, TapdaqAd advert) {
            mActivity = activity;
            mAdvert = advert;
        }

        @Override
        public void onAdLoadSucceeded(InMobiInterstitial inMobiInterstitial) {
            super.onAdLoadSucceeded(inMobiInterstitial);
            TLog.debug(String.format("onAdLoadSucceeded - %s", getName()));
            getAdEventHandler().OnDidLoad(mAdvert);
            // This listener's activity is no longer needed, since showing attaches a new listener
            // with the showing activity.
            mActivity = null;
        }

        @Override
        public void onAdLoadFailed(InMobiInterstitial inMobiInterstitial, InMobiAdRequestStatus inMobiAdRequestStatus) {
            super.onAdLoadFailed(inMobiInterstitial, inMobiAdRequestStatus);
            TLog.debug(String.format("onAdLoadFailed - %s", getName()));
            // The stored ad is removed before the failure is reported, so a failed request never
            // leaves an ad behind for isAdReady or a show call.
            removeAd(mAdvert.getAdRequest());
            TMAdError error = new TMAdError(16000, inMobiAdRequestStatus.getMessage());
            getAdEventHandler().OnDidFailToLoad(mActivity, mAdvert, mAdvert.getAdRequest(), error);
            mActivity = null;
        }

        @Override
        public void onAdReceived(InMobiInterstitial inMobiInterstitial) {
            super.onAdReceived(inMobiInterstitial);
            TLog.debug(String.format("onAdReceived - %s", getName()));
        }

        @Override
        public void onAdClicked(InMobiInterstitial inMobiInterstitial, Map<Object, Object> map) {
            super.onAdClicked(inMobiInterstitial, map);
            TLog.debug(String.format("onAdClicked - %s", getName()));
            getAdEventHandler().OnDidClick(mAdvert);
        }

        @Override
        public void onAdWillDisplay(InMobiInterstitial inMobiInterstitial) {
            super.onAdWillDisplay(inMobiInterstitial);
            TLog.debug(String.format("onAdWillDisplay - %s", getName()));
        }

        @Override
        public void onAdDisplayed(InMobiInterstitial inMobiInterstitial) {
            super.onAdDisplayed(inMobiInterstitial);
            TLog.debug(String.format("onAdDisplayed - %s", getName()));
            getAdEventHandler().OnDidDisplay(mAdvert);
        }

        @Override
        public void onAdDisplayFailed(InMobiInterstitial inMobiInterstitial) {
            super.onAdDisplayFailed(inMobiInterstitial);
            TLog.debug(String.format("onAdDisplayFailed - %s", getName()));
        }

        @Override
        public void onAdDismissed(InMobiInterstitial inMobiInterstitial) {
            super.onAdDismissed(inMobiInterstitial);
            TLog.debug(String.format("onAdDismissed - %s", getName()));
            removeAd(mAdvert.getAdRequest());
            // Copied to a local so both reward and close events get the same activity before the
            // field is cleared.
            Activity activity = mActivity;

            // Rewarded ad closed without a reward unlock: report an unverified reward
            if (!mHasRewardedUser && mAdvert.getType() == 3) {
                TMReward reward = getReward(mAdvert.getPlacementTag());
                getAdEventHandler().OnRewardVerified(activity, mAdvert, reward, false);
            }
            // Close is always reported after any reward event, so handlers see the reward outcome
            // first.
            getAdEventHandler().OnDidClose(activity, mAdvert);
            mActivity = null;
        }

        @Override
        public void onUserLeftApplication(InMobiInterstitial inMobiInterstitial) {
            super.onUserLeftApplication(inMobiInterstitial);
            TLog.debug(String.format("onUserLeftApplication - %s", getName()));
        }

        @Override
        public void onRewardsUnlocked(InMobiInterstitial inMobiInterstitial, Map<Object, Object> map) {
            super.onRewardsUnlocked(inMobiInterstitial, map);
            TLog.debug(String.format("onRewardsUnlocked - %s", getName()));

            mHasRewardedUser = true;
            String currency = null;
            // Stays -1 if parsing fails, so the reward is built with amount -1. A value of "10.7"
            // becomes 10 through the int cast, which truncates.
            double amountDouble = -1;
            try {
                // A missing key or a value of another type throws here, and the catch keeps the
                // callback going with a null currency or the -1 amount.
                currency = (String) map.get("Reward");
                String amount = (String) map.get("Value");

                amountDouble = Double.parseDouble(amount);
            } catch (Exception e) {
                TLog.error(e);
            }
            TMReward reward = getReward(mAdvert.getPlacementTag(), currency, (int) amountDouble);
            getAdEventHandler().OnRewardVerified(mActivity, mAdvert, reward, true);
        }

        @Override
        public void onRequestPayloadCreated(byte[] payload) {
            super.onRequestPayloadCreated(payload);
            TLog.debug(String.format("onRequestPayloadCreated - %s", getName()));
        }

        @Override
        public void onRequestPayloadCreationFailed(InMobiAdRequestStatus inMobiAdRequestStatus) {
            super.onRequestPayloadCreationFailed(inMobiAdRequestStatus);
            TLog.debug(String.format("onRequestPayloadCreationFailed - %s", getName()));
        }
    }

    private TMAdSize getBannerSize(TMAdSize size) {

        // Names match without regard to case, and the returned size keeps the caller's name while
        // fixing the dimensions to 320x50 or 300x250.
        if (size.name.equalsIgnoreCase(TMBannerAdSizes.STANDARD.name)) {
            return new TMAdSize(320, 50, size.name);
        } else if (size.name.equalsIgnoreCase(TMBannerAdSizes.MEDIUM_RECT.name)) {
            return new TMAdSize(300, 250, size.name);
        }

        return null;
    }
}
