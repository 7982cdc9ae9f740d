/*
 * Connects the TMAdapter mediation framework to the MediabrixAPI SDK for video and rewarded video
 * adverts. Load and show methods build a TapdaqAd, register it with the single AdListener under
 * its zone ID, then call the SDK. The SDK answers asynchronously through AdListener, which sets
 * the two ready flags and passes load, display, click, reward, close and failure events to the ad
 * event handler on the UI thread. initialise must succeed before any load or show, since those
 * calls use mAdListener, which only initialise creates. A show does nothing until onAdReady has
 * set the matching flag.
 */
package com.tapdaq.adapters;

import android.app.Activity;
import android.content.Context;

import com.mediabrix.android.BuildConfig;
import com.mediabrix.android.api.IAdEventsListener;
import com.mediabrix.android.api.MediabrixAPI;
import com.mediabrix.android.service.AdViewActivity;
import com.mediabrix.android.service.ClickOutActivity;
import com.tapdaq.sdk.adnetworks.TDAdRequest;
import com.tapdaq.sdk.adnetworks.TapdaqAd;
import com.tapdaq.sdk.common.TMAdError;
import com.tapdaq.sdk.common.TMAdapter;
import com.tapdaq.sdk.helpers.TLog;
import com.tapdaq.sdk.listeners.TMAdListenerBase;
import com.tapdaq.sdk.model.launch.TMReward;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

public class TMReceptivAdapter extends TMAdapter {

    /**
     * Stays null when initialise had no activity or no credentials.
     */
    private AdListener mAdListener;

    /**
     * Set by onAdReady and cleared by onAdClosed for type 2 adverts; the type 3 flag below works
     * the same way for rewarded adverts.
     */
    private boolean mIsVideoReady;
    private boolean mIsRewardedVideoReady = false;



    @Override
    public String getAdapterVersion() {
        return "6.3.2";
    }

    @Override
    public String getSdkVersion() {
        // Stays empty only if the reflective read succeeds with an empty value; any exception
        // swaps in the base class value.
        String version = "";

        // Read the version reflectively from the Mediabrix BuildConfig
        try {
            Field field = BuildConfig.class.getDeclaredField("VERSION_NAME");
            // VERSION_NAME is static, so the argument passed to get is ignored.
            version = (String) field.get(String.class);
        } catch (Exception e) {
            TLog.error(e);
            version = super.getSdkVersion();
        }

        return version;
    }

    @Override
    public int getID() {
        return 11;
    }

    @Override
    public void initialise(Activity activity) {
        super.initialise(activity);

        // All three must be present; otherwise the SDK is never initialised and mAdListener stays
        // null.
        if (activity != null && getBaseUrl(activity) != null && getAppId(activity) != null) {
            MediabrixAPI.setDebug(TLog.isDebugEnabled());
            MediabrixAPI.getInstance().onResume(activity);

            // One listener serves every request. Each load or show replaces its activity and
            // advert through setData, so only the most recent request receives callbacks; a ready
            // event goes to the last request for its zone.
            mAdListener = new AdListener(activity);

            MediabrixAPI.getInstance().initialize(activity, getBaseUrl(activity), getAppId(activity), mAdListener);
        }
    }

    @Override
    public boolean hasCredentials(Context context) {
        return getAppId(context) != null && getBaseUrl(context) != null ;
    }

    @Override
    public boolean hasRequiredActivities(Context context) {
        return isActivityAvailable(context, AdViewActivity.class)
            && isActivityAvailable(context, ClickOutActivity.class);
    }

    @Override
    public boolean canDisplayVideo(Context context) {
        return getVideoId(context) != null;
    }

    @Override
    public boolean canDisplayRewardedVideo(Context context) {
        return getRewardedVideoId(context) != null;
    }

    @Override
    public boolean isAdReady(Activity activity, TDAdRequest adRequest) {
        // Type 2 reads the video flag and type 3 the rewarded flag; any other type is reported as
        // not ready.
        switch (adRequest.getType()) {
            case 2:
                return mIsVideoReady;

            case 3:
                return mIsRewardedVideoReady;
        }

        return false;
    }

    @Override
    public void showVideo(Activity activity, TDAdRequest adRequest) {
        // This new advert replaces the one registered at load, so display, click and close events
        // report against it. Unlike the load path, it is built without withTimeout.
        final TapdaqAd advert = new TapdaqAd(getStatsManager(), adRequest, getName(), getTimeout(adRequest.getType()), isPublisherKeys(), getVersionID(activity));

        // If the zone is not ready, the call returns silently and raises no event.
        if (isAdReady(activity, adRequest)) {
            MediabrixAPI.getInstance().onResume(activity);
            mAdListener.setData(activity, advert, adRequest.getListener());
            // The SDK then reports onAdShown and onAdClosed, with this zone ID as the target.
            MediabrixAPI.getInstance().show(activity, getVideoId(activity));
        }
    }

    @Override
    public void loadVideo(final Activity activity, final TDAdRequest adRequest) {
        final TapdaqAd advert = new TapdaqAd(getStatsManager(), adRequest, getName(), getTimeout(adRequest.getType()), isPublisherKeys(), getVersionID(activity))
                .withTimeout(activity, adRequest);

        // With no video zone ID configured, the load fails at once with error 1001 and the SDK is
        // never called.
        if (getVideoId(activity) != null) {
            MediabrixAPI.getInstance().onResume(activity);
            mAdListener.setData(activity, advert, adRequest.getListener());
            // The outcome arrives later in onAdReady or onAdUnavailable.
            MediabrixAPI.getInstance().load(activity, getVideoId(activity));
        } else {
            TMAdError error = new TMAdError(1001, "Ad config ID missing");

            getAdEventHandler().OnDidFailToLoad(activity, advert, adRequest, error);
        }
    }

    @Override
    public void showRewardedVideo(Activity activity, final TDAdRequest adRequest, String hashed_user_id) {
        super.showRewardedVideo(activity, adRequest, hashed_user_id);

        TapdaqAd advert = new TapdaqAd(getStatsManager(), adRequest, getName(), getTimeout(adRequest.getType()), isPublisherKeys(), getVersionID(activity));

        if (isAdReady(activity, adRequest)) {
            MediabrixAPI.getInstance().onResume(activity);
            mAdListener.setData(activity, advert, adRequest.getListener());
            // For rewarded zones the SDK may also call onAdRewardConfirmation before the close.
            MediabrixAPI.getInstance().show(activity, getRewardedVideoId(activity));
        }
    }

    @Override
    public void loadRewardedVideo(final Activity activity, final TDAdRequest adRequest) {
        final TapdaqAd advert = new TapdaqAd(getStatsManager(), adRequest, getName(), getTimeout(adRequest.getType()), isPublisherKeys(), getVersionID(activity))
                .withTimeout(activity, adRequest);

        // Same missing-zone handling as loadVideo, checked against the rewarded zone ID.
        if (getRewardedVideoId(activity) != null) {
            MediabrixAPI.getInstance().onResume(activity);
            mAdListener.setData(activity, advert, adRequest.getListener());
            MediabrixAPI.getInstance().load(activity, getRewardedVideoId(activity));
        } else {
            TMAdError error = new TMAdError(1001, "Ad config ID missing");

            getAdEventHandler().OnDidFailToLoad(activity, advert, adRequest, error);
        }
    }

    @Override
    public void onResume(Context context) {
        super.onResume(context);

        // Passes the host lifecycle to the SDK singleton after the base class has handled it.
        MediabrixAPI.getInstance().onResume(context);
    }

    @Override
    public void onPause(Context context) {
        super.onPause(context);

        MediabrixAPI.getInstance().onPause(context);
    }

    /**
     * Tracks requests in two ways. The current activity and advert pair, replaced by each setData
     * and cleared by destroy, serves the start, shown, clicked, reward, unavailable and close
     * callbacks. The per-zone maps serve onAdReady and the type lookup in onAdClosed.
     */
    private class AdListener implements IAdEventsListener {

        private Activity mActivity;
        private TapdaqAd mAdvert;
        /**
         * Keyed by zone ID. destroy never removes entries; a later request for the same zone
         * overwrites them.
         */
        private final Map<String, Activity> mActivities = new HashMap<>();
        private final Map<String, TapdaqAd> mAdverts = new HashMap<>();

        AdListener(Activity activity) {
            mActivity = activity;
        }

        void setData(Activity activity, TapdaqAd advert, TMAdListenerBase listener) {
            mActivity = activity;
            mAdvert = advert;
            // Type 2 uses the video zone and every other type uses the rewarded zone. For example,
            // a rewarded load for zone "r" is stored under "r", and a later onAdReady("r") finds
            // it.
            String zone = advert.getType() == 2 ? getVideoId(activity) : getRewardedVideoId(activity);
            mActivities.put(zone, activity);
            mAdverts.put(zone, advert);

            // The caller's listener goes on the advert that later events are reported against.
            mAdvert.setAdListener(listener);
        }

        /**
         * This clears the tracked request. Later callbacks see a null activity and skip notifying
         * until the next setData; a ready event still finds the request made for its zone.
         */
        void destroy() {
            mActivity = null;
            mAdvert = null;
        }

        @Override
        public void onStarted(String message) {
            TLog.debug("onStarted: " + message);

            // Uses the constructor's activity unless setData has already replaced it.
            if (isWaitingState()) {
                setState(mActivity, ADAPTER_STATUS.INITIATED);
            }

            destroy();
        }

        @Override
        public void onAdRewardConfirmation(String target) {
            TLog.debug("onAdRewardConfirmation: " + target);

            // A reward counts only while a request is tracked. Its amount comes from the current
            // advert's placement tag, and it is always reported as verified.
            if (mActivity != null) {
                final TMReward reward = getReward(mAdvert.getPlacementTag());
                final Activity activity = mActivity;
                final TapdaqAd advert = mAdvert;

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        getAdEventHandler().OnRewardVerified(activity, advert, reward, true);
                    }
                });
            }
        }

        @Override
        public void onAdClosed(String target) {
            TLog.debug("onAdClosed: " + target);

            // The type is looked up by the closing zone rather than from mAdvert, so the cleared
            // flag matches the target zone.
            switch (mAdverts.get(target).getType()) {
                case 2:
                    mIsVideoReady = false;
                    break;

                case 3:
                    mIsRewardedVideoReady = false;
                    break;

                default:
                    break;
            }

            if (mActivity != null) {
                // The activity and advert are copied to locals before destroy nulls the fields, so
                // the posted close still has them.
                final Activity activity = mActivity;
                final TapdaqAd advert = mAdvert;

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        getAdEventHandler().OnDidClose(activity, advert);
                    }
                });
            }

            // Clears only the current pair; the zone maps keep their entries.
            destroy();
        }

        @Override
        public void onAdReady(String target) {
            // This does not call destroy. The listener has to keep the advert so that the later
            // show, close and reward callbacks can report against it. The target zone picks the
            // request, as a video and a rewarded load may both be pending.
            TLog.debug("onAdReady: " + target);
            final Activity activity = mActivities.get(target);
            final TapdaqAd advert = mAdverts.get(target);

            // A ready event for an unregistered zone sets no flag and raises no event.
            if (advert == null) {
                return;
            }

            switch (advert.getType()) {
                case 2:
                    mIsVideoReady = true;
                    break;

                case 3:
                    mIsRewardedVideoReady = true;
                    break;

                default:
                    break;
            }

            // The ready flag is already set at this point, even when no activity is stored for the
            // zone.
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        getAdEventHandler().OnDidLoad(advert);
                    }
                });
            }
        }

        @Override
        public void onAdUnavailable(String message) {
            TLog.debug("onAdUnavailable: " + message);
            final TMAdError error = new TMAdError(19000, "Failed to load ad");

            // The failure callback carries only a message, so it is reported against the current
            // pair and the zone maps are not used.
            if (mActivity != null) {
                final Activity activity = mActivity;
                final TapdaqAd advert = mAdvert;

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The request comes from the advert, because only the advert is kept.
                        getAdEventHandler().OnDidFailToLoad(activity, advert, advert.getAdRequest(), error);
                    }
                });
            }

            // Callbacks that need the current pair are skipped until the next load or show calls
            // setData.
            destroy();
        }

        @Override
        public void onAdShown(String target) {
            TLog.debug("onAdShown: " + target);

            // Shown and clicked events keep the current pair, so the later close and reward can
            // still use it.
            if (mActivity != null) {
                final TapdaqAd advert = mAdvert;

                // mActivity is read when the event is posted, while the advert has been copied
                // into a local beforehand.
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        getAdEventHandler().OnDidDisplay(advert);
                    }
                });
            }
        }

        @Override
        public void onAdClicked(String target) {
            TLog.debug("onAdClicked: " + target);

            if (mActivity != null) {
                final TapdaqAd advert = mAdvert;

                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        getAdEventHandler().OnDidClick(advert);
                    }
                });
            }
        }
    }
}
