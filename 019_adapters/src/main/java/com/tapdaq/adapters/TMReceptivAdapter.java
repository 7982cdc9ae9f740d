/*
 * Adapts an ad network SDK's video and rewarded video ads to the TMAdapter lifecycle. initialise
 * starts the SDK once, while the adapter is waiting, and creates the single AdListener that every
 * later load and show needs. Each load or show registers its request with that listener through
 * setData and then calls the SDK by ad unit ID. SDK callbacks update the per-type readiness flags
 * that isAdReady reads, and they forward events on the UI thread to the ad event handler. Ready
 * and close events find their request by ad unit; the other events go to the most recent setData.
 */
package com.tapdaq.adapters;

import android.app.Activity;
import android.content.Context;

import com.mediabrix.android.BuildConfig;
import com.mediabrix.android.api.IAdEventsListener;
import com.mediabrix.android.api.MediabrixAPI;
import com.mediabrix.android.core.AdViewActivity;
import com.mediabrix.android.core.ClickOutActivity;
import com.tapdaq.sdk.adnetworks.TDAdRequest;
import com.tapdaq.sdk.adnetworks.TapdaqAd;
import com.tapdaq.sdk.common.TDAdapterStatus;
import com.tapdaq.sdk.common.TMAdError;
import com.tapdaq.sdk.common.TMAdapter;
import com.tapdaq.sdk.helpers.TDActivityUtil;
import com.tapdaq.sdk.helpers.TLog;
import com.tapdaq.sdk.listeners.TMAdListenerBase;
import com.tapdaq.sdk.model.config.TDNetwork;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Bridges one ad network SDK to the TMAdapter contract for video (type 2) and rewarded video (type
 * 3); a single shared AdListener serves every request, so only the most recent load or show is
 * tracked, except that a ready event finds the load made for its ad unit.
 */
public class TMReceptivAdapter extends TMAdapter {

    /**
     * Created only in initialise; the load and show methods call setData on it, so they depend on
     * initialise having reached the SDK start-up call.
     */
    private AdListener mAdListener;
    /**
     * Readiness is kept per ad type, not per ad unit: onAdReady sets these flags and onAdClosed
     * clears them.
     */
    private boolean mIsVideoReady;
    private boolean mIsRewardedVideoReady = false;

    @Override
    public String getAdapterVersion() {
        return "7.2.0";
    }

    @Override
    public String getSdkVersion() {
        try {
            // Reads the static VERSION_NAME field by reflection, so the argument to field.get is
            // ignored.
            Field field = BuildConfig.class.getDeclaredField("VERSION_NAME");
            String version = String.class.cast(field.get(String.class));
            return version;
        } catch (Exception e) {
            // On any reflection or cast failure, the error is logged and the superclass version is
            // returned instead.
            TLog.error(e);
        }
        return super.getSdkVersion();
    }

    @Override
    public int getID() {
        return 10;
    }

    @Override
    public void initialise(Activity activity, TDNetwork network) {
        super.initialise(activity, network);
        // The SDK is started only while the base class reports a waiting state, so a repeat call
        // in another state does nothing.
        if (!isWaitingState()) {
            return;
        }

        MediabrixAPI.setDebug(TLog.isDebugEnabled());
        // Notifies the SDK of the activity before initialize. The load and show methods repeat
        // this call before each SDK request.
        MediabrixAPI.getInstance().onResume(activity);
        mAdListener = new AdListener(activity);
        MediabrixAPI.getInstance().initialize(activity, getBaseUrl(), getAppId(), mAdListener);
    }

    private String getBaseUrl() {
        // Returns null when the network, its credentials or the "base_url" entry is missing, which
        // makes hasCredentials report false.
        String baseUrl = null;
        if (getNetwork() != null
                && getNetwork().getCredentials() != null
                && getNetwork().getCredentials().getCredentialsString("base_url") != null) {
            baseUrl = getNetwork().getCredentials().getCredentialsString("base_url");
        }
        return baseUrl;
    }

    @Override
    public boolean hasCredentials(Context context) {
        return (getAppId() != null && getBaseUrl() != null);
    }

    @Override
    public boolean hasRequiredActivities(Context context) {
        return (TDActivityUtil.IsActivityAvailable(context, AdViewActivity.class) &&
                TDActivityUtil.IsActivityAvailable(context, ClickOutActivity.class));
    }

    @Override
    public boolean canDisplayVideo(Context context) {
        return true;
    }

    @Override
    public boolean canDisplayRewardedVideo(Context context) {
        return true;
    }

    @Override
    public boolean isAdReady(Activity activity, TDAdRequest request) {
        // Answers only from the type flags, so a request for any ad unit of a ready type reports
        // ready.
        switch (request.getType()) {
            case 2:
                return mIsVideoReady;
            case 3:
                return mIsRewardedVideoReady;
            default:
                return false;
        }
    }

    @Override
    public void loadVideo(Activity activity, TDAdRequest request) {
        // The advert carries a load timeout. A missing ad unit ID fails at once on the else branch
        // without calling the SDK.
        final TapdaqAd advert = new TapdaqAd(getStatsManager(), request, getName()).withTimeout(activity, request);
        if (request.getAdUnitId() != null) {
            MediabrixAPI.getInstance().onResume(activity);
            // Registers this request before the load, so the onAdReady for this ad unit can find
            // its activity and advert.
            mAdListener.setData(activity, advert, request.getListener());
            MediabrixAPI.getInstance().load(activity, request.getAdUnitId());
        } else {
            TMAdError err = new TMAdError(1001, "Ad config ID missing");
            getAdEventHandler().OnDidFailToLoad(activity, advert, request, err);
        }
    }

    @Override
    public void loadRewardedVideo(Activity activity, TDAdRequest request) {
        final TapdaqAd advert = new TapdaqAd(getStatsManager(), request, getName()).withTimeout(activity, request);
        if (request.getAdUnitId() != null) {

            MediabrixAPI.getInstance().onResume(activity);
            mAdListener.setData(activity, advert, request.getListener());
            MediabrixAPI.getInstance().load(activity, request.getAdUnitId());
        } else {
            TMAdError err = new TMAdError(1001, "Ad config ID missing");
            getAdEventHandler().OnDidFailToLoad(activity, advert, request, err);
        }
    }

    @Override
    public void showVideo(Activity activity, TDAdRequest request) {
        // No timeout is attached for show; the advert only carries the request and listener
        // through the display callbacks.
        final TapdaqAd advert = new TapdaqAd(getStatsManager(), request, getName());
        // Readiness comes from the per-type flag, so show proceeds only after an onAdReady for
        // this type and before its onAdClosed.
        if ( isAdReady(activity, request) ) {
            MediabrixAPI.getInstance().onResume(activity);
            mAdListener.setData(activity, advert, request.getListener());
            MediabrixAPI.getInstance().show(activity, request.getAdUnitId());
        } else {
            TMAdError error = new TMAdError(1020, "No Ad loaded");
            getAdEventHandler().OnDidFailToDisplay(advert, error);
        }
    }

    @Override
    public void showRewardedVideo(Activity activity, TDAdRequest request) {
        // The base class is called before the readiness check, so it runs even when the show then
        // fails with "No Ad loaded".
        super.showRewardedVideo(activity, request);
        final TapdaqAd advert = new TapdaqAd(getStatsManager(), request, getName());
        if ( isAdReady(activity, request) ) {
            MediabrixAPI.getInstance().onResume(activity);
            mAdListener.setData(activity, advert, request.getListener());
            MediabrixAPI.getInstance().show(activity, request.getAdUnitId());
        } else {
            TMAdError error = new TMAdError(1020, "No Ad loaded");
            getAdEventHandler().OnDidFailToDisplay(advert, error);
        }
    }

    @Override
    public void onResume(Context context) {
        super.onResume(context);
        MediabrixAPI.getInstance().onResume(context);
    }

    @Override
    public void onPause(Context context) {
        super.onPause(context);
        MediabrixAPI.getInstance().onPause(context);
    }

    private class AdListener implements IAdEventsListener {

        /**
         * mActivity and mAdvert hold the most recent setData and are nulled by destroy. The maps
         * keep the latest request per ad unit and are never cleared.
         */
        private Activity mActivity;
        private TapdaqAd mAdvert;
        private final Map<String, Activity> mActivities = new HashMap<>();
        private final Map<String, TapdaqAd> mAdverts = new HashMap<>();
        /**
         * Reset by each setData and set once the reward is confirmed; onAdClosed reads it to
         * decide whether to report an unverified reward.
         */
        private boolean mHasRewardedUser = false;

        AdListener(Activity activity) {
            mActivity = activity;
        }

        void setData(Activity activity, TapdaqAd advert, TMAdListenerBase adListener) {
            mActivity = activity;
            mAdvert = advert;
            // A second load or show for the same ad unit replaces the earlier entry, so later
            // callbacks for that unit reach only the newest advert.
            mActivities.put(advert.getAdRequest().getAdUnitId(), activity);
            mAdverts.put(advert.getAdRequest().getAdUnitId(), advert);
            mHasRewardedUser = false;
            mAdvert.setAdListener(adListener);
        }

        void destroy() {
            mActivity = null;
            mAdvert = null;
        }

        @Override
        public void onStarted(String message) {
            TLog.debug(String.format(Locale.ENGLISH, " %s - onStarted: %s", getName(), message));
            // Moves the adapter to READY from waiting, and also from FAILED or TIMEOUT if start-up
            // completes late.
            if (isWaitingState() || getStatus() == TDAdapterStatus.FAILED || getStatus() == TDAdapterStatus.TIMEOUT) {
                setState(mActivity, TDAdapterStatus.READY);
            }
            // Clears the activity and advert after start-up, so any ad callback arriving before
            // the next setData sees a null activity and dispatches nothing, except a ready event
            // for an ad unit that was loaded.
            destroy();
        }

        @Override
        public void onAdRewardConfirmation(String target) {
            TLog.debug(String.format(Locale.ENGLISH, " %s - onAdRewardConfirmation: %s", getName(), target));
            // The confirmation is forwarded only when the current advert is a rewarded one (type
            // 3).
            if (mActivity != null && mAdvert.getType() == 3) {
                final Activity activity = mActivity;
                final TapdaqAd advert = mAdvert;
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The flag is set on the UI thread. The close handler is queued on that
                        // thread as well, so a confirmation that arrives before the close is seen
                        // by it.
                        mHasRewardedUser = true;
                        getAdEventHandler().OnRewardVerified(activity, advert, true);
                    }
                });
            }
        }

        @Override
        public void onAdClosed(String target) {
            TLog.debug(String.format(Locale.ENGLISH, " %s - onAdClosed: %s", getName(), target));
            // Uses the advert stored for this ad unit, so the correct type's flag is cleared even
            // after destroy has nulled mAdvert.
            switch (mAdverts.get(target).getType()) {
                case 2:
                    mIsVideoReady = false;
                    break;
                case 3:
                    mIsRewardedVideoReady = false;
                    break;
            }
            if (mActivity != null) {
                final Activity activity = mActivity;
                final TapdaqAd advert = mAdvert;
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A rewarded ad that closes without a confirmation since the last setData
                        // is reported as unverified before the close event.
                        if ( !mHasRewardedUser && advert.getType() == 3 ) {
                            getAdEventHandler().OnRewardVerified(activity, advert, false);
                        }
                        getAdEventHandler().OnDidClose(activity, advert);
                    }
                });
            }
            // Runs after the UI-thread task is queued; that task captured the activity and advert
            // in locals.
            destroy();
        }

        @Override
        public void onAdReady(String target) {
            TLog.debug(String.format(Locale.ENGLISH, " %s - onAdReady: %s", getName(), target));
            // Readiness is recorded per ad type; both types share one listener, so the ad unit
            // picks the request, as a video and a rewarded load may both be pending.
            final Activity activity = mActivities.get(target);
            final TapdaqAd advert = mAdverts.get(target);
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
            }
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Posted on the activity recorded for this ad unit's latest load, which
                        // may differ from the activity of another pending load.
                        getAdEventHandler().OnDidLoad(advert);
                    }
                });
            }
        }

        @Override
        public void onAdUnavailable(String message) {
            TLog.debug(String.format(Locale.ENGLISH, " %s - onAdUnavailable: %s", getName(), message));
            // The callback names no ad unit, so the failure is attributed to the advert from the
            // most recent setData.
            final TMAdError error = new TMAdError(19000, "Failed to load ad");
            if (mActivity != null) {
                final Activity activity = mActivity;
                final TapdaqAd advert = mAdvert;
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        getAdEventHandler().OnDidFailToLoad(activity, advert, advert.getAdRequest(), error);
                    }
                });
            }
            // Clears the current request, so later shown, clicked or unavailable events are
            // ignored until the next setData; the readiness flags stay as they were.
            destroy();
        }

        @Override
        public void onAdShown(String target) {
            TLog.debug(String.format(Locale.ENGLISH, " %s - onAdShown: %s", getName(), target));
            // Display and click events report only while a setData is active, because onStarted,
            // onAdClosed and onAdUnavailable null mActivity.
            if (mActivity != null) {
                final Activity activity = mActivity;
                final TapdaqAd advert = mAdvert;
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        getAdEventHandler().OnDidDisplay(activity, advert);
                    }
                });
            }
        }

        @Override
        public void onAdClicked(String target) {
            TLog.debug(String.format(Locale.ENGLISH, " %s - onAdClicked: %s", getName(), target));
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
