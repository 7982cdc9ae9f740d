/*
 * Bridges the host mediation framework's interstitial, rewarded video and offerwall requests to
 * the IronSource SDK. initialise enables client-side callbacks, forwards consent and calls
 * IronSource.init with the configured app key. After that, load and show calls rely on the SDK's
 * global readiness checks. Interstitial loads and every successful show path install a new
 * listener that carries the request's TapdaqAd and Activity and relays SDK callbacks to the ad
 * event handler, mostly on the UI thread. Rewarded video and offerwall loads fetch nothing and
 * report success or failure from current availability. The SDK calls whichever listener was set
 * last, so a newer load or show redirects all later callbacks.
 */
package com.tapdaq.adapters;

import android.app.Activity;
import android.content.Context;

import com.ironsource.adapters.supersonicads.SupersonicConfig;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.InterstitialListener;
import com.ironsource.mediationsdk.sdk.OfferwallListener;
import com.ironsource.mediationsdk.sdk.RewardedVideoListener;
import com.ironsource.mediationsdk.utils.IronSourceUtils;
import com.ironsource.sdk.controller.ControllerActivity;
import com.ironsource.sdk.controller.InterstitialActivity;
import com.ironsource.sdk.controller.OpenUrlActivity;
import com.tapdaq.sdk.STATUS;
import com.tapdaq.sdk.Tapdaq;
import com.tapdaq.sdk.adnetworks.TDAdRequest;
import com.tapdaq.sdk.adnetworks.TapdaqAd;
import com.tapdaq.sdk.common.TDAdapterStatus;
import com.tapdaq.sdk.common.TMAdError;
import com.tapdaq.sdk.common.TMAdapter;
import com.tapdaq.sdk.helpers.TDActivityUtil;
import com.tapdaq.sdk.helpers.TLog;
import com.tapdaq.sdk.listeners.TMListenerHandler;
import com.tapdaq.sdk.model.config.TDNetwork;
import com.tapdaq.sdk.model.waterfall.TMReward;

import java.util.HashMap;
import java.util.Map;

public class TMIronSourceAdapter extends TMAdapter {

    @Override
    public String getAdapterVersion() {
        return "7.0.1";
    }

    @Override
    public String getSdkVersion() {
        return IronSourceUtils.getSDKVersion();
    }

    @Override
    public int getID() {
        return 7;
    }

    @Override
    public void initialise(Activity activity, TDNetwork network) {
        super.initialise(activity, network);

        // Setup is guarded by isWaitingState(), so initialise does nothing beyond the base call
        // when the base class reports any other state.
        if (isWaitingState())
        {
            // Set before IronSource.init so the setting is already in place when the SDK starts.
            SupersonicConfig.getConfigObj().setClientSideCallbacks(true);
            // Consent is pushed before init for the same reason, using the host's stored consent
            // for this activity.
            this.setConsent(activity, Tapdaq.getInstance().isConsentGiven(activity));
            IronSource.init(activity, getAppKey());
            // READY is set as soon as init returns; no SDK callback is awaited, so ads may still
            // be unavailable.
            setState(activity, TDAdapterStatus.READY);
        }
    }

    @Override
    public void setConsent(Context context, boolean consent)
    {
        super.setConsent(context, consent);
        // Consent is forwarded to IronSource only when the user is flagged as subject to GDPR and
        // a consent status is known. Otherwise only the base class records the value and the SDK's
        // consent setting is left untouched.
        if (Tapdaq.getInstance().config().isUserSubjectToGDPR() == STATUS.TRUE && Tapdaq.getInstance().config().getConsenStatus() != STATUS.UNKNOWN)
        {
            IronSource.setConsent(consent);
        }
    }

    @Override
    public boolean hasCredentials(Context activityContext) {
        // Only the app key is checked; any non-null value passes.
        return getAppKey() != null;
    }

    public boolean hasRequiredActivities(Context context)
    {
        // All three SDK activities must be available; the check short-circuits to false at the
        // first missing one.
        return TDActivityUtil.IsActivityAvailable(context, ControllerActivity.class) &&
                TDActivityUtil.IsActivityAvailable(context, InterstitialActivity.class) &&
                TDActivityUtil.IsActivityAvailable(context, OpenUrlActivity.class);
    }

    @Override
    public boolean canDisplayVideo(Context context) {
        // The three canDisplay methods depend only on initialisation, not on whether an ad is
        // available; availability is checked separately by isAdReady.
        return this.isInitialised(context);
    }

    public boolean canDisplayRewardedVideo(Context context) {
        return this.isInitialised(context);
    }

    public boolean canDisplayOfferwall(Context context)
    {
        return this.isInitialised(context);
    }

    @Override
    public boolean isAdReady(Activity activity, TDAdRequest adRequest) {
        // Any request type other than the three handled cases falls through and returns false.
        switch(adRequest.getType())
        {
            case 2: // interstitial
                return IronSource.isInterstitialReady();
            case 3: // rewarded video
                return IronSource.isRewardedVideoAvailable();
            case 5: // offerwall
                return IronSource.isOfferwallAvailable();
        }

        return false;
    }

    @Override
    public void loadVideo(Activity activity, TDAdRequest adRequest) {
        // The timeout is attached only to load-time adverts; the adverts built in the show methods
        // have none.
        TapdaqAd advert = new TapdaqAd(getStatsManager(), adRequest, getName()).withTimeout(activity, adRequest);
        // The listener must be installed before loadInterstitial so the ready or failed callback
        // reaches this request's advert.
        IronSource.setInterstitialListener(new IronSourceListener(activity, advert));
        IronSource.loadInterstitial();
    }

    @Override
    public void loadRewardedVideo(Activity activity, TDAdRequest adRequest) {
        final TapdaqAd advert = new TapdaqAd(getStatsManager(), adRequest, getName()).withTimeout(activity, adRequest);

        // No rewarded load is issued. The result comes straight from the SDK's current
        // availability, and if none is available the request fails at once with code 1000.
        if (IronSource.isRewardedVideoAvailable())
        {
            getAdEventHandler().OnDidLoad(advert);
        }
        else
        {
            TMAdError error = new TMAdError(1000, "Failed to load ad");
            getAdEventHandler().OnDidFailToLoad(activity, advert, adRequest, error);
        }
    }

    @Override
    public void loadOfferwall(Activity activity, TDAdRequest adRequest)
    {
        final TapdaqAd advert = new TapdaqAd(getStatsManager(), adRequest, getName()).withTimeout(activity, adRequest);

        // Goes through isAdReady, so the outcome depends on the request type; a type 5 request
        // checks offerwall availability, and any unhandled type always fails.
        if (isAdReady(activity, adRequest))
        {
            getAdEventHandler().OnDidLoad(advert);
        }
        else
        {
            TMAdError error = new TMAdError(1000, "Failed to load ad");
            getAdEventHandler().OnDidFailToLoad(activity, advert, adRequest, error);
        }
    }

    @Override
    public void showVideo(Activity activity, TDAdRequest adRequest)
    {
        TapdaqAd advert = new TapdaqAd(getStatsManager(), adRequest, getName());

        // Availability is checked before any listener is replaced, so a failed show leaves the
        // load-time listener in place and reports code 1020.
        if (IronSource.isInterstitialReady())
        {
            IronSource.setInterstitialListener(new IronSourceListener(activity, advert));
            // The request's ad unit id is passed to the SDK as the placement name.
            IronSource.showInterstitial(adRequest.getAdUnitId());
        }
        else
        {
            getAdEventHandler().OnDidFailToDisplay(advert, new TMAdError(1020, "No Ad loaded"));
        }
    }

    @Override
    public void showRewardedVideo(Activity activity, TDAdRequest adRequest)
    {
        // The base class runs before the availability check, so it runs even when the show then
        // fails.
        super.showRewardedVideo(activity, adRequest);

        TapdaqAd advert = new TapdaqAd(getStatsManager(), adRequest, getName());

        if (IronSource.isRewardedVideoAvailable())
        {
            // One listener serves both the interstitial and rewarded callback sets, so its flags
            // and activity are shared across them.
            IronSourceListener listener = new IronSourceListener(activity, advert);
            IronSource.setInterstitialListener(listener);
            IronSource.setRewardedVideoListener(listener);
            IronSource.showRewardedVideo(adRequest.getAdUnitId());
        }
        else
        {
            getAdEventHandler().OnDidFailToDisplay(advert, new TMAdError(1020, "No Ad loaded"));
        }
    }

    @Override
    public void showOfferwall(Activity activity, TDAdRequest adRequest) {
        TapdaqAd advert = new TapdaqAd(getStatsManager(), adRequest, getName());

        if (isAdReady(activity, adRequest))
        {
            // The offerwall listener is set only after the availability check passes, just before
            // the show call.
            IronSource.setOfferwallListener(new TMOfferwallListener(activity, advert));
            IronSource.showOfferwall(adRequest.getAdUnitId());
        }
        else
        {
            getAdEventHandler().OnDidFailToDisplay(advert, new TMAdError(1020, "No Ad loaded"));
        }
    }

    /**
     * Per-request relay from SDK callbacks to the ad event handler. mActivity doubles as a
     * liveness flag: terminal callbacks (ready, load failed, closed, show failed) set it to null,
     * after which any callback that checks it does nothing. The two show-failed callbacks report
     * directly without that check or a UI-thread hop.
     */
    private class IronSourceListener implements InterstitialListener, RewardedVideoListener
    {
        /**
         * While non-null, callbacks are forwarded. Once cleared, it is not set again for this
         * listener.
         */
        private Activity mActivity;
        private TapdaqAd mAdvert;
        /**
         * Set by the rewarded callback. If it is still false when the video closes, close reports
         * an unverified reward.
         */
        private boolean mHasRewardedUser = false;
        /**
         * Set by onRewardedVideoAdEnded, which then reports video complete, so close does not
         * report it again.
         */
        private boolean mHasCompleted = false;

        IronSourceListener(Activity activity, TapdaqAd advert)
        {
            mActivity = activity;
            mAdvert = advert;
        }

        @Override
        public void onInterstitialAdReady() {
            TLog.debug("onInterstitialAdReady");

            if (mActivity != null)
            {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        getAdEventHandler().OnDidLoad(mAdvert);
                    }
                });
            }

            // Clearing after ready means this load-time listener drops later callbacks. The show
            // methods install their own listener.
            mActivity = null;
        }

        @Override
        public void onInterstitialAdLoadFailed(final IronSourceError ironSourceError) {
            TLog.debug("onInterstitialAdLoadFailed");

            // The error is built on the callback thread, copying the SDK's code and message,
            // before posting.
            final TMAdError error = new TMAdError(ironSourceError.getErrorCode(), ironSourceError.getErrorMessage());

            if (mActivity != null)
            {
                // A local copy is captured because mActivity is set to null just below, possibly
                // before the Runnable runs. Reading the field inside run() could then see null.
                final Activity activity = mActivity;

                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        getAdEventHandler().OnDidFailToLoad(activity, mAdvert, mAdvert.getAdRequest(), error);
                    }
                });
            }

            mActivity = null;
        }

        @Override
        public void onInterstitialAdOpened() {
            TLog.debug("onInterstitialAdOpened");
        }

        @Override
        public void onInterstitialAdClosed() {
            TLog.debug("onInterstitialAdClosed");

            if (mActivity != null)
            {
                final Activity activity = mActivity;

                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        getAdEventHandler().OnDidClose(activity, mAdvert);
                    }
                });
            }

            mActivity = null;
        }

        @Override
        public void onInterstitialAdShowSucceeded() {
            TLog.debug("onInterstitialAdShowSucceeded");

            // Show success does not clear mActivity, so the later click and close callbacks are
            // still forwarded.
            if (mActivity != null)
            {
                final Activity activity = mActivity;

                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        getAdEventHandler().OnDidDisplay(activity, mAdvert);
                    }
                });
            }
        }

        @Override
        public void onInterstitialAdShowFailed(IronSourceError ironSourceError) {
            TLog.debug("onInterstitialAdShowFailed " + ironSourceError.getErrorMessage());
            // Reported on the calling thread whether or not mActivity is set, with the fixed code
            // 17000 and the SDK's message.
            getAdEventHandler().OnDidFailToDisplay(mAdvert, new TMAdError(17000, ironSourceError.getErrorMessage()));
            mActivity = null;
        }

        @Override
        public void onInterstitialAdClicked() {
            TLog.debug("onInterstitialAdClicked");

            // The Runnable reads only mAdvert, so no local copy of the activity is needed here.
            if (mActivity != null)
            {
                mActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        getAdEventHandler().OnDidClick(mAdvert);
                    }
                });
            }
        }

        @Override
        public void onRewardedVideoAdOpened() {
            TLog.debug("onRewardedVideoAdOpened");

            if (mActivity != null)
            {
                final Activity activity = mActivity;

                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        getAdEventHandler().OnDidDisplay(activity, mAdvert);
                    }
                });
            }
        }

        @Override
        public void onRewardedVideoAdClosed() {
            TLog.debug("onRewardedVideoAdClosed");

            if (mActivity != null)
            {
                final Activity activity = mActivity;

                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Completion is reported here only if onRewardedVideoAdEnded never set
                        // mHasCompleted, so a close without an end event still produces
                        // OnVideoComplete. The flag is read when the Runnable runs, not when close
                        // is called.
                        if (!mHasCompleted)
                        {
                            getAdEventHandler().OnVideoComplete(mAdvert);
                        }

                        // Example: if the user closes before any reward callback, the order is
                        // OnVideoComplete, then OnRewardVerified with false, then OnDidClose.
                        if (mHasRewardedUser == false)
                        {
                            getAdEventHandler().OnRewardVerified(activity, mAdvert, false);
                        }

                        getAdEventHandler().OnDidClose(activity, mAdvert);
                    }
                });
            }

            mActivity = null;
        }

        @Override
        public void onRewardedVideoAvailabilityChanged(boolean available) {
            TLog.debug("onRewardedVideoAvailabilityChanged");
        }

        @Override
        public void onRewardedVideoAdStarted() {
            TLog.debug("onRewardedVideoAdStarted");
        }

        @Override
        public void onRewardedVideoAdEnded() {
            TLog.debug("onRewardedVideoAdEnded");
            // The flag is set before the activity check, so close skips its own completion report
            // even when this callback could not post one.
            mHasCompleted = true;

            if (mActivity != null)
            {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        getAdEventHandler().OnVideoComplete(mAdvert);
                    }
                });
            }
        }

        @Override
        public void onRewardedVideoAdRewarded(final Placement placement) {
            TLog.debug("onRewardedVideoAdRewarded");

            // Set before the activity check, so close never reports an unverified reward after a
            // reward callback, even one that posted nothing.
            mHasRewardedUser = true;

            if (mActivity != null)
            {
                // The request's reward is only inspected and replaced while mActivity is set;
                // after close it is left as configured.
                TMReward reward = mAdvert.getAdRequest().getReward();

                // Fall back to the placement's reward when none is configured
                if (reward == null || reward.getReward_name() == null || reward.getReward_value() == 0)
                {
                    // Example: a configured reward with a name but value 0 is still replaced, so
                    // the placement's name and amount become the request's reward.
                    // OnRewardVerified then runs after this replacement.
                    mAdvert.getAdRequest().setReward(new TMReward(placement.getRewardName(), placement.getRewardAmount()));
                }

                final Activity activity = mActivity;

                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        getAdEventHandler().OnRewardVerified(activity, mAdvert, true);
                    }
                });
            }
        }

        @Override
        public void onRewardedVideoAdClicked(Placement placement) {
            // Unlike the interstitial click, this callback logs nothing before forwarding.
            if (mActivity != null)
            {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        getAdEventHandler().OnDidClick(mAdvert);
                    }
                });
            }
        }

        @Override
        public void onRewardedVideoAdShowFailed(IronSourceError ironSourceError) {
            TLog.debug("onRewardedVideoAdShowFailed");
            // As with the interstitial case, this is reported immediately on the calling thread
            // with code 17000, and clears mActivity so later callbacks are dropped.
            getAdEventHandler().OnDidFailToDisplay(mAdvert, new TMAdError(17000, ironSourceError.getErrorMessage()));
            mActivity = null;
        }
    }

    /**
     * Relays offerwall callbacks for one show. Only close clears mActivity, so a show failure
     * leaves the listener live for any later credit or close callbacks.
     */
    private class TMOfferwallListener implements OfferwallListener {
        private Activity mActivity;
        private TapdaqAd mAdvert;

        TMOfferwallListener(Activity activity, TapdaqAd advert) {
            mActivity = activity;
            mAdvert = advert;
        }

        /**
         * Availability changes are ignored; readiness is queried directly through isAdReady when
         * loading or showing.
         */
        @Override
        public void onOfferwallAvailable(boolean available) {

        }

        @Override
        public void onOfferwallOpened() {
            if (mActivity != null) {
                final Activity activity = mActivity;
                mActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        getAdEventHandler().OnDidDisplay(activity, mAdvert);
                    }
                });
            }
        }

        @Override
        public void onOfferwallShowFailed(final IronSourceError ironSourceError) {
            if (mActivity != null) {
                mActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        // Unlike the video listener, the SDK's own error code is passed through
                        // rather than a fixed code.
                        getAdEventHandler().OnDidFailToDisplay(mAdvert, new TMAdError(ironSourceError.getErrorCode(), ironSourceError.getErrorMessage()));
                    }
                });
            }
        }

        @Override
        public boolean onOfferwallAdCredited(final int credits, final int totalCredits, final boolean totalCreditsFlag) {

            if (mActivity != null)
            {
                mActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        // Credits are not routed through the ad event handler. They go to the
                        // request's listener as a custom event map keyed by the string names
                        // below, with the adapter name attached.
                        Map<Object, Object> eventData = new HashMap<>();
                        eventData.put("Event", "onOfferwallAdCredited");
                        eventData.put("Network", getName());
                        eventData.put("Credits", credits);
                        eventData.put("TotalCredits", totalCredits);
                        eventData.put("TotalCreditsFlag", totalCreditsFlag);

                        TMListenerHandler.DidCustomEvent(mAdvert.getAdRequest().getListener(), eventData);
                    }
                });
            }

            // Returns true whether or not an event was posted, including when mActivity is already
            // null.
            return true;
        }

        @Override
        public void onGetOfferwallCreditsFailed(final IronSourceError ironSourceError) {
            if (mActivity != null)
            {
                mActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        // Credit fetch failures use the same custom event path, carrying the SDK's
                        // error code and message instead of credit counts.
                        Map<Object, Object> eventData = new HashMap<>();
                        eventData.put("Event", "onGetOfferwallCreditsFailed");
                        eventData.put("Network", getName());
                        eventData.put("ErrorCode", ironSourceError.getErrorCode());
                        eventData.put("ErrorMessage", ironSourceError.getErrorMessage());

                        TMListenerHandler.DidCustomEvent(mAdvert.getAdRequest().getListener(), eventData);
                    }
                });
            }
        }

        @Override
        public void onOfferwallClosed() {
            if (mActivity != null)
            {
                final Activity activity = mActivity;

                mActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        getAdEventHandler().OnDidClose(activity, mAdvert);
                    }
                });
            }

            // Cleared after posting the close, so any later offerwall callback on this listener
            // does nothing.
            mActivity = null;
        }
    }

}
