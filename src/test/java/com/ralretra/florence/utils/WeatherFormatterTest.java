/*
 * Unit tests of the formatting helpers: unit lists, unit conversions, UV bands, icon and
 * background lookups, wind bearings, moon phases, and time and date labels. Only the app's
 * resources are needed, so each helper is called statically with the test application as its
 * context.
 */
package com.ralretra.florence.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.ralretra.florence.R;
import com.ralretra.florence.models.Precipitation;
import com.ralretra.florence.models.Pressure;
import com.ralretra.florence.models.WindSpeed;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Every test calls WeatherFormatter, TimeFormatter or a unit model directly; the only thing the
 * tests share is the context.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class) // formatting needs resources only, not the app's start-up
public class WeatherFormatterTest {

    private final Context context = RuntimeEnvironment.getApplication();

    // The settings' choices are the unit names in declaration order.
    @Test
    public void unitListsFollowDeclarationOrder() {
        assertEquals(Arrays.asList("mph", "km/h", "m/s"), WindSpeed.getList(context));
        assertEquals(Arrays.asList("mmHg", "inHg", "hPa", "mbar"), Pressure.getList(context));
        assertEquals(Arrays.asList("mm", "in"), Precipitation.getList(context));
    }

    @Test
    public void convertsServerUnits() {
        // 212 °F is the boiling point, (212 − 32) × 5/9 = 100, and −40 is where both scales meet,
        // so a slip in the sign or the offset shows at once.
        assertEquals(100.0, WeatherFormatter.fahrenheitToCelsius(212), 1e-9);
        assertEquals(-40.0, WeatherFormatter.fahrenheitToCelsius(-40), 1e-9);
        // 10 mph × 1.609344 km per mile gives 16.09344 km/h, and 10 × 0.44704 gives 4.4704 m/s;
        // the tolerance allows only rounding error.
        assertEquals(16.09344, WeatherFormatter.mphToKmh(10), 1e-9);
        assertEquals(4.4704, WeatherFormatter.mphToMs(10), 1e-9);
    }

    @Test
    public void uvTextBandsAtTheirBoundaries() {
        // Each band is checked at both of its ends: 0–2 Low, 3–5 Moderate, 6–7 High, 8–10 Very
        // high, and 11 Extreme.
        String[][] cases = {{"0", "0 (Low)"}, {"2", "2 (Low)"}, {"3", "3 (Moderate)"},
                {"5", "5 (Moderate)"}, {"6", "6 (High)"}, {"7", "7 (High)"},
                {"8", "8 (Very high)"}, {"10", "10 (Very high)"}, {"11", "11 (Extreme)"}};
        for (String[] c : cases) {
            assertEquals(c[1], WeatherFormatter.getUvIndexText(context, Integer.parseInt(c[0])));
        }
    }

    @Test
    public void iconCodesMapToDistinctArtAndUnknownToDefault() {
        String[] codes = {"clear-day", "clear-night", "rain", "snow", "sleet", "wind", "fog",
                "cloudy", "partly-cloudy-day", "partly-cloudy-night"};
        Set<Integer> icons = new HashSet<>();
        Set<Integer> backgrounds = new HashSet<>();
        for (String code : codes) {
            icons.add(WeatherFormatter.getIconResource(code));
            backgrounds.add(WeatherFormatter.getBackgroundResource(code));
        }
        // A set as large as the code list proves that no two codes share an icon or a background.
        assertEquals(codes.length, icons.size());
        assertEquals(codes.length, backgrounds.size());
        // Both the empty code and a code outside the list fall back to the default art.
        assertEquals(R.drawable.ic_weather_default, WeatherFormatter.getIconResource(""));
        assertEquals(R.drawable.ic_weather_default, WeatherFormatter.getIconResource("hail"));
        assertEquals(R.drawable.bg_weather_default, WeatherFormatter.getBackgroundResource(""));
        // The default icon also differs from every known code's icon, so a fallback can be told
        // apart from a real condition.
        assertFalse(icons.contains(R.drawable.ic_weather_default));
    }

    @Test
    public void windBearingAndMoonPhaseWrapAround() {
        // 350° is within half a sector of 360°, so it wraps round to N; 45° and 270° fall exactly
        // on the NE and W sectors.
        assertEquals("N", WeatherFormatter.getWindDirection(350, context));
        assertEquals("NE", WeatherFormatter.getWindDirection(45, context));
        assertEquals("W", WeatherFormatter.getWindDirection(270, context));
        // Phase 0 and phase 1 are the same point of the cycle and must share an icon, while 0.5
        // lies half a cycle away and must not.
        assertEquals(WeatherFormatter.getMoonPhaseIcon(0), WeatherFormatter.getMoonPhaseIcon(1));
        assertNotEquals(WeatherFormatter.getMoonPhaseIcon(0), WeatherFormatter.getMoonPhaseIcon(0.5));
    }

    @Test
    public void timeAtAnOffsetAndDateLabelSafeInsideAPattern() {
        long utc = 1700000000000L; // 2023-11-14 22:13:20 UTC
        // 5.5 hours in milliseconds: 5.5 × 3,600,000 = 19,800,000.
        int offset = (int) (Float.parseFloat("5.5") * 60 * 60 * 1000);
        // 22:13:20 UTC plus 5 h 30 min is 03:43:20 on the next day.
        assertEquals("03:43", TimeFormatter.formatTime(utc, offset, "HH:mm"));
        // Minus five hours gives 17:13 on the same day.
        assertEquals("17:13", TimeFormatter.formatTime(utc, -5 * 3600 * 1000, "HH:mm"));

        String date = TimeFormatter.formatDate(context, utc);
        // Two digits, a slash and two digits: the label has no letters or quotes, which is what
        // lets it sit inside a SimpleDateFormat pattern.
        assertTrue(date, date.matches("[0-9]{2}/[0-9]{2}"));
        // the widgets splice it into a pattern: it must come out unchanged
        assertEquals("x " + date, new SimpleDateFormat("'x' " + date).format(utc));
    }
}
