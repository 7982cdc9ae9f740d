// Replacement for the host mediation SDK, which is not in this repository.
package com.tapdaq.sdk.common;

public class TMAdError {

    private final int mCode;
    private final String mMessage;

    public TMAdError(int code, String message) {
        mCode = code;
        mMessage = message;
    }

    public int getErrorCode() {
        return mCode;
    }

    public String getErrorMessage() {
        return mMessage;
    }

    @Override
    public String toString() {
        return mCode + " " + mMessage;
    }
}
