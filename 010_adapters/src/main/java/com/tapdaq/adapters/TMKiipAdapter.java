/*
 * Bridges the Kiip rewards SDK into the ad mediation base class so that Kiip moments can serve
 * interstitial and rewarded placements. initialise sets up the SDK on the UI thread and registers
 * one shared RewardListener. Each load calls saveMoment with the placement's id and stores the
 * returned Poptart under its request. Each show fetches that Poptart and attaches a KiipListener
 * that reports display and close. The RewardListener is state shared across calls:
 * showRewardedVideo arms it, and content delivery or dismissal clears it, so a later rewarded show
 * overwrites an earlier one's data.
 */
package com.tapdaq.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;

import com.tapdaq.sdk.adnetworks.TDAdRequest;
import com.tapdaq.sdk.adnetworks.TapdaqAd;
import com.tapdaq.sdk.common.TMAdError;
import com.tapdaq.sdk.common.TMAdapter;
import com.tapdaq.sdk.helpers.TLog;
import com.tapdaq.sdk.model.launch.TMReward;

import java.lang.reflect.Field;

import me.kiip.sdk.Kiip;
import me.kiip.sdk.Poptart;

public class TMKiipAdapter extends TMAdapter {

    private RewardListener mRewardListener;

    public String getAdapterVersion() {
        return "6.4.0";
    }

    @Override
    public String getSdkVersion() {
        try {
            // The Kiip SDK version is read reflectively from its static VERSION field
            Field version = Kiip.class.getDeclaredField("VERSION");
            // The field is static, so reflection ignores the object argument; String.class is
            // passed only to fill that parameter.
            return (String) version.get(String.class);
        } catch (Exception ex) {
            TLog.error(ex);
        }
        // Any failure, such as a missing field or a non-String value, falls back to the base class
        // version instead of throwing.
        return super.getSdkVersion();
    }

    @Override
    public int getID() {
        return 13;
    }

    @Override
    public void initialise(final Activity activity) {
        super.initialise(activity);
        // With a null activity nothing is set up and the state is not changed, so the adapter
        // stays uninitialised.
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Kiip.init(activity.getApplication(),
                            getAppKey(activity),
                            getCredentialsString("app_secret"));

                    Kiip.getInstance().setTestMode(TLog.isDebugEnabled());

                    // The listener is created and registered before the state change, so it exists
                    // by the time the adapter reports itself initialised.
                    mRewardListener = new RewardListener();
                    Kiip.getInstance().setOnContentListener(mRewardListener);

                    // The state is set inside the runnable, which runs later on the UI thread, so
                    // it is marked INITIATED only after Kiip.init has actually run.
                    setState(activity, ADAPTER_STATUS.INITIATED);
                }
            });
        }
    }

    @Override
    public boolean hasCredentials(Context ctx) {
        // Both the app key and the app secret must be present; either one missing means no
        // credentials.
        return (getAppKey(ctx) != null) &&
                (getCredentialsString("app_secret") != null);
    }

    @Override
    public boolean canDisplayInterstitial(Context ctx) {
        return (isInitialised(ctx)) &&
                (getInterstitialId(ctx) != null);
    }

    @Override
    public boolean canDisplayRewardedVideo(Context ctx) {
        return (isInitialised(ctx)) &&
                (getRewardedVideoId(ctx) != null);
    }

    @Override
    public void loadInterstitial(final Activity activity,
                                 final TDAdRequest adRequest) {

        final TapdaqAd advert = new TapdaqAd(getStatsManager(),
                                             adRequest,
                                             getName(),
                                             getTimeout(adRequest.getType()),
                                             isPublisherKeys(),
                                             getVersionID(activity))
                .withTimeout(activity, adRequest);

        // The Kiip moment is requested with the interstitial placement id, and the load result is
        // reported only from this callback.
        Kiip.getInstance().saveMoment(getInterstitialId(activity), new Kiip.Callback() {
            @Override
            public void onFailed(Kiip kiip, Exception exception) {
                // Every SDK exception is reported with the same generic error code, whatever its
                // cause.
                getAdEventHandler().OnDidFailToLoad(activity,
                                                             advert,
                                                             adRequest,
                                                             new TMAdError(1000, "Failed to load ad"));
            }

            @Override
            public void onFinished(Kiip kiip, Poptart poptart) {
                // A moment can finish with no Poptart; that case counts as a load failure with its
                // own code, not a success.
                if (poptart != null) {
                    // The Poptart is stored under this request so that showInterstitial can find
                    // it again with the same request.
                    storeAd(poptart, adRequest);
                    getAdEventHandler().OnDidLoad(advert);
                } else {
                    getAdEventHandler().OnDidFailToLoad(activity,
                                                                 advert,
                                                                 adRequest,
                                                                 new TMAdError(23000, "Successful moment but no reward to give."));
                }
            }
        });
    }

    @Override
    public void loadRewardedVideo(final Activity activity,
                                  final TDAdRequest adRequest) {
        final TapdaqAd advert = new TapdaqAd(getStatsManager(),
                                             adRequest,
                                             getName(),
                                             getTimeout(adRequest.getType()),
                                             isPublisherKeys(),
                                             getVersionID(activity))
                .withTimeout(activity, adRequest);

        // Same flow as loadInterstitial, except that the moment is keyed by the rewarded video
        // placement id.
        Kiip.getInstance().saveMoment(getRewardedVideoId(activity), new Kiip.Callback() {
            @Override
            public void onFailed(Kiip kiip, Exception exception) {
                getAdEventHandler().OnDidFailToLoad(activity,
                                                             advert,
                                                             adRequest,
                                                             new TMAdError(1000, "Failed to load ad"));
            }

            @Override
            public void onFinished(Kiip kiip, Poptart poptart) {
                if (poptart != null) {
                    storeAd(poptart, adRequest);
                    getAdEventHandler().OnDidLoad(advert);
                } else {
                    getAdEventHandler().OnDidFailToLoad(activity,
                                                                 advert,
                                                                 adRequest,
                                                                 new TMAdError(23000, "Successful moment but no reward to give."));
                }
            }
        });
    }

    @Override
    public void showInterstitial(final Activity activity,
                                 final TDAdRequest adRequest) {
        // This advert has no timeout attached; it only carries display, close and reward events.
        final TapdaqAd advert = new TapdaqAd(getStatsManager(),
                                             adRequest,
                                             getName(),
                                             getTimeout(adRequest.getType()),
                                             isPublisherKeys(),
                                             getVersionID(activity));
        Poptart ad = getAd(Poptart.class, adRequest);
        // If nothing is stored for the request, because it was never loaded or was already removed
        // on dismiss, the call returns without showing anything.
        if (ad != null) {
            // One listener object handles both the show and the dismiss events of this dialog.
            KiipListener kiipListener = new KiipListener(activity, advert);
            ad.setOnShowListener(kiipListener);
            ad.setOnDismissListener(kiipListener);
            ad.show(activity);
        }
    }

    @Override
    public void showRewardedVideo(final Activity activity,
                                  final TDAdRequest adRequest,
                                  final String hashed_user_id) {
        super.showRewardedVideo(activity, adRequest, hashed_user_id);
        final TapdaqAd advert = new TapdaqAd(getStatsManager(),
                adRequest,
                getName(),
                getTimeout(adRequest.getType()),
                isPublisherKeys(),
                getVersionID(activity));
        Poptart ad = getAd(Poptart.class, adRequest);
        if (ad != null) {
            KiipListener kiipListener = new KiipListener(activity, advert);
            ad.setOnShowListener(kiipListener);
            ad.setOnDismissListener(kiipListener);
            // The reward listener is armed before show, so that content arriving through the
            // SDK-wide listener is credited to this activity and advert.
            mRewardListener.setData(activity, advert);
            ad.show(activity);
        }
    }

    /**
     * Forwards the Poptart dialog's show and dismiss events to the ad event handler for one
     * advert.
     */
    private class KiipListener implements DialogInterface.OnDismissListener, DialogInterface.OnShowListener {

        private TapdaqAd mAdvert;
        private Activity mActivity;

        KiipListener(Activity activity, TapdaqAd advert) {
            mActivity = activity;
            mAdvert = advert;
        }

        @Override
        public void onShow(DialogInterface dialog) {
            getAdEventHandler().OnDidDisplay(mAdvert);
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            // Removing the stored Poptart stops a second show of the same request from reusing it.
            removeAd(mAdvert.getAdRequest());
            getAdEventHandler().OnDidClose(mActivity, mAdvert);

            mActivity = null;
            mAdvert = null;

            // Clearing the reward data on dismiss means content that arrives after the dialog
            // closes earns no reward.
            if (mRewardListener != null) {
                mRewardListener.clearData();
            }
        }
    }

    /**
     * Holds the context and advert of the rewarded show currently on screen and turns Kiip content
     * callbacks into verified rewards.
     */
    private class RewardListener implements Kiip.OnContentListener {

        private Context mContext;
        private TapdaqAd mAdvert;

        void setData(Context ctx, TapdaqAd advert) {
            mContext = ctx;
            mAdvert = advert;
        }

        void clearData() {
            mContext = null;
            mAdvert = null;
        }

        @Override
        public void onContent(String moment_id, int quantity, String transaction_id, String signature) {
            // Content that arrives while nothing is armed, for example during an interstitial or
            // after a dismiss, produces no reward event.
            if (mContext != null && mAdvert != null) {
                // The reward is built from the placement tag, the moment id and the quantity; for
                // example, moment "m" with quantity 5 passes 5 unchanged.
                TMReward reward = getReward(
                        mAdvert.getPlacementTag(),
                    moment_id,
                    quantity);
                getAdEventHandler().OnRewardVerified(mContext,
                                                              mAdvert,
                                                              reward,
                                                              true);
            }

            // Clearing after every callback means one armed show yields at most one reward, even
            // if content arrives twice.
            clearData();
        }
    }
}
