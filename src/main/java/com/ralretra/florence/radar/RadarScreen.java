package com.ralretra.florence.radar;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralretra.florence.R;
import com.ralretra.florence.database.PreferenceHelper;
import com.ralretra.florence.models.radar.RadarType;
import com.ralretra.florence.radar.view.RadarTypeDropdown;
import com.ralretra.florence.utils.radar.RadarTypeRepository;

/**
 * The radar screen: the radar layer menu (RadarTypeDropdown) and the layer it shows.
 */
public class RadarScreen extends Activity {

    private ImageView layerIconView;
    private TextView layerTitleView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before findViewById, which returns null otherwise.
        setContentView(R.layout.activity_radar);
        layerIconView = (ImageView) findViewById(R.id.iv_radar_layer);
        layerTitleView = (TextView) findViewById(R.id.tv_radar_layer);
        ((ViewGroup) findViewById(R.id.view_radar_menu)).addView(new RadarTypeDropdown(this, this));

        // The dropdown has stored the first layer when none was saved, so the saved type is read after it.
        String savedType = PreferenceHelper.getRadarType(this);
        // Codes are matched ignoring case; if none matches the saved text, the title and icon stay
        // as the layout set them.
        for (RadarType radarType : RadarTypeRepository.getRadarTypes(this)) {
            if (radarType.type.equalsIgnoreCase(savedType)) {
                // There is no break, so every matching code is applied and the last one wins.
                onRadarTypeChanged(radarType);
            }
        }
    }

    /**
     * Shows the chosen layer's title and icon.
     */
    public void onRadarTypeChanged(RadarType radarType) {
        layerTitleView.setText(radarType.title);
        layerIconView.setImageResource(radarType.icon);
    }
}
