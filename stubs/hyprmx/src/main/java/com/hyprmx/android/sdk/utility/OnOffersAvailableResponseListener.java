// Stand-in for the HyprMX SDK: only the members the adapters call; no offers are fetched.
package com.hyprmx.android.sdk.utility;

import com.hyprmx.android.sdk.api.data.OffersAvailableResponse;

public interface OnOffersAvailableResponseListener extends OnOffersAvailableBaseListener
{
    void onOffersAvailable(OffersAvailableResponse response);

    void onNoOffersAvailable(OffersAvailableResponse response);
}
