/*
 * An error record with an id, a numeric code and sub-code, and message text.
 */
package com.obvarel.app.db;

public class ErrorInfo
{
	public int Id;
	public int Code;
	public int SubCode;
	public String Message;
}
