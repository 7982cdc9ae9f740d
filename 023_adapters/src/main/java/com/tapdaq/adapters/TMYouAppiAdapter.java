/*
 * Connects the YouAPPi ad SDK to the Tapdaq mediation adapter base class for interstitial,
 * interstitial video and rewarded video ads. The initialise method sets up the SDK only while the
 * base class reports a waiting state. It passes on consent, age restriction, debug logging and,
 * when configured, the user id, then marks the adapter READY. Each load method creates an SDK ad
 * for the request's ad unit, attaches a listener, starts loading and stores the ad under the
 * request. Each show method takes the stored ad back out, attaches a fresh listener and shows it.
 * The inner listener turns SDK callbacks into calls on the ad event handler.
 */
package com.tapdaq.adapters;

import android.app.Activity;
import android.content.Context;

import com.tapdaq.sdk.STATUS;
import com.tapdaq.sdk.Tapdaq;
import com.tapdaq.sdk.adnetworks.TDAdRequest;
import com.tapdaq.sdk.adnetworks.TapdaqAd;
import com.tapdaq.sdk.common.TDAdapterStatus;
import com.tapdaq.sdk.common.TMAdError;
import com.tapdaq.sdk.common.TMAdapter;
import com.tapdaq.sdk.helpers.TDActivityUtil;
import com.tapdaq.sdk.helpers.TLog;
import com.tapdaq.sdk.model.config.TDNetwork;
import com.youappi.sdk.AdActivity;
import com.youappi.sdk.BaseAd;
import com.youappi.sdk.YAErrorCode;
import com.youappi.sdk.YouAPPi;
import com.youappi.sdk.ads.YAInterstitialAd;
import com.youappi.sdk.ads.YAInterstitialVideoAd;
import com.youappi.sdk.ads.YARewardedVideoAd;
import com.youappi.sdk.logic.Logger;

public class TMYouAppiAdapter extends TMAdapter
{
    @Override
    public int getID()
    {
        return 13;
    }

    @Override
    public String getAdapterVersion()
    {
        return "7.3.2";
    }

    @Override
    public String getSdkVersion()
    {
        return YouAPPi.getVersionStr();
    }

    @Override
    public void initialise(Activity activity, TDNetwork network)
    {
        // The base initialise runs first, so the waiting-state check below sees the state it
        // leaves behind; outside that state none of the SDK setup runs.
        super.initialise(activity, network);

        if (!isWaitingState()) {
            return;
        }

        // Consent is passed at init from Tapdaq's stored answer; later changes arrive through
        // setConsent.
        YouAPPi.init(activity, getAppKey(), Tapdaq.getInstance().isConsentGiven(activity));
        setDebugMode(TLog.isDebugEnabled());
        // This goes through the override below, so the SDK only hears the flag when the stored age
        // status is not UNKNOWN.
        setIsAgeRestrictedUser(activity, Tapdaq.getInstance().isAgeRestrictedUser(activity));

        if (Tapdaq.getInstance().config().shouldForwardUserId()) {
            YouAPPi.getInstance().setDynamicUserId(Tapdaq.getInstance().config().getUserId());
        }

        setState(activity, TDAdapterStatus.READY);
    }

    /**
     * Passing false installs nothing and does not remove a listener set earlier; tag and message
     * are logged as two separate debug lines.
     */
    private void setDebugMode(boolean enable)
    {
        if (enable) {
            YouAPPi.getInstance().setLogListener(new Logger.LogListener() {
                @Override
                public void log(String tag, String message)
                {
                    TLog.debug(tag);
                    TLog.debug(message);
                }
            });
        }
    }

    @Override
    public void setConsent(Context context, boolean hasConsent)
    {
        super.setConsent(context, hasConsent);

        // Only forward consent when the user is subject to GDPR and the consent status is known
        if (Tapdaq.getInstance().config().isUserSubjectToGDPR() == STATUS.TRUE &&
                Tapdaq.getInstance().config().getConsenStatus() != STATUS.UNKNOWN) {
            YouAPPi.getInstance().setUserConsent(hasConsent);
        }
    }

    @Override
    public void setIsAgeRestrictedUser(Context context, boolean isAgeRestrictedUser)
    {
        super.setIsAgeRestrictedUser(context, isAgeRestrictedUser);

        // Only the known or unknown state of the stored status is checked; the value sent to the
        // SDK is the argument, not the stored status.
        if (Tapdaq.getInstance().config().getAgeRestrictedUserStatus() != STATUS.UNKNOWN) {
            YouAPPi.getInstance().setAgeRestrictedUser(isAgeRestrictedUser);
        }
    }

    @Override
    public void setUserId(Context context, String userId)
    {
        // Unlike initialise, this forwards the id without checking shouldForwardUserId and without
        // calling the base method.
        YouAPPi.getInstance().setDynamicUserId(userId);
    }

    @Override
    public boolean hasCredentials(Context context)
    {
        // Any non-null key counts, including an empty one.
        return getAppKey() != null;
    }

    @Override
    public boolean hasRequiredActivities(Context context)
    {
        return TDActivityUtil.IsActivityAvailable(context, AdActivity.class);
    }


    @Override
    public boolean canDisplayInterstitial(Context context)
    {
        // All three formats are gated only on initialisation, not on whether an ad of that type is
        // loaded.
        return isInitialised(context);
    }

    @Override
    public boolean canDisplayVideo(Context context)
    {
        return this.isInitialised(context);
    }

    @Override
    public boolean canDisplayRewardedVideo(Context context)
    {
        return this.isInitialised(context);
    }

    @Override
    public boolean isAdReady(Activity activity, TDAdRequest adRequest)
    {
        // Reading the entry as the shared BaseAd type lets one check serve all three stored ad
        // types; nothing stored gives false, as after a show or a failed load.
        BaseAd ad = getAd(BaseAd.class, adRequest);
        if(ad != null) {
            return ad.isAvailable();
        }
        return false;
    }

    @Override
    public void loadInterstitial(final Activity activity, final TDAdRequest adRequest)
    {
        super.loadInterstitial(activity, adRequest);
        // The timeout-wrapped advert is held by the load listener, so load results and failures
        // are reported against it.
        TapdaqAd advert = new TapdaqAd(getStatsManager(), adRequest, getName()).withTimeout(activity, adRequest);

        YAInterstitialAd youappiAd = YouAPPi.getInstance().interstitialAd(adRequest.getAdUnitId());
        youappiAd.setInterstitialAdListener(new YouAppiAdListener(activity, advert));
        youappiAd.load();
        // Storing under the request is what lets isAdReady and the show methods find this ad
        // later.
        storeAd(youappiAd, adRequest);
    }

    @Override
    public void loadVideo(final Activity activity, final TDAdRequest adRequest)
    {
        super.loadVideo(activity, adRequest);
        TapdaqAd advert = new TapdaqAd(getStatsManager(), adRequest, getName()).withTimeout(activity, adRequest);

        YAInterstitialVideoAd youappiAd = YouAPPi.getInstance().interstitialVideoAd(adRequest.getAdUnitId());
        youappiAd.setInterstitialVideoAdListener(new YouAppiAdListener(activity, advert));
        youappiAd.load();
        storeAd(youappiAd, adRequest);
    }

    @Override
    public void loadRewardedVideo(final Activity activity, final TDAdRequest adRequest)
    {
        super.loadRewardedVideo(activity, adRequest);
        TapdaqAd advert = new TapdaqAd(getStatsManager(), adRequest, getName()).withTimeout(activity, adRequest);

        YARewardedVideoAd youappiAd = YouAPPi.getInstance().rewardedVideoAd(adRequest.getAdUnitId());
        youappiAd.setRewardedVideoAdListener(new YouAppiAdListener(activity, advert));
        youappiAd.load();
        storeAd(youappiAd, adRequest);
    }

    @Override
    public void showInterstitial(final Activity activity, final TDAdRequest adRequest)
    {
        super.showInterstitial(activity, adRequest);
        // A new advert without a timeout is built for display, and the listener set below replaces
        // the load listener, so display events report against it and the activity passed here.
        TapdaqAd advert = new TapdaqAd(getStatsManager(), adRequest, getName());

        YAInterstitialAd youappiAd = getAd(YAInterstitialAd.class, adRequest);
        if(youappiAd != null && youappiAd.isAvailable()) {
            // Removing before showing means the same loaded ad cannot be shown twice and isAdReady
            // turns false at once.
            removeAd(adRequest);
            youappiAd.setInterstitialAdListener(new YouAppiAdListener(activity, advert));
            youappiAd.show();
        } else {
            // A missing or unavailable ad is reported as a display failure with code 1020 and no
            // SDK call is made.
            getAdEventHandler().OnDidFailToDisplay(advert, new TMAdError(1020, "No Ad loaded"));
        }
    }

    @Override
    public void showVideo(final Activity activity, final TDAdRequest adRequest)
    {
        super.showVideo(activity, adRequest);
        TapdaqAd advert = new TapdaqAd(getStatsManager(), adRequest, getName());

        YAInterstitialVideoAd youappiAd = getAd(YAInterstitialVideoAd.class, adRequest);
        if(youappiAd != null && youappiAd.isAvailable()) {
            // Same order as showInterstitial: remove, swap the listener, then show.
            removeAd(adRequest);
            youappiAd.setInterstitialVideoAdListener(new YouAppiAdListener(activity, advert));
            youappiAd.show();
        } else {
            getAdEventHandler().OnDidFailToDisplay(advert, new TMAdError(1020, "No Ad loaded"));
        }
    }

    @Override
    public void showRewardedVideo(final Activity activity, final TDAdRequest adRequest)
    {
        super.showRewardedVideo(activity, adRequest);
        TapdaqAd advert = new TapdaqAd(getStatsManager(), adRequest, getName());

        YARewardedVideoAd youappiAd = getAd(YARewardedVideoAd.class, adRequest);
        if(youappiAd != null && youappiAd.isAvailable()) {
            // Same order as showInterstitial, so reward callbacks reach the listener holding this
            // show's activity.
            removeAd(adRequest);
            youappiAd.setRewardedVideoAdListener(new YouAppiAdListener(activity, advert));
            youappiAd.show();
        } else {
            getAdEventHandler().OnDidFailToDisplay(advert, new TMAdError(1020, "No Ad loaded"));
        }
    }

    /**
     * One class implements all three SDK listener interfaces, so every format shares the same
     * callback mapping; each instance is tied to a single advert and activity.
     */
    class YouAppiAdListener implements YAInterstitialAd.InterstitialAdListener, YAInterstitialVideoAd.InterstitialVideoAdListener, YARewardedVideoAd.RewardedVideoAdListener
    {
        private Activity mActivity;
        private TapdaqAd mAdvert;

        YouAppiAdListener(Activity activity, TapdaqAd advert)
        {
            mActivity = activity;
            mAdvert = advert;
        }

        @Override
        public void onCardShow(String adUnitId)
        {
            TLog.debug("onCardShow" + adUnitId);
        }

        @Override
        public void onCardClose(String adUnitId)
        {
            TLog.debug("onCardClose" + adUnitId);
        }

        @Override
        public void onAdClick(String adUnitId)
        {
            TLog.debug("onAdClick" + adUnitId);
            getAdEventHandler().OnDidClick(mAdvert);
        }

        @Override
        public void onLoadSuccess(String adUnitId)
        {
            TLog.debug("onLoadSuccess" + adUnitId);
            getAdEventHandler().OnDidLoad(mAdvert);
            // The activity reference is dropped after loading; display callbacks still get an
            // activity because show installs a new listener.
            mActivity = null;
        }

        @Override
        public void onLoadFailure(String adUnitId, YAErrorCode yaErrorCode, Exception e)
        {
            TLog.debug("onLoadFailure: " + adUnitId + " " + yaErrorCode.name());
            // Dropping the stored ad makes isAdReady false and a later show report failure. The
            // SDK error name becomes the message with code -1, and the activity is read before it
            // is cleared.
            removeAd(mAdvert.getAdRequest());
            TMAdError tlError = new TMAdError(-1, yaErrorCode.name());
            getAdEventHandler().OnDidFailToLoad(mActivity, mAdvert, mAdvert.getAdRequest(), tlError);
            mActivity = null;
        }

        @Override
        public void onShowFailure(String adUnitId, YAErrorCode yaErrorCode, Exception e)
        {
            // Only the ad unit id is logged; the SDK error name goes to the handler with code -1,
            // and the ad was already removed by the show method.
            TLog.debug("" + adUnitId);
            getAdEventHandler().OnDidFailToDisplay(mAdvert, new TMAdError(-1, yaErrorCode.name()));
        }

        @Override
        public void onAdStarted(String adUnitId)
        {
            TLog.debug("onAdStarted" + adUnitId);
            // Display is reported when the ad starts; onCardShow only logs.
            getAdEventHandler().OnDidDisplay(mActivity, mAdvert);
        }

        @Override
        public void onAdEnded(String adUnitId)
        {
            TLog.debug("onAdEnded" + adUnitId);
            // The end of the ad is reported as a close, and after this any further callback on
            // this listener passes a null activity.
            getAdEventHandler().OnDidClose(mActivity, mAdvert);
            mActivity = null;
        }

        @Override
        public void onRewarded(String adUnitId)
        {
            TLog.debug("onRewarded" + adUnitId);
            // The reward is reported as verified with the activity held since show, unless
            // onAdEnded has already cleared it.
            getAdEventHandler().OnRewardVerified(mActivity, mAdvert, true);
        }

        @Override
        public void onVideoStart(String adUnitId)
        {
            TLog.debug("onVideoStart" + adUnitId);
        }

        @Override
        public void onVideoEnd(String adUnitId)
        {
            TLog.debug("onVideoEnd" + adUnitId);
            // Video completion is reported on end, separate from the close reported by onAdEnded.
            getAdEventHandler().OnVideoComplete(mAdvert);
        }

        @Override
        public void onVideoSkipped(String adUnitId, int position)
        {
            // The skip position is only received, never used.
            TLog.debug("onVideoSkipped" + adUnitId);
            // A skipped rewarded video is reported as an unverified reward
            if(mAdvert.getType() == 3) {
                getAdEventHandler().OnRewardVerified(mActivity, mAdvert, false);
            }
        }

        @Override
        public void onAdLeftApplication(String adUnitId)
        {
            // Leaving the application is only logged, as are card show, card close and video
            // start.
            TLog.debug("onAdLeftApplication" + adUnitId);
        }
    }
}
