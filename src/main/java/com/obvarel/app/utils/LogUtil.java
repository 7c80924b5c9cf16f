/*
 * Writes an info log through MLog, tagged with the simple name of the given class, for example
 * "ZipTools".
 */
package com.obvarel.app.utils;

import com.common.CommonUtils.MLog;

public class LogUtil {
	public static void info(Class<?> clazz, String msg) {
		MLog.i(clazz.getSimpleName(), msg);
	}
}
