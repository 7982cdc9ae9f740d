// Stand-in for the ZPlay (com.playableads) SDK: only the members the adapters call; no ads are fetched.
package com.playableads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

/**
 * One instance, usable before init. A request after init with a non-empty zone id makes that zone
 * presentable; presenting plays the ad through and, with auto-load off, uses it up. Every callback
 * is posted to the main thread.
 */
public class PlayableAds {

    public static final int ERROR_NOT_INITIALISED = 2001;
    public static final int ERROR_NO_ZONE = 2002;
    public static final int ERROR_NOT_LOADED = 2003;

    private static final PlayableAds sInstance = new PlayableAds();
    private static boolean sSkipNext;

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
     * For tests and examples only: the user closes the next presented ad before its end, so it
     * neither finishes nor grants the incentive.
     */
    public static void setSkipNext(boolean skip) {
        sSkipNext = skip;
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
        final boolean skipped = sSkipNext;
        sSkipNext = false;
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
                if (!skipped) {
                    listener.onVideoFinished();
                    listener.playableAdsIncentive();
                    listener.onLandingPageInstallBtnClicked();
                }
                listener.onAdClosed();
            }
        });
    }
}
