/*
 * Runs one refresh per start: it reads the saved current-location address, shows the cached
 * weather at once, then either stops or fetches fresh weather. The answer comes back through the
 * ServiceCallback methods, which cache it, show it and end the service. The address field is set
 * in onStartCommand and read again by showNotification and onSuccess, so both rely on a start that
 * passed the checks first. Every path ends in stopSelf, and START_NOT_STICKY keeps the system from
 * restarting the service on its own.
 */
package com.ralretra.florence.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v7.app.NotificationCompat;

import com.utility.UtilsLib;
import com.ralretra.florence.MainActivity;
import com.ralretra.florence.R;
import com.ralretra.florence.database.ApplicationModules;
import com.ralretra.florence.database.PreferenceHelper;
import com.ralretra.florence.models.Location.Address;
import com.ralretra.florence.models.weather.Currently;
import com.ralretra.florence.models.weather.WeatherEntity;
import com.ralretra.florence.network.RequestType;
import com.ralretra.florence.network.ServiceCallback;
import com.ralretra.florence.network.WeatherRequest;
import com.ralretra.florence.utils.JsonParser;
import com.ralretra.florence.utils.WeatherFormatter;

/**
 * Keeps an ongoing notification with the weather at the current location (KEY_OBJECT_ADDRESS)
 * while KEY_NOTIFICATION_ONGOING is on; LocationService starts it at once and every 30 minutes.
 * The cached weather is shown, and fetched again when missing or older than 15 minutes.
 */
public class NotificationService extends Service implements ServiceCallback {

    /**
     * One id serves notify, cancel and the content PendingIntent's request code, so each refresh
     * replaces the same notification.
     */
    static final int NOTIFICATION_ID = 1101;

    private Address address;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        address = (Address) PreferenceHelper.getObjectSPR("KEY_OBJECT_ADDRESS", Address.class, this);
        // When the setting is off or the address has no coordinates, the ongoing notification is
        // removed rather than left stale.
        if (!PreferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING", this) || address == null
                || address.getGeometry() == null || address.getGeometry().getLocation() == null) {
            NotificationManagerCompat.from(this).cancel(NOTIFICATION_ID);
            stopSelf();
            return START_NOT_STICKY;
        }
        double lat = address.getGeometry().getLocation().getLat();
        double lng = address.getGeometry().getLocation().getLng();
        // The cache is keyed by these coordinates, the same ones onSuccess saves under.
        WeatherEntity weather = ApplicationModules.getInstants().getWeatherData(this, lat, lng);
        if (weather != null) {
            showNotification(weather);
        }
        // 900000 ms is 15 minutes: weather updated at 10:00 is shown as is at 10:10 and fetched
        // again from 10:15. Without a network the cached copy stays, and with no cache nothing is
        // shown before the service stops.
        if ((weather == null || System.currentTimeMillis() - weather.getUpdatedTime() >= 900000L)
                && UtilsLib.isNetworkConnect(this)) {
            // stops itself when the answer arrives
            new WeatherRequest(RequestType.NOTIFI_WEATHER, this).requestWeather(lat, lng, 0L);
        } else {
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    private void showNotification(WeatherEntity weather) {
        Currently current = weather.getCurrently();
        // A forecast without a current block leaves the last notification as it was.
        if (current == null) {
            return;
        }
        // Server temperatures are °F, so 71.6 shows as 72°F, or as 22°C since (71.6 - 32) * 5 / 9
        // = 22.
        String temperature = WeatherFormatter.isFahrenheit(this)
                ? Math.round(current.getTemperature()) + "°F"
                : Math.round(WeatherFormatter.fahrenheitToCelsius(current.getTemperature())) + "°C";
        String text = getString(R.string.notification_ongoing_text, temperature,
                WeatherFormatter.translateSummary(current.getSummary(), this));

        Intent mainActivity = new Intent(this, MainActivity.class);
        mainActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_UPDATE_CURRENT with the fixed request code reuses one PendingIntent across
        // refreshes.
        Notification n = new NotificationCompat.Builder(this)
                .setContentIntent(PendingIntent.getActivity(this, NOTIFICATION_ID, mainActivity,
                        PendingIntent.FLAG_UPDATE_CURRENT))
                .setContentTitle(address.getFormatted_address())
                .setContentText(text)
                .setSmallIcon(WeatherFormatter.getIconResource(current.getIcon()))
                .setOngoing(true)
                .build();
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, n);
    }

    @Override
    public void onSuccess(RequestType requestType, String response, String message) {
        // An empty or malformed body parses to null, so nothing is saved or shown, but the service
        // still stops.
        WeatherEntity weather = JsonParser.fromJson(response, WeatherEntity.class);
        if (weather != null) {
            // This receive time is what the 15-minute check in onStartCommand compares against.
            weather.setUpdatedTime(System.currentTimeMillis());
            weather.setAddressFormatted(address.getFormatted_address());
            ApplicationModules.getInstants().saveWeatherData(this,
                    address.getGeometry().getLocation().getLat(),
                    address.getGeometry().getLocation().getLng(), weather);
            showNotification(weather);
        }
        stopSelf();
    }

    @Override
    public void onFailure(RequestType requestType, int responseCode, String message) {
        // A failure keeps whatever is already shown; the next start tries again.
        stopSelf();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }
}
