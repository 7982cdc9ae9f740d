// Stand-in for the HyprMX SDK: only the members the adapters call; no offers are fetched.
package com.hyprmx.android.sdk;

public interface HyprMXOfferHolder
{
    interface OnCanShowAdListener
    {
        void onCanShowAd(boolean canShow);
    }

    void canShowAd(OnCanShowAdListener listener);
}
