package com.ralretra.florence.network;

import com.ralretra.florence.AppConfig;

/**
 * Fetches the forecast for a place: GET {weatherBaseUrl}/forecast/{lat},{lng}[,{time}].
 */
public class WeatherRequest {

    private final RequestType requestType;
    private final ServiceCallback callback;

    public WeatherRequest(RequestType requestType, ServiceCallback callback) {
        this.requestType = requestType;
        this.callback = callback;
    }

    /** time 0 asks for the weather now, else for that time (seconds). */
    public void requestWeather(double lat, double lng, long time) {
        // Time 0 gives /forecast/45.5,-73.6; time 1500000000 gives
        // /forecast/45.5,-73.6,1500000000.
        String url = AppConfig.weatherBaseUrl + "/forecast/" + lat + "," + lng
                + (time == 0 ? "" : "," + time);
        // The type's name is the tag, so every request of one type shares it; forecasts are never
        // cached by Volley.
        new GeocodeTask().request(url, requestType.name(), false, callback, requestType);
    }
}
