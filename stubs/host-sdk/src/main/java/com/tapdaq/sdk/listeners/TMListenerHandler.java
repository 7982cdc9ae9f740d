// Replacement for the host mediation SDK, which is not in this repository.
package com.tapdaq.sdk.listeners;

import com.tapdaq.sdk.helpers.TLog;

import java.util.Map;

public class TMListenerHandler {

    /**
     * Delivers a free-form event that has no matching ad event.
     */
    public static void DidCustomEvent(TMAdListenerBase listener, Map<Object, Object> event) {
        TLog.debug("DidCustomEvent " + event);
        if (listener != null) {
            listener.didCustomEvent(event);
        }
    }
}
