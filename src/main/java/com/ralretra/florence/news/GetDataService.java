/*
 * Started service that takes the first saved address, gets weather for it and then shows a weather
 * news dialog with a native ad. Weather comes from storage if it was updated within 15 minutes;
 * otherwise a WeatherRequest fetches it and replies through onSuccess or onFailure. onSuccess
 * parses the JSON, saves it for the address, notifies WeatherFormatter and opens the dialog; an
 * empty reply, an exception or a request failure stops the service instead. Ads load alongside: an
 * install ad first, then a content ad only if that fails. A view that arrives is pushed into an
 * open dialog or attached when the dialog opens. Dismissing the dialog stops the service.
 */
package com.ralretra.florence.news;

import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.IBinder;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.formats.NativeAppInstallAdView;
import com.google.android.gms.ads.formats.NativeContentAdView;
import com.google.gson.Gson;
import com.utility.DebugLog;
import com.utility.UtilsLib;
import com.ralretra.florence.AppConfig;
import com.ralretra.florence.R;
import com.ralretra.florence.network.RequestType;
import com.ralretra.florence.network.ServiceCallback;
import com.ralretra.florence.network.WeatherRequest;
import com.ralretra.florence.utils.AdLoader;
import com.ralretra.florence.utils.JsonParser;
import com.ralretra.florence.utils.WeatherFormatter;
import com.ralretra.florence.database.ApplicationModules;
import com.ralretra.florence.models.Location.Address;
import com.ralretra.florence.models.weather.WeatherEntity;

import java.util.List;

public class GetDataService extends Service implements DialogInterface.OnDismissListener, ServiceCallback
{
	private Context			mContext;

	private WeatherEntity	mWeatherEntity;

	/**
	 * Created only when storage is missing or stale; onSuccess uses its presence to tell a network
	 * reply from a stored one.
	 */
	private WeatherRequest	mWeatherRequest;

	/**
	 * First saved address; its coordinates key both the lookup in onCreate and the save in
	 * onSuccess.
	 */
	private Address			mAddress;

	@Override
	public IBinder onBind(Intent intent) {

		// Started, not bound: null refuses binding.
		return null;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		mContext = this;
		// Only the first address is used; with none there is nothing to fetch, so the service
		// stops at once.
		List<Address> list = ApplicationModules.getAddressList(mContext);
		if (list == null || list.isEmpty())
		{
			stopSelf();
			return;
		}
		try
		{

			mAddress = list.get(0);
			// A null result falls to the request branch; the limit 900000 ms is 15 × 60 × 1000, so
			// data 14 minutes old is replayed and 16 minutes old is refetched.
			mWeatherEntity = ApplicationModules.getInstants().getWeatherData(mContext, mAddress.getGeometry().getLocation().getLat(), mAddress.getGeometry().getLocation().getLng());
			// Cached weather data is reused for up to 15 minutes
			if (mWeatherEntity != null
					&& System.currentTimeMillis() - mWeatherEntity.getUpdatedTime() <= 900000L)
			{

				// Reserializes the cached entity so it goes through the same onSuccess path as a
				// network reply.
				Gson gson = new Gson();
				String result = gson.toJson(mWeatherEntity);
				// It keeps its updated time: only a network reply renews it.
				onSuccess(RequestType.WEATHER_REQUEST, result, "");
			}
			else
			{
				// The service is its own callback, so the reply lands in onSuccess or onFailure.
				mWeatherRequest = new WeatherRequest(RequestType.WEATHER_REQUEST, this);
				mWeatherRequest.requestWeather(mAddress.getGeometry().getLocation().getLat(), mAddress.getGeometry().getLocation().getLng(), 0L);
			}

		} catch (Exception e)
		{
			e.printStackTrace();
			// A missing geometry or location, or any other failure here, ends the service before
			// ads are requested.
			stopSelf();
			return;
		}

		// On reuse of stored data, onSuccess has already opened the dialog by now, so the ad
		// callbacks insert the view into it.
		loadInstallAd();
	}

	/**
	 * Non-null only while the dialog is open; ad callbacks use it to choose between pushing a view
	 * now and leaving it for showNewsDialog.
	 */
	private WeatherNewsDialog	mNewsDialog;

	@SuppressWarnings("deprecation")
	private void showNewsDialog()
	{
		mNewsDialog = new WeatherNewsDialog();
		// The service is passed in and implements OnDismissListener, so closing the dialog leads
		// to onDismiss.
		mNewsDialog.show(mContext, this);
		// An ad that loaded before the dialog opened is attached now; the install ad is checked
		// before the content ad.
		if (mInstallAdView != null)
		{
			mNewsDialog.showInstallAdView(mInstallAdView);
		}
		else if (mContentAdView != null)
		{
			mNewsDialog.showContentAdView(mContentAdView);
		}
	}

	private NativeAppInstallAdView	mInstallAdView;

	@SuppressWarnings("deprecation")
	private void loadInstallAd()
	{
		// No ad is requested when ads are off in AppConfig or there is no network; the dialog then
		// shows without one.
		if (AppConfig.adsEnabled
				&& UtilsLib.isNetworkConnect(mContext))
		{
			DebugLog.loge("");

			// Install and content ads use the same ad unit string resource.
			AdLoader.loadNativeAppInstallAd(mContext, mContext.getString(R.string.advanced_native_weather_news), nativeAppInstallAd ->
			{
				if (mContext != null)
				{
					mInstallAdView = AdLoader.createAppInstallAdView(mContext, nativeAppInstallAd);
					// If the dialog is open the view goes straight in; otherwise showNewsDialog
					// attaches it later.
					if (mNewsDialog != null)
					{
						mNewsDialog.showInstallAdView(mInstallAdView);
					}
				}
			}, new AdListener()
			{

				@Override
				public void onAdFailedToLoad(int err)
				{
					super.onAdFailedToLoad(err);
					// A failed install ad falls back to one content-ad attempt.
					loadContentAd();
				}

			});
		}
	}

	/**
	 * Fallback view, filled only after the install ad failed.
	 */
	private NativeContentAdView	mContentAdView;

	@SuppressWarnings("deprecation")
	private void loadContentAd()
	{
		// Same gate as the install ad, checked again when the fallback runs.
		if (AppConfig.adsEnabled
				&& UtilsLib.isNetworkConnect(mContext))
		{
			DebugLog.loge("");

			AdLoader.loadNativeContentAd(mContext, mContext.getString(R.string.advanced_native_weather_news), nativeContentAd ->
			{

				if (mContext != null)
				{
					mContentAdView = AdLoader.createContentAdView(mContext, nativeContentAd);
					if (mNewsDialog != null)
					{
						mNewsDialog.showContentAdView(mContentAdView);
					}

				}
			}, new AdListener()
			{
				@Override
				public void onAdFailedToLoad(int err)
				{
					// No further fallback: the dialog stays without an ad.
					super.onAdFailedToLoad(err);

				}

			});
		}
	}

	@Override
	public void onDismiss(DialogInterface dialog)
	{
		if (mNewsDialog != null)
		{
			// Clearing the reference makes later ad callbacks skip the closed dialog.
			mNewsDialog.unbindViews();
			mNewsDialog = null;
		}
		stopSelf();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Default handling; all work starts in onCreate, which runs once per instance, so a second
		// start while running does not refetch.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onSuccess(RequestType id, String response, String formattedAddress)
	{
		// Only weather replies are handled; other types are ignored and leave the service running.
		if (id.equals(RequestType.WEATHER_REQUEST))
		{
			// An empty or null response ends the service without showing a dialog.
			if (response != null && !response.isEmpty())
			{
				try
				{
					// Parses either the network JSON or the reserialized stored entry.
					WeatherEntity weatherEntity = JsonParser.fromJson(response, WeatherEntity.class);
					if (weatherEntity != null)
					{
						weatherEntity.setAddressFormatted(mAddress.getFormatted_address());
						// A network reply (the request exists only then) marks data fresh for the
						// 15-minute cache check in onCreate.
						if (mWeatherRequest != null)
						{
							weatherEntity.setUpdatedTime(System.currentTimeMillis());
						}
						if (mAddress != null)
						{
							// Coordinates are saved as strings, under the same address read in
							// onCreate.
							String lat = String.valueOf(mAddress.getGeometry().getLocation().getLat());
							String lng = String.valueOf(mAddress.getGeometry().getLocation().getLng());
							ApplicationModules.getInstants().saveWeatherData(mContext, lat, lng, weatherEntity);
						}

						// Runs after the save, so the new entry is already stored.
						WeatherFormatter.onWeatherDataUpdated(mContext);
					}
					// The dialog opens even when parsing gave null, as long as nothing threw.
					showNewsDialog();

				} catch (Exception e)
				{
					e.printStackTrace();
					// A parse or save failure stops the service without a dialog.
					stopSelf();
				}
			}
			else
			{
				stopSelf();
			}
		}
	}

	@Override
	public void onFailure(RequestType id, int errCode, String message)
	{
		// Any request failure ends the service; no dialog opens.
		stopSelf();

	}

}
