/*
 * Converts between epoch milliseconds, UTC timestamp strings in the TIME_FORMAT pattern and local
 * dates, using the device's default time zone. Each method catches its own failure and returns a
 * fallback (null, the epoch or an empty string) instead of throwing.
 */
package com.obvarel.app.utils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class DateUtils {
	private static final String TIME_FORMAT = "yyyy'-'MM'-'dd'T'HH':'mm':'ss'.'SSS";
	/**
	 * 判断是否为空
	 */
	public static boolean isNullOrEmpty(String arguments) {
		return (arguments == null || arguments.equals(""));
	}
	/**
	 * 将Long型格式化为UTC字符串，需要转换时区
	 */
	public static String getUTCDateTimeFromLong(Long time) {
		DateFormat formater;
		String result = null;
		try {
			TimeZone tz = TimeZone.getDefault();
			// The offset is taken at the given instant, so daylight saving is included. For
			// example, at UTC+8, local 08:00 is shifted back eight hours, the default-zone
			// formatter prints 00:00, and a Z is appended.
			long offset = tz.getOffset(time);
			Date date = new Date(time - offset);
			formater = new SimpleDateFormat(TIME_FORMAT);
			result = formater.format(date) + "Z";
		} catch (Exception e) {

		}
		return result;
	}

	
	/**
	 * 将UTC日期转换为本地日期，需要转换时区
	 */
	public static Date parseToLocalDate(String utcSDate) {
		Date result;
		try {
			DateFormat formater = new SimpleDateFormat(TIME_FORMAT);
			// The input is read as UTC, and parse stops at the end of the pattern, so a trailing Z
			// is ignored.
			formater.setTimeZone(TimeZone.getTimeZone("UTC"));
			Calendar cal = Calendar.getInstance();
			cal.setTime(formater.parse(utcSDate));
			result = cal.getTime();// 转换后获取结果
		} catch (ParseException e) {
			// A parse failure yields the epoch (0 ms), not null.
			result = new Date(0);
		}
		return result;
	}

	public static String getLocalDateString(String utcSDate, String format) {
		String result = "";
		try {
			// UTC时间转换为本地时间
			DateFormat formater = new SimpleDateFormat(TIME_FORMAT);
			formater.setTimeZone(TimeZone.getTimeZone("UTC"));
			Calendar cal = Calendar.getInstance();
			cal.setTime(formater.parse(utcSDate));
			SimpleDateFormat formaterOut = new SimpleDateFormat(format);
			result = formaterOut.format(cal.getTime());
		} catch (ParseException e) {

		}
		return result;
	}

}
