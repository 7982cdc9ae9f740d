// Stand-in for the InMobi SDK: only the members the adapters call; no ads are fetched.
package com.inmobi.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.HashMap;
import java.util.Map;

/**
 * A banner view for one placement. load() reports its result after it returns; a tap on a loaded
 * banner opens its landing page full screen, which the user then closes.
 */
public class InMobiBanner extends FrameLayout {

    public enum AnimationType {
        ANIMATION_OFF
    }

    public interface BannerAdListener {
        void onAdLoadSucceeded(InMobiBanner banner);

        void onAdLoadFailed(InMobiBanner banner, InMobiAdRequestStatus status);

        void onAdDisplayed(InMobiBanner banner);

        void onAdDismissed(InMobiBanner banner);

        void onAdInteraction(InMobiBanner banner, Map<Object, Object> params);

        void onUserLeftApplication(InMobiBanner banner);

        void onAdRewardActionCompleted(InMobiBanner banner, Map<Object, Object> rewards);
    }

    private static final Handler sHandler = new Handler(Looper.getMainLooper());

    private final long mPlacementId;
    private BannerAdListener mListener;
    private boolean mLoaded;

    public InMobiBanner(Context context, long placementId) {
        super(context);
        mPlacementId = placementId;
    }

    /**
     * Also takes a com.inmobi.ads.listeners.BannerAdEventListener, which is one.
     */
    public void setListener(BannerAdListener listener) {
        mListener = listener;
    }

    /**
     * The size in dp; the view is laid out at that size in pixels.
     */
    public void setBannerSize(int widthDp, int heightDp) {
        float density = getResources().getDisplayMetrics().density;
        setLayoutParams(new ViewGroup.LayoutParams(Math.round(widthDp * density), Math.round(heightDp * density)));
    }

    public void setAnimationType(AnimationType type) {
    }

    /**
     * The stand-in never refreshes a banner.
     */
    public void setEnableAutoRefresh(boolean enabled) {
    }

    /**
     * Extras are ignored in this stub, unlike the InMobi SDK, which sends them with the ad
     * request.
     */
    public void setExtras(Map<String, String> extras) {
    }

    public void load() {
        final InMobiAdRequestStatus failure = InMobiAdRequestStatus.check(mPlacementId);
        sHandler.post(new Runnable() {
            @Override
            public void run() {
                mLoaded = failure == null;
                if (failure != null) {
                    mListener.onAdLoadFailed(InMobiBanner.this, failure);
                } else {
                    mListener.onAdLoadSucceeded(InMobiBanner.this);
                }
            }
        });
    }

    @Override
    public boolean performClick() {
        boolean handled = super.performClick();
        if (mLoaded && mListener != null) {
            mListener.onAdInteraction(this, new HashMap<Object, Object>());
            mListener.onAdDisplayed(this);
            mListener.onAdDismissed(this);
        }
        return handled;
    }
}
