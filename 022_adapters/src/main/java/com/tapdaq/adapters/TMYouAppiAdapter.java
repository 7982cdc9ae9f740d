/*
 * Connects the Tapdaq mediation layer to the YouAPPi SDK for three formats: interstitial,
 * interstitial video and rewarded video. initialise starts YouAPPi with the app key and consent
 * flag, and it must succeed before the canDisplay checks pass, since they test isInitialised. Each
 * load builds the SDK ad object for the configured unit id, attaches a listener that wraps a
 * TapdaqAd tracking record, starts loading and stores the SDK ad under its request. Each show
 * takes the stored ad back out of the store, attaches a new listener and shows it. The listener
 * turns YouAPPi callbacks into events on the shared ad event handler.
 */
package com.tapdaq.adapters;

import android.app.Activity;
import android.content.Context;

import com.tapdaq.sdk.STATUS;
import com.tapdaq.sdk.Tapdaq;
import com.tapdaq.sdk.adnetworks.TDAdRequest;
import com.tapdaq.sdk.adnetworks.TapdaqAd;
import com.tapdaq.sdk.common.TMAdError;
import com.tapdaq.sdk.common.TMAdapter;
import com.tapdaq.sdk.helpers.TLog;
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
        return 14;
    }

    @Override
    public String getAdapterVersion()
    {
        return "6.4.0";
    }

    @Override
    public String getSdkVersion()
    {
        return YouAPPi.getVersionStr();
    }

    @Override
    public void initialise(Activity activity)
    {
        super.initialise(activity);

        // With no activity or no app key, only super.initialise has run, so the adapter never
        // reaches INITIATED and every canDisplay check returns false.
        if(activity == null || getAppKey(activity) == null)
        {
            return;
        }

        // Consent is read once here at startup; later changes reach YouAPPi only through
        // setConsent.
        YouAPPi.init(activity, getAppKey(activity), Tapdaq.getInstance().isConsentGiven(activity));

        setDebugMode(TLog.isDebugEnabled());

        setIsAgeRestrictedUser(activity, Tapdaq.getInstance().isAgeRestrictedUser(activity));

        setState(activity, ADAPTER_STATUS.INITIATED);
    }

    /**
     * Only attaches a log listener; passing false leaves YouAPPi's logging as it was.
     */
    private void setDebugMode(boolean enable)
    {
        if (enable) {
            YouAPPi.getInstance().setLogListener(new Logger.LogListener() {
                @Override
                public void log(String tag, String message)
                {
                    // The tag and the message are written as two separate debug lines.
                    TLog.debug(tag);
                    TLog.debug(message);
                }
            });
        }
    }

    @Override
    public void setConsent(Context context, boolean consent)
    {
        super.setConsent(context, consent);

        // YouAPPi is told only when Tapdaq's config marks the user as subject to GDPR and the
        // consent status is known; otherwise super alone records the value.
        if (Tapdaq.getInstance().config().isUserSubjectToGDPR() == STATUS.TRUE && Tapdaq.getInstance().config().getConsenStatus() != STATUS.UNKNOWN) {
            YouAPPi.getInstance().setUserConsent(consent);
        }
    }

    @Override
    public void setIsAgeRestrictedUser(Context context, boolean ageRestrictedUser)
    {
        super.setIsAgeRestrictedUser(context, ageRestrictedUser);

        // An UNKNOWN age-restriction status in the config leaves YouAPPi's own setting untouched.
        if (Tapdaq.getInstance().config().getAgeRestrictedUserStatus() != STATUS.UNKNOWN) {
            YouAPPi.getInstance().setAgeRestrictedUser(ageRestrictedUser);
        }
    }

    @Override
    public boolean hasCredentials(Context context)
    {
        boolean hasCredentials = true;
        // True if at least one of the three unit ids is configured; for example, a rewarded video
        // id alone is enough.
        hasCredentials &= (getInterstitialId(context) != null ||
                getVideoId(context) != null ||
                getRewardedVideoId(context) != null
                );
        return hasCredentials;
    }

    /**
     * All three formats are displayed through YouAPPi's AdActivity, so one manifest check covers
     * them.
     */
    @Override
    public boolean hasRequiredActivities(Context context)
    {
        // Interstitial
        // Video
        // Rewarded Video
        return IsActivityAvailable(context, AdActivity.class);
    }

    @Override
    public boolean canDisplayInterstitial(Context context)
    {
        return (isInitialised(context) && getInterstitialId(context) != null);
    }

    @Override
    public boolean canDisplayVideo(Context context) { 
        return(isInitialised(context) && getVideoId(context) != null);
    }

    @Override
    public boolean canDisplayRewardedVideo(Context context)
    {
        return(isInitialised(context) && getRewardedVideoId(context) != null);
    }

    @Override
    public boolean isAdReady(Activity activity, TDAdRequest adRequest)
    {
        // BaseAd lets one lookup serve every format; the result is null when nothing is stored for
        // the request or it was removed after a show or a failed load.
        BaseAd ad = getAd(BaseAd.class, adRequest);
        return ad != null && ad.isAvailable();
    }

    @Override
    public void loadInterstitial(Activity activity, TDAdRequest adRequest)
    {
        super.loadInterstitial(activity, adRequest);


        // The load-time TapdaqAd gets a timeout through withTimeout; the show-time records built
        // later do not.
        TapdaqAd advert = new TapdaqAd(getStatsManager(), adRequest, getName(), getTimeout(adRequest.getType()), isPublisherKeys(), getVersionID(activity))
                .withTimeout(activity, adRequest);

        YAInterstitialAd ad =  YouAPPi.getInstance().interstitialAd(getInterstitialId(activity));
        ad.setInterstitialAdListener(new YouAppiAdListener(activity, advert));
        ad.load();

        // Stored under the request so that isAdReady and the matching show method can find this
        // SDK ad.
        storeAd(ad, adRequest);
    }

    @Override
    public void loadVideo(Activity activity, TDAdRequest adRequest)
    {
        super.loadVideo(activity, adRequest);

        TapdaqAd advert = new TapdaqAd(getStatsManager(), adRequest, getName(), getTimeout(adRequest.getType()), isPublisherKeys(), getVersionID(activity))
                .withTimeout(activity, adRequest);

        YAInterstitialVideoAd ad =  YouAPPi.getInstance().interstitialVideoAd(getVideoId(activity));
        ad.setInterstitialVideoAdListener(new YouAppiAdListener(activity, advert));
        ad.load();

        storeAd(ad, adRequest);
    }

    @Override
    public void loadRewardedVideo(Activity activity, TDAdRequest adRequest)
    {
        super.loadRewardedVideo(activity, adRequest);

        TapdaqAd advert = new TapdaqAd(getStatsManager(), adRequest, getName(), getTimeout(adRequest.getType()), isPublisherKeys(), getVersionID(activity))
                .withTimeout(activity, adRequest);

        YARewardedVideoAd ad =  YouAPPi.getInstance().rewardedVideoAd(getRewardedVideoId(activity));
        ad.setRewardedVideoAdListener(new YouAppiAdListener(activity, advert));
        ad.load();

        storeAd(ad, adRequest);
    }

    @Override
    public void showInterstitial(Activity activity, TDAdRequest adRequest)
    {
        super.showInterstitial(activity, adRequest);

        YAInterstitialAd ad = getAd(YAInterstitialAd.class, adRequest);

        // Returns without raising any event when the ad is missing or not yet available.
        if(ad == null || !ad.isAvailable())
        {
            return;
        }

        TapdaqAd advert = new TapdaqAd(getStatsManager(), adRequest, getName(), getTimeout(adRequest.getType()), isPublisherKeys(), getVersionID(activity));

        // Removing the ad before showing it means a second show for the same request finds nothing
        // and returns early.
        removeAd(adRequest);

        // The new listener replaces the load listener, so display, click and close events report
        // against the show-time TapdaqAd.
        ad.setInterstitialAdListener(new YouAppiAdListener(activity, advert));
        ad.show();
    }

    @Override
    public void showVideo(Activity activity, TDAdRequest adRequest)
    {
        super.showVideo(activity, adRequest);

        YAInterstitialVideoAd ad = getAd(YAInterstitialVideoAd.class, adRequest);

        if(ad == null || !ad.isAvailable())
        {
            return;
        }

        TapdaqAd advert = new TapdaqAd(getStatsManager(), adRequest, getName(), getTimeout(adRequest.getType()), isPublisherKeys(), getVersionID(activity));

        removeAd(adRequest);

        ad.setInterstitialVideoAdListener(new YouAppiAdListener(activity, advert));
        ad.show();
    }

    @Override
    public void showRewardedVideo(Activity activity, TDAdRequest adRequest, String hashed_user_id)
    {
        super.showRewardedVideo(activity, adRequest, hashed_user_id);

        YARewardedVideoAd ad = getAd(YARewardedVideoAd.class, adRequest);

        if(ad == null || !ad.isAvailable())
        {
            return;
        }

        TapdaqAd advert = new TapdaqAd(getStatsManager(), adRequest, getName(), getTimeout(adRequest.getType()), isPublisherKeys(), getVersionID(activity));

        removeAd(adRequest);

        ad.setRewardedVideoAdListener(new YouAppiAdListener(activity, advert));
        ad.show();
    }

    /**
     * One class implements all three SDK listener interfaces, so each format shares the same event
     * mapping. The activity is kept until a load result or a close, and each of those passes it to
     * the handler before clearing it.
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

        /**
         * Card show and close are only logged; the display event is raised from onAdStarted.
         */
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
            // After a successful load, this listener is replaced at show time, so it drops its
            // activity reference.
            mActivity = null;
        }

        @Override
        public void onLoadFailure(String adUnitId, YAErrorCode yaErrorCode, Exception e)
        {
            TLog.debug("onLoadFailure: " + adUnitId + " " + yaErrorCode.name());

            // Dropping the failed ad makes isAdReady return false for this request.
            removeAd(mAdvert.getAdRequest());

            // The error code is fixed at -1 and the message is the name of the YouAPPi error enum
            // constant.
            TMAdError error = new TMAdError(-1, yaErrorCode.name());

            getAdEventHandler().OnDidFailToLoad(mActivity, mAdvert, mAdvert.getAdRequest(), error);
            mActivity = null;
        }

        @Override
        public void onShowFailure(String adUnitId, YAErrorCode yaErrorCode, Exception e)
        {
            // Logs only the unit id before reporting the failure with the same -1 code scheme used
            // for load failures.
            TLog.debug("" + adUnitId);
            getAdEventHandler().OnDidFailToDisplay(mAdvert, new TMAdError(-1, yaErrorCode.name()));
        }

        @Override
        public void onAdStarted(String adUnitId)
        {
            TLog.debug("onAdStarted" + adUnitId);

            // A started ad counts as displayed for the handler.
            getAdEventHandler().OnDidDisplay(mAdvert);
        }

        @Override
        public void onAdEnded(String adUnitId)
        {
            TLog.debug("onAdEnded" + adUnitId);

            // The close event gets the activity before it is cleared, so a callback that arrives
            // after this one on the same listener passes a null activity.
            getAdEventHandler().OnDidClose(mActivity, mAdvert);
            mActivity = null;
        }

        @Override
        public void onRewarded(String adUnitId)
        {
            TLog.debug("onRewarded" + adUnitId);

            // The reward is looked up from the advert's placement tag and reported as verified
            // (true).
            getAdEventHandler().OnRewardVerified(mActivity, mAdvert, getReward(mAdvert.getPlacementTag()), true);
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
            // The end of video playback is reported as video completion, separately from the close
            // in onAdEnded.
            getAdEventHandler().OnVideoComplete(mAdvert);
        }

        @Override
        public void onVideoSkipped(String adUnitId, int position)
        {
            TLog.debug("onVideoSkipped" + adUnitId);

            // A skipped rewarded video reports an unverified reward
            if (mAdvert.getType() == 3) {
                getAdEventHandler().OnRewardVerified(mActivity, mAdvert, getReward(mAdvert.getPlacementTag()), false);
            }
        }

        @Override
        public void onAdLeftApplication(String adUnitId)
        {
            TLog.debug("onAdLeftApplication" + adUnitId);
        }
    }
}
