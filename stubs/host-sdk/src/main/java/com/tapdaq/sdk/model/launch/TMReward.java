// Replacement for the host mediation SDK, which is not in this repository.
package com.tapdaq.sdk.model.launch;

/**
 * The reward a placement grants, as reported to reward listeners.
 */
public class TMReward {

    private final String mPlacementTag;
    private final String mName;
    private final int mValue;

    public TMReward(String placementTag, String name, int value) {
        mPlacementTag = placementTag;
        mName = name;
        mValue = value;
    }

    public String getPlacementTag() {
        return mPlacementTag;
    }

    public String getName() {
        return mName;
    }

    public int getValue() {
        return mValue;
    }

    @Override
    public String toString() {
        return mValue + " " + mName;
    }
}
