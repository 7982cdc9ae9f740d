// Replacement for the host mediation SDK, which is not in this repository.
package com.tapdaq.sdk.listeners;

import com.tapdaq.sdk.common.TMAdError;

import java.util.Map;

/**
 * The caller's listener for one load or show. Every event is a no-op until overridden.
 */
public class TMAdListenerBase {

    public void didLoad() {
    }

    public void didFailToLoad(TMAdError error) {
    }

    public void didDisplay() {
    }

    public void didFailToDisplay(TMAdError error) {
    }

    public void didClick() {
    }

    public void didClose() {
    }

    public void didComplete() {
    }

    public void didCustomEvent(Map<Object, Object> event) {
    }
}
