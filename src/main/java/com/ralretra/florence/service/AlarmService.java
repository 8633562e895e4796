/*
 * Runs from an intent that carries a target hour and posts a notification with the current
 * temperature and summary for the user's place. It notifies at most once per date and hour.
 * onHandleIntent checks the time window and a stored date-hour flag. loadWeather then picks an
 * address and shows the cached weather at once. If that data is missing or older than 15 minutes
 * and a network is available, it also requests fresh data. The reply arrives in onSuccess, which
 * parses it, shows the notification again and saves the result under the address's coordinates.
 */
package com.ralretra.florence.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v7.app.NotificationCompat;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.reflect.TypeToken;
import com.utility.DebugLog;
import com.utility.SharedPreference;
import com.utility.UtilsLib;
import com.ralretra.florence.MainActivity;
import com.ralretra.florence.network.WeatherRequest;
import com.ralretra.florence.network.ServiceCallback;
import com.ralretra.florence.network.RequestType;
import com.ralretra.florence.utils.JsonParser;
import com.ralretra.florence.utils.WeatherFormatter;
import com.ralretra.florence.database.ApplicationModules;
import com.ralretra.florence.database.Preference;
import com.ralretra.florence.database.PreferenceHelper;
import com.ralretra.florence.models.Location.Address;
import com.ralretra.florence.models.weather.Currently;
import com.ralretra.florence.models.weather.WeatherEntity;

import java.lang.reflect.Type;

public class AlarmService extends IntentService implements Response.ErrorListener, ServiceCallback {
    
    /**
     * Read from the local store in loadWeather and replaced by the parsed response in onSuccess;
     * while it is null, no notification is posted.
     */
    private WeatherEntity weather;
    private Address address = new Address();
    /**
     * Used as the notification title; it is set only when the chosen address has coordinates.
     */
    private String addressName;
    
    public AlarmService() {
        super(AlarmService.class.getName());
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        DebugLog.loge("AlarmService - onHandleIntent");
        if ((intent != null) && (intent.getExtras() != null)
                && (intent.getExtras().containsKey("HOUR_OF_DAY"))) {
            int hour = intent.getExtras().getInt("HOUR_OF_DAY");
            int currentHour = Integer.parseInt(UtilsLib
                    .getDateTime(System.currentTimeMillis(), "HH"));
            int currentMinute = Integer.parseInt(UtilsLib
                    .getDateTime(System.currentTimeMillis(), "mm"));
            
            DebugLog.loge("hour: " + hour);
            DebugLog.loge("currentHour: " + currentHour);
            DebugLog.loge("currentMinutes: " + currentMinute);
            
            String currentDate = UtilsLib
                    .getDateTime(System.currentTimeMillis(), "dd/MM/yyyy");
            // The current date followed by the target hour, such as the date plus " 7" for hour 7.
            // Storing it is what stops a second run in the same window from notifying again.
            String flag = currentDate + " " + hour;
            
            DebugLog.loge("CurrentDate: " + currentDate);
            DebugLog.loge("flag: " + flag);
            DebugLog.loge("old flag: " + SharedPreference
                    .getString(this, "com.ralretra.florence.DAILY_NOTIFICATION_FLAG", ""));
            
            // True only when the current hour equals the requested one, the minute is 0 to 5, and
            // the stored flag differs from today's. Example with hour 7: a run at 07:03 qualifies
            // the first time. A repeat at 07:04 finds the same flag and is skipped. A run at 07:06
            // falls outside the window.
            boolean willUpdated = (hour == currentHour && currentMinute <= 5)
                    && !SharedPreference
                    .getString(this, "com.ralretra.florence.DAILY_NOTIFICATION_FLAG", "").equals(
                            flag);
            
            if (willUpdated) {
                // The flag is written before loading, so a load that finds no address or gets no
                // reply still counts as that hour's run for the day.
                SharedPreference.setString(this, "com.ralretra.florence.DAILY_NOTIFICATION_FLAG", flag);
                loadWeather();
            }
            
        }
    }
    
    /**
     * Shows the current weather as a notification.
     */
    @SuppressWarnings("deprecation")
    private void showWeatherNotification() {
        
        Intent mainActivity = new Intent(this, MainActivity.class);
        
        int flags = Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP;
        mainActivity.setFlags(flags);
        
        if (weather != null) {
            Currently current = weather.getCurrently();
            String temperature = Math.round(WeatherFormatter.fahrenheitToCelsius(current
                    .getTemperature())) + "°C (" + WeatherFormatter
                    .translateSummary(current.getSummary(), this) + ")";
            // When the stored KEY_TEMPERATURE string parses to true, the text is replaced by the
            // raw value, rounded and labelled °F; for example, 68.4 shows as 68°F. Any other
            // value, including a missing one, keeps the Celsius text.
            if (Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_TEMPERATURE", this))) {
                temperature = Math.round(current.getTemperature())
                        + "°F (" + WeatherFormatter
                        .translateSummary(current.getSummary(), this) + ")";
            }
            int icon = WeatherFormatter.getIconResource(current.getIcon());
            NotificationManager nm = (NotificationManager) getSystemService(
                    Context.NOTIFICATION_SERVICE);
            Notification n;
            // Below Jelly Bean the support builder is used, and newer versions use the platform
            // builder. Both set the same intent, title, text, defaults and icon.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                n = new NotificationCompat.Builder(this)
                        .setContentIntent(PendingIntent.getActivity(this, 0,
                                mainActivity,
                                PendingIntent.FLAG_CANCEL_CURRENT))
                        .setContentTitle(addressName)
                        .setContentText(temperature)
                        .setDefaults(Notification.DEFAULT_ALL).setSmallIcon(
                                icon).build();
            } else {
                Notification.Builder builder = new Notification.Builder(this)
                        .setContentIntent(PendingIntent.getActivity(this, 0,
                                mainActivity,
                                PendingIntent.FLAG_CANCEL_CURRENT))
                        .setContentTitle(addressName)
                        .setContentText(temperature).setDefaults(
                                Notification.DEFAULT_ALL)
                        .setSmallIcon(icon);
                n = builder.build();
            }
            // Assigning replaces any flags the builder set and leaves only auto-cancel, so tapping
            // the notification dismisses it.
            n.flags = Notification.FLAG_AUTO_CANCEL;
            // The fixed id 1100 makes each post replace the previous one and lets loadWeather
            // cancel it.
            nm.notify(1100, n);
        }
    }
    
    /**
     * Get location data and load weather data
     */
    private void loadWeather() {
        boolean currentLocation = PreferenceHelper
                .getBooleanSPR("KEY_CURRENT_LOCATION", this);
        Type type = new TypeToken<Address>() {}.getType();
        // Cleared first so that, if neither lookup below finds an address, the field is null
        // rather than holding an earlier address.
        address = null;
        
        // With current location enabled, the saved address object is read. Otherwise the first
        // entry of the saved address list is used, if the list has any entries.
        if (currentLocation) {
            address = (Address) PreferenceHelper
                    .getObjectSPR("KEY_OBJECT_ADDRESS", type, this);
        } else {
            if (Preference
                    .getAddressList(this) != null && Preference
                    .getAddressList(this).size() != 0)
                address = Preference
                        .getAddressList(this).get(0);
        }
        
        // Without an address, any notification already posted under id 1100 is removed.
        if (address == null) {
            NotificationManagerCompat.from(this)
                    .cancel(1100);
        }
        
        if (address != null && address.getGeometry() != null && address
                .getGeometry().getLocation() != null) {
            addressName = address.getFormatted_address();
            
            double lat = address.getGeometry().getLocation().getLat();
            double lng = address.getGeometry().getLocation().getLng();
            
            weather = ApplicationModules.getInstants().getWeatherData(this,
                    lat, lng);
            // This is called before the freshness check, so cached data appears right away even
            // when a fresh request follows. With nothing cached, weather is null and nothing is
            // posted here.
            showWeatherNotification();
            // check data outdate (15 minutes)
            if (weather != null && System.currentTimeMillis() - weather
                    .getUpdatedTime() < 900000L) {
                DebugLog.loge("\nUse data in DB - Data updated: " + UtilsLib
                        .getDateTime(weather.getUpdatedTime(),
                                "dd-MM-yyyy HH:mm:ss"));
            } else {// download weather info
                // When offline with stale or missing data, nothing more happens and any
                // notification posted above stays as it is.
                if (UtilsLib.isNetworkConnect(this)) {
                    // download weather
                    WeatherRequest weatherRequest = new WeatherRequest(
                            RequestType.NOTIFI_WEATHER, this);
                    weatherRequest.requestWeather(lat, lng, 0L);
                }
            }
            
        }
    }
    
    @Override
    public void onSuccess(RequestType requestType, String response, String param) {
        // Only replies tagged NOTIFI_WEATHER are handled; replies for other request types are
        // ignored.
        if (requestType.equals(RequestType.NOTIFI_WEATHER)) {
            weather = JsonParser.fromJson(response, WeatherEntity.class);
            showWeatherNotification();
            // save weather info
            if (weather != null) {
                // Stamped with the time of receipt so that the 15-minute check in loadWeather
                // treats this data as fresh on later runs.
                weather.setUpdatedTime(System.currentTimeMillis());
                if (address != null) {
                    weather.setAddressFormatted(address
                            .getFormatted_address());
                    
                    // The weather is saved under the address's latitude and longitude as strings,
                    // along with its formatted address.
                    String lat =
                            String.valueOf(address.getGeometry().getLocation()
                                    .getLat());
                    String lng =
                            String.valueOf(address.getGeometry().getLocation()
                                    .getLng());
                    ApplicationModules.getInstants().saveWeatherData(this,
                            lat, lng, weather);
                }
            }
        }
        
    }
    
    @Override
    public void onFailure(RequestType requestType, int errorCode, String error) {
        
    }
    
    @Override
    public void onErrorResponse(VolleyError volleyError) {
        
    }
}
