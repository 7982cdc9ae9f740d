// Stand-in for the MoPub SDK: only the members the adapters call; no ads are fetched.
package com.mopub.mobileads;

import android.app.Activity;

/**
 * Empty body here, so starting it shows a blank window, not an ad.
 */
public class RewardedMraidActivity extends Activity {
}
