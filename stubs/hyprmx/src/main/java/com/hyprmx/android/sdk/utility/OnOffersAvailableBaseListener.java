// Stand-in for the HyprMX SDK: only the members the adapters call; no offers are fetched.
package com.hyprmx.android.sdk.utility;

public interface OnOffersAvailableBaseListener
{
    void onError(int code, Exception exception);
}
