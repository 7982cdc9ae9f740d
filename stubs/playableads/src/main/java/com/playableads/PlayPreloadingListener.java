// Stand-in for the ZPlay (com.playableads) SDK: only the members the adapters call; no ads are fetched.
package com.playableads;

/**
 * Hears the outcome of one requestPlayableAds call.
 */
public interface PlayPreloadingListener {

    void onLoadFinished();

    void onLoadFailed(int errorCode, String errorMsg);
}
