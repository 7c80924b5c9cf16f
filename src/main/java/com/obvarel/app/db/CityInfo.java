/*
 * A city id and name with an optional map point, which neither constructor sets.
 */
package com.obvarel.app.db;

import com.baidu.platform.comapi.basestruct.GeoPoint;

public class CityInfo
{
	public int CityId;
	public String CityName;

	public GeoPoint loc;

	public CityInfo()
	{
	}
	
	public CityInfo(int tCityId, String tCityName)
	{
		CityId = tCityId;
		CityName = tCityName;
	}
	
}
