package com.ralretra.florence.models.weather;

/**
 * One day of the daily forecast. Times are in seconds, temperatures in °F, moonPhase a fraction
 * of the lunation (0 new, 0.5 full).
 */
public class DataDay {

    private long time;
    private String icon;
    /**
     * Epoch seconds, like time; multiply by 1000 before passing them to TimeFormatter.
     */
    private long sunriseTime;
    private long sunsetTime;
    /**
     * Held as text; convert it to a double for WeatherFormatter.getMoonPhaseIcon, where "0.5"
     * gives the full-moon icon.
     */
    private String moonPhase;
    private double temperatureMin;
    private double temperatureMax;

    public long getTime() {
        return time;
    }

    public String getIcon() {
        return icon;
    }

    public long getSunriseTime() {
        return sunriseTime;
    }

    public long getSunsetTime() {
        return sunsetTime;
    }

    public String getMoonPhase() {
        return moonPhase;
    }

    public double getTemperatureMin() {
        return temperatureMin;
    }

    public double getTemperatureMax() {
        return temperatureMax;
    }
}
