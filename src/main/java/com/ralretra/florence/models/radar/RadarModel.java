/*
 * Pair of integer temperatures; the constructor takes the minimum first, then the maximum.
 */
package com.ralretra.florence.models.radar;

public class RadarModel
{
	public RadarModel(int min, int max){
		this.minTemperature = min;
		this.maxTemperature = max;
	}
	public int maxTemperature;
	public int minTemperature;
}
