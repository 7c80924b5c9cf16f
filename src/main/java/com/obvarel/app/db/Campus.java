/*
 * ORMLite entity for the campus table: one row per teaching site, with city, address, name and
 * phone.
 */
package com.obvarel.app.db;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * 教学点列表
 * 
 */

@DatabaseTable(tableName = "campus")
public class Campus {

	/**
	 * 本地数据库Id
	 */
	@DatabaseField(generatedId = true)
	public int id;
	/**
	 * 城市名
	 */
	@DatabaseField()
	public String city;
	/**
	 * 学校地址
	 */
	@DatabaseField()
	public String address;
	/**
	 * 学校名字
	 */
	@DatabaseField()
	public String name;

	/**
	 * 联系电话
	 */
	@DatabaseField()
	public String tel;

	/**
	 * No-argument constructor, so ORMLite can create instances when it reads rows.
	 */
	public Campus() {
	}

	/**
	 * Fills every field, including id, which the database otherwise generates.
	 */
	public Campus(int id, String city, String address, String name, String tel) {
		this.id = id;
		this.city = city;
		this.address = address;
		this.name = name;
		this.tel = tel;
	}
}
