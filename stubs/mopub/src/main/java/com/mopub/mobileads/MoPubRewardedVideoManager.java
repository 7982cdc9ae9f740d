// Stand-in for the MoPub SDK: only the members the adapters call; no ads are fetched.
package com.mopub.mobileads;

public class MoPubRewardedVideoManager {

    /**
     * Extra data sent with a rewarded request; only the customer id is kept.
     */
    public static final class RequestParameters {

        final String mCustomerId;

        /**
         * Only customerId is kept; MoPub also sends the keywords and location.
         */
        public RequestParameters(String keywords, String userDataKeywords, String location, String customerId) {
            mCustomerId = customerId;
        }
    }
}
