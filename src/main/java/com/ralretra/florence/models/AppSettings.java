/*
 * Holds the chosen temperature and wind-speed unit strings; the constructor overwrites both field
 * defaults.
 */
package com.ralretra.florence.models;

public class AppSettings
{
	public AppSettings(String temperature, String windSpeed)
	{
		this.temperature = temperature;
		this.windSpeed = windSpeed;
	}

	public String temperature = "C";
	public String windSpeed = WindSpeed.Kmh.toString();
}
