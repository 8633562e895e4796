/*
 * Model of one reverse-geocoder result whose field names match the JSON keys; only
 * formatted_address has a getter, while address_components is public.
 */
package com.ralretra.florence.models.CurrentLocation;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One result of the reverse geocoder: {"address_components": [..], "formatted_address": ".."}.
 */
public class AddressLocation implements Serializable {

    public ArrayList<Components> address_components;
    private String formatted_address;

    public String getFormatted_address() {
        return formatted_address;
    }
}
