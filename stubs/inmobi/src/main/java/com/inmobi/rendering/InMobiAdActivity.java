// Stand-in for the InMobi SDK: only the members the adapters call; no ads are fetched.
package com.inmobi.rendering;

import android.app.Activity;

/**
 * Empty here; in the InMobi SDK this activity shows ad content.
 */
public class InMobiAdActivity extends Activity {
}
