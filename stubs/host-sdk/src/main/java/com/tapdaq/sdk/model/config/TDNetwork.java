// Replacement for the host mediation SDK, which is not in this repository.
package com.tapdaq.sdk.model.config;

import java.util.Map;

/**
 * A network's configuration as the host received it: its name and credentials.
 */
public class TDNetwork {

    private final String mName;
    private final TDCredentials mCredentials;

    public TDNetwork(String name, Map<String, Object> credentials) {
        mName = name;
        mCredentials = new TDCredentials(credentials);
    }

    public String getName() {
        return mName;
    }

    public TDCredentials getCredentials() {
        return mCredentials;
    }
}
