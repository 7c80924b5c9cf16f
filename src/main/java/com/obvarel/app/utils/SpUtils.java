/*
 * Reads and writes string values in the preferences that NcApplication.onCreate opened, so it can
 * only be used after the application has started.
 */
package com.obvarel.app.utils;

import com.obvarel.app.NcApplication;

/**
 * 读写 NcApplication.APP_PREFERENCE
 */
public class SpUtils {
	public static String getString(String key, String defValue) {
		// Returns defValue when the key has never been written.
		return NcApplication.APP_PREFERENCE.getString(key, defValue);
	}

	public static void putString(String key, String value) {
		// commit writes synchronously, so a getString right after this call sees the new value.
		NcApplication.APP_PREFERENCE.edit().putString(key, value).commit();
	}
}
