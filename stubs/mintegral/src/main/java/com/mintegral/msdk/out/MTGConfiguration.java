// Stand-in for the Mintegral SDK: only the members the adapter calls; no ads are fetched.
package com.mintegral.msdk.out;

public class MTGConfiguration {

    public static String SDK_VERSION = "MAL_9.0-stand-in";
}
