/*
 * Converts a duration given as a count and a unit into milliseconds. Never yields 0, Month counts
 * as 30 days and Year as 365 days.
 */
package com.obvarel.app.net;

public class CacheStrategy {
	public static enum CacheStrategyMethod {
		/**
		 * 从不过期(0毫秒)
		 */
		Never,
		/**
		 * 毫秒
		 */
		Millisecond,
		/**
		 * 秒
		 */
		Second,
		/**
		 * 分钟
		 */
		Minute,
		/**
		 * 小时
		 */
		Hour,
		/**
		 * 天
		 */
		Day,
		/**
		 * 周
		 */
		Week,
		/**
		 * 月
		 */
		Month,
		/**
		 * 年
		 */
		Year
	}

	/**
	 * @param cache
	 *            过期时间
	 * @return 对应的毫秒值
	 */
	public static long getMilliseconds(CacheStrategyMethod method, int cache) {
		// Stays 0 if no case matches; a null method throws NullPointerException at the switch.
		long millis = 0;
		switch (method) {
		case Never:
			millis = 0;
			break;
		case Millisecond:
			millis = cache;
			break;
		case Second:
			// The cast to long comes before multiplying so large counts don't overflow int: 30
			// Days is 2,592,000,000 ms, above the int maximum of 2,147,483,647.
			millis = (long) cache * 1000;
			break;
		case Minute:
			millis = (long) cache * 1000 * 60;
			break;
		case Hour:
			millis = (long) cache * 1000 * 60 * 60;
			break;
		case Day:
			millis = (long) cache * 1000 * 60 * 60 * 24;
			break;
		case Week:
			millis = (long) cache * 1000 * 60 * 60 * 24 * 7;
			break;
		case Month:
			millis = (long) cache * 1000 * 60 * 60 * 24 * 30;
			break;
		case Year:
			millis = (long) cache * 1000 * 60 * 60 * 24 * 365;
			break;
		default:
			break;
		}
		return millis;
	}
}
