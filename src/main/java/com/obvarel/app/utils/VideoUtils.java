/*
 * Builds the download folders for the 60s and epi series under the app folder and checks whether a
 * named file is already there. It also stores the chosen play method in the app preferences and
 * queues downloads with DownloadMgr into the 60s folder.
 */
package com.obvarel.app.utils;

import android.content.Context;
import android.os.Handler;

import com.common.downloadmgr.DownloadMgr;
import com.obvarel.app.NcApplication;

import java.io.File;

/**
 * 辅助类
 */
public class VideoUtils {
	public static final String VIDEO_INFO 	= "VideoUtils.VideoInfo";	
	/** 播放方式 */
	public static final String PLAY_METHOD = "VideoUtils.PlayMethod";
	
	/** 离线模式(默认) */
	public static int CONST_PLAYMETHOD_OFFLINE = 0;
	/** 在线模式 */
	public static int CONST_PLAYMETHOD_ONLINE = 1;
	
	/** 获取60sec系列列表根目录 */
	public static String get60sRootPath(){
		return NcApplication.getAppFolder() + File.separator + "download/60s/";
	}
	/** 获取epi系列列表根目录 */
	public static String getEpiRootPath(){
		return NcApplication.getAppFolder() + File.separator + "download/epi/";
	}
	/** App LoGo */
	public static String getAppLogoFile(){
		String logoFolder = NcApplication.getAppFolder() + File.separator + "about/";
		File logo = new File(logoFolder);
		// Creating the folder here lets a caller write the logo to the returned path without its
		// own mkdirs.
		if(!logo.exists())
			logo.mkdirs();
		return logoFolder + "logo001.png";
	} 
	 
	/** 通过FileName判断 60sec目录下文件是否存在 */
	public static boolean exist60sFile(String pFileName){
		boolean bRet = false;
		if(pFileName != null){
			File toFile = new File(get60sRootPath() + pFileName);
			// A null name, or a directory with that name, yields false.
			if(toFile.exists() && toFile.isFile())
				bRet = true;
		}
		return bRet;
	}
	
	/** 通过FileName判断 epi目录下文件是否存在 */
	public static boolean existEpiFile(String pFileName){
		boolean bRet = false;
		if(pFileName != null){
			File toFile = new File(getEpiRootPath() + pFileName);
			if(toFile.exists() && toFile.isFile())
				bRet = true;
		}
		return bRet;
	} 
	
	public static int getCurrentPlayMethod(){
		// With no stored value, this falls back to offline (0).
		return NcApplication.APP_PREFERENCE.getInt(PLAY_METHOD, CONST_PLAYMETHOD_OFFLINE);
	}
	public static void setCurrentPlayMethod(int value){
		// commit writes synchronously, so the new value is saved before this returns.
		NcApplication.APP_PREFERENCE.edit().putInt(PLAY_METHOD, value).commit();
	}
	
	/** 将下载任务加入队列 */
	public static int requestDownload(Context context,Handler handler,String pUrl,String pFileName){  
		// Files always go to the 60s folder, whichever series they belong to.
		return DownloadMgr.getInstance().addDownload(pUrl, context, VideoUtils.get60sRootPath(), pFileName, handler); //加入下载队列 [ 根据FileName] 
	}
}
