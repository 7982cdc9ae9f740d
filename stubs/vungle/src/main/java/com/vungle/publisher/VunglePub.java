// Stand-in for the Vungle SDK: only the members the adapters call; no ads are fetched.
package com.vungle.publisher;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The SDK singleton. Init with an app id and at least one placement succeeds; a load of one of
 * those placements after init makes it playable and reports availability true, any other load
 * reports false. A play of a playable placement reports start, then (once the start has been
 * handled) availability false, as the play used the ad up, and the end. Every callback is posted on
 * the main looper to the listeners set at that time.
 */
public class VunglePub {

    public static final String VERSION = "6.3.3";

    private static final VunglePub INSTANCE = new VunglePub();

    private static boolean sNextViewSuccessful = true;
    private static boolean sNextCallToActionClicked;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<VungleAdEventListener> mListeners = new ArrayList<>();
    private final Set<String> mPlacements = new HashSet<>();
    private final Set<String> mPlayable = new HashSet<>();
    private boolean mInitialized;

    public static VunglePub getInstance() {
        return INSTANCE;
    }

    /**
     * For tests and examples: how the next play ends (the viewer watched it through, clicked the
     * call to action). Reset to a watched, unclicked view after each play.
     */
    public static void setNextPlay(boolean successfulView, boolean callToActionClicked) {
        sNextViewSuccessful = successfulView;
        sNextCallToActionClicked = callToActionClicked;
    }

    public void init(Activity activity, final String appId, final String[] placementIds, final VungleInitListener listener) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mPlacements.clear();
                mPlayable.clear();
                mInitialized = appId != null && !appId.isEmpty() && placementIds != null && placementIds.length > 0;
                if (mInitialized) {
                    mPlacements.addAll(Arrays.asList(placementIds));
                    listener.onSuccess();
                } else {
                    listener.onFailure(new IllegalArgumentException("App id and placements are required"));
                }
            }
        });
    }

    public boolean isInitialized() {
        return mInitialized;
    }

    public boolean isAdPlayable(String placementId) {
        return mPlayable.contains(placementId);
    }

    public void clearAndSetEventListeners(VungleAdEventListener... listeners) {
        mListeners.clear();
        mListeners.addAll(Arrays.asList(listeners));
    }

    public void removeEventListeners(VungleAdEventListener... listeners) {
        mListeners.removeAll(Arrays.asList(listeners));
    }

    public void loadAd(final String placementId) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                boolean available = mInitialized && mPlacements.contains(placementId);
                if (available) {
                    mPlayable.add(placementId);
                }
                for (VungleAdEventListener listener : listeners()) {
                    listener.onAdAvailabilityUpdate(placementId, available);
                }
            }
        });
    }

    /**
     * The stub ignores config, while the Vungle SDK applies its options to the play.
     */
    public void playAd(final String placementId, AdConfig config) {
        final boolean successfulView = sNextViewSuccessful;
        final boolean clicked = sNextCallToActionClicked;
        setNextPlay(true, false);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!mPlayable.remove(placementId)) {
                    for (VungleAdEventListener listener : listeners()) {
                        listener.onUnableToPlayAd(placementId, "No ad is playable for " + placementId);
                    }
                    return;
                }
                for (VungleAdEventListener listener : listeners()) {
                    listener.onAdStart(placementId);
                }
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        for (VungleAdEventListener listener : listeners()) {
                            listener.onAdAvailabilityUpdate(placementId, false);
                        }
                        for (VungleAdEventListener listener : listeners()) {
                            listener.onAdEnd(placementId, successfulView, clicked);
                        }
                    }
                });
            }
        });
    }

    private List<VungleAdEventListener> listeners() {
        return new ArrayList<>(mListeners);
    }
}
