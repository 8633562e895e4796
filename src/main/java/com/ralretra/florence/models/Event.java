/*
 * Event names; its single constant marks a change in weather-news status.
 */
package com.ralretra.florence.models;

public enum Event
{
	WEATHER_NEWS_STATUS_CHANGED

}
