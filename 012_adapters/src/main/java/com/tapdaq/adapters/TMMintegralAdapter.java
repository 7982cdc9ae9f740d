/*
 * Connects the Tapdaq mediation layer to the Mintegral SDK for interstitial video and rewarded
 * video, each in a plain and a bidding form. Each form caches a handler and listener pair in its
 * own field. A load request reuses that pair or builds a new one. The listener passes SDK
 * callbacks on to every TapdaqAd queued on it. Showing puts a fresh listener on the ready handler,
 * shows it, and clears the field, so the next load builds a new handler. Initialisation runs the
 * SDK setup on the UI thread, and isInitialised also waits for the SDK to report its plugin load
 * as completed.
 */
package com.tapdaq.adapters;

import android.app.Activity;
import android.content.Context;
import android.util.Pair;

import com.mintegral.msdk.MIntegralConstans;
import com.mintegral.msdk.MIntegralSDK;
import com.mintegral.msdk.activity.MTGCommonActivity;
import com.mintegral.msdk.interstitialvideo.out.InterstitialVideoListener;
import com.mintegral.msdk.interstitialvideo.out.MTGBidInterstitialVideoHandler;
import com.mintegral.msdk.interstitialvideo.out.MTGInterstitialVideoHandler;
import com.mintegral.msdk.mtgbid.out.BidManager;
import com.mintegral.msdk.out.MIntegralSDKFactory;
import com.mintegral.msdk.out.MTGBidRewardVideoHandler;
import com.mintegral.msdk.out.MTGConfiguration;
import com.mintegral.msdk.out.MTGRewardVideoHandler;
import com.mintegral.msdk.out.RewardVideoListener;
import com.mintegral.msdk.reward.player.MTGRewardVideoActivity;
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
import com.tapdaq.sdk.model.waterfall.TDBidToken;
import com.tapdaq.sdk.model.waterfall.TDWaterfallBiddingItem;
import com.tapdaq.sdk.model.waterfall.TDWaterfallItem;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class TMMintegralAdapter extends TMAdapter {

    /**
     * Plain interstitial pair. It is null until the first load and is cleared again after a show.
     * After a failed load it stays set, but it is neither ready nor loading, so the next load
     * replaces it.
     */
    private Pair<MTGInterstitialVideoHandler, MTGVideoListener> mVideoPair;
    /**
     * Bidding interstitial pair. It follows the same rules as mVideoPair and is also cleared when
     * the auction data gives no usable id.
     */
    private Pair<MTGBidInterstitialVideoHandler, MTGVideoListener> mVideoBidPair;
    /**
     * Rewarded pairs, plain and bidding, kept in the same way as the interstitial ones.
     */
    private Pair<MTGRewardVideoHandler, MTGRewardedVideoListener> mRewardedVideoPair;
    private Pair<MTGBidRewardVideoHandler, MTGRewardedVideoListener> mRewardedVideoBidPair;

    public TMMintegralAdapter() {
    }

    @Override
    public void initialise(final Activity activity, TDNetwork network) {
        // The base class runs first, so isWaitingState below reflects the state it leaves.
        super.initialise(activity, network);

        // SDK setup is posted only in the waiting state, so repeated calls do not initialise
        // Mintegral again.
        if (isWaitingState()) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Mintegral's debug output follows Tapdaq's debug logging setting.
                    MIntegralConstans.DEBUG = TLog.isDebugEnabled();

                    MIntegralSDK sdk = MIntegralSDKFactory.getMIntegralSDK();
                    Map<String, String> configurationMap = sdk.getMTGConfigurationMap(getAppId(), getAppKey());
                    // Consent is pushed before sdk.init, so the SDK has the privacy setting from
                    // the start.
                    setConsent(activity, Tapdaq.getInstance().config().isConsentGiven());
                    sdk.init(configurationMap, activity);
                    // READY is set as soon as init returns, not when the SDK finishes loading;
                    // isInitialised makes up for this by also checking the SDK status.
                    setState(activity, TDAdapterStatus.READY);
                }
            });
        }
    }

    @Override
    public boolean isInitialised(Context context) {
        // Both the base class and the Mintegral plugin status (COMPLETED) must agree before the
        // adapter counts as initialised.
        return super.isInitialised(context) &&
                (MIntegralSDKFactory.getMIntegralSDK().getStatus() == MIntegralSDK.PLUGIN_LOAD_STATUS.COMPLETED);
    }

    @Override
    public int getID() {
        return 8;
    }

    @Override
    public String getAdapterVersion() {
        return "7.3.0";
    }

    @Override
    public String getSdkVersion() {
        Field field;
        try {
            // SDK_VERSION is read as a static field, so the argument to field.get is ignored. A
            // missing field, failed access or failed cast is logged, and the base version is
            // returned instead.
            field = MTGConfiguration.class.getDeclaredField("SDK_VERSION");
            return (String) field.get(String.class);
        } catch (Exception e) {
            TLog.error(e);
        }
        return super.getSdkVersion();
    }

    @Override
    public boolean hasRequiredActivities(Context context) {
        // Both Mintegral activities must be found, one for interstitial and one for rewarded
        // playback.
        return TDActivityUtil.IsActivityAvailable(context, MTGCommonActivity.class) &&
                TDActivityUtil.IsActivityAvailable(context, MTGRewardVideoActivity.class);
    }

    @Override
    public boolean canDisplayVideo(Context context) {
        // Display capability depends only on initialisation; whether a specific ad is loaded is
        // decided by isAdReady.
        return isInitialised(context);
    }

    @Override
    public boolean canDisplayRewardedVideo(Context context) {
        return isInitialised(context);
    }

    @Override
    public void setUserSubjectToGDPR(Context context, STATUS status) {
        super.setUserSubjectToGDPR(context, status);
        // The value Mintegral receives depends on both GDPR status and consent, so a GDPR change
        // reapplies the current consent.
        setConsent(context, Tapdaq.getInstance().config().isConsentGiven());
    }

    @Override
    public void setConsent(Context context, boolean isConsentGiven) {
        super.setConsent(context, isConsentGiven);
        // Stays 0 for any GDPR status other than TRUE or FALSE. If the user is subject to GDPR,
        // the consent flag decides: false gives 0, true gives 1. If the user is not subject, the
        // value is 1 even without consent.
        int status = 0;
        switch (Tapdaq.getInstance().isUserSubjectToGDPR(context)) {
            case TRUE:
                status = isConsentGiven ? 1 : 0;
                break;
            case FALSE:
                status = 1;
                break;
        }
        MIntegralSDKFactory.getMIntegralSDK().setUserPrivateInfoType(context, "authority_all_info", status);
    }

    @Override
    public boolean isAdReady(Activity activity, TDAdRequest adRequest) {
        // Type 2 is checked against the interstitial pairs and type 3 against the rewarded pairs.
        // Any other type, or a null pair, gives false. Bidding waterfall items use the bid
        // handler's isBidReady; other items use isReady.
        boolean isReady = false;
        switch (adRequest.getType()) {
            case 2:
                if (adRequest.getWaterfallItem() instanceof TDWaterfallBiddingItem) {
                    isReady = mVideoBidPair != null && mVideoBidPair.first.isBidReady();
                } else {
                    isReady = mVideoPair != null && mVideoPair.first.isReady();
                }
                break;
            case 3:
                if (adRequest.getWaterfallItem() instanceof TDWaterfallBiddingItem) {
                    isReady = mRewardedVideoBidPair != null && mRewardedVideoBidPair.first.isBidReady();
                } else {
                    isReady = mRewardedVideoPair != null && mRewardedVideoPair.first.isReady();
                }
                break;
        }
        return isReady;
    }

    @Override
    public List<TDBidToken> getBidTokens(Context context) {
        // One token only: the buyer uid from Mintegral's BidManager, wrapped in a fixed-size list.
        String token = BidManager.getBuyerUid(context);
        return Arrays.asList(new TDBidToken(token));
    }

    @Override
    protected void loadVideo(final Activity activity, TDAdRequest adRequest) {
        super.loadVideo(activity, adRequest);

        // The timeout is attached at load time. Show-time adverts below are built without one.
        final TapdaqAd advert = new TapdaqAd(getStatsManager(), adRequest, getName())
                .withTimeout(activity, adRequest);

        TDWaterfallItem waterfallItem = adRequest.getWaterfallItem();
        if (waterfallItem instanceof TDWaterfallBiddingItem) {
            // A cached pair is reused if its handler is ready or its listener still has a load in
            // flight. Otherwise a new handler is created.
            if (mVideoBidPair != null && (
                    mVideoBidPair.first.isBidReady() ||
                            mVideoBidPair.second.isLoading())
                    ) {
                // In flight and not ready: this advert joins the listener's list and gets the
                // callback of the load already running. For example, two requests made before the
                // first load returns both receive OnDidLoad from a single onVideoLoadSuccess. A
                // handler that is already ready reports a load at once.
                if (!mVideoBidPair.first.isBidReady() && mVideoBidPair.second.isLoading()) {
                    mVideoBidPair.second.addRequest(advert);
                } else {
                    getAdEventHandler().OnDidLoad(advert);
                }
            } else {
                // Replaces any stale pair, such as one whose load failed, so the new listener
                // starts in the loading state.
                MTGBidInterstitialVideoHandler mVideoAd = new MTGBidInterstitialVideoHandler(activity, adRequest.getAdUnitId());
                MTGVideoListener mListener = new MTGVideoListener(activity, advert);
                mVideoAd.setInterstitialVideoListener(mListener);
                mVideoBidPair = new Pair<>(mVideoAd, mListener);

                // The load starts only when the auction data holds an "id" entry, and only when
                // that entry is a String; otherwise the pair is dropped, so later requests do not
                // queue on a load that never starts, and this request fails with the auction
                // token error.
                if (((TDWaterfallBiddingItem) waterfallItem).getAuctionData().containsKey("id")) {
                    Object id = ((TDWaterfallBiddingItem) waterfallItem).getAuctionData().get("id");
                    if (id instanceof String) {
                        mVideoAd.loadFromBid((String) id);
                    } else {
                        mVideoBidPair = null;
                        getAdEventHandler().OnDidFailToLoad(activity, advert, adRequest, new TMAdError(24100, "Missing Auction Token"));
                    }
                } else {
                    mVideoBidPair = null;
                    getAdEventHandler().OnDidFailToLoad(activity, advert, adRequest, new TMAdError(24100, "Missing Auction Token"));
                }
            }
        } else {
            if (mVideoPair != null && (
                    mVideoPair.first.isReady() ||
                            mVideoPair.second.isLoading())
                    ) {
                if (!mVideoPair.first.isReady() && mVideoPair.second.isLoading()) {
                    mVideoPair.second.addRequest(advert);
                } else {
                    getAdEventHandler().OnDidLoad(advert);
                }
            } else {
                // Same pattern for non-bidding items, but load needs no auction id.
                MTGInterstitialVideoHandler mVideoAd = new MTGInterstitialVideoHandler(activity, adRequest.getAdUnitId());
                MTGVideoListener mListener = new MTGVideoListener(activity, advert);
                mVideoAd.setInterstitialVideoListener(mListener);
                mVideoPair = new Pair<>(mVideoAd, mListener);
                // The pair is stored before load is called, so a request arriving while this load
                // runs finds it and queues on its listener.
                mVideoAd.load();
            }
        }
    }

    @Override
    protected void loadRewardedVideo(final Activity activity, TDAdRequest adRequest) {
        // Mirrors loadVideo step for step, using the rewarded handlers and
        // MTGRewardedVideoListener.
        super.loadRewardedVideo(activity, adRequest);

        final TapdaqAd advert = new TapdaqAd(getStatsManager(), adRequest, getName())
                .withTimeout(activity, adRequest);

        TDWaterfallItem waterfallItem = adRequest.getWaterfallItem();
        if (waterfallItem instanceof TDWaterfallBiddingItem) {
            // Reuse rule as in loadVideo: a ready bid handler reports a load at once, and one
            // still loading gets this advert queued.
            if (mRewardedVideoBidPair != null && (
                    mRewardedVideoBidPair.first.isBidReady() ||
                            mRewardedVideoBidPair.second.isLoading())
                    ) {
                // Not ready but still loading: queue on the running load instead of starting a
                // second one.
                if (!mRewardedVideoBidPair.first.isBidReady() && mRewardedVideoBidPair.second.isLoading()) {
                    mRewardedVideoBidPair.second.addRequest(advert);
                } else {
                    getAdEventHandler().OnDidLoad(advert);
                }
            } else {
                // A new bidding handler is set up for this advert and the auction data below
                // decides whether it loads.
                MTGBidRewardVideoHandler mRewardVideoAd = new MTGBidRewardVideoHandler(activity, adRequest.getAdUnitId());
                MTGRewardedVideoListener mListener = new MTGRewardedVideoListener(activity, advert);
                mRewardVideoAd.setRewardVideoListener(mListener);
                mRewardedVideoBidPair = new Pair<>(mRewardVideoAd, mListener);

                // A missing "id" key or an "id" that is not a String drops the pair and fails this
                // request with the auction token error.
                if (((TDWaterfallBiddingItem) waterfallItem).getAuctionData().containsKey("id")) {
                    Object id = ((TDWaterfallBiddingItem) waterfallItem).getAuctionData().get("id");
                    if (id instanceof String) {
                        mRewardVideoAd.loadFromBid((String) id);
                    } else {
                        mRewardedVideoBidPair = null;
                        getAdEventHandler().OnDidFailToLoad(activity, advert, adRequest, new TMAdError(24100, "Missing Auction Token"));
                    }
                } else {
                    mRewardedVideoBidPair = null;
                    getAdEventHandler().OnDidFailToLoad(activity, advert, adRequest, new TMAdError(24100, "Missing Auction Token"));
                }
            }
        } else {
            // Non-bidding rewarded path. The reuse rule is the same, and a new handler loads
            // without an auction id.
            if (mRewardedVideoPair != null && (
                    mRewardedVideoPair.first.isReady() ||
                            mRewardedVideoPair.second.isLoading())
                    ) {
                if (!mRewardedVideoPair.first.isReady() && mRewardedVideoPair.second.isLoading()) {
                    mRewardedVideoPair.second.addRequest(advert);
                } else {
                    getAdEventHandler().OnDidLoad(advert);
                }
            } else {
                MTGRewardVideoHandler mRewardVideoAd = new MTGRewardVideoHandler(activity, adRequest.getAdUnitId());
                MTGRewardedVideoListener mListener = new MTGRewardedVideoListener(activity, advert);
                mRewardVideoAd.setRewardVideoListener(mListener);
                mRewardedVideoPair = new Pair<>(mRewardVideoAd, mListener);
                // Stored before load, so requests made meanwhile queue on this listener.
                mRewardVideoAd.load();
            }
        }
    }

    @Override
    protected void showVideo(Activity activity, TDAdRequest adRequest) {
        super.showVideo(activity, adRequest);

        // A separate advert object for the display events of this request.
        final TapdaqAd advert = new TapdaqAd(getStatsManager(), adRequest, getName());

        // Readiness is checked for the exact form (bidding or plain) of this request, so the pair
        // read below is non-null here.
        if (isAdReady(activity, adRequest)) {
            if (adRequest.getWaterfallItem() instanceof TDWaterfallBiddingItem) {
                MTGBidInterstitialVideoHandler mVideoAd = mVideoBidPair.first;
                // A fresh listener bound only to this advert replaces the load listener, so show,
                // click and close events reach this request alone.
                mVideoAd.setInterstitialVideoListener(new MTGVideoListener(activity, advert));
                mVideoAd.showFromBid();
                // Clearing the pair after showing makes the next load create a new handler instead
                // of reporting the shown one as ready.
                mVideoBidPair = null;
            } else {
                MTGInterstitialVideoHandler mVideoAd = mVideoPair.first;
                mVideoAd.setInterstitialVideoListener(new MTGVideoListener(activity, advert));
                mVideoAd.show();
                mVideoPair = null;
            }
        } else {
            // Reached whenever isAdReady is false, which covers a null pair, a handler not yet
            // ready, or an unhandled type.
            getAdEventHandler().OnDidFailToDisplay(advert, new TMAdError(210, "Unable to show unknown ad type"));
        }
    }

    @Override
    protected void showRewardedVideo(Activity activity, TDAdRequest adRequest) {
        super.showRewardedVideo(activity, adRequest);

        // Display follows the same steps as showVideo, with rewarded handlers and the configured
        // user id passed to the SDK.
        final TapdaqAd advert = new TapdaqAd(getStatsManager(), adRequest, getName());

        if (isAdReady(activity, adRequest)) {
            if (adRequest.getWaterfallItem() instanceof TDWaterfallBiddingItem) {
                MTGBidRewardVideoHandler mRewardVideoAd = mRewardedVideoBidPair.first;
                // The new listener routes reward, close and click events only to this advert.
                mRewardVideoAd.setRewardVideoListener(new MTGRewardedVideoListener(activity, advert));
                mRewardVideoAd.showFromBid("", Tapdaq.getInstance().config().getUserId());
                // Cleared so the next rewarded bid load builds a new handler.
                mRewardedVideoBidPair = null;
            } else {
                MTGRewardVideoHandler mRewardVideoAd = mRewardedVideoPair.first;
                mRewardVideoAd.setRewardVideoListener(new MTGRewardedVideoListener(activity, advert));
                mRewardVideoAd.show(Tapdaq.getInstance().config().getUserId());
                mRewardedVideoPair = null;
            }
        } else {
            // Same failure path as showVideo when no ready rewarded handler matches the request.
            getAdEventHandler().OnDidFailToDisplay(advert, new TMAdError(210, "Unable to show unknown ad type"));
        }
    }

    /**
     * Collects the adverts that wait on one interstitial load and relays SDK events to each of
     * them. A listener made for a load ends its list at the first load callback, while one made
     * for a show keeps its single advert until close or show failure.
     */
    class MTGVideoListener implements InterstitialVideoListener {

        /**
         * True from construction, so a new pair counts as in flight until onVideoLoadSuccess or
         * onVideoLoadFail arrives.
         */
        private boolean mIsLoading = true;
        /**
         * Adverts are only added while loading; each load, close or show-failure callback empties
         * the list.
         */
        private List<TapdaqAd> mAdverts;
        private Activity mActivity;

        MTGVideoListener(Activity activity, TapdaqAd advert) {
            mActivity = activity;
            mAdverts = new ArrayList<>();
            mAdverts.add(advert);
        }

        /**
         * Called only by the load methods while isLoading is true, so the added advert is served
         * by the pending callback.
         */
        void addRequest(TapdaqAd advert) {
            mAdverts.add(advert);
        }

        boolean isLoading() {
            return mIsLoading;
        }

        @Override
        public void onLoadSuccess(String unitId) {
            TLog.debug(String.format(Locale.ENGLISH, "%s - onLoadSuccess - %s", getName(), unitId));
        }

        @Override
        public void onVideoLoadSuccess(String unitId) {
            TLog.debug(String.format(Locale.ENGLISH, "%s - onVideoLoadSuccess - %s", getName(), unitId));
            // Every queued advert is reported loaded, then the list is cleared so a later callback
            // on this listener does not report them again.
            for (TapdaqAd advert : mAdverts) {
                getAdEventHandler().OnDidLoad(advert);
            }
            mIsLoading = false;
            mAdverts.clear();
            // Drops the activity so the listener does not keep it alive while the handler stays
            // cached.
            mActivity = null;
        }

        @Override
        public void onVideoLoadFail(String errorStr) {
            TLog.debug(String.format(Locale.ENGLISH, "%s - onVideoLoadFail - %s", getName(), errorStr));
            // The loop must run before mActivity is cleared, because each failure report is passed
            // the activity. The SDK message is wrapped with code 0.
            for (TapdaqAd advert : mAdverts) {
                getAdEventHandler().OnDidFailToLoad(mActivity, advert, advert.getAdRequest(), new TMAdError(0, errorStr));
            }
            mIsLoading = false;
            mAdverts.clear();
            mActivity = null;
        }

        @Override
        public void onAdShow() {
            TLog.debug(String.format(Locale.ENGLISH, "%s - onAdShow", getName()));
            // The list is not cleared here, because click, completion and close events still need
            // the same adverts.
            for (TapdaqAd advert : mAdverts) {
                getAdEventHandler().OnDidDisplay(mActivity, advert);
            }
        }

        @Override
        public void onAdClose(boolean isCompleteView) {
            TLog.debug(String.format(Locale.ENGLISH, "%s - onAdClose", getName()));
            // isCompleteView is not used for interstitials. Close ends the show, so the list and
            // activity are released.
            for (TapdaqAd advert : mAdverts) {
                getAdEventHandler().OnDidClose(mActivity, advert);
            }
            mAdverts.clear();
            mActivity = null;
        }

        @Override
        public void onShowFail(String errorStr) {
            TLog.debug(String.format(Locale.ENGLISH, "%s - onShowFail - %s", getName(), errorStr));
            // A failed show is final for these adverts, so they are released like on close.
            for (TapdaqAd advert : mAdverts) {
                getAdEventHandler().OnDidFailToDisplay(advert, new TMAdError(0, errorStr));
            }
            mAdverts.clear();
            mActivity = null;
        }

        @Override
        public void onVideoAdClicked(String unitId) {
            TLog.debug(String.format(Locale.ENGLISH, "%s - onVideoAdClicked - %s",  getName(), unitId));
            // Clicks can repeat during one show, so the list is kept.
            for (TapdaqAd advert : mAdverts) {
                getAdEventHandler().OnDidClick(advert);
            }
        }

        @Override
        public void onVideoComplete(String unitId) {
            TLog.debug(String.format(Locale.ENGLISH, "%s - onVideoComplete - %s", getName(), unitId));
            // Completion is reported but keeps the adverts for the close event that follows.
            for (TapdaqAd advert : mAdverts) {
                getAdEventHandler().OnVideoComplete(advert);
            }
        }

        @Override
        public void onEndcardShow(String unitId) {
            TLog.debug(String.format(Locale.ENGLISH, "%s - onEndcardShow - %s", getName(), unitId));
        }
    }

    /**
     * Rewarded counterpart of MTGVideoListener with the same list and loading rules. Its close
     * callback also reports the reward outcome.
     */
    class MTGRewardedVideoListener implements RewardVideoListener {

        /**
         * Starts true, so a freshly made rewarded pair counts as in flight for queuing.
         */
        private boolean mIsLoading = true;
        private List<TapdaqAd> mAdverts;
        private Activity mActivity;

        MTGRewardedVideoListener(Activity activity, TapdaqAd advert) {
            mActivity = activity;
            mAdverts = new ArrayList<>();
            mAdverts.add(advert);
        }

        /**
         * Adverts added here are served by the pending load callback.
         */
        void addRequest(TapdaqAd advert) {
            mAdverts.add(advert);
        }

        boolean isLoading() {
            return mIsLoading;
        }

        @Override
        public void onVideoLoadSuccess(String unitId) {
            TLog.debug(String.format(Locale.ENGLISH, "%s - onVideoLoadSuccess - %s", getName(), unitId));
            // Reports every queued advert as loaded, then resets the listener and releases its
            // adverts and activity.
            for (TapdaqAd advert : mAdverts) {
                getAdEventHandler().OnDidLoad(advert);
            }
            mIsLoading = false;
            mAdverts.clear();
            mActivity = null;
        }

        @Override
        public void onLoadSuccess(String unitId) {
            TLog.debug(String.format(Locale.ENGLISH, "%s - onLoadSuccess - %s", getName(), unitId));
        }

        @Override
        public void onVideoLoadFail(String errorStr) {
            TLog.debug(String.format(Locale.ENGLISH, "%s - onVideoLoadFail - %s", getName(), errorStr));
            // Failure reports use mActivity, so they must come before the reset below.
            for (TapdaqAd advert : mAdverts) {
                getAdEventHandler().OnDidFailToLoad(mActivity, advert, advert.getAdRequest(), new TMAdError(0, errorStr));
            }
            mIsLoading = false;
            mAdverts.clear();
            mActivity = null;
        }

        @Override
        public void onAdShow() {
            TLog.debug(String.format(Locale.ENGLISH, "%s - onAdShow", getName()));
            // The adverts are kept for the reward, click and close events that follow.
            for (TapdaqAd advert : mAdverts) {
                getAdEventHandler().OnDidDisplay(mActivity, advert);
            }
        }

        @Override
        public void onAdClose(boolean isCompleteView, String rewardName, float rewardAmount) {
            TLog.debug(String.format(Locale.ENGLISH, "%s - onAdClose", getName()));
            for (TapdaqAd advert : mAdverts) {
                // For each advert the reward is reported before the close, with isCompleteView as
                // its validity. The SDK's reward name and amount are not passed on.
                getAdEventHandler().OnRewardVerified(mActivity, advert, isCompleteView);
                getAdEventHandler().OnDidClose(mActivity, advert);
            }
            // Close ends the show, so the listener releases its adverts and activity.
            mAdverts.clear();
            mActivity = null;
        }

        @Override
        public void onShowFail(String errorStr) {
            TLog.debug(String.format(Locale.ENGLISH, "%s - onShowFail - %s", getName(), errorStr));
            // A failed rewarded show releases the adverts just like a close.
            for (TapdaqAd advert : mAdverts) {
                getAdEventHandler().OnDidFailToDisplay(advert, new TMAdError(0, errorStr));
            }
            mAdverts.clear();
            mActivity = null;
        }

        @Override
        public void onVideoAdClicked(String unitId) {
            TLog.debug(String.format(Locale.ENGLISH, "%s - onVideoAdClicked - %s",  getName(), unitId));
            // Clicks keep the list, since close is still to come.
            for (TapdaqAd advert : mAdverts) {
                getAdEventHandler().OnDidClick(advert);
            }
        }

        @Override
        public void onVideoComplete(String unitId) {
            TLog.debug(String.format(Locale.ENGLISH, "%s - onVideoComplete - %s", getName(), unitId));
            // Completion keeps the adverts for the close that reports the reward.
            for (TapdaqAd advert : mAdverts) {
                getAdEventHandler().OnVideoComplete(advert);
            }
        }

        @Override
        public void onEndcardShow(String unitId) {
            TLog.debug(String.format(Locale.ENGLISH, "%s - onEndcardShow - %s", getName(), unitId));
        }
    }
}
