/*
 * Connects the PlayableAds SDK to the Tapdaq adapter framework for video and rewarded video ads.
 * Initialisation runs the SDK setup on the UI thread, turns off auto-loading and then marks the
 * adapter READY. Each load or show call builds a TapdaqAd and gives the SDK a new ZPlayListener,
 * which turns SDK callbacks into ad event handler calls. Ready checks and shows both go through
 * canPresentAd with the request's ad unit id.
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
import com.tapdaq.sdk.common.TDAdapterStatus;
import com.tapdaq.sdk.common.TMAdError;
import com.tapdaq.sdk.common.TMAdapter;
import com.tapdaq.sdk.helpers.TLog;
import com.tapdaq.sdk.model.config.TDNetwork;

import java.util.Locale;

public class TMZPlayAdapter extends TMAdapter
{
    // Listen out for ads returning, if they have a reward then let us know it's time to reward our customer.
    private class ZPlayListener implements PlayPreloadingListener, PlayLoadingListener {

        /**
         * Passed to the event handler calls that take an activity. It is cleared after a load
         * result, a close or an SDK error, so any callback after those passes null.
         */
        private Activity mActivity;
        private TapdaqAd mAdvert;
        /**
         * Each listener serves one request, so this starts false for every load or show.
         * playableAdsIncentive sets it and onAdClosed reads it.
         */
        private boolean mHasRewardedUser = false;

        ZPlayListener(Activity activity, TapdaqAd advert)
        {
            mActivity = activity;
            mAdvert = advert;
        }

        @Override
        public void onLoadFinished() {
            TLog.debug(String.format(Locale.ENGLISH, "%s - onLoadFinished", getName()));
            // The load listener's job ends here: a later show creates its own listener with its
            // own activity, so this one drops its reference.
            getAdEventHandler().OnDidLoad(mAdvert);
            mActivity = null;
        }

        @Override
        public void onLoadFailed(int errorCode, String errorMsg) {
            TLog.debug(String.format(Locale.ENGLISH, "%s - onLoadFailed", getName()));
            TMAdError error = new TMAdError(errorCode, errorMsg);
            // The activity is read here, before it is cleared, so the failure report still carries
            // it.
            getAdEventHandler().OnDidFailToLoad(mActivity, mAdvert, mAdvert.getAdRequest(), error);
            mActivity = null;
        }


        @Override
        public void onVideoStart() {
            TLog.debug(String.format(Locale.ENGLISH, "%s - onVideoStart", getName()));
            getAdEventHandler().OnDidDisplay(mActivity, mAdvert);
        }

        @Override
        public void onVideoFinished() {
            TLog.debug(String.format(Locale.ENGLISH, "%s - onVideoFinished", getName()));
            getAdEventHandler().OnVideoComplete(mAdvert);
        }

        @Override
        public void playableAdsIncentive() {
            TLog.debug(String.format(Locale.ENGLISH, "%s - playableAdsIncentive", getName()));
            mHasRewardedUser = true;
            // The reward is reported as granted as soon as the SDK signals it, before the close.
            getAdEventHandler().OnRewardVerified(mActivity, mAdvert, true);
        }

        @Override
        public void onLandingPageInstallBtnClicked() {
            TLog.debug(String.format(Locale.ENGLISH, "%s - onLandingPageInstallBtnClicked", getName()));
            getAdEventHandler().OnDidClick(mAdvert);
        }

        @Override
        public void onAdClosed() {
            TLog.debug(String.format(Locale.ENGLISH, "%s - onAdClosed", getName()));

            // If it's a rewarded video and the user hasn't been rewarded, we need to not reward them.

            if(!mHasRewardedUser && mAdvert.getType() == 3){
                // For a type 3 advert closed without playableAdsIncentive, the handler gets one
                // false reward result and then the close. Once a reward has been granted, only the
                // close is sent.
                getAdEventHandler().OnRewardVerified(mActivity, mAdvert, false);
            }

            // The close is sent after any reward outcome, so the handler always sees the reward
            // result first.
            getAdEventHandler().OnDidClose(mActivity, mAdvert);
            mActivity = null;
        }

        @Override
        public void onAdsError(int errorCode, String errorMsg) {
            TLog.debug(String.format(Locale.ENGLISH, "%s - onAdsError", getName()));
            // The SDK error fails the display only while the activity is held: a load result and
            // the close release it, so an error after either fails no display.
            if (mActivity != null) {
                getAdEventHandler().OnDidFailToDisplay(mAdvert, new TMAdError(errorCode, errorMsg));
            }
            mActivity = null;
        }
    }

    @Override
    public int getID() {
        return 14;
    }

    @Override
    public String getAdapterVersion() {
        return "7.3.1";
    }

    @Override
    public String getSdkVersion() {
        try {
            // VERSION is read by reflection from a static field, so the argument passed to get is
            // ignored. Any failure, such as a missing field or a value that is not a String, is
            // logged and falls back to the superclass version.
            return (String)(BusinessConstants.class.getDeclaredField("VERSION").get(String.class));
        } catch (Exception e) {
            TLog.error(e);
        }
        return super.getSdkVersion();
    }

    @Override
    public void initialise(final Activity activity, TDNetwork network) {
        super.initialise(activity, network);

        // The superclass initialise sets the state. Only a waiting adapter goes on, so repeated
        // calls do not set up the SDK again.
        if(!isWaitingState())
        {
            return;
        }

        activity.runOnUiThread(new Runnable() {
            public void run() {

                PlayableAds.init(activity, getAppId());
                // With auto-load off, ads load only through requestPlayableAds in loadVideo and
                // loadRewardedVideo.
                PlayableAds.getInstance().setAutoLoadAd(false);

                // READY is set inside the posted runnable, so it can arrive after initialise has
                // already returned.
                setState(activity, TDAdapterStatus.READY);
            }
        });

    }

    @Override
    public boolean hasCredentials(Context context) {
        // Credentials depend only on the app id being non-null.
        return getAppId() != null;
    }

    @Override
    public boolean canDisplayVideo(Context context){
        return isInitialised(context);
    }

    @Override
    public boolean canDisplayRewardedVideo(Context context){
        return isInitialised(context);
    }

    @Override
    public boolean isAdReady(Activity activity, TDAdRequest adRequest)
    {
        // Types 2 and 3 both use canPresentAd. Any other type returns false.
        switch (adRequest.getType()) {
            case 2:
                return PlayableAds.getInstance().canPresentAd(adRequest.getAdUnitId());
            case 3:
                return PlayableAds.getInstance().canPresentAd(adRequest.getAdUnitId());
        }

        return false;
    }

    public void loadVideo(final Activity activity, final TDAdRequest adrequest) {

        super.loadVideo(activity, adrequest);
        // The timeout applies only to load adverts. The same advert is shared with the listener,
        // which reports its load result.
        TapdaqAd advert = new TapdaqAd(getStatsManager(), adrequest, getName()).withTimeout(activity, adrequest);

        // A null ad unit id fails at once with code 1000, without calling the SDK.
        if(adrequest.getAdUnitId() != null)
            PlayableAds.getInstance().requestPlayableAds(adrequest.getAdUnitId(), new ZPlayListener(activity, advert));
        else
            getAdEventHandler().OnDidFailToLoad(activity, advert, adrequest, new TMAdError(1000, "Failed to load ad"));
    }

    @Override
    public void loadRewardedVideo(final Activity activity, final TDAdRequest adrequest){
        super.loadRewardedVideo(activity, adrequest);

        TapdaqAd advert = new TapdaqAd(getStatsManager(), adrequest, getName()).withTimeout(activity, adrequest);

        if(adrequest.getAdUnitId() != null)
            PlayableAds.getInstance().requestPlayableAds(adrequest.getAdUnitId(), new ZPlayListener(activity, advert));
        else
            getAdEventHandler().OnDidFailToLoad(activity, advert, adrequest, new TMAdError(1000, "Failed to load ad"));
    }

    @Override
    public void showVideo(final Activity activity, final TDAdRequest adrequest){
        super.showVideo(activity, adrequest);

        // Show adverts carry no timeout. The listener created below reports display, click, reward
        // and close for this advert.
        TapdaqAd advert = new TapdaqAd(getStatsManager(), adrequest, getName());

        // If the SDK cannot present the ad, display fails with code 1020 and no listener is
        // created.
        if(PlayableAds.getInstance().canPresentAd(adrequest.getAdUnitId()))
            PlayableAds.getInstance().presentPlayableAD(adrequest.getAdUnitId(), new ZPlayListener(activity, advert));
        else
            getAdEventHandler().OnDidFailToDisplay(advert, new TMAdError(1020, "No Ad loaded"));
    }

    @Override
    public void showRewardedVideo(final Activity activity, final TDAdRequest adrequest){
        super.showRewardedVideo(activity, adrequest);

        TapdaqAd advert = new TapdaqAd(getStatsManager(), adrequest, getName());

        // Works like showVideo. The reward tracking happens in the listener.
        if(PlayableAds.getInstance().canPresentAd(adrequest.getAdUnitId()))
            PlayableAds.getInstance().presentPlayableAD(adrequest.getAdUnitId(), new ZPlayListener(activity, advert));
        else
            getAdEventHandler().OnDidFailToDisplay(advert, new TMAdError(1020, "No Ad loaded"));
    }
}
