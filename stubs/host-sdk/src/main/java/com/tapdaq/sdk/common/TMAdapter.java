// Replacement for the host mediation SDK, which is not in this repository.
package com.tapdaq.sdk.common;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.tapdaq.sdk.STATUS;
import com.tapdaq.sdk.Tapdaq;
import com.tapdaq.sdk.adnetworks.TDAdRequest;
import com.tapdaq.sdk.adnetworks.TDMediationService;
import com.tapdaq.sdk.adnetworks.TDMediationServiceProvider;
import com.tapdaq.sdk.adnetworks.TapdaqAd;
import com.tapdaq.sdk.helpers.TDActivityUtil;
import com.tapdaq.sdk.helpers.TLog;
import com.tapdaq.sdk.listeners.TMAdListenerBase;
import com.tapdaq.sdk.listeners.TMRewardAdListenerBase;
import com.tapdaq.sdk.listeners.TapdaqAdEventHandler;
import com.tapdaq.sdk.model.TMAdSize;
import com.tapdaq.sdk.model.config.TDNetwork;
import com.tapdaq.sdk.model.launch.TMReward;
import com.tapdaq.sdk.model.waterfall.TDBidToken;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base of every network adapter. It keeps the adapter's state, the network configuration the host
 * gave it (credentials and placement ids), the ads it loaded (one per request id) and the event
 * handler through which it reports. Load and show methods here only log: the adapters do the work
 * and report the events.
 */
public abstract class TMAdapter {

    /**
     * Generation A/B names of the states: INITIATED is READY.
     */
    public static class ADAPTER_STATUS {
        public static final TDAdapterStatus INITIATED = TDAdapterStatus.READY;
        public static final TDAdapterStatus FAILED = TDAdapterStatus.FAILED;
        public static final TDAdapterStatus TIMEOUT = TDAdapterStatus.TIMEOUT;
    }

    protected Map<String, Object> mAds = new HashMap<>();
    protected Map<String, Object> mKeys = new HashMap<>();

    private TDNetwork mNetwork;
    private TDAdapterStatus mStatus = TDAdapterStatus.WAITING;
    private final TapdaqAdEventHandler mAdEventHandler = new TapdaqAdEventHandler();

    public abstract int getID();

    public abstract String getAdapterVersion();

    public abstract boolean canDisplayRewardedVideo(Context context);

    public String getSdkVersion() {
        return "unknown";
    }

    /**
     * The network's name: the class name without "TM" and "Adapter".
     */
    public String getName() {
        return getClass().getSimpleName().replaceFirst("^TM", "").replaceFirst("Adapter$", "");
    }

    public TMAdapter setDebuggingEnabled(boolean enabled) {
        return this;
    }

    // State

    /**
     * Gives the adapter the network configuration it reads its credentials from.
     */
    public void setNetwork(TDNetwork network) {
        mNetwork = network;
        mKeys = network == null ? new HashMap<String, Object>() : network.getCredentials();
    }

    public TDNetwork getNetwork() {
        return mNetwork;
    }

    public void initialise(Activity activity) {
        TLog.debug(getName() + " initialise");
    }

    public void initialise(Activity activity, TDNetwork network) {
        setNetwork(network);
        initialise(activity);
    }

    public boolean isInitialised(Context context) {
        return mStatus == TDAdapterStatus.READY;
    }

    public boolean isWaitingState() {
        return mStatus == TDAdapterStatus.WAITING;
    }

    public TDAdapterStatus getStatus() {
        return mStatus;
    }

    public void setState(Context context, TDAdapterStatus status) {
        TLog.debug(getName() + " " + status);
        mStatus = status;
    }

    // Credentials and ids; a missing key reads null

    public String getCredentialsString(String key) {
        Object value = mKeys.get(key);
        return value == null ? null : value.toString();
    }

    public String getAppKey() {
        return getCredentialsString("app_key");
    }

    public String getAppKey(Context context) {
        return getAppKey();
    }

    protected String getAppId() {
        return getCredentialsString("app_id");
    }

    public String getAppId(Context context) {
        return getAppId();
    }

    public String getBaseUrl(Context context) {
        return getCredentialsString("base_url");
    }

    public String getBannerId(Context context) {
        return getCredentialsString("banner_id");
    }

    protected String getInterstitialId(Context context) {
        return getCredentialsString("interstitial_id");
    }

    protected String getVideoId(Context context) {
        return getCredentialsString("video_id");
    }

    protected String getRewardedVideoId(Context context) {
        return getCredentialsString("rewarded_video_id");
    }

    public String getOfferwallId(Context context) {
        return getCredentialsString("offerwall_id");
    }

    public String getVersionID(Context context) {
        return getCredentialsString("version_id");
    }

    public boolean isPublisherKeys() {
        return mNetwork != null;
    }

    public boolean hasCredentials(Context context) {
        return !mKeys.isEmpty();
    }

    public boolean hasRequiredActivities(Context context) {
        return true;
    }

    public boolean isActivityAvailable(Context context, Class<?> activity) {
        return TDActivityUtil.IsActivityAvailable(context, activity);
    }

    public boolean IsActivityAvailable(Context context, Class<?> activity) {
        return TDActivityUtil.IsActivityAvailable(context, activity);
    }

    // Ads, one per request id

    public void storeAd(Object ad, TDAdRequest request) {
        mAds.put(request.getWaterfallId(), ad);
    }

    /**
     * The ad stored for the request, or null when there is none or it is not of the given type.
     */
    public <T> T getAd(Class<T> type, TDAdRequest request) {
        Object ad = mAds.get(request.getWaterfallId());
        return type.isInstance(ad) ? type.cast(ad) : null;
    }

    public void removeAd(TDAdRequest request) {
        mAds.remove(request.getWaterfallId());
    }

    public String getSharedKey(int adType, String placementTag) {
        return TDMediationService.sharedKey(getName(), adType, placementTag);
    }

    public String getSharedId(String sharedKey) {
        return TDMediationServiceProvider.getMediationService().getSharedId(sharedKey);
    }

    public void setSharedId(String sharedKey, String sharedId) {
        TDMediationServiceProvider.getMediationService().setSharedId(sharedKey, sharedId);
    }

    // Readiness and capabilities

    public boolean isAdReady(Activity activity, TDAdRequest request) {
        return mAds.containsKey(request.getWaterfallId());
    }

    public boolean isBannerAvailable(Context context, TMAdSize size) {
        return false;
    }

    public boolean canDisplayInterstitial(Context context) {
        return false;
    }

    public boolean canDisplayVideo(Context context) {
        return false;
    }

    public boolean canDisplayOfferwall(Context context) {
        return false;
    }

    public boolean isStaticInterstitialReady(Activity activity) {
        return false;
    }

    public boolean isVideoInterstitialReady(Activity activity) {
        return false;
    }

    public boolean isRewardInterstitialReady(Activity activity) {
        return false;
    }

    // Load and show: generation A

    public ViewGroup loadAd(Activity activity, String sharedId, TMAdSize size, TMAdListenerBase listener) {
        return loadAd(activity, sharedId, size, null, listener);
    }

    public ViewGroup loadAd(Activity activity, String sharedId, TMAdSize size, String placementTag, TMAdListenerBase listener) {
        TLog.debug(getName() + " loadAd " + sharedId);
        return null;
    }

    public void loadInterstitial(Activity activity, String sharedId, String placementTag, TMAdListenerBase listener) {
        TLog.debug(getName() + " loadInterstitial " + sharedId);
    }

    public void loadVideo(Activity activity, String sharedId, String placementTag, TMAdListenerBase listener) {
        TLog.debug(getName() + " loadVideo " + sharedId);
    }

    public void loadRewardedVideo(Activity activity, String sharedId, String placementTag, TMAdListenerBase listener) {
        TLog.debug(getName() + " loadRewardedVideo " + sharedId);
    }

    public void showInterstitial(Activity activity, String placementTag, TMAdListenerBase listener) {
        TLog.debug(getName() + " showInterstitial " + placementTag);
    }

    public void showVideo(Activity activity, String placementTag, TMAdListenerBase listener) {
        TLog.debug(getName() + " showVideo " + placementTag);
    }

    public void showRewardedVideo(Activity activity, String placementTag, TMRewardAdListenerBase listener) {
        TLog.debug(getName() + " showRewardedVideo " + placementTag);
    }

    // Load and show: generations B and C

    public ViewGroup loadAd(Activity activity, TMAdSize size, TDAdRequest request) {
        TLog.debug(getName() + " loadAd " + request.getWaterfallId());
        return null;
    }

    public void destroyBanner(View view) {
        if (view != null && view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    public void loadInterstitial(Activity activity, TDAdRequest request) {
        TLog.debug(getName() + " loadInterstitial " + request.getWaterfallId());
    }

    protected void loadVideo(Activity activity, TDAdRequest request) {
        TLog.debug(getName() + " loadVideo " + request.getWaterfallId());
    }

    protected void loadRewardedVideo(Activity activity, TDAdRequest request) {
        TLog.debug(getName() + " loadRewardedVideo " + request.getWaterfallId());
    }

    public void loadOfferwall(Activity activity, TDAdRequest request) {
        TLog.debug(getName() + " loadOfferwall " + request.getWaterfallId());
    }

    public void showInterstitial(Activity activity, TDAdRequest request) {
        TLog.debug(getName() + " showInterstitial " + request.getWaterfallId());
    }

    protected void showVideo(Activity activity, TDAdRequest request) {
        TLog.debug(getName() + " showVideo " + request.getWaterfallId());
    }

    public void showRewardedVideo(Activity activity, TDAdRequest request, String hashedUserId) {
        TLog.debug(getName() + " showRewardedVideo " + request.getWaterfallId());
    }

    protected void showRewardedVideo(Activity activity, TDAdRequest request) {
        TLog.debug(getName() + " showRewardedVideo " + request.getWaterfallId());
    }

    public void showOfferwall(Activity activity, TDAdRequest request) {
        TLog.debug(getName() + " showOfferwall " + request.getWaterfallId());
    }

    // Privacy and user: the host keeps the publisher's settings in Tapdaq's config and passes each
    // change on to its adapters here.

    public void setConsent(Context context, boolean consent) {
        TLog.debug(getName() + " consent " + consent);
    }

    public void setUserSubjectToGDPR(Context context, STATUS status) {
        TLog.debug(getName() + " subject to GDPR " + status);
    }

    public void setIsAgeRestrictedUser(Context context, boolean restricted) {
        TLog.debug(getName() + " age restricted " + restricted);
    }

    public void setUserId(Context context, String userId) {
        TLog.debug(getName() + " user id " + userId);
    }

    // Rewards

    public TMReward getReward(String placementTag) {
        return Tapdaq.getInstance().config().getReward(placementTag);
    }

    public TMReward getReward(String placementTag, String name, int value) {
        return new TMReward(placementTag, name, value);
    }

    // Host services

    /**
     * This host keeps no statistics.
     */
    public Object getStatsManager() {
        return null;
    }

    public long getTimeout(int adType) {
        return TapdaqAd.DEFAULT_TIMEOUT;
    }

    public TapdaqAdEventHandler getAdEventHandler() {
        return mAdEventHandler;
    }

    public void onResume(Context context) {
    }

    public void onPause(Context context) {
    }

    public List<TDBidToken> getBidTokens(Context context) {
        return Collections.emptyList();
    }
}
