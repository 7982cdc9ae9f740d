// Stand-in for the HyprMX SDK: only the members the adapters call; no offers are fetched.
package com.hyprmx.android.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.hyprmx.android.sdk.activity.HyprMXOfferViewerActivity;
import com.hyprmx.android.sdk.api.data.OffersAvailableResponse;
import com.hyprmx.android.sdk.utility.HyprMXLog;
import com.hyprmx.android.sdk.utility.OnOffersAvailableResponseListener;

/**
 * One offer: prepare finds it when the SDK is initialised, and it can be shown once.
 */
public class HyprMXPresentation implements HyprMXOfferHolder
{
    private static boolean sNoOffersOnce;

    private boolean mHasOffer;

    /**
     * For tests and examples: the next prepare finds no offers.
     */
    public static void noOffersOnNextPrepare()
    {
        sNoOffersOnce = true;
    }

    /**
     * Answers on the main thread after the call returns.
     */
    public void prepare(final OnOffersAvailableResponseListener listener)
    {
        final boolean hasOffer = HyprMXHelper.sInstance != null && HyprMXHelper.sInstance.isInitialized() && !sNoOffersOnce;
        sNoOffersOnce = false;
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                mHasOffer = hasOffer;
                HyprMXLog.d("prepare: " + (hasOffer ? "offers available" : "no offers"));
                if(hasOffer)
                {
                    listener.onOffersAvailable(new OffersAvailableResponse());
                }
                else
                {
                    listener.onNoOffersAvailable(new OffersAvailableResponse());
                }
            }
        });
    }

    @Override
    public void canShowAd(OnCanShowAdListener listener)
    {
        listener.onCanShowAd(mHasOffer);
    }

    /**
     * Opens the offer for a result from the given activity; its result goes to
     * HyprMXHelper.processActivityResult.
     */
    public void show(Activity activity)
    {
        if(mHasOffer)
        {
            mHasOffer = false;
            activity.startActivityForResult(new Intent(activity, HyprMXOfferViewerActivity.class), HyprMXHelper.OFFER_REQUEST_CODE);
        }
    }
}
