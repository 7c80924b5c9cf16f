/*
 * A single name/value pair, used as a property entry by ClassInfo and CourseInfo.
 */
package com.obvarel.app.db;

public class DescriptionInfo
{
	public String name;
	public String value;
}
