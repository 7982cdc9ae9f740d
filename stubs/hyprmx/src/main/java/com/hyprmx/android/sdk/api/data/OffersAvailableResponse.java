// Stand-in for the HyprMX SDK: only the members the adapters call; no offers are fetched.
package com.hyprmx.android.sdk.api.data;

public class OffersAvailableResponse
{
}
