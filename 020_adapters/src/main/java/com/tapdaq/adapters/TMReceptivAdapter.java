/*
 * Connects the Tapdaq mediation layer to the Mediabrix SDK for video and rewarded video ads.
 * initialise creates a single AdListener and starts the SDK. Each load or show call first stores
 * its activity, advert and Tapdaq listener in that AdListener, then asks the SDK to load or show
 * the zone id from configuration. The SDK reports back through AdListener, which sets the two
 * ready flags read by the readiness checks and passes each event to TapdaqAdEventHandler on the UI
 * thread. initialise has to run before any load or show, since those calls use the listener it
 * creates.
 */
package com.tapdaq.adapters;

import android.app.Activity;
import android.content.Context;

import com.mediabrix.android.api.IAdEventsListener;
import com.mediabrix.android.api.MediabrixAPI;
import com.mediabrix.android.service.AdViewActivity;
import com.mediabrix.android.service.ClickOutActivity;
import com.tapdaq.sdk.adnetworks.TapdaqAd;
import com.tapdaq.sdk.common.TMAdError;
import com.tapdaq.sdk.common.TMAdapter;
import com.tapdaq.sdk.helpers.TLog;
import com.tapdaq.sdk.listeners.TMAdListenerBase;
import com.tapdaq.sdk.listeners.TMRewardAdListenerBase;
import com.tapdaq.sdk.listeners.TapdaqAdEventHandler;
import com.tapdaq.sdk.model.launch.TMReward;

import java.util.HashMap;
import java.util.Map;

public class TMReceptivAdapter extends TMAdapter
{
    /**
     * Set by a ready event for the video zone and cleared by a close event for it; read by
     * isVideoInterstitialReady and checked by showVideo.
     */
    private boolean mIsVideoReady;
    private boolean mIsRewardedVideoReady = false;
    /**
     * Created only in initialise, and only when the activity, base URL and app id are all present;
     * otherwise it stays null.
     */
    private AdListener mAdListener;

    @Override
    public String getAdapterVersion()
    {
        return "5.9.1";
    }

    @Override
    public String getName()
    {
        return "Receptiv";
    }

    @Override
    public int getID()
    {
        return 11;
    }

    @Override
    public void initialise(Activity activity)
    {
        super.initialise(activity);
        // If any of the three is missing, nothing is set up, so the SDK is not initialised and
        // mAdListener stays null.
        if (activity != null && this.getBaseUrl(activity) != null && this.getAppId(activity) != null)
        {
            MediabrixAPI.setDebug(TLog.isDebugEnabled());
            MediabrixAPI.getInstance().onResume(activity);
            // The listener starts out with this activity, so an onStarted event from initialize
            // can update the adapter state with it.
            mAdListener = new AdListener(activity);
            MediabrixAPI.getInstance().initialize(activity, this.getBaseUrl(activity), this.getAppId(activity), mAdListener);
        }
    }

    @Override
    public boolean isInitialised(Context context)
    {
        // Checks configuration and the two SDK activities only, so it can be true even when
        // initialise returned early without starting the SDK.
        return this.getAppId(context) != null && this.getBaseUrl(context) != null && this.isActivityAvailable(context, AdViewActivity.class) && this.isActivityAvailable(context, ClickOutActivity.class);
    }

    @Override
    public boolean canDisplayVideo(Context context)
    {
        // Only checks that a video zone id is configured, not that an ad has loaded.
        return this.getVideoId(context) != null;
    }

    @Override
    public boolean canDisplayRewardedVideo(Context context)
    {
        return getRewardedVideoId(context) != null;
    }

    @Override
    public boolean isVideoInterstitialReady(Activity activity)
    {
        // The activity is ignored; the result is the flag kept up to date by AdListener.
        return mIsVideoReady;
    }

    @Override
    public boolean isRewardInterstitialReady(Activity activity)
    {
        return mIsRewardedVideoReady;
    }

    @Override
    public void loadVideo(Activity activity, String shared_id, String placementTag, final TMAdListenerBase adListener)
    {
        // Type 2 marks a video request; setData uses it to pick the video zone, and onAdReady and
        // onAdClosed use it to pick the video flag. The advert is built before the zone check, so
        // it exists even when no zone is configured.
        final TapdaqAd advert = new TapdaqAd(shared_id, 2, placementTag, this.getName(), this.isPublisherKeys(), this.getVersionID(activity)).withTimeout(activity, adListener);

        // With no zone id the request stops here, and neither the listener data nor the SDK is
        // touched.
        if(this.getVideoId(activity) != null){
            MediabrixAPI.getInstance().onResume(activity);
            // setData has to come before load, because the ready event finds this request by its
            // zone id.
            mAdListener.setData(activity, advert, adListener);
            MediabrixAPI.getInstance().load(activity, this.getVideoId(activity));
        }
    }

    @Override
    public void loadRewardedVideo(Activity activity, String shared_id, String placementTag, TMAdListenerBase listener)
    {
        // Type 3 marks a rewarded request and selects the rewarded zone and flag in the listener.
        final TapdaqAd advert = new TapdaqAd(shared_id, 3, placementTag, this.getName(), this.isPublisherKeys(), this.getVersionID(activity)).withTimeout(activity, listener);

        if (getRewardedVideoId(activity) != null)
        {
            MediabrixAPI.getInstance().onResume(activity);
            mAdListener.setData(activity, advert, listener);
            MediabrixAPI.getInstance().load(activity, getRewardedVideoId(activity));
        }
    }

    @Override
    public void showVideo(Activity activity, String placementTag, TMAdListenerBase adListener)
    {
        // A show builds a fresh advert from the shared id stored for type 2 and this placement,
        // without the timeout attached in loadVideo.
        TapdaqAd advert = new TapdaqAd(this.getSharedId(getSharedKey(2, placementTag)), 2, placementTag, this.getName(), this.isPublisherKeys(), this.getVersionID(activity));

        // If no ready event has arrived, the call returns without showing anything and without
        // calling the listener.
        if (mIsVideoReady)
        {
            MediabrixAPI.getInstance().onResume(activity);
            // This replaces the data stored by the load, so later shown, clicked and closed events
            // report against this advert and listener.
            mAdListener.setData(activity, advert, adListener);
            MediabrixAPI.getInstance().show(activity, this.getVideoId(activity));
        }
    }

    @Override
    public void showRewardedVideo(Activity activity, String placementTag, TMRewardAdListenerBase adListener)
    {
        TapdaqAd advert = new TapdaqAd(this.getSharedId(getSharedKey(3, placementTag)), 3, placementTag, this.getName(), this.isPublisherKeys(), this.getVersionID(activity));

        if (mIsRewardedVideoReady)
        {
            MediabrixAPI.getInstance().onResume(activity);
            // Passing the reward listener here is what lets onAdRewardConfirmation find a
            // TMRewardAdListenerBase.
            mAdListener.setData(activity, advert, adListener);
            MediabrixAPI.getInstance().show(activity, this.getRewardedVideoId(activity));
        }
    }

    @Override
    public void onResume(Context context)
    {
        super.onResume(context);
        // Lifecycle events are forwarded to the SDK after the base class has handled them.
        MediabrixAPI.getInstance().onResume(context);
    }

    @Override
    public void onPause(Context context)
    {
        super.onPause(context);
        MediabrixAPI.getInstance().onPause(context);
    }

    /**
     * There is one listener for the whole adapter, and it holds the data of the last load or show
     * call only. A second request made before events arrive replaces the first, and later events
     * are reported against the newer advert; only a ready event finds the load made for its zone.
     */
    private class AdListener implements IAdEventsListener
    {
        /**
         * Holds the data from the latest setData. Every event except ready reads it, and destroy
         * clears it.
         */
        private Activity mActivity;
        private TMAdListenerBase mAdListener;
        private TapdaqAd mAdvert;
        /**
         * Keyed by zone id. destroy does not touch these maps, so entries are replaced by later
         * requests and never removed.
         */
        private final Map<String, Activity> mActivities = new HashMap<>();
        private final Map<String, TMAdListenerBase> mAdListeners = new HashMap<>();
        private final Map<String, TapdaqAd> mAdverts = new HashMap<>();

        AdListener(Activity activity)
        {
            mActivity = activity;
        }

        void setData(Activity activity, TapdaqAd advert, TMAdListenerBase adListener)
        {
            mActivity = activity;
            mAdvert = advert;
            mAdListener = adListener;
            // Example: an advert of type 3 is stored under the rewarded zone id. If both zone ids
            // are the same string, the later request overwrites the earlier one in all three maps.
            String zone = advert.getType() == 2 ? getVideoId(activity) : getRewardedVideoId(activity);
            mActivities.put(zone, activity);
            mAdListeners.put(zone, adListener);
            mAdverts.put(zone, advert);
        }

        /**
         * This clears all request data. Later events see a null activity and skip their callbacks,
         * except a ready event for a zone that was loaded.
         */
        void destroy()
        {
            mActivity = null;
            mAdListener = null;
            mAdvert = null;
        }

        public void onStarted(String message)
        {
            TLog.debug("onStarted: " + message);

            // The state moves to INITIATED only from the waiting state, using the activity from
            // the constructor or from the latest setData.
            if (isWaitingState())
            {
                setState(mActivity, ADAPTER_STATUS.INITIATED);
            }

            // From here on, events find no request data until the next setData.
            destroy();
        }

        public void onAdRewardConfirmation(String target)
        {
            TLog.debug("onAdRewardConfirmation: " + target);

            // A null activity means the request data was cleared, so no reward is reported.
            if (mActivity != null)
            {
                // The reward is looked up by the placement tag of the most recent advert.
                final TMReward reward = getReward(mAdvert.getPlacementTag());

                // A plain TMAdListenerBase, such as the one passed by showVideo, gets no reward
                // callback.
                if (mAdListener instanceof TMRewardAdListenerBase)
                {
                    final Activity activity = mActivity;
                    final TapdaqAd advert = mAdvert;
                    final TMRewardAdListenerBase listener = (TMRewardAdListenerBase) mAdListener;

                    activity.runOnUiThread(new Runnable()
                    {
                         @Override
                         public void run()
                         {
                             // The reward is always reported as verified.
                             TapdaqAdEventHandler.OnRewardVerified(activity, advert, reward, true, listener);
                         }
                    });
                }
            }

        }

        public void onAdClosed(String target)
        {
            TLog.debug("onAdClosed: " + target);

            // The type comes from the advert stored for the closed zone, not from mAdvert. Closing
            // the video zone clears only the video flag, so that type needs a new load before its
            // next show.
            switch (mAdverts.get(target).getType())
            {
                case 2:
                    mIsVideoReady = false;
                    break;
                case 3:
                    mIsRewardedVideoReady = false;
                    break;
            }

            if (mActivity != null)
            {
                // These are copied to locals so the posted task still has them after destroy()
                // below clears the fields.
                final Activity activity = mActivity;
                final TapdaqAd advert = mAdvert;
                final TMAdListenerBase listener = mAdListener;
                activity.runOnUiThread(new Runnable()
                {
                     @Override
                     public void run()
                     {
                         TapdaqAdEventHandler.OnDidClose(activity, advert, listener);
                     }
                });
            }
            // After this, further events for the same ad find no activity and are dropped until
            // the next setData.
            destroy();
        }

        public void onAdReady(String target)
        {
            TLog.debug("onAdReady: " + target);

            // A ready event sets the flag for the type of the request made for its zone only. The
            // other flag keeps whatever value it had.
            final Activity activity = mActivities.get(target);
            final TMAdListenerBase listener = mAdListeners.get(target);
            final TapdaqAd advert = mAdverts.get(target);

            // A zone that never went through setData has no entry and is ignored.
            if (advert == null)
            {
                return;
            }

            switch (advert.getType())
            {
                case 2:
                    mIsVideoReady = true;
                    break;
                case 3:
                    mIsRewardedVideoReady = true;
                    break;
            }

            // The activity here comes from the zone map, so a ready event is still reported after
            // destroy has cleared the fields.
            if (activity != null)
            {
                activity.runOnUiThread(new Runnable()
                {
                     @Override
                     public void run()
                     {
                         TapdaqAdEventHandler.OnDidLoad(activity, advert, listener);
                     }
                });
            }
        }

        public void onAdUnavailable(String message)
        {
            TLog.debug("onAdUnavailable: " + message);

            // Error code 0 carries the SDK's message. Neither ready flag is changed by a failure.
            final TMAdError error = new TMAdError(0, message);

            if (mActivity != null)
            {
                // These are copied to locals so the posted task keeps them after destroy() clears
                // the fields.
                final Activity activity = mActivity;
                final TapdaqAd advert = mAdvert;
                final TMAdListenerBase listener = mAdListener;

                activity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        TapdaqAdEventHandler.OnDidFailToLoad(activity, advert, error, listener);
                    }
                });
            }

            // Unlike a shown or clicked event, a failure ends the request, so its data is cleared.
            destroy();
        }

        public void onAdShown(String target)
        {
            TLog.debug("onAdShown: " + target);

            // The data is kept after a shown event, so the later click and close events still
            // report against the same advert.
            if (mActivity != null)
            {
                final Activity activity = mActivity;
                final TapdaqAd advert = mAdvert;
                final TMAdListenerBase listener = mAdListener;

                activity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        TapdaqAdEventHandler.OnDidDisplay(activity, advert, listener);
                    }
                });
            }
        }

        public void onAdClicked(String target)
        {
            TLog.debug("onAdClicked: "+target);

            if (mActivity != null)
            {
                final Activity activity = mActivity;
                final TapdaqAd advert = mAdvert;
                final TMAdListenerBase listener = mAdListener;

                // The click is passed to the listener on the UI thread, and the request data is
                // left in place for the close event.
                activity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        TapdaqAdEventHandler.OnDidClick(activity, advert, listener);
                    }
                });
            }
        }
    }
}
