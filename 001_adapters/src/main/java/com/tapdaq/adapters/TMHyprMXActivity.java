package com.tapdaq.adapters;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.hyprmx.android.sdk.HyprMXHelper;
import com.hyprmx.android.sdk.HyprMXPresentation;
import com.tapdaq.sdk.adnetworks.TDMediationServiceProvider;
import com.tapdaq.sdk.common.TMAdapter;
import com.tapdaq.sdk.helpers.TLog;

public class TMHyprMXActivity extends Activity
{

    private TMHyprMXAdapter.TMHyprMXListener mHyprMXListener;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        TMAdapter adapter = TDMediationServiceProvider.getMediationService().getAdapter(5);
        if(adapter != null && adapter instanceof TMHyprMXAdapter)
        {
            // The extra carries the shared id that showRewardedVideo put in the intent; it is the
            // key into the adapter's stored ads.
            final HyprMXPresentation ad = ((TMHyprMXAdapter)adapter).getRewardInterstitial(getIntent().getStringExtra("sharedId"));
            mHyprMXListener = ((TMHyprMXAdapter)adapter).getRewardListener(ad);
            // Showing from this activity makes HyprMX return its result to onActivityResult here
            // rather than to the caller's activity. A recreated activity may find the ad gone.
            if(ad != null)
            {
                ad.show(this);
            }
            else
            {
                finish();
            }
        }
        else
        {
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        TLog.debug("onActivityResult");
        // Every result goes to the SDK first so the listener receives completion or cancellation
        // before this activity may close.
        HyprMXHelper.processActivityResult(this, requestCode, resultCode, data, mHyprMXListener);

        // Stay open for request code 17 unless its result code is 1 or 2
        if((requestCode != 17) || (resultCode == 1) || (resultCode == 2))
        {
            // Finishing on other request codes keeps this screen from lingering once HyprMX no
            // longer needs it as a host.
            finish();
        }
    }
}
