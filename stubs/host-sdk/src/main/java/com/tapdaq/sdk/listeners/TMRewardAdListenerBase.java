// Replacement for the host mediation SDK, which is not in this repository.
package com.tapdaq.sdk.listeners;

import com.tapdaq.sdk.model.launch.TMReward;

/**
 * A listener that also hears the reward outcome; valid is false when the reward was not earned.
 */
public class TMRewardAdListenerBase extends TMAdListenerBase {

    public void didVerify(TMReward reward, boolean valid) {
    }
}
