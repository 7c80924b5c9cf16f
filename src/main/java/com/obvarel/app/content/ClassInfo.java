/*
 * Plain data holder for one class: its id, code, name, price as text, a list of name/value
 * properties, schedule fields, and contact and location text.
 */
package com.obvarel.app.content;

import com.obvarel.app.db.DescriptionInfo;

import java.util.ArrayList;
import java.util.List;

public class ClassInfo
{
	public int ClassId;
	public String ClassCode;
	public String ClassName;
	public String Price;
	public List<DescriptionInfo> Properties = new ArrayList<DescriptionInfo>();
	/**
	 * These five schedule fields start as empty strings, while StartTime, EndTime and the contact
	 * fields start null.
	 */
	public String Hour = "";
	public String ClassCount = "";
	public String TimeType = "";
	public String Remark = "";
	public String AttendTime = "";
	public String StartTime;
	public String EndTime;

	public String Address;
	public String Tel;
	public String Coordinatel;
}
