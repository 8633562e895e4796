package com.ralretra.florence.widgets.hourly;

/**
 * One row of a widget's forecast list: time in milliseconds, temperatures in °F.
 */
public class HourlyItem {

    public String icon;
    public long time;
    public double tempMin;
    public double tempMax;
}
