// Stand-in for the YouAppi SDK: only the members the adapters call; no ads are fetched.
package com.youappi.sdk;

public enum YAErrorCode {
    SDK_NOT_INITIALIZED,
    INVALID_AD_UNIT_ID
}
