// Stand-in for the Mintegral SDK: only the members the adapter calls; no ads are fetched.
package com.mintegral.msdk.mtgbid.out;

import android.content.Context;

public class BidManager {

    /**
     * The buyer uid a bidder sends with its bid request; this stand-in derives it from the app.
     */
    public static String getBuyerUid(Context context) {
        return "buyer-" + context.getPackageName();
    }
}
