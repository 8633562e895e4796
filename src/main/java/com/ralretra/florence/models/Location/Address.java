/*
 * Serializable saved address with an id, a formatted address, its geometry, country, city and two
 * flags. The no-argument constructor leaves everything at defaults, so geometry is null until
 * setGeometry runs. GetDataService reads coordinates through getGeometry().getLocation() on the
 * first stored entry, so a stored entry without geometry makes that lookup throw.
 */
package com.ralretra.florence.models.Location;

import java.io.Serializable;

public class Address implements Serializable {

    private int id;
    private boolean isAdView = false;
    public boolean isCurrentAddress = false;

    private String formatted_address;
    private Geometry geometry;
    public String country = "";
    public String city = "";


    public Address() {

    }
    /**
     * Sets only the address text and the ad-view flag; id stays 0 and geometry null, so
     * coordinates need setGeometry first.
     */
    public Address(String formatted_address, boolean isAdView) {
        this.formatted_address = formatted_address;
        this.isAdView = isAdView;
    }


    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public boolean isAdView() {
        return isAdView;
    }

    public void setAdView(boolean adView) {
        isAdView = adView;
    }


    public String getFormatted_address() {
        return formatted_address;
    }

    public void setFormatted_address(String formatted_address) {
        this.formatted_address = formatted_address;
    }

    public Geometry getGeometry() {
        return geometry;
    }

    public void setGeometry(Geometry geometry) {
        this.geometry = geometry;
    }


}
