// Stand-in for the ZPlay (com.playableads) SDK: only the members the adapters call; no ads are fetched.
package com.playableads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * One instance, usable before init. A request after init with a non-empty zone id makes that zone
 * presentable; presenting plays the ad through and, with auto-load off, uses it up: start, the end
 * of the video unless the viewer skips, the incentive if the zone rewards and the viewer does not
 * skip, a click on the install button if the viewer clicks, close. Every callback is posted to the
 * main thread.
 */
public class PlayableAds {

    public static final int ERROR_NOT_INITIALISED = 2001;
    public static final int ERROR_NO_ZONE = 2002;
    public static final int ERROR_NOT_LOADED = 2003;

    private static final PlayableAds sInstance = new PlayableAds();
    private static boolean sViewerClicks;
    private static boolean sViewerSkips;
    private static Set<String> sRewardedZones = new HashSet<>();

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Set<String> mLoadedZones = new HashSet<>();
    private String mAppId;
    private boolean mAutoLoad = true;

    public static PlayableAds init(Context context, String appId) {
        sInstance.mAppId = appId;
        sInstance.mLoadedZones.clear();
        return sInstance;
    }

    public static PlayableAds getInstance() {
        return sInstance;
    }

    /**
     * What the viewer of the next presented ads does (set by tests and examples).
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
     * With auto-load on, a presented zone is fetched again at once and stays presentable.
     */
    public void setAutoLoadAd(boolean autoLoad) {
        mAutoLoad = autoLoad;
    }

    public boolean canPresentAd(String zoneId) {
        return mLoadedZones.contains(zoneId);
    }

    public void requestPlayableAds(final String zoneId, final PlayPreloadingListener listener) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mAppId == null || mAppId.isEmpty()) {
                    listener.onLoadFailed(ERROR_NOT_INITIALISED, "PlayableAds is not initialised with an app id");
                } else if (zoneId == null || zoneId.isEmpty()) {
                    listener.onLoadFailed(ERROR_NO_ZONE, "Zone id is empty");
                } else {
                    mLoadedZones.add(zoneId);
                    listener.onLoadFinished();
                }
            }
        });
    }

    public void presentPlayableAD(final String zoneId, final PlayLoadingListener listener) {
        final boolean clicks = sViewerClicks;
        final boolean skips = sViewerSkips;
        final boolean rewards = !skips && sRewardedZones.contains(zoneId);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!mLoadedZones.contains(zoneId)) {
                    listener.onAdsError(ERROR_NOT_LOADED, "No ad loaded for zone " + zoneId);
                    return;
                }
                if (!mAutoLoad) {
                    mLoadedZones.remove(zoneId);
                }
                listener.onVideoStart();
                if (!skips) {
                    listener.onVideoFinished();
                }
                if (rewards) {
                    listener.playableAdsIncentive();
                }
                if (clicks) {
                    listener.onLandingPageInstallBtnClicked();
                }
                listener.onAdClosed();
            }
        });
    }
}
