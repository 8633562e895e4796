/*
 * Wind-speed units, each carrying a string equal to its constant name, so getValue and toString
 * agree, as AppSettings relies on. getList asks WeatherFormatter for a display name per unit in
 * declaration order: Mph, Kmh, Ms.
 */
package com.ralretra.florence.models;

import android.content.Context;

import com.ralretra.florence.utils.WeatherFormatter;

import java.util.ArrayList;
import java.util.List;

public enum WindSpeed
{
	Mph("Mph"), Kmh("Kmh"), Ms("Ms");

	protected String	value;

	public String getValue()
	{
		return this.value;
	}

	private WindSpeed(String value)
	{
		this.value = value;
	}

	public static List<String> getList(Context context)
	{
		List<String> list = new ArrayList<String>();
		for (WindSpeed type : WindSpeed.values())
		{
			list.add(WeatherFormatter.getWindSpeedName(context, type));
		}
		return list;
	}
}
