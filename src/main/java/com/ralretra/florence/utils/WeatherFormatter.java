package com.ralretra.florence.utils;

import android.app.ActivityManager;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.Intent;

import com.ralretra.florence.R;
import com.ralretra.florence.database.PreferenceHelper;
import com.ralretra.florence.models.Precipitation;
import com.ralretra.florence.models.Pressure;
import com.ralretra.florence.models.WindSpeed;
import com.ralretra.florence.widgets.WidgetStore;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Turns the server's weather values (°F, mph, Dark Sky icon codes) into what the screens, widgets
 * and notifications show, and reads the display settings.
 */
public class WeatherFormatter {

    /** Fahrenheit setting, stored as the text "true" or "false". */
    public static final String KEY_TEMPERATURE = "KEY_TEMPERATURE";
    /** 12-hour clock setting (boolean). */
    public static final String KEY_TIME_FORMAT_12H = "KEY_TIME_FORMAT_12H";
    /** Show the full address instead of the short place name (boolean). */
    public static final String KEY_SHOW_FULL_ADDRESS = "KEY_SHOW_FULL_ADDRESS";

    /**
     * Order matters: index i is the compass point at i × 45°, clockwise from north.
     */
    private static final int[] DIRECTIONS = {R.string.direction_n, R.string.direction_ne,
            R.string.direction_e, R.string.direction_se, R.string.direction_s,
            R.string.direction_sw, R.string.direction_w, R.string.direction_nw};

    /**
     * Index i is phase i/8: 0 new, 2 first quarter, 4 full, 6 last quarter.
     */
    private static final int[] MOON_PHASES = {R.drawable.ic_moon_0, R.drawable.ic_moon_1,
            R.drawable.ic_moon_2, R.drawable.ic_moon_3, R.drawable.ic_moon_4,
            R.drawable.ic_moon_5, R.drawable.ic_moon_6, R.drawable.ic_moon_7};

    public static double fahrenheitToCelsius(double fahrenheit) {
        // e.g. 68 °F gives (68 - 32) × 5 / 9 = 20 °C; all in double, so nothing is truncated.
        return (fahrenheit - 32) * 5 / 9;
    }

    public static double mphToKmh(double mph) {
        // e.g. 10 mph gives 16.09 km/h.
        return mph * 1.609344;
    }

    public static double mphToMs(double mph) {
        // e.g. 10 mph gives 4.47 m/s.
        return mph * 0.44704;
    }

    public static String formatTemperature(long temperature) {
        return String.valueOf(temperature);
    }

    /**
     * The server already answers in English; the summary is shown as it comes.
     */
    public static String translateSummary(String summary, Context context) {
        return summary;
    }

    public static String getPrecipTypeText(Context context, String precipType) {
        if ("rain".equals(precipType)) {
            return context.getString(R.string.precip_rain);
        } else if ("snow".equals(precipType)) {
            return context.getString(R.string.precip_snow);
        } else if ("sleet".equals(precipType)) {
            return context.getString(R.string.precip_sleet);
        }
        // Any other code, null included, shows as no precipitation.
        return context.getString(R.string.precip_none);
    }

    /**
     * "N (band)": 0-2 Low, 3-5 Moderate, 6-7 High, 8-10 Very high, 11+ Extreme.
     */
    public static String getUvIndexText(Context context, double uvIndex) {
        // Rounded before banding, so 2.4 is Low while 2.5 rounds to 3 and is Moderate.
        long uv = Math.round(uvIndex);
        int band;
        if (uv <= 2) {
            band = R.string.uv_low;
        } else if (uv <= 5) {
            band = R.string.uv_moderate;
        } else if (uv <= 7) {
            band = R.string.uv_high;
        } else if (uv <= 10) {
            band = R.string.uv_very_high;
        } else {
            band = R.string.uv_extreme;
        }
        return uv + " (" + context.getString(band) + ")";
    }

    /**
     * The nearest of the 8 compass points for a bearing in degrees (0 = from the north).
     */
    public static String getWindDirection(double windBearing, Context context) {
        // Brings any bearing, whether negative or past 360, into [0, 360): -90 becomes 270.
        double bearing = ((windBearing % 360) + 360) % 360;
        // Rounds to the nearest 45°, and % 8 folds the top back to north: 350 / 45 = 7.78, which
        // rounds to 8 and becomes 0.
        return context.getString(DIRECTIONS[(int) Math.round(bearing / 45) % 8]);
    }

    public static String getWindSpeedName(Context context, WindSpeed windSpeed) {
        switch (windSpeed) {
            case Mph:
                return context.getString(R.string.unit_wind_mph);
            case Kmh:
                return context.getString(R.string.unit_wind_kmh);
            // Every other unit, m/s included, takes the m/s label.
            default:
                return context.getString(R.string.unit_wind_ms);
        }
    }

    public static String getPressureName(Context context, Pressure pressure) {
        switch (pressure) {
            case mmHg:
                return context.getString(R.string.unit_pressure_mmhg);
            case inHg:
                return context.getString(R.string.unit_pressure_inhg);
            case hPa:
                return context.getString(R.string.unit_pressure_hpa);
            // mbar and any other unit take the mbar label.
            default:
                return context.getString(R.string.unit_pressure_mbar);
        }
    }

    public static String getPrecipitationName(Context context, Precipitation precipitation) {
        switch (precipitation) {
            case mm:
                return context.getString(R.string.unit_precip_mm);
            // Anything but mm shows inches.
            default:
                return context.getString(R.string.unit_precip_in);
        }
    }

    public static String formatDayLabel(long millis, String timeZoneId, String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());
        // TimeZone.getTimeZone returns GMT for an unknown id, so a bad id gives GMT times.
        format.setTimeZone(TimeZone.getTimeZone(timeZoneId));
        return format.format(millis);
    }

    /**
     * Day and month as digits, in the order the device's locale writes them. Callers splice it into
     * a longer pattern, so it holds no text other than pattern letters and '/'.
     */
    public static String getDatePattern(Context context) {
        // Whichever of day or month comes first in the locale's order decides; the year is
        // ignored, so y, M, d gives MM/dd.
        for (char c : android.text.format.DateFormat.getDateFormatOrder(context)) {
            if (c == 'M') {
                return "MM/dd";
            } else if (c == 'd') {
                return "dd/MM";
            }
        }
        // When the order holds neither M nor d, the day goes first.
        return "dd/MM";
    }

    public static int getIconResource(String icon) {
        // Null is mapped to "" because a switch on a null String throws; unknown codes get the
        // default icon.
        switch (icon == null ? "" : icon) {
            case "clear-day":
                return R.drawable.ic_clear_day;
            case "clear-night":
                return R.drawable.ic_clear_night;
            case "rain":
                return R.drawable.ic_rain;
            case "snow":
                return R.drawable.ic_snow;
            case "sleet":
                return R.drawable.ic_sleet;
            case "wind":
                return R.drawable.ic_wind;
            case "fog":
                return R.drawable.ic_fog;
            case "cloudy":
                return R.drawable.ic_cloudy;
            case "partly-cloudy-day":
                return R.drawable.ic_partly_cloudy_day;
            case "partly-cloudy-night":
                return R.drawable.ic_partly_cloudy_night;
            default:
                return R.drawable.ic_weather_default;
        }
    }

    public static int getBackgroundResource(String icon) {
        // Same codes as getIconResource; null and unknown codes get the default background.
        switch (icon == null ? "" : icon) {
            case "clear-day":
                return R.drawable.bg_clear_day;
            case "clear-night":
                return R.drawable.bg_clear_night;
            case "rain":
                return R.drawable.bg_rain;
            case "snow":
                return R.drawable.bg_snow;
            case "sleet":
                return R.drawable.bg_sleet;
            case "wind":
                return R.drawable.bg_wind;
            case "fog":
                return R.drawable.bg_fog;
            case "cloudy":
                return R.drawable.bg_cloudy;
            case "partly-cloudy-day":
                return R.drawable.bg_partly_cloudy_day;
            case "partly-cloudy-night":
                return R.drawable.bg_partly_cloudy_night;
            default:
                return R.drawable.bg_weather_default;
        }
    }

    /**
     * Phase 0 (and 1) is a new moon, 0.25 the first quarter, 0.5 full, 0.75 the last quarter; the
     * nearest of 8 phase icons.
     */
    public static int getMoonPhaseIcon(double phase) {
        // e.g. 0.3 × 8 = 2.4 rounds to 2, the first quarter; 0.95 × 8 = 7.6 rounds to 8, which % 8
        // folds to a new moon.
        return MOON_PHASES[(int) Math.round(phase * 8) % 8];
    }

    /**
     * The location key: also the widget's stored address id and what pending fetches are matched
     * by. String.valueOf, so a double and a Double of the same value give the same key.
     */
    public static String buildAddressId(double lat, double lng) {
        // e.g. 45.5 and -73.6 give "45.5,-73.6". The result always holds a comma, so it is never
        // empty.
        return String.valueOf(lat) + "," + String.valueOf(lng);
    }

    public static boolean isFahrenheit(Context context) {
        // Stored as text; anything but "true" in any case, null included, means Celsius.
        return Boolean.parseBoolean(PreferenceHelper.getStringKey(KEY_TEMPERATURE, context));
    }

    public static boolean isTwelveHourFormat(Context context) {
        return PreferenceHelper.getBooleanSPR(KEY_TIME_FORMAT_12H, context);
    }

    public static boolean isShowFullAddress(Context context) {
        return PreferenceHelper.getBooleanSPR(KEY_SHOW_FULL_ADDRESS, context);
    }

    /**
     * True when the package has a running task that holds activities.
     */
    public static boolean isAppRunning(Context context, String packageName) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = manager.getRunningTasks(Integer.MAX_VALUE);
        if (tasks != null) {
            for (ActivityManager.RunningTaskInfo task : tasks) {
                // Only tasks that hold at least one activity count; a null base activity is
                // skipped.
                if (task.numActivities > 0 && task.baseActivity != null
                        && packageName.equals(task.baseActivity.getPackageName())) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Compared by fully qualified class name.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Updates every widget of this app: each of its providers gets ACTION_APPWIDGET_UPDATE with
     * its widget ids.
     */
    public static void onWeatherDataUpdated(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        for (AppWidgetProviderInfo info : manager.getInstalledProviders()) {
            // getInstalledProviders lists the providers of every app; only this package's
            // providers are updated.
            if (!context.getPackageName().equals(info.provider.getPackageName())) {
                continue;
            }
            int[] ids = manager.getAppWidgetIds(info.provider);
            // A provider with no placed widgets gets no broadcast.
            if (ids.length == 0) {
                continue;
            }
            Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            // The explicit component means only this provider receives the update.
            intent.setComponent(info.provider);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
            context.sendBroadcast(intent);
        }
    }

    /**
     * Reloads the widget's lists: their factories read the weather and the page again.
     */
    public static void notifyWidgetDataChanged(Context context, int appWidgetId) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        manager.notifyAppWidgetViewDataChanged(new int[]{appWidgetId}, R.id.widget_hourly_list);
        manager.notifyAppWidgetViewDataChanged(new int[]{appWidgetId}, R.id.widget_daily_list);
    }

    /**
     * The widget no longer shows as refreshing.
     */
    public static void clearWidgetPending(Context context, int appWidgetId) {
        // buildAddressId never returns "", so an empty id matches no pending fetch.
        WidgetStore.setAddressId(appWidgetId, "");
    }
}
