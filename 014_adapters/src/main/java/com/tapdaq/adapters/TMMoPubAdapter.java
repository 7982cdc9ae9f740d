/*
 * Connects the MoPub SDK to the Tapdaq mediation layer through a TMAdapter subclass. initialise
 * starts MoPub on the UI thread and applies consent once MoPub reports it is ready. Ad unit ids
 * come from stored credentials, with the key built from device type, orientation and banner size.
 * Each load pairs a native MoPub object with a TapdaqAd and a listener that turns MoPub callbacks
 * into ad event handler calls. Loaded interstitials are kept with storeAd until dismissal, so show
 * must follow a successful load for the same TDAdRequest.
 */
package com.tapdaq.adapters;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;

import com.mopub.common.MediationSettings;
import com.mopub.common.MoPub;
import com.mopub.common.MoPubBrowser;
import com.mopub.common.MoPubReward;
import com.mopub.common.SdkConfiguration;
import com.mopub.common.SdkInitializationListener;
import com.mopub.common.privacy.PersonalInfoManager;
import com.mopub.mobileads.MoPubActivity;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;
import com.mopub.mobileads.MoPubRewardedVideoListener;
import com.mopub.mobileads.MoPubRewardedVideos;
import com.mopub.mobileads.MoPubView;
import com.mopub.mobileads.MraidActivity;
import com.mopub.mobileads.MraidVideoPlayerActivity;
import com.mopub.mobileads.RewardedMraidActivity;
import com.tapdaq.sdk.STATUS;
import com.tapdaq.sdk.Tapdaq;
import com.tapdaq.sdk.adnetworks.TDAdRequest;
import com.tapdaq.sdk.adnetworks.TapdaqAd;
import com.tapdaq.sdk.common.TMAdError;
import com.tapdaq.sdk.common.TMAdapter;
import com.tapdaq.sdk.common.TMBannerAdSizes;
import com.tapdaq.sdk.helpers.TDDeviceInfo;
import com.tapdaq.sdk.helpers.TLog;
import com.tapdaq.sdk.model.TMAdSize;
import com.tapdaq.sdk.model.launch.TMReward;

import java.lang.reflect.Field;
import java.util.Locale;
import java.util.Set;

/**
 * Most methods build their ad unit id again from the current Context on each call, so a rotation
 * between load and show can change which id is used.
 */
public class TMMoPubAdapter extends TMAdapter {

    @Override
    public void initialise(final Activity activity) {
        // The base class runs first so shared state exists before MoPub is started.
        super.initialise(activity);
        if (activity != null) {
            try {
                // runOnUiThread runs the Runnable at once when called from the UI thread, so the
                // catch below only sees exceptions thrown during that direct run or while posting.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // The SDK is configured with whichever credential getFirstCredentialsId
                        // finds, which may be an empty string if no usable credential exists.
                        final SdkConfiguration config = new SdkConfiguration.Builder(getFirstCredentialsId()).build();
                        MoPub.initializeSdk(activity, config, new SdkInitializationListener() {
                            public void onInitializationFinished() {
                                // Consent is applied inside the callback because the MoPub
                                // personal info manager is read only after the SDK has finished
                                // initialising.
                                setConsent(activity, Tapdaq.getInstance().isConsentGiven(activity));
                                // The state becomes INITIATED only after MoPub calls back, not
                                // when initializeSdk returns.
                                setState(activity, TMAdapter.ADAPTER_STATUS.INITIATED);
                            }
                        });
                    }
                });
            } catch (final Exception e) {
                TLog.error(e);
                // FAILED is set only for exceptions that reach this catch; a MoPub initialisation
                // that never calls back leaves the state unchanged.
                setState(activity, TMAdapter.ADAPTER_STATUS.FAILED);
            }
        }
    }

    @Override
    public void setConsent(Context context, boolean consent) {
        super.setConsent(context, consent);

        // MoPub consent is changed only when the user is known to be subject to GDPR; any other
        // STATUS leaves MoPub's own consent untouched.
        if (Tapdaq.getInstance().config(context).isUserSubjectToGDPR() == STATUS.TRUE) {
            PersonalInfoManager mPersonalInfoManager = MoPub.getPersonalInformationManager();
            // The manager can be null, for example when MoPub has not been initialised yet, and
            // then nothing is granted or revoked.
            if (mPersonalInfoManager != null) {
                if (consent) {
                    mPersonalInfoManager.grantConsent();
                } else {
                    mPersonalInfoManager.revokeConsent();
                }
            }
        }
    }

    public String getAdapterVersion() {
        return "6.4.0";
    }

    @Override
    public String getSdkVersion() {
        try {
            // Read the MoPub SDK version by reflection
            Field versionField = MoPub.class.getDeclaredField("SDK_VERSION");
            // SDK_VERSION is read as a static field, so the argument to Field.get is ignored; if
            // the field is missing or is not a String, the catch falls back to the base class
            // version.
            return (String) versionField.get(String.class);
        } catch (Exception e) {
            TLog.error(e);
        }
        return super.getSdkVersion();
    }

    public int getID() {
        return 12;
    }

    /**
     * Returns the value of the first entry, in the map's iteration order, whose key is a String
     * other than version_id (compared case-insensitively) and whose value is a String. Returns an
     * empty string when no entry qualifies.
     */
    private String getFirstCredentialsId() {
        for (Object key : mKeys.keySet()) {
            if (key instanceof String && !((String) key).equalsIgnoreCase("version_id")) {
                Object credential = mKeys.get(key);
                if (credential instanceof String) {
                    return (String) credential;
                }
            }
        }
        return "";
    }

    /**
     * Maps the four known banner sizes to short labels. Any other size leaves the label empty, so
     * the lookup key ends with an underscore, such as banner_id_phone_.
     */
    private String getBannerId(Context context, TMAdSize size) {

        String bannerSize = "";
        if (size.name.equals(TMBannerAdSizes.STANDARD.name)) {
            bannerSize = "standard";
        } else if (size.name.equals(TMBannerAdSizes.MEDIUM_RECT.name)) {
            bannerSize = "medium";
        } else if (size.name.equals(TMBannerAdSizes.LEADERBOARD.name)) {
            bannerSize = "leaderboard";
        } else if (size.name.equals(TMBannerAdSizes.SKYSCRAPER.name)) {
            bannerSize = "skyscraper";
        }

        // For example, a standard banner on a tablet looks up banner_id_tablet_standard.
        String key = String.format(Locale.ENGLISH, "banner_id_%s_%s", (TDDeviceInfo.isTablet(context)) ? "tablet" : "phone", bannerSize);

        return getCredentialsString(key);
    }

    protected String getInterstitialId(Context context) {

        // Both device class and current orientation are part of the key, so a phone in landscape
        // looks up interstitial_id_phone_landscape.
        String key = String.format(Locale.ENGLISH, "interstitial_id_%s_%s", (TDDeviceInfo.isTablet(context)) ? "tablet" : "phone", (TDDeviceInfo.isDevicePortrait(context)) ? "portrait" : "landscape");

        return getCredentialsString(key);
    }

    protected String getVideoId(Context context) {
        String key = String.format(Locale.ENGLISH, "video_interstitial_id_%s_%s", (TDDeviceInfo.isTablet(context)) ? "tablet" : "phone", (TDDeviceInfo.isDevicePortrait(context)) ? "portrait" : "landscape");
        return getCredentialsString(key);
    }

    protected String getRewardedVideoId(Context context) {
        // Unlike interstitial and video ids, the rewarded id depends only on phone or tablet,
        // never on orientation.
        String key = String.format(Locale.ENGLISH, "rewarded_video_id_%s", (TDDeviceInfo.isTablet(context)) ? "tablet" : "phone");
        return getCredentialsString(key);
    }

    /**
     * Reports true when any format has a non-null id for the current device class and orientation.
     * The orientation-dependent ids are checked only for the orientation at call time.
     */
    public boolean hasCredentials(Context context) {
        return getBannerId(context, TMBannerAdSizes.STANDARD) != null
                || getBannerId(context, TMBannerAdSizes.MEDIUM_RECT) != null
                || getBannerId(context, TMBannerAdSizes.LEADERBOARD) != null
                || getBannerId(context, TMBannerAdSizes.SKYSCRAPER) != null
                || getInterstitialId(context) != null
                || getVideoId(context) != null
                || getRewardedVideoId(context) != null;
    }

    public boolean hasRequiredActivities(Context context) {
        return IsActivityAvailable(context, MoPubActivity.class)
                && IsActivityAvailable(context, MraidActivity.class)
                && IsActivityAvailable(context, MoPubBrowser.class)
                && IsActivityAvailable(context, MraidVideoPlayerActivity.class)
                && IsActivityAvailable(context, RewardedMraidActivity.class);
    }

    public boolean isBannerAvailable(Context context, TMAdSize size) {
        // Only the browser activity is required for banners, unlike the full-screen formats.
        return IsActivityAvailable(context, MoPubBrowser.class) && getBannerId(context, size) != null;
    }

    public boolean canDisplayInterstitial(Context context) {
        return IsActivityAvailable(context, MoPubActivity.class)
                && IsActivityAvailable(context, MoPubBrowser.class)
                && getInterstitialId(context) != null;
    }

    public boolean canDisplayVideo(Context context) {
        return IsActivityAvailable(context, MoPubActivity.class)
                && IsActivityAvailable(context, MoPubBrowser.class)
                && getVideoId(context) != null;
    }

    /**
     * Rewarded video needs every activity that hasRequiredActivities checks, plus a rewarded id.
     */
    public boolean canDisplayRewardedVideo(Context context) {
        return IsActivityAvailable(context, MoPubActivity.class)
                && IsActivityAvailable(context, MoPubBrowser.class)
                && IsActivityAvailable(context, MraidActivity.class)
                && IsActivityAvailable(context, MraidVideoPlayerActivity.class)
                && IsActivityAvailable(context, RewardedMraidActivity.class)
                && getRewardedVideoId(context) != null;
    }

    public boolean isAdReady(Activity activity, TDAdRequest adRequest) {

        // Request types 1 and 2 both look up a stored MoPubInterstitial, while type 3 asks the
        // MoPub rewarded video API by ad unit id. Any other type is never ready.
        switch (adRequest.getType()) {

            case 1:
            case 2: {
                MoPubInterstitial ad = getAd(MoPubInterstitial.class, adRequest);
                // getAd returns null until onInterstitialLoaded has stored the ad for this
                // request.
                return ad != null && ad.isReady();
            }

            case 3: {
                return MoPubRewardedVideos.hasRewardedVideo(getRewardedVideoId(activity));
            }
            default:
                return false;
        }

    }

    public ViewGroup loadAd(final Activity activity, final TMAdSize size, final TDAdRequest adRequest) {

        // withTimeout ties the advert to a load timeout for this request type; the show methods
        // build adverts without it.
        final TapdaqAd advert = new TapdaqAd(
                getStatsManager(),
                adRequest,
                getName(),
                getTimeout(adRequest.getType()),
                isPublisherKeys(),
                getVersionID(activity)
        ).withTimeout(activity, adRequest);

        String bannerID = getBannerId(activity, size);
        if (bannerID != null) {
            MoPubView adView = new MoPubView(activity);
            // Auto-refresh is turned off so the view does not fetch further ads on its own after
            // this one load.
            adView.setAutorefreshEnabled(false);
            adView.setAdUnitId(bannerID);
            adView.loadAd();
            adView.setBannerAdListener(new BannerListener(activity, advert));
            return adView;
        } else {
            // When no banner id exists, failure is reported at once with code 1001 and no view is
            // returned.
            getAdEventHandler().OnDidFailToLoad(activity, advert, adRequest, new TMAdError(1001, "Ad config ID missing"));
            return null;
        }
    }

    @Override
    public void destroyBanner(View adView) {
        super.destroyBanner(adView);
        // The MoPub view is destroyed only when the given view really is a MoPubView; other views
        // are left to the base class.
        if (adView instanceof MoPubView) {
            ((MoPubView) adView).destroy();
        }
    }

    public void loadInterstitial(final Activity activity, final TDAdRequest adRequest) {

        TapdaqAd advert = new TapdaqAd(getStatsManager(), adRequest, getName(), getTimeout(adRequest.getType()), isPublisherKeys(), getVersionID(activity))
                .withTimeout(activity, adRequest);

        if (canDisplayInterstitial(activity)) {
            // The same MoPubInterstitial class serves both interstitial and video loads; only the
            // ad unit id differs.
            MoPubInterstitial ad = new MoPubInterstitial(activity, getInterstitialId(activity));
            ad.setInterstitialAdListener(new MoPubListener(activity, advert));
            ad.load();
        } else {
            // When activities or the id are missing, failure is reported at once with code 1000
            // and no MoPub request is made.
            TMAdError error = new TMAdError(1000, "Failed to load ad");
            getAdEventHandler().OnDidFailToLoad(activity, advert, adRequest, error);
        }
    }

    public void loadVideo(final Activity activity, final TDAdRequest adRequest) {

        TapdaqAd advert = new TapdaqAd(getStatsManager(), adRequest, getName(), getTimeout(adRequest.getType()), isPublisherKeys(), getVersionID(activity))
                .withTimeout(activity, adRequest);

        if (canDisplayVideo(activity)) {
            MoPubInterstitial ad = new MoPubInterstitial(activity, getVideoId(activity));
            ad.setInterstitialAdListener(new MoPubListener(activity, advert));
            ad.load();
        } else {
            TMAdError error = new TMAdError(1000, "Failed to load ad");
            getAdEventHandler().OnDidFailToLoad(activity, advert, adRequest, error);
        }
    }

    public void loadRewardedVideo(final Activity activity, final TDAdRequest adRequest) {

        TapdaqAd advert = new TapdaqAd(getStatsManager(), adRequest, getName(), getTimeout(adRequest.getType()), isPublisherKeys(), getVersionID(activity))
                .withTimeout(activity, adRequest);

        if (canDisplayRewardedVideo(activity)) {

            // The listener is registered through a static call before loading, so it receives
            // callbacks for this advert.
            MoPubRewardedVideos.setRewardedVideoListener(new RewardedVideoListener(activity, advert));
            // The single empty MediationSettings instance carries no settings.
            MoPubRewardedVideos.loadRewardedVideo(getRewardedVideoId(activity), new MediationSettings[]{new MediationSettings() {
            }});

        } else {
            TMAdError error = new TMAdError(1000, "Failed to load ad");
            getAdEventHandler().OnDidFailToLoad(activity, advert, adRequest, error);
        }
    }

    public void showInterstitial(final Activity activity, TDAdRequest adRequest) {
        final TapdaqAd advert = new TapdaqAd(getStatsManager(), adRequest, getName(), getTimeout(adRequest.getType()), isPublisherKeys(), getVersionID(activity));
        // When the ad is not ready the call does nothing and reports no event.
        if (isAdReady(activity, adRequest)) {
            MoPubInterstitial ad = getAd(MoPubInterstitial.class, adRequest);
            // The listener set at load time is replaced, so display, click and close events report
            // against the advert built here.
            ad.setInterstitialAdListener(new MoPubListener(activity, advert));
            ad.show();
        }
    }

    public void showVideo(final Activity activity, TDAdRequest adRequest) {
        final TapdaqAd advert = new TapdaqAd(getStatsManager(), adRequest, getName(), getTimeout(adRequest.getType()), isPublisherKeys(), getVersionID(activity));
        if (isAdReady(activity, adRequest)) {
            MoPubInterstitial ad = getAd(MoPubInterstitial.class, adRequest);
            ad.setInterstitialAdListener(new MoPubListener(activity, advert));
            ad.show();
        }
    }

    @Override
    public void showRewardedVideo(final Activity activity, TDAdRequest adRequest, String hashed_user_id) {
        // The base class runs first with the hashed user id before MoPub is asked to show
        // anything.
        super.showRewardedVideo(activity, adRequest, hashed_user_id);
        final TapdaqAd advert = new TapdaqAd(getStatsManager(), adRequest, getName(), getTimeout(adRequest.getType()), isPublisherKeys(), getVersionID(activity));
        // Readiness is checked straight against MoPub by ad unit id, not through a stored ad.
        if (MoPubRewardedVideos.hasRewardedVideo(getRewardedVideoId(activity))) {
            // The listener is registered again so the rest of the callbacks report against this
            // show's advert rather than the one from loading.
            MoPubRewardedVideos.setRewardedVideoListener(new RewardedVideoListener(activity, advert));
            MoPubRewardedVideos.showRewardedVideo(getRewardedVideoId(activity));
        }
    }

    /**
     * Forwards banner callbacks for a single advert; expand and collapse are only logged.
     */
    private class BannerListener implements MoPubView.BannerAdListener {
        private TapdaqAd mAdvert;
        private Activity mActivity;

        BannerListener(Activity activity, TapdaqAd advert) {
            mActivity = activity;
            mAdvert = advert;
        }

        public void onBannerLoaded(MoPubView banner) {
            TLog.debug("onBannerLoaded");
            getAdEventHandler().OnDidLoad(mAdvert);
            // The Activity reference is released once the load outcome is known; later callbacks
            // use only the advert.
            mActivity = null;
        }

        public void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode) {
            TLog.debug("onBannerFailed");
            // Every MoPub failure is reported with code 17000 and the MoPub error enum name as its
            // message.
            TMAdError error = new TMAdError(17000, errorCode.name());
            getAdEventHandler().OnDidFailToLoad(mActivity, mAdvert, mAdvert.getAdRequest(), error);
            mActivity = null;
        }

        public void onBannerClicked(MoPubView banner) {
            TLog.debug("onBannerClicked");
            getAdEventHandler().OnDidClick(mAdvert);
        }

        public void onBannerExpanded(MoPubView banner) {
            TLog.debug("onBannerExpanded");
        }

        public void onBannerCollapsed(MoPubView banner) {
            TLog.debug("onBannerCollapsed");
        }
    }

    private class MoPubListener implements MoPubInterstitial.InterstitialAdListener {

        private TapdaqAd mAdvert;
        private Activity mActivity;

        MoPubListener(Activity activity, TapdaqAd advert) {
            mActivity = activity;
            mAdvert = advert;

        }

        public void onInterstitialLoaded(MoPubInterstitial interstitial) {
            // Storing the loaded interstitial under its request is what lets isAdReady and the
            // show methods find it later.
            storeAd(interstitial, mAdvert.getAdRequest());
            getAdEventHandler().OnDidLoad(mAdvert);
            mActivity = null;
        }

        public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode) {
            TMAdError error = new TMAdError(17000, errorCode.name());
            getAdEventHandler().OnDidFailToLoad(mActivity, mAdvert, mAdvert.getAdRequest(), error);
            mActivity = null;
        }

        public void onInterstitialShown(MoPubInterstitial interstitial) {
            getAdEventHandler().OnDidDisplay(mAdvert);
        }

        public void onInterstitialClicked(MoPubInterstitial interstitial) {
            getAdEventHandler().OnDidClick(mAdvert);
        }

        public void onInterstitialDismissed(MoPubInterstitial interstitial) {
            // On dismissal the MoPub object is destroyed and removed from storage, so each request
            // can be shown once and another show needs a new load.
            interstitial.destroy();
            removeAd(mAdvert.getAdRequest());

            getAdEventHandler().OnDidClose(mActivity, mAdvert);
            mActivity = null;
        }
    }

    /**
     * Handles MoPub's rewarded callbacks, which arrive by ad unit id, and reports them against the
     * advert given at construction.
     */
    private class RewardedVideoListener implements MoPubRewardedVideoListener {

        private TapdaqAd mAdvert;
        private Activity mActivity;

        RewardedVideoListener(Activity activity, TapdaqAd advert) {
            mActivity = activity;
            mAdvert = advert;
        }

        public void onRewardedVideoLoadSuccess(@NonNull String adUnitId) {
            getAdEventHandler().OnDidLoad(mAdvert);
            mActivity = null;
        }

        public void onRewardedVideoLoadFailure(@NonNull String adUnitId, @NonNull MoPubErrorCode errorCode) {
            TMAdError error = new TMAdError(17000, errorCode.name());
            getAdEventHandler().OnDidFailToLoad(mActivity, mAdvert, mAdvert.getAdRequest(), error);
            mActivity = null;
        }

        public void onRewardedVideoStarted(@NonNull String adUnitId) {
            getAdEventHandler().OnDidDisplay(mAdvert);
        }

        public void onRewardedVideoPlaybackError(@NonNull String adUnitId, @NonNull MoPubErrorCode errorCode) {

        }

        public void onRewardedVideoClicked(@NonNull String adUnitId) {
            getAdEventHandler().OnDidClick(mAdvert);
        }

        public void onRewardedVideoClosed(@NonNull String adUnitId) {
            getAdEventHandler().OnDidClose(mActivity, mAdvert);
            mActivity = null;
        }

        public void onRewardedVideoCompleted(@NonNull Set<String> adUnitIds, @NonNull MoPubReward reward) {
            // Completion is reported before the reward check, so the handler sees OnVideoComplete
            // first.
            getAdEventHandler().OnVideoComplete(mAdvert);
            // The MoPub reward label and amount are converted with the advert's placement tag, and
            // MoPub's success flag is passed on unchanged.
            TMReward tapdaqReward = getReward(mAdvert.getPlacementTag(), reward.getLabel(), reward.getAmount());
            getAdEventHandler().OnRewardVerified(mActivity, mAdvert, tapdaqReward, reward.isSuccessful());
        }
    }
}
