// Replacement for the host mediation SDK, which is not in this repository.
package com.tapdaq.sdk.model.waterfall;

/**
 * The reward configured on a waterfall request.
 */
public class TMReward {

    private final String reward_name;
    private final int reward_value;

    public TMReward(String name, int value) {
        reward_name = name;
        reward_value = value;
    }

    public String getReward_name() {
        return reward_name;
    }

    public int getReward_value() {
        return reward_value;
    }
}
