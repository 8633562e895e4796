/*
 * Moves a home-screen widget through the app's saved address list and records the widget's choice.
 * The list comes from ApplicationModules, and the choice is written to WidgetStore as a built
 * address id plus an index, keyed by widget id. The stepping methods read that stored index back,
 * so a provider calls selectAddress while drawing and calls nextAddress or previousAddress from
 * arrow taps. Both stepping methods call WeatherFormatter.onWeatherDataUpdated after saving.
 */
package com.ralretra.florence.widgets;

import android.content.Context;

import com.utility.DebugLog;
import com.ralretra.florence.utils.WeatherFormatter;
import com.ralretra.florence.database.ApplicationModules;
import com.ralretra.florence.models.Location.Address;
import com.ralretra.florence.models.weather.WeatherEntity;

import java.util.List;

public class WidgetAddressNavigator
{
    /**
     * Passes the coordinates straight to the ApplicationModules instance; the result may be null,
     * which the 5x3 provider shows as placeholders.
     */
    public WeatherEntity loadWeather(Context context, Object latitude, Object longitude) {
        return ApplicationModules.getInstants().getWeatherData(context, latitude, longitude);
    }

    /**
     * Clamps position into range and persists it, so the stored index matches a real entry. For
     * example, -1 (what WidgetStore returns when nothing is stored) becomes 0, and 7 on a 3-item
     * list becomes 2. An empty list stores an empty id with index 0 and returns null.
     */
    public Address selectAddress(Context context, int position, int appWidgetId) {
        Address address = null;
        List<Address> addressList = ApplicationModules.getAddressList(context);
        if (!addressList.isEmpty()) {
            if (position < 0) {
                position = 0;
            }
            if (position >= addressList.size()) {
                position = addressList.size() - 1;
            }
            address = addressList.get(position);
            WidgetStore.saveWidgetAddress(context, appWidgetId,
                    WeatherFormatter.buildAddressId(address.getGeometry().getLocation().getLat(), address.getGeometry().getLocation().getLng()), position);
        } else {
            WidgetStore.saveWidgetAddress(context, appWidgetId, "", 0);
        }
        return address;
    }

    /**
     * Advances one step and wraps from the last address to the first: with 3 addresses, 2 goes to
     * 0 and 0 goes to 1, and an unset -1 lands on 0. An empty list leaves the stored entry alone,
     * but the update call still runs.
     */
    public void nextAddress(Context context, int appWidgetId) {
        List<Address> addressList = ApplicationModules.getAddressList(context);
        int position = WidgetStore.getWidgetAddressPosition(context, appWidgetId);
        DebugLog.logd("[" + appWidgetId + "]: " + position);
        if (!addressList.isEmpty()) {
            if (position >= addressList.size() - 1) {
                Address address = addressList.get(0);
                WidgetStore.saveWidgetAddress(context, appWidgetId,
                        WeatherFormatter.buildAddressId(address.getGeometry().getLocation().getLat(), address.getGeometry().getLocation().getLng()), 0);
            } else {
                Address address = addressList.get(position + 1);
                WidgetStore.saveWidgetAddress(context, appWidgetId, WeatherFormatter.buildAddressId(address.getGeometry().getLocation().getLat(), address.getGeometry().getLocation().getLng()), (position + 1));
            }
        }
        WeatherFormatter.onWeatherDataUpdated(context);
        DebugLog.logd("-> [" + appWidgetId + "]: " + WidgetStore.getWidgetAddressPosition(context, appWidgetId));
    }

    /**
     * Steps back one and wraps from 0, or from a stale index past the end, to the last address:
     * with 3 addresses, 0 and 5 both go to 2, and 2 goes to 1.
     */
    public void previousAddress(Context context, int appWidgetId) {
        List<Address> addressList = ApplicationModules.getAddressList(context);
        int position = WidgetStore.getWidgetAddressPosition(context, appWidgetId);
        DebugLog.logd("[" + appWidgetId + "]: " + position);
        if (!addressList.isEmpty()) {
            if (position <= 0 || position > addressList.size() - 1) {
                Address address = addressList.get(addressList.size() - 1);
                WidgetStore.saveWidgetAddress(context, appWidgetId,
                        WeatherFormatter.buildAddressId(address.getGeometry().getLocation().getLat(), address.getGeometry().getLocation().getLng()), addressList.size()-1);
            } else {
                Address address = addressList.get(position - 1);
                WidgetStore.saveWidgetAddress(context, appWidgetId, WeatherFormatter.buildAddressId(address.getGeometry().getLocation().getLat(), address.getGeometry().getLocation().getLng()), position - 1);
            }
        }
        WeatherFormatter.onWeatherDataUpdated(context);
        DebugLog.logd("-> [" + appWidgetId + "]: " + WidgetStore.getWidgetAddressPosition(context, appWidgetId));
    }
}
