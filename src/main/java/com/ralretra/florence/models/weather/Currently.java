package com.ralretra.florence.models.weather;

/**
 * The current conditions: temperature in °F, wind speed in mph, wind bearing in degrees,
 * humidity and precipitation probability as fractions.
 */
public class Currently {

    private String summary;
    private String icon;
    private double temperature;
    /**
     * A fraction: 0.63 means 63 %, which is why the lock screen multiplies it by 100.
     */
    private double humidity;
    private double windSpeed;
    private int windBearing;
    /**
     * Gson leaves a number the JSON lacks at 0, so absent reads the same as 0.
     */
    private int uvIndex;
    private String precipType;
    /**
     * Kept as text, unlike the other numbers, so readers must parse it.
     */
    private String precipProbability;

    public String getSummary() {
        return summary;
    }

    public String getIcon() {
        return icon;
    }

    public double getTemperature() {
        return temperature;
    }

    public double getHumidity() {
        return humidity;
    }

    public double getWindSpeed() {
        return windSpeed;
    }

    public int getWindBearing() {
        return windBearing;
    }

    public int getUvIndex() {
        return uvIndex;
    }

    public String getPrecipType() {
        return precipType;
    }

    public String getPrecipProbability() {
        return precipProbability;
    }
}
