/*
 * Generic wrapper pairing a nullable Integer type tag with a payload of type T.
 */
package com.obvarel.app.content;

public class SearchResult<T>
{
	public Integer Type;
	public T Data;
}
