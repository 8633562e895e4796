/*
 * Exercises LockScreen, a service that places the app's lock screen over other apps as a window.
 * setUp grants overlay permission, turns the feature on and saves one place. start creates the
 * service and takes the last window added as the lock view; startWithCached first stores that
 * place's weather with a chosen age. The tests check when the forecast is fetched, shown and
 * saved, what each button does, and that a long enough drag closes the overlay. They also check
 * that the service stops without a window when the setting or the permission is off; assertClosed
 * is the shared end state.
 */
package com.ralretra.florence.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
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
import com.ralretra.florence.utils.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.Collections;
import java.util.List;

import stubs.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class LockScreenTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private StandInServer server;
    private LockScreen service;
    private View lock;

    @Before
    public void setUp() throws Exception {
        server = TestServer.start();
        // Overlay permission is granted for every test; the last test revokes it.
        ShadowSettings.setCanDrawOverlays(true);
        PreferenceHelper.setLockScreenEnable(app, true);
        Address place = new Address();
        place.setFormatted_address("New York, NY, USA");
        place.setGeometry(new Geometry(new Location(40.7128, -74.006)));
        // Saved as a one-element list under the address-list key; this is the place whose weather
        // the lock screen shows.
        PreferenceHelper.saveObjectSPR(Collections.singletonList(place), Preference.KEY_ADDRESS_LIST, app);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private List<View> windows() {
        // Every view added through the WindowManager, in the order it was added.
        return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    /** Starts the service as the screen-off receiver does; lock is the overlay it added, if any. */
    private void start() {
        // Only onCreate runs, with no start command, so any overlay must be added during creation.
        service = Robolectric.buildService(LockScreen.class, new Intent(app, LockScreen.class)).create().get();
        // The latest added window is taken as the lock screen; null when the service added none,
        // as in the tests that expect it to stop.
        lock = windows().isEmpty() ? null : windows().get(windows().size() - 1);
    }

    /** Start with the place's weather at 50 °F cached, received ageMillis ago. */
    private void startWithCached(long ageMillis) {
        // The cached forecast says 50 °F, which shows as (50 - 32) × 5/9 = 10°, so "10°" below
        // means the cache is on screen.
        WeatherEntity cached = JsonParser.fromJson("{\"timezone\":\"America/New_York\",\"currently\":"
                + "{\"summary\":\"Clear\",\"icon\":\"clear-day\",\"temperature\":50}}", WeatherEntity.class);
        // ageMillis sets staleness: the tests use an hour (3,600,000 ms) for weather that must be
        // refetched and a minute (60,000 ms) for weather that must not.
        cached.setUpdatedTime(System.currentTimeMillis() - ageMillis);
        cached.setAddressFormatted("New York, NY, USA");
        ApplicationModules.getInstants().saveWeatherData(app, 40.7128, -74.006, cached);
        start();
    }

    private String text(int id) {
        return ((TextView) lock.findViewById(id)).getText().toString();
    }

    private void assertClosed() {
        assertTrue(windows().isEmpty());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    /** Runs the main looper's frames for the next millis, so the clock keeps up with the events. */
    private void idle(long millis) {
        // idleFor advances the looper's clock by the given time and runs whatever falls due in it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void drag(float fromX, float toX) {
        // Every event shares this down time; event times step by 20 ms, matching the 20 ms idles,
        // so the event times and the clock stay in step.
        long t = SystemClock.uptimeMillis();
        View swipe = lock.findViewById(R.id.view_main_lock_screen);
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 100, 0));
        idle(20);
        for (int i = 1; i <= 4; i++) {
            // Four moves at quarter steps: a drag from 10 to 610 passes 160, 310, 460 and 610 at
            // t+20 to t+80, and the release comes at t+100.
            float x = fromX + (toX - fromX) * i / 4;
            swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, x, 100, 0));
            idle(20);
        }
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, toX, 100, 0));
        // Released, the SwipeLayout settles open or shut in computeScroll(), which a device calls as it
        // draws each frame; Robolectric never draws the window, so a second of frames is run here.
        for (int frame = 0; frame < 60; frame++) {
            idle(16);
            swipe.computeScroll();
        }
    }

    @Test
    public void staleWeatherIsFetchedShownAndSaved() throws Exception {
        startWithCached(3600000L);
        assertEquals(2, windows().size()); // the touch blocker and the lock screen
        // the stand-in server's forecast: 36.8 °F, partly cloudy
        assertTrue(TestServer.idleUntil(() -> "3°".equals(text(R.id.tv_temperature_lock))));
        assertEquals("Partly Cloudy", text(R.id.tv_summary_lock));
        assertEquals("New York, NY, USA", text(R.id.tv_place_lock));
        // The refresh indicator is off again once the fetched forecast is shown.
        assertFalse(((SwipeRefreshLayout) lock.findViewById(R.id.swipe_refresh_lock_screen)).isRefreshing());
        // The fetched forecast replaced the cached 50 °F under the place's coordinates.
        assertEquals(36.8, ApplicationModules.getInstants().getWeatherData(app, 40.7128, -74.006)
                .getCurrently().getTemperature(), 0.01);
    }

    @Test
    public void theCachedWeatherStaysWhenTheFetchFails() throws Exception {
        server.stop();
        startWithCached(3600000L);
        SwipeRefreshLayout refresh = lock.findViewById(R.id.swipe_refresh_lock_screen);
        // Waits for the refresh indicator to stop, which marks the end of the failed fetch.
        assertTrue(TestServer.idleUntil(() -> !refresh.isRefreshing()));
        assertEquals("New York, NY, USA", text(R.id.tv_place_lock));
        // The cached 50 °F is still shown as 10°.
        assertEquals("10°", text(R.id.tv_temperature_lock));
    }

    @Test
    public void freshCachedWeatherIsShownWithoutFetching() {
        startWithCached(60000L);
        // A minute-old cache starts no refresh at all.
        assertFalse(((SwipeRefreshLayout) lock.findViewById(R.id.swipe_refresh_lock_screen)).isRefreshing());
        assertEquals("10°", text(R.id.tv_temperature_lock));
    }

    @Test
    public void freshWeatherOfThePlaceSetsTheBackgroundThoughAnotherPlaceWasSavedLast() {
        WeatherEntity fresh = JsonParser.fromJson("{\"currently\":{\"icon\":\"clear-day\"}}", WeatherEntity.class);
        fresh.setUpdatedTime(System.currentTimeMillis());
        ApplicationModules.getInstants().saveWeatherData(app, 40.7128, -74.006, fresh);
        WeatherEntity rainElsewhere = JsonParser.fromJson("{\"currently\":{\"icon\":\"rain\"}}", WeatherEntity.class);
        // Saved after the place's own weather, under other coordinates and with a rain icon; the
        // background must still follow the place's clear-day icon.
        ApplicationModules.getInstants().saveWeatherData(app, 51.5074, -0.1278, rainElsewhere);
        start();
        ImageView background = lock.findViewById(R.id.iv_bg_lock_screen);
        assertEquals(R.drawable.bg_clear_day, shadowOf(background.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void unlockRemovesTheOverlayAndStops() {
        start();
        lock.findViewById(R.id.iv_unlock).performClick();
        assertClosed();
    }

    @Test
    public void openAppWithNoActivityStartsTheLaunchIntentAndStops() {
        start();
        lock.findViewById(R.id.ll_weather_lock).performClick();
        assertClosed();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, open.getAction());
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
    }

    @Test
    public void openAppWithTheAppsTaskInTheBackgroundRestartsMainActivity() {
        // MainActivity is set up, then paused and stopped, leaving it alive in the background.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().pause().stop().get();
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.baseActivity = new ComponentName(app, MainActivity.class);
        task.numActivities = 1;
        // The faked running task has MainActivity at its base, so the service sees the app's task
        // as present.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
        // Clears activity starts recorded so far, so the next one read comes from the click.
        shadowOf(app).clearNextStartedActivities();
        start();
        lock.findViewById(R.id.ll_weather_lock).performClick();
        assertFalse(windows().contains(lock));
        assertTrue(shadowOf(service).isStoppedBySelf());
        // The old MainActivity is finishing, and a new one is started by component with no action.
        assertTrue(main.isFinishing());
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(null, open.getAction());
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
    }

    @Test
    public void doneSendsUnlockUnlessKeyLockScreenIsSet() {
        // With KEY_LOCK_SCREEN true, the Done click changes nothing: both windows stay and no
        // broadcast is sent.
        PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", true, app);
        start();
        lock.findViewById(R.id.tvDoneLock).performClick();
        assertEquals(2, windows().size());
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());

        PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", false, app);
        // The same lock view is clicked again after the flag flips, since the first click left it
        // attached.
        lock.findViewById(R.id.tvDoneLock).performClick();
        assertClosed();
        assertEquals("com.ralretra.florence.unlock", shadowOf(app).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void rateAndShareCloseAndStartTheirScreens() {
        start();
        lock.findViewById(R.id.iv_rate_details_lock).performClick();
        assertClosed();
        Intent rate = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals("market://details?id=com.ralretra.florence", rate.getDataString());

        // start() replaces both service and lock, so the share click acts on a new instance.
        start();
        lock.findViewById(R.id.iv_share_details_lock).performClick();
        assertClosed();
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void swipingPastHalfTheWidthCloses() {
        start();
        // Drags 0.6 of the width, past half of it; from x = 10 on a 1000 px wide view the drag
        // ends at 610.
        drag(10, 10 + lock.getWidth() * 0.6f);
        assertClosed();
    }

    @Test
    public void onTheDetailsPageTheSwipeGoesLeft() {
        start();
        ((ViewPager) lock.findViewById(R.id.viewpager_lock_screen)).setCurrentItem(1, false);
        int width = lock.getWidth();
        // The mirror of the other swipe: from width - 10, leftward by 0.6 of the width.
        drag(width - 10, width - 10 - width * 0.6f);
        assertClosed();
    }

    @Test
    public void withTheSettingOffItStopsWithoutAWindow() {
        // Set after setUp enabled it, so start() sees the feature off.
        PreferenceHelper.setLockScreenEnable(app, false);
        start();
        assertClosed();
    }

    @Test
    public void withoutThePermissionItOpensThePermissionScreenAndStops() {
        ShadowSettings.setCanDrawOverlays(false);
        start();
        assertClosed();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, intent.getAction());
        // The permission screen opens for this app's own package.
        assertEquals("package:com.ralretra.florence", intent.getDataString());
    }
}
