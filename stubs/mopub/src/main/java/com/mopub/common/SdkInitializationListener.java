// Stand-in for the MoPub SDK: only the members the adapters call; no ads are fetched.
package com.mopub.common;

public interface SdkInitializationListener {
    void onInitializationFinished();
}
