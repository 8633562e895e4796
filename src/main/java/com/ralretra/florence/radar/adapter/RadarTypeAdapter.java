/*
 * Shows radar types as selectable grid cells and highlights the one whose type string matches the
 * current selection. Each cell shows the item's title and an icon. Tapping a cell passes that item
 * to the listener. The owner then calls setSelectedType, which rebinds every row with the new
 * highlight.
 */
package com.ralretra.florence.radar.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralretra.florence.R;
import com.ralretra.florence.models.radar.RadarType;
import com.ralretra.florence.radar.view.RadarTypeListener;

import java.util.List;

public class RadarTypeAdapter extends RecyclerView.Adapter<RadarTypeAdapter.RadarTypeViewHolder> {
    
    private Context context;
    private List<RadarType> radarTypes;
    private RadarTypeListener listener;
    /**
     * Compared case-insensitively with each item's type in onBindViewHolder; a value that matches
     * no item leaves every cell in the inactive style.
     */
    private String selectedType;
    
    
    public RadarTypeAdapter(Context context, List<RadarType> radarTypes,
                            RadarTypeListener listener, String selectedType) {
        this.context = context;
        this.radarTypes = radarTypes;
        this.listener = listener;
        this.selectedType = selectedType;
    }
    
    public void setSelectedType(String selectedType) {
        this.selectedType = selectedType;
        // Every row is rebound because both the previously selected cell and the newly selected
        // cell must change style.
        notifyDataSetChanged();
    }
    
    @Override
    public RadarTypeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_menu_drop, parent, false);
        return new RadarTypeViewHolder(v);
    }
    
    @Override
    public void onBindViewHolder(RadarTypeViewHolder holder, int position) {
        final RadarType radarType = radarTypes.get(position);
        holder.titleView.setText(radarType.title);
        
        // Active and inactive cells differ in icon, background and text colour. All three are set
        // in both branches because a recycled holder keeps whatever its previous binding left.
        if (radarType.type.equalsIgnoreCase(selectedType)) {
            holder.iconView.setImageResource(radarType.iconActive);
            holder.itemLayout.setBackgroundResource(R.drawable.bg_item_drop_radar_active);
            holder.titleView.setTextColor(context.getResources().getColor(R.color.black));
        } else {
            holder.iconView.setImageResource(radarType.icon);
            holder.itemLayout.setBackgroundResource(R.drawable.bg_item_drop_radar);
            holder.titleView.setTextColor(context.getResources().getColor(R.color.white));
        }
        
        // The listener only receives the tapped item; the highlight moves only when the caller
        // later passes the new type to setSelectedType.
        holder.itemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onRadarTypeSelected(radarType);
            }
        });
    }
    
    @Override
    public int getItemViewType(int position) {
        // Every row uses the same layout, so a single view type covers the whole list.
        return 0;
    }
    
    @Override
    public int getItemCount() {
        return radarTypes.size();
    }
    
    public class RadarTypeViewHolder extends RecyclerView.ViewHolder {
        
        TextView titleView;
        ImageView iconView;
        ViewGroup itemLayout;
        
        public RadarTypeViewHolder(View itemView) {
            super(itemView);
            
            titleView = (TextView) itemView.findViewById(R.id.tv_type_map_radar);
            iconView = (ImageView) itemView.findViewById(R.id.iv_type_map_radar);
            itemLayout = (ViewGroup) itemView.findViewById(R.id.view_type_radar_item);
        }
    }
}
