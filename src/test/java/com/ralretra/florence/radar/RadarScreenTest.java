/*
 * Checks RadarScreen's layer picker, a two-column grid of four rows. The active row uses the
 * active icon, the active background and black text; the others use the plain ones. open builds
 * the activity with the intent MainActivity uses. assertActiveRow and assertScreenShows read the
 * rendered grid and header, and tap clicks a row's item view. The chosen layer lives in
 * PreferenceHelper's radar type: a reopened screen must restore it, and an offline tap must leave
 * it and the styling unchanged.
 */
package com.ralretra.florence.radar;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralretra.florence.R;
import com.ralretra.florence.database.PreferenceHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RadarScreenTest {

    /**
     * Both arrays are indexed by row in grid order (precipitation, temperature, wind, clouds);
     * ACTIVE_ICONS holds each row's active variant.
     */
    private static final int[] ICONS = {R.drawable.ic_radar_precipitation, R.drawable.ic_radar_temperature,
            R.drawable.ic_radar_wind, R.drawable.ic_radar_clouds};
    private static final int[] ACTIVE_ICONS = {R.drawable.ic_radar_precipitation_active,
            R.drawable.ic_radar_temperature_active, R.drawable.ic_radar_wind_active, R.drawable.ic_radar_clouds_active};

    private final Context context = RuntimeEnvironment.getApplication();

    /** Opens RadarScreen with the Intent MainActivity's Radar button uses. */
    private ActivityController<RadarScreen> open() {
        // setup() runs create, start and resume and makes the activity visible, so the grid is
        // laid out before the assertions read its children.
        return Robolectric.buildActivity(RadarScreen.class, new Intent(context, RadarScreen.class)).setup();
    }

    private static RecyclerView grid(RadarScreen screen) {
        return (RecyclerView) screen.findViewById(R.id.rv_drop_menu);
    }

    /** Every row shows its layer; only row active is in the active style (icon, background, text). */
    private static void assertActiveRow(RadarScreen screen, int active) {
        RecyclerView grid = grid(screen);
        String[] titles = {"Precipitation", "Temperature", "Wind", "Clouds"};
        // All four rows must be attached children; the loop reads rows by child index, which
        // matches adapter position only while every row is on screen.
        assertEquals(titles.length, grid.getChildCount());
        for (int i = 0; i < titles.length; i++) {
            View row = grid.getChildAt(i);
            TextView title = (TextView) row.findViewById(R.id.tv_type_map_radar);
            ImageView icon = (ImageView) row.findViewById(R.id.iv_type_map_radar);
            assertEquals(titles[i], title.getText().toString());
            assertEquals(i == active ? Color.BLACK : Color.WHITE, title.getCurrentTextColor());
            // Robolectric records the resource id each drawable was created from, which is how
            // icons and backgrounds are compared here.
            assertEquals(i == active ? ACTIVE_ICONS[i] : ICONS[i], shadowOf(icon.getDrawable()).getCreatedFromResId());
            assertEquals(i == active ? R.drawable.bg_item_drop_radar_active : R.drawable.bg_item_drop_radar,
                    shadowOf(row.findViewById(R.id.view_type_radar_item).getBackground()).getCreatedFromResId());
        }
        // two columns: the second row of the grid starts under the first
        assertEquals(grid.getChildAt(0).getLeft(), grid.getChildAt(2).getLeft());
        // Row 1 lying to the right of row 0 puts both in the first grid line, completing the
        // two-column check.
        assertEquals(true, grid.getChildAt(1).getLeft() > grid.getChildAt(0).getLeft());
    }

    private static void assertScreenShows(RadarScreen screen, String title, int icon) {
        assertEquals(title, ((TextView) screen.findViewById(R.id.tv_radar_layer)).getText().toString());
        ImageView iconView = (ImageView) screen.findViewById(R.id.iv_radar_layer);
        assertEquals(icon, shadowOf(iconView.getDrawable()).getCreatedFromResId());
    }

    private static void tap(RadarScreen screen, int row) {
        grid(screen).getChildAt(row).findViewById(R.id.view_type_radar_item).performClick();
    }

    @Test
    public void firstLayerByDefault_tapSavesAndRestyles_reopenShowsSaved() {
        ActivityController<RadarScreen> controller = open();
        RadarScreen screen = controller.get();
        assertActiveRow(screen, 0);
        // With nothing saved, the first layer is both shown and stored as "precipitation".
        assertEquals("precipitation", PreferenceHelper.getRadarType(context));
        assertScreenShows(screen, "Precipitation", R.drawable.ic_radar_precipitation);

        tap(screen, 2);
        // The tap saves the layer's lowercase key at once.
        assertEquals("wind", PreferenceHelper.getRadarType(context));
        assertActiveRow(screen, 2);
        assertScreenShows(screen, "Wind", R.drawable.ic_radar_wind);
        // The old activity is destroyed and a new one opened, so the restored state can only come
        // from the saved preference.
        controller.pause().stop().destroy();

        RadarScreen reopened = open().get();
        assertActiveRow(reopened, 2);
        assertScreenShows(reopened, "Wind", R.drawable.ic_radar_wind);
    }

    @Test
    public void tapOfflineShowsToastAndChangesNothing() {
        PreferenceHelper.setRadarType(context, "clouds");
        RadarScreen screen = open().get();
        assertActiveRow(screen, 3);
        // A null active network makes the connectivity check report no connection.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        tap(screen, 1);
        // The tap only raises this toast; the saved key, the active row and the header all stay on
        // clouds.
        assertEquals("Network not found", ShadowToast.getTextOfLatestToast());
        assertEquals("clouds", PreferenceHelper.getRadarType(context));
        assertActiveRow(screen, 3);
        assertScreenShows(screen, "Clouds", R.drawable.ic_radar_clouds);
    }
}
