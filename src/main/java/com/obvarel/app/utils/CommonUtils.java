/*
 * Detects repeated clicks from the time since the previous call, using one static timestamp shared
 * by the whole app.
 */
package com.obvarel.app.utils;

public class CommonUtils {
	private static long lastClickTime;

	/** 两次点击间隔不足 800 毫秒时视为连击 */
	public static boolean isFastDoubleClick() {
		long time = System.currentTimeMillis();
		boolean fast = time - lastClickTime < 800;
		// The timestamp is updated even when the click counts as fast, so taps at 0, 500 and 1000
		// ms make the second and third both fast.
		lastClickTime = time;
		return fast;
	}
}
