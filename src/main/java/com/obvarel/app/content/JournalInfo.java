/*
 * Plain record of one journal entry: an id, a decimal amount, a description, a numeric type, a
 * time and the related order code.
 */
package com.obvarel.app.content;

import java.math.BigDecimal;

public class JournalInfo
{
	public int JournalId;
	public BigDecimal Amount;
	public String Description;
	public int Type;
	public String Time;
	public String OrderCode;
}
