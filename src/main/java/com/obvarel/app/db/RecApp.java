package com.obvarel.app.db;

/**
 * 推荐APP
 * 
 */
public class RecApp {

	/**
	 * Each trailing comment below describes the field above it.
	 */
	public String AppName;

	public String iosAppUrl;
	// IOS URL地址
	public String androidAppUrl;
	// Android安装地址
	public String ICON;
	public String AppId;
	// 应用Id

}
