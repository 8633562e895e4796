/*
 * Data holder for an address component's long name, short name and type tags, all empty by
 * default.
 */
package com.ralretra.florence.models.CurrentLocation;

import java.util.ArrayList;

public class Components {

    public String long_name = "";
    public String short_name = "";
    public ArrayList<String> types = new ArrayList<String>();
}
