// Stand-in for the HyprMX SDK: only the members the adapters call; no offers are fetched.
package com.hyprmx.android.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.hyprmx.android.sdk.api.data.Offer;

/**
 * The SDK set up for one distributor and property; it is initialised when both ids are given.
 */
public class HyprMXHelper
{
    /**
     * The request code show() opens an offer with; processActivityResult answers results of it.
     */
    static final int OFFER_REQUEST_CODE = 100;

    public interface HyprMXListener
    {
        void onOfferCompleted(Offer offer);

        void onOfferCancelled(Offer offer);

        void onNoContentAvailable();

        void onUserOptedOut();
    }

    static HyprMXHelper sInstance;

    private final String mDistributorId;
    private final String mPropertyId;
    private String mUserId;

    private HyprMXHelper(String distributorId, String propertyId, String userId)
    {
        mDistributorId = distributorId;
        mPropertyId = propertyId;
        mUserId = userId;
    }

    public static HyprMXHelper getInstance(Context context, String distributorId, String propertyId, String userId, boolean flag)
    {
        sInstance = new HyprMXHelper(distributorId, propertyId, userId);
        return sInstance;
    }

    /**
     * For tests and examples: the helper last set up, or null.
     */
    public static HyprMXHelper current()
    {
        return sInstance;
    }

    public boolean isInitialized()
    {
        return mDistributorId != null && !mDistributorId.isEmpty() && mPropertyId != null && !mPropertyId.isEmpty();
    }

    public void setUserId(String userId)
    {
        mUserId = userId;
    }

    public String getDistributorId()
    {
        return mDistributorId;
    }

    public String getPropertyId()
    {
        return mPropertyId;
    }

    public String getUserId()
    {
        return mUserId;
    }

    /**
     * An offer's result: RESULT_OK completes it, any other result code cancels it. Results of other
     * requests are not the SDK's.
     */
    public static void processActivityResult(Activity activity, int requestCode, int resultCode, Intent data, HyprMXListener listener)
    {
        if(listener == null || requestCode != OFFER_REQUEST_CODE)
        {
            return;
        }

        if(resultCode == Activity.RESULT_OK)
        {
            listener.onOfferCompleted(new Offer());
        }
        else
        {
            listener.onOfferCancelled(new Offer());
        }
    }
}
