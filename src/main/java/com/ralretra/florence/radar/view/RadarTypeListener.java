/*
 * Callback through which a radar-type cell reports the item that was tapped.
 */
package com.ralretra.florence.radar.view;

import com.ralretra.florence.models.radar.RadarType;

public interface RadarTypeListener {
    void onRadarTypeSelected(RadarType radarType);
}
