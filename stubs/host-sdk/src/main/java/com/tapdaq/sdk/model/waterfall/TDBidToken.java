// Replacement for the host mediation SDK, which is not in this repository.
package com.tapdaq.sdk.model.waterfall;

public class TDBidToken {

    private final String mToken;

    public TDBidToken(String token) {
        mToken = token;
    }

    public String getToken() {
        return mToken;
    }
}
