/*
 * Bridges the Tapdaq mediation SDK to MoPub for banners, interstitials, video interstitials and
 * rewarded videos. initialise starts MoPub on the UI thread and marks the adapter READY only after
 * MoPub reports completion, applying the stored consent first. Each load method resolves a MoPub
 * ad unit from the request's ID map using device type, orientation or banner size, wraps the
 * request in a TapdaqAd with a timeout, and gives MoPub a listener that forwards its callbacks to
 * the shared ad event handler. Loaded interstitials are stored against their request so isAdReady
 * and the show methods can find them, while rewarded videos are looked up in MoPub by ad unit ID.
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
import com.tapdaq.sdk.common.TDAdapterStatus;
import com.tapdaq.sdk.common.TMAdError;
import com.tapdaq.sdk.common.TMAdapter;
import com.tapdaq.sdk.helpers.TDActivityUtil;
import com.tapdaq.sdk.helpers.TDDeviceInfo;
import com.tapdaq.sdk.helpers.TLog;
import com.tapdaq.sdk.model.TMAdSize;
import com.tapdaq.sdk.model.config.TDNetwork;
import com.tapdaq.sdk.model.waterfall.TMReward;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class TMMoPubAdapter extends TMAdapter {

    @Override
    public void initialise(final Activity activity, TDNetwork network) {
        super.initialise(activity, network);

        // MoPub setup is started only while the base class reports a waiting state; in any other
        // state the call does nothing beyond super.
        if (isWaitingState()) {
            try {
                // MoPub is initialised on the UI thread. The try covers only posting the runnable;
                // anything thrown later inside run happens on the UI thread, outside this catch.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        SdkConfiguration sdkConfiguration = new SdkConfiguration.Builder(getAppId()).build();
                        MoPub.initializeSdk(activity, sdkConfiguration, new SdkInitializationListener() {
                            public void onInitializationFinished() {
                                // SDK initialization done!
                                setConsent(activity, Tapdaq.getInstance().isConsentGiven(activity));
                                setState(activity, TDAdapterStatus.READY);
                            }
                        });
                    }
                });
            } catch (Exception e) {
                TLog.error(e);
                setState(activity, TDAdapterStatus.FAILED);
            }
        }
    }

    @Override
    protected String getAppId() {
        // MoPub needs an ad unit to initialise, so the first configured ad unit ID serves as the
        // app ID. For example, ["abc","def"] gives "abc". A missing network, missing credentials,
        // or a null or empty list falls back to the base implementation.
        if (getNetwork() != null && getNetwork().getCredentials() != null) {
            List<String> placements = getNetwork().getCredentials().getAdUnitIDs();

            if (placements != null && !placements.isEmpty()) {
                return placements.get(0);
            }
        }

        return super.getAppId();
    }

    @Override
    public void setConsent(Context context, boolean consent) {
        super.setConsent(context, consent);

        // Consent reaches MoPub only when the config reports the user as subject to GDPR with
        // STATUS.TRUE; any other status leaves MoPub's consent untouched. The null check skips the
        // call when MoPub returns no personal info manager.
        if (Tapdaq.getInstance().config().isUserSubjectToGDPR() == STATUS.TRUE) {
            PersonalInfoManager mPersonalInfoManager = MoPub.getPersonalInformationManager();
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
        return "7.0.0";
    }

    @Override
    public String getSdkVersion() {

        try {
            // Reads MoPub's SDK_VERSION constant by reflection. The argument to get is ignored for
            // a static field. Any failure, such as a missing field, denied access or a failed
            // cast, is logged and the base version is returned.
            Field field = MoPub.class.getDeclaredField("SDK_VERSION");
            String value = (String) field.get(String.class);
            return value;
        } catch (Exception e) {
            TLog.error(e);
        }

        return super.getSdkVersion();
    }

    public int getID() {
        return 9;
    }

    public boolean hasCredentials(Context context) {
        // This counts as true whenever getAppId is non-null, and that includes the value from the
        // base fallback.
        return getAppId() != null;
    }

    public boolean hasRequiredActivities(Context context) {
        // All five MoPub activities must be available; if any one is missing, the adapter reports
        // false.
        return TDActivityUtil.IsActivityAvailable(context, MoPubActivity.class)
                && TDActivityUtil.IsActivityAvailable(context, MraidActivity.class)
                && TDActivityUtil.IsActivityAvailable(context, MoPubBrowser.class)
                && TDActivityUtil.IsActivityAvailable(context, MraidVideoPlayerActivity.class)
                && TDActivityUtil.IsActivityAvailable(context, RewardedMraidActivity.class);
    }

    public boolean isBannerAvailable(Context context, TMAdSize adSize) {
        // Banners depend only on the MoPub browser activity; the size argument is not consulted.
        return TDActivityUtil.IsActivityAvailable(context, MoPubBrowser.class);
    }

    public boolean canDisplayInterstitial(Context context) {
        return true;
    }

    public boolean canDisplayVideo(Context context) {
        return true;
    }

    public boolean canDisplayRewardedVideo(Context context) {
        return true;
    }

    public boolean isAdReady(Activity activity, TDAdRequest adRequest) {

        boolean isReady = false;

        // Types 1 and 2 both look up the stored MoPubInterstitial, because interstitial and video
        // loads create the same class. Type 3 asks MoPub about the request's ad unit ID. Every
        // other type, including banners, reports not ready.
        switch (adRequest.getType()) {
            case 1:
            case 2:
                MoPubInterstitial interstitialAd = getAd(MoPubInterstitial.class, adRequest);
                isReady = interstitialAd != null && interstitialAd.isReady();
                break;
            case 3:
                isReady = MoPubRewardedVideos.hasRewardedVideo(adRequest.getAdUnitId());
                break;
            default:
                isReady = false;
                break;
        }

        return isReady;
    }

    private String getAdUnitId(Context context, TDAdRequest adRequest) {
        // Passes a null size, so this overload must only serve non-banner types, since the banner
        // branch dereferences adSize.
        return getAdUnitId(context, adRequest, null);
    }

    private String getAdUnitId(Context context, TDAdRequest adRequest, TMAdSize adSize) {

        String key = null;

        // The config key is built from the ad type. For example, a tablet requesting type 1 while
        // the orientation is reported as "landscape" yields "interstitial_id_tablet_landscape".
        String orientation = TDDeviceInfo.getDeviceOrientation(context);
        String deviceType = TDDeviceInfo.isTablet(context) ? "tablet" : "phone";

        switch (adRequest.getType()) {
            case 0:

                String bannerSizeStr = null;

                // Maps Tapdaq size names to MoPub key fragments. For example, medium_rect on a
                // phone gives "banner_id_phone_medium". An unrecognised name leaves bannerSizeStr
                // null, which formats as "banner_id_phone_null".
                if (adSize.name.equalsIgnoreCase("standard")) {
                    bannerSizeStr = "standard";
                } else if (adSize.name.equalsIgnoreCase("medium_rect")) {
                    bannerSizeStr = "medium";
                } else if (adSize.name.equalsIgnoreCase("leaderboard")) {
                    bannerSizeStr = "leaderboard";
                } else if (adSize.name.equalsIgnoreCase("skyscraper")) {
                    bannerSizeStr = "skyscraper";
                }

                key = String.format(Locale.ENGLISH, "banner_id_%s_%s", deviceType, bannerSizeStr);
                break;
            case 1:
                key = String.format(Locale.ENGLISH, "interstitial_id_%s_%s", deviceType, orientation);
                break;
            case 2:
                key = String.format(Locale.ENGLISH, "video_interstitial_id_%s_%s", deviceType, orientation);
                break;
            case 3:
                key = String.format(Locale.ENGLISH, "rewarded_video_id_%s", deviceType);
                break;
            default:
                break;
        }

        // Returns null when the request has no ID map or the key is absent; the load methods treat
        // null as a load failure.
        if (adRequest.getAdUnitIds() != null && adRequest.getAdUnitIds().containsKey(key)) {
            return adRequest.getAdUnitIds().get(key);
        } else {
            return null;
        }
    }

    public ViewGroup loadAd(Activity activity, TMAdSize adSize, TDAdRequest adRequest) {

        // The timeout is attached at load time only; the show methods build their TapdaqAd without
        // one.
        TapdaqAd advert = new TapdaqAd(getStatsManager(), adRequest, getName()).withTimeout(activity, adRequest);

        String adUnitId = getAdUnitId(activity, adRequest, adSize);

        if (adUnitId != null) {

            MoPubView mMoPubBanner = new MoPubView(activity);
            // Autorefresh is turned off, so the view loads once per call instead of fetching new
            // creatives on its own.
            mMoPubBanner.setAutorefreshEnabled(false);
            mMoPubBanner.setAdUnitId(adUnitId);
            mMoPubBanner.loadAd();
            mMoPubBanner.setBannerAdListener(new BannerListener(activity, advert));

            return mMoPubBanner;

        } else {
            // With no ad unit configured, the failure is reported with code 1001 and null is
            // returned instead of a view.
            getAdEventHandler().OnDidFailToLoad(activity, advert, adRequest, new TMAdError(1001, "Ad config ID missing"));
        }

        return null;
    }

    /**
     * Clear banner from memory
     */
    @Override
    public void destroyBanner(View adView) {
        super.destroyBanner(adView);
        // Only MoPubView instances are destroyed here; other views get just the base cleanup.
        if (adView instanceof MoPubView) {
            ((MoPubView) adView).destroy();
        }
    }

    public void loadInterstitial(Activity activity, TDAdRequest adRequest) {
        TapdaqAd advert = new TapdaqAd(getStatsManager(), adRequest, getName()).withTimeout(activity, adRequest);

        String adUnitID = getAdUnitId(activity, adRequest);

        if (adUnitID != null) {
            // The interstitial is not stored yet; MoPubListener stores it only when MoPub reports
            // a successful load.
            MoPubInterstitial mMoPubInterstitial = new MoPubInterstitial(activity, adUnitID);
            mMoPubInterstitial.setInterstitialAdListener(new MoPubListener(activity, advert));
            mMoPubInterstitial.load();
        } else {

            TMAdError mError = new TMAdError(1000, "Failed to load ad");
            getAdEventHandler().OnDidFailToLoad(activity, advert, adRequest, mError);
        }
    }

    public void loadVideo(Activity activity, TDAdRequest adRequest) {

        TapdaqAd advert = new TapdaqAd(getStatsManager(), adRequest, getName()).withTimeout(activity, adRequest);

        String adUnitID = getAdUnitId(activity, adRequest);

        if (adUnitID != null) {
            // Video interstitials go through the same MoPubInterstitial path as plain
            // interstitials and differ only in the config key chosen by type.
            MoPubInterstitial mMoPubInterstitial = new MoPubInterstitial(activity, adUnitID);
            mMoPubInterstitial.setInterstitialAdListener(new MoPubListener(activity, advert));
            mMoPubInterstitial.load();
        } else {

            TMAdError mError = new TMAdError(1000, "Failed to load ad");
            getAdEventHandler().OnDidFailToLoad(activity, advert, adRequest, mError);
        }
    }

    public void loadRewardedVideo(Activity activity, TDAdRequest adRequest) {

        TapdaqAd advert = new TapdaqAd(getStatsManager(), adRequest, getName()).withTimeout(activity, adRequest);

        String adUnitID = getAdUnitId(activity, adRequest);

        if (adUnitID != null) {
            // MoPub holds a single rewarded video listener, so each load or show replaces the
            // previous one, and the latest request's TapdaqAd receives all rewarded callbacks.
            MoPubRewardedVideos.setRewardedVideoListener(new RewardedVideoListener(activity, advert));
            MoPubRewardedVideos.loadRewardedVideo(adUnitID, new MediationSettings[]{
                    new MediationSettings() {}
            });
        } else {

            TMAdError mError = new TMAdError(1000, "Failed to load ad");
            getAdEventHandler().OnDidFailToLoad(activity, advert, adRequest, mError);
        }
    }

    public void showInterstitial(Activity activity, TDAdRequest adRequest) {
        // A fresh TapdaqAd is created for display, so display, click and close events are reported
        // against this show call.
        TapdaqAd advert = new TapdaqAd(getStatsManager(), adRequest, getName());

        if (isAdReady(activity, adRequest)) {

            // The load-time listener is replaced, so callbacks during display carry this activity
            // and advert.
            MoPubInterstitial mMoPubInterstitial = getAd(MoPubInterstitial.class, adRequest);
            mMoPubInterstitial.setInterstitialAdListener(new MoPubListener(activity, advert));
            mMoPubInterstitial.show();
        } else {
            getAdEventHandler().OnDidFailToDisplay(advert, new TMAdError(1020, "No Ad loaded"));
        }
    }

    public void showVideo(Activity activity, TDAdRequest adRequest) {
        TapdaqAd advert = new TapdaqAd(getStatsManager(), adRequest, getName());

        if (isAdReady(activity, adRequest)) {

            MoPubInterstitial mMoPubInterstitial = getAd(MoPubInterstitial.class, adRequest);
            mMoPubInterstitial.setInterstitialAdListener(new MoPubListener(activity, advert));
            mMoPubInterstitial.show();
        } else {
            getAdEventHandler().OnDidFailToDisplay(advert, new TMAdError(1020, "No Ad loaded"));
        }
    }

    @Override
    public void showRewardedVideo(Activity activity, TDAdRequest adRequest) {
        // The base class runs first, before MoPub's availability is checked.
        super.showRewardedVideo(activity, adRequest);

        TapdaqAd advert = new TapdaqAd(getStatsManager(), adRequest, getName());

        String adUnitID = getAdUnitId(activity, adRequest);
        // Readiness is checked against the unit ID resolved from config, the same lookup the load
        // used.
        if (MoPubRewardedVideos.hasRewardedVideo(adUnitID)) {

            MoPubRewardedVideos.setRewardedVideoListener(new RewardedVideoListener(activity, advert));
            MoPubRewardedVideos.showRewardedVideo(adUnitID);
        } else {
            getAdEventHandler().OnDidFailToDisplay(advert, new TMAdError(1020, "No Ad loaded"));
        }
    }

    //===============
    // Banner Listener
    //===============

    private class BannerListener implements MoPubView.BannerAdListener {

        private Activity mActivity;
        private TapdaqAd mAdvert;

        BannerListener(Activity activity, TapdaqAd advert) {

            this.mActivity = activity;
            this.mAdvert = advert;
        }

        public void onBannerLoaded(MoPubView moPubView) {

            TLog.debug("onBannerLoaded");

            // mActivity is cleared after a load result to drop the Activity reference; the click
            // callback needs only the advert.
            getAdEventHandler().OnDidLoad(mAdvert);
            mActivity = null;
        }

        public void onBannerFailed(MoPubView moPubView, MoPubErrorCode moPubErrorCode) {

            TLog.debug("onBannerFailed");

            TMAdError mError = new TMAdError(18000, moPubErrorCode.name()); // Generic network error code
            // Every MoPub failure maps to the generic code 18000, and MoPub's enum name is kept as
            // the message.
            getAdEventHandler().OnDidFailToLoad(mActivity, mAdvert, mAdvert.getAdRequest(), mError);
            mActivity = null;
        }

        public void onBannerClicked(MoPubView moPubView) {

            TLog.debug("onBannerClicked");

            getAdEventHandler().OnDidClick(mAdvert);
        }

        public void onBannerExpanded(MoPubView moPubView) {

            TLog.debug("onBannerExpanded");
        }

        public void onBannerCollapsed(MoPubView moPubView) {

            TLog.debug("onBannerCollapsed");
        }
    }


    //===============
    // Interstitial Listener
    //===============

    private class MoPubListener implements MoPubInterstitial.InterstitialAdListener {

        private Activity mActivity;
        private TapdaqAd mAdvert;

        MoPubListener(Activity activity, TapdaqAd advert) {

            this.mActivity = activity;
            this.mAdvert = advert;
        }

        public void onInterstitialLoaded(MoPubInterstitial interstitial) {

            // Storing the interstitial against its request is what lets getAd find it later in
            // isAdReady and the show methods.
            storeAd(interstitial, mAdvert.getAdRequest());
            getAdEventHandler().OnDidLoad(mAdvert);
            mActivity = null;
        }

        public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode) {

            TMAdError mError = new TMAdError(18000, errorCode.name());  // Generic network error code
            getAdEventHandler().OnDidFailToLoad(mActivity, mAdvert, mAdvert.getAdRequest(), mError);
            mActivity = null;
        }

        public void onInterstitialShown(MoPubInterstitial interstitial) {

            // After a show, this listener is the show-time instance, so mActivity still holds the
            // activity given to showInterstitial or showVideo.
            getAdEventHandler().OnDidDisplay(mActivity, mAdvert);
        }

        public void onInterstitialClicked(MoPubInterstitial interstitial) {

            getAdEventHandler().OnDidClick(mAdvert);
        }

        public void onInterstitialDismissed(MoPubInterstitial interstitial) {

            // On dismissal the MoPub object is destroyed and removed from the store, so isAdReady
            // reports false until a new load succeeds.
            interstitial.destroy();
            removeAd(mAdvert.getAdRequest());
            getAdEventHandler().OnDidClose(mActivity, mAdvert);
            mActivity = null;
        }
    }

    private class RewardedVideoListener implements MoPubRewardedVideoListener {

        private Activity mActivity;
        private TapdaqAd mAdvert;

        RewardedVideoListener(Activity activity, TapdaqAd advert) {
            this.mActivity = activity;
            this.mAdvert = advert;
        }

        public void onRewardedVideoLoadSuccess(@NonNull String adUnitId) {
            getAdEventHandler().OnDidLoad(mAdvert);
            // The activity is dropped after loading; showRewardedVideo installs a new listener
            // that carries its own activity for the display and close events.
            mActivity = null;
        }

        public void onRewardedVideoLoadFailure(@NonNull String adUnitId, @NonNull MoPubErrorCode errorCode) {

            TMAdError mError = new TMAdError(18000, errorCode.name());  // Generic network error code
            getAdEventHandler().OnDidFailToLoad(mActivity, mAdvert, mAdvert.getAdRequest(), mError);
            mActivity = null;
        }

        public void onRewardedVideoStarted(@NonNull String adUnitId) {
            getAdEventHandler().OnDidDisplay(mActivity, mAdvert);
        }

        public void onRewardedVideoPlaybackError(@NonNull String adUnitId, @NonNull MoPubErrorCode errorCode) {
            // Playback errors are reported as display failures with code 18000, not as load
            // failures.
            getAdEventHandler().OnDidFailToDisplay(mAdvert, new TMAdError(18000, errorCode.toString()));
        }

        public void onRewardedVideoClicked(@NonNull String adUnitId) {
            getAdEventHandler().OnDidClick(mAdvert);
        }

        public void onRewardedVideoClosed(@NonNull String adUnitId) {
            getAdEventHandler().OnDidClose(mActivity, mAdvert);
            mActivity = null;
        }

        public void onRewardedVideoCompleted(@NonNull Set<String> adUnitIds, @NonNull MoPubReward moPubReward) {
            getAdEventHandler().OnVideoComplete(mAdvert);

            //Use MoPub's reward when no usable reward is configured on the request
            TMReward reward = mAdvert.getAdRequest().getReward();
            // MoPub's reward replaces the request's reward when none is usable. For example, a
            // configured reward named "coins" with value 0 becomes MoPub's label and amount. A
            // reward with a name and a non-zero value is kept as is.
            if (reward == null || reward.getReward_name() == null || reward.getReward_value() == 0) {
                mAdvert.getAdRequest().setReward(new TMReward(moPubReward.getLabel(), moPubReward.getAmount()));
            }
            // MoPub's success flag is passed through as the verification result, after the
            // completion event above.
            getAdEventHandler().OnRewardVerified(mActivity, mAdvert, moPubReward.isSuccessful());
        }
    }
}
