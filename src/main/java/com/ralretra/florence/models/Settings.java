/*
 * Serializable user toggles for 12-hour time, Fahrenheit, lock screen, and daily and ongoing
 * notifications, all off by default.
 */
package com.ralretra.florence.models;

import java.io.Serializable;

public class Settings implements Serializable
{
	public boolean	isTimeFormat12	    = false;

	public boolean	isTemperatureF	    = false;

	public boolean	isLockScreen		= false;

	public boolean isDailyNotification = false;
	public boolean isOngoingNotification = false;
}
