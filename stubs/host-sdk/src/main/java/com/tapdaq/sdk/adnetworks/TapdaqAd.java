// Replacement for the host mediation SDK, which is not in this repository.
package com.tapdaq.sdk.adnetworks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.tapdaq.sdk.common.TMAdError;
import com.tapdaq.sdk.listeners.TMAdListenerBase;
import com.tapdaq.sdk.listeners.TapdaqAdEventHandler;

/**
 * One advert as the host tracks it. Built from a request it carries that request's id as its shared
 * id, and its type and placement tag; generation A passes them directly.
 */
public class TapdaqAd {

    public static final long DEFAULT_TIMEOUT = 30000;
    public static final int TIMEOUT_ERROR = 1200;

    private static final Handler sHandler = new Handler(Looper.getMainLooper());

    private final TDAdRequest mRequest;
    private final String mSharedId;
    private final int mType;
    private final String mPlacementTag;
    private final String mNetworkName;
    private final long mTimeout;
    private TMAdListenerBase mListener;
    private Runnable mTimeoutTask;

    public TapdaqAd(Object statsManager, TDAdRequest request, String networkName) {
        this(statsManager, request, networkName, DEFAULT_TIMEOUT, false, null);
    }

    public TapdaqAd(Object statsManager, TDAdRequest request, String networkName, long timeout, boolean publisherKeys, String versionId) {
        mRequest = request;
        mSharedId = request.getWaterfallId();
        mType = request.getType();
        mPlacementTag = request.getPlacementTag();
        mNetworkName = networkName;
        mTimeout = timeout;
    }

    public TapdaqAd(String sharedId, int adType, String placementTag, String networkName, boolean publisherKeys, String versionId) {
        mRequest = null;
        mSharedId = sharedId;
        mType = adType;
        mPlacementTag = placementTag;
        mNetworkName = networkName;
        mTimeout = DEFAULT_TIMEOUT;
    }

    /**
     * Fails the load with a timeout error unless a load result is reported first.
     */
    public TapdaqAd withTimeout(final Activity activity, final TDAdRequest request) {
        startTimeout(new Runnable() {
            @Override
            public void run() {
                new TapdaqAdEventHandler().OnDidFailToLoad(activity, TapdaqAd.this, request, timeoutError());
            }
        });
        return this;
    }

    public TapdaqAd withTimeout(final Activity activity, final TMAdListenerBase listener) {
        mListener = listener;
        startTimeout(new Runnable() {
            @Override
            public void run() {
                TapdaqAdEventHandler.OnDidFailToLoad(activity, TapdaqAd.this, timeoutError(), listener);
            }
        });
        return this;
    }

    private void startTimeout(Runnable task) {
        cancelTimeout();
        mTimeoutTask = task;
        sHandler.postDelayed(task, mTimeout);
    }

    private TMAdError timeoutError() {
        mTimeoutTask = null;
        return new TMAdError(TIMEOUT_ERROR, "Load timed out");
    }

    public void cancelTimeout() {
        if (mTimeoutTask != null) {
            sHandler.removeCallbacks(mTimeoutTask);
            mTimeoutTask = null;
        }
    }

    public TDAdRequest getAdRequest() {
        return mRequest;
    }

    public String getSharedId() {
        return mSharedId;
    }

    public int getType() {
        return mType;
    }

    public String getPlacementTag() {
        return mPlacementTag;
    }

    public String getNetworkName() {
        return mNetworkName;
    }

    public void setAdListener(TMAdListenerBase listener) {
        mListener = listener;
    }

    /**
     * The listener attached to this advert, else the listener of its request.
     */
    public TMAdListenerBase getListener() {
        if (mListener == null && mRequest != null) {
            return mRequest.getListener();
        }
        return mListener;
    }
}
