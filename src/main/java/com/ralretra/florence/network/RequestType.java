package com.ralretra.florence.network;

/**
 * What a request is for; handed back with its answer.
 */
public enum RequestType {
    /**
     * Handed back with the answer, so one callback serving several requests can tell which one
     * answered.
     */
    WEATHER_REQUEST,
    NOTIFI_WEATHER,
    LOCK_WEATHER,
    ADDRESS_DETAILS
}
