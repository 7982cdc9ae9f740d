// Stand-in for the YouAppi SDK: only the members the adapters call; no ads are fetched.
package com.youappi.sdk;

import android.content.Context;

import com.youappi.sdk.ads.YAInterstitialAd;
import com.youappi.sdk.ads.YAInterstitialVideoAd;
import com.youappi.sdk.ads.YARewardedVideoAd;
import com.youappi.sdk.logic.Logger;

/**
 * The SDK: init with a non-empty app key starts it, with the consent given. Each init starts a
 * fresh instance; before any init getInstance returns one that is not initialised, so settings
 * made then are kept until init. The settings the SDK was given can be read back.
 */
public class YouAPPi {

    private static final String TAG = "YouAPPi";
    private static YouAPPi sInstance = new YouAPPi(null, false);

    private final boolean mInitialized;
    private boolean mUserConsent;
    private boolean mAgeRestrictedUser;
    private String mDynamicUserId;
    private Logger.LogListener mLogListener;

    private YouAPPi(String appKey, boolean consent) {
        mInitialized = appKey != null && !appKey.isEmpty();
        mUserConsent = consent;
    }

    public static String getVersionStr() {
        return "4.0.0";
    }

    public static void init(Context context, String appKey, boolean consent) {
        sInstance = new YouAPPi(appKey, consent);
    }

    public static YouAPPi getInstance() {
        return sInstance;
    }

    boolean isInitialized() {
        return mInitialized;
    }

    public void setLogListener(Logger.LogListener listener) {
        mLogListener = listener;
        log("log listener set, initialized " + mInitialized);
    }

    public void setUserConsent(boolean consent) {
        mUserConsent = consent;
        log("user consent " + consent);
    }

    public boolean getUserConsent() {
        return mUserConsent;
    }

    public void setAgeRestrictedUser(boolean ageRestricted) {
        mAgeRestrictedUser = ageRestricted;
        log("age restricted user " + ageRestricted);
    }

    public boolean isAgeRestrictedUser() {
        return mAgeRestrictedUser;
    }

    public void setDynamicUserId(String userId) {
        mDynamicUserId = userId;
        log("dynamic user id " + userId);
    }

    public String getDynamicUserId() {
        return mDynamicUserId;
    }

    public YAInterstitialAd interstitialAd(String adUnitId) {
        return new YAInterstitialAd(adUnitId);
    }

    public YAInterstitialVideoAd interstitialVideoAd(String adUnitId) {
        return new YAInterstitialVideoAd(adUnitId);
    }

    public YARewardedVideoAd rewardedVideoAd(String adUnitId) {
        return new YARewardedVideoAd(adUnitId);
    }

    void log(String message) {
        if (mLogListener != null) {
            mLogListener.log(TAG, message);
        }
    }
}
