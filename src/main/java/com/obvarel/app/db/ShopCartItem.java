/*
 * One cart entry that may stand for a course or a class, with a decimal price and the city id as
 * text.
 */
package com.obvarel.app.db;

import java.math.BigDecimal;

public class ShopCartItem
{
	public String ItemId;// 课程或班级Id
	public String ItemName;// 课程或班级名称
	public String ItemClassNumber;// 班级号码(只对班级有效)
	public String ItemDescription;// 描述：上课时间、地址
	public BigDecimal Price;// 价格
	public String CityId;// 班级所在的城市Id

	/**
	 * Sets all six fields in order; the no-argument constructor leaves them null for later
	 * assignment.
	 */
	public ShopCartItem(String itemId, String itemName, String itemClassNumber,
			String itemDescription, BigDecimal price, String cityId)
	{
		ItemId = itemId;
		ItemName = itemName;
		ItemClassNumber = itemClassNumber;
		ItemDescription = itemDescription;
		Price = price;
		CityId = cityId;
	}
	
	public ShopCartItem(){
		
	}
}
