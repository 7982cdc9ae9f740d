// Stand-in for the MoPub SDK: only the members the adapters call; no ads are fetched.
package com.mopub.mobileads;

import android.content.Context;
import android.view.ViewGroup;

/**
 * A banner view for one ad unit. loadAd posts its result, so a listener set right after loadAd
 * hears it; it loads once (no refresh). A click on the loaded banner reaches the listener;
 * destroy drops the listener and any pending result.
 */
public class MoPubView extends ViewGroup {

    private String mAdUnitId;
    private BannerAdListener mListener;
    private boolean mLoaded;
    private boolean mDestroyed;

    public interface BannerAdListener {

        void onBannerLoaded(MoPubView banner);

        void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode);

        void onBannerClicked(MoPubView banner);

        void onBannerExpanded(MoPubView banner);

        void onBannerCollapsed(MoPubView banner);
    }

    public MoPubView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        mAdUnitId = adUnitId;
    }

    public void setBannerAdListener(BannerAdListener listener) {
        mListener = listener;
    }

    /**
     * Ignored in this stub, so a banner never refreshes; MoPub turns refresh on or off.
     */
    public void setAutorefreshEnabled(boolean enabled) {
    }

    public void loadAd() {
        final MoPubErrorCode error = MoPubRewardedVideos.loadError(mAdUnitId);
        MoPubRewardedVideos.post(() -> {
            if (mDestroyed) {
                return;
            }
            mLoaded = error == null;
            if (mListener == null) {
                return;
            }
            if (error == null) {
                mListener.onBannerLoaded(this);
            } else {
                mListener.onBannerFailed(this, error);
            }
        });
    }

    @Override
    public boolean performClick() {
        boolean handled = super.performClick();
        if (mLoaded && mListener != null) {
            mListener.onBannerClicked(this);
            return true;
        }
        return handled;
    }

    public void destroy() {
        mDestroyed = true;
        mListener = null;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    }
}
