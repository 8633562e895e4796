/*
 * Serializable wrapper around a list of AddressLocation results, read and replaced through its
 * getter and setter; the list is null until set.
 */
package com.ralretra.florence.models.CurrentLocation;

import java.io.Serializable;
import java.util.ArrayList;

public class CurrentLocation implements Serializable {

    ArrayList<AddressLocation> results;

    public ArrayList<AddressLocation> getResults() {
        return results;
    }

    public void setResults(ArrayList<AddressLocation> results) {
        this.results = results;
    }
}
