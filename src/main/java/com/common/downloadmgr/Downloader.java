/*
 * Runs one DownloadInfo at a time through a DownloadClient and turns its callbacks into status
 * messages. A non-null client marks the downloader busy. stop() cancels the client and sends the
 * end status to the DownloadInfo and, as a Message with the id and group, to the owning Handler.
 * It then clears both fields so the next download can begin. reset() acts as a watchdog over
 * lastActiveTime, which every callback refreshes.
 */
package com.common.downloadmgr;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.common.CommonUtils.MLog;
import com.common.CommonUtils.StringUtils;
import com.common.downloadmgr.content.DownloadInfo;
import com.common.downloadmgr.content.DownloadStatus;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

public class Downloader {
	public static final String DefaultName = "Downloader";
	private DownloadClient client;
	private DownloadInfo dInfo;
	// 上次激活时间
	private long lastActiveTime;
	// 超时时间,毫秒
	private long timeout = 30000;
	private Handler handler;
	// 当前下载进度
	private int lastPercent;
	// 下载组号
	private int group;

	public Downloader(Handler handler, int group) {
		this.group = group;
		this.handler = handler;
		lastPercent = -1;
	}

	public boolean download(DownloadInfo info) {
		Log.d("dev111", "download 0:"+info.filePath);
		// finished, or already running
		if (client != null || (info == null)
				|| info.status == DownloadStatus.finished
				|| info.status == DownloadStatus.downloading) {
			
			return false;
		}

		lastActiveTime = System.currentTimeMillis();
		lastPercent = -1;
		
		Log.d("dev111", "download 1:"+info.status);
		
		this.dInfo = info;

		// Data goes to the partial file with resume on, so bytes already in it are kept; parent
		// folders and an empty file are created when missing.
		File f = new File(dInfo.filePartial);

		String dir = f.getParent();
		if (StringUtils.isNullOrEmpty(dir) == false) {
			File dirFile = new File(dir);
			if (!dirFile.exists())
				dirFile.mkdirs();
			if (!f.exists()) {
				try {
					f.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
					MLog.e(DefaultName, e.getMessage());
				}
			}
		}
		// The status is set to downloading before the client starts, so a later download() with
		// the same info is refused.
		dInfo.status = DownloadStatus.downloading;
		Log.d("dev111", "download 2:"+info.url);
		client = new DownloadClient();
		client.download(dInfo.url, f, true, new DownloadHandler() {
			@Override
			public void onSuccess(int statusCode, int total) {
				lastActiveTime = System.currentTimeMillis();
				if (dInfo != null) {
					dInfo.rename();
				}
				stop(DownloadStatus.finished);
			}

			@Override
			public void onProgress(int written, int total) {
				// Once stop() has ended this download (the watchdog, a pause), dInfo is gone and
				// nothing more is reported.
				if (dInfo != info) {
					return;
				}
				lastActiveTime = System.currentTimeMillis();
				if (written < 0 || total < 0 || total < written) {
					MLog.d(DefaultName, String.format(Locale.CHINA,
							"onProgress:total:%d,written:%d", total, written));
				}
				// Percent of total: 255 of 1000 bytes gives 25, and a total of 0 (no
				// Content-Range) gives 0.
				int percent = (int) (total > 0 ? (100.0f * written / total)
						: 0);

				// Only a rise within 0..99 is sent, so each percent goes out at most once, and
				// completion is reported by stop(finished) rather than as 100.
				if (lastPercent < percent && percent >= 0 && percent < 100) {
					Log.d("dev111", String.format(Locale.CHINA,
							"onProgress:total:%d,written:%d", total, written));
					lastPercent = percent;
					// downloading carries the progress percentage
					info.sendMessages(DownloadStatus.downloading,
							info.downloadId, percent, null);
				}

				if (info.cancel) {
					// canceled: reported as paused
					stop(DownloadStatus.paused);
				}

			}

			@Override
			public void onFailure(int state, Exception e) {
				lastActiveTime = System.currentTimeMillis();
				// failed: reported as unknown
				stop(DownloadStatus.unknown);
			}
		});
		return true;
	}

	public void reset() {
		// Watchdog: with no callback for more than 30 s, the download is stopped as failed (status
		// unknown).
		if (System.currentTimeMillis() - lastActiveTime > timeout) {
			stop(DownloadStatus.unknown);
			lastActiveTime = System.currentTimeMillis();
		}
	}

	public void stop(int status) {
		if (client != null) {
			client.cancel();
			client = null;
		}
		if (dInfo != null) {
			// dInfo is cleared before the Message is sent, so repeated stop calls report the end
			// only once.
			dInfo.sendMessages(status, dInfo.downloadId, group, null);
			Message s_msg = Message.obtain();
			s_msg.what = status;
			s_msg.arg1 = dInfo.downloadId;
			s_msg.arg2 = group;
			Log.d("dev111", "AAA:[" + status + "] --" + dInfo.filePath);
			dInfo = null;
			handler.sendMessage(s_msg);
		}
	}

}
