/* Stand-in for the Umeng common library's logger: passes to android.util.Log. */
package com.umeng.socom;

public class Log {
	public static void d(String tag, String msg) {
		android.util.Log.d(tag, String.valueOf(msg));
	}
}
