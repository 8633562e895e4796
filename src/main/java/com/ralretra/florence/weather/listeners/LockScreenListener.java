package com.ralretra.florence.weather.listeners;

/**
 * What the lock screen's pages ask of the lock screen itself.
 */
public interface LockScreenListener {

    /** Leaves the lock screen for the app. */
    void onOpenApp();

    /** Removes the lock screen. */
    void close();
}
