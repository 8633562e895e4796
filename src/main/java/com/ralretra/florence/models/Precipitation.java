/*
 * Precipitation units, each carrying the string that getValue returns. getList asks
 * WeatherFormatter for a display name for every unit in declaration order. So index 0 is mm and
 * index 1 is in, matching values().
 */
package com.ralretra.florence.models;

import android.content.Context;

import com.ralretra.florence.utils.WeatherFormatter;

import java.util.ArrayList;
import java.util.List;

public enum Precipitation
{
	mm("mm"), in("in");

	protected String	value;

	public String getValue()
	{
		return this.value;
	}

	private Precipitation(String value)
	{
		this.value = value;
	}

	public static List<String> getList(Context context)
	{
		List<String> list = new ArrayList<String>();
		for (Precipitation type : Precipitation.values())
		{
			list.add(WeatherFormatter.getPrecipitationName(context, type));
		}
		return list;
	}
}
