// Replacement for the host mediation SDK, which is not in this repository.
package com.tapdaq.sdk;

import com.tapdaq.sdk.model.launch.TMReward;

import java.util.HashMap;
import java.util.Map;

/**
 * Settings the publisher gives the host: consent, GDPR and age-restricted status (UNKNOWN until
 * set), the user id and whether it is forwarded to networks, and the reward of each placement.
 */
public class TapdaqConfig {

    private STATUS mConsent = STATUS.UNKNOWN;
    private STATUS mSubjectToGDPR = STATUS.UNKNOWN;
    private STATUS mAgeRestricted = STATUS.UNKNOWN;
    private String mUserId;
    private boolean mForwardUserId;
    private final Map<String, TMReward> mRewards = new HashMap<>();

    public STATUS getConsenStatus() {
        return mConsent;
    }

    public boolean isConsentGiven() {
        return mConsent == STATUS.TRUE;
    }

    public void setConsentStatus(STATUS status) {
        mConsent = status;
    }

    public STATUS isUserSubjectToGDPR() {
        return mSubjectToGDPR;
    }

    public void setUserSubjectToGDPR(STATUS status) {
        mSubjectToGDPR = status;
    }

    public STATUS getAgeRestrictedUserStatus() {
        return mAgeRestricted;
    }

    public void setAgeRestrictedUserStatus(STATUS status) {
        mAgeRestricted = status;
    }

    public String getUserId() {
        return mUserId;
    }

    public void setUserId(String userId) {
        mUserId = userId;
    }

    public boolean shouldForwardUserId() {
        return mForwardUserId;
    }

    public void setForwardUserId(boolean forward) {
        mForwardUserId = forward;
    }

    public TMReward getReward(String placementTag) {
        return mRewards.get(placementTag);
    }

    public void setReward(String placementTag, String name, int value) {
        mRewards.put(placementTag, new TMReward(placementTag, name, value));
    }
}
