/*
 * Connects the InMobi SDK to the Tapdaq adapter contract for banners, static interstitials, videos
 * and rewarded videos. initialise starts the SDK on the UI thread once an app key is configured.
 * Each interstitial load method builds an InMobiInterstitial from its placement id, keeps it in
 * one of three fields and starts loading it. The matching show method later displays that same
 * object after swapping in a fresh listener, so a load must come before a show. Two inner
 * listeners turn InMobi callbacks into TapdaqAdEventHandler events: one for banners, one for all
 * interstitial formats.
 */
package com.tapdaq.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;

import com.inmobi.ads.InMobiAdRequestStatus;
import com.inmobi.ads.InMobiBanner;
import com.inmobi.ads.InMobiInterstitial;
import com.inmobi.rendering.InMobiAdActivity;
import com.inmobi.sdk.InMobiSdk;
import com.tapdaq.sdk.adnetworks.TapdaqAd;
import com.tapdaq.sdk.common.TMAdError;
import com.tapdaq.sdk.common.TMAdapter;
import com.tapdaq.sdk.common.TMBannerAdSizes;
import com.tapdaq.sdk.helpers.TLog;
import com.tapdaq.sdk.listeners.TMAdListenerBase;
import com.tapdaq.sdk.listeners.TMRewardAdListenerBase;
import com.tapdaq.sdk.listeners.TapdaqAdEventHandler;
import com.tapdaq.sdk.model.TMAdSize;
import com.tapdaq.sdk.model.launch.TMReward;

import java.util.Map;

public class TMInMobiAdapter extends TMAdapter
{
    /**
     * Each of these three fields holds the interstitial most recently created by its load method,
     * and each new load replaces it. The matching isReady and show methods read only this object,
     * so they see nothing until a load has run.
     */
    private InMobiInterstitial mStaticInterstitial;
    private InMobiInterstitial mVideoInterstitial;
    private InMobiInterstitial mRewardedVideoInterstitial;

    /**
     * Maps the flag onto InMobi's global log level and returns this so calls can be chained;
     * initialise passes in TLog's debug setting.
     */
    public TMInMobiAdapter setDebuggingEnabled(boolean debugEnabled)
    {
        if (debugEnabled)
        {
            InMobiSdk.setLogLevel(InMobiSdk.LogLevel.DEBUG);
        } else
        {
            InMobiSdk.setLogLevel(InMobiSdk.LogLevel.NONE);
        }
        return this;
    }

    @Override
    public String getAdapterVersion() {
        return "5.9.0";
    }

    @Override
    public String getName()
    {
        return "InMobi";
    }

    @Override
    public int getID()
    {
        return 9;
    }

    /**
     * The superclass runs first. A null activity or a missing app key makes this return silently,
     * and no status is set.
     */
    @Override
    public void initialise(final Activity activity)
    {
        super.initialise(activity);

        if (activity != null)
        {
            final String appKey = getAppKey(activity);

            if (appKey == null) {
                return;
            }

            // runOnUiThread runs the block at once if the caller is already on the UI thread, and
            // otherwise later. In the later case this method returns before the SDK is initialised
            // and before the status becomes INITIATED.
            activity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    setDebuggingEnabled(TLog.isDebugEnabled());
                    InMobiSdk.init(activity, appKey);
                    setState(activity, ADAPTER_STATUS.INITIATED);
                }
            });
        }
    }

    /**
     * Does not look at the INITIATED status. It needs only a configured app key and a passing
     * isActivityAvailable check for InMobiAdActivity, so it can be true before initialise's
     * UI-thread block has run.
     */
    @Override
    public boolean isInitialised(Context context)
    {
        String accountId = getAppKey(context);

        return accountId != null && isActivityAvailable(context, InMobiAdActivity.class);
    }

    /**
     * Only the STANDARD and MEDIUM_RECT size names are accepted; any other name makes this false.
     */
    @Override
    public boolean isBannerAvailable(Context context, TMAdSize size)
    {
        return getBannerSize(size) != null;
    }

    @Override
    public boolean canDisplayInterstitial(Context context)
    {
        // These checks only require the placement id to be present. Whether it parses as a long is
        // first tested when the load method runs.
        return isInitialised(context) && getInterstitialId(context) != null;
    }

    @Override
    public boolean canDisplayVideo(Context context)
    {
        return isInitialised(context) && getVideoId(context) != null;
    }

    @Override
    public boolean canDisplayRewardedVideo(Context context)
    {
        return isInitialised(context) && getRewardedVideoId(context) != null;
    }

    @Override
    public boolean isStaticInterstitialReady(Activity activity)
    {
        // Readiness comes from the InMobi object; it is false before the first load of that
        // format.
        return mStaticInterstitial != null && mStaticInterstitial.isReady();
    }

    @Override
    public boolean isVideoInterstitialReady(Activity activity)
    {
        return mVideoInterstitial != null && mVideoInterstitial.isReady();
    }

    @Override
    public boolean isRewardInterstitialReady(Activity activity)
    {
        return mRewardedVideoInterstitial != null && mRewardedVideoInterstitial.isReady();
    }

    @Override
    public ViewGroup loadAd(final Activity activity, String shared_id, final TMAdSize size, final TMAdListenerBase adListener)
    {
        // The size is resolved first but used only after the banner view exists. A null result is
        // reported as a failure further down.
        TMAdSize bannerSize = getBannerSize(size);

        TapdaqAd advert = new TapdaqAd(shared_id,
                0,
                null,
                getName(),
                isPublisherKeys(),
                getVersionID(activity)).withTimeout(activity, adListener);

        // The banner id must parse as a decimal long. As for the other formats, a missing or
        // non-numeric id is reported as a load failure and no view is returned. The id is checked
        // before the size.
        final InMobiBanner view;
        try
        {
            view = new InMobiBanner(activity, Long.parseLong(getBannerId(activity)));
        } catch (Exception e)
        {
            TLog.error(e);
            TMAdError error = new TMAdError(0, e.getMessage());
            TapdaqAdEventHandler.OnDidFailToLoad(activity, advert, error, adListener);
            return null;
        }

        if (bannerSize != null) {
            if (bannerSize.height == 0 || bannerSize.width == 0)
            {
                view.setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));

            } else
            {
                view.setBannerSize(bannerSize.width, bannerSize.height);
            }
            // The listener is attached before load() so the load callbacks reach it. With
            // auto-refresh off, the banner changes only when loadAd is called again.
            view.setListener(new InMobiBannerListener(activity, advert, adListener));
            view.setAnimationType(InMobiBanner.AnimationType.ANIMATION_OFF);
            view.setEnableAutoRefresh(false);
            view.load();
            return view;
        }
        else
        {
            // An unknown size is reported as a load failure, and the InMobiBanner created above is
            // dropped without being loaded.
            TMAdError error = new TMAdError(0, "InMobi: Invalid Banner Size");
            TapdaqAdEventHandler.OnDidFailToLoad(activity, advert, error, adListener);
        }

        return null;
    }

    @Override
    public void loadInterstitial(Activity activity, String shared_id, String tag, TMAdListenerBase adListener)
    {
        // Type code 1 marks a static interstitial, matching the key showInterstitial builds with
        // getSharedKey(1, tag).
        final TapdaqAd advert = new TapdaqAd(shared_id,
                1,
                tag,
                getName(),
                isPublisherKeys(),
                getVersionID(activity)).withTimeout(activity, adListener);

        try
        {
            // A configured id of "12345" becomes 12345L. A null or non-numeric id makes
            // Long.parseLong throw, and the catch below reports it as a load failure. A new object
            // replaces any earlier one, even one that was ready.
            mStaticInterstitial = new InMobiInterstitial(activity, Long.parseLong(getInterstitialId(activity)), new InMobiListener(activity, advert, adListener));
            mStaticInterstitial.load();
        } catch (Exception e)
        {
            TLog.error(e);
            TMAdError error = new TMAdError(0, e.getMessage());
            TapdaqAdEventHandler.OnDidFailToLoad(activity, advert, error, adListener);
        }
    }

    @Override
    public void loadVideo(Activity activity, String shared_id, String placement_tag, TMAdListenerBase ad_listener)
    {
        // Type code 2 marks a video; otherwise the steps match loadInterstitial.
        final TapdaqAd advert = new TapdaqAd(shared_id,
                2,
                placement_tag,
                getName(),
                isPublisherKeys(),
                getVersionID(activity)).withTimeout(activity, ad_listener);

        try
        {
            mVideoInterstitial = new InMobiInterstitial(activity, Long.parseLong(getVideoId(activity)), new InMobiListener(activity, advert,  ad_listener));
            mVideoInterstitial.load();
        } catch (Exception e)
        {
            TLog.error(e);
            TMAdError error = new TMAdError(0, e.getMessage());
            TapdaqAdEventHandler.OnDidFailToLoad(activity, advert, error, ad_listener);
        }
    }

    @Override
    public void loadRewardedVideo(Activity activity, String shared_id, String placement_tag, TMAdListenerBase ad_listener)
    {
        // Type code 3 marks a rewarded video. InMobiListener tests for this code when the ad is
        // dismissed.
        final TapdaqAd advert = new TapdaqAd(shared_id,
                3,
                placement_tag,
                getName(),
                isPublisherKeys(),
                getVersionID(activity)).withTimeout(activity, ad_listener);

        try
        {
            mRewardedVideoInterstitial = new InMobiInterstitial(activity, Long.parseLong(getRewardedVideoId(activity)), new InMobiListener(activity, advert,  ad_listener));
            mRewardedVideoInterstitial.load();
        } catch (Exception e)
        {
            TMAdError error = new TMAdError(0, e.getMessage());
            TapdaqAdEventHandler.OnDidFailToLoad(activity, advert, error, ad_listener);
        }
    }

    @Override
    public void showInterstitial(Activity activity, String tag, TMAdListenerBase ad_listener)
    {
        // The TapdaqAd from load time is not kept, so it is rebuilt here from the shared id stored
        // under type 1 and this tag.
        TapdaqAd advert = new TapdaqAd(getSharedId(getSharedKey(1, tag)),
                1,
                tag,
                getName(),
                isPublisherKeys(),
                getVersionID(activity));

        // If no ready ad exists, nothing is shown and the listener gets no callback.
        if (mStaticInterstitial != null && mStaticInterstitial.isReady())
        {
            // Replacing the load-time listener sends display, click and close events to the caller
            // of show. The new listener also starts with no reward recorded.
            mStaticInterstitial.setInterstitialAdListener(new InMobiListener(activity, advert, ad_listener));
            mStaticInterstitial.show();
        }
    }

    @Override
    public void showVideo(Activity activity, String tag, TMAdListenerBase ad_listener)
    {
        TapdaqAd advert = new TapdaqAd(getSharedId(getSharedKey(2, tag)),
                2,
                tag,
                getName(),
                isPublisherKeys(),
                getVersionID(activity));

        if (mVideoInterstitial != null && mVideoInterstitial.isReady())
        {
            mVideoInterstitial.setInterstitialAdListener(new InMobiListener(activity, advert, ad_listener));
            mVideoInterstitial.show();
        }
    }

    @Override
    public void showRewardedVideo(Activity activity, String tag, TMRewardAdListenerBase ad_listener)
    {
        TapdaqAd advert = new TapdaqAd(getSharedId(getSharedKey(3, tag)),
                3,
                tag,
                getName(),
                isPublisherKeys(),
                getVersionID(activity));

        if (mRewardedVideoInterstitial != null && mRewardedVideoInterstitial.isReady())
        {
            // The reward listener is passed as the base type; InMobiListener checks for
            // TMRewardAdListenerBase before sending any reward event.
            mRewardedVideoInterstitial.setInterstitialAdListener(new InMobiListener(activity, advert, ad_listener));
            mRewardedVideoInterstitial.show();
        }
    }

    /**
     * The name is compared without regard to case: "standard" maps to 320x50 and keeps the
     * caller's name. Any other name gives null. Both size and its name must be non-null.
     */
    private TMAdSize getBannerSize(TMAdSize size)
    {
        if (size.name.equalsIgnoreCase(TMBannerAdSizes.STANDARD.name))
        {
            return new TMAdSize(320, 50, size.name);
        }
        else if(size.name.equalsIgnoreCase(TMBannerAdSizes.MEDIUM_RECT.name))
        {
            return new TMAdSize(300, 250, size.name);
        }

        return null;
    }

    /**
     * Forwards load, display, dismiss and click callbacks for one banner load. The
     * leave-application and reward callbacks are ignored.
     */
    private class InMobiBannerListener implements InMobiBanner.BannerAdListener {

        private TapdaqAd mAdvert;
        private TMAdListenerBase mAdListener;
        private Activity mActivity;

        InMobiBannerListener(Activity activity, TapdaqAd advert,TMAdListenerBase ad_listener)
        {
            mActivity = activity;
            mAdListener = ad_listener;
            mAdvert = advert;
        }
        @Override
        public void onAdLoadSucceeded(InMobiBanner inMobiBanner)
        {
            TapdaqAdEventHandler.OnDidLoad(mActivity, mAdvert, mAdListener);
        }

        @Override
        public void onAdLoadFailed(InMobiBanner inMobiBanner, InMobiAdRequestStatus inMobiAdRequestStatus)
        {
            TMAdError error = new TMAdError(0, inMobiAdRequestStatus.getMessage());
            TapdaqAdEventHandler.OnDidFailToLoad(mActivity, mAdvert, error, mAdListener);
            // After a failed load the activity reference is cleared, so any later event from this
            // listener passes a null activity.
            mActivity = null;
        }

        @Override
        public void onAdDisplayed(InMobiBanner inMobiBanner) {
            TapdaqAdEventHandler.OnDidDisplay(mActivity, mAdvert, mAdListener);
        }

        @Override
        public void onAdDismissed(InMobiBanner inMobiBanner) {
            TapdaqAdEventHandler.OnDidClose(mActivity, mAdvert, mAdListener);
        }

        @Override
        public void onAdInteraction(InMobiBanner inMobiBanner, Map<Object, Object> map) {
            TapdaqAdEventHandler.OnDidClick(mActivity, mAdvert, mAdListener);
        }

        @Override
        public void onUserLeftApplication(InMobiBanner inMobiBanner) {

        }

        @Override
        public void onAdRewardActionCompleted(InMobiBanner inMobiBanner, Map<Object, Object> map) {

        }
    }

    /**
     * One instance is created for each load and another for each show, so the reward flag applies
     * to a single display.
     */
    private class InMobiListener implements InMobiInterstitial.InterstitialAdListener2
    {
        private TMAdListenerBase mAdListener;
        private TapdaqAd mAdvert;
        private Activity mActivity;
        private boolean mHasRewardedUser = false;

        InMobiListener(Activity activity, TapdaqAd advert, TMAdListenerBase ad_listener)
        {
            mActivity = activity;
            mAdvert = advert;
            mAdListener = ad_listener;
        }

        @Override
        public void onAdLoadFailed(InMobiInterstitial inMobiInterstitial, InMobiAdRequestStatus inMobiAdRequestStatus)
        {
            // Logs the failure, then reports it to the listener.
            TLog.debug("onAdLoadFailed");
            TMAdError error = new TMAdError(0, inMobiAdRequestStatus.getMessage());
            TapdaqAdEventHandler.OnDidFailToLoad(mActivity, mAdvert, error, mAdListener);
            mActivity = null;
        }

        @Override
        public void onAdReceived(InMobiInterstitial inMobiInterstitial)
        {
            TLog.debug("onAdReceived");
        }

        @Override
        public void onAdLoadSucceeded(InMobiInterstitial inMobiInterstitial)
        {
           TLog.debug("onAdLoadSucceeded");
            TapdaqAdEventHandler.OnDidLoad(mActivity, mAdvert, mAdListener);
            // Clearing the activity is safe for the normal flow because show installs a new
            // listener that holds an activity before any display events arrive.
            mActivity = null;
        }

        @Override
        public void onAdRewardActionCompleted(InMobiInterstitial inMobiInterstitial, Map<Object, Object> map)
        {
            TLog.debug("onAdRewardActionCompleted");
            // The flag is set before the payload is parsed, so even a malformed payload counts as
            // rewarded and stops onAdDismissed from reporting an invalid reward.
            mHasRewardedUser = true;
            // Example: Reward "coins" and Value "10" give currency "coins" and amount 10. A Value
            // of "2.9" is cut to 2 by the int cast below. A missing Value makes parseDouble(null)
            // throw, which leaves -1 and keeps any currency already read.
            double amountDouble = -1;
            String currency = null;

            try {
                currency = (String)map.get("Reward");
                String amount = (String)map.get("Value");
                amountDouble = Double.parseDouble(amount);
            } catch (Exception e){
                TLog.error(e);
            }

            TMReward reward = getReward(mAdvert.getPlacementTag(), currency, (int)amountDouble);

            // Only a reward listener is told, and the reward is marked valid.
            if (mAdListener instanceof TMRewardAdListenerBase)
            {
                TapdaqAdEventHandler.OnRewardVerified(mActivity, mAdvert, reward, true, (TMRewardAdListenerBase)mAdListener);
            }
        }

        @Override
        public void onAdDisplayFailed(InMobiInterstitial inMobiInterstitial)
        {
            // A display failure is only logged; no event reaches the listener.
            TLog.debug("onAdDisplayFailed");
        }

        @Override
        public void onAdWillDisplay(InMobiInterstitial inMobiInterstitial)
        {
            TLog.debug("onAdWillDisplay");
        }

        @Override
        public void onAdDisplayed(InMobiInterstitial inMobiInterstitial)
        {
            TLog.debug("onAdDisplayed");
            TapdaqAdEventHandler.OnDidDisplay(mActivity, mAdvert, mAdListener);
        }

        @Override
        public void onAdInteraction(InMobiInterstitial inMobiInterstitial, Map<Object, Object> map)
        {
            TLog.debug("onAdInteraction");
            TapdaqAdEventHandler.OnDidClick(mActivity, mAdvert, mAdListener);
        }

        @Override
        public void onAdDismissed(InMobiInterstitial inMobiInterstitial)
        {
            TLog.debug("onAdDismissed");
            // A rewarded video closed without a reward callback is reported as an invalid reward
            if (!mHasRewardedUser
                    && mAdvert.getType() == 3
                    && mAdListener instanceof TMRewardAdListenerBase)
            {
                TMReward reward = getReward(mAdvert.getPlacementTag());
                TapdaqAdEventHandler.OnRewardVerified(mActivity, mAdvert, reward, false, (TMRewardAdListenerBase)mAdListener);
            }
            // Close is reported after any invalid-reward event. The activity is then cleared, so
            // later events on this listener carry null.
            TapdaqAdEventHandler.OnDidClose(mActivity, mAdvert, mAdListener);
            mActivity = null;
        }

        @Override
        public void onUserLeftApplication(InMobiInterstitial inMobiInterstitial)
        {
            // Leaving the application is only logged.
            TLog.debug("onUserLeftApplication");
        }
    }
}
