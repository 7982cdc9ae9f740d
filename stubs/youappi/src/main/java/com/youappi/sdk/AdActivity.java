// Stand-in for the YouAppi SDK: only the members the adapters call; no ads are fetched.
package com.youappi.sdk;

import android.app.Activity;

/**
 * Empty body here, so starting it shows a blank window, not an ad.
 */
public class AdActivity extends Activity {
}
