/*
 * Saves and reads one int position in shared preferences through PreferenceHelper, under the key
 * "POSITION". Both methods use that key, so getLocationPosition returns whatever
 * setLocationPosition last stored.
 */
package com.ralretra.florence.models;

import android.content.Context;

import com.ralretra.florence.database.PreferenceHelper;

public class LocationPrefereceHelper {

    public void setLocationPosition(int position, Context context) {
        PreferenceHelper.saveIntSPR("POSITION", position, context);
    }
    public int getLocationPosition( Context context) {
        return PreferenceHelper.getIntSPR("POSITION", context);
    }
}
