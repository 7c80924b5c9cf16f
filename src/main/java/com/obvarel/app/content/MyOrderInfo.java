/*
 * Plain data holder for one order: status, decimal price, codes and time, payer and invoice
 * details, and the ClassInfo entries it covers.
 */
package com.obvarel.app.content;

import java.math.BigDecimal;
import java.util.List;

public class MyOrderInfo
{
	public int Status;
	public BigDecimal Price;
	public String OrderCode;
	public String OrderTime;
	public String OrderId;

	public String OrderInfo;
	public String PayType;
	public String StudentName;
	public String StudentPhone;
	public String InvoiceTitle;
	
	/**
	 * Left null until assigned; unlike OrderDetail, no list is created here.
	 */
	public List<ClassInfo> Property;
}
