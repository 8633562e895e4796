/*
 * Drives the daily weather-news popup: a screen-on broadcast reaches the app's receiver, which may
 * start GetDataService, and the service fetches the first saved place's forecast from the local
 * server and shows a WeatherNewsDialog. screenOn sends the broadcast and runs whatever service was
 * started by hand. showNews resets the once-a-day marker and waits for a new dialog to be showing.
 * click presses a button and expects the dialog to close and the service to stop itself.
 */
package com.ralretra.florence.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.ralretra.florence.MainActivity;
import com.ralretra.florence.R;
import com.ralretra.florence.TestServer;
import com.ralretra.florence.database.ApplicationModules;
import com.ralretra.florence.database.Preference;
import com.ralretra.florence.database.PreferenceHelper;
import com.ralretra.florence.models.Location.Address;
import com.ralretra.florence.models.Location.Geometry;
import com.ralretra.florence.models.Location.Location;
import com.ralretra.florence.models.weather.WeatherEntity;
import com.ralretra.florence.utils.WeatherFormatter;
import com.utility.SharedPreference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.Collections;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import stubs.server.StandInServer;

/** Issue 7: screen on -> ScreenStateReceiver -> GetDataService -> WeatherNewsDialog. */
@RunWith(RobolectricTestRunner.class)
public class WeatherNewsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Kept so tearDown can restore it; TimeZone.setDefault is process-wide and would otherwise
     * leak into later tests.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private StandInServer server;
    private GetDataService service;

    @Before
    public void setUp() throws Exception {
        server = TestServer.start();
        // the news shows from 05:00 on: a device clock at noon
        int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        // The offset makes local time noon. With a UTC hour of 20 the offset is -8 hours, and 20 -
        // 8 = 12; with a UTC hour of 3 it is +9 hours. Minutes carry over, so the local time is
        // 12:mm.
        TimeZone.setDefault(new SimpleTimeZone((12 - utcHour) * 3600000, "Noon"));
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
        server.stop();
    }

    private void saveNewYork() {
        Address place = new Address("New York, NY, USA", false);
        place.setGeometry(new Geometry(new Location(40.7128, -74.0060)));
        PreferenceHelper.saveObjectSPR(Collections.singletonList(place), Preference.KEY_ADDRESS_LIST, app);
    }

    /** The screen turns on; runs the service the receiver asked for; false when none was asked for. */
    private boolean screenOn() {
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(Looper.getMainLooper()).idle();
        // Takes the oldest queued service start from the shadow application; null means the
        // receiver started nothing, as after today's news was already shown or with the feature
        // off.
        Intent started = shadowOf(app).getNextStartedService();
        if (started == null) {
            return false;
        }
        assertEquals(GetDataService.class.getName(), started.getComponent().getClassName());
        // Builds the service from the intent the receiver sent and runs onCreate and
        // onStartCommand (flags 0, start id 1); the instance is kept for the isStoppedBySelf
        // checks.
        service = Robolectric.buildService(GetDataService.class, started).create().startCommand(0, 1).get();
        return true;
    }

    /** Screen on with the news due today, then the dialog that shows. */
    private Dialog showNews() throws InterruptedException {
        // Resets the once-a-day marker left by any earlier showing, so several showNews calls can
        // run in one test; a plain screenOn() without this reset starts no service, as the first
        // test checks.
        SharedPreference.setString(app, "com.utilityFLAG_SHOW_WEATHER_NEWS", "");
        Dialog before = ShadowDialog.getLatestDialog();
        assertTrue(screenOn());
        // The forecast arrives asynchronously from the server, so the test polls until a dialog
        // other than the earlier one is showing.
        assertTrue(TestServer.idleUntil(() -> ShadowDialog.getLatestDialog() != before
                && ShadowDialog.getLatestDialog().isShowing()));
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void screenOnShowsTheFirstPlacesWeatherOnceADay() throws Exception {
        saveNewYork();
        Dialog dialog = showNews();
        // forecast: 36.8 °F (min 29.4, max 41.2), wind 8.1 mph from 245°, rain 0.04
        assertEquals("New York, NY, USA", text(dialog, R.id.tv_address_name));
        // (36.8 - 32) × 5/9 = 2.67, shown as 3; the minimum of 29.4 gives -1.44 and the maximum of
        // 41.2 gives 5.11, hence -1 and 5.
        assertEquals("3", text(dialog, R.id.tvTemperature));
        assertEquals("C", text(dialog, R.id.tvTypeTemperature));
        assertEquals("-1", text(dialog, R.id.tvMinTemperature));
        assertEquals("5", text(dialog, R.id.tvMaxTemperature));
        assertEquals("Partly Cloudy", text(dialog, R.id.tvSummary));
        // 8.1 mph × 1.609 = 13.04 km/h, and 245° lies in the south-west sector; the rain
        // probability of 0.04 shows as 4%.
        assertEquals("13 km/h, SW", text(dialog, R.id.tvWind));
        assertEquals("(Rain) 4%", text(dialog, R.id.tv_rain_probability));
        click(dialog, R.id.btn_got_it);

        Dialog shown = ShadowDialog.getLatestDialog();
        // Same day, already shown: the receiver starts no service and the latest dialog is
        // unchanged.
        assertFalse(screenOn());
        assertEquals(shown, ShadowDialog.getLatestDialog());

        // The temperature key set to "true" gives Fahrenheit, and "Ms" gives metres per second:
        // 8.1 mph × 0.447 = 3.62 m/s, shown as 4.
        PreferenceHelper.saveStringKey(WeatherFormatter.KEY_TEMPERATURE, "true", app);
        SharedPreference.setString(app, "WIND_SPEED_UNIT", "Ms");
        dialog = showNews();
        assertEquals("37", text(dialog, R.id.tvTemperature));
        assertEquals("F", text(dialog, R.id.tvTypeTemperature));
        assertEquals("29", text(dialog, R.id.tvMinTemperature));
        assertEquals("41", text(dialog, R.id.tvMaxTemperature));
        assertEquals("4 m/s, SW", text(dialog, R.id.tvWind));
    }

    @Test
    public void hintOnTheFirstTwoShowingsAndButtonsOpenTheApp() throws Exception {
        saveNewYork();
        Dialog first = showNews();
        assertEquals(View.VISIBLE, first.findViewById(R.id.ll_turn_off_feature).getVisibility());
        click(first, R.id.btn_more_details);
        Intent details = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), details.getComponent().getClassName());
        assertFalse(details.hasExtra("OPEN_APP_SETTINGS"));

        Dialog second = showNews();
        assertEquals(View.VISIBLE, second.findViewById(R.id.ll_turn_off_feature).getVisibility());
        click(second, R.id.tv_link_app_settings);
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), settings.getComponent().getClassName());
        assertEquals("OPEN_APP_SETTINGS", settings.getStringExtra("OPEN_APP_SETTINGS"));

        assertEquals(View.GONE, showNews().findViewById(R.id.ll_turn_off_feature).getVisibility());
    }

    @Test
    public void cachedWeatherKeepsItsUpdatedTime() throws Exception {
        saveNewYork();
        click(showNews(), R.id.btn_got_it);
        ApplicationModules modules = ApplicationModules.getInstants();
        // The first showing stored the forecast under the place's coordinates; here it is
        // backdated by ten minutes and saved back.
        WeatherEntity cached = modules.getWeatherData(app, 40.7128, -74.0060);
        long tenMinutesAgo = System.currentTimeMillis() - 600000L;
        cached.setUpdatedTime(tenMinutesAgo);
        modules.saveWeatherData(app, 40.7128, -74.0060, cached);

        click(showNews(), R.id.btn_got_it);
        // The second showing must not rewrite the updated time, so weather ten minutes old is used
        // as cached.
        assertEquals(tenMinutesAgo, modules.getWeatherData(app, 40.7128, -74.0060).getUpdatedTime());
    }

    @Test
    public void missingWeatherShowsNoDialogAndLeavesTheDayUnmarked() {
        saveNewYork();
        boolean[] dismissed = {false};
        // Called directly with nothing cached for the place; the listener records that the dismiss
        // path ran.
        new WeatherNewsDialog().show(app, dialog -> dismissed[0] = true);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(dismissed[0]);
        // The day stays unmarked, so a later screen-on can still show the news.
        assertTrue(WeatherNewsSettings.shouldShowWeatherNews(app));
    }

    @Test
    public void nothingShowsWhenTurnedOffOrWithoutAPlace() {
        // With no place saved, the receiver still starts the service, which stops itself without
        // ever creating a dialog.
        assertTrue(screenOn());
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertNull(ShadowDialog.getLatestDialog());

        saveNewYork();
        // With a place saved but the feature switched off, the receiver starts nothing.
        WeatherNewsSettings.setWeatherNewsEnabled(app, false);
        assertFalse(screenOn());
    }
}
