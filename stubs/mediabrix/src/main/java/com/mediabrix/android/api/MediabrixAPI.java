// Stand-in for the Receptiv (com.mediabrix) SDK: only the members the adapters call; no ads are fetched.
package com.mediabrix.android.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Started by initialize with a base URL and an app id, it serves an ad for every non-empty zone it
 * is asked to load. A show plays a loaded ad through: shown, a click if the viewer clicks, a reward
 * confirmation if the zone rewards and the viewer does not skip, closed. Every event is posted to
 * the main thread, or delivered from another thread when set so.
 */
public class MediabrixAPI {

    private static final MediabrixAPI INSTANCE = new MediabrixAPI();

    private static boolean sViewerClicks;
    private static boolean sViewerSkips;
    private static boolean sOffMainThread;
    private static Set<String> sRewardedZones = new HashSet<>();

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Set<String> mLoadedZones = new HashSet<>();
    private IAdEventsListener mListener;
    private boolean mStarted;
    private Context mResumedContext;

    public static void setDebug(boolean debug) {
        // The stand-in writes no log.
    }

    public static MediabrixAPI getInstance() {
        return INSTANCE;
    }

    /**
     * Starts the SDK: onStarted follows when both the base URL and the app id are given; without
     * them the SDK stays stopped and reports nothing.
     */
    public void initialize(Activity activity, String baseUrl, final String appId, IAdEventsListener listener) {
        mListener = listener;
        mStarted = false;
        mLoadedZones.clear();
        if (isEmpty(baseUrl) || isEmpty(appId)) {
            return;
        }
        post(new Runnable() {
            @Override
            public void run() {
                mStarted = true;
                mListener.onStarted(appId);
            }
        });
    }

    public void load(Activity activity, final String zone) {
        final String reason = !mStarted ? "SDK not started" : isEmpty(zone) ? "No zone given" : null;
        if (reason == null) {
            mLoadedZones.add(zone);
        }
        post(new Runnable() {
            @Override
            public void run() {
                if (reason == null) {
                    mListener.onAdReady(zone);
                } else {
                    mListener.onAdUnavailable(reason);
                }
            }
        });
    }

    public void show(Activity activity, final String zone) {
        final boolean loaded = mLoadedZones.remove(zone);
        final boolean clicks = sViewerClicks;
        final boolean rewards = !sViewerSkips && sRewardedZones.contains(zone);
        post(new Runnable() {
            @Override
            public void run() {
                if (!loaded) {
                    mListener.onAdUnavailable("No ad loaded in zone " + zone);
                    return;
                }
                mListener.onAdShown(zone);
                if (clicks) {
                    mListener.onAdClicked(zone);
                }
                if (rewards) {
                    mListener.onAdRewardConfirmation(zone);
                }
                mListener.onAdClosed(zone);
            }
        });
    }

    public void onResume(Context context) {
        mResumedContext = context;
    }

    public void onPause(Context context) {
        mResumedContext = null;
    }

    /**
     * The context last resumed, null while paused (read by tests and examples).
     */
    public Context getResumedContext() {
        return mResumedContext;
    }

    /**
     * What the viewer of the next shows does (set by tests and examples).
     */
    public static void setViewer(boolean clicks, boolean skips) {
        sViewerClicks = clicks;
        sViewerSkips = skips;
    }

    /**
     * The zones the publisher set up as rewarded (set by tests and examples).
     */
    public static void setRewardedZones(String... zones) {
        sRewardedZones = new HashSet<>(Arrays.asList(zones));
    }

    /**
     * Whether events are delivered from another thread, before the call returns, instead of being
     * posted to the main thread (set by tests and examples).
     */
    public static void setOffMainThread(boolean offMainThread) {
        sOffMainThread = offMainThread;
    }

    private void post(Runnable event) {
        if (mListener == null) {
            return;
        }
        if (!sOffMainThread) {
            mHandler.post(event);
            return;
        }
        Thread thread = new Thread(event);
        thread.start();
        try {
            thread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
