/*
 * ORMLite entity for topic rows keyed by an integer ContentId, with audio and PDF file names,
 * counters and download state.
 */
package com.obvarel.app.db;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class FcdTopicInfo {

	@DatabaseField(id = true)
	public int ContentId;

	@DatabaseField
	public String Title;
	@DatabaseField
	public String Mp3FileName;
	@DatabaseField
	public String PdfFileName;
	@DatabaseField
	public String PublishDate;
	@DatabaseField
	public int ViewTimes;
	@DatabaseField
	public int DownloadTimes;
	@DatabaseField
	public int FlowerNumber;
	@DatabaseField
	public int ShareTimes;
	@DatabaseField
	public int CollectedTimes;
	/**
	 * isFinished and DownloadId are stored, while Progress and Status live only in memory and
	 * reset on each load.
	 */
	@DatabaseField
	public boolean isFinished;
	@DatabaseField
	public int DownloadId;
	/**
	 * 不存入数据库
	 */
	public int Progress;
	/**
	 * Defaults to false for new objects; ORMLite overwrites it from the column when reading.
	 */
	@DatabaseField
	public boolean isViewed = false;

	/**
	 * 不存入数据库，默认为1
	 */
	public int Status = 1;

	public FcdTopicInfo() {

	}
}
