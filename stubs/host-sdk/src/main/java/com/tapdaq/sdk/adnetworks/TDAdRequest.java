// Replacement for the host mediation SDK, which is not in this repository.
package com.tapdaq.sdk.adnetworks;

import com.tapdaq.sdk.listeners.TMAdListenerBase;
import com.tapdaq.sdk.model.waterfall.TDWaterfallItem;
import com.tapdaq.sdk.model.waterfall.TMReward;

import java.util.Map;
import java.util.UUID;

/**
 * One request of the host for one ad: its type (0 banner, 1 interstitial, 2 video, 3 rewarded
 * video, 5 offerwall), placement tag, the network's ad unit id(s) and the caller's listener. The
 * same request is used to load an ad and to show it; its id keys the stored ad.
 */
public class TDAdRequest {

    private final String mId = UUID.randomUUID().toString();
    private final int mType;
    private final String mPlacementTag;
    private final String mAdUnitId;
    private final TMAdListenerBase mListener;
    private Map<String, String> mAdUnitIds;
    private TDWaterfallItem mWaterfallItem = new TDWaterfallItem();
    private TMReward mReward;

    public TDAdRequest(int type, String placementTag, String adUnitId, TMAdListenerBase listener) {
        mType = type;
        mPlacementTag = placementTag;
        mAdUnitId = adUnitId;
        mListener = listener;
    }

    public String getWaterfallId() {
        return mId;
    }

    public int getType() {
        return mType;
    }

    public String getPlacementTag() {
        return mPlacementTag;
    }

    public String getAdUnitId() {
        return mAdUnitId;
    }

    public Map<String, String> getAdUnitIds() {
        return mAdUnitIds;
    }

    public void setAdUnitIds(Map<String, String> adUnitIds) {
        mAdUnitIds = adUnitIds;
    }

    public TMAdListenerBase getListener() {
        return mListener;
    }

    public TMReward getReward() {
        return mReward;
    }

    public void setReward(TMReward reward) {
        mReward = reward;
    }

    public TDWaterfallItem getWaterfallItem() {
        return mWaterfallItem;
    }

    public void setWaterfallItem(TDWaterfallItem waterfallItem) {
        mWaterfallItem = waterfallItem;
    }
}
