// Stand-in for the IronSource SDK: only the members the adapters call; no ads are fetched.
package com.ironsource.mediationsdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.ironsource.adapters.supersonicads.SupersonicConfig;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.ISDemandOnlyInterstitialListener;
import com.ironsource.mediationsdk.sdk.ISDemandOnlyRewardedVideoListener;
import com.ironsource.mediationsdk.sdk.InterstitialListener;
import com.ironsource.mediationsdk.sdk.OfferwallListener;
import com.ironsource.mediationsdk.sdk.RewardedVideoListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Two modes. {@link #init} with an app key starts mediation: an interstitial loads on request, and
 * rewarded video and the offerwall are available at once. {@link #initISDemandOnly} with an app key
 * starts the given ad units, whose ads load and show per instance id; each callback carries the id
 * its call was given. Callbacks are posted to the main thread and go to the listener set when they
 * run. A show plays the ad through: open, then an interstitial is clicked, a video runs to its end
 * and rewards (unless the viewer skips), an offerwall credits; then close.
 */
public class IronSource {

    public enum AD_UNIT {
        INTERSTITIAL, REWARDED_VIDEO
    }

    private static final Handler sHandler = new Handler(Looper.getMainLooper());
    private static final List<String> sCalls = new ArrayList<>();

    private static boolean sStarted;
    private static final Set<AD_UNIT> sDemandOnlyUnits = EnumSet.noneOf(AD_UNIT.class);
    private static boolean sInterstitialReady;
    private static final Set<String> sReadyInterstitials = new HashSet<>();
    private static final Set<String> sReadyRewardedVideos = new HashSet<>();
    private static int sTotalCredits;

    private static InterstitialListener sInterstitialListener;
    private static RewardedVideoListener sRewardedVideoListener;
    private static OfferwallListener sOfferwallListener;
    private static ISDemandOnlyInterstitialListener sDemandOnlyInterstitialListener;
    private static ISDemandOnlyRewardedVideoListener sDemandOnlyRewardedVideoListener;

    private static String sRewardName;
    private static int sRewardAmount;
    private static boolean sViewerSkips;
    private static String sShowFailure;

    // Settings and start

    public static void setConsent(boolean consent) {
        // In this stub consent is only recorded for getCalls; the IronSource SDK applies it to its
        // own data collection.
        sCalls.add("setConsent " + consent);
    }

    public static void setMediationType(String type) {
        sCalls.add("setMediationType " + type);
    }

    public static void setUserId(String userId) {
        sCalls.add("setUserId " + userId);
    }

    /**
     * The activity argument is ignored in this stub, and a non-empty key alone counts as started,
     * with no ad units given.
     */
    public static void init(Activity activity, String appKey) {
        sCalls.add("init " + appKey + callbacks());
        sStarted = appKey != null && !appKey.isEmpty();
        sInterstitialReady = false;
    }

    public static void initISDemandOnly(Activity activity, String appKey, AD_UNIT... adUnits) {
        sCalls.add("initISDemandOnly " + appKey + " " + Arrays.toString(adUnits) + callbacks());
        sDemandOnlyUnits.clear();
        if (appKey != null && !appKey.isEmpty()) {
            sDemandOnlyUnits.addAll(Arrays.asList(adUnits));
        }
    }

    private static String callbacks() {
        return SupersonicConfig.getConfigObj().getClientSideCallbacks() ? " (client-side callbacks)" : "";
    }

    // Mediation: interstitial

    public static void setInterstitialListener(InterstitialListener listener) {
        sInterstitialListener = listener;
    }

    public static boolean isInterstitialReady() {
        return sInterstitialReady;
    }

    public static void loadInterstitial() {
        sHandler.post(new Runnable() {
            @Override
            public void run() {
                if (sStarted) {
                    sInterstitialReady = true;
                    sInterstitialListener.onInterstitialAdReady();
                } else {
                    sInterstitialListener.onInterstitialAdLoadFailed(notStarted());
                }
            }
        });
    }

    /**
     * The placement name is ignored in this stub; the IronSource SDK uses it to pick one of the
     * app's configured placements.
     */
    public static void showInterstitial(String placementName) {
        final IronSourceError failure = showFailure(sInterstitialReady);
        sHandler.post(new Runnable() {
            @Override
            public void run() {
                if (failure != null) {
                    sInterstitialListener.onInterstitialAdShowFailed(failure);
                    return;
                }
                sInterstitialReady = false;
                sInterstitialListener.onInterstitialAdOpened();
                sInterstitialListener.onInterstitialAdShowSucceeded();
                sInterstitialListener.onInterstitialAdClicked();
                sInterstitialListener.onInterstitialAdClosed();
            }
        });
    }

    // Mediation: rewarded video and offerwall, available once started

    public static void setRewardedVideoListener(RewardedVideoListener listener) {
        sRewardedVideoListener = listener;
    }

    /**
     * This stub reports a video as available whenever it is started, without any load; the
     * IronSource SDK reports true only while a video is loaded and ready.
     */
    public static boolean isRewardedVideoAvailable() {
        return sStarted;
    }

    /**
     * The placement name is ignored in this stub, and the reward comes from setReward; the
     * IronSource SDK grants the reward configured for the named placement.
     */
    public static void showRewardedVideo(String placementName) {
        final IronSourceError failure = showFailure(sStarted);
        final boolean skips = sViewerSkips;
        final Placement placement = new Placement(sRewardName, sRewardAmount);
        sHandler.post(new Runnable() {
            @Override
            public void run() {
                if (failure != null) {
                    sRewardedVideoListener.onRewardedVideoAdShowFailed(failure);
                    return;
                }
                sRewardedVideoListener.onRewardedVideoAdOpened();
                sRewardedVideoListener.onRewardedVideoAdStarted();
                if (!skips) {
                    sRewardedVideoListener.onRewardedVideoAdEnded();
                    sRewardedVideoListener.onRewardedVideoAdRewarded(placement);
                }
                sRewardedVideoListener.onRewardedVideoAdClosed();
            }
        });
    }

    public static void setOfferwallListener(OfferwallListener listener) {
        sOfferwallListener = listener;
    }

    public static boolean isOfferwallAvailable() {
        return sStarted;
    }

    /**
     * The placement name is ignored in this stub, and a visit credits the setReward amount; in the
     * IronSource SDK credits come from offers the user completes.
     */
    public static void showOfferwall(String placementName) {
        final IronSourceError failure = showFailure(sStarted);
        final boolean skips = sViewerSkips;
        final int credits = sRewardAmount;
        sHandler.post(new Runnable() {
            @Override
            public void run() {
                if (failure != null) {
                    sOfferwallListener.onOfferwallShowFailed(failure);
                    return;
                }
                sOfferwallListener.onOfferwallOpened();
                if (!skips && credits > 0) {
                    sTotalCredits += credits;
                    // The boolean this listener returns is ignored in this stub; in the IronSource
                    // SDK, returning false leaves the credits unacknowledged so they are delivered
                    // again later.
                    sOfferwallListener.onOfferwallAdCredited(credits, sTotalCredits, false);
                }
                sOfferwallListener.onOfferwallClosed();
            }
        });
    }

    // Demand-only: per instance id

    public static void setISDemandOnlyInterstitialListener(ISDemandOnlyInterstitialListener listener) {
        sDemandOnlyInterstitialListener = listener;
    }

    public static boolean isISDemandOnlyInterstitialReady(String instanceId) {
        return sReadyInterstitials.contains(instanceId);
    }

    public static void loadISDemandOnlyInterstitial(final String instanceId) {
        sHandler.post(new Runnable() {
            @Override
            public void run() {
                IronSourceError error = loadError(AD_UNIT.INTERSTITIAL, instanceId);
                if (error == null) {
                    sReadyInterstitials.add(instanceId);
                    sDemandOnlyInterstitialListener.onInterstitialAdReady(instanceId);
                } else {
                    sDemandOnlyInterstitialListener.onInterstitialAdLoadFailed(instanceId, error);
                }
            }
        });
    }

    public static void showISDemandOnlyInterstitial(final String instanceId) {
        final IronSourceError failure = showFailure(sReadyInterstitials.contains(instanceId));
        sHandler.post(new Runnable() {
            @Override
            public void run() {
                if (failure != null) {
                    sDemandOnlyInterstitialListener.onInterstitialAdShowFailed(instanceId, failure);
                    return;
                }
                sReadyInterstitials.remove(instanceId);
                sDemandOnlyInterstitialListener.onInterstitialAdOpened(instanceId);
                sDemandOnlyInterstitialListener.onInterstitialAdClicked(instanceId);
                sDemandOnlyInterstitialListener.onInterstitialAdClosed(instanceId);
            }
        });
    }

    public static void setISDemandOnlyRewardedVideoListener(ISDemandOnlyRewardedVideoListener listener) {
        sDemandOnlyRewardedVideoListener = listener;
    }

    public static boolean isISDemandOnlyRewardedVideoAvailable(String instanceId) {
        return sReadyRewardedVideos.contains(instanceId);
    }

    public static void loadISDemandOnlyRewardedVideo(final String instanceId) {
        sHandler.post(new Runnable() {
            @Override
            public void run() {
                IronSourceError error = loadError(AD_UNIT.REWARDED_VIDEO, instanceId);
                if (error == null) {
                    sReadyRewardedVideos.add(instanceId);
                    sDemandOnlyRewardedVideoListener.onRewardedVideoAdLoadSuccess(instanceId);
                } else {
                    sDemandOnlyRewardedVideoListener.onRewardedVideoAdLoadFailed(instanceId, error);
                }
            }
        });
    }

    public static void showISDemandOnlyRewardedVideo(final String instanceId) {
        final IronSourceError failure = showFailure(sReadyRewardedVideos.contains(instanceId));
        final boolean skips = sViewerSkips;
        sHandler.post(new Runnable() {
            @Override
            public void run() {
                if (failure != null) {
                    sDemandOnlyRewardedVideoListener.onRewardedVideoAdShowFailed(instanceId, failure);
                    return;
                }
                sReadyRewardedVideos.remove(instanceId);
                sDemandOnlyRewardedVideoListener.onRewardedVideoAdOpened(instanceId);
                if (!skips) {
                    sDemandOnlyRewardedVideoListener.onRewardedVideoAdRewarded(instanceId);
                }
                sDemandOnlyRewardedVideoListener.onRewardedVideoAdClosed(instanceId);
            }
        });
    }

    // Errors

    private static IronSourceError notStarted() {
        return new IronSourceError(508, "Not initialised with an app key");
    }

    private static IronSourceError loadError(AD_UNIT unit, String instanceId) {
        if (!sDemandOnlyUnits.contains(unit)) {
            return notStarted();
        }
        if (instanceId == null || instanceId.isEmpty()) {
            return new IronSourceError(510, "Missing instance id");
        }
        return null;
    }

    /**
     * The error a show started now ends with, or null when it plays.
     */
    private static IronSourceError showFailure(boolean ready) {
        String message = sShowFailure;
        sShowFailure = null;
        if (!ready) {
            return new IronSourceError(509, "No ad to show");
        }
        return message == null ? null : new IronSourceError(520, message);
    }

    // Set and read by tests and examples only

    /**
     * The reward the network grants: a rewarded placement's reward, and the credits of one
     * offerwall visit.
     */
    public static void setReward(String name, int amount) {
        sRewardName = name;
        sRewardAmount = amount;
    }

    /**
     * Whether the viewer of the next shows skips: no video end, no reward, no credits.
     */
    public static void setViewerSkips(boolean skips) {
        sViewerSkips = skips;
    }

    /**
     * Makes the next show fail with this message.
     */
    public static void failNextShow(String message) {
        sShowFailure = message;
    }

    /**
     * What the app told the SDK (consent, mediation type, user id, start), in order.
     */
    public static List<String> getCalls() {
        return sCalls;
    }

    /**
     * Forgets every start, ad, listener, setting and hook.
     */
    public static void reset() {
        sCalls.clear();
        sStarted = false;
        sDemandOnlyUnits.clear();
        sInterstitialReady = false;
        sReadyInterstitials.clear();
        sReadyRewardedVideos.clear();
        sTotalCredits = 0;
        sInterstitialListener = null;
        sRewardedVideoListener = null;
        sOfferwallListener = null;
        sDemandOnlyInterstitialListener = null;
        sDemandOnlyRewardedVideoListener = null;
        sRewardName = null;
        sRewardAmount = 0;
        sViewerSkips = false;
        sShowFailure = null;
        SupersonicConfig.getConfigObj().setClientSideCallbacks(false);
    }
}
