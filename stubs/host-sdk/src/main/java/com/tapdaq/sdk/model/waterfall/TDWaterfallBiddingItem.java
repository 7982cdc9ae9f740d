// Replacement for the host mediation SDK, which is not in this repository.
package com.tapdaq.sdk.model.waterfall;

import java.util.Map;

/**
 * A waterfall entry won in an auction; its auction data holds the bid ("id" is the bid token).
 */
public class TDWaterfallBiddingItem extends TDWaterfallItem {

    private final Map<String, Object> mAuctionData;

    public TDWaterfallBiddingItem(Map<String, Object> auctionData) {
        mAuctionData = auctionData;
    }

    public Map<String, Object> getAuctionData() {
        return mAuctionData;
    }
}
