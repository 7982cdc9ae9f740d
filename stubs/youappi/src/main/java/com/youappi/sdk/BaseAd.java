// Stand-in for the YouAppi SDK: only the members the adapters call; no ads are fetched.
package com.youappi.sdk;

import android.os.Handler;
import android.os.Looper;

/**
 * One ad of an ad unit. load() serves it when the SDK is initialised and the ad unit id is not
 * empty, else it fails; either outcome is posted on the main looper. show() plays an available ad
 * through (or reports the show failure set for it), posted on the main looper, to the listener set
 * at that time; the ad is then used up.
 */
public abstract class BaseAd {

    private static boolean sNextSkipped;
    private static boolean sNextClicked;
    private static YAErrorCode sNextShowError;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final String mAdUnitId;
    private AdListener mListener;
    private boolean mAvailable;

    protected BaseAd(String adUnitId) {
        mAdUnitId = adUnitId;
    }

    /**
     * For tests and examples: whether the viewer skips the video and clicks the ad in the next
     * show. Reset to watched through, unclicked after each show.
     */
    public static void setNextShow(boolean skipped, boolean clicked) {
        sNextSkipped = skipped;
        sNextClicked = clicked;
    }

    /**
     * For tests and examples: the next show fails with this error instead of playing (null plays
     * it). Reset after each show.
     */
    public static void setNextShowError(YAErrorCode errorCode) {
        sNextShowError = errorCode;
    }

    protected void setListener(AdListener listener) {
        mListener = listener;
    }

    public boolean isAvailable() {
        return mAvailable;
    }

    public void load() {
        final YouAPPi sdk = YouAPPi.getInstance();
        sdk.log("load " + mAdUnitId);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!sdk.isInitialized()) {
                    mListener.onLoadFailure(mAdUnitId, YAErrorCode.SDK_NOT_INITIALIZED, new IllegalStateException("init first"));
                } else if (mAdUnitId == null || mAdUnitId.isEmpty()) {
                    mListener.onLoadFailure(mAdUnitId, YAErrorCode.INVALID_AD_UNIT_ID, new IllegalArgumentException("no ad unit id"));
                } else {
                    mAvailable = true;
                    mListener.onLoadSuccess(mAdUnitId);
                }
            }
        });
    }

    public void show() {
        YouAPPi.getInstance().log("show " + mAdUnitId);
        if (!mAvailable) {
            return;
        }
        mAvailable = false;
        final boolean skipped = sNextSkipped;
        final boolean clicked = sNextClicked;
        final YAErrorCode error = sNextShowError;
        setNextShow(false, false);
        sNextShowError = null;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (error != null) {
                    mListener.onShowFailure(mAdUnitId, error, new IllegalStateException("show failed"));
                    return;
                }
                mListener.onAdStarted(mAdUnitId);
                playVideo(mListener, mAdUnitId, skipped);
                if (clicked) {
                    mListener.onAdClick(mAdUnitId);
                }
                mListener.onAdEnded(mAdUnitId);
            }
        });
    }

    /**
     * The video part of a show, between start and end; none for a plain interstitial.
     */
    protected void playVideo(AdListener listener, String adUnitId, boolean skipped) {
    }

    /**
     * Events of every ad kind.
     */
    public interface AdListener {
        void onLoadSuccess(String adUnitId);

        void onLoadFailure(String adUnitId, YAErrorCode errorCode, Exception e);

        void onShowFailure(String adUnitId, YAErrorCode errorCode, Exception e);

        void onAdStarted(String adUnitId);

        void onAdEnded(String adUnitId);

        void onAdClick(String adUnitId);

        void onCardShow(String adUnitId);

        void onCardClose(String adUnitId);

        void onAdLeftApplication(String adUnitId);
    }
}
