/*
 * Adapts the PlayableAds SDK to the mediation base class for video and rewarded video ads.
 * initialise must run first: it starts the SDK on the UI thread with auto-loading off, so ads are
 * fetched only through the load methods. Each load and each show builds a fresh ad record and a
 * fresh ZPlayListener. The listener turns the SDK's callbacks into the base class's load, display,
 * click, reward and close events.
 */
package com.tapdaq.adapters;

import android.app.Activity;
import android.content.Context;

import com.playableads.PlayLoadingListener;
import com.playableads.PlayPreloadingListener;
import com.playableads.PlayableAds;
import com.playableads.constants.BusinessConstants;
import com.tapdaq.sdk.adnetworks.TDAdRequest;
import com.tapdaq.sdk.adnetworks.TapdaqAd;
import com.tapdaq.sdk.common.TMAdError;
import com.tapdaq.sdk.common.TMAdapter;
import com.tapdaq.sdk.helpers.TLog;

import java.lang.reflect.Field;
import java.util.Locale;

public class TMZPlayAdapter extends TMAdapter
{
    @Override
    public int getID()
    {
        return 15;
    }

    @Override
    public String getAdapterVersion()
    {
        return "6.4.0";
    }

    @Override
    public String getSdkVersion()
    {
        try {
            // Reads the SDK's static VERSION constant by reflection; since the field is static,
            // the object passed to get is ignored.
            Field field = BusinessConstants.class.getDeclaredField("VERSION");
            String fieldValue = (String) field.get(String.class);
            return fieldValue;
        } catch (Exception e) {
            TLog.error(e);
        }
        return super.getSdkVersion();
    }

    @Override
    public void initialise(final Activity activity)
    {
        // The base class runs first even when the early return below skips the SDK setup.
        super.initialise(activity);

        if (activity == null || getAppId(activity) == null) return;

        // The state becomes INITIATED only after the posted runnable runs, so callers on the UI
        // thread see it set on a later turn, not when initialise returns.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PlayableAds.init(activity, getAppId(activity));
                // With auto-load off, ads are fetched only through requestPlayableAds in loadVideo
                // and loadRewardedVideo.
                PlayableAds.getInstance().setAutoLoadAd(false);
                setState(activity, ADAPTER_STATUS.INITIATED);
            }
        });
    }

    @Override
    public boolean canDisplayVideo(Context context)
    {
        return getVideoId(context) != null;
    }

    @Override
    public boolean canDisplayRewardedVideo(Context context)
    {
        return getRewardedVideoId(context) != null;
    }

    @Override
    public boolean isAdReady(final Activity activity, TDAdRequest adRequest)
    {
        // Request type 2 checks the video unit and 3 the rewarded unit; every other type is
        // reported as not ready.
        switch (adRequest.getType())
        {
            case 2: // video
                return PlayableAds.getInstance().canPresentAd(getVideoId(activity));
            case 3: // rewarded video
                return PlayableAds.getInstance().canPresentAd(getRewardedVideoId(activity));
        }

        return false;
    }

    @Override
    public void loadVideo(final Activity activity, final TDAdRequest adRequest)
    {
        super.loadVideo(activity, adRequest);
        // withTimeout ties the load to the request's timeout; the display records in the show
        // methods are built without it.
        final TapdaqAd ad = new TapdaqAd(
                getStatsManager(),
                adRequest,
                getName(),
                getTimeout(adRequest.getType()),
                isPublisherKeys(),
                getVersionID(activity)
        ).withTimeout(activity, adRequest);

        if (getVideoId(activity) != null) {
            PlayableAds.getInstance().requestPlayableAds(getVideoId(activity), new ZPlayListener(activity, ad));
        } else {
            // With no video unit configured, the load fails at once with code 1000 and the SDK is
            // not called.
            getAdEventHandler().OnDidFailToLoad(activity, ad, adRequest, new TMAdError(1000, "Failed to load ad"));
        }
    }

    @Override
    public void loadRewardedVideo(final Activity activity, final TDAdRequest adRequest)
    {
        super.loadRewardedVideo(activity, adRequest);
        final TapdaqAd ad = new TapdaqAd(
                getStatsManager(),
                adRequest,
                getName(),
                getTimeout(adRequest.getType()),
                isPublisherKeys(),
                getVersionID(activity)
        ).withTimeout(activity, adRequest);

        if (getRewardedVideoId(activity) != null) {
            PlayableAds.getInstance().requestPlayableAds(getRewardedVideoId(activity), new ZPlayListener(activity, ad));
        } else {
            // Same immediate failure as in loadVideo, here for a missing rewarded unit.
            getAdEventHandler().OnDidFailToLoad(activity, ad, adRequest, new TMAdError(1000, "Failed to load ad"));
        }
    }
    @Override
    public void showVideo(final Activity activity, final TDAdRequest adRequest)
    {
        super.showVideo(activity, adRequest);
        // If the SDK reports no ad ready, the method returns without presenting and without
        // sending any event.
        if (PlayableAds.getInstance().canPresentAd(getVideoId(activity))){
            final TapdaqAd ad = new TapdaqAd(
                    getStatsManager(),
                    adRequest,
                    getName(),
                    getTimeout(adRequest.getType()),
                    isPublisherKeys(),
                    getVersionID(activity));
            PlayableAds.getInstance().presentPlayableAD(getVideoId(activity), new ZPlayListener(activity,ad));
        }
    }

    @Override
    public void showRewardedVideo(final Activity activity, final TDAdRequest adRequest, String hashed_user_id)
    {
        super.showRewardedVideo(activity, adRequest, hashed_user_id);
        // As in showVideo, nothing is presented and no event is sent unless the rewarded unit is
        // ready.
        if (PlayableAds.getInstance().canPresentAd(getRewardedVideoId(activity))) {
            final TapdaqAd ad = new TapdaqAd(
                    getStatsManager(),
                    adRequest,
                    getName(),
                    getTimeout(adRequest.getType()),
                    isPublisherKeys(),
                    getVersionID(activity));
            PlayableAds.getInstance().presentPlayableAD(getRewardedVideoId(activity), new ZPlayListener(activity, ad));
        }
    }

    /**
     * Serves both the preload callbacks of a load and the playback callbacks of a show. Each
     * instance belongs to a single request, so its reward flag and held activity never mix across
     * ads.
     */
    private class ZPlayListener implements PlayPreloadingListener, PlayLoadingListener
    {
        private Activity mActivity;
        private TapdaqAd mAdvert;
        /**
         * Set once the SDK grants the incentive, so the close does not also report a failed
         * reward.
         */
        private boolean mHasRewardedUser;

        ZPlayListener(Activity activity, TapdaqAd adData)
        {
            mHasRewardedUser = false;

            mActivity = activity;
            mAdvert = adData;
        }

        // Preloading
        @Override
        public void onLoadFinished() {
            TLog.debug(String.format(Locale.ENGLISH, "%s - onLoadFinished", getName()));
            getAdEventHandler().OnDidLoad(mAdvert);
            // The activity is released once the load result is delivered, so a later onAdsError on
            // this listener sends no display failure.
            mActivity = null;
        }

        @Override
        public void onLoadFailed(int errorCode, String errorMsg) {
            TLog.debug(String.format(Locale.ENGLISH, "%s - onLoadFailed", getName()));
            TMAdError error = new TMAdError(errorCode, errorMsg);
            // The SDK's own code and message are passed through in the load failure, unlike the
            // fixed 1000 used when no unit is configured.
            getAdEventHandler().OnDidFailToLoad(mActivity, mAdvert, mAdvert.getAdRequest(), error);
            mActivity = null;
        }

        // Loading
        @Override
        public void onVideoStart()
        {
            TLog.debug(String.format(Locale.ENGLISH, "%s - onVideoStart", getName()));
            getAdEventHandler().OnDidDisplay(mAdvert);
        }

        @Override
        public void onVideoFinished()
        {
            TLog.debug(String.format(Locale.ENGLISH, "%s - onVideoFinished", getName()));
            getAdEventHandler().OnVideoComplete(mAdvert);
        }

        @Override
        public void playableAdsIncentive()
        {
            TLog.debug(String.format(Locale.ENGLISH, "%s - playableAdsIncentive", getName()));
            // The flag is set before the reward event so that onAdClosed cannot add a second,
            // negative verification.
            mHasRewardedUser = true;
            getAdEventHandler().OnRewardVerified(mActivity, mAdvert, getReward(mAdvert.getPlacementTag()), true);
        }

        @Override
        public void onLandingPageInstallBtnClicked()
        {
            TLog.debug(String.format(Locale.ENGLISH, "%s - onLandingPageInstallBtnClicked", getName()));
            getAdEventHandler().OnDidClick(mAdvert);
        }

        @Override
        public void onAdClosed()
        {
            TLog.debug(String.format(Locale.ENGLISH, "%s - onAdClosed", getName()));

            // 3 = rewarded video
            if (!mHasRewardedUser && mAdvert.getType() == 3)
            {
                // A rewarded ad (type 3) closed before any incentive reports the reward as not
                // earned, then closes. A type 2 video only sends the close.
                getAdEventHandler().OnRewardVerified(mActivity, mAdvert, getReward(mAdvert.getPlacementTag()), false);
            }

            getAdEventHandler().OnDidClose(mActivity, mAdvert);
            mActivity = null;
        }

        @Override
        public void onAdsError(int errorCode, String errorMsg)
        {
            TLog.debug(String.format(Locale.ENGLISH, "%s - onAdsError", getName()));
            // The SDK error fails the display only while the activity is held: a load result and
            // the close release it, so an error after either fails no display.
            if (mActivity != null) {
                getAdEventHandler().OnDidFailToDisplay(mAdvert, new TMAdError(errorCode, errorMsg));
            }
            mActivity = null;
        }
    }
}
