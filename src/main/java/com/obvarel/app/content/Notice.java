/*
 * Plain record pairing a name with end-time text and a day count.
 */
package com.obvarel.app.content;

public class Notice
{
	public String Name;
	public String EndTime;
	public int Days;
}
