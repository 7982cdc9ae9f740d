// Stand-in for the Vungle SDK: only the members the adapters call; no ads are fetched.
package com.vungle.publisher;

import android.app.Activity;

/**
 * Empty body here, so starting it shows a blank window, not an ad.
 */
public class VideoFullScreenAdActivity extends Activity {
}
