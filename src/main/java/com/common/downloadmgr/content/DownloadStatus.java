/*
 * Integer status codes for a task; the service's handler also switches on them as Message what
 * values.
 */
package com.common.downloadmgr.content;

/**
 * 下载状态
 */
public abstract class DownloadStatus {

	public static final int unknown = 0;
	
	public static final int waiting = 1;
	
	public static final int downloading = 2;

	public static final int paused = 3;

	public static final int finished = 4;
	
}
