/*
 * ORMLite table keyed by ContentId that holds separate online and offline seek positions and a
 * viewed flag for each video.
 */
package com.obvarel.app.db;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

//表示播放进度
@DatabaseTable
public class VideoSeekInfo {
	
	@DatabaseField(id = true)
	public int ContentId;
	
	@DatabaseField
	public int SeekOnline;
	@DatabaseField
	public int SeekOffline;
	@DatabaseField
	public int hasviewed;
}
