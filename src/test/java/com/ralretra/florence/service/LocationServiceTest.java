/*
 * Follows a device location through LocationService and FetchAddressIntentService to a named
 * Address, stored under KEY_OBJECT_ADDRESS, and a broadcast. grantAndFixAt grants the location
 * permissions and plants a last-known GPS location. detect starts LocationService, lets the main
 * looper run, then runs the FetchAddressIntentService it started on the test thread. The name
 * comes from the platform Geocoder, the local web geocoder or an earlier cached answer, and
 * saved() and broadcasts() expose the outcome. Further tests cover the ongoing-notification alarm,
 * a failed lookup and a missing permission.
 */
package com.ralretra.florence.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;

import com.ralretra.florence.R;
import com.ralretra.florence.TestServer;
import com.ralretra.florence.activities.SettingActivity;
import com.ralretra.florence.database.PreferenceHelper;
import com.ralretra.florence.models.Location.Address;
import com.ralretra.florence.utils.WeatherFormatter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import stubs.server.StandInServer;

/** A fix from the LocationManager becomes KEY_OBJECT_ADDRESS and a broadcast. */
@RunWith(RobolectricTestRunner.class)
public class LocationServiceTest {

    private Application app;
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = TestServer.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void grantAndFixAt(double lat, double lng) {
        // Grants both location permissions, so whichever one the service checks passes.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        // Only the GPS provider gets a last-known location.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
    }

    /** Starts LocationService as MainActivity does; runs the address lookup it starts. */
    private void detect(ServiceController<LocationService> service) {
        service.startCommand(0, 1);
        // Idles the main looper so anything the service posted runs before the started-service
        // queue is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent fetch = shadowOf(app).getNextStartedService();
        assertEquals(FetchAddressIntentService.class.getName(), fetch.getComponent().getClassName());
        // Runs the intent service's work on the test thread instead of a worker, so it happens
        // before detect returns; a web request it makes still answers asynchronously, hence the
        // idleUntil waits.
        Robolectric.buildIntentService(FetchAddressIntentService.class, fetch).create().handleIntent();
    }

    private ServiceController<LocationService> createService() {
        return Robolectric.buildService(LocationService.class,
                new Intent(app, LocationService.class)).create();
    }

    private Address saved() {
        // Null until the service has stored an address, which is what the waits poll for.
        return (Address) PreferenceHelper.getObjectSPR("KEY_OBJECT_ADDRESS", Address.class, app);
    }

    private List<Intent> broadcasts() {
        // Broadcasts accumulate for the whole test, so a second detection raises the count from 1
        // to 2.
        return shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> "com.ralretra.florence.location.service".equals(i.getAction()))
                .collect(Collectors.toList());
    }

    @Test
    public void webGeocoderNamesTheFixAndTheOngoingNotificationIsScheduled() throws Exception {
        grantAndFixAt(40.7128, -74.006);
        // With this flag on, a successful detection is expected to schedule the ongoing
        // notification as well.
        PreferenceHelper.saveBooleanSPR("KEY_NOTIFICATION_ONGOING", true, app);

        detect(createService());

        // no Geocoder result and nothing cached: the stand-in web geocoder names it (short form)
        assertTrue(TestServer.idleUntil(() -> saved() != null));
        assertEquals("New York, United States", saved().getFormatted_address());
        assertEquals(40.7128, saved().getGeometry().getLocation().getLat(), 0);
        assertEquals(-74.006, saved().getGeometry().getLocation().getLng(), 0);
        assertEquals(1, broadcasts().size());
        // A success broadcast carries no DETECT_LOCATION extra at all.
        assertFalse(broadcasts().get(0).hasExtra("DETECT_LOCATION"));

        // the ongoing notification: NotificationService started now and every 30 minutes
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(
                (AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        // 30 × 60 × 1000 = 1,800,000 ms, which is thirty minutes.
        assertEquals(30 * 60 * 1000L, alarm.interval);
        assertEquals(NotificationService.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        // Besides the repeating alarm, NotificationService is started once right away.
        assertEquals(NotificationService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void ongoingSwitchOnRunsDetectionThatSchedulesTheRefresh_offRunsNotificationService() throws Exception {
        grantAndFixAt(40.7128, -74.006);
        try (ActivityController<SettingActivity> c = Robolectric.buildActivity(SettingActivity.class).setup()) {
            View ongoing = c.get().findViewById(R.id.sw_ongoing_notification);
            ongoing.performClick();
            Intent started = shadowOf(app).getNextStartedService();
            assertEquals(LocationService.class.getName(), started.getComponent().getClassName());
            // Runs LocationService from the exact intent the switch started.
            detect(Robolectric.buildService(LocationService.class, started).create());
            ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
            assertTrue(TestServer.idleUntil(() -> alarms.peekNextScheduledAlarm() != null));
            assertEquals(30 * 60 * 1000L, alarms.peekNextScheduledAlarm().interval);

            // Cleared so the next check sees only what the second click starts.
            shadowOf(app).clearStartedServices();
            // The second click turns the switch off again.
            ongoing.performClick();
            assertEquals(NotificationService.class.getName(),
                    shadowOf(app).getNextStartedService().getComponent().getClassName());
        }
    }

    @Test
    public void secondFixIsNamedFromTheCacheWhenTheServerAnswersNothing() throws Exception {
        grantAndFixAt(40.7128, -74.006);
        ServiceController<LocationService> service = createService();
        detect(service);
        assertTrue(TestServer.idleUntil(() -> saved() != null));

        // With the server gone, the second name can only come from what the first detection
        // cached.
        server.stop();
        // the cache keeps the full name too, though the short one was shown
        PreferenceHelper.saveBooleanSPR(WeatherFormatter.KEY_SHOW_FULL_ADDRESS, true, app);
        // Reuses the same service instance, so this is a second start command on it.
        detect(service);

        assertTrue(TestServer.idleUntil(() -> broadcasts().size() == 2));
        // The cached name in its full form, now that KEY_SHOW_FULL_ADDRESS is on.
        assertEquals("New York, NY, USA", saved().getFormatted_address());
        assertFalse(broadcasts().get(1).hasExtra("DETECT_LOCATION"));
    }

    /** The platform Geocoder as current platforms answer: the whole address in line 0. */
    @Implements(Geocoder.class)
    public static class OneLineGeocoder {
        @Implementation
        protected List<android.location.Address> getFromLocation(double lat, double lng, int max) {
            android.location.Address address = new android.location.Address(Locale.US);
            address.setAddressLine(0, "20 W 34th St, New York, NY 10001, USA");
            return Collections.singletonList(address);
        }
    }

    @Test
    @Config(shadows = OneLineGeocoder.class)
    public void aOneLineGeocoderAddressNamesTheFix() throws Exception {
        grantAndFixAt(40.7128, -74.006);

        detect(createService());

        assertTrue(TestServer.idleUntil(() -> saved() != null));
        // The single line is stored whole as the formatted address.
        assertEquals("20 W 34th St, New York, NY 10001, USA", saved().getFormatted_address());
    }

    @Test
    public void placeTheGeocoderCannotNameIsReportedAsFailed() throws Exception {
        grantAndFixAt(1.5, 2.5);

        detect(createService());

        assertTrue(TestServer.idleUntil(() -> !broadcasts().isEmpty()));
        // getBooleanExtra defaults to true here, so the assertion passes only if the extra is
        // present and false.
        assertFalse(broadcasts().get(0).getBooleanExtra("DETECT_LOCATION", true));
        // Nothing is stored for a place that could not be named.
        assertNull(saved());
    }

    @Test
    public void withoutPermissionNoFixIsRequested() {
        // The location keeps its default 0, 0 coordinates; the test only needs one to exist.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);

        createService().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();

        // No FetchAddressIntentService start and no broadcast: without the permission the service
        // does nothing visible.
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(broadcasts().isEmpty());
    }
}
