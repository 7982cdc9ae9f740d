// Stand-in for the MoPub SDK: only the members the adapters call; no ads are fetched.
package com.mopub.mobileads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.mopub.common.MediationSettings;
import com.mopub.common.MoPub;
import com.mopub.common.MoPubReward;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Rewarded videos by ad unit, with one listener for the whole process: each callback goes to the
 * listener set when it is delivered. A load succeeds once the SDK is started (by either
 * initialiser) and the ad unit id is not empty. A loaded video is there until it is shown; show
 * plays it through: started, completed with the reward, closed.
 */
public class MoPubRewardedVideos {

    private static boolean sInitialised;
    private static MoPubRewardedVideoListener sListener;
    private static final Set<String> sLoaded = new HashSet<>();
    private static final Map<String, String> sCustomerIds = new HashMap<>();
    private static MoPubReward sReward = MoPubReward.success("", 0);

    public static void initializeRewardedVideo(Activity activity, MediationSettings... settings) {
        if (activity != null) {
            sInitialised = true;
        }
    }

    public static void setRewardedVideoListener(MoPubRewardedVideoListener listener) {
        sListener = listener;
    }

    public static void loadRewardedVideo(String adUnitId, MediationSettings... settings) {
        loadRewardedVideo(adUnitId, null, settings);
    }

    public static void loadRewardedVideo(final String adUnitId, MoPubRewardedVideoManager.RequestParameters parameters, MediationSettings... settings) {
        sCustomerIds.put(adUnitId, parameters == null ? null : parameters.mCustomerId);
        final MoPubErrorCode error = loadError(adUnitId);
        post(() -> {
            if (error == null) {
                sLoaded.add(adUnitId);
                if (sListener != null) sListener.onRewardedVideoLoadSuccess(adUnitId);
            } else if (sListener != null) {
                sListener.onRewardedVideoLoadFailure(adUnitId, error);
            }
        });
    }

    public static boolean hasRewardedVideo(String adUnitId) {
        return adUnitId != null && sLoaded.contains(adUnitId);
    }

    public static void showRewardedVideo(final String adUnitId) {
        if (!sLoaded.remove(adUnitId)) {
            return;
        }
        final MoPubReward reward = sReward;
        post(() -> {
            if (sListener != null) sListener.onRewardedVideoStarted(adUnitId);
            if (sListener != null) sListener.onRewardedVideoCompleted(Collections.singleton(adUnitId), reward);
            if (sListener != null) sListener.onRewardedVideoClosed(adUnitId);
        });
    }

    /**
     * For tests and examples: the reward the next videos grant (none configured: "" and 0).
     */
    public static void setReward(MoPubReward reward) {
        sReward = reward;
    }

    /**
     * For tests and examples: the customer id sent with the last load of this ad unit.
     */
    public static String getCustomerId(String adUnitId) {
        return sCustomerIds.get(adUnitId);
    }

    static MoPubErrorCode loadError(String adUnitId) {
        if (!sInitialised && !MoPub.isSdkInitialized()) {
            return MoPubErrorCode.SDK_NOT_INITIALIZED;
        }
        return adUnitId == null || adUnitId.isEmpty() ? MoPubErrorCode.MISSING_AD_UNIT_ID : null;
    }

    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
