/*
 * Plain record of a student's id, name, sex, identity card number, address, email and phone.
 */
package com.obvarel.app.content;

public class StudentInfo
{
	public long Id;
	public String Name;
	public String Sex;
	public String IdCard;
	public String Addres;
	public String Email;
	public String Phone;
}
