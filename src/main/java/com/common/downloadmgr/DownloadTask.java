/*
 * Background thread that fetches one URL with an HTTP Range request starting at startPosition and
 * writes the body into the file at that same offset. After each buffer it reports progress to the
 * DownloadHandler as absolute bytes in the file against the total from Content-Range. It then
 * calls onSuccess, or onFailure on an IOException. cancelTask only sets a flag that the loop
 * checks after each write, ending the thread with no further callback.
 */
package com.common.downloadmgr;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.URL;
import java.net.URLConnection;

public class DownloadTask extends Thread {
	private URL url;
	private File file;
	private int startPosition;
	private int endPosition;
	private int curPosition;
	private int downloadSize;
	private int fileLength;
	private boolean cancel;
	private DownloadHandler handler;
	private static final int BUFFER_SIZE = 1024;

	public DownloadTask(URL url, File file, int startPosition, int endPosition,
			DownloadHandler handler) {
		this.url = url;
		this.file = file;
		this.startPosition = startPosition;
		this.endPosition = endPosition;
		curPosition = 0;
		this.handler = handler;
		fileLength = 0;
		downloadSize = 0;
		cancel = false;
	}

	public void run() {

		byte[] buf = new byte[BUFFER_SIZE];
		try {
			Log.d("dev111", "download 4:"+endPosition);
			URLConnection con = url.openConnection();
			con.setAllowUserInteraction(true);
			// add the position to end of the cmd
			con.setRequestProperty("Range", "bytes=" + startPosition + "-"
					+ (endPosition >= 0 ? String.valueOf(endPosition) : ""));
			// content size
			int streamSize = con.getContentLength();
			String content_range = con.getHeaderField("Content-Range");
			// A reply of "bytes 100-999/1000" sets fileLength to 1000; without this header
			// fileLength stays 0.
			if (content_range != null && content_range.indexOf("/") > 0) {
				try {
					fileLength = Integer.parseInt(content_range
							.substring(content_range.indexOf("/") + 1));
				} catch (NumberFormatException e) {
					// "*" (an unknown total) or a total past int: it stays unknown (0)
				}
			}
			// When startPosition has reached a known total, nothing is read and success is
			// reported with total 0, e.g. startPosition 1000 of 1000.
			if(startPosition<fileLength ||  fileLength<=0){
				// read file
				Log.d("dev111", "download 5:"+content_range);
				// get end-position
				if (streamSize > 0 && (endPosition >= streamSize || endPosition < 0)) {
					endPosition = streamSize - 1;
				}
				
				RandomAccessFile fos = new RandomAccessFile(file, "rw");
				fos.seek(startPosition);
				BufferedInputStream bis = new BufferedInputStream(
						con.getInputStream());
				while (curPosition <= endPosition) {
					int len = bis.read(buf, 0, BUFFER_SIZE);
					if (len == -1) {
						break;
					}
					fos.write(buf, 0, len);
					curPosition = curPosition + len;

					
					if (curPosition > endPosition) {
						// Only bytes up to endPosition are counted: with endPosition 899,
						// curPosition going from 800 to 924 adds 124 - 25 + 1 = 100.
						downloadSize += len - (curPosition - endPosition)+1;
					} else {
						downloadSize += len;
					}
					if(handler!=null){
						handler.onProgress(curPosition+startPosition, fileLength);						
					}
					if (cancel) {
						con.getInputStream().close();
						bis.close();
						fos.close();
						return;
					}
				}
	
				 
				bis.close();
				fos.close();
				if(handler!=null){
					// Reports streamSize, the length of this reply, not the full file size.
					handler.onSuccess(1, streamSize);
				}
			}else{
				con.getInputStream().close();
				handler.onSuccess(1, 0);
			}
		} catch (IOException e) {
			if (handler != null) {
				handler.onFailure(-1, e);
			}
			Log.d("dev111download Error:",e.toString());
		}
	}

	public void cancelTask() {
		cancel = true;
	}

	public int getDownloadSize() {
		return downloadSize;
	}
}
