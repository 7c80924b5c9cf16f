/*
 * A city with its array of schools; each school holds an id, name, coordinate text, address, phone
 * and a map point.
 */
package com.obvarel.app.db;

import com.baidu.platform.comapi.basestruct.GeoPoint;

/**
 * 教学点列表
 * 
 */
public class CampusCityInfo {

	public int CityId;
	public String CityName;
	public SchoolInfo[] School;

	/**
	 * A non-static inner class, so each SchoolInfo instance needs an enclosing CampusCityInfo.
	 */
	public class SchoolInfo {
		public int SchoolId;
		public String SchoolName;
		public String SchoolCoordinatel;
		public String SchoolAddres;
		public String SchoolPhoneNumber;
		public GeoPoint loc;
	}

}
