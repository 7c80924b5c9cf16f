/*
 * Wraps a single string field, SubSubCatNameName.
 */
package com.obvarel.app.db;

public class HotKey
{
	public String SubSubCatNameName;
}
