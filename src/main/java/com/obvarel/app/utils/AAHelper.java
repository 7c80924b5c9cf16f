/*
 * Builds each authentication digest by joining its parts in a fixed order and hashing the result
 * with the common MD5 helper.
 */
package com.obvarel.app.utils;

/**
 * 认证用的摘要：UserKey = H(email + password)，PKey = H(UserKey + nonce)，
 * AccessKey = H(nonce + UserTicket)，H 为十六进制的 MD5。
 */
public class AAHelper {
	public static String CalculateUserKey(String email, String password) {
		// The parts are joined with no separator, so the order matters: email + password and
		// password + email give different keys.
		return com.common.CommonUtils.AAHelper.getMD5(email + password);
	}

	public static String CalculatePKey(String userKey, String nonce) {
		return com.common.CommonUtils.AAHelper.getMD5(userKey + nonce);
	}

	public static String CalculateAccessKey(String nonce, String userTicket) {
		// Here the nonce comes first, the reverse of the order in CalculatePKey.
		return com.common.CommonUtils.AAHelper.getMD5(nonce + userTicket);
	}
}
