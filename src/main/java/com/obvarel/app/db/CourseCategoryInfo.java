/*
 * Pairs a course category id with its name; the empty constructor leaves the id at 0 and the name
 * null.
 */
package com.obvarel.app.db;

public class CourseCategoryInfo
{
	public int CourseCategoryId;
	public String CourseCategoryName;
	public CourseCategoryInfo(){
		
	}
	
	public CourseCategoryInfo(int categoryId,String categoryName)
	{
		CourseCategoryId = categoryId;
		CourseCategoryName = categoryName;
	}
	
}
