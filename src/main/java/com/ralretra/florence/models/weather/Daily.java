package com.ralretra.florence.models.weather;

import java.util.List;

/**
 * The daily block of a forecast: one entry per day, today first.
 */
public class Daily {

    /**
     * Stays null when the JSON had no daily block, since Gson leaves absent fields unset.
     */
    private List<DataDay> data;

    public List<DataDay> getData() {
        return data;
    }
}
