// Stand-in for the Receptiv (com.mediabrix) SDK: only the members the adapters call; no ads are fetched.
package com.mediabrix.android.api;

/**
 * The SDK's events. Each carries a message: the app id for onStarted, the zone for ad events, the
 * reason for onAdUnavailable.
 */
public interface IAdEventsListener {

    void onStarted(String message);

    void onAdReady(String target);

    void onAdUnavailable(String target);

    void onAdShown(String target);

    void onAdClicked(String target);

    void onAdRewardConfirmation(String target);

    void onAdClosed(String target);
}
