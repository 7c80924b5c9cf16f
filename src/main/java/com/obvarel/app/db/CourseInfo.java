/*
 * Course summary with a text price, a list of name/value properties, and start and end times.
 */
package com.obvarel.app.db;

import java.util.List;

public class CourseInfo
{

	public int CourseId;
	public int ClassQuantity;
	public String CourseName;
	public String Price;
	public List<DescriptionInfo> Properties;
	public String StartTime;
	public String EndTime;
	
	public CourseInfo(){
		
	}
	
	/**
	 * Stores a reference to the given list, not a copy, and leaves ClassQuantity at 0.
	 */
	public CourseInfo(int courseId,String courseName,String price,List<DescriptionInfo> list,String starTime,String endTime)
	{
		CourseId = courseId;
		CourseName = courseName;
		Price = price;
		Properties = list;
		StartTime = starTime;
		EndTime = endTime;
	}
}
