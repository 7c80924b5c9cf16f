/*
 * ORMLite entity for the fcdsplash table: a guide image URL and an upload date, keyed by a Long
 * page id.
 */
package com.obvarel.app.db;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * 栏目引导图
 * 
 */
@DatabaseTable(tableName = "fcdsplash")
public class FcdSplashPics {

	/**
	 * 栏目Id
	 */
	@DatabaseField(id=true)
	public Long TitlePageId;
	
	@DatabaseField()
    public String UploadDate;
	

	/**
	 * 栏目引导图片Url
	 */
	@DatabaseField()
	public String ImgURL;

}
