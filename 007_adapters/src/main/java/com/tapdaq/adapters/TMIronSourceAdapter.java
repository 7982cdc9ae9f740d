/*
 * Connects the ad mediation framework to the IronSource demand-only SDK for interstitials and
 * rewarded video. Initialisation sets up SDK callbacks, consent, the mediation type and an
 * optional user id, then marks the adapter ready. Each load or show passes through one of two
 * long-lived listener objects that share a base class. That base keeps three things: the most
 * recent activity, queues of ads keyed by either a load key or the bare unit id, and a pending
 * flag per unit id. Load requests queue under the load key, and only one SDK load is issued per
 * unit id while a load is pending; show requests queue under the bare unit id. Each SDK callback
 * fans out to every ad in the matching queue, mostly by posting to the UI thread, and the load and
 * close callbacks then clear that queue.
 */
package com.tapdaq.adapters;

import android.app.Activity;
import android.content.Context;

import com.ironsource.adapters.supersonicads.SupersonicConfig;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.sdk.ISDemandOnlyInterstitialListener;
import com.ironsource.mediationsdk.sdk.ISDemandOnlyRewardedVideoListener;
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
import com.tapdaq.sdk.model.config.TDNetwork;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TMIronSourceAdapter extends TMAdapter {

    /**
     * A single instance serves every interstitial request and is handed to the SDK again before
     * each call, so its queues and pending flags carry over from a request to its later callbacks.
     */
    private IronSourceVideoListener mVideoListener = new IronSourceVideoListener();
    /**
     * The rewarded counterpart of the listener above; it also tracks, per ad, whether a reward
     * arrived.
     */
    private IronsourceRewardedVideoListener mRewardedVideoListener = new IronsourceRewardedVideoListener();

    @Override
    public String getAdapterVersion()
    {
        return "7.2.0";
    }

    @Override
    public String getSdkVersion()
    {
        return IronSourceUtils.getSDKVersion();
    }

    @Override
    public int getID()
    {
        return 7;
    }

    @Override
    public void initialise(Activity activity, TDNetwork network)
    {
        // The SDK setup below runs only when isWaitingState reports true after the base
        // initialisation; otherwise this method does nothing beyond the base class.
        super.initialise(activity, network);

        if (isWaitingState()) {

            // Set on the SDK config object before initISDemandOnly, so the setting is already in
            // place when the SDK starts.
            SupersonicConfig.getConfigObj().setClientSideCallbacks(true);

            // Consent is passed on before init, using the framework's stored value; setConsent
            // decides whether the SDK actually receives it.
            setConsent(activity, Tapdaq.getInstance().isConsentGiven(activity));

            IronSource.setMediationType("tapdaq");

            // The user id is handed to the SDK only when the framework config asks for user ids to
            // be forwarded.
            if(Tapdaq.getInstance().config().shouldForwardUserId()) {
                IronSource.setUserId(Tapdaq.getInstance().config().getUserId());
            }

            // Demand-only init covers exactly the two ad unit types this adapter serves. The state
            // becomes READY as soon as this call returns, without waiting for any SDK callback.
            IronSource.initISDemandOnly(activity, getAppKey(), IronSource.AD_UNIT.INTERSTITIAL, IronSource.AD_UNIT.REWARDED_VIDEO);
            setState(activity, TDAdapterStatus.READY);
        }
    }

    @Override
    public void setConsent(Context context, boolean consentGiven) {
        super.setConsent(context, consentGiven);

        // The SDK is told only when the user is subject to GDPR (TRUE) and the consent status is
        // known; for example, subject TRUE with status UNKNOWN leaves the SDK untouched and only
        // the base class records consent.
        if (Tapdaq.getInstance().config().isUserSubjectToGDPR() == STATUS.TRUE && Tapdaq.getInstance().config().getConsenStatus() != STATUS.UNKNOWN) {
            IronSource.setConsent(consentGiven);
        }
    }

    @Override
    public boolean hasCredentials(Context context)
    {
        // Credentials count as present whenever the app key is non-null; the key's content is not
        // checked.
        return getAppKey() != null;
    }

    @Override
    public boolean hasRequiredActivities(Context context)
    {
        // The check fails if any one of the three SDK activities is unavailable in the given
        // context.
        return TDActivityUtil.IsActivityAvailable(context, ControllerActivity.class) &&
        		TDActivityUtil.IsActivityAvailable(context, InterstitialActivity.class) &&
        		TDActivityUtil.IsActivityAvailable(context, OpenUrlActivity.class);
    }

    /**
     * This only checks initialisation, not whether a unit has an ad; per-unit readiness comes from
     * isAdReady.
     */
    public boolean canDisplayVideo(Context context)
    {
        return isInitialised(context);
    }

    public boolean canDisplayRewardedVideo(Context context)
    {
        return isInitialised(context);
    }

    @Override
    public boolean isAdReady(Activity activity, TDAdRequest adRequest)
    {
        // Type 2 is answered by the SDK's interstitial readiness check and type 3 by its rewarded
        // availability check; any other type reports false.
        switch(adRequest.getType()) {
            case 2:
                return IronSource.isISDemandOnlyInterstitialReady(adRequest.getAdUnitId());
            case 3:
                return IronSource.isISDemandOnlyRewardedVideoAvailable(adRequest.getAdUnitId());
            default:
                return false;
        }
    }

    @Override
    public void loadVideo(final Activity activity, TDAdRequest adRequest) {

        // The ad created for a load carries a timeout tied to the activity; the ads created later
        // for a show do not.
        final TapdaqAd advert = new TapdaqAd(getStatsManager(), adRequest, getName())
                .withTimeout(activity, adRequest);

        // The ad is queued before the pending check. A second request for the same unit while a
        // load is outstanding therefore joins the queue instead of starting a new load. For
        // example, two requests for unit abc both sit under "load abc", one SDK load runs, and one
        // ready callback delivers OnDidLoad to both ads.
        mVideoListener.addAd(activity, advert, loadKey(adRequest.getAdUnitId()));

        // The pending flag is keyed by the bare unit id and is cleared only by the load success or
        // load failure callbacks.
        if (!mVideoListener.isPending(advert)) {
            mVideoListener.setPending(advert);

            // The listener is registered again before each SDK load, so callbacks for this unit
            // reach the same queues.
            IronSource.setISDemandOnlyInterstitialListener(mVideoListener);


            IronSource.loadISDemandOnlyInterstitial(adRequest.getAdUnitId());
        }
    }

    @Override
    public void loadRewardedVideo(final Activity activity, TDAdRequest adRequest) {

        final TapdaqAd advert = new TapdaqAd(getStatsManager(), adRequest, getName())
                .withTimeout(activity, adRequest);

        // As with interstitials, repeated requests for one unit id are queued together and share a
        // single network load.
        mRewardedVideoListener.addAd(activity, advert, loadKey(adRequest.getAdUnitId()));

        if (!mRewardedVideoListener.isPending(advert)) {
            mRewardedVideoListener.setPending(advert);

            IronSource.setISDemandOnlyRewardedVideoListener(mRewardedVideoListener);

            IronSource.loadISDemandOnlyRewardedVideo(adRequest.getAdUnitId());
        }
    }

    /*
     * showVideo - Start InterstitialAd
     */
    @Override
    public void showVideo(final Activity activity, TDAdRequest adRequest)
    {
        // This ad object is separate from the one queued at load time, so display, click and close
        // events go to the ad created here.
        final TapdaqAd advert = new TapdaqAd(getStatsManager(), adRequest, getName());

        // Readiness is checked at show time. When no ad is ready, the failure is reported
        // synchronously with code 1020 and nothing is queued.
        if (IronSource.isISDemandOnlyInterstitialReady(adRequest.getAdUnitId())) {
            // The ad is queued under the bare unit id, not the load key, so only open, click,
            // close and show-failure callbacks find it.
            mVideoListener.addAd(activity, advert, adRequest.getAdUnitId());
            IronSource.setISDemandOnlyInterstitialListener(mVideoListener);
            IronSource.showISDemandOnlyInterstitial(adRequest.getAdUnitId());
        } else {
            getAdEventHandler().OnDidFailToDisplay(advert, new TMAdError(1020, "No Ad loaded"));
        }
    }

    @Override
    public void showRewardedVideo(final Activity activity, TDAdRequest adRequest)
    {
        // The base class call runs before the availability check, so it also runs when the show
        // then fails.
        super.showRewardedVideo(activity, adRequest);

        final TapdaqAd advert = new TapdaqAd(getStatsManager(), adRequest, getName());

        if (IronSource.isISDemandOnlyRewardedVideoAvailable(adRequest.getAdUnitId())) {
            // Because the request type is 3, addAd on the rewarded listener also starts this ad's
            // reward flag at false.
            mRewardedVideoListener.addAd(activity, advert, adRequest.getAdUnitId());
            IronSource.setISDemandOnlyRewardedVideoListener(mRewardedVideoListener);
            IronSource.showISDemandOnlyRewardedVideo(adRequest.getAdUnitId());
        } else {
            getAdEventHandler().OnDidFailToDisplay(advert, new TMAdError(1020, "No Ad loaded"));
        }
    }

    /**
     * Ads waiting for a load are queued under this key, apart from the ads being shown from the
     * same unit id, so that load results and show events each reach only their own ads.
     */
    private static String loadKey(String unitId) {
        // For unit id abc the load queue key is "load abc", while ads being shown are kept under
        // "abc".
        return "load " + unitId;
    }

    /**
     * Load callbacks look up the load-key queue and clear the pending flag; open, click, close and
     * show-failure callbacks look up the bare-unit-id queue.
     */
    private class IronSourceVideoListener extends IronsourceBaseListener implements ISDemandOnlyInterstitialListener {

        @Override
        public void onInterstitialAdReady(String instanceId) {
            TLog.debug("Ironsource - onInterstitialAdReady: " + instanceId);

            if (mAdverts.containsKey(loadKey(instanceId))) {
                // The loop runs over a copy of the queued list, so changes to the stored list
                // while events are dispatched do not affect the loop.
                List<TapdaqAd> ads = new ArrayList<>(mAdverts.get(loadKey(instanceId)));

                for (final TapdaqAd ad : ads) {
                    // Events are posted to the UI thread of the last activity passed to addAd; if
                    // that reference is null, the ad gets no event.
                    if (mActivity != null) {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                getAdEventHandler().OnDidLoad(ad);
                            }
                        });
                    }
                }
            }

            // Clearing both the queue and the pending flag after dispatch means the next load
            // request for this unit issues a fresh SDK load.
            mAdverts.remove(loadKey(instanceId));
            mPending.remove(instanceId);

            // The activity reference is dropped only when no queue at all remains, whether for
            // loads or shows.
            if (mAdverts.isEmpty()) {
                mActivity = null;
            }
        }

        @Override
        public void onInterstitialAdLoadFailed(String instanceId, final IronSourceError ironSourceError) {
            TLog.debug("Ironsource - onInterstitialAdLoadFailed: " + instanceId);
            // The SDK error is converted once, and the same error object is shared by every queued
            // ad.
            final TMAdError error = new TMAdError(ironSourceError.getErrorCode(), ironSourceError.getErrorMessage());

            if (mAdverts.containsKey(loadKey(instanceId))) {
                List<TapdaqAd> ads = new ArrayList<>(mAdverts.get(loadKey(instanceId)));

                for (final TapdaqAd ad : ads) {
                    if (mActivity != null && ad != null) {
                        // The activity is copied into a local variable so each runnable uses the
                        // activity seen at dispatch time, even if mActivity is set to null below
                        // before the runnable runs.
                        final Activity activity = mActivity;
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                getAdEventHandler().OnDidFailToLoad(activity, ad, ad.getAdRequest(), error);
                            }
                        });
                    }
                }
            }

            mAdverts.remove(loadKey(instanceId));
            mPending.remove(instanceId);

            if (mAdverts.isEmpty()) {
                mActivity = null;
            }
        }

        @Override
        public void onInterstitialAdOpened(String instanceId) {
            TLog.debug("Ironsource - onInterstitialAdOpened: " + instanceId);

            // Only ads queued under the bare unit id, meaning those added by showVideo, receive
            // display events; ads still waiting for a load on the same unit are left alone.
            if (mAdverts.containsKey(instanceId)) {
                List<TapdaqAd> ads = new ArrayList<>(mAdverts.get(instanceId));

                for (final TapdaqAd ad : ads) {
                    if (mActivity != null) {
                        final Activity activity = mActivity;
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                getAdEventHandler().OnDidDisplay(activity, ad);
                            }
                        });
                    }
                }
            }
        }

        @Override
        public void onInterstitialAdClosed(String instanceId) {
            TLog.debug("Ironsource - onInterstitialAdClosed: " + instanceId);

            if (mAdverts.containsKey(instanceId)) {
                List<TapdaqAd> ads = new ArrayList<>(mAdverts.get(instanceId));

                for (final TapdaqAd ad : ads) {
                    if (mActivity != null) {
                        final Activity activity = mActivity;
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                getAdEventHandler().OnDidClose(activity, ad);
                            }
                        });
                    }
                }
            }

            // Close ends the show, so the shown-ad queue is removed here; the pending flag belongs
            // to loads and is left as it is.
            mAdverts.remove(instanceId);

            if (mAdverts.isEmpty()) {
                mActivity = null;
            }
        }

        @Override
        public void onInterstitialAdShowFailed(String instanceId, IronSourceError ironSourceError) {
            TLog.debug("Ironsource - onInterstitialAdShowFailed: " + instanceId + " - " + ironSourceError.getErrorMessage());

            if (mAdverts.containsKey(instanceId)) {
                List<TapdaqAd> ads = new ArrayList<>(mAdverts.get(instanceId));

                // Show failures are reported on the calling thread rather than posted. Each ad
                // gets code 17000 with the SDK's message; the SDK's own error code is not passed
                // on.
                for (TapdaqAd ad : ads) {
                    getAdEventHandler().OnDidFailToDisplay(ad, new TMAdError(17000, ironSourceError.getErrorMessage()));
                }
            }

            mAdverts.remove(instanceId);

            if (mAdverts.isEmpty()) {
                mActivity = null;
            }
        }

        @Override
        public void onInterstitialAdClicked(String instanceId) {
            TLog.debug("Ironsource - onInterstitialAdClicked: " + instanceId);

            // Clicks leave the queue in place, so a later close callback can still find the shown
            // ads.
            if (mAdverts.containsKey(instanceId)) {
                List<TapdaqAd> ads = new ArrayList<>(mAdverts.get(instanceId));

                for (final TapdaqAd ad : ads) {
                    if (mActivity != null) {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                getAdEventHandler().OnDidClick(ad);
                            }
                        });
                    }
                }
            }
        }
    }

    private class IronsourceRewardedVideoListener extends IronsourceBaseListener implements ISDemandOnlyRewardedVideoListener {

        /**
         * One entry per rewarded ad, holding whether a reward callback has arrived. addAd sets it
         * to false, onRewardedVideoAdRewarded sets it to true, and onRewardedVideoAdClosed reads
         * it.
         */
        private Map<TapdaqAd, Boolean> mAdvertRewards = new HashMap<>();


        @Override
        public void addAd(Activity activity, TapdaqAd advert, String key) {
            super.addAd(activity, advert, key);
            // Only type 3 ads get an entry. Ads queued for loading pass through here too, so they
            // also receive an entry.
            if (advert.getType() == 3) {
                mAdvertRewards.put(advert, false);
            }
        }

        @Override
        public void onRewardedVideoAdLoadSuccess(String instanceId) {
            TLog.debug("Ironsource - onRewardedVideoAdLoadSuccess: " + instanceId);

            // This follows the same queue, dispatch and cleanup steps as the interstitial ready
            // callback, using the rewarded load key.
            if (mAdverts.containsKey(loadKey(instanceId))) {
                List<TapdaqAd> ads = new ArrayList<>(mAdverts.get(loadKey(instanceId)));

                for (final TapdaqAd ad : ads) {
                    if (mActivity != null) {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                getAdEventHandler().OnDidLoad(ad);
                            }
                        });
                    }
                }
            }

            mAdverts.remove(loadKey(instanceId));
            mPending.remove(instanceId);

            if (mAdverts.isEmpty()) {
                mActivity = null;
            }
        }

        @Override
        public void onRewardedVideoAdLoadFailed(String instanceId, IronSourceError ironSourceError) {
            TLog.debug("Ironsource - onRewardedVideoAdLoadFailed: " + instanceId + " - " + ironSourceError.getErrorMessage());

            final TMAdError error = new TMAdError(ironSourceError.getErrorCode(), ironSourceError.getErrorMessage());

            // As in the interstitial path, the error is shared, null ads are skipped, and the
            // queue and pending flag are cleared afterwards.
            if (mAdverts.containsKey(loadKey(instanceId))) {
                List<TapdaqAd> ads = new ArrayList<>(mAdverts.get(loadKey(instanceId)));

                for (final TapdaqAd ad : ads) {
                    if (mActivity != null && ad != null) {
                        final Activity activity = mActivity;
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                getAdEventHandler().OnDidFailToLoad(activity, ad, ad.getAdRequest(), error);
                            }
                        });
                    }
                }
            }

            mAdverts.remove(loadKey(instanceId));
            mPending.remove(instanceId);

            if (mAdverts.isEmpty()) {
                mActivity = null;
            }
        }

        @Override
        public void onRewardedVideoAdClicked(String instanceId) {
            TLog.debug("Ironsource - onRewardedVideoAdClicked: " + instanceId);

            if (mAdverts.containsKey(instanceId)) {
                List<TapdaqAd> ads = new ArrayList<>(mAdverts.get(instanceId));

                for (final TapdaqAd ad : ads) {
                    if (mActivity != null) {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                getAdEventHandler().OnDidClick(ad);
                            }
                        });
                    }
                }
            }
        }

        @Override
        public void onRewardedVideoAdRewarded(String instanceId) {
            TLog.debug("Ironsource - onRewardedVideoAdRewarded: " + instanceId);

            if (mAdverts.containsKey(instanceId)) {
                List<TapdaqAd> ads = new ArrayList<>(mAdverts.get(instanceId));

                for (final TapdaqAd ad : ads) {
                    // The flag is set on the callback thread before anything is posted, so a close
                    // callback that arrives later reads true and skips the negative reward event.
                    mAdvertRewards.put(ad, true);

                    if (mActivity != null) {
                        final Activity activity = mActivity;
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                getAdEventHandler().OnRewardVerified(activity, ad, true);
                            }
                        });
                    }
                }
            }
        }

        @Override
        public void onRewardedVideoAdOpened(String instanceId) {
            TLog.debug("Ironsource - onRewardedVideoAdOpened: " + instanceId);

            // Display events for rewarded video, like those for interstitials, reach only ads
            // queued by a show.
            if (mAdverts.containsKey(instanceId)) {
                List<TapdaqAd> ads = new ArrayList<>(mAdverts.get(instanceId));

                for (final TapdaqAd ad : ads) {
                    if (mActivity != null) {
                        final Activity activity = mActivity;
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                getAdEventHandler().OnDidDisplay(activity, ad);
                            }
                        });
                    }
                }
            }
        }

        @Override
        public void onRewardedVideoAdClosed(String instanceId) {
            TLog.debug("Ironsource - onRewardedVideoAdClosed: " + instanceId);

            if (mAdverts.containsKey(instanceId)) {
                List<TapdaqAd> ads = new ArrayList<>(mAdverts.get(instanceId));

                for (final TapdaqAd ad : ads) {
                    if (mActivity != null) {

                        final Activity activity = mActivity;

                        // Each ad receives video complete, then a negative reward if no reward
                        // arrived, then close. For example, an ad closed without a reward callback
                        // gets OnVideoComplete, OnRewardVerified(false) and OnDidClose; an ad
                        // already rewarded gets only the first and last.
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                getAdEventHandler().OnVideoComplete(ad);

                                // The containsKey guard skips ads that never got a reward entry,
                                // such as ads of other types.
                                if (mAdvertRewards.containsKey(ad) && !mAdvertRewards.get(ad)) {
                                    getAdEventHandler().OnRewardVerified(activity, ad, false);
                                }

                                getAdEventHandler().OnDidClose(activity, ad);

                            }
                        });
                    }
                }
            }

            // The queue is removed after the runnables are posted; they still work because each
            // one holds its own ad and activity.
            mAdverts.remove(instanceId);

            if (mAdverts.isEmpty()) {
                mActivity = null;
            }
        }

        @Override
        public void onRewardedVideoAdShowFailed(String instanceId, IronSourceError ironSourceError) {
            TLog.debug("Ironsource - onRewardedVideoAdShowFailed: " + instanceId + " - " + ironSourceError.getErrorMessage());
            if (mAdverts.containsKey(instanceId)) {
                List<TapdaqAd> ads = new ArrayList<>(mAdverts.get(instanceId));

                for (TapdaqAd ad : ads) {
                    // As with interstitials, the failure is reported directly on the calling
                    // thread with code 17000 and the SDK's message.
                    getAdEventHandler().OnDidFailToDisplay(ad, new TMAdError(17000, ironSourceError.getErrorMessage()));
                }
            }

            mAdverts.remove(instanceId);

            if (mAdverts.isEmpty()) {
                mActivity = null;
            }
        }
    }

    /**
     * Holds the state both listeners share: the last activity, ad queues keyed by load key or unit
     * id, and pending load flags keyed by unit id.
     */
    private class IronsourceBaseListener {

        /**
         * Every addAd call overwrites this, so callbacks post on the most recently supplied
         * activity. It is set to null once mAdverts becomes empty.
         */
        protected Activity mActivity;
        protected Map<String, List<TapdaqAd>> mAdverts = new HashMap<>();
        /**
         * Keyed by the bare unit id, not the load key, so a show queue for the same unit does not
         * affect it.
         */
        protected Map<String, Boolean> mPending = new HashMap<>();

        /**
         * A missing entry or a null value counts as not pending.
         */
        public final boolean isPending(TapdaqAd advert) {
            if (mPending.containsKey(advert.getAdRequest().getAdUnitId())) {
                Boolean pending = mPending.get(advert.getAdRequest().getAdUnitId());
                if (pending != null) {
                    return pending;
                }
            }

            return false;
        }

        public final void setPending(TapdaqAd advert) {
            mPending.put(advert.getAdRequest().getAdUnitId(), true);
        }

        /**
         * Appends to the existing queue for the key or starts a new one. Nothing removes
         * duplicates, so an ad added twice receives each event twice.
         */
        public void addAd(Activity activity, TapdaqAd advert, String key) {
            mActivity = activity;

            List<TapdaqAd> adverts = mAdverts.get(key);

            if (adverts == null) {
                adverts = new ArrayList<>();
            }

            adverts.add(advert);
            // Putting an existing list back under its key leaves the map unchanged; for a new key
            // this call is what stores the list.
            mAdverts.put(key, adverts);
        }

    }
}
