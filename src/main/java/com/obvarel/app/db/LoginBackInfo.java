/*
 * Login result holding the user ticket, user id and email; AuthInfo.getAuthInfo reads the ticket
 * and email.
 */
package com.obvarel.app.db;

public class LoginBackInfo
{
	public String UserTicket;
	public String UserId;
	public String Email;
}
