/*
 * Serializable search result for one course: text id, name, audience, content and remarks, a
 * nullable Double price, a class count and the list of its SearchResultClass entries.
 */
package com.obvarel.app.content;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SearchCourseResultInfo implements Serializable
{
	public String CourseId = "";
	public String CourseName = "";
	public String People = "";
	public String CourseContent = "";
	public String Remarks = "";
	public Double Price = null;
	public int ClassQuantity;
	public List<SearchResultClass> theClasses = new ArrayList<SearchResultClass>();
}
