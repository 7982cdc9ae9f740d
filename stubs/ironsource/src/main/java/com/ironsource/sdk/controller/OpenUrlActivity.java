// Stand-in for the IronSource SDK: only the members the adapters call; no ads are fetched.
package com.ironsource.sdk.controller;

import android.app.Activity;

public class OpenUrlActivity extends Activity {
}
