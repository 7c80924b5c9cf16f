/*
 * Holds platform download links, share text and an about-page URL.
 */
package com.obvarel.app.db;

/**
 * 关于我们
 * 
 */
public class AboutInfo
{
	public String	IOSURL;		// 苹果官方地址
	public String	AndroidURL;	// 安卓官方地址
	public String	ShareDescribe;
	public String	AboutUsUrl;
}
