package com.obvarel.app.utils;

import com.common.CommonUtils.StringUtils;

import java.security.MessageDigest;

/**
 * 认证用的摘要：UserKey = H(email + password)，PKey = H(UserKey + nonce)，
 * AccessKey = H(nonce + UserTicket)，H 为 SHA-256 的十六进制小写串。
 */
public class AAHelper {
	public static String CalculateUserKey(String email, String password) {
		return digest(email + password);
	}

	public static String CalculatePKey(String userKey, String nonce) {
		return digest(userKey + nonce);
	}

	public static String CalculateAccessKey(String nonce, String userTicket) {
		return digest(nonce + userTicket);
	}

	private static String digest(String text) {
		try {
			byte[] hash = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StringUtils.DefaultEncoding));
			StringBuilder sb = new StringBuilder();
			for (byte b : hash) {
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
