package com.common.downloadmgr.content;

/**
 * The three constants are message codes. The byte counts are ints, so each must stay within
 * Integer.MAX_VALUE.
 */
public class DownloadMessage {

	// 下载中
	public static final int DOWNLOAD_PROGRESS = 1;
	// 下载成功
	public static final int DOWNLOAD_SUCCESS = 2;
	// 下载失败
	public static final int DOWNLOAD_FAILURE = 3;
	
	public int downloadId;
	
	public int downloadedBytes;

	public int totalBytes;

	/**
	 * @param downloadId
	 * @param downBytes 当前已下载量
	 * @param totalBytes 总量
	 */
	public DownloadMessage(int downloadId, int downBytes, int totalBytes) {
		super();
		this.downloadId = downloadId;
		this.downloadedBytes = downBytes;
		this.totalBytes = totalBytes;
	}

}
