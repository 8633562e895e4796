package com.ralretra.florence.utils;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.SimpleTimeZone;

/**
 * Times at a place's UTC offset (milliseconds, as the weather data gives it once converted from
 * hours) and today's date text.
 */
public class TimeFormatter {

    /**
     * The current time at the given UTC offset.
     */
    public static String formatTime(int offsetMillis, String pattern) {
        return formatTime(System.currentTimeMillis(), offsetMillis, pattern);
    }

    /**
     * The instant utcMillis as the clock at the given UTC offset shows it.
     */
    public static String formatTime(long utcMillis, int offsetMillis, String pattern) {
        // The default locale is used so month and day names follow the device language.
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());
        // A fixed offset with no daylight saving: -18,000,000 ms shows 12:00 UTC as 07:00.
        format.setTimeZone(new SimpleTimeZone(offsetMillis, "GMT"));
        return format.format(utcMillis);
    }

    /**
     * Day and month of millis on the device's clock, as digits and '/' only (e.g. "24/12"): the
     * widgets also splice it into a date pattern, where these characters stay literal.
     */
    public static String formatDate(Context context, long millis) {
        // Locale.US keeps the digits ASCII whatever the device language is.
        return new SimpleDateFormat(WeatherFormatter.getDatePattern(context), Locale.US).format(millis);
    }
}
