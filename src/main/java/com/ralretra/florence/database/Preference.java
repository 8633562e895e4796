package com.ralretra.florence.database;

import android.content.Context;

import com.google.gson.reflect.TypeToken;
import com.ralretra.florence.models.Location.Address;

import java.util.ArrayList;
import java.util.List;

/**
 * The places the user saved, kept as a JSON list of Address under KEY_ADDRESS_LIST.
 */
public class Preference {

    public static final String KEY_ADDRESS_LIST = "KEY_ADDRESS_LIST";

    /** The saved places in their saved order; empty when there are none. */
    @SuppressWarnings("unchecked")
    public static List<Address> getAddressList(Context context) {
        // The TypeToken keeps the element type, so Gson builds Address objects rather than maps.
        List<Address> list = (List<Address>) PreferenceHelper.getObjectSPR(KEY_ADDRESS_LIST,
                new TypeToken<List<Address>>() {}.getType(), context);
        // A new empty list when nothing was saved. Changes to the returned list are not stored.
        return list == null ? new ArrayList<Address>() : list;
    }
}
