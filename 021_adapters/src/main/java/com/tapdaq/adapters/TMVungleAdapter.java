/*
 * Adapts the Vungle SDK to the Tapdaq mediation interface by reporting Vungle's ready, start, end
 * and failure callbacks as Tapdaq ad events. Setup runs on the UI thread and registers the
 * configured video and rewarded placement ids with the SDK. Each load or show builds a fresh
 * TapdaqAd and installs a new VungleEventListener bound to it. Because clearAndSetEventListeners
 * replaces every earlier listener, only the most recent load or show gets callbacks. The listener
 * clears its own references when the ad ends, so later callbacks for that ad do nothing.
 */
package com.tapdaq.adapters;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.support.annotation.NonNull;

import com.tapdaq.sdk.adnetworks.TDAdRequest;
import com.tapdaq.sdk.adnetworks.TapdaqAd;
import com.tapdaq.sdk.common.TMAdError;
import com.tapdaq.sdk.common.TMAdapter;
import com.tapdaq.sdk.helpers.TLog;
import com.tapdaq.sdk.model.launch.TMReward;
import com.vungle.publisher.AdConfig;
import com.vungle.publisher.MraidFullScreenAdActivity;
import com.vungle.publisher.VideoFullScreenAdActivity;
import com.vungle.publisher.VungleAdEventListener;
import com.vungle.publisher.VungleInitListener;
import com.vungle.publisher.VunglePub;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class TMVungleAdapter extends TMAdapter {

    /**
     * Every Vungle call goes through the SDK's shared singleton, so all adapter methods and
     * listeners act on the same SDK state.
     */
    private VunglePub getVunglePub() {
        return VunglePub.getInstance();
    }

    @Override
    public String getAdapterVersion() {
        return "6.3.3";
    }

    @Override
    public String getSdkVersion() {
        // Reads the SDK's static VERSION field by reflection; for a static field the object passed
        // to get is ignored. Any failure falls back to the base class value, including a missing
        // field or a value that is not a String.
        try {
            Field field = VunglePub.class.getDeclaredField("VERSION");
            return (String) field.get(String.class);
        } catch (Exception excp) {
            TLog.error(excp);
            return super.getSdkVersion();
        }
    }

    @Override
    public int getID() {
        return 6;
    }

    @Override
    public void initialise(final Activity activity) {
        super.initialise(activity);
        // Without an activity or an app id, initialise does nothing more after the base call and
        // leaves the state as it is.
        if (activity != null && getAppId(activity) != null) {

            try {
                final VunglePub vunglePub = getVunglePub();
                final String appid = getAppId(activity);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // The placement list holds only ids that are configured: both ids gives
                        // two entries, neither gives an empty list, and then the adapter is marked
                        // FAILED without calling the SDK.
                        List<String> placementList = new ArrayList<>();
                        if (getVideoId(activity) != null) {
                            placementList.add(getVideoId(activity));
                        }
                        if (getRewardedVideoId(activity) != null) {
                            placementList.add(getRewardedVideoId(activity));
                        }

                        if (!placementList.isEmpty()) {
                            // The state is set from the SDK's asynchronous result, so the adapter
                            // stays un-initiated until one of these callbacks runs.
                            vunglePub.init(activity, appid, placementList.toArray(new String[placementList.size()]), new VungleInitListener() {
                                @Override
                                public void onSuccess() {
                                    setState(activity, TMAdapter.ADAPTER_STATUS.INITIATED);
                                }

                                @Override
                                public void onFailure(Throwable throwable) {
                                    setState(activity, TMAdapter.ADAPTER_STATUS.FAILED);
                                }
                            });
                        } else {
                            setState(activity, TMAdapter.ADAPTER_STATUS.FAILED);
                        }
                    }
                });
            } catch (Exception e) {
                TLog.error(e);
                setState(activity, TMAdapter.ADAPTER_STATUS.FAILED);
            }
        }
    }

    @Override
    public boolean isInitialised(Context context) {
        // Both the base class flag and the SDK's own flag must be true, so a successful init
        // callback alone is not enough.
        return super.isInitialised(context) && getVunglePub().isInitialized();
    }

    @Override
    public boolean hasCredentials(Context context) {
        return getAppId(context) != null;
    }

    @Override
    public boolean hasRequiredActivities(Context context) {
        // Both Vungle full-screen activities must be available, since an ad may use either one.
        return isActivityAvailable(context, VideoFullScreenAdActivity.class) &&
                isActivityAvailable(context, MraidFullScreenAdActivity.class);

    }

    @Override
    public boolean canDisplayVideo(Context context) {
        return isInitialised(context) &&
                getVideoId(context) != null;
    }

    @Override
    public boolean canDisplayRewardedVideo(Context context) {
        return isInitialised(context) &&
                getRewardedVideoId(context) != null;
    }

    @Override
    public boolean isAdReady(Activity activity, TDAdRequest adRequest) {

        // Type 2 is checked against the video placement and type 3 against the rewarded placement.
        // Every other type is never ready.
        switch (adRequest.getType()) {
            case 2:
                return getVunglePub().isAdPlayable(getVideoId(activity));
            case 3:
                return getVunglePub().isAdPlayable(getRewardedVideoId(activity));
            default:
                return false;
        }
    }

    @Override
    public void loadVideo(Activity activity, TDAdRequest adRequest) {
        // withTimeout attaches a load timeout to this advert; the show methods build their advert
        // without it.
        final TapdaqAd advert = new TapdaqAd(getStatsManager(),
                adRequest,
                getName(),
                getTimeout(adRequest.getType()),
                isPublisherKeys(),
                getVersionID(activity))
                .withTimeout(activity, adRequest);

        if (getVideoId(activity) != null) {
            // Installing the listener before loadAd means the availability update from this load
            // reaches a listener bound to this advert. Any listener left from an earlier load or
            // show is dropped.
            getVunglePub().clearAndSetEventListeners(new VungleEventListener(activity, advert));
            getVunglePub().loadAd(getVideoId(activity));
        } else {
            // A load without a placement id fails at once through the event handler instead of
            // calling the SDK.
            TMAdError error = new TMAdError(1001, "Ad config ID missing");
            getAdEventHandler().OnDidFailToLoad(activity, advert, adRequest, error);
        }
    }

    @Override
    public void loadRewardedVideo(Activity activity, TDAdRequest adRequest) {
        final TapdaqAd advert = new TapdaqAd(getStatsManager(),
                adRequest,
                getName(),
                getTimeout(adRequest.getType()),
                isPublisherKeys(),
                getVersionID(activity))
                .withTimeout(activity, adRequest);


        if (getRewardedVideoId(activity) != null) {
            getVunglePub().clearAndSetEventListeners(new VungleEventListener(activity, advert));
            getVunglePub().loadAd(getRewardedVideoId(activity));
        } else {
            TMAdError error = new TMAdError(1001, "Ad config ID missing");
            getAdEventHandler().OnDidFailToLoad(activity, advert, adRequest, error);
        }
    }

    @Override
    public void showVideo(Activity activity, TDAdRequest adRequest) {
        final TapdaqAd advert = new TapdaqAd(getStatsManager(),
                adRequest,
                getName(),
                getTimeout(adRequest.getType()),
                isPublisherKeys(),
                getVersionID(activity));

        // When the ad is not playable, no listener is installed and no event is reported.
        if (isAdReady(activity, adRequest)) {
            getVunglePub().clearAndSetEventListeners(new VungleEventListener(activity, advert));
            getVunglePub().playAd(getVideoId(activity), new AdConfig());
        }
    }

    @Override
    public void showRewardedVideo(Activity activity, TDAdRequest adRequest, final String hashed_user_id) {
        // The base class is given the hashed user id before the ad is played.
        super.showRewardedVideo(activity, adRequest, hashed_user_id);

        final TapdaqAd advert = new TapdaqAd(getStatsManager(),
                adRequest,
                getName(),
                getTimeout(adRequest.getType()),
                isPublisherKeys(),
                getVersionID(activity));

        if (isAdReady(activity, adRequest)) {
            AdConfig globalAdConfig = new AdConfig();
            // The back button is not enabled immediately while the rewarded ad plays.
            globalAdConfig.setBackButtonImmediatelyEnabled(false);
            getVunglePub().clearAndSetEventListeners(new VungleEventListener(activity, advert));
            getVunglePub().playAd(getRewardedVideoId(activity), globalAdConfig);
        }
    }

    /**
     * One instance serves one advert and is detached from the SDK once the ad ends, cannot play,
     * or fails to load.
     */
    private class VungleEventListener implements VungleAdEventListener {

        private Activity mActivity;
        /**
         * True from onAdStart until onAdEnd; while true, availability updates are ignored.
         */
        private boolean mIsDisplaying = false;
        private TapdaqAd mAdvert;

        VungleEventListener(Activity activity, TapdaqAd advert) {
            mActivity = activity;
            mAdvert = advert;
        }

        @Override
        public void onAdEnd(@NonNull String placementReferenceId, final boolean wasSuccessfulView, final boolean wasCallToActionClicked) {


            if (mAdvert != null && mActivity != null) {
                final Activity activity = mActivity;
                if (wasSuccessfulView) {
                    // Completion is reported on the callback thread right away. Click, reward and
                    // close are posted to the main looper and run after it, in that order.
                    getAdEventHandler().OnVideoComplete(mAdvert);
                }

                // The advert and activity are copied into locals because the fields are cleared
                // below, before the posted runnable runs.
                final TapdaqAd tapdaqAd = mAdvert;

                new Handler(activity.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (wasCallToActionClicked) {
                            getAdEventHandler().OnDidClick(tapdaqAd);
                        }

                        // Only type 3 adverts get a reward check. wasSuccessfulView is passed as
                        // the verification result, so a skipped view still reports the reward,
                        // just as not verified.
                        if (tapdaqAd.getType() == 3) {
                            TMReward reward = getReward(tapdaqAd.getPlacementTag());
                            getAdEventHandler().OnRewardVerified(activity, tapdaqAd, reward, wasSuccessfulView);
                        }

                        getAdEventHandler().OnDidClose(activity, tapdaqAd);
                    }
                });
            }
            // Detaching and clearing the fields makes any later callback to this listener fail its
            // null checks and report nothing.
            getVunglePub().removeEventListeners(this);
            mIsDisplaying = false;
            mActivity = null;
            mAdvert = null;
        }

        @Override
        public void onAdStart(@NonNull String placementReferenceId) {

            // The flag is set even when the advert or activity is already null, so stray
            // availability updates are still ignored during playback.
            mIsDisplaying = true;

            if (mAdvert != null && mActivity != null) {
                final Activity activity = mActivity;

                new Handler(activity.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        getAdEventHandler().OnDidDisplay(mAdvert);
                    }
                });
            }
        }

        @Override
        public void onUnableToPlayAd(@NonNull String placementReferenceId, String reason) {
            TLog.debug("onUnableToPlayAd");

            // Reports the failed show with the SDK's reason, then detaches the listener.
            if (mAdvert != null) {
                getAdEventHandler().OnDidFailToDisplay(mAdvert, new TMAdError(22000, reason));
            }
            getVunglePub().removeEventListeners(this);
        }

        @Override
        public void onAdAvailabilityUpdate(@NonNull String placementReferenceId, boolean isAdAvailable) {
            TLog.debug(String.format(Locale.ENGLISH, "onAdAvailabilityUpdate %s %b", placementReferenceId, isAdAvailable));

            // Availability updates that arrive while an ad is on screen are ignored, so a refill
            // during playback is not reported as a fresh load or failure for the ad being shown;
            // so are updates for a placement other than the advert's own.
            if (!mIsDisplaying && mAdvert != null && mActivity != null
                    && placementReferenceId.equals(mAdvert.getType() == 3 ? getRewardedVideoId(mActivity) : getVideoId(mActivity))) {
                final Activity activity = mActivity;

                // A positive update leaves the listener attached, so it can still get start and
                // end callbacks if the same placement is shown.
                if (isAdAvailable) {

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            getAdEventHandler().OnDidLoad(mAdvert);
                        }
                    });
                } else {

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            TMAdError error = new TMAdError(22000, "Failed to load ad");
                            getAdEventHandler().OnDidFailToLoad(activity, mAdvert, mAdvert.getAdRequest(), error);
                        }
                    });
                    // After a failed load the listener is removed, so a later refill for this
                    // placement is not reported as a load for the advert that already failed.
                    getVunglePub().removeEventListeners(this);
                }
            }
        }
    }
}
