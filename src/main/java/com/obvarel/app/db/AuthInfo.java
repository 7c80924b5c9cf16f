/*
 * Builds a semicolon-separated authorization string from the stored login info, using a fresh
 * random nonce on each call; the public fields name the parts of that string.
 */
package com.obvarel.app.db;

import com.obvarel.app.NcApplication;
import com.obvarel.app.utils.AAHelper;

import java.util.UUID;

/**
 * 认证相关数据类型
 * 
 */
public class AuthInfo {
	public String aa;
	public String accountName;
	public String nonce;
	public String accessKey;
	public String ext;

	/**
	 * 获取认证信息字符串。如果为空字符串则表示 用户尚未登陆
	 * 
	 * @return 认证信息字符串
	 */

	public static String getAuthInfo() {
		LoginBackInfo loginInfo = NcApplication.getLoginInfo();
		// Stays empty when NcApplication has no login info.
		String aa = "";
		if (loginInfo != null) {
			String accountName = loginInfo.Email;
			String userTicket = loginInfo.UserTicket;
			// A new UUID nonce on each call means two calls give different strings. The access key
			// is derived from this nonce and the user ticket.
			String nonce = UUID.randomUUID().toString();
			String accesskey = AAHelper.CalculateAccessKey(nonce, userTicket);
			// The result has the form aa=auth;accountName=<email>;nonce=<uuid>;accessKey=<key>.
			aa = String.format("aa=auth;accountName=%s;nonce=%s;accessKey=%s",
					accountName, nonce, accesskey);
		}
		return aa;
	}
}
