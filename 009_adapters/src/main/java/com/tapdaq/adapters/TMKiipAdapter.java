/*
 * Connects the Kiip rewards SDK to the ad mediation layer through TMAdapter. Initialisation sets
 * up Kiip with the network's key and secret on the UI thread and registers a RewardListener.
 * Loading saves a Kiip moment for the ad unit and stores the resulting Poptart under the request.
 * Showing fetches that Poptart, attaches a KiipListener and displays it. For rewarded shows the
 * RewardListener is given the activity and advert before display, and KiipListener's dismiss reads
 * its reward flag and then clears it, so initialise must precede load and load must precede show.
 */
package com.tapdaq.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;

import com.tapdaq.sdk.Tapdaq;
import com.tapdaq.sdk.adnetworks.TDAdRequest;
import com.tapdaq.sdk.adnetworks.TapdaqAd;
import com.tapdaq.sdk.common.TDAdapterStatus;
import com.tapdaq.sdk.common.TMAdError;
import com.tapdaq.sdk.common.TMAdapter;
import com.tapdaq.sdk.helpers.TLog;
import com.tapdaq.sdk.model.config.TDNetwork;

import java.lang.reflect.Field;

import me.kiip.sdk.Kiip;
import me.kiip.sdk.Poptart;

@SuppressWarnings("unused")
public class TMKiipAdapter extends TMAdapter {

    /**
     * Assigned on the UI thread during initialise. showRewardedVideo primes it before each
     * rewarded show, and KiipListener reads and clears it on dismiss.
     */
    private RewardListener mRewardListener;

    @Override
    public String getAdapterVersion() {
        return "7.2.0";
    }

    @Override
    public String getSdkVersion() {
        try {
            // The Kiip SDK version is read reflectively from its VERSION field
            Field version = Kiip.class.getDeclaredField("VERSION");
            // Field.get ignores its argument for a static field. A missing field or a non-String
            // value throws, and the catch falls back to the parent's version.
            return (String)version.get(String.class);
        }
        catch(Exception e) {
            TLog.error(e);
            return super.getSdkVersion();
        }
    }

    @Override
    public int getID() {
        return 8;
    }

    @Override
    public void initialise(final Activity activity, TDNetwork network) {
        super.initialise(activity, network);

        // Kiip setup runs only when isWaitingState reports true.
        if (isWaitingState()) {
            // READY is set only at the end of this task, after Kiip is initialised, test mode set
            // and the content listener registered.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Kiip.init(activity.getApplication(), getAppKey(), getAppSecret());
                    Kiip.getInstance().setTestMode(TLog.isDebugEnabled());

                    mRewardListener = new RewardListener();
                    Kiip.getInstance().setOnContentListener(mRewardListener);

                    // The user id goes to Kiip only when the config enables forwarding.
                    if (Tapdaq.getInstance().config().shouldForwardUserId()) Kiip.getInstance().setUserId(Tapdaq.getInstance().config().getUserId());

                    setState(activity, TDAdapterStatus.READY);
                }
            });
        }
    }

    /**
     * Returns null if the network, its credentials or the app_secret entry is missing.
     * hasCredentials needs both this and the app key to be non-null.
     */
    private String getAppSecret() {
        if (getNetwork() != null && getNetwork().getCredentials() != null &&
                getNetwork().getCredentials().getCredentialsString("app_secret") != null) {
            return getNetwork().getCredentials().getCredentialsString("app_secret");
        }
        return null;
    }

    @Override
    public boolean hasCredentials(Context context) {
        return (null != getAppKey() && null != getAppSecret());
    }

    @Override
    public boolean canDisplayInterstitial(Context context) {
        return isInitialised(context);
    }

    @Override
    public boolean canDisplayRewardedVideo(Context context) {
        return isInitialised(context);
    }

    @Override
    public void loadInterstitial(final Activity activity, final TDAdRequest adRequest) {
        // This advert carries withTimeout for the load. The show methods build a fresh TapdaqAd
        // without it.
        final TapdaqAd advert = new TapdaqAd(getStatsManager(), adRequest, getName()).withTimeout(activity, adRequest);

        // The ad unit id is used as the Kiip moment id. A finished moment with a null Poptart has
        // nothing to show and is reported as 23000. Any failure is reported as 1000, and the
        // exception is dropped.
        Kiip.getInstance().saveMoment(adRequest.getAdUnitId(), new Kiip.Callback() {
            @Override
            public void onFinished(Kiip kiip, Poptart poptart) {
                if (poptart != null) {
                    // Stored under this request so the show methods can fetch it with getAd.
                    storeAd(poptart, adRequest);
                    getAdEventHandler().OnDidLoad(advert);
                }
                else {
                    getAdEventHandler().OnDidFailToLoad(activity,
                            advert,
                            adRequest,
                            new TMAdError(23000, "Successful moment but no reward to give."));
                }
            }

            @Override
            public void onFailed(Kiip kiip, Exception e) {
                getAdEventHandler().OnDidFailToLoad(activity,
                        advert,
                        adRequest,
                        new TMAdError(1000, "Failed to load ad"));
            }
        });
    }

    @Override
    public void loadRewardedVideo(final Activity activity, final TDAdRequest adRequest) {
        // Same load path as interstitials; the rewarded case differs only at show time.
        final TapdaqAd advert = new TapdaqAd(getStatsManager(), adRequest, getName()).withTimeout(activity, adRequest);

        Kiip.getInstance().saveMoment(adRequest.getAdUnitId(), new Kiip.Callback() {
            @Override
            public void onFinished(Kiip kiip, Poptart poptart) {
                if (poptart != null) {
                    storeAd(poptart, adRequest);
                    getAdEventHandler().OnDidLoad(advert);
                }
                else {
                    getAdEventHandler().OnDidFailToLoad(activity,
                            advert,
                            adRequest,
                            new TMAdError(23000, "Successful moment but no reward to give."));
                }
            }

            @Override
            public void onFailed(Kiip kiip, Exception e) {
                getAdEventHandler().OnDidFailToLoad(activity,
                                                    advert,
                                                    adRequest,
                                                    new TMAdError(1000, "Failed to load ad"));
            }
        });
    }

    @Override
    public void showInterstitial(final Activity activity, TDAdRequest adRequest) {
        final TapdaqAd advert = new TapdaqAd(getStatsManager(), adRequest, getName());

        // A null result means nothing was stored for this request, either because it never loaded
        // or because a dismiss already removed it, and it is reported as 1020.
        Poptart ad = getAd(Poptart.class, adRequest);
        if (ad != null) {
            // One listener serves both show and dismiss, so both events are reported against the
            // same advert.
            KiipListener kiipListener = new KiipListener(activity, advert);
            ad.setOnShowListener(kiipListener);
            ad.setOnDismissListener(kiipListener);
            ad.show(activity);
        }
        else {
            getAdEventHandler().OnDidFailToDisplay(advert, new TMAdError(1020, "No Ad loaded"));
        }
    }

    @Override
    public void showRewardedVideo(final Activity activity, TDAdRequest adRequest) {
        super.showRewardedVideo(activity, adRequest);
        final TapdaqAd advert = new TapdaqAd(getStatsManager(), adRequest, getName());

        Poptart ad = getAd(Poptart.class, adRequest);
        if (ad != null) {
            KiipListener kiipListener = new KiipListener(activity, advert);
            ad.setOnShowListener(kiipListener);
            ad.setOnDismissListener(kiipListener);

            // Priming before show resets the reward flag to false, so a reward from an earlier
            // show cannot count for this one.
            mRewardListener.setData(activity, advert);
            ad.show(activity);
        }
        else {
            getAdEventHandler().OnDidFailToDisplay(advert, new TMAdError(1020, "No Ad loaded"));
        }
    }

    private class KiipListener implements DialogInterface.OnDismissListener, DialogInterface.OnShowListener {

        private Activity mActivity;
        private TapdaqAd mAdvert;

        KiipListener(Activity activity, TapdaqAd advert) {
            mActivity = activity;
            mAdvert = advert;
        }

        @Override
        public void onShow(DialogInterface dialogInterface) {
            getAdEventHandler().OnDidDisplay(mActivity, mAdvert);
        }

        @Override
        public void onDismiss(DialogInterface dialogInterface) {
            // Removing the Poptart means this request must be loaded again before it can be shown.
            removeAd(mAdvert.getAdRequest());
            Activity activity = mActivity;

            // Type 3 is a rewarded ad; report a failed reward if the user got none
            if (mAdvert.getType() == 3 && mRewardListener != null && !mRewardListener.hasRewardedUser()) {
                getAdEventHandler().OnRewardVerified(activity, mAdvert, false);
            }

            // Close is reported after any failed-reward event. The fields are nulled afterwards so
            // the listener holds no activity once the dialog is gone.
            getAdEventHandler().OnDidClose(activity, mAdvert);
            mActivity = null;
            mAdvert = null;

            // Clearing means a late onContent after dismiss reports nothing. The reward flag keeps
            // its value until the next setData.
            if (mRewardListener != null) {
                mRewardListener.clearData();
            }
        }
    }

    /**
     * Receives Kiip content callbacks and reports a verified reward only while setData has primed
     * it for a rewarded show.
     */
    private class RewardListener implements Kiip.OnContentListener {

        private Context mContext;
        private TapdaqAd mAdvert;
        private boolean mHasRewardedUser = false;

        void setData(Context context, TapdaqAd advert) {
            mContext = context;
            mAdvert = advert;
            mHasRewardedUser = false;
        }

        void clearData() {
            mContext = null;
            mAdvert = null;
        }

        boolean hasRewardedUser() {
            return mHasRewardedUser;
        }

        @Override
        public void onContent(String moment_id, int quantity, String transaction_id, String signature) {
            // Example: a rewarded show calls setData, then onContent reports OnRewardVerified
            // true, sets the flag and clears the data. A second onContent finds null fields and
            // reports nothing, and the later dismiss sees the flag true, so no false reward is
            // sent.
            if (mContext != null && mAdvert != null) {
                getAdEventHandler().OnRewardVerified(mContext, mAdvert, true);
                mHasRewardedUser = true;
            }
            clearData();
        }
    }
}
