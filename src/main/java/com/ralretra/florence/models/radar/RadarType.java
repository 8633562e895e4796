/*
 * Bundles a title, a type string and two int icon values, one for the active state, all set
 * through the constructor.
 */
package com.ralretra.florence.models.radar;

public class RadarType
{
	public String	title		= "";

	public String	type		= "";

	public int		icon		= 0;

	public int		iconActive	= 0;

	public RadarType(String title, String type, int icon, int active)
	{
		this.title = title;
		this.type = type;
		this.icon = icon;
		this.iconActive = active;
	}
}
