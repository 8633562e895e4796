package com.ralretra.florence.widgets;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.ralretra.florence.AppConfig;
import com.ralretra.florence.TestServer;
import com.ralretra.florence.database.Preference;
import com.ralretra.florence.database.PreferenceHelper;
import com.ralretra.florence.models.Location.Address;
import com.ralretra.florence.models.Location.Geometry;
import com.ralretra.florence.models.Location.Location;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stubs.server.StandInServer;

/**
 * The launcher's part in the widget tests: installs a provider, adds and taps its widgets, and
 * serves three places' forecasts: New York (36.8 °F now), Florence (59 °F) and Rome (68 °F).
 */
final class WidgetHost {

    static final String NEW_YORK = "New York";
    static final String FLORENCE = "Florence";
    static final String ROME = "Rome";
    /**
     * Maps a place name to {latitude, longitude}; the same pair names the forecast file and sets
     * the place's geometry, which is how a saved place meets its file on the server.
     */
    private static final Map<String, double[]> PLACES = new HashMap<>();

    static {
        PLACES.put(NEW_YORK, new double[]{40.7128, -74.006});
        PLACES.put(FLORENCE, new double[]{43.7696, 11.2558});
        PLACES.put(ROME, new double[]{41.9028, 12.4964});
    }

    final Application app = RuntimeEnvironment.getApplication();
    final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
    /**
     * The forecast subfolder the server reads; files are written there both before and during a
     * test.
     */
    private final File forecasts;
    private final StandInServer server;

    WidgetHost(File dataDir, Class<? extends AppWidgetProvider> provider) throws IOException {
        forecasts = new File(dataDir, "forecast");
        forecasts.mkdirs();
        // Forecasts are written before the server starts, so the first fetch finds them.
        setTemperature(NEW_YORK, 36.8);
        setTemperature(FLORENCE, 59.0);
        setTemperature(ROME, 68.0);
        server = StandInServer.start(0, dataDir);
        // From here on, every weather request the app makes goes to this server.
        AppConfig.weatherBaseUrl = server.getBaseUrl();
        // Both are static collections, emptied here so every host starts with no pending entries.
        WidgetStore.pendingAddressIds.clear();
        WidgetStore.weatherRequestKeys.clear();
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        // Installing the provider is what lets createWidget bind widgets to it.
        info.provider = new ComponentName(app, provider);
        widgets.addInstalledProvider(info);
        // A device hands an explicit broadcast to the named receiver only; Robolectric also to
        // every other receiver whose filter matches (all ten take APPWIDGET_UPDATE).
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            BroadcastReceiver receiver = wrapper.getBroadcastReceiver();
            // Only the other AppWidgetProvider receivers are removed; the provider under test and
            // the non-widget receivers stay registered.
            if (receiver instanceof AppWidgetProvider && receiver.getClass() != provider) {
                app.unregisterReceiver(receiver);
            }
        }
    }

    void stop() {
        server.stop();
    }

    /** Saves the places, in this order, as the app keeps them. */
    void savePlaces(String... names) {
        List<Address> places = new ArrayList<>();
        // A name missing from PLACES makes PLACES.get return null, and the lookup below then
        // throws.
        for (String name : names) {
            Address address = new Address();
            address.setFormatted_address(name);
            address.setGeometry(new Geometry(new Location(PLACES.get(name)[0], PLACES.get(name)[1])));
            places.add(address);
        }
        // The list's order is the order in which next and previous move through the places.
        PreferenceHelper.saveObjectSPR(places, Preference.KEY_ADDRESS_LIST, app);
    }

    /** The place's forecast on the server: stubs/data's New York one at this temperature (°F). */
    void setTemperature(String place, double fahrenheit) throws IOException {
        // The path is relative to the working directory, and every occurrence of exactly that
        // temperature text is replaced; other temperature fields keep their values.
        String json = new String(Files.readAllBytes(new File("stubs/data/forecast/40.7128,-74.0060.json")
                .toPath()), StandardCharsets.UTF_8).replace("\"temperature\": 36.8", "\"temperature\": " + fahrenheit);
        // Doubles print without trailing zeros, so New York's file is 40.7128,-74.006.json and
        // Florence's is 43.7696,11.2558.json.
        String file = PLACES.get(place)[0] + "," + PLACES.get(place)[1] + ".json";
        // Writing overwrites the file, so a later call changes what the next fetch receives.
        Files.write(new File(forecasts, file).toPath(), json.getBytes(StandardCharsets.UTF_8));
    }

    View view(int widgetId) {
        return widgets.getViewFor(widgetId);
    }

    String text(int widgetId, int viewId) {
        return ((TextView) view(widgetId).findViewById(viewId)).getText().toString();
    }

    /** Waits (at most 10 s) for the fetched weather to show. */
    boolean waitFor(int widgetId, int viewId, String text) throws InterruptedException {
        // The text is read afresh on each check, so the wait sees the widget's latest view.
        return TestServer.idleUntil(() -> text.equals(text(widgetId, viewId)));
    }

    void tap(int widgetId, int viewId) {
        view(widgetId).findViewById(viewId).performClick();
        // Idling runs the click's work on the main looper before the method returns, so callers
        // can read the result at once or wait for a fetch.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
