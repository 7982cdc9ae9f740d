// Stand-in for the Receptiv (com.mediabrix) SDK: only the members the adapters call; no ads are fetched.
package com.mediabrix.android.core;

import android.app.Activity;

public class ClickOutActivity extends Activity {
}
