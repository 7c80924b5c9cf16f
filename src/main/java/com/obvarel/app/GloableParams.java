/*
 * Holds app-wide mutable static state: network prompt flags, the city list, the current login, the
 * column cache path and the Alipay result texts.
 */
package com.obvarel.app;

import com.obvarel.app.db.CityInfo;
import com.obvarel.app.db.LoginBackInfo;

import java.util.List;

/**
 * 全局参数
 */
public class GloableParams {
	/** 无网络时是否提示 */
	public static boolean isTip = true;
	/** 非 WIFI 网络下是否询问继续使用 */
	public static boolean isCheckWifi = true;
	public static List<CityInfo> cityInfo;
	/**
	 * Restored from preferences in NcApplication.onCreate and replaced by saveLoginInfo; null
	 * means logged out, which is what isLogin tests.
	 */
	public static LoginBackInfo loginInfo;
	/** 英语非常道的缓存目录，以 "/" 结尾，由 NcApplication 启动时设置 */
	public static String fcdCacheUrl;
	public static String APPID = "newchannel";
	/** 支付宝 resultStatus 与提示信息，成对排列，成功码在最前 */
	public static String[] AliPayResults = { "{9000}", "支付成功！", "{8000}", "正在处理中！",
			"{4000}", "订单支付失败！", "{6001}", "用户中途取消支付！", "{6002}", "网络连接出错！" };
}
