/*
 * Client-side facade, one per process, over DownloadMgrService reached through the
 * IDownloadMgrService binder. startDownloadService must run first: it records the context and
 * default folder, starts the service and binds to it. Until onServiceConnected stores the binder
 * proxy, and again after a disconnect, downloadService is null and every operation does nothing,
 * returning -1 or null. Each operation forwards to the service, logs any exception and returns the
 * failure value instead of throwing.
 */
package com.common.downloadmgr;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.common.CommonUtils.AAHelper;
import com.common.CommonUtils.FileUtil;
import com.common.CommonUtils.MLog;
import com.common.CommonUtils.StringUtils;
import com.common.downloadmgr.content.DownloadInfo;
import com.common.downloadmgr.content.ListenerInfo;
import com.common.downloadmgr.service.DownloadMgrService;
import com.common.downloadmgr.service.IDownloadMgrService;

import java.io.File;
import java.util.Locale;

public class DownloadMgr{
	private final static String LOG_TAG="DownloadMgr";
	private static DownloadMgr _instance;
	private static Object syncObject=new Object();
	
	
	public final static String DownloadingFileExt=".partial";
	public final static int MaxDownloadId=200;
	private boolean serviceBound;
	String targetFolder;
	Context context;
	int concurrentDownloadCount;
	
	/**
	 * The instance is created lazily under syncObject, so concurrent first calls still share one
	 * instance.
	 */
	public static DownloadMgr getInstance(){
		synchronized (syncObject) {
			if(_instance==null){
				_instance=new DownloadMgr();
				MLog.d(LOG_TAG, "DownloadMgr was created!");
			}
			return _instance;
		}
	}
	
	private DownloadMgr() {

	}
	/*
	 * targetFolder=/mnt/sdcard/appName/download/
	 */
	public void startDownloadService(Context context, String appName){
		concurrentDownloadCount=1;
		Intent startIntent = new Intent(context, DownloadMgrService.class); 
		FileUtil.setAppName(appName);
		// The default folder (external storage, then appName, then download) is used by
		// addDownload only when building a File from targetFolderTmp throws.
		targetFolder=Environment.getExternalStorageDirectory() + File.separator + appName+File.separator+"download"+File.separator;
		context.startService(startIntent);
		this.context=context;
		tryBindDownloadService();
	}
	
	public int addDownload(String url, Context context, String targetFolderTmp, String fileName, Handler handler)
	{
	
		// Stays -1 when the service is not connected or the call throws. Otherwise it holds the
		// service's id, and only an id above 0 gets the caller's context and Handler registered as
		// listener.
		int result=-1;
		if (downloadService!=null){
			
			// The extension comes from the URL first, with fileName as fallback. With no fileName,
			// the MD5 of the lowercased URL becomes the base name.
			String fileExt=StringUtils.getFileExtention(url);
			if (StringUtils.isNullOrEmpty(fileExt))
			{
				fileExt = StringUtils.getFileExtention(fileName);
			}
			
			String targetFileName = fileName;
			if (StringUtils.isNullOrEmpty(targetFileName)){
				targetFileName = AAHelper.getMD5(url.toLowerCase(Locale.CHINA));
			}
			
			String targetFolderToSave=targetFolder;
			
			try {
				// targetFolderTmp is used even when mkdirs fails; targetFolder is kept only if
				// building the File throws, as for a null path.
				File fDir = new File(targetFolderTmp);
				if (fDir.exists()){
					targetFolderToSave = targetFolderTmp;
				}
				else {
					fDir.mkdirs();
					targetFolderToSave = targetFolderTmp;
				}
			} catch (Exception e) {
				MLog.e(LOG_TAG, e.getMessage());
			}
			
			// The extension is appended unless the name already ends with it. A URL ending in
			// v.mp4 with fileName clip gives clip.mp4, while fileName clip.mp4 stays as is.
			File f=new File(targetFolderToSave, targetFileName+(!StringUtils.isNullOrEmpty(fileExt)&&!targetFileName.endsWith(fileExt)?("."+fileExt) : "") );
			DownloadInfo downloadInfo=new DownloadInfo(url, f.getAbsolutePath());
			
			try {
				result = downloadService.addDownload(url, downloadInfo, 1);
				if (result > 0) {
					downloadService.addListener(result, new ListenerInfo(context,handler));
					Log.d("dev111", "AAA:add:" + fileName);
				}
			} catch (Exception e) {
				MLog.e(LOG_TAG, e.getMessage());
			}
		}
		return result;
	}
	
	/*
	 * 取消下载
	 */
	public void cancelDownload(int downloadId){
		if (downloadService!=null){
			try {
				downloadService.cancelDownload(downloadId);
				
			} catch (Exception e) {
				MLog.e(LOG_TAG, e.getMessage());
			}
		}
	}
	/*
	 * 暂停下载
	 */
	public void pauseDownload(int downloadId){
		if (downloadService!=null){
			try {
				downloadService.pauseDownload(downloadId);
				
			} catch (Exception e) {
				MLog.e(LOG_TAG, e.getMessage());
			}
		}
	}

	/*
	 * 恢复下载
	 */
	public void resumeDownload(int downloadId){
		if (downloadService!=null){
			try {
				downloadService.resumeDownload(downloadId);
				
			} catch (Exception e) {
				MLog.e(LOG_TAG, e.getMessage());
			}
		}
	}

	public DownloadInfo getDownload(int downloadId){
		if (downloadService!=null){
			try {
				return downloadService.getDownloadById(downloadId);
				
			} catch (Exception e) {
				MLog.e(LOG_TAG, e.getMessage());
			}
		}
		return null;
	}

	public DownloadInfo getDownload(String url){
		if (downloadService!=null){
			try {
				return downloadService.getDownloadByUrl(url);
				
			} catch (Exception e) {
				MLog.e(LOG_TAG, e.getMessage());
			}
		}
		return null;
	}

	public DownloadInfo[] getAllDownloads(){
		if(downloadService!=null){
			try {
				return downloadService.getAllDownloads();
				
			} catch (Exception e) {
				MLog.e(LOG_TAG, e.getMessage());
			}
		}
		return null;
	}
	
	public void removeLinsteners(Context context){
		if (downloadService!=null){
			try{
				downloadService.removeListeners(new ListenerInfo(context, null));
			}catch(Exception ex){
				MLog.e(LOG_TAG, ex.getMessage());
			}
			
		}
	}
	
	/**
	 * Set from the binder on connection and cleared on disconnect; the public methods test it for
	 * null before each call.
	 */
	protected IDownloadMgrService downloadService;
	protected final ServiceConnection serviceConnection=new ServiceConnection() {
        
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			MLog.d(LOG_TAG,"Service now connected.");
			downloadService = IDownloadMgrService.Stub.asInterface(service);
		}
		@Override
		public void onServiceDisconnected(ComponentName className){
			MLog.d(LOG_TAG,"Service now disconnected.");
			downloadService=null;
		}
		
	};
	
	protected void tryBindDownloadService(){
        MLog.d(LOG_TAG, "Trying to bind to DownloadMgr service...");
        if(!serviceBound){
        	// Flags 0 omit BIND_AUTO_CREATE, so the bind relies on the startService call made just
        	// before. serviceBound keeps later calls from binding twice, and it stays false if
        	// bindService returns false.
        	serviceBound=context.bindService(new Intent(context, DownloadMgrService.class),serviceConnection, 0);
        }
    }
}
