/*
 * Listens for broadcasts and acts only on screen-on; other actions are only logged. On screen-on
 * it asks WeatherNewsSettings whether weather news should show and, if so, starts GetDataService,
 * which fetches weather and opens the news dialog. Errors from starting the service are caught and
 * printed, not thrown.
 */
package com.ralretra.florence.news;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.utility.DebugLog;

public class ScreenStateReceiver extends BroadcastReceiver
{

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		DebugLog.loge("action: " + action);
		// A broadcast may carry no action, so null is checked first.
		if (action != null
				&& action.equals(Intent.ACTION_SCREEN_ON))
		{
			startWeatherNewsService(context);
		}
	}

	public void startWeatherNewsService(Context mContext)
	{
		// shouldShowWeatherNews is called twice: once for the log and once for the decision.
		DebugLog.loge("can Show Weather News: " + WeatherNewsSettings.shouldShowWeatherNews(mContext));
		if (WeatherNewsSettings.shouldShowWeatherNews(mContext))
		{
			try
			{
				Intent service = new Intent(mContext, GetDataService.class);
				service.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// Starting a service that is already running does not create a second instance, so
				// repeated screen-on events reuse it.
				mContext.startService(service);
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}
}
