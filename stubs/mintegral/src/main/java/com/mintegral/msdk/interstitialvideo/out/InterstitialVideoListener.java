// Stand-in for the Mintegral SDK: only the members the adapter calls; no ads are fetched.
package com.mintegral.msdk.interstitialvideo.out;

import com.mintegral.msdk.out.BaseVideoHandler;

public interface InterstitialVideoListener extends BaseVideoHandler.Callbacks {
    void onAdClose(boolean isCompleteView);
}
