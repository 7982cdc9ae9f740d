// Stand-in for the maio SDK: only the members the adapters call; no ads are fetched.
package jp.maio.sdk.android;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * Once started with a media id, every non-empty zone can show an ad. A show plays the ad through on
 * the main thread: open, start, a click if the viewer clicks, finish (skipped or not), close.
 */
public class MaioAds {

    private static final int DURATION = 30;
    private static final Handler sHandler = new Handler(Looper.getMainLooper());

    private static MaioAdsListenerInterface sListener;
    private static boolean sInitialised;
    private static boolean sTestMode;
    private static boolean sViewerClicks;
    private static boolean sViewerSkips;

    public static String getSdkVersion() {
        return "1.0-stand-in";
    }

    public static void setAdTestMode(boolean testMode) {
        sTestMode = testMode;
    }

    public static boolean isAdTestMode() {
        return sTestMode;
    }

    public static void init(Activity activity, final String mediaId, MaioAdsListenerInterface listener) {
        sListener = listener;
        sInitialised = false;
        sHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mediaId == null || mediaId.isEmpty()) {
                    sListener.onFailed(FailNotificationReason.NO_MEDIA_ID, null);
                } else {
                    sInitialised = true;
                    sListener.onInitialized();
                }
            }
        });
    }

    /**
     * True for any non-empty zone once started in this stub. maio returns true only once an ad for
     * the zone is ready.
     */
    public static boolean canShow(String zoneId) {
        return sInitialised && zoneId != null && !zoneId.isEmpty();
    }

    public static void show(final String zoneId) {
        final boolean available = canShow(zoneId);
        final boolean clicks = sViewerClicks;
        final boolean skips = sViewerSkips;
        sHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!available) {
                    sListener.onFailed(FailNotificationReason.NOT_AVAILABLE, zoneId);
                    return;
                }
                sListener.onOpenAd(zoneId);
                sListener.onStartedAd(zoneId);
                if (clicks) {
                    sListener.onClickedAd(zoneId);
                }
                sListener.onFinishedAd(skips ? DURATION / 3 : DURATION, skips, DURATION, zoneId);
                sListener.onClosedAd(zoneId);
            }
        });
    }

    /**
     * What the viewer of the next shows does (set by tests and examples).
     */
    public static void setViewer(boolean clicks, boolean skips) {
        sViewerClicks = clicks;
        sViewerSkips = skips;
    }
}
