/*
 * Connects the Tapdaq mediation layer to the MoPub SDK. It builds credential keys from the device
 * form factor and, for interstitials, its orientation, and looks up MoPub ad unit ids with them.
 * It creates MoPub banners, interstitials and rewarded videos, and turns MoPub callbacks into
 * TapdaqAdEventHandler events. Two fields keep one static and one video interstitial between load
 * and show. Rewarded video goes through the static MoPubRewardedVideos, which holds one listener
 * at a time. Load callbacks store a shared id per ad type and placement tag, and the show methods
 * read it back.
 */
package com.tapdaq.adapters;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;

import com.mopub.common.MediationSettings;
import com.mopub.common.MoPubBrowser;
import com.mopub.common.MoPubReward;
import com.mopub.mobileads.MoPubActivity;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;
import com.mopub.mobileads.MoPubRewardedVideoListener;
import com.mopub.mobileads.MoPubRewardedVideos;
import com.mopub.mobileads.MoPubView;
import com.mopub.mobileads.MraidActivity;
import com.mopub.mobileads.MraidVideoPlayerActivity;
import com.mopub.mobileads.RewardedMraidActivity;
import com.tapdaq.sdk.adnetworks.TapdaqAd;
import com.tapdaq.sdk.common.TMAdError;
import com.tapdaq.sdk.common.TMAdapter;
import com.tapdaq.sdk.common.TMBannerAdSizes;
import com.tapdaq.sdk.helpers.TDDeviceInfo;
import com.tapdaq.sdk.helpers.TLog;
import com.tapdaq.sdk.listeners.TMAdListenerBase;
import com.tapdaq.sdk.listeners.TMRewardAdListenerBase;
import com.tapdaq.sdk.listeners.TapdaqAdEventHandler;
import com.tapdaq.sdk.model.TMAdSize;
import com.tapdaq.sdk.model.launch.TMReward;

import java.util.Locale;
import java.util.Set;

public class TMMoPubAdapter extends TMAdapter{

    //==============================================================================================
    // Variables
    //==============================================================================================


    private MoPubInterstitial mStaticInterstitial;
    /**
     * Holds the video interstitial between loadVideo and showVideo, as mStaticInterstitial does
     * for static ones. Each new load replaces the reference, and onInterstitialDismissed destroys
     * and clears whichever field still points at the dismissed instance.
     */
    private MoPubInterstitial mVideoInterstitial;

    //==============================================================================================
    // Initialization
    //==============================================================================================


    @Override
    public void initialise(final Activity activity) {
        super.initialise(activity);
        // With a null activity no MoPub setup runs and no adapter state is set, so the adapter is
        // neither INITIATED nor FAILED.
        if (activity != null) {
            try {
                // On the UI thread runOnUiThread runs the Runnable at once, inside this try. From
                // any other thread it posts the Runnable to run later, outside the try.
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        // MoPubRewardedVideos must be set up before loadRewardedVideo or
                        // showRewardedVideo use it. An empty MediationSettings array passes no
                        // per-network settings.
                        MoPubRewardedVideos.initializeRewardedVideo(activity, new MediationSettings[0]);
                        // INITIATED is set only after MoPub's rewarded setup has returned inside
                        // the Runnable.
                        setState(activity, ADAPTER_STATUS.INITIATED);
                    }
                });
            } catch (Exception e) {
                TLog.error(e);
                // FAILED is reached only when an exception is thrown while this method runs.
                setState(activity, ADAPTER_STATUS.FAILED);
            }
        }

    }

    //==============================================================================================
    // Get Adapter Info
    //==============================================================================================


    @Override
    public String getAdapterVersion() {
        return "5.10.0";
    }

    @Override
    public String getName() {
        return "MoPub";
    }

    @Override
    public int getID() {
        return 12;
    }

    //==============================================================================================
    // Get Ad Info
    //==============================================================================================


    /**
     * @param context
     * @param sizes   for all Ad formats that need a size (banner ads)
     * @return <b> null </b> when ad size is invalid or when no id for this size
     */
    private String getBannerId(Context context, TMAdSize sizes) {
        // Stays empty for any size other than the four known ones, so the key ends in an
        // underscore, for example "banner_id_phone_".
        String size = "";
        if(sizes.name.equals(TMBannerAdSizes.STANDARD.name)){
            size = "standard";
        }
        else if(sizes.name.equals(TMBannerAdSizes.MEDIUM_RECT.name)){
            size = "medium";
        }
        else if(sizes.name.equals(TMBannerAdSizes.LEADERBOARD.name)){
            size = "leaderboard";
        }
        else if(sizes.name.equals(TMBannerAdSizes.SKYSCRAPER.name)){
            size = "skyscraper";
        }
        // For MEDIUM_RECT on a phone this gives "banner_id_phone_medium"; for LEADERBOARD on a
        // tablet, "banner_id_tablet_leaderboard".
        String key = String.format(Locale.ENGLISH, "banner_id_%s_%s", TDDeviceInfo.isTablet(context)? "tablet" : "phone", size);
        // Every caller treats a null result as "format not available".
        return getCredentialsString(key);
    }

    // Interstitial ids depend on the device orientation

    protected String getInterstitialId(Context context) {
        // A tablet held sideways gives "interstitial_id_tablet_landscape". The id looked up can
        // change when the device rotates.
        String key = String.format(Locale.ENGLISH, "interstitial_id_%s_%s", TDDeviceInfo.isTablet(context) ? "tablet" : "phone",
                TDDeviceInfo.isDevicePortrait(context) ? "portrait" : "landscape");

        return getCredentialsString(key);
    }

    protected String getVideoId(Context context) {
        // Same shape as the static interstitial key with a "video_" prefix, for example
        // "video_interstitial_id_phone_portrait".
        String key = String.format(Locale.ENGLISH, "video_interstitial_id_%s_%s", TDDeviceInfo.isTablet(context)? "tablet" : "phone",
                TDDeviceInfo.isDevicePortrait(context) ? "portrait" : "landscape");

        return getCredentialsString(key);
    }

    protected String getRewardedVideoId(Context context) {
        // Depends only on form factor, so the rewarded id stays the same across rotation.
        // isRewardInterstitialReady and showRewardedVideo work it out again instead of storing it.
        String key = String.format(Locale.ENGLISH, "rewarded_video_id_%s", TDDeviceInfo.isTablet(context) ? "tablet" : "phone");

        return getCredentialsString(key);
    }

    //==============================================================================================
    // Internal checks
    //==============================================================================================


    @Override
    public boolean isInitialised(Context context) {
        // The adapter counts as usable if any one placement id is configured.
        return getBannerId(context, TMBannerAdSizes.STANDARD) != null
                || getBannerId(context, TMBannerAdSizes.MEDIUM_RECT) != null
                || getBannerId(context, TMBannerAdSizes.LEADERBOARD) != null
                || getBannerId(context, TMBannerAdSizes.SKYSCRAPER) != null
                || getInterstitialId(context) != null
                || getVideoId(context) != null
                || getRewardedVideoId(context) != null;
    }

    @Override
    public boolean isBannerAvailable(Context context, TMAdSize sizes) {
        // A banner needs the MoPubBrowser activity as well as an id for the requested size.
        return isActivityAvailable(context, MoPubBrowser.class) && getBannerId(context, sizes) != null;
    }

    @Override
    public boolean canDisplayInterstitial(Context context) {
        // Both MoPub activities and an orientation-specific interstitial id are required.
        // loadInterstitial relies on this check before it creates the interstitial.
        return isActivityAvailable(context, MoPubActivity.class) && isActivityAvailable(context, MoPubBrowser.class) && getInterstitialId(context) != null;
    }

    @Override
    public boolean canDisplayVideo(Context context){
        return isActivityAvailable(context, MoPubActivity.class) && isActivityAvailable(context, MoPubBrowser.class) && getVideoId(context)!= null;
    }

    @Override
    public boolean canDisplayRewardedVideo(Context context) {
        // Rewarded video checks five activity classes, more than any other format, plus the
        // form-factor rewarded id.
        return isActivityAvailable(context, MoPubActivity.class)
                && isActivityAvailable(context, MoPubBrowser.class)
                && isActivityAvailable(context, MraidActivity.class)
                && isActivityAvailable(context, MraidVideoPlayerActivity.class)
                && isActivityAvailable(context, RewardedMraidActivity.class)
                && getRewardedVideoId(context) != null;
    }

    @Override
    public boolean isStaticInterstitialReady(Activity activity) {
        // Null before the first load and again after a dismissal, so this is false in both cases.
        return mStaticInterstitial != null && mStaticInterstitial.isReady();
    }

    @Override
    public boolean isVideoInterstitialReady(Activity activity) {
        return mVideoInterstitial != null && mVideoInterstitial.isReady();
    }

    @Override
    public boolean isRewardInterstitialReady(Activity activity) {
        // Asks MoPub directly by ad unit id, because no rewarded object is kept in a field.
        return MoPubRewardedVideos.hasRewardedVideo(getRewardedVideoId(activity));
    }

    //==============================================================================================
    // Request ads
    //==============================================================================================


    @Override
    public ViewGroup loadAd(Activity activity, final String shared_id, TMAdSize sizes, final String placementTag, final TMAdListenerBase listener) {

        // The TapdaqAd is built before the id check, so a missing id can still be reported against
        // it.
        final TapdaqAd advert = new TapdaqAd(shared_id, 0, placementTag, getName(), isPublisherKeys(), getVersionID(activity))
                .withTimeout(activity, listener);
        String adUnitId = getBannerId(activity, sizes);
        if(adUnitId != null) {
            MoPubView banner = new MoPubView(activity);
            banner.setAdUnitId(adUnitId);
            // Loading starts before the listener is attached on the next line. The returned view
            // is not in any layout yet, so the caller has to place it.
            banner.loadAd();

            banner.setBannerAdListener(new BannerListener(activity, advert, listener));
            return banner;
        }
        else{
            TMAdError error = new TMAdError(0, "MoPub Banner: No ad id available");
            TapdaqAdEventHandler.OnDidFailToLoad(activity, advert, error, listener);
        }
        // Reached only when no id was found. The failure has already gone to the listener, so
        // callers get null and a failure event together.
        return null;
    }

    @Override
    public void destroyBanner(View adView) {
        super.destroyBanner(adView);
        // Only MoPubView instances get MoPub's destroy. The base class call above handles the
        // common cleanup for every view.
        if(adView instanceof MoPubView){
            ((MoPubView) adView).destroy();

        }
    }

    @Override
    public void loadInterstitial(final Activity activity, final String shared_id, final String placementTag, final TMAdListenerBase listener) {
        final TapdaqAd advert = new TapdaqAd(shared_id, 1, placementTag, getName(), isPublisherKeys(), getVersionID(activity))
                .withTimeout(activity, listener);
        if(canDisplayInterstitial(activity)) {
            // getInterstitialId is read again here, so the orientation must be the same as during
            // the canDisplayInterstitial check just above.
            mStaticInterstitial = new MoPubInterstitial(activity, getInterstitialId(activity));
            mStaticInterstitial.setInterstitialAdListener(new MoPubListener(activity, advert, listener));
            mStaticInterstitial.load();
        }
        else{
            TMAdError error = new TMAdError(0, "MoPub Static Interstitial Unavailable");
            // A synchronous failure event here means no MoPub object is created and
            // mStaticInterstitial keeps its previous value.
            TapdaqAdEventHandler.OnDidFailToLoad(activity, advert, error, listener);
        }
    }

    @Override
    public void loadVideo(Activity activity, final String shared_id, final String placementTag, final TMAdListenerBase listener) {
        final TapdaqAd advert = new TapdaqAd(shared_id, 2, placementTag, getName(), isPublisherKeys(), getVersionID(activity))
                .withTimeout(activity, listener);
        if(canDisplayVideo(activity)) {
            // Replaces any video interstitial still held from an earlier load.
            mVideoInterstitial = new MoPubInterstitial(activity, getVideoId(activity));
            mVideoInterstitial.setInterstitialAdListener(new MoPubListener(activity, advert, listener));
            mVideoInterstitial.load();
        }
        else{
            TMAdError error = new TMAdError(0, "MoPub Video Interstitial Unavailable");
            TapdaqAdEventHandler.OnDidFailToLoad(activity, advert, error, listener);
        }
    }

    @Override
    public void loadRewardedVideo(final Activity activity, final String shared_id, final String placementTag, final TMAdListenerBase listener) {
        final TapdaqAd advert = new TapdaqAd(shared_id, 3, placementTag, getName(), isPublisherKeys(), getVersionID(activity)).withTimeout(activity, listener);

        if (canDisplayRewardedVideo(activity)) {
            // The listener is set before loading because MoPubRewardedVideos keeps a single
            // listener. Replacing it sends callbacks from any earlier rewarded load here instead.
            MoPubRewardedVideos.setRewardedVideoListener(new RewardedVideoListener(activity, advert, listener));
            final String adUnit = getRewardedVideoId(activity);
            // An empty anonymous MediationSettings is passed, so no extra per-load settings reach
            // MoPub.
            MoPubRewardedVideos.loadRewardedVideo(adUnit, new MediationSettings() {});
        } else {
            TMAdError error = new TMAdError(0, "MoPub Rewarded Ad Unavailable");
            TapdaqAdEventHandler.OnDidFailToLoad(activity, advert, error, listener);
        }
    }

    //==============================================================================================
    // Show also handles ready
    //==============================================================================================

    @Override
    public void showInterstitial(Activity activity, String placementTag, final TMAdListenerBase listener) {
        // The shared id is the one MoPubListener.onInterstitialLoaded stored under getSharedKey(1,
        // placementTag). The 1 must match the number loadInterstitial gives its TapdaqAd.
        final TapdaqAd advert = new TapdaqAd(getSharedId(getSharedKey(1, placementTag)), 1, placementTag, getName(), isPublisherKeys(), getVersionID(activity));
        // When no interstitial is ready the method returns without calling the listener.
        if(isStaticInterstitialReady(activity)){
            // A new listener replaces the load-time one, whose mActivity was set to null on load.
            // This one keeps the activity for the shown, clicked and dismissed events.
            mStaticInterstitial.setInterstitialAdListener(new MoPubListener(activity, advert, listener));
            mStaticInterstitial.show();
        }
    }

    @Override
    public void showVideo(Activity activity, String placementTag, final TMAdListenerBase listener) {
        // Reads back the shared id stored under type 2, the number loadVideo uses.
        final TapdaqAd advert =  new TapdaqAd(getSharedId(getSharedKey(2, placementTag)), 2, placementTag, getName(), isPublisherKeys(), getVersionID(activity));
        if(isVideoInterstitialReady(activity)){
            mVideoInterstitial.setInterstitialAdListener(new MoPubListener(activity, advert, listener));
            mVideoInterstitial.show();
        }
    }

    @Override
    public void showRewardedVideo(final Activity activity, String placementTag, final TMRewardAdListenerBase listener) {
        // The advert gets the shared id RewardedVideoListener.onRewardedVideoLoadSuccess stored
        // under type 3.
        final TapdaqAd advert = new TapdaqAd(getSharedId(getSharedKey(3, placementTag)), 3, placementTag, getName(), isPublisherKeys(), getVersionID(activity));

        String adUnit = getRewardedVideoId(activity);

        if (MoPubRewardedVideos.hasRewardedVideo(adUnit)) {
            // This listener holds a TMRewardAdListenerBase, so onRewardedVideoCompleted can report
            // the reward. It replaces the load-time listener for all later rewarded callbacks.
            MoPubRewardedVideos.setRewardedVideoListener(new RewardedVideoListener(activity, advert, listener));
            MoPubRewardedVideos.showRewardedVideo(adUnit);
        }
    }

    //==============================================================================================
    // Custom Listener
    //==============================================================================================

    private class BannerListener implements  MoPubView.BannerAdListener {

        /**
         * Cleared after the first load result, so later callbacks cannot use it.
         */
        private Activity mActivity;
        private TapdaqAd mAdvert;
        private TMAdListenerBase mAdListener;

        BannerListener(Activity activity, TapdaqAd advert, TMAdListenerBase listener) {
            mActivity = activity;
            mAdvert = advert;
            mAdListener = listener;
        }

        @Override
        public void onBannerLoaded(MoPubView banner) {
            TLog.debug("onBannerLoaded");
            TapdaqAdEventHandler.OnDidLoad(mActivity, mAdvert, mAdListener);
            // Releases the activity reference once the load outcome has been reported.
            mActivity = null;
        }

        @Override
        public void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode) {
            TLog.debug("onBannerFailed");
            // MoPub's error enum constant name becomes the error message.
            TMAdError error = new TMAdError(0, errorCode.name());
            TapdaqAdEventHandler.OnDidFailToLoad(mActivity, mAdvert, error, mAdListener);
            mActivity = null;
        }

        @Override
        public void onBannerClicked(MoPubView banner) {
            TLog.debug("onBannerClicked");
            // Uses the banner's own context because mActivity is already null by the time a click
            // can happen.
            Context context = banner.getContext();
            TapdaqAdEventHandler.OnDidClick(context, mAdvert, mAdListener);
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

    private class MoPubListener implements MoPubInterstitial.InterstitialAdListener {

        /**
         * Set to null after load, failure or dismissal. The listener installed by a show method
         * therefore still has its activity for the shown and clicked events.
         */
        private Activity mActivity;
        private TapdaqAd mAdvert;
        private TMAdListenerBase mAdListener;

        MoPubListener(Activity activity, TapdaqAd advert, TMAdListenerBase listener) {
            mActivity = activity;
            mAdvert = advert;
            mAdListener = listener;
        }

        @Override
        public void onInterstitialLoaded(MoPubInterstitial interstitial) {
            // Stores the shared id under a key made from the advert's type and placement tag.
            // showInterstitial and showVideo build that key again to get it back.
            setSharedId(getSharedKey(mAdvert.getType(), mAdvert.getPlacementTag()), mAdvert.getSharedId());
            TapdaqAdEventHandler.OnDidLoad(mActivity, mAdvert, mAdListener);
            mActivity = null;
        }

        @Override
        public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode) {
            TMAdError error = new TMAdError(0, errorCode.name());
            TapdaqAdEventHandler.OnDidFailToLoad(mActivity, mAdvert, error, mAdListener);
            mActivity = null;
        }

        @Override
        public void onInterstitialShown(MoPubInterstitial interstitial) {
            TapdaqAdEventHandler.OnDidDisplay(mActivity, mAdvert, mAdListener);
        }

        @Override
        public void onInterstitialClicked(MoPubInterstitial interstitial) {
            TapdaqAdEventHandler.OnDidClick(mActivity, mAdvert, mAdListener);
        }

        @Override
        public void onInterstitialDismissed(MoPubInterstitial interstitial) {
            TapdaqAdEventHandler.OnDidClose(mActivity, mAdvert, mAdListener);

            // Compares by identity, so only the field still holding this exact interstitial is
            // destroyed and cleared. If a newer load has already replaced the field, neither
            // branch runs.
            if(mStaticInterstitial == interstitial) {
                mStaticInterstitial.destroy();
                mStaticInterstitial = null;
            }
            else if (mVideoInterstitial == interstitial){
                mVideoInterstitial.destroy();
                mVideoInterstitial = null;
            }
            mActivity = null;
        }
    }

    private class RewardedVideoListener implements MoPubRewardedVideoListener {

        /**
         * Unlike the other listeners, this activity is never cleared. One instance can serve load,
         * display, close and completion when no show call replaces it.
         */
        private Activity mActivity;
        private TMAdListenerBase mAdListener;
        private TapdaqAd mAdvert;

        RewardedVideoListener(Activity activity, TapdaqAd advert, TMAdListenerBase listener) {
            mActivity = activity;
            mAdListener = listener;
            mAdvert = advert;
        }

        @Override
        public void onRewardedVideoLoadSuccess(@NonNull String adUnitId) {
            // Stores the shared id just as the interstitial listener does, for showRewardedVideo
            // to read back under type 3.
            setSharedId(getSharedKey(mAdvert.getType(), mAdvert.getPlacementTag()), mAdvert.getSharedId());
            TapdaqAdEventHandler.OnDidLoad(mActivity, mAdvert, mAdListener);
        }

        @Override
        public void onRewardedVideoLoadFailure(@NonNull String adUnitId, @NonNull MoPubErrorCode errorCode) {
            TMAdError error = new TMAdError(0, errorCode.name());
            TapdaqAdEventHandler.OnDidFailToLoad(mActivity, mAdvert, error, mAdListener);
        }

        @Override
        public void onRewardedVideoStarted(@NonNull String adUnitId) {
            TapdaqAdEventHandler.OnDidDisplay(mActivity, mAdvert, mAdListener);
        }

        @Override
        public void onRewardedVideoPlaybackError(@NonNull String adUnitId, @NonNull MoPubErrorCode errorCode) {

        }

        @Override
        public void onRewardedVideoClicked(@NonNull String adUnitId) {
            TapdaqAdEventHandler.OnDidClick(mActivity, mAdvert, mAdListener);
        }

        @Override
        public void onRewardedVideoClosed(@NonNull String adUnitId) {
            TapdaqAdEventHandler.OnDidClose(mActivity, mAdvert, mAdListener);
        }

        @Override
        public void onRewardedVideoCompleted(@NonNull Set<String> adUnitIds, @NonNull MoPubReward reward) {
            // The completion event is sent every time. A reward is built only when the listener
            // can receive one.
            TapdaqAdEventHandler.OnVideoComplete(mActivity, mAdvert);

            // True for the listener set by showRewardedVideo. The load-time listener is only a
            // TMAdListenerBase, so a completion it sees sends no reward.
            if (mAdListener instanceof TMRewardAdListenerBase) {

                // Combines the placement tag with MoPub's reward label and amount into the Tapdaq
                // reward.
                TMReward tapdaqReward = getReward(mAdvert.getPlacementTag(), reward.getLabel(), reward.getAmount());
                // MoPub's success flag is passed through unchanged, so the listener is told about
                // unsuccessful rewards too.
                TapdaqAdEventHandler.OnRewardVerified(mActivity, mAdvert, tapdaqReward, reward.isSuccessful(), (TMRewardAdListenerBase)mAdListener);
            }
        }
    }
}
