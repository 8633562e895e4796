/*
 * Pressure units, each carrying the string that getValue returns. getList asks WeatherFormatter
 * for a display name for every unit in declaration order. So the indexes 0 to 3 are mmHg, inHg,
 * hPa and mbar, matching values().
 */
package com.ralretra.florence.models;

import android.content.Context;

import com.ralretra.florence.utils.WeatherFormatter;

import java.util.ArrayList;
import java.util.List;

public enum Pressure
{
	mmHg("mmHg"), inHg("inHg"), hPa("hPa"), mbar("mbar");

	protected String	value;

	public String getValue()
	{
		return this.value;
	}

	private Pressure(String value)
	{
		this.value = value;
	}
	
	public static List<String> getList(Context context){
		List<String> list = new ArrayList<String>();
		for (Pressure type : Pressure.values())
		{
			list.add(WeatherFormatter.getPressureName(context, type));
		}
		return list;
	}
}
