/*
 * Holds one geographic point as latitude and longitude doubles.
 */
package com.obvarel.app.db;

public class BDGeoResult
{
	
	public double lat;
	
	public double lng;
}
