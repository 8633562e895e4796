package com.ralretra.florence.models.weather;

/**
 * A forecast as the weather service sends it (temperatures in °F, speeds in mph, times in
 * seconds, offset in hours), plus the time it was received and the address it was asked for,
 * which the app keeps with it.
 */
public class WeatherEntity {

    private String timezone;
    /**
     * Hours as text, e.g. "-5"; TimeFormatter wants milliseconds, so -5 becomes -18,000,000.
     */
    private String offset;
    private Currently currently;
    private Daily daily;

    /**
     * Milliseconds from System.currentTimeMillis, unlike the server's seconds; NotificationService
     * checks it against 15 minutes.
     */
    private long updatedTime;
    /**
     * Filled in by the app after parsing, never by the server.
     */
    private String addressFormatted;

    public String getTimezone() {
        return timezone;
    }

    public String getOffset() {
        return offset;
    }

    public Currently getCurrently() {
        return currently;
    }

    public Daily getDaily() {
        return daily;
    }

    public long getUpdatedTime() {
        return updatedTime;
    }

    public void setUpdatedTime(long updatedTime) {
        this.updatedTime = updatedTime;
    }

    public String getAddressFormatted() {
        return addressFormatted;
    }

    public void setAddressFormatted(String addressFormatted) {
        this.addressFormatted = addressFormatted;
    }
}
