// Stand-in for the InMobi SDK: only the members the adapters call; no ads are fetched.
package com.inmobi.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.inmobi.ads.listeners.InterstitialAdEventListener;

import java.util.HashMap;
import java.util.Map;

/**
 * A full-screen ad of one placement. load() and show() report after they return, to the listener
 * set at that time. A show plays the ad through: will display, displayed, a click if the viewer
 * clicks, the placement's reward unless the viewer skips, dismissed. It fails to display when the
 * activity the ad was built with is finishing.
 */
public class InMobiInterstitial {

    public interface InterstitialAdListener2 {
        void onAdLoadFailed(InMobiInterstitial ad, InMobiAdRequestStatus status);

        void onAdReceived(InMobiInterstitial ad);

        void onAdLoadSucceeded(InMobiInterstitial ad);

        void onAdRewardActionCompleted(InMobiInterstitial ad, Map<Object, Object> rewards);

        void onAdDisplayFailed(InMobiInterstitial ad);

        void onAdWillDisplay(InMobiInterstitial ad);

        void onAdDisplayed(InMobiInterstitial ad);

        void onAdDismissed(InMobiInterstitial ad);

        void onAdInteraction(InMobiInterstitial ad, Map<Object, Object> params);

        void onUserLeftApplication(InMobiInterstitial ad);
    }

    private static final Handler sHandler = new Handler(Looper.getMainLooper());
    private static final Map<Long, Map<Object, Object>> sRewards = new HashMap<>();
    private static boolean sViewerClicks;
    private static boolean sViewerSkips;

    private final Context mContext;
    private final long mPlacementId;
    private InterstitialAdListener2 mListener;
    private boolean mReady;

    /**
     * Also takes a com.inmobi.ads.listeners.InterstitialAdEventListener, which is one.
     */
    public InMobiInterstitial(Context context, long placementId, InterstitialAdListener2 listener) {
        mContext = context;
        mPlacementId = placementId;
        mListener = listener;
    }

    public void setListener(InterstitialAdEventListener listener) {
        mListener = listener;
    }

    public void setInterstitialAdListener(InterstitialAdListener2 listener) {
        mListener = listener;
    }

    /**
     * Extras are ignored in this stub, unlike the InMobi SDK, which sends them with the ad
     * request.
     */
    public void setExtras(Map<String, String> extras) {
    }

    public void load() {
        mReady = false;
        final InMobiAdRequestStatus failure = InMobiAdRequestStatus.check(mPlacementId);
        sHandler.post(new Runnable() {
            @Override
            public void run() {
                if (failure != null) {
                    mListener.onAdLoadFailed(InMobiInterstitial.this, failure);
                    return;
                }
                mListener.onAdReceived(InMobiInterstitial.this);
                mReady = true;
                mListener.onAdLoadSucceeded(InMobiInterstitial.this);
            }
        });
    }

    public boolean isReady() {
        return mReady;
    }

    public void show() {
        final boolean displays = mReady && !(mContext instanceof Activity && ((Activity) mContext).isFinishing());
        final boolean clicks = sViewerClicks;
        final Map<Object, Object> reward = sViewerSkips ? null : sRewards.get(mPlacementId);
        mReady = false;
        sHandler.post(new Runnable() {
            @Override
            public void run() {
                InMobiInterstitial ad = InMobiInterstitial.this;
                if (!displays) {
                    mListener.onAdDisplayFailed(ad);
                    return;
                }
                mListener.onAdWillDisplay(ad);
                mListener.onAdDisplayed(ad);
                if (clicks) {
                    mListener.onAdInteraction(ad, new HashMap<Object, Object>());
                }
                if (reward != null) {
                    mListener.onAdRewardActionCompleted(ad, new HashMap<>(reward));
                }
                mListener.onAdDismissed(ad);
            }
        });
    }

    // Set by tests and examples.

    /**
     * Makes the placement rewarded: a full view unlocks this reward, e.g. ("coins", "2.5").
     */
    public static void setReward(long placementId, String name, String value) {
        Map<Object, Object> reward = new HashMap<>();
        reward.put("Reward", name);
        reward.put("Value", value);
        sRewards.put(placementId, reward);
    }

    /**
     * What the viewer of the next shows does.
     */
    public static void setViewer(boolean clicks, boolean skips) {
        sViewerClicks = clicks;
        sViewerSkips = skips;
    }
}
