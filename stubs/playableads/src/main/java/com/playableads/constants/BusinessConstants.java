// Stand-in for the ZPlay (com.playableads) SDK: only the members the adapters call; no ads are fetched.
package com.playableads.constants;

public class BusinessConstants {

    // Read by the adapters through reflection.
    public static String VERSION = "stand-in";
}
