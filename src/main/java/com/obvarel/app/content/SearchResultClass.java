/*
 * Serializable record of one class in a course search result. Its text fields default to empty
 * strings and Fee defaults to null, so an unset fee is distinct from zero.
 */
package com.obvarel.app.content;

import java.io.Serializable;

public class SearchResultClass implements Serializable
{
	public String ClassId = "";
	public String ClassName = "";
	public String ClassNumber = "";
	public String ClassAddress = "";
	public String OpenDate = "";
	public String CloseDate = "";
	public Double Fee = null;
}
