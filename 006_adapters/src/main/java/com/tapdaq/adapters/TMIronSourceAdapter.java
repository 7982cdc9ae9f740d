/*
 * Connects the Tapdaq mediation framework to the IronSource SDK for interstitial video, rewarded
 * video and offerwall ads. Initialisation passes the app key and consent to IronSource. Each load
 * or show call wraps the request in a TapdaqAd and registers a listener through static IronSource
 * calls, so the SDK's callbacks are turned into calls on the adapter's event handler. Listeners
 * keep the activity and advert and move every forwarded callback onto the UI thread. Only
 * interstitials are actually requested from IronSource; rewarded video and offerwall loads just
 * check current availability and report the result straight away.
 */
package com.tapdaq.adapters;

import android.app.Activity;
import android.content.Context;

import com.ironsource.adapters.supersonicads.SupersonicConfig;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.InterstitialListener;
import com.ironsource.mediationsdk.sdk.OfferwallListener;
import com.ironsource.mediationsdk.sdk.RewardedVideoListener;
import com.ironsource.mediationsdk.utils.IronSourceUtils;
import com.ironsource.sdk.controller.ControllerActivity;
import com.ironsource.sdk.controller.InterstitialActivity;
import com.ironsource.sdk.controller.OpenUrlActivity;
import com.tapdaq.sdk.STATUS;
import com.tapdaq.sdk.Tapdaq;
import com.tapdaq.sdk.adnetworks.TDAdRequest;
import com.tapdaq.sdk.adnetworks.TapdaqAd;
import com.tapdaq.sdk.common.TMAdError;
import com.tapdaq.sdk.common.TMAdapter;
import com.tapdaq.sdk.helpers.TLog;
import com.tapdaq.sdk.listeners.TMListenerHandler;
import com.tapdaq.sdk.model.launch.TMReward;

import java.util.HashMap;
import java.util.Map;

public class TMIronSourceAdapter extends TMAdapter {

	@Override
	public String getAdapterVersion() {
		// A fixed string for the adapter itself, unlike getSdkVersion, which reads the IronSource
		// version at runtime.
		return "6.3.3";
	}

	@Override
	public String getSdkVersion() {
		return IronSourceUtils.getSDKVersion();
	}

	@Override
	public int getID() {
		return 8;
	}

	@Override
	public void initialise(Activity context) {
		// The base initialise runs even when the activity is null; only the IronSource setup below
		// is skipped.
		super.initialise(context);
		if (context == null) {
			return;
		}
		// Without an app key, IronSource is never initialised and the adapter is not moved to
		// INITIATED.
		if (getAppKey(context) != null) {
			// Configured before IronSource.init and setConsent, so both are in place when the SDK
			// starts.
			SupersonicConfig.getConfigObj().setClientSideCallbacks(true);
			setConsent(context, Tapdaq.getInstance().isConsentGiven(context));
			IronSource.init(context, getAppKey(context));
			setState(context, ADAPTER_STATUS.INITIATED);
		}

	}


	@Override
	public void setConsent(Context context, boolean isConsentGiven) {
		super.setConsent(context, isConsentGiven);
		// Consent is forwarded only when the user is subject to GDPR and the consent status is
		// known. In any other case IronSource gets no consent call, though the super call above
		// still runs.
		if(Tapdaq.getInstance().config(context).isUserSubjectToGDPR() == STATUS.TRUE  && Tapdaq.getInstance().config(context).getConsenStatus() != STATUS.UNKNOWN){
			IronSource.setConsent(isConsentGiven);
		}
	}

	@Override
	public boolean hasCredentials(Context context) {
		// Credentials here mean only that an app key is present.
		return getAppKey(context) != null;
	}

	@Override
	public boolean hasRequiredActivities(Context context) {
		// All three IronSource activities must be declared; if any one is missing, this returns
		// false.
		return isActivityAvailable(context, ControllerActivity.class)
				&& isActivityAvailable(context, InterstitialActivity.class)
				&& isActivityAvailable(context, OpenUrlActivity.class);
	}

	@Override
	public boolean canDisplayVideo(Context context) {
		// This and the two checks below depend only on initialisation, not on whether an ad is
		// currently available.
		return isInitialised(context);
	}

	@Override
	public boolean canDisplayRewardedVideo(Context context) {
		return isInitialised(context);
	}

	@Override
	public boolean canDisplayOfferwall(Context context) {
		return isInitialised(context);
	}

	@Override
	public boolean isAdReady(Activity context, TDAdRequest adRequest) {
		// Ad types: 2 = video, 3 = rewarded video, 5 = offerwall
		switch (adRequest.getType()) {
			case 2:
				return IronSource.isInterstitialReady();
			case 3:
				return IronSource.isRewardedVideoAvailable();
			case 5:
				// The offerwall also needs a configured offerwall id, because showOfferwall passes
				// it to IronSource. Any other type falls through and returns false.
				return IronSource.isOfferwallAvailable() && getOfferwallId(context) != null;
		}
		return false;
	}

	@Override
	public void loadVideo(Activity context, TDAdRequest adRequest) {
		TapdaqAd advert = new TapdaqAd(getStatsManager(), adRequest, getName(), getTimeout(adRequest.getType()), isPublisherKeys(), getVersionID(context))
				.withTimeout(context, adRequest);
		// A fresh listener per load carries this advert, so the asynchronous ready or failure
		// callback is reported against this request.
		IronSourceListener listener = new IronSourceListener(context, advert);
		IronSource.setInterstitialListener(listener);
		// The result arrives later, through onInterstitialAdReady or onInterstitialAdLoadFailed.
		IronSource.loadInterstitial();
	}

	@Override
	public void loadRewardedVideo(Activity context, TDAdRequest adRequest) {
		TapdaqAd advert = new TapdaqAd(getStatsManager(), adRequest, getName(), getTimeout(adRequest.getType()), isPublisherKeys(),getVersionID(context))
				.withTimeout(context, adRequest);
		// No rewarded load is requested. Success or failure is reported at once, based on
		// IronSource's current availability, and failure uses code 1000.
		if (IronSource.isRewardedVideoAvailable()) {
			getAdEventHandler().OnDidLoad(advert);
		} else {
			TMAdError error = new TMAdError(1000, "Failed to load ad");
			getAdEventHandler().OnDidFailToLoad(context, advert, adRequest, error);
		}
	}

	@Override
	public void loadOfferwall(Activity context, TDAdRequest adRequest) {
		TapdaqAd advert =  new TapdaqAd(getStatsManager(), adRequest, getName(), getTimeout(adRequest.getType()), isPublisherKeys(),getVersionID(context))
				.withTimeout(context, adRequest);
		// Goes through isAdReady, so a missing offerwall id also makes the load fail.
		if (isAdReady(context, adRequest)) {
			getAdEventHandler().OnDidLoad(advert);
		} else {
			TMAdError error = new TMAdError(1000, "Failed to load ad");
			getAdEventHandler().OnDidFailToLoad(context, advert, adRequest, error);
		}
	}

	@Override
	public void showVideo(Activity context, TDAdRequest adRequest) {
		TapdaqAd advert = new TapdaqAd(getStatsManager(), adRequest, getName(), getTimeout(adRequest.getType()), isPublisherKeys(), getVersionID(context));
		// The listener is replaced only when an interstitial is ready, so display, click and close
		// callbacks are tied to this advert.
		if (IronSource.isInterstitialReady()) {
			IronSourceListener listener = new IronSourceListener(context, advert);
			IronSource.setInterstitialListener(listener);
			IronSource.showInterstitial(getVideoId(context));
		}
	}

	@Override
	public void showRewardedVideo(Activity context, TDAdRequest adRequest, String hashed_user_id) {
		// Passes the hashed user id to the base class before the ad is shown.
		super.showRewardedVideo(context, adRequest, hashed_user_id);
		TapdaqAd advert = new TapdaqAd(getStatsManager(), adRequest, getName(), getTimeout(adRequest.getType()), isPublisherKeys(), getVersionID(context));
		if (IronSource.isRewardedVideoAvailable()) {
			IronSourceListener listener = new IronSourceListener(context, advert);
			// One listener receives both the interstitial and the rewarded callbacks for this
			// show.
			IronSource.setInterstitialListener(listener);
			IronSource.setRewardedVideoListener(listener);
			IronSource.showRewardedVideo(getRewardedVideoId(context));
		}
	}

	@Override
	public void showOfferwall(Activity context, TDAdRequest adRequest) {
		TapdaqAd advert = new TapdaqAd(getStatsManager(), adRequest, getName(), getTimeout(adRequest.getType()), isPublisherKeys(),getVersionID(context));
		// isAdReady has already checked that getOfferwallId is non-null before it is passed to
		// showOfferwall.
		if (isAdReady(context, adRequest)) {
			IronSource.setOfferwallListener(new TMOfferwallListener(context, advert));
			IronSource.showOfferwall(getOfferwallId(context));
		}
	}

	/**
	 * One instance exists per load or show. mActivity is cleared after ready, load failure, close
	 * and show failure, so later callbacks on the same instance forward nothing. Display, click,
	 * video-end and reward callbacks leave it set.
	 */
	private class IronSourceListener implements InterstitialListener, RewardedVideoListener {

		private Activity mActivity;
		private TapdaqAd mAdvert;
		/**
		 * Set by onRewardedVideoAdRewarded and read on close to decide whether an unverified
		 * reward must still be reported.
		 */
		private boolean mHasRewardedUser = false;
		/**
		 * Set when the video ends, which reports video complete, so close does not report it again.
		 */
		private boolean mHasCompleted = false;

		IronSourceListener(Activity activity, TapdaqAd advert) {
			mActivity = activity;
			mAdvert = advert;
		}

		@Override
		public void onInterstitialAdReady() {
			TLog.debug("onInterstitialAdReady");
			if (mActivity != null) {
				// Captured in a local because mActivity is cleared on the next statement, possibly
				// before the runnable runs.
				final Activity activity = mActivity;
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						getAdEventHandler().OnDidLoad(mAdvert);
					}
				});
			}
			mActivity = null;
		}

		@Override
		public void onInterstitialAdLoadFailed(IronSourceError ironSourceError) {
			TLog.debug("onInterstitialAdLoadFailed");
			// Keeps IronSource's own error code and message for load failures.
			final TMAdError error = new TMAdError(ironSourceError.getErrorCode(), ironSourceError.getErrorMessage());
			if (mActivity != null) {
				final Activity activity = mActivity;
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						getAdEventHandler().OnDidFailToLoad(activity, mAdvert, mAdvert.getAdRequest(), error);
					}
				});
			}
			mActivity = null;
		}

		@Override
		public void onInterstitialAdOpened() {
			TLog.debug("onInterstitialAdOpened");
		}

		@Override
		public void onInterstitialAdClosed() {
			TLog.debug("onInterstitialAdClosed");
			if (mActivity != null) {
				final Activity activity = mActivity;
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						getAdEventHandler().OnDidClose(activity, mAdvert);
					}
				});
			}
			mActivity = null;
		}

		@Override
		public void onInterstitialAdShowSucceeded() {
			TLog.debug("onInterstitialAdShowSucceeded");
			// The activity is kept here so that later click and close callbacks can still be
			// forwarded.
			if (mActivity != null) {
				mActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						getAdEventHandler().OnDidDisplay(mAdvert);
					}
				});
			}
		}

		@Override
		public void onInterstitialAdShowFailed(final IronSourceError ironSourceError) {
			TLog.debug("onInterstitialAdShowFailed " + ironSourceError.getErrorMessage());
			if (mActivity != null) {
				mActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Show failures are reported with the fixed code 17000 rather than
						// IronSource's code; the offerwall listener keeps the original code.
						getAdEventHandler().OnDidFailToDisplay(mAdvert, new TMAdError(17000, ironSourceError.getErrorMessage()));
					}
				});
			}
			mActivity = null;
		}

		@Override
		public void onInterstitialAdClicked() {
			TLog.debug("onInterstitialAdClicked");
			if (mActivity != null) {
				mActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						getAdEventHandler().OnDidClick(mAdvert);
					}
				});
			}
		}

		@Override
		public void onRewardedVideoAdOpened() {
			TLog.debug("onRewardedVideoAdOpened");
			// For rewarded video, display is reported when the ad opens, not when playback starts.
			if (mActivity != null) {
				mActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						getAdEventHandler().OnDidDisplay(mAdvert);
					}
				});
			}
		}

		@Override
		public void onRewardedVideoAdClosed() {
			TLog.debug("onRewardedVideoAdClosed");
			if (mActivity != null) {
				final Activity activity = mActivity;
				// The runnable reads mHasCompleted and mHasRewardedUser when it runs on the UI
				// thread, not at the moment the close callback fires.
				mActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Makes sure completion is reported exactly once. For example, if the
						// video ended, onRewardedVideoAdEnded already sent it and it is skipped;
						// if the user closed early, it is sent here.
						if (!mHasCompleted) {
							getAdEventHandler().OnVideoComplete(mAdvert);
						}

						// For example, on a close with no rewarded callback, OnRewardVerified is
						// sent with false and the placement's default reward, and then OnDidClose
						// follows.
						if (!mHasRewardedUser) {
							//User didn't receive reward in the callback
							TMReward reward = getReward(mAdvert.getPlacementTag());

							getAdEventHandler().OnRewardVerified(
									activity,
									mAdvert,
									reward,
									false);
						}
						// Close is always reported last, after completion and reward.
						getAdEventHandler().OnDidClose(activity, mAdvert);
					}
				});
			}
			mActivity = null;
		}

		@Override
		public void onRewardedVideoAvailabilityChanged(boolean available) {
			TLog.debug("onRewardedVideoAvailabilityChanged");
		}

		@Override
		public void onRewardedVideoAdStarted() {
			TLog.debug("onRewardedVideoAdStarted");
		}

		@Override
		public void onRewardedVideoAdEnded() {
			TLog.debug("onRewardedVideoAdEnded");
			// Set before the null check, so the flag holds even after the activity has been
			// cleared.
			mHasCompleted = true;
			if (mActivity != null) {
				mActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						getAdEventHandler().OnVideoComplete(mAdvert);
					}
				});
			}
		}

		@Override
		public void onRewardedVideoAdRewarded(Placement placement) {
			TLog.debug("onRewardedVideoAdRewarded");
			// Set before the null check, so a close that runs later never sends a second,
			// unverified reward.
			mHasRewardedUser = true;
			if (mActivity != null) {
				// The reward name and amount come from the IronSource placement and are built
				// outside the runnable.
				final TMReward reward = getReward(mAdvert.getPlacementTag(), placement.getRewardName(), placement.getRewardAmount());
				final Activity activity = mActivity;

				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						getAdEventHandler().OnRewardVerified(
								activity,
								mAdvert,
								reward,
								true);
					}
				});
			}
		}

		@Override
		public void onRewardedVideoAdClicked(Placement placement) {
			if (mActivity != null) {
				mActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						getAdEventHandler().OnDidClick(mAdvert);
					}
				});
			}
		}

		@Override
		public void onRewardedVideoAdShowFailed(final IronSourceError ironSourceError) {
			TLog.debug("onRewardedVideoAdShowFailed");
			if (mActivity != null) {
				mActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Uses the same fixed 17000 code as interstitial show failures.
						getAdEventHandler().OnDidFailToDisplay(mAdvert, new TMAdError(17000, ironSourceError.getErrorMessage()));
					}
				});
			}
			mActivity = null;
		}

	}

	/**
	 * One instance exists per offerwall show. Only onOfferwallClosed clears the activity. Credit
	 * and credit-failure callbacks are not turned into ad events; they are posted as custom event
	 * maps to the request's listener.
	 */
	private class TMOfferwallListener implements OfferwallListener {

		private Activity mActivity;
		private TapdaqAd mAdvert;

		TMOfferwallListener(Activity activity, TapdaqAd advert) {
			mActivity = activity;
			mAdvert = advert;
		}

		@Override
		public void onOfferwallAvailable(boolean available) {
		}

		@Override
		public void onOfferwallOpened() {
			if (mActivity != null) {
				mActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						getAdEventHandler().OnDidDisplay(mAdvert);
					}
				});

			}
		}

		@Override
		public void onOfferwallShowFailed(final IronSourceError ironSourceError) {
			if (mActivity != null) {
				mActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Unlike IronSourceListener, keeps IronSource's own error code.
						getAdEventHandler().OnDidFailToDisplay(
								mAdvert, new TMAdError(ironSourceError.getErrorCode(), ironSourceError.getErrorMessage()));
					}
				});
			}

		}

		@Override
		public boolean onOfferwallAdCredited(final int credits, final int totalCredits, final boolean totalCreditsFlag) {
			if (mActivity != null) {
				mActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {

						// Keys are plain strings that the receiving listener must match, and
						// credit values are boxed Integers and Booleans.
						Map<Object, Object> eventData = new HashMap<>();
						eventData.put("Event", "onOfferwallAdCredited");
						eventData.put("Network", getName());
						eventData.put("Credits", credits);
						eventData.put("TotalCredits", totalCredits);
						eventData.put("TotalCreditsFlag", totalCreditsFlag);

						TMListenerHandler.DidCustomEvent(mAdvert.getAdRequest().getListener(), eventData);

					}
				});
			}
			// Returns true in every case, including when the activity has already been cleared and
			// no event is posted.
			return true;

		}

		@Override
		public void onGetOfferwallCreditsFailed(final IronSourceError ironSourceError) {
			if (mActivity != null) {
				mActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {

						// Carries the failure's code and message under the keys ErrorCode and
						// ErrorMessage, alongside Event and Network.
						Map<Object, Object> eventData = new HashMap<>();
						eventData.put("Event", "onGetOfferwallCreditsFailed");
						eventData.put("Network", getName());
						eventData.put("ErrorCode", ironSourceError.getErrorCode());
						eventData.put("ErrorMessage", ironSourceError.getErrorMessage());

						TMListenerHandler.DidCustomEvent(mAdvert.getAdRequest().getListener(), eventData);

					}
				});
			}

		}

		@Override
		public void onOfferwallClosed() {
			if (mActivity != null) {
				final Activity activity = mActivity;
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						getAdEventHandler().OnDidClose(activity, mAdvert);
					}
				});
			}
			// Cleared after close so that any callback arriving later on this listener is ignored.
			mActivity = null;
		}
	}

}
