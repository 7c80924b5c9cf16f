/*
 * Computes the MD5 digest of a string's bytes in StringUtils.DefaultEncoding and returns it as
 * lowercase hex, two characters per byte, 32 in all.
 */
package com.common.CommonUtils;

import java.security.MessageDigest;

public class AAHelper {
	/** 字符串 UTF-8 字节的 MD5，十六进制小写 */
	public static String getMD5(String text) {
		try {
			byte[] hash = MessageDigest.getInstance("MD5").digest(text.getBytes(StringUtils.DefaultEncoding));
			StringBuilder sb = new StringBuilder();
			for (byte b : hash) {
				// %02x keeps the leading zero and treats the signed byte as unsigned, so byte 5
				// becomes "05" and byte -1 becomes "ff".
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (Exception e) {
			// Any failure inside the try, such as an unsupported encoding or a null text, is
			// rethrown unchecked, so callers need no try block.
			throw new IllegalStateException(e);
		}
	}
}
