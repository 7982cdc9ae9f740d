/*
 * Connects the maio SDK to the Tapdaq adapter framework for video and rewarded video ads.
 * Initialisation passes maio the app id from the network credentials and one listener, and that
 * listener's onInitialized moves the adapter to READY. Loading requests nothing from maio: it asks
 * maio whether the ad unit can show and reports success or failure at once. Showing first stores
 * the activity and TapdaqAd on the shared listener, then calls MaioAds.show, so maio's later open,
 * click, finish, close and failure callbacks are reported against that ad.
 */
package com.tapdaq.adapters;

import android.app.Activity;
import android.content.Context;

import com.tapdaq.sdk.adnetworks.TDAdRequest;
import com.tapdaq.sdk.adnetworks.TapdaqAd;
import com.tapdaq.sdk.common.TDAdapterStatus;
import com.tapdaq.sdk.common.TMAdError;
import com.tapdaq.sdk.common.TMAdapter;
import com.tapdaq.sdk.helpers.TDActivityUtil;
import com.tapdaq.sdk.helpers.TLog;
import com.tapdaq.sdk.model.config.TDNetwork;

import java.util.Locale;

import jp.maio.sdk.android.AdFullscreenActivity;
import jp.maio.sdk.android.FailNotificationReason;
import jp.maio.sdk.android.HtmlBasedAdActivity;
import jp.maio.sdk.android.MaioAds;
import jp.maio.sdk.android.MaioAdsListenerInterface;

public class TMMaioAdapter extends TMAdapter {

    public int getID() {
        return 9;
    }

    public String getAdapterVersion() {
        return "7.3.2";
    }

    public String getSdkVersion() {
        return MaioAds.getSdkVersion();
    }

    @Override
    public void initialise(Activity activity, TDNetwork network) {
        super.initialise(activity, network);
        // maio is set up only while isWaitingState() holds; otherwise only the base initialisation
        // runs.
        if (isWaitingState()) {
            // Test ads follow the SDK's debug logging flag.
            MaioAds.setAdTestMode(TLog.isDebugEnabled());
            // The listener is created before init because maio reports readiness through it, and
            // it keeps the activity until onInitialized passes it to setState.
            mlistener = new TapdaqMaioListener(activity);
            MaioAds.init(activity, network.getCredentials().getAppId(), mlistener);
        }
    }

    /**
     * Returns false if either maio activity class cannot be resolved in this context.
     */
    public boolean hasRequiredActivities(Context context) {
        return TDActivityUtil.IsActivityAvailable(context, AdFullscreenActivity.class) && TDActivityUtil.IsActivityAvailable(context, HtmlBasedAdActivity.class);
    }

    public boolean canDisplayVideo(Context context) {
        return isInitialised(context);
    }

    public boolean canDisplayRewardedVideo(Context context) {
        return isInitialised(context);
    }

    /**
     * maio decides readiness for each ad unit id; this adapter keeps no load state of its own.
     */
    public boolean isAdReady(Activity activity, TDAdRequest request) {
        return MaioAds.canShow(request.getAdUnitId());
    }


    @Override
    protected void loadVideo(Activity activity, TDAdRequest request) {
        super.loadVideo(activity, request);

        TapdaqAd ad = new TapdaqAd(getStatsManager(), request, getName()).withTimeout(activity, request);

        // The result comes straight from canShow, and an ad unit with nothing ready fails with
        // code 1020.
        if (isAdReady(activity, request))
        {
            getAdEventHandler().OnDidLoad(ad);
        }
        else
        {
            getAdEventHandler().OnDidFailToLoad(activity, ad, request, new TMAdError(1020, "No Ad loaded"));
        }
    }

    @Override
    protected void loadRewardedVideo(Activity activity, TDAdRequest request) {
        super.loadRewardedVideo(activity, request);

        // This follows the same immediate check as loadVideo; whether a reward is granted is
        // decided later, in onFinishedAd, from the ad's type.
        TapdaqAd ad = new TapdaqAd(getStatsManager(), request, getName()).withTimeout(activity, request);

        if (isAdReady(activity, request)) {
            getAdEventHandler().OnDidLoad(ad);
        } else {
            getAdEventHandler().OnDidFailToLoad(activity, ad, request, new TMAdError(1020, "No Ad loaded"));
        }
    }

    @Override
    protected void showVideo(Activity activity, TDAdRequest request) {
        super.showVideo(activity, request);

        TapdaqAd ad = new TapdaqAd(getStatsManager(), request, getName());

        // canShow is checked again because availability can change after load; if the unit cannot
        // show, the display fails with 1020 and maio is never called.
        if (isAdReady(activity, request)) {
            // Set before show so the callbacks that follow refer to this ad and the current
            // activity.
            mlistener.setAdvert(activity, ad);

            MaioAds.show(request.getAdUnitId());
        } else {
            getAdEventHandler().OnDidFailToDisplay(ad, new TMAdError(1020, "No Ad loaded"));
        }
    }

    @Override
    protected void showRewardedVideo(Activity activity, TDAdRequest request) {
        super.showRewardedVideo(activity, request);

        TapdaqAd ad = new TapdaqAd(getStatsManager(), request, getName());

        if (isAdReady(activity, request)) {
            mlistener.setAdvert(activity, ad);

            MaioAds.show(request.getAdUnitId());
        } else {
            getAdEventHandler().OnDidFailToDisplay(ad, new TMAdError(1020, "No Ad loaded"));
        }
    }

    /**
     * Created in initialise and shared by init and every show; it holds one advert at a time.
     */
    private TapdaqMaioListener mlistener;

    private class TapdaqMaioListener implements MaioAdsListenerInterface {

        /**
         * Holds the init activity until onInitialized, then the showing activity until close or
         * failure; null means no display is in progress.
         */
        private Activity mActivity;
        /**
         * Replaced on each setAdvert and left in place after close.
         */
        private TapdaqAd mAdvert;

        TapdaqMaioListener(final Activity activity) {
            mActivity = activity;
        }

        void setAdvert(final Activity activity, final TapdaqAd ad) {
            mActivity = activity;
            mAdvert = ad;
        }

        public void onInitialized() {
            TLog.debug(String.format(Locale.ENGLISH, "%s - %s", getName(), "onInitialized"));
            setState(mActivity, TDAdapterStatus.READY);
            // Once this is cleared, onFailed only logs until a show sets the activity again.
            mActivity = null;
        }

        /**
         * Only logged; availability is read through canShow in isAdReady instead.
         */
        public void onChangedCanShow(String mediaId, boolean newValue) {
            TLog.debug(String.format(Locale.ENGLISH, "%s - %s - %s - %b", getName(), mediaId, "onChangedCanShow", newValue));
        }

        public void onOpenAd(String mediaId) {
            TLog.debug(String.format(Locale.ENGLISH, "%s - %s - %s", getName(), mediaId, "onOpenAd"));
            getAdEventHandler().OnDidDisplay(mActivity, mAdvert);
        }

        public void onClosedAd(String mediaId) {
            TLog.debug(String.format(Locale.ENGLISH, "%s - %s - %s", getName(), mediaId, "onClosedAd"));
            getAdEventHandler().OnDidClose(mActivity, mAdvert);
            // Clearing the activity ends the display, so a later onFailed is only logged.
            mActivity = null;
        }

        public void onStartedAd(String mediaId) {
            TLog.debug(String.format(Locale.ENGLISH, "%s - %s - %s", getName(), mediaId, "onStartedAd"));
        }

        public void onFinishedAd(int playtime, boolean skipped, int duration, String mediaId) {
            TLog.debug(String.format(Locale.ENGLISH, "%s - %s - %s - Skipped: %b", getName(), mediaId, "onFinishedAd", skipped));
            // Only rewarded adverts (type 3) report a reward result
            if(mAdvert.getType() == 3) {
                // A video that is not skipped verifies the reward, so skipped=false reports true.
                getAdEventHandler().OnRewardVerified(mActivity, mAdvert, !skipped);
            }
        }

        public void onClickedAd(String mediaId) {
            TLog.debug(String.format(Locale.ENGLISH, "%s - %s - %s", getName(), mediaId, "onClickedAd"));
            getAdEventHandler().OnDidClick(mAdvert);
        }

        /**
         * A failure between a show and its close fails that display; other failures are only
         * logged.
         */
        public void onFailed(FailNotificationReason failNotificationReason, String mediaId) {
            TLog.debug(String.format(Locale.ENGLISH, "%s - %s - %s: %s", getName(), mediaId, "onFailed", failNotificationReason.name()));
            // After init mAdvert stays null until the first show, so failures before any show are
            // only logged.
            if (mActivity != null && mAdvert != null) {
                getAdEventHandler().OnDidFailToDisplay(mAdvert, new TMAdError(0, failNotificationReason.name()));
                // Clearing the activity means further failures for the same display are only
                // logged.
                mActivity = null;
            }
        }
    }
}
