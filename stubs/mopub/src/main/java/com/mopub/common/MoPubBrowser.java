// Stand-in for the MoPub SDK: only the members the adapters call; no ads are fetched.
package com.mopub.common;

import android.app.Activity;

public class MoPubBrowser extends Activity {
}
