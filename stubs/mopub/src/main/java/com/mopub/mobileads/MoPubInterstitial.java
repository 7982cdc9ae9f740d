// Stand-in for the MoPub SDK: only the members the adapters call; no ads are fetched.
package com.mopub.mobileads;

import android.app.Activity;

/**
 * A full-screen ad for one ad unit. Load succeeds as a rewarded load does; show plays it through
 * (shown, clicked when the user clicks, dismissed). Callbacks are posted and go to the listener
 * set when they are delivered.
 */
public class MoPubInterstitial {

    private static boolean sUserClicks;

    private final String mAdUnitId;
    private InterstitialAdListener mListener;
    private boolean mReady;
    private boolean mDestroyed;

    public interface InterstitialAdListener {

        void onInterstitialLoaded(MoPubInterstitial interstitial);

        void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode);

        void onInterstitialShown(MoPubInterstitial interstitial);

        void onInterstitialClicked(MoPubInterstitial interstitial);

        void onInterstitialDismissed(MoPubInterstitial interstitial);
    }

    /**
     * The activity is ignored in this stub, unlike MoPub, which keeps it to show the ad.
     */
    public MoPubInterstitial(Activity activity, String adUnitId) {
        mAdUnitId = adUnitId;
    }

    public void setInterstitialAdListener(InterstitialAdListener listener) {
        mListener = listener;
    }

    public void load() {
        final MoPubErrorCode error = MoPubRewardedVideos.loadError(mAdUnitId);
        MoPubRewardedVideos.post(() -> {
            if (mDestroyed) {
                return;
            }
            mReady = error == null;
            if (mListener == null) {
                return;
            }
            if (error == null) {
                mListener.onInterstitialLoaded(this);
            } else {
                mListener.onInterstitialFailed(this, error);
            }
        });
    }

    public boolean isReady() {
        return mReady && !mDestroyed;
    }

    public boolean show() {
        if (!isReady()) {
            return false;
        }
        mReady = false;
        final boolean clicks = sUserClicks;
        MoPubRewardedVideos.post(() -> {
            if (mListener != null) mListener.onInterstitialShown(this);
            if (clicks && mListener != null) mListener.onInterstitialClicked(this);
            if (mListener != null) mListener.onInterstitialDismissed(this);
        });
        return true;
    }

    public void destroy() {
        mDestroyed = true;
        mListener = null;
    }

    /**
     * For tests and examples: whether the user clicks each interstitial shown.
     */
    public static void setUserClicks(boolean clicks) {
        sUserClicks = clicks;
    }
}
