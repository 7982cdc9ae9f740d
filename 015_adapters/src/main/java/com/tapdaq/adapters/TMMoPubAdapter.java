/*
 * Connects the Tapdaq mediation layer to the MoPub SDK for banners, interstitials, video
 * interstitials and rewarded videos. initialise starts MoPub on the UI thread, using the first
 * credential ad unit ID as the app key, then applies consent and marks the adapter READY. Each
 * load method looks up a MoPub ad unit in the request's map, using a key built from ad type,
 * device type and orientation or banner size. It then starts a MoPub load and hands a TapdaqAd to
 * a listener that forwards the outcome to the shared ad event handler. Interstitials and videos
 * are stored with storeAd on load and removed on dismiss, so the show methods can find them
 * through getAd. Rewarded videos all go through one shared listener, which queues ads under their
 * ad unit.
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
import com.mopub.mobileads.MoPubRewardedVideoManager;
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

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class TMMoPubAdapter extends TMAdapter {

    /**
     * The one rewarded listener used for every rewarded load and show. MoPub is pointed at it
     * again before each rewarded load and show, and its queues persist between those calls.
     */
    private RewardedVideoListener mRewardedVideoListener = new RewardedVideoListener();

    // Init
    @Override
    public void initialise(Activity activity, TDNetwork network) {
        super.initialise(activity, network);
        // Continues only when the base class is in the waiting state after super.initialise; any
        // other state returns without calling MoPub.
        if (!isWaitingState()) {
            return;
        }

        try {
            // When called on the UI thread, runOnUiThread runs the block at once, so exceptions
            // from it reach the catch below. From another thread it is only posted, and the
            // adapter stays in its current state until the listener fires.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The app key comes from getAppId, so it is the first configured ad unit ID
                    // when one exists.
                    SdkConfiguration sdkConfiguration = new SdkConfiguration.Builder(getAppId()).build();
                    MoPub.initializeSdk(activity, sdkConfiguration, new SdkInitializationListener() {
                        @Override
                        public void onInitializationFinished() {
                            // setConsent skips its MoPub step when the personal info manager is
                            // null. Consent is therefore pushed only once initialisation has
                            // finished, and before the state turns READY.
                            setConsent(activity, Tapdaq.getInstance().isConsentGiven(activity));
                            setState(activity, TDAdapterStatus.READY);
                        }
                    });
                }
            });
        } catch (Exception e) {
            TLog.error(e);
            // Only failures caught here mark the adapter FAILED. An initialisation that never
            // calls back leaves the state unchanged.
            setState(activity, TDAdapterStatus.FAILED);
        }
    }

    /**
     * Takes the first entry of the credentials' ad unit ID list, so ["a", "b"] gives "a". A null
     * network, null credentials, or a null or empty list falls back to the base class value.
     */
    @Override
    protected String getAppId() {
        if (getNetwork() != null && getNetwork().getCredentials() != null) {
            List<String> ids = getNetwork().getCredentials().getAdUnitIDs();
            if (ids != null && !ids.isEmpty()) {
                return ids.get(0);
            }
        }

        return super.getAppId();
    }

    /**
     * The base class records the consent first. MoPub is only told when the config reports GDPR
     * status TRUE; any other status leaves MoPub's consent untouched.
     */
    @Override
    public void setConsent(Context context, boolean hasConsent) {
        super.setConsent(context, hasConsent);

        if (Tapdaq.getInstance().config().isUserSubjectToGDPR() == STATUS.TRUE) {
            PersonalInfoManager mPersonalInfoManager = MoPub.getPersonalInformationManager();
            if (mPersonalInfoManager != null) {
                if (hasConsent) {
                    mPersonalInfoManager.grantConsent();
                } else {
                    mPersonalInfoManager.revokeConsent();
                }
            }
        }
    }

    public String getAdapterVersion() {
        return "7.2.0";
    }

    /**
     * Reads MoPub's static SDK_VERSION field by reflection. The argument to get is ignored for a
     * static field. A missing or inaccessible field is logged, and the base class version is
     * returned.
     */
    @Override
    public String getSdkVersion() {
        try {
            Field version = MoPub.class.getDeclaredField("SDK_VERSION");
            return (String) version.get(String.class);
        } catch (Exception e) {
            TLog.error(e);
        }
        return super.getSdkVersion();
    }

    public int getID() {
        return 9;
    }

    /**
     * True whenever getAppId resolves to non-null, which includes the base class fallback.
     */
    public boolean hasCredentials(Context ctx) {
        return (getAppId() != null);
    }

    /**
     * True only when each of the five MoPub activities is available in the context; any one
     * missing gives false.
     */
    public boolean hasRequiredActivities(Context context) {
        return TDActivityUtil.IsActivityAvailable(context, MoPubActivity.class)
                && TDActivityUtil.IsActivityAvailable(context, MraidActivity.class)
                && TDActivityUtil.IsActivityAvailable(context, MoPubBrowser.class)
                && TDActivityUtil.IsActivityAvailable(context, MraidVideoPlayerActivity.class)
                && TDActivityUtil.IsActivityAvailable(context, RewardedMraidActivity.class);
    }

    /**
     * Depends only on the MoPub browser activity; the requested size is not checked here.
     */
    public boolean isBannerAvailable(Context context, TMAdSize size) {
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

    // Helpers
    public boolean isAdReady(Activity activity, TDAdRequest adRequest) {
        // Types 1 and 2 need an interstitial that the load listener stored and that MoPub reports
        // as ready. Type 3 asks MoPub directly using the request's ad unit ID. Banners and any
        // other type give false.
        switch (adRequest.getType()) {
            case 1:
            case 2: {
                MoPubInterstitial ad = getAd(MoPubInterstitial.class, adRequest);
                return ad != null && ad.isReady();
            }
            case 3: {
                return MoPubRewardedVideos.hasRewardedVideo(adRequest.getAdUnitId());
            }
            default: {
                return false;
            }
        }
    }

    /**
     * Serves the non-banner types, none of which reads the size.
     */
    private String getAdUnitId(Context context, TDAdRequest adRequest) {
        return getAdUnitId(context, adRequest, null);
    }

    /**
     * Builds a lookup key and resolves it against the request's ad unit map. For example, a tablet
     * banner of size medium_rect gives banner_id_tablet_medium, and a phone rewarded video gives
     * rewarded_video_id_phone. A null map or a missing key returns null.
     */
    private String getAdUnitId(Context context, TDAdRequest adRequest, TMAdSize adSize) {
        String orientation = TDDeviceInfo.getDeviceOrientation(context);
        String deviceType = TDDeviceInfo.isTablet(context) ? "tablet" : "phone";

        String adUnitName = null;

        // Ad types: 0 banner, 1 interstitial, 2 video, 3 rewarded video
        switch (adRequest.getType()) {
            case 0: {
                String bannerSize = null;

                // Only medium_rect is renamed; the other three names map to themselves. An
                // unrecognised name leaves bannerSize null, which formats as the text null, for
                // example banner_id_phone_null.
                if (adSize.name.equalsIgnoreCase("standard")) {
                    bannerSize = "standard";
                } else if (adSize.name.equalsIgnoreCase("medium_rect")) {
                    bannerSize = "medium";
                } else if (adSize.name.equalsIgnoreCase("leaderboard")) {
                    bannerSize = "leaderboard";
                } else if (adSize.name.equalsIgnoreCase("skyscraper")) {
                    bannerSize = "skyscraper";
                }
                adUnitName = String.format(Locale.ENGLISH, "banner_id_%s_%s", deviceType, bannerSize);
                break;
            }
            case 1: {
                // Interstitial and video keys add the orientation string from TDDeviceInfo. This
                // means a unit configured for only one orientation resolves to null in the other.
                adUnitName = String.format(Locale.ENGLISH, "interstitial_id_%s_%s", deviceType, orientation);
                break;
            }
            case 2: {
                adUnitName = String.format(Locale.ENGLISH, "video_interstitial_id_%s_%s", deviceType, orientation);
                break;
            }
            case 3: {
                adUnitName = String.format(Locale.ENGLISH, "rewarded_video_id_%s", deviceType);
                break;
            }
        }

        if (adRequest.getAdUnitIds() != null && adRequest.getAdUnitIds().containsKey(adUnitName)) {
            return adRequest.getAdUnitIds().get(adUnitName);
        }

        return null;
    }

    // Load
    public ViewGroup loadAd(Activity activity, TMAdSize size, TDAdRequest adRequest) {
        // The ad record, with its timeout set from this activity and request, is created first.
        // Both the missing-ID failure and the listener then report against the same object.
        TapdaqAd advert = new TapdaqAd(getStatsManager(), adRequest, getName()).withTimeout(activity, adRequest);

        String id = getAdUnitId(activity, adRequest, size);
        if (id != null) {
            MoPubView banner = new MoPubView(activity);
            // With auto-refresh off, the view loads only from the loadAd call here, so the
            // listener reports one load for this advert.
            banner.setAutorefreshEnabled(false);
            banner.setAdUnitId(id);
            banner.loadAd();
            banner.setBannerAdListener(new BannerListener(activity, advert));
            // The view is returned before its ad arrives; the outcome reaches the event handler
            // through BannerListener.
            return banner;
        } else {
            // A missing ad unit reports error 1001 and returns null instead of a view.
            getAdEventHandler().OnDidFailToLoad(activity, advert, adRequest, new TMAdError(1001, "Ad config ID missing"));
        }
        return null;
    }

    @Override
    public void destroyBanner(View view) {
        // Base cleanup runs first; MoPub views are then destroyed, while other views get only the
        // base handling.
        super.destroyBanner(view);
        if (view instanceof MoPubView) {
            ((MoPubView) view).destroy();
        }
    }

    /**
     * Creates a new MoPubInterstitial for each request. Its listener stores it on load, which is
     * what later lets isAdReady and showInterstitial find it.
     */
    public void loadInterstitial(Activity activity, TDAdRequest adRequest) {
        TapdaqAd advert = new TapdaqAd(getStatsManager(), adRequest, getName()).withTimeout(activity, adRequest);

        String id = getAdUnitId(activity, adRequest);
        if (id != null) {
            MoPubInterstitial interstitial = new MoPubInterstitial(activity, id);
            interstitial.setInterstitialAdListener(new MoPubListener(activity, advert));
            interstitial.load();
        } else {
            TMAdError error = new TMAdError(1000, "Failed to load ad");
            getAdEventHandler().OnDidFailToLoad(activity, advert, adRequest, error);
        }
    }

    /**
     * Follows the same path as loadInterstitial and differs only in the video_interstitial key its
     * ad unit is looked up by.
     */
    public void loadVideo(Activity activity, TDAdRequest adRequest) {
        TapdaqAd advert = new TapdaqAd(getStatsManager(), adRequest, getName()).withTimeout(activity, adRequest);

        String id = getAdUnitId(activity, adRequest);
        if (id != null) {
            MoPubInterstitial interstitial = new MoPubInterstitial(activity, id);
            interstitial.setInterstitialAdListener(new MoPubListener(activity, advert));
            interstitial.load();
        } else {
            TMAdError error = new TMAdError(1000, "Failed to load ad");
            getAdEventHandler().OnDidFailToLoad(activity, advert, adRequest, error);
        }
    }

    /**
     * The advert is created with a timeout even when MoPub already holds a video and the load is
     * reported at once.
     */
    public void loadRewardedVideo(Activity activity, TDAdRequest adRequest) {
        TapdaqAd advert = new TapdaqAd(getStatsManager(), adRequest, getName()).withTimeout(activity, adRequest);
        String id = getAdUnitId(activity, adRequest);

        if (id != null) {
            if (MoPubRewardedVideos.hasRewardedVideo(id)) {
                // An ad already held for this unit is reported as loaded without queueing the
                // advert or sending a new request.
                getAdEventHandler().OnDidLoad(advert);
            } else {
                // A single shared listener serves every rewarded request: the ad is queued here
                // under its ad unit and resolved by the next load callback that names that unit.
                mRewardedVideoListener.addAd(activity, id, advert);
                MoPubRewardedVideos.setRewardedVideoListener(mRewardedVideoListener);
                // The only request value set is the Tapdaq user ID, and only when the config says
                // to forward it; the other parameters stay null.
                MoPubRewardedVideoManager.RequestParameters requestParameters = new MoPubRewardedVideoManager.RequestParameters(null, null, null,
                        Tapdaq.getInstance().config().shouldForwardUserId() ? Tapdaq.getInstance().config().getUserId() : null);
                MoPubRewardedVideos.loadRewardedVideo(id, requestParameters, new MediationSettings[]{new MediationSettings() {}});
            }
        } else {
            TMAdError error = new TMAdError(1000, "Failed to load ad");
            getAdEventHandler().OnDidFailToLoad(activity, advert, adRequest, error);
        }
    }

    // Show
    public void showInterstitial(Activity activity, TDAdRequest adRequest) {
        // No timeout is attached, since only display events follow. The new listener replaces the
        // load listener, so show, click and dismiss events report to this advert.
        TapdaqAd advert = new TapdaqAd(getStatsManager(), adRequest, getName());

        if (isAdReady(activity, adRequest)) {
            // isAdReady above has already confirmed that a stored interstitial exists, so the getAd
            // result is non-null here.
            MoPubInterstitial interstitial = getAd(MoPubInterstitial.class, adRequest);
            interstitial.setInterstitialAdListener(new MoPubListener(activity, advert));
            interstitial.show();
        } else {
            // Without a ready ad, display fails with 1020; nothing is loaded or removed.
            getAdEventHandler().OnDidFailToDisplay(advert, new TMAdError(1020, "No Ad loaded"));
        }
    }

    /**
     * Same steps as showInterstitial, applied to video interstitials stored by loadVideo.
     */
    public void showVideo(Activity activity, TDAdRequest adRequest) {
        TapdaqAd advert = new TapdaqAd(getStatsManager(), adRequest, getName());

        if (isAdReady(activity, adRequest)) {
            MoPubInterstitial interstitial = getAd(MoPubInterstitial.class, adRequest);
            interstitial.setInterstitialAdListener(new MoPubListener(activity, advert));
            interstitial.show();
        } else {
            getAdEventHandler().OnDidFailToDisplay(advert, new TMAdError(1020, "No Ad loaded"));
        }
    }

    @Override
    public void showRewardedVideo(Activity activity, TDAdRequest adRequest) {
        super.showRewardedVideo(activity, adRequest);
        TapdaqAd advert = new TapdaqAd(getStatsManager(), adRequest, getName());
        // The unit is resolved again from the request and the device type, so it matches the unit
        // that loadRewardedVideo used for the same request on the same device.
        String id = getAdUnitId(activity, adRequest);

        if (MoPubRewardedVideos.hasRewardedVideo(id)) {
            // The ad is queued again for display, so start, click, complete and close events reach
            // it; onRewardedVideoClosed empties the unit's queue afterwards.
            mRewardedVideoListener.addAd(activity, id, advert);
            MoPubRewardedVideos.setRewardedVideoListener(mRewardedVideoListener);
            MoPubRewardedVideos.showRewardedVideo(id);
        } else {
            // When MoPub holds no video for the unit, display fails with 1020 and nothing is
            // queued.
            getAdEventHandler().OnDidFailToDisplay(advert, new TMAdError(1020, "No Ad loaded"));
        }
    }

    /**
     * Reports the events of one banner advert. The activity is dropped after load or failure
     * because the later click event needs only the advert.
     */
    private class BannerListener implements MoPubView.BannerAdListener {
        private Activity mActivity;
        private TapdaqAd mAdvert;

        BannerListener(Activity activity, TapdaqAd advert) {
            mActivity = activity;
            mAdvert = advert;
        }

        @Override
        public void onBannerLoaded(MoPubView banner) {
            TLog.debug("onBannerLoaded");

            getAdEventHandler().OnDidLoad(mAdvert);
            mActivity = null;
        }

        @Override
        public void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode) {
            TLog.debug("onBannerFailed");
            // The MoPub error's enum name becomes the message under code 18000, so the caller sees
            // MoPub's reason as text.
            TMAdError error = new TMAdError(18000, errorCode.name());
            getAdEventHandler().OnDidFailToLoad(mActivity, mAdvert, mAdvert.getAdRequest(), error);
            mActivity = null;
        }

        @Override
        public void onBannerClicked(MoPubView banner) {
            TLog.debug("onBannerClicked");
            getAdEventHandler().OnDidClick(mAdvert);
        }

        @Override
        public void onBannerExpanded(MoPubView banner) {
            TLog.debug("onBannerExpanded");
        }

        @Override
        public void onBannerCollapsed(MoPubView banner) {
            TLog.debug("onBannerCollapsed");
        }
    }

    /**
     * One instance is made per load and a fresh one per show. This is why mActivity is still set
     * when onInterstitialShown and onInterstitialDismissed run after a show.
     */
    private class MoPubListener implements MoPubInterstitial.InterstitialAdListener {
        private Activity mActivity;
        private TapdaqAd mAdvert;

        MoPubListener(Activity activity, TapdaqAd advert) {
            mActivity = activity;
            mAdvert = advert;
        }

        @Override
        public void onInterstitialLoaded(MoPubInterstitial interstitial) {
            // The interstitial is stored under its request before OnDidLoad, so a show triggered
            // by the load event already finds it through isAdReady.
            storeAd(interstitial, mAdvert.getAdRequest());
            getAdEventHandler().OnDidLoad(mAdvert);
            mActivity = null;
        }

        @Override
        public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode) {
            TMAdError error = new TMAdError(18000, errorCode.name());
            getAdEventHandler().OnDidFailToLoad(mActivity, mAdvert, mAdvert.getAdRequest(), error);
            mActivity = null;
        }

        @Override
        public void onInterstitialShown(MoPubInterstitial interstitial) {
            getAdEventHandler().OnDidDisplay(mActivity, mAdvert);
        }

        @Override
        public void onInterstitialClicked(MoPubInterstitial interstitial) {
            getAdEventHandler().OnDidClick(mAdvert);
        }

        @Override
        public void onInterstitialDismissed(MoPubInterstitial interstitial) {
            // Destroying the MoPub object and removing the stored entry makes isAdReady false for
            // this request until a new load. The close event still gets the activity before it is
            // cleared.
            interstitial.destroy();
            removeAd(mAdvert.getAdRequest());
            getAdEventHandler().OnDidClose(mActivity, mAdvert);
            mActivity = null;
        }
    }

    /**
     * Maps each ad unit ID to the adverts queued for it. A single mActivity is shared by all
     * units, and the latest addAd sets it. Load success, load failure and close remove a unit's
     * queue, while start, playback error, click and completion leave it in place.
     */
    private class RewardedVideoListener implements MoPubRewardedVideoListener {

        private Activity mActivity;
        private Map<String, List<TapdaqAd>> mAdverts = new HashMap<>();

        RewardedVideoListener() {
        }

        /**
         * Duplicates are kept. If two loads for one unit are queued before MoPub answers, a single
         * success callback reports OnDidLoad to both.
         */
        void addAd(Activity activity, String adUnitId, TapdaqAd advert) {
            mActivity = activity;
            if (!mAdverts.containsKey(adUnitId)) {
                mAdverts.put(adUnitId, new ArrayList<TapdaqAd>());
            }
            mAdverts.get(adUnitId).add(advert);
        }

        // A copy of the ads queued for one ad unit, so callbacks reach only the ads of the unit
        // they name.
        private List<TapdaqAd> getAds(String adUnitId) {
            // An unknown unit yields an empty list, so callbacks for units with nothing queued
            // send no events.
            return mAdverts.containsKey(adUnitId) ? new ArrayList<>(mAdverts.get(adUnitId)) : new ArrayList<TapdaqAd>();
        }

        @Override
        public void onRewardedVideoLoadSuccess(@NonNull String adUnitId) {
            TLog.debug(String.format(Locale.ENGLISH, "%s - onRewardedVideoLoadSuccess - %s", getName(), adUnitId));
            List<TapdaqAd> ads = getAds(adUnitId);
            for (TapdaqAd ad : ads) {
                getAdEventHandler().OnDidLoad(ad);
            }
            // The queue is dropped after success, which is why showRewardedVideo queues the advert
            // again before showing.
            mAdverts.remove(adUnitId);
            mActivity = null;
        }

        @Override
        public void onRewardedVideoLoadFailure(@NonNull String adUnitId, @NonNull MoPubErrorCode errorCode) {
            TLog.debug(String.format(Locale.ENGLISH, "%s - onRewardedVideoLoadFailure - %s - %s", getName(), adUnitId, errorCode.name()));
            TMAdError error = new TMAdError(18000, errorCode.name());
            List<TapdaqAd> ads = getAds(adUnitId);
            for (TapdaqAd ad : ads) {
                // Each queued ad fails with the same 18000 error built from MoPub's code, using
                // the latest stored activity.
                getAdEventHandler().OnDidFailToLoad(mActivity, ad, ad.getAdRequest(), error);
            }
            mAdverts.remove(adUnitId);
            mActivity = null;
        }

        @Override
        public void onRewardedVideoStarted(@NonNull String adUnitId) {
            TLog.debug(String.format(Locale.ENGLISH, "%s - onRewardedVideoStarted - %s", getName(), adUnitId));
            List<TapdaqAd> ads = getAds(adUnitId);
            for (TapdaqAd ad : ads) {
                // Start, playback error and click events go to every ad queued for the unit,
                // including any left over from the load that showRewardedVideo queued again.
                getAdEventHandler().OnDidDisplay(mActivity, ad);
            }
        }

        @Override
        public void onRewardedVideoPlaybackError(@NonNull String adUnitId, @NonNull MoPubErrorCode errorCode) {
            TLog.debug(String.format(Locale.ENGLISH, "%s - onRewardedVideoPlaybackError - %s - %s", getName(), adUnitId, errorCode.name()));
            List<TapdaqAd> ads = getAds(adUnitId);
            for (TapdaqAd ad : ads) {
                getAdEventHandler().OnDidFailToDisplay(ad, new TMAdError(18000, errorCode.toString()));
            }
        }

        @Override
        public void onRewardedVideoClicked(@NonNull String adUnitId) {
            TLog.debug(String.format(Locale.ENGLISH, "%s - onRewardedVideoClicked - %s", getName(), adUnitId));
            List<TapdaqAd> ads = getAds(adUnitId);
            for (TapdaqAd ad : ads) {
                getAdEventHandler().OnDidClick(ad);
            }
        }

        @Override
        public void onRewardedVideoClosed(@NonNull String adUnitId) {
            TLog.debug(String.format(Locale.ENGLISH, "%s - onRewardedVideoClosed - %s", getName(), adUnitId));
            Activity activity = mActivity;
            List<TapdaqAd> ads = getAds(adUnitId);
            for (TapdaqAd ad : ads) {
                getAdEventHandler().OnDidClose(activity, ad);
            }
            // Closing ends the display cycle for this unit; a later show must queue its advert
            // again.
            mAdverts.remove(adUnitId);
            mActivity = null;
        }

        @Override
        public void onRewardedVideoCompleted(@NonNull Set<String> adUnitIds, @NonNull MoPubReward reward) {
            TLog.debug(String.format(Locale.ENGLISH, "%s - onRewardedVideoCompleted - %s", getName(), adUnitIds));
            // Completion can name several units. The ads of each unit are gathered, and every one
            // gets OnVideoComplete and then the reward result from MoPub's success flag. The
            // queues stay until close.
            List<TapdaqAd> ads = new ArrayList<>();
            for (String adUnitId : adUnitIds) {
                ads.addAll(getAds(adUnitId));
            }
            for (TapdaqAd ad : ads) {
                getAdEventHandler().OnVideoComplete(ad);
                getAdEventHandler().OnRewardVerified(mActivity, ad, reward.isSuccessful());
            }
        }
    }
}
