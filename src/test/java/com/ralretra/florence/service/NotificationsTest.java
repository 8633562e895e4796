package com.ralretra.florence.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.ralretra.florence.TestServer;
import com.ralretra.florence.database.Preference;
import com.ralretra.florence.database.PreferenceHelper;
import com.ralretra.florence.models.Location.Address;
import com.ralretra.florence.models.Location.Geometry;
import com.ralretra.florence.models.Location.Location;
import com.ralretra.florence.utils.WeatherFormatter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Calendar;
import java.util.Collections;

import stubs.server.StandInServer;

/**
 * The daily and ongoing notifications. The services' clock is the device's (Robolectric's):
 * instrumenting this package lets a test set the time the daily alarm fires at.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.ralretra.florence.service")
public class NotificationsTest {

    private Application app;
    private StandInServer server;
    /**
     * Shadow of the real notification manager; it records what the services post and cancel,
     * looked up by id.
     */
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Started per test and stopped in tearDown, so each test gets its own server.
        server = TestServer.start();
        notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static Address newYork() {
        Address address = new Address();
        address.setFormatted_address("New York, NY, USA");
        address.setGeometry(new Geometry(new Location(40.7128, -74.006)));
        return address;
    }

    /** Today at hour:minute on the device clock. */
    private static void setClock(int hour, int minute) {
        // Only hour and minute are set; the date, seconds and milliseconds keep their current
        // values, so setClock(7, 2) lands somewhere within 07:02 today.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        SystemClock.setCurrentTimeMillis(calendar.getTimeInMillis());
    }

    /** The daily alarm fires: AlarmService gets the Intent the app schedules. */
    private void fireDailyAlarm(int hour) {
        // The HOUR_OF_DAY extra tells the service which daily alarm fired; each test passes the
        // same hour it gave setClock.
        Intent alarm = new Intent(app, AlarmService.class).putExtra("HOUR_OF_DAY", hour);
        // handleIntent runs the service's work on the test thread; a network fetch it starts
        // finishes later, hence the idle waits below.
        Robolectric.buildIntentService(AlarmService.class, alarm).create().handleIntent();
    }

    @Test
    public void dailyNotificationShowsFetchedWeatherOncePerHour() throws Exception {
        PreferenceHelper.saveObjectSPR(Collections.singletonList(newYork()), Preference.KEY_ADDRESS_LIST, app);
        setClock(7, 2);

        fireDailyAlarm(7);

        // idleUntil reports whether the condition came true before its wait ran out; false here
        // means nothing was posted under id 1100.
        assertTrue(TestServer.idleUntil(() -> notifications.getNotification(1100) != null));
        Notification n = notifications.getNotification(1100);
        assertEquals("New York, NY, USA", n.extras.getString(Notification.EXTRA_TITLE));
        // Celsius is the unit when no temperature preference is saved; both 3°C and the 37°F in
        // the next test fit a forecast of 36.8 °F, since (36.8 − 32) × 5/9 ≈ 2.7.
        assertEquals("3°C (Partly Cloudy)", n.extras.getString(Notification.EXTRA_TEXT));

        // again in the same hour: the day's flag stops it
        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        setClock(7, 4);
        // Same hour as the first alarm, two minutes later, so the service has to treat the hour as
        // already done.
        fireDailyAlarm(7);
        // The result is ignored: the wait is expected to run its full length with nothing posted,
        // which gives a late notification time to appear before the size check.
        TestServer.idleUntil(() -> notifications.size() > 0);
        assertEquals(0, notifications.size());
    }

    @Test
    public void dailyNotificationInFahrenheitAndCancelledWithoutAPlace() throws Exception {
        // With the current-location flag on, the place comes from KEY_OBJECT_ADDRESS rather than
        // from the saved address list.
        PreferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", true, app);
        PreferenceHelper.saveObjectSPR(newYork(), "KEY_OBJECT_ADDRESS", app);
        // The string "true" under KEY_TEMPERATURE selects Fahrenheit, which is why this test
        // expects °F.
        PreferenceHelper.saveStringKey(WeatherFormatter.KEY_TEMPERATURE, "true", app);
        setClock(8, 0);

        fireDailyAlarm(8);

        assertTrue(TestServer.idleUntil(() -> notifications.getNotification(1100) != null));
        assertEquals("37°F (Partly Cloudy)",
                notifications.getNotification(1100).extras.getString(Notification.EXTRA_TEXT));

        // Saving null clears the place, so the alarm an hour later must remove the 8 o'clock
        // notification; this is checked at once, with no idle wait.
        PreferenceHelper.saveObjectSPR(null, "KEY_OBJECT_ADDRESS", app);
        setClock(9, 5);
        fireDailyAlarm(9);
        assertNull(notifications.getNotification(1100));
    }

    private void startOngoing() {
        // create() and then startCommand(flags 0, startId 1) run onStartCommand as a startService
        // call would; each call builds a new service instance.
        Robolectric.buildService(NotificationService.class,
                new Intent(app, NotificationService.class)).create().startCommand(0, 1);
    }

    @Test
    public void ongoingNotificationShowsTheCurrentPlaceUntilTurnedOff() throws Exception {
        PreferenceHelper.saveBooleanSPR("KEY_NOTIFICATION_ONGOING", true, app);
        PreferenceHelper.saveObjectSPR(newYork(), "KEY_OBJECT_ADDRESS", app);

        startOngoing();

        int id = NotificationService.NOTIFICATION_ID;
        assertTrue(TestServer.idleUntil(() -> notifications.getNotification(id) != null));
        Notification n = notifications.getNotification(id);
        // The ongoing flag keeps the user from swiping the notification away.
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals("New York, NY, USA", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("3°C (Partly Cloudy)", n.extras.getString(Notification.EXTRA_TEXT));

        // the fetched weather was kept: shown again with the server gone
        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        // With the server gone, the second start can only show weather the first run stored. The
        // assertion below runs without an idle wait, so the notification must be posted during
        // startCommand.
        server.stop();
        startOngoing();
        assertNotNull(notifications.getNotification(id));

        // Turning the preference off and starting the service again must cancel the notification
        // rather than post it.
        PreferenceHelper.saveBooleanSPR("KEY_NOTIFICATION_ONGOING", false, app);
        startOngoing();
        assertNull(notifications.getNotification(id));
    }
}
