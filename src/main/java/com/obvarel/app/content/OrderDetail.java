/*
 * Order detail holder whose status and price are boxed, so both can be null; its text fields
 * default to empty strings.
 */
package com.obvarel.app.content;

import java.util.ArrayList;
import java.util.List;

public class OrderDetail
{
	public Integer Status;
	public Double Price;
	public String OrderId = "";
	public String OrderCode = "";
	public String OrderTime = "";
	public List<ClassInfo> Property;
	public String OrderInfo = "";
	public String PayType = "";
	public String StudentName = "";
	public String StudentPhone = "";
	public String InvoiceTitle = "";

	public OrderDetail()
	{
		// Property starts as an empty list, so callers can add to it or loop over it without a
		// null check.
		Property = new ArrayList<ClassInfo>();
	}

}
