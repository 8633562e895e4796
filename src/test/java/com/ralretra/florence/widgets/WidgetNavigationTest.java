/*
 * Runs the next and previous place tests once for each of three widget providers, each with the
 * layout it is added with. A new WidgetHost per test serves the three places' forecasts. The first
 * test steps through the saved places forward and backward across both ends; the second checks
 * that a single place hides both buttons.
 */
package com.ralretra.florence.widgets;

import static com.ralretra.florence.widgets.WidgetHost.FLORENCE;
import static com.ralretra.florence.widgets.WidgetHost.NEW_YORK;
import static com.ralretra.florence.widgets.WidgetHost.ROME;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.appwidget.AppWidgetProvider;
import android.view.View;

import com.ralretra.florence.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;

import java.util.Arrays;
import java.util.Collection;

/** Next and previous of the three widgets that have them. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class WidgetNavigationTest {

    /**
     * Each run is named after its provider class.
     */
    @Parameters(name = "{0}")
    public static Collection<Object[]> providers() {
        return Arrays.asList(new Object[][]{
                {WidgetProvider_4x3.class, R.layout.view_widget_4x3},
                {WidgetProvider_5x1.class, R.layout.view_widget_5x1},
                {WidgetProvider_5x3.class, R.layout.view_widget_5x3}});
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Class<? extends AppWidgetProvider> provider;
    private final int layout;
    private WidgetHost host;

    public WidgetNavigationTest(Class<? extends AppWidgetProvider> provider, int layout) {
        this.provider = provider;
        this.layout = layout;
    }

    @Before
    public void setUp() throws Exception {
        // The provider passed here is the only widget receiver left registered, so updates reach
        // only this one.
        host = new WidgetHost(folder.getRoot(), provider);
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void nextAndPreviousMoveBetweenThePlacesAndWrapAround() throws Exception {
        // The saved order is New York, Florence, Rome, and next follows that order.
        host.savePlaces(NEW_YORK, FLORENCE, ROME);
        int id = host.widgets.createWidget(provider, layout);
        // The first saved place is the one shown when the widget is added.
        assertTrue(host.waitFor(id, R.id.tv_widget_address_name, NEW_YORK));
        assertEquals(View.VISIBLE, host.view(id).findViewById(R.id.iv_next_widget).getVisibility());

        host.tap(id, R.id.iv_next_widget);
        assertTrue(host.waitFor(id, R.id.tv_widget_address_name, FLORENCE));
        // 59 °F
        assertTrue(host.waitFor(id, R.id.tv_widget_temperature, "15"));
        host.tap(id, R.id.iv_next_widget);
        assertTrue(host.waitFor(id, R.id.tv_widget_address_name, ROME));
        // From the last place, next wraps round to the first, and this is checked without a wait:
        // the name must change as soon as the tap has been handled.
        host.tap(id, R.id.iv_next_widget);
        assertEquals(NEW_YORK, host.text(id, R.id.tv_widget_address_name));
        // From the first place, previous wraps round to the last.
        host.tap(id, R.id.iv_previous_widget);
        assertEquals(ROME, host.text(id, R.id.tv_widget_address_name));
        host.tap(id, R.id.iv_previous_widget);
        assertEquals(FLORENCE, host.text(id, R.id.tv_widget_address_name));
    }

    @Test
    public void onePlaceHidesNextAndPrevious() {
        host.savePlaces(NEW_YORK);
        // No wait for a fetch: the buttons' visibility is expected from the very first render,
        // with only one place saved.
        int id = host.widgets.createWidget(provider, layout);

        assertEquals(View.GONE, host.view(id).findViewById(R.id.iv_next_widget).getVisibility());
        assertEquals(View.GONE, host.view(id).findViewById(R.id.iv_previous_widget).getVisibility());
    }
}
