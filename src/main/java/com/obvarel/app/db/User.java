/*
 * ORMLite entity for the user table, keyed by the string UserId and storing identity, keys,
 * ticket, nonce, balance text and alias.
 */
package com.obvarel.app.db;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * 用户信息表实体类
 * 
 */
@DatabaseTable(tableName = "user")
public class User {

	@DatabaseField(id = true)
	public String UserId;
	@DatabaseField
	public String Email;
	@DatabaseField
	public String ThirdParty;
	@DatabaseField
	public String Comefrom;
	@DatabaseField
	public String Pkey;

	@DatabaseField
	public String Userkey;

	@DatabaseField
	public String UserTicket;

	@DatabaseField
	public String Nonce;

	@DatabaseField
	public String AccountBalance;

	@DatabaseField
	public String Alias;

	/**
	 * No-argument constructor for ORMLite to build rows; super() only calls Object's constructor.
	 */
	public User() {
		super();
	}
}
