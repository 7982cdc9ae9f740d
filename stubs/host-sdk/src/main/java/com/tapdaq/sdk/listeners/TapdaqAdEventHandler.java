// Replacement for the host mediation SDK, which is not in this repository.
package com.tapdaq.sdk.listeners;

import android.app.Activity;
import android.content.Context;

import com.tapdaq.sdk.adnetworks.TDAdRequest;
import com.tapdaq.sdk.adnetworks.TDMediationService;
import com.tapdaq.sdk.adnetworks.TDMediationServiceProvider;
import com.tapdaq.sdk.adnetworks.TapdaqAd;
import com.tapdaq.sdk.common.TMAdError;
import com.tapdaq.sdk.helpers.TLog;
import com.tapdaq.sdk.model.launch.TMReward;

import java.util.Locale;

/**
 * Reports adapter events to the caller's listener and the log. Generation A calls the static
 * methods with its listener; generations B and C call an instance (TMAdapter.getAdEventHandler()),
 * whose events go to the advert's listener, else to its request's. The activity may be null.
 */
public class TapdaqAdEventHandler {

    private static TMAdListenerBase listener(String event, TapdaqAd ad, TMAdListenerBase listener) {
        if (ad == null) {
            TLog.debug(event + " without an advert");
            return listener;
        }
        TLog.debug(String.format(Locale.ENGLISH, "%s %s, type %d, tag %s", ad.getNetworkName(), event, ad.getType(), ad.getPlacementTag()));
        if (listener != null) {
            // Kept on the advert so that events reported without a listener still reach it.
            ad.setAdListener(listener);
            return listener;
        }
        return ad.getListener();
    }

    private static void loaded(TapdaqAd ad, TMAdListenerBase listener) {
        if (ad != null) {
            ad.cancelTimeout();
        }
        TMAdListenerBase target = listener("OnDidLoad", ad, listener);
        if (target != null) {
            target.didLoad();
        }
    }

    private static void failedToLoad(TapdaqAd ad, TMAdError error, TMAdListenerBase listener) {
        if (ad != null) {
            ad.cancelTimeout();
        }
        TMAdListenerBase target = listener("OnDidFailToLoad " + error, ad, listener);
        if (target != null) {
            target.didFailToLoad(error);
        }
    }

    private static void displayed(TapdaqAd ad, TMAdListenerBase listener) {
        TMAdListenerBase target = listener("OnDidDisplay", ad, listener);
        if (target != null) {
            target.didDisplay();
        }
    }

    private static void clicked(TapdaqAd ad, TMAdListenerBase listener) {
        TMAdListenerBase target = listener("OnDidClick", ad, listener);
        if (target != null) {
            target.didClick();
        }
    }

    private static void closed(TapdaqAd ad, TMAdListenerBase listener) {
        TMAdListenerBase target = listener("OnDidClose", ad, listener);
        if (target != null) {
            target.didClose();
        }
    }

    private static void completed(TapdaqAd ad) {
        TMAdListenerBase target = listener("OnVideoComplete", ad, null);
        if (target != null) {
            target.didComplete();
        }
    }

    private static void verified(TapdaqAd ad, TMReward reward, boolean valid, TMAdListenerBase listener) {
        TMAdListenerBase target = listener("OnRewardVerified " + reward + " " + valid, ad, listener);
        if (target instanceof TMRewardAdListenerBase) {
            ((TMRewardAdListenerBase) target).didVerify(reward, valid);
        }
    }

    // Generation A

    public static void OnDidLoad(Activity activity, TapdaqAd ad, TMAdListenerBase listener) {
        // The show methods find the shared id of the loaded ad by its format and placement.
        TDMediationServiceProvider.getMediationService().setSharedId(
                TDMediationService.sharedKey(ad.getNetworkName(), ad.getType(), ad.getPlacementTag()), ad.getSharedId());
        loaded(ad, listener);
    }

    public static void OnDidFailToLoad(Activity activity, TapdaqAd ad, TMAdError error, TMAdListenerBase listener) {
        failedToLoad(ad, error, listener);
    }

    public static void OnDidDisplay(Activity activity, TapdaqAd ad, TMAdListenerBase listener) {
        displayed(ad, listener);
    }

    public static void OnDidClick(Context context, TapdaqAd ad, TMAdListenerBase listener) {
        clicked(ad, listener);
    }

    public static void OnDidClose(Activity activity, TapdaqAd ad, TMAdListenerBase listener) {
        closed(ad, listener);
    }

    public static void OnVideoComplete(Activity activity, TapdaqAd ad) {
        completed(ad);
    }

    public static void OnRewardVerified(Activity activity, TapdaqAd ad, TMReward reward, boolean valid, TMRewardAdListenerBase listener) {
        verified(ad, reward, valid, listener);
    }

    // Generations B and C

    public void OnDidLoad(TapdaqAd ad) {
        loaded(ad, null);
    }

    public void OnDidFailToLoad(Activity activity, TapdaqAd ad, TDAdRequest request, TMAdError error) {
        failedToLoad(ad, error, ad == null && request != null ? request.getListener() : null);
    }

    public void OnDidDisplay(TapdaqAd ad) {
        displayed(ad, null);
    }

    public void OnDidDisplay(Activity activity, TapdaqAd ad) {
        displayed(ad, null);
    }

    public void OnDidFailToDisplay(TapdaqAd ad, TMAdError error) {
        TMAdListenerBase target = listener("OnDidFailToDisplay " + error, ad, null);
        if (target != null) {
            target.didFailToDisplay(error);
        }
    }

    public void OnDidClick(TapdaqAd ad) {
        clicked(ad, null);
    }

    public void OnDidClose(Activity activity, TapdaqAd ad) {
        closed(ad, null);
    }

    public void OnVideoComplete(TapdaqAd ad) {
        completed(ad);
    }

    /**
     * Generation C: the reward is the one on the advert's request.
     */
    public void OnRewardVerified(Context context, TapdaqAd ad, boolean valid) {
        TMReward reward = null;
        if (ad != null && ad.getAdRequest() != null && ad.getAdRequest().getReward() != null) {
            com.tapdaq.sdk.model.waterfall.TMReward requestReward = ad.getAdRequest().getReward();
            reward = new TMReward(ad.getPlacementTag(), requestReward.getReward_name(), requestReward.getReward_value());
        }
        verified(ad, reward, valid, null);
    }

    public void OnRewardVerified(Context context, TapdaqAd ad, TMReward reward, boolean valid) {
        verified(ad, reward, valid, null);
    }
}
