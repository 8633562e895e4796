/*
 * Builds the radar layer list anew on each call, in a fixed order, with titles from string
 * resources and two icons per layer, the second of them named active.
 */
package com.ralretra.florence.utils.radar;

import android.content.Context;

import com.ralretra.florence.R;
import com.ralretra.florence.models.radar.RadarType;

import java.util.ArrayList;
import java.util.List;

/**
 * The radar layers the radar menu offers; the first is the default.
 */
public class RadarTypeRepository {

    public static List<RadarType> getRadarTypes(Context context) {
        List<RadarType> types = new ArrayList<>();
        // Each entry pairs a localized title with a fixed lowercase key such as "precipitation",
        // which does not change with the language.
        types.add(new RadarType(context.getString(R.string.radar_precipitation), "precipitation",
                R.drawable.ic_radar_precipitation, R.drawable.ic_radar_precipitation_active));
        types.add(new RadarType(context.getString(R.string.radar_temperature), "temperature",
                R.drawable.ic_radar_temperature, R.drawable.ic_radar_temperature_active));
        types.add(new RadarType(context.getString(R.string.radar_wind), "wind",
                R.drawable.ic_radar_wind, R.drawable.ic_radar_wind_active));
        types.add(new RadarType(context.getString(R.string.radar_clouds), "clouds",
                R.drawable.ic_radar_clouds, R.drawable.ic_radar_clouds_active));
        // Each call returns a fresh mutable list, so changes a caller makes never reach later
        // calls.
        return types;
    }
}
