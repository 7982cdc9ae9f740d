// Stand-in for the Mintegral SDK: only the members the adapter calls; no ads are fetched.
package com.mintegral.msdk;

public class MIntegralConstans {

    public static boolean DEBUG = false;
}
