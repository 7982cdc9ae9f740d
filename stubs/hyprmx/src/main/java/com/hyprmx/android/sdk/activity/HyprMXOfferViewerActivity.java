// Stand-in for the HyprMX SDK: only the members the adapters call; no offers are fetched.
package com.hyprmx.android.sdk.activity;

import android.app.Activity;

public class HyprMXOfferViewerActivity extends Activity
{
}
