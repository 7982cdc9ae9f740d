// Stand-in for the maio SDK: only the members the adapters call; no ads are fetched.
package jp.maio.sdk.android;

import android.app.Activity;

public class HtmlBasedAdActivity extends Activity {
}
