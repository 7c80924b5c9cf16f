/*
 * Order submission data: the user, the chosen class ids, a total price and an invoice title,
 * followed by the student's personal details and city id.
 */
package com.obvarel.app.content;

import java.util.ArrayList;
import java.util.List;

public class SubmitOrderInfo
{
	public long UserId;
	public List<String> ClassesId = new ArrayList<String>();
	public double Price;
	public String InvoiceTitle;
	public long Id;
	public String Name;
	public String Sex;
	public int CityId;
	public String Phone;
	public String IdCard;
	public String Email;
	public String Addres;
}
