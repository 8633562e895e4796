package com.ralretra.florence.network;

/**
 * Receives the answer of a WeatherRequest or GeocodeTask on the main thread.
 */
public interface ServiceCallback {

    /** response is the body as text; the third argument is "". */
    void onSuccess(RequestType requestType, String response, String message);

    /** responseCode is the HTTP status, or -1 when no answer came. */
    void onFailure(RequestType requestType, int responseCode, String message);
}
