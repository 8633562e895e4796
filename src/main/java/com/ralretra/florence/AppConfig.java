package com.ralretra.florence;

/**
 * App-wide settings. The base URLs point at the stand-in weather and geocoding server
 * (stubs/server); tests and runs may point them elsewhere.
 */
public class AppConfig {

    /**
     * Plain static fields rather than constants, so tests and runs may reassign them before they
     * are read.
     */
    public static boolean adsEnabled = true;

    /** Base of the forecast service: GET {weatherBaseUrl}/forecast/{lat},{lng}[,{time}] */
    public static String weatherBaseUrl = "http://127.0.0.1:8089";

    /** Base of the reverse geocoder: GET {geocodeBaseUrl}/geocode?latlng={lat},{lng} */
    public static String geocodeBaseUrl = "http://127.0.0.1:8089";
}
