/*
 * Adapts the HyprMX rewarded video SDK to the Tapdaq mediation adapter contract. initialise builds
 * the HyprMX helper on the UI thread, and loading needs that helper before it creates a
 * presentation, prepares it and stores it. Each presentation is paired with a TMHyprMXListener
 * kept in mHyprMXListeners, and the listener's callbacks record readiness and report load, reward
 * and close events. Showing checks canShowAd, then starts TMHyprMXActivity with the ad's shared
 * id, and that activity fetches the same presentation and listener back through
 * getRewardInterstitial and getRewardListener.
 */
package com.tapdaq.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.hyprmx.android.BuildConfig;
import com.hyprmx.android.sdk.HyprMXHelper;
import com.hyprmx.android.sdk.HyprMXOfferHolder;
import com.hyprmx.android.sdk.HyprMXPresentation;
import com.hyprmx.android.sdk.activity.HyprMXNoOffersActivity;
import com.hyprmx.android.sdk.activity.HyprMXOfferViewerActivity;
import com.hyprmx.android.sdk.activity.HyprMXRequiredInformationActivity;
import com.hyprmx.android.sdk.api.data.Offer;
import com.hyprmx.android.sdk.api.data.OffersAvailableResponse;
import com.hyprmx.android.sdk.utility.HyprMXLog;
import com.hyprmx.android.sdk.utility.OnOffersAvailableBaseListener;
import com.hyprmx.android.sdk.utility.OnOffersAvailableResponseListener;
import com.hyprmx.android.sdk.videoplayer.HyprMXVideoPlayerActivity;
import com.tapdaq.sdk.Tapdaq;
import com.tapdaq.sdk.adnetworks.TDAdRequest;
import com.tapdaq.sdk.adnetworks.TapdaqAd;
import com.tapdaq.sdk.common.TDAdapterStatus;
import com.tapdaq.sdk.common.TMAdError;
import com.tapdaq.sdk.common.TMAdapter;
import com.tapdaq.sdk.helpers.TDActivityUtil;
import com.tapdaq.sdk.helpers.TLog;
import com.tapdaq.sdk.helpers.Utils;
import com.tapdaq.sdk.model.config.TDNetwork;
import com.tapdaq.sdk.storage.StorageBase;
import com.tapdaq.sdk.storage.StorageProvider;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

public class TMHyprMXAdapter extends TMAdapter
{

    /**
     * Storage key for the generated user id, so one id is reused across launches when the host app
     * does not forward its own.
     */
    private static final String HYPRMX_USER_ID_KEY = "HYPRMX_USER_ID";

    /**
     * Links each prepared presentation to its listener until the offer completes, is cancelled or
     * finds no offers; TMHyprMXActivity reads it to pass the listener to
     * HyprMXHelper.processActivityResult.
     */
    private Map<HyprMXPresentation, TMHyprMXListener> mHyprMXListeners = new HashMap<>();
    private HyprMXHelper mHyprMXHelper;
    /**
     * Readiness per shared id, written only by listener callbacks; an id with no entry counts as
     * not ready.
     */
    private Map<String, Boolean> mAdReady = new HashMap<>();

    @Override
    public String getAdapterVersion()
    {
        return "7.3.2";
    }

    @Override
    public String getSdkVersion()
    {
        try
        {
            // Read the HyprMX SDK version reflectively
            Class clazz = BuildConfig.class;
            Field field = clazz.getDeclaredField("VERSION_NAME");
            // On any reflection failure the error is logged and the base class version is returned
            // instead.
            return (String) field.get(String.class);
        }
        catch (Exception e)
        {
            TLog.error(e);
        }

        return super.getSdkVersion();
    }

    @Override
    public int getID()
    {
        // TMHyprMXActivity asks the mediation service for the adapter with this same id, so the
        // two numbers must stay equal.
        return 5;
    }

    /**
     * Returns null when nothing is stored under the id or the stored object is not a
     * HyprMXPresentation, which makes TMHyprMXActivity finish without showing.
     */
    HyprMXPresentation getRewardInterstitial(String sharedId)
    {
        HyprMXPresentation ad = null;

        if(mAds.containsKey(sharedId))
        {
            Object object = mAds.get(sharedId);

            if(object instanceof HyprMXPresentation)
            {
                ad = (HyprMXPresentation) object;
            }
        }

        return ad;
    }

    TMHyprMXListener getRewardListener(HyprMXPresentation ad)
    {
        return mHyprMXListeners.get(ad);
    }

    @Override
    public void initialise(final Activity activity, TDNetwork network)
    {

        super.initialise(activity, network);

        // Only an adapter still waiting to initialise builds the helper, so repeat calls do not
        // create it again.
        if(isWaitingState())
        {
            final String distKey = getAppKey();
            final String propKey = getAppId();

            HyprMXLog.enableDebugLogs(TLog.isDebugEnabled());

            // The helper is created and the state set to READY later, on the UI thread, so
            // isInitialised stays false until this runnable has run.
            activity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    final String userId;

                    // The host's user id is used when forwarding is on. Otherwise, on a first
                    // launch with no stored key, a new UUID is generated and saved, and later
                    // launches read that same value back.
                    if(Tapdaq.getInstance().config().shouldForwardUserId())
                    {
                        userId = Tapdaq.getInstance().config().getUserId();
                    }
                    else
                    {
                        StorageBase storage = StorageProvider.getInstance(activity);

                        if(storage.contains(HYPRMX_USER_ID_KEY))
                        {
                            userId = storage.getString(HYPRMX_USER_ID_KEY);
                        }
                        else
                        {
                            userId = Utils.generateUUID();
                        }

                        if(!storage.contains(HYPRMX_USER_ID_KEY))
                        {
                            storage.putString(HYPRMX_USER_ID_KEY, userId);
                        }
                    }

                    mHyprMXHelper = HyprMXHelper.getInstance(activity, distKey, propKey, userId, false);
                    setState(activity, TDAdapterStatus.READY);
                }
            });
        }
    }

    @Override
    public boolean isInitialised(Context context)
    {
        // Also requires the helper to exist and report itself initialised, since the base state
        // alone is set before HyprMX has finished.
        return super.isInitialised(context) && mHyprMXHelper != null && mHyprMXHelper.isInitialized();
    }

    @Override
    public void setUserId(Context context, String userId)
    {
        if(mHyprMXHelper != null)
        {
            mHyprMXHelper.setUserId(userId);
        }
    }

    @Override
    public boolean hasCredentials(Context context)
    {
        return getAppKey() != null && getAppId() != null;
    }

    @Override
    public boolean hasRequiredActivities(Context context)
    {
        // Every HyprMX screen and the relay activity must be available to the context, or the
        // adapter cannot present ads.
        return TDActivityUtil.IsActivityAvailable(context, TMHyprMXActivity.class) &&
               TDActivityUtil.IsActivityAvailable(context, HyprMXOfferViewerActivity.class) &&
               TDActivityUtil.IsActivityAvailable(context, HyprMXRequiredInformationActivity.class) &&
               TDActivityUtil.IsActivityAvailable(context, HyprMXNoOffersActivity.class) &&
               TDActivityUtil.IsActivityAvailable(context, HyprMXVideoPlayerActivity.class);
    }

    @Override
    public boolean canDisplayRewardedVideo(Context context)
    {
        return isInitialised(context);
    }

    @Override
    public boolean isAdReady(Activity activity, TDAdRequest adRequest)
    {
        boolean isReady = false;

        // Readiness is looked up by the request's waterfall id; a missing entry leaves the result
        // false.
        if(mAdReady.containsKey(adRequest.getWaterfallId()))
        {
            isReady = mAdReady.get(adRequest.getWaterfallId());
        }

        return isReady;
    }

    @Override
    public void loadRewardedVideo(final Activity activity, final TDAdRequest adRequest)
    {

        final TapdaqAd advert = new TapdaqAd(getStatsManager(), adRequest, getName()).withTimeout(activity, adRequest);

        // Without an initialised helper the load fails at once with error 1100 and no presentation
        // is created.
        if(isInitialised(activity))
        {
            HyprMXPresentation ad = new HyprMXPresentation();
            TMHyprMXListener listener = new TMHyprMXListener(activity, advert);
            // The listener is registered before prepare so the presentation's callbacks always
            // have a matching map entry.
            mHyprMXListeners.put(ad, listener);
            ad.prepare(listener);
            // Stored so that getAd at show time and getRewardInterstitial in TMHyprMXActivity can
            // find this presentation again.
            storeAd(ad, adRequest);
        }
        else
        {
            TMAdError error = new TMAdError(1100, "Ad network SDK not initialised");
            getAdEventHandler().OnDidFailToLoad(activity, advert, adRequest, error);
        }
    }

    @Override
    public void showRewardedVideo(final Activity activity, final TDAdRequest adRequest)
    {

        super.showRewardedVideo(activity, adRequest);

        final TapdaqAd advert = new TapdaqAd(getStatsManager(), adRequest, getName());
        final HyprMXPresentation ad = getAd(HyprMXPresentation.class, adRequest);

        if(ad != null)
        {
            // canShowAd answers asynchronously, so display or failure is reported from inside the
            // callback, not when this method returns.
            ad.canShowAd(new HyprMXOfferHolder.OnCanShowAdListener()
            {
                @Override
                public void onCanShowAd(boolean canShow)
                {
                    if(canShow)
                    {
                        TMHyprMXListener listener = mHyprMXListeners.get(ad);
                        // The load callbacks clear the listener's activity, so the showing
                        // activity is given back here for the reward and close events.
                        listener.setActivity(activity);

                        Intent intent = new Intent(activity, TMHyprMXActivity.class);
                        // Only the shared id crosses into the activity; the presentation itself
                        // stays in the adapter's store.
                        intent.putExtra("sharedId", advert.getSharedId());
                        activity.startActivity(intent);

                        // Reported when the relay activity is started, before HyprMX has actually
                        // drawn the ad.
                        getAdEventHandler().OnDidDisplay(activity, advert);
                    }
                    else
                    {
                        getAdEventHandler().OnDidFailToDisplay(advert, new TMAdError(15100,
                            "HyprMX - Has ad, but unable to display ad"));
                    }
                }
            });
        }
        else
        {
            // Reached when no HyprMXPresentation is stored for this request, for example after an
            // earlier show completed and removed it.
            getAdEventHandler().OnDidFailToDisplay(advert, new TMAdError(1020,
                    "No Ad loaded"));
        }
    }

    /**
     * One instance per presentation; it keeps the Tapdaq ad for that load and the activity to send
     * events to.
     */
    class TMHyprMXListener implements OnOffersAvailableBaseListener, OnOffersAvailableResponseListener, HyprMXHelper.HyprMXListener
    {

        private Activity mActivity;
        private TapdaqAd mAdvert;

        TMHyprMXListener(Activity activity, TapdaqAd advert)
        {
            mActivity = activity;
            mAdvert = advert;
        }

        void setActivity(Activity activity)
        {
            mActivity = activity;
        }

        @Override
        public void onOffersAvailable(OffersAvailableResponse offersAvailableResponse)
        {
            TLog.debug("onOffersAvailable");
            mAdReady.put(mAdvert.getSharedId(), true);

            getAdEventHandler().OnDidLoad(mAdvert);
            // Cleared so a loaded but unshown ad keeps no activity; setActivity restores one when
            // the ad is shown.
            mActivity = null;
        }

        @Override
        public void onNoOffersAvailable(OffersAvailableResponse offersAvailableResponse)
        {
            TLog.debug("onNoOffersAvailable");
            // A failed load marks the id not ready and drops the listener, but the presentation
            // stays in the store.
            mAdReady.put(mAdvert.getSharedId(), false);

            TMAdError error = new TMAdError(15000, "Failed to load ad");
            TLog.error(error.getErrorMessage());
            getAdEventHandler().OnDidFailToLoad(mActivity, mAdvert, mAdvert.getAdRequest(), error);
            mActivity = null;
            mHyprMXListeners.remove(getRewardInterstitial(mAdvert.getSharedId()));
        }

        @Override
        public void onError(int code, Exception e)
        {
            TLog.debug("onError");
        }

        @Override
        public void onOfferCompleted(Offer offer)
        {
            TLog.debug("onOfferCompleted");
            // The listener entry is found through the stored ad, so it is removed before removeAd
            // drops the ad.
            mHyprMXListeners.remove(getRewardInterstitial(mAdvert.getSharedId()));
            removeAd(mAdvert.getAdRequest());
            mAdReady.put(mAdvert.getSharedId(), false);

            // Kept in a local so all three events get the activity set at show time, before the
            // field is cleared below.
            final Activity activity = mActivity;

            getAdEventHandler().OnVideoComplete(mAdvert);
            getAdEventHandler().OnRewardVerified(activity, mAdvert, true);
            getAdEventHandler().OnDidClose(activity, mAdvert);
            mActivity = null;
        }

        @Override
        public void onOfferCancelled(Offer offer)
        {
            TLog.debug("onOfferCancelled");
            mHyprMXListeners.remove(getRewardInterstitial(mAdvert.getSharedId()));
            removeAd(mAdvert.getAdRequest());
            mAdReady.put(mAdvert.getSharedId(), false);

            // A cancelled offer reports the reward as not verified, then closes.
            getAdEventHandler().OnRewardVerified(mActivity, mAdvert, false);
            getAdEventHandler().OnDidClose(mActivity, mAdvert);
            mActivity = null;
        }

        @Override
        public void onNoContentAvailable()
        {
            TLog.debug("onNoContentAvailable");
        }

        /**
         * Only logs, so opting out produces no Tapdaq event.
         */
        @Override
        public void onUserOptedOut()
        {
            TLog.debug("onUserOptedOut");

        }
    }

}
