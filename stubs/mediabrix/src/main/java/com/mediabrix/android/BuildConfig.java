// Stand-in for the Receptiv (com.mediabrix) SDK: only the members the adapters call; no ads are fetched.
package com.mediabrix.android;

public class BuildConfig {

    public static final String VERSION_NAME = "1.0-stand-in";
}
