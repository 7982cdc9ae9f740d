// Stand-in for the Mintegral SDK: only the members the adapter calls; no ads are fetched.
package com.mintegral.msdk.out;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.mintegral.msdk.MIntegralSDK;

/**
 * What the stand-in's four video handlers share. Once the SDK has loaded, a load of a non-empty unit
 * (and, from a bid, a non-empty token) makes the handler ready; otherwise the load fails with the
 * reason. A show plays the ad through in the activity the handler was made with: display, completion
 * unless the viewer skips, close; a finishing activity fails the show. Callbacks are posted.
 */
public abstract class BaseVideoHandler {

    /**
     * The callbacks both listener types share; each adds its own close.
     */
    public interface Callbacks {
        void onLoadSuccess(String unitId);

        void onVideoLoadSuccess(String unitId);

        void onVideoLoadFail(String errorMsg);

        void onAdShow();

        void onShowFail(String errorMsg);

        void onVideoAdClicked(String unitId);

        void onVideoComplete(String unitId);

        void onEndcardShow(String unitId);
    }

    private static final Handler sHandler = new Handler(Looper.getMainLooper());
    private static boolean sViewerSkips;

    private final Context mContext;
    private final String mUnitId;
    private Callbacks mCallbacks;
    private boolean mReady;

    protected BaseVideoHandler(Context context, String unitId) {
        mContext = context;
        mUnitId = unitId;
    }

    /**
     * Whether the viewer of the next shows skips the video (set by tests and examples).
     */
    public static void setViewerSkips(boolean skips) {
        sViewerSkips = skips;
    }

    protected void setCallbacks(Callbacks callbacks) {
        mCallbacks = callbacks;
    }

    protected boolean ready() {
        return mReady;
    }

    protected void startLoad(boolean fromBid, String token) {
        final String error;
        if (MIntegralSDKFactory.getMIntegralSDK().getStatus() != MIntegralSDK.PLUGIN_LOAD_STATUS.COMPLETED) {
            error = "SDK not initialised";
        } else if (mUnitId == null || mUnitId.isEmpty()) {
            error = "unit id is empty";
        } else if (fromBid && (token == null || token.isEmpty())) {
            error = "bid token is empty";
        } else {
            error = null;
        }
        sHandler.post(new Runnable() {
            @Override
            public void run() {
                if (error != null) {
                    mCallbacks.onVideoLoadFail(error);
                } else {
                    mReady = true;
                    mCallbacks.onLoadSuccess(mUnitId);
                    mCallbacks.onVideoLoadSuccess(mUnitId);
                }
            }
        });
    }

    protected void play() {
        final boolean skips = sViewerSkips;
        final String error = !mReady ? "no ad loaded"
                : mContext instanceof Activity && ((Activity) mContext).isFinishing() ? "activity is finishing" : null;
        mReady = false;
        sHandler.post(new Runnable() {
            @Override
            public void run() {
                if (error != null) {
                    mCallbacks.onShowFail(error);
                    return;
                }
                mCallbacks.onAdShow();
                if (!skips) {
                    mCallbacks.onVideoComplete(mUnitId);
                }
                close(!skips);
            }
        });
    }

    protected abstract void close(boolean completeView);
}
