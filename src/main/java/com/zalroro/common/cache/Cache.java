/*
 * Stores string or byte values on disk per key, each in a folder under rootDir/cache named by
 * AAHelper.getMD5 of the key. That folder holds info.dat with the write time in milliseconds and
 * content.dat with the value. setRoodDir must be called before any read or write, because every
 * path is built from rootDir. The plain getValue returns whatever content exists, and the timed
 * overload returns it only while younger than the given span. Read and write errors are logged
 * rather than thrown, and a failed read gives an empty string.
 */
package com.zalroro.common.cache;

import com.common.CommonUtils.AAHelper;
import com.common.CommonUtils.FileUtil;
import com.common.CommonUtils.MLog;
import com.common.CommonUtils.StringUtils;

import java.io.File;

public class Cache {
	private static final String LOG_TAG = "Cache";
	
	private static final String DataStore = "cache";
	private static final String InfoFileName = "info.dat";
	private static final String ContentFileName = "content.dat";

	private static String rootDir;
	
	private static Cache _instance;
	private static Object syncObj = new Object();
	
	private Cache() {
	}
	
	/**
	 * Creates the single instance under a lock on first call; it carries no state of its own,
	 * since everything lives in static fields and files.
	 */
	public static Cache getInstance() {
		synchronized(syncObj) {
			if (_instance == null) _instance = new Cache();
			return _instance;
		}
	}
	
	public static void setRoodDir(String rootDir) {
		Cache.rootDir = rootDir;
	}
	
	public String getValue(String key) {
		String fileName = getContentFilePath(key);

		String content = "";// 内容
        try {
        	content = FileUtil.ReadFileContent(fileName);
        } catch (Exception e) {
        	MLog.e(LOG_TAG,e.getMessage());
        }
		return content;
	}
	
	public String getValue(String key,long millisSeconds) {
		String strInfoFileName = getInfoFilePath(key);
		String contentFileName = getContentFilePath(key);

		String info = ""; // 缓存信息
		try {
			info = FileUtil.ReadFileContent(strInfoFileName);
		} catch (Exception e) {
			MLog.e(LOG_TAG, e.getMessage());
		}
		long infoMillis = 0;
		if (!StringUtils.isNullOrEmpty(info)) {
			// A missing or empty info file leaves 0, while a non-numeric one makes parseLong throw
			// NumberFormatException to the caller.
			infoMillis = Long.parseLong(info);
		}
		
		String content = ""; // 内容
		// Example: stored at 10000 and read at 10500 gives an age of 500, so a span of 600 reads
		// the content and a span of 500 returns an empty string. With no info file the age is the
		// full current epoch time, so practically any span misses.
		if ((System.currentTimeMillis() - infoMillis) < millisSeconds) {
			try {
				content = FileUtil.ReadFileContent(contentFileName);
			} catch (Exception e) {
				MLog.e(LOG_TAG, e.getMessage());
			}
		}
		return content;
	}
	
	public void putValue(String key,String value) {
		String infoFileName = getInfoFilePath(key);
		String contentFileName = getContentFilePath(key);
		
		long millis = System.currentTimeMillis(); // 缓存日期
		
    	// The timestamp is written first and the content only if that write succeeded, so a failed
    	// timestamp write leaves the previous content file in place.
    	boolean isOK = saveString(infoFileName,String.valueOf(millis));
    	if (isOK == true)
    		saveString(contentFileName,value);
	}
	
	public void putValue(String key,byte[] value) {
		String infoFileName = getInfoFilePath(key);
		String contentFileName = getContentFilePath(key);
		
		long millis = System.currentTimeMillis(); // 缓存日期
		
    	boolean isOK = saveString(infoFileName,String.valueOf(millis));
    	if (isOK == true)
    		saveBytes(contentFileName,value);
	}

	/**
	 * 返回缓存信息文件的完整路径
	 * @param key - 缓存内容关键字
	 * @return 缓存信息文件的完整路径
	 */
	private static String getInfoFilePath(String key) {
		String keyMd5 = AAHelper.getMD5(key);
		String filePath = getCacheFolder() + File.separator + keyMd5 + File.separator + InfoFileName;
		return filePath;
	}
	
	/**
	 * 返回内容缓存文件的完整路径
	 * @param key - 缓存内容关键字
	 * @return 缓存内容文件的完整路径
	 */
	private static String getContentFilePath(String key) {
		String keyMd5 = AAHelper.getMD5(key);
		String filePath = getCacheFolder() + File.separator + keyMd5 + File.separator + ContentFileName;
		return filePath;
	}
	
	private static String getCacheFolder() {
        String folder = rootDir + File.separator + DataStore;
		return folder;
	}
	
	/**
	 * 保存文件，若文件存在，则覆盖
	 */
    private static boolean saveString(String FileName, String content) {
    	boolean isOK = false;
        try {
        	FileUtil.WriteStringToFile(content, FileName);
        	isOK = true;
        } catch (Exception e) {
        	MLog.e(LOG_TAG,e.getMessage());
        }
        return isOK;
    }
    
    /**
	 * 保存文件，若文件存在，则覆盖
	 */
    private static boolean saveBytes(String FileName, byte[] contentBytes) {
    	boolean isOK = false;
        try {
        	FileUtil.WriteStringToFile(contentBytes, FileName);
        	isOK = true;
        } catch (Exception e) {
        	MLog.e(LOG_TAG,e.getMessage());
        }
        return isOK;
    }
}
