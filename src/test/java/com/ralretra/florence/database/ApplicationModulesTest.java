/*
 * Robolectric tests of what ApplicationModules stores: weather saved with coordinates given as
 * text must be found again with double coordinates and also kept as the latest weather, and the
 * address list must put the detected place first only when the current-location setting is on.
 * Both tests read and write the app's shared preferences.
 */
package com.ralretra.florence.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.ralretra.florence.models.Location.Address;
import com.ralretra.florence.models.Location.Geometry;
import com.ralretra.florence.models.Location.Location;
import com.ralretra.florence.models.weather.WeatherEntity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ApplicationModulesTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void weatherSavedWithTextCoordinatesIsFoundWithNumbers() {
        WeatherEntity weather = new WeatherEntity();
        weather.setUpdatedTime(1234L);
        // Saved through the String overload, with the text String.valueOf gives for the numbers.
        ApplicationModules.getInstants().saveWeatherData(context,
                String.valueOf(43.7696), String.valueOf(11.2558), weather);

        ApplicationModules modules = ApplicationModules.getInstants();
        // The primitive and the boxed lookups both find the same entry.
        assertEquals(1234L, modules.getWeatherData(context, 43.7696, 11.2558).getUpdatedTime());
        assertEquals(1234L, modules.getWeatherData(context, Double.valueOf(43.7696),
                Double.valueOf(11.2558)).getUpdatedTime());
        // A change in the fourth decimal of the longitude finds nothing, so that digit is part of
        // the lookup.
        assertNull(modules.getWeatherData(context, 43.7696, 11.2559));
        // the lock screen shows the latest weather first
        WeatherEntity latest = (WeatherEntity) PreferenceHelper.getObjectSPR(
                "KEY_ADD_DATABASE_WEATHER", WeatherEntity.class, context);
        assertEquals(1234L, latest.getUpdatedTime());
    }

    @Test
    public void currentLocationComesFirstOnlyWhenTheSettingIsOn() {
        // With nothing stored the list is empty rather than null.
        assertTrue(ApplicationModules.getAddressList(context).isEmpty());
        PreferenceHelper.saveObjectSPR(Collections.singletonList(place("Florence", 43.7696, 11.2558)),
                Preference.KEY_ADDRESS_LIST, context);
        PreferenceHelper.saveObjectSPR(place("Here", 40.7128, -74.006), "KEY_OBJECT_ADDRESS", context);

        // With the setting off the detected place is left out even though it is saved.
        List<Address> off = ApplicationModules.getAddressList(context);
        assertEquals(1, off.size());
        assertEquals("Florence", off.get(0).getFormatted_address());

        // PreferenceHelper's file; SettingActivity writes this switch
        context.getSharedPreferences("com.ralretra.florence.PREFERENCES", Context.MODE_PRIVATE)
                .edit().putBoolean("KEY_CURRENT_LOCATION", true).commit();
        // With it on the detected place comes before the saved ones and is flagged as current; the
        // saved place is not flagged.
        List<Address> on = ApplicationModules.getAddressList(context);
        assertEquals(2, on.size());
        assertEquals("Here", on.get(0).getFormatted_address());
        assertTrue(on.get(0).isCurrentAddress);
        assertFalse(on.get(1).isCurrentAddress);
    }

    /**
     * An address with only a name and coordinates, enough for the list checks.
     */
    private static Address place(String name, double lat, double lng) {
        Address address = new Address();
        address.setFormatted_address(name);
        address.setGeometry(new Geometry(new Location(lat, lng)));
        return address;
    }
}
