// Stand-in for the IronSource SDK: only the members the adapters call; no ads are fetched.
package com.ironsource.mediationsdk.logger;

public class IronSourceError {

    private final int mCode;
    private final String mMessage;

    public IronSourceError(int code, String message) {
        mCode = code;
        mMessage = message;
    }

    public int getErrorCode() {
        return mCode;
    }

    public String getErrorMessage() {
        return mMessage;
    }
}
