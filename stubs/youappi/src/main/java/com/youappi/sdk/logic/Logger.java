// Stand-in for the YouAppi SDK: only the members the adapters call; no ads are fetched.
package com.youappi.sdk.logic;

public class Logger {

    /**
     * Hears every line the SDK logs.
     */
    public interface LogListener {
        void log(String tag, String message);
    }
}
