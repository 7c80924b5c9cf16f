/*
 * Account data with three static factories, each filling only the fields its case needs. The login
 * factory derives a user key from name and password, then a ticket from that key and a fresh UUID
 * nonce. The sign-up factory stores the user key itself, along with rebates, a UTC creation time
 * and status 1. The current-user factory copies the id and ticket from NcApplication.
 */
package com.obvarel.app.db;

import com.obvarel.app.GloableParams;
import com.obvarel.app.NcApplication;
import com.obvarel.app.utils.AAHelper;
import com.obvarel.app.utils.DateUtils;

import java.util.UUID;

/**
 * 账号数据
 * 
 */
public class UserInfo {

	public int Status;
	public String UserId;
	public String UserKey;
	public String CreatedTime;
	public String NickName;
	public String LoginName;
	public String Email;
	public int UserType;
	public int TotalCent;
	public int AvailableCent;
	public int FrozenCent;
	public int Rebate;
	public int UnfixedRebate;
	public boolean UseSecurityKeyWhenOrder;
	public String UserTicket;
	public String Nonce;
	public String AppId;
	public ErrorInfo Error;
	public String Online;

	public static UserInfo getLoginUserInfo(String loginName, String password) {

		// The password is used only to derive userKey and is not stored on the result.
		String userKey = AAHelper.CalculateUserKey(loginName, password);
		String nonce = UUID.randomUUID().toString();
		// The ticket depends on this nonce, so Nonce is kept with it; a different nonce yields a
		// different ticket.
		String userTicket = AAHelper.CalculatePKey(userKey, nonce);

		UserInfo userInfo = new UserInfo();
		userInfo.LoginName = loginName;
		userInfo.Nonce = nonce;
		userInfo.UserTicket = userTicket;
		userInfo.AppId = GloableParams.APPID;

		return userInfo;
	}

	public static UserInfo getCreateUserInfo(String loginName, String password,
			int rebate, int unfixedRebate) {

		UserInfo userInfo = new UserInfo();

		userInfo.LoginName = loginName;
		// Unlike the login factory, this sets the user key itself and makes no ticket or nonce.
		userInfo.UserKey = AAHelper.CalculateUserKey(loginName, password);
		userInfo.Rebate = rebate;
		userInfo.UnfixedRebate = unfixedRebate;
		userInfo.CreatedTime = DateUtils.getUTCDateTimeFromLong(System
				.currentTimeMillis());
		// Status starts at 1; other fields, such as UserId and AppId, stay at their defaults.
		userInfo.Status = 1;

		return userInfo;
	}

	public static UserInfo getCurrentUserInfo() {

		UserInfo userInfo = new UserInfo();

		// Both values come from NcApplication, so the result reflects whoever is signed in at call
		// time; AppId is the same constant the login factory uses.
		userInfo.UserId = NcApplication.getAccountId();
		userInfo.UserTicket = NcApplication.getUserTicket();
		userInfo.AppId = GloableParams.APPID;

		return userInfo;
	}
}
