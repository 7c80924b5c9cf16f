/*
 * Groups a user id, an order id and a numeric pay type, all set through the one constructor.
 */
package com.obvarel.app.content;

public class PayInfo
{
	public long UserId;
	public long OrderId;
	public int PayType;

	public PayInfo(long userId, long orderId, int payType) {
		this.UserId = userId;
		this.OrderId = orderId;
		this.PayType = payType;
	}
}
