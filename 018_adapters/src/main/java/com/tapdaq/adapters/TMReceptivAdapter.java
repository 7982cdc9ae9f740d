/*
 * Connects Tapdaq's video and rewarded-video requests to the MediabrixAPI singleton. initialise
 * creates one AdListener, and only when the activity and both credentials are present; every load
 * and show call then relies on that listener. Each load or show method rebinds the listener
 * through setData and passes the request's zone id to the SDK. The SDK's callbacks set the two
 * ready flags, which isAdReady reads to gate showing. They also forward load, display, click,
 * reward and close events to the ad event handler on the UI thread.
 */
package com.tapdaq.adapters;

import android.app.Activity;
import android.content.Context;

import com.mediabrix.android.BuildConfig;
import com.mediabrix.android.api.IAdEventsListener;
import com.mediabrix.android.api.MediabrixAPI;
import com.mediabrix.android.core.AdViewActivity;
import com.mediabrix.android.core.ClickOutActivity;
import com.tapdaq.sdk.adnetworks.TDAdRequest;
import com.tapdaq.sdk.adnetworks.TapdaqAd;
import com.tapdaq.sdk.common.TMAdError;
import com.tapdaq.sdk.common.TMAdapter;
import com.tapdaq.sdk.helpers.TLog;
import com.tapdaq.sdk.listeners.TMAdListenerBase;
import com.tapdaq.sdk.model.launch.TMReward;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class TMReceptivAdapter extends TMAdapter
{
	/**
	 * Stays null unless initialise passed its activity and credential checks, so load and show
	 * calls before that point have no listener to bind.
	 */
	private AdListener mAdListener;
	/**
	 * Set by onAdReady and cleared by onAdClosed, based on the type of the advert last loaded or
	 * shown in the event's zone.
	 */
	private boolean mIsVideoReady;
	/**
	 * The same as mIsVideoReady, for rewarded (type 3) adverts.
	 */
	private boolean mIsRewardedVideoReady = false;

	public String getAdapterVersion()
	{
		return "6.4.0";
	}

	@Override
	public String getSdkVersion() // Falls back to the default version if the field can't be read by reflection
	{
		try
		{
			Field field = BuildConfig.class.getDeclaredField("VERSION_NAME");
			// The field is static, so Field.get ignores its argument and reads the class value.
			return (String) field.get(String.class);
		}
		catch (Exception ex)
		{
			TLog.error(ex);

			return super.getSdkVersion();
		}
	}

	public int getID()
	{
		return 11;
	}

	@Override
	public void initialise(Activity activity)
	{
		// The base initialise runs before the credential check, so it still runs when credentials
		// are missing and the SDK is not set up.
		super.initialise(activity);

		if (activity != null && getBaseUrl(activity) != null && getAppId(activity) != null)
		{
			MediabrixAPI.setDebug(TLog.isDebugEnabled());
			// onResume is called with the activity before initialize, and again before each load
			// and show below.
			MediabrixAPI.getInstance().onResume(activity);

			mAdListener = new AdListener(activity);
			MediabrixAPI.getInstance().initialize(activity, getBaseUrl(activity), getAppId(activity), mAdListener);
		}
	}

	public boolean hasCredentials(Context context)
	{
		return (getAppId(context) != null && getBaseUrl(context) != null);
	}

	public boolean hasRequiredActivities(Context context)
	{
		return IsActivityAvailable(context, AdViewActivity.class) && IsActivityAvailable(context, ClickOutActivity.class);
	}

	public boolean canDisplayVideo(Context context)
	{
		return getVideoId(context) != null;
	}

	public boolean canDisplayRewardedVideo(Context context)
	{
		return getRewardedVideoId(context) != null;
	}

	public boolean isAdReady(Activity context, TDAdRequest adRequest)
	{
		// Only types 2 and 3 can be ready; any other type returns false, so the show methods do
		// nothing for it.
		switch (adRequest.getType())
		{
		case 2: // video
			return mIsVideoReady;

		case 3: // rewarded video
			return mIsRewardedVideoReady;

		default:
			return false;
		}
	}

	public void loadVideo(Activity activity, TDAdRequest adRequest)
	{
		// The advert gets a load timeout; if the zone id is missing, the failure is reported at
		// once with error 1001 and the SDK is not called.
		TapdaqAd advert = new TapdaqAd(getStatsManager(), adRequest, getName(), getTimeout(adRequest.getType()), isPublisherKeys(), getVersionID(activity)).withTimeout(activity, adRequest);

		if (getVideoId(activity) != null)
		{
			MediabrixAPI.getInstance().onResume(activity);

			// The single listener is rebound to this request, so a later load or show replaces the
			// advert and Tapdaq listener of any earlier one still pending; only the ready event
			// and the close's ready flag find their request by zone.
			mAdListener.setData(activity, advert, adRequest.getListener());

			// The result does not come back from this call; it arrives through onAdReady or
			// onAdUnavailable on the listener.
			MediabrixAPI.getInstance().load(activity, getVideoId(activity));
		}
		else
		{
			TMAdError error = new TMAdError(1001, "Ad config ID missing");
			getAdEventHandler().OnDidFailToLoad(activity, advert, adRequest, error);
		}
	}

	public void loadRewardedVideo(Activity activity, TDAdRequest adRequest)
	{
		TapdaqAd advert = new TapdaqAd(getStatsManager(), adRequest, getName(), getTimeout(adRequest.getType()), isPublisherKeys(), getVersionID(activity)).withTimeout(activity, adRequest);

		if (getRewardedVideoId(activity) != null)
		{
			MediabrixAPI.getInstance().onResume(activity);

			mAdListener.setData(activity, advert, adRequest.getListener());

			MediabrixAPI.getInstance().load(activity, getRewardedVideoId(activity));
		}
		else
		{
			TMAdError error = new TMAdError(1001, "Ad config ID missing");
			getAdEventHandler().OnDidFailToLoad(activity, advert, adRequest, error);
		}
	}

	public void showVideo(Activity activity, TDAdRequest adRequest)
	{
		// No timeout is attached when showing; if the ad is not ready, nothing is shown and no
		// event is dispatched.
		TapdaqAd advert = new TapdaqAd(getStatsManager(), adRequest, getName(), getTimeout(adRequest.getType()), isPublisherKeys(), getVersionID(activity));

		if (isAdReady(activity, adRequest))
		{
			MediabrixAPI.getInstance().onResume(activity);

			mAdListener.setData(activity, advert, adRequest.getListener());

			// The same zone id as the load, which is the key setData just refreshed for
			// onAdClosed.
			MediabrixAPI.getInstance().show(activity, getVideoId(activity));
		}
	}

	@Override
	public void showRewardedVideo(Activity activity, TDAdRequest request, String hashed_user_id)
	{
		// The base class handles the hashed user id before the show proceeds.
		super.showRewardedVideo(activity, request, hashed_user_id);

		TapdaqAd advert = new TapdaqAd(getStatsManager(), request, getName(), getTimeout(request.getType()), isPublisherKeys(), getVersionID(activity));

		if (isAdReady(activity, request))
		{
			MediabrixAPI.getInstance().onResume(activity);

			mAdListener.setData(activity, advert, request.getListener());

			MediabrixAPI.getInstance().show(activity, getRewardedVideoId(activity));
		}
	}

	@Override
	public void onResume(Context context)
	{
		super.onResume(context);

		MediabrixAPI.getInstance().onResume(context);
	}

	@Override
	public void onPause(Context context)
	{
		super.onPause(context);

		MediabrixAPI.getInstance().onPause(context);
	}

	/**
	 * Keeps the most recently bound activity and advert for show, click, reward and failure
	 * events, plus per-zone maps for ready and close events.
	 */
	private class AdListener implements IAdEventsListener
	{
		private Activity mActivity;
		private TapdaqAd mAdvert;
		/**
		 * Keyed by zone id; setData overwrites entries and nothing removes them, so a close after
		 * destroy can still find the advert type.
		 */
		private final Map<String, Activity> mActivities = new HashMap<>();
		private final Map<String, TapdaqAd> mAdverts = new HashMap<>();
		private boolean mHasRewardedUser = false;

		AdListener(Activity activity)
		{
			mActivity = activity;
		}

		void setData(Activity activity, TapdaqAd advert, TMAdListenerBase listener)
		{
			mActivity = activity;
			mAdvert = advert;
			// A type-2 advert is stored under the video zone; any other type goes under the
			// rewarded zone.
			String zone = advert.getType() == 2 ? getVideoId(activity) : getRewardedVideoId(activity);
			mActivities.put(zone, activity);
			mAdverts.put(zone, advert);
			// Cleared for each new binding, so a close with no reward confirmation since the last
			// bind reports an unrewarded result.
			mHasRewardedUser = false;

			mAdvert.setAdListener(listener);
		}

		void destroy()
		{
			mActivity = null;
			mAdvert = null;
		}

		public void onStarted(final String message)
		{
			TLog.debug(String.format(Locale.ENGLISH, " %s - onStarted: %s", getName(), message));

			// A waiting, failed or timed-out status is set back to INITIATED; other statuses are
			// left unchanged.
			if (isWaitingState() || getStatus() == ADAPTER_STATUS.FAILED || getStatus() == ADAPTER_STATUS.TIMEOUT)
			{
				setState(mActivity, ADAPTER_STATUS.INITIATED);
			}

			// After destroy, onAdShown and similar callbacks dispatch nothing until setData rebinds
			// the listener; onAdReady dispatches only for a zone that was loaded.
			destroy();
		}

		public void onAdRewardConfirmation(final String target)
		{
			TLog.debug(String.format(Locale.ENGLISH, " %s - onAdRewardConfirmation: %s", getName(), target));

			// Only a bound rewarded advert is rewarded; the reward is looked up by its placement
			// tag.
			if (mActivity != null && mAdvert.getType() == 3)
			{
				final TMReward reward = getReward(mAdvert.getPlacementTag());
				final Activity activity = mActivity;
				final TapdaqAd advert = mAdvert;

				activity.runOnUiThread(new Runnable()
				{
					public void run()
					{
						// Set inside the UI runnable; onAdClosed posts its runnable to the same
						// thread later, so that runnable sees this flag.
						mHasRewardedUser = true;
						getAdEventHandler().OnRewardVerified(activity, advert, reward, true);
					}
				});
			}
		}

		public void onAdClosed(final String target)
		{
			TLog.debug(String.format(Locale.ENGLISH, " %s - onAdClosed: %s", getName(), target));

			// The type comes from the zone map rather than mAdvert, which an earlier onStarted may
			// already have cleared.
			switch (mAdverts.get(target).getType())
			{
			case 2:
				mIsVideoReady = false;
				break;

			case 3:
				mIsRewardedVideoReady = false;
				break;
			}

			// Captured before destroy nulls the fields, so the runnable still has them on the UI
			// thread.
			final Activity activity = mActivity;
			final TapdaqAd advert = mAdvert;

			if (activity != null)
			{
				activity.runOnUiThread(new Runnable()
				{
					public void run()
					{
						// A rewarded advert closed without confirmation reports an unrewarded
						// verification before the close event.
						if (!mHasRewardedUser && advert.getType() == 3)
							getAdEventHandler().OnRewardVerified(activity, advert, getReward(advert.getPlacementTag()), false);
						getAdEventHandler().OnDidClose(activity, advert);
					}
				});
			}

			destroy();
		}

		public void onAdReady(final String target)
		{
			TLog.debug(String.format(Locale.ENGLISH, " %s - onAdReady: %s", getName(), target));
			// The zone picks the request, as a video and a rewarded load may both be pending.
			final Activity activity = mActivities.get(target);
			final TapdaqAd advert = mAdverts.get(target);

			// Ready events for a zone that was never loaded are ignored.
			if (advert == null)
				return;

			switch (advert.getType())
			{
			case 2:
				mIsVideoReady = true;
				break;

			case 3:
				mIsRewardedVideoReady = true;
				break;
			}
			// The ready flag is set even when no activity is stored, but OnDidLoad is dispatched
			// only when one is.
			if (activity != null)
			{
				activity.runOnUiThread(new Runnable()
				{
					public void run()
					{
						getAdEventHandler().OnDidLoad(advert);
					}
				});
			}
		}

		public void onAdUnavailable(final String message)
		{
			TLog.debug(String.format(Locale.ENGLISH, " %s - onAdUnavailable: %s", getName(), message));

			// Every unavailable event uses error code 19000, whatever the SDK message says.
			final TMAdError error = new TMAdError(19000, "Failed to load ad");

			if (mActivity != null)
			{
				final Activity activity = mActivity;
				final TapdaqAd advert = mAdvert;
				mActivity.runOnUiThread(new Runnable()
				{

					public void run()
					{
						// The failure uses the advert's own request, so it matches the request
						// that was bound last.
						getAdEventHandler().OnDidFailToLoad(activity, advert, advert.getAdRequest(), error);
					}
				});
			}

			// After this, show and click events dispatch nothing until the next setData.
			destroy();
		}

		public void onAdShown(final String target)
		{
			TLog.debug(String.format(Locale.ENGLISH, " %s - onAdShown: %s", getName(), target));

			if (mActivity != null)
			{
				// Only the advert is captured; the runnable does not need the activity.
				final TapdaqAd advert = mAdvert;
				mActivity.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						getAdEventHandler().OnDidDisplay(advert);
					}
				});
			}
		}

		public void onAdClicked(final String target)
		{
			TLog.debug(String.format(Locale.ENGLISH, " %s - onAdClicked: %s", getName(), target));

			if (mActivity != null)
			{
				final TapdaqAd advert = mAdvert;
				mActivity.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						getAdEventHandler().OnDidClick(advert);
					}
				});
			}
		}
	}
}
