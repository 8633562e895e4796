/*
 * Builds the radar-type dropdown: it inflates the menu layout, loads the available types and the
 * saved choice, and shows them in a two-column grid through the adapter. It is also the adapter's
 * listener, so a tap comes back here. On a tap the new type is persisted, the grid is
 * re-highlighted and the radar screen is told of the change. loadRadarTypes must run before
 * initViews because the adapter is built with the selection that loadRadarTypes sets.
 */
package com.ralretra.florence.radar.view;

import android.content.Context;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;

import com.utility.UtilsLib;
import com.ralretra.florence.R;
import com.ralretra.florence.base.BaseDropdownView;
import com.ralretra.florence.utils.radar.RadarTypeRepository;
import com.ralretra.florence.database.PreferenceHelper;
import com.ralretra.florence.models.radar.RadarType;
import com.ralretra.florence.radar.adapter.RadarTypeAdapter;
import com.ralretra.florence.radar.RadarScreen;

import java.util.ArrayList;
import java.util.List;

public class RadarTypeDropdown extends BaseDropdownView implements RadarTypeListener {
    
    private Context context;
    private RadarScreen radarScreen;
    
    private View dropdownView;
    private RecyclerView recyclerView;
    private RadarTypeAdapter adapter;
    
    private List<RadarType> radarTypes = new ArrayList<>();
    /**
     * Stays empty until loadRadarTypes reads the saved preference.
     */
    private String selectedType = "";
    
    
    public RadarTypeDropdown(Context context, RadarScreen radarScreen) {
        super(context);
        this.radarScreen = radarScreen;
        this.context = context;
        init();
    }
    
    
    public void init() {
        dropdownView = LayoutInflater.from(context).inflate(R.layout.subview_drop_menu, null);
        addView(dropdownView);
        loadRadarTypes();
        initViews();
    }
    
    private void loadRadarTypes() {
        radarTypes.clear();
        radarTypes.addAll(RadarTypeRepository.getRadarTypes(context));
        
        selectedType = PreferenceHelper.getRadarType(context);
        // With nothing saved, the first type becomes the default and is written back, so later
        // openings find a stored value; this needs the repository to return at least one type.
        if (selectedType.isEmpty()) {
            selectedType = radarTypes.get(0).type;
            PreferenceHelper.setRadarType(context, selectedType);
        }
    }
    
    @Override
    protected void initViews() {
        adapter = new RadarTypeAdapter(context, radarTypes, this, selectedType);
        recyclerView = (RecyclerView) dropdownView.findViewById(R.id.rv_drop_menu);
        GridLayoutManager layoutManager = new GridLayoutManager(context, 2);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);
    }
    
    @Override
    public void onRadarTypeSelected(RadarType radarType) {
        // Without a network connection a tap only shows a toast, and the selection, the preference
        // and the radar screen stay as they were.
        if (!UtilsLib.isNetworkConnect(context)) {
            UtilsLib.showToast(context, context.getString(R.string.network_not_found));
        } else {
            selectedType = radarType.type;
            PreferenceHelper.setRadarType(context, selectedType);
            adapter.setSelectedType(selectedType);
            radarScreen.onRadarTypeChanged(radarType);
        }
    }
    
}
