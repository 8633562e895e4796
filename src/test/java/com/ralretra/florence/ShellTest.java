/*
 * Robolectric tests that drive the launcher and the settings screen through their views and then
 * check what the shadows recorded: started services and activities, receivers registered for
 * screen-on, stored preferences and scheduled alarms. Each test builds its activity in
 * try-with-resources, so closing the controller destroys it, while the application object and its
 * shadow queues are shared with the code under test.
 */
package com.ralretra.florence;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.ralretra.florence.activities.SettingActivity;
import com.ralretra.florence.database.PreferenceHelper;
import com.ralretra.florence.news.ScreenStateReceiver;
import com.ralretra.florence.news.WeatherNewsSettings;
import com.ralretra.florence.radar.RadarScreen;
import com.ralretra.florence.service.AlarmService;
import com.ralretra.florence.service.LocationService;
import com.ralretra.florence.service.LockScreen;
import com.ralretra.florence.utils.WeatherFormatter;
import com.utility.SharedPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;

/** Issue 3: the launcher, the settings screen and what BaseApplication registers. */
@RunWith(RobolectricTestRunner.class)
public class ShellTest {

    /**
     * The application whose shadow records every service start and receiver registration made
     * through it.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Class name of the component an intent targets; if nothing was started the queue read gives
     * null and this throws, which fails the test.
     */
    private static String startedClass(Intent intent) {
        return intent.getComponent().getClassName();
    }

    @Test
    public void launchShowsButtonsAndStartsLocationService() {
        // setup() runs the activity through create, start and resume, so its start-up work is done
        // before the first check; closing the controller destroys it, which the assertion after
        // the block relies on.
        try (ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup()) {
            MainActivity main = c.get();
            assertSame(main, MainActivity.getInstance());
            assertTrue(BaseApplication.isMainActivityRunning());
            assertTrue(BaseApplication.isActivityVisible());
            // getNextStartedService removes the intent it returns, so the second check below
            // passes only if the permission answer starts LocationService once more.
            assertEquals(LocationService.class.getName(), startedClass(shadowOf(app).getNextStartedService()));
            // both location permissions are asked for, and the answer starts LocationService again
            assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                    shadowOf(main).getLastRequestedPermission().requestedPermissions);
            shadowOf(main).getNextStartedActivity();
            // Even an answer with empty arrays starts the service again.
            main.onRequestPermissionsResult(0, new String[0], new int[0]);
            assertEquals(LocationService.class.getName(), startedClass(shadowOf(app).getNextStartedService()));

            Button radar = main.findViewById(R.id.btn_radar);
            Button settings = main.findViewById(R.id.btn_settings);
            assertEquals("Radar", radar.getText().toString());
            assertEquals("Settings", settings.getText().toString());
            radar.performClick();
            assertEquals(RadarScreen.class.getName(), startedClass(shadowOf(main).getNextStartedActivity()));
            settings.performClick();
            assertEquals(SettingActivity.class.getName(), startedClass(shadowOf(main).getNextStartedActivity()));
        }
        // Checked after the block: destroying the launcher clears the running flag.
        assertFalse(BaseApplication.isMainActivityRunning());
    }

    @Test
    public void openAppSettingsExtraOpensSettingsAtOnce() {
        // The extra is looked up by key; here key and value are the same string.
        Intent intent = new Intent(app, MainActivity.class).putExtra("OPEN_APP_SETTINGS", "OPEN_APP_SETTINGS");
        try (ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, intent).setup()) {
            assertEquals(SettingActivity.class.getName(), startedClass(shadowOf(c.get()).getNextStartedActivity()));
        }
    }

    /**
     * Counts only registered ScreenStateReceiver instances that match a screen-on intent; other
     * receivers for that action are ignored.
     */
    private int screenOnReceivers() {
        int count = 0;
        for (Object r : shadowOf(app).getReceiversForIntent(new Intent(Intent.ACTION_SCREEN_ON))) {
            if (r instanceof ScreenStateReceiver) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void weatherNewsSwitchRegistersTheScreenReceiverAndScreenOffStartsLockScreen() {
        // One receiver is already registered before the settings screen opens. Each click toggles
        // the switch: off must unregister it, on must register exactly one again, not a duplicate.
        assertEquals(1, screenOnReceivers());
        try (ActivityController<SettingActivity> c = Robolectric.buildActivity(SettingActivity.class).setup()) {
            TextView news = c.get().findViewById(R.id.sw_weather_news);
            news.performClick();
            assertFalse(WeatherNewsSettings.isWeatherNewsEnabled(app));
            assertEquals(0, screenOnReceivers());
            news.performClick();
            assertTrue(WeatherNewsSettings.isWeatherNewsEnabled(app));
            assertEquals(1, screenOnReceivers());
        }
        // The activity is closed by now, so the receiver that answers is the one held by the
        // application; idling the main looper delivers the broadcast before the started service is
        // read.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(LockScreen.class.getName(), startedClass(shadowOf(app).getNextStartedService()));
    }

    @Test
    public void unitsClockAndTitleAreStoredAsTheirReadersReadThem() {
        Intent intent = new Intent(app, SettingActivity.class).putExtra("KEY_LOCATION_WIDGET", "New York, NY, USA");
        try (ActivityController<SettingActivity> c = Robolectric.buildActivity(SettingActivity.class, intent).setup()) {
            SettingActivity settings = c.get();
            assertEquals("New York, NY, USA", settings.getTitle().toString());

            RadioGroup units = settings.findViewById(R.id.rg_wind_speed_unit);
            // The m/s button is found by its text, not its position, and is stored under
            // WIND_SPEED_UNIT as Ms.
            assertEquals(3, units.getChildCount());
            for (int i = 0; i < units.getChildCount(); i++) {
                if ("m/s".equals(((TextView) units.getChildAt(i)).getText().toString())) {
                    units.getChildAt(i).performClick();
                }
            }
            assertEquals("Ms", SharedPreference.getString(app, "WIND_SPEED_UNIT", ""));

            settings.findViewById(R.id.sw_fahrenheit).performClick();
            // The switch is stored as the string true and isFahrenheit must read that same value;
            // each switch below is likewise checked through the accessor its readers use.
            assertEquals("true", PreferenceHelper.getStringKey(WeatherFormatter.KEY_TEMPERATURE, app));
            assertTrue(WeatherFormatter.isFahrenheit(app));
            settings.findViewById(R.id.sw_time_format_12h).performClick();
            assertTrue(WeatherFormatter.isTwelveHourFormat(app));
            settings.findViewById(R.id.sw_ongoing_notification).performClick();
            assertTrue(PreferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING", app));
            settings.findViewById(R.id.sw_lock_screen).performClick();
            assertTrue(PreferenceHelper.isLockScreenEnable(app));
        }
    }

    @Test
    public void dailyNotificationSwitchSchedulesAndCancelsTheAlarm() {
        // The shadow keeps every alarm set through this manager, so both scheduling and cancelling
        // can be seen.
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        try (ActivityController<SettingActivity> c = Robolectric.buildActivity(SettingActivity.class).setup()) {
            TextView daily = c.get().findViewById(R.id.sw_daily_notification);
            assertTrue(alarms.getScheduledAlarms().isEmpty());
            daily.performClick();
            ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
            // The alarm repeats once a day and first fires at 07:00 in the device's time zone.
            assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
            Calendar at = Calendar.getInstance();
            at.setTimeInMillis(alarm.getTriggerAtMs());
            assertEquals(7, at.get(Calendar.HOUR_OF_DAY));
            assertEquals(0, at.get(Calendar.MINUTE));
            // The operation's saved intent targets AlarmService and passes the hour, 7, as
            // HOUR_OF_DAY.
            Intent fired = shadowOf(alarm.operation).getSavedIntent();
            assertEquals(AlarmService.class.getName(), startedClass(fired));
            assertEquals(7, fired.getIntExtra("HOUR_OF_DAY", -1));
            // Turning the switch off cancels the alarm, leaving none scheduled.
            daily.performClick();
            assertTrue(alarms.getScheduledAlarms().isEmpty());
        }
    }
}
