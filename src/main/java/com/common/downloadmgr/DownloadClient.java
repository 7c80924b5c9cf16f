/*
 * Runs one DownloadTask thread per client: starting a new download flags the previous task to
 * cancel first, and cancel() flags the current one.
 */
package com.common.downloadmgr;

import android.util.Log;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

public class DownloadClient {

	private DownloadTask task;
	
	public void download(String durl, File destFile, boolean resume,
			DownloadHandler handler) {

		try {
			URL url = new URL(durl);
			// Resume writes from the current file length; otherwise the file is deleted first. A
			// malformed URL is only logged, with no handler callback.
			int startPosition = 0;
			if (resume) {
				//record download position
				startPosition = (int) destFile.length();
			} else {
				//empty file
				destFile.delete();
			}
			
			Log.d("dev111", "download 3:"+startPosition);
			if(task!=null){
				task.cancelTask();
			}
			task=new DownloadTask(url,destFile, startPosition, -1, handler);
			task.start();
		} catch (MalformedURLException e) {
			Log.d("dev111 MalformedURLException:",e.getMessage());
		} 
		
	}
	
	public void cancel(){
		if(task!=null){
			task.cancelTask();
		}
	}
}
