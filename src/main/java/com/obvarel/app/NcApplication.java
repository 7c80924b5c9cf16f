/*
 * Sets up process-wide state when the application starts and keeps the login in SharedPreferences.
 * onCreate fills APP_CONTEXT and APP_PREFERENCE first, then prepares the external folder and cache
 * path, the download service, Cache and Locator, and finally restores any saved login. The static
 * login helpers read and write GloableParams.loginInfo and the "LoginInfo" preference together, so
 * memory and storage stay in step.
 */
package com.obvarel.app;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.widget.Toast;

import com.common.CommonUtils.FileUtil;
import com.common.downloadmgr.DownloadMgr;
import com.obvarel.app.db.AboutInfo;
import com.obvarel.app.db.LoginBackInfo;
import com.obvarel.app.utils.json.GsonHelper;
import com.zalroro.common.cache.Cache;
import com.zalroro.common.locator.Locator;

import java.io.File;

/**
 * 应用入口：保存全局上下文、偏好设置和登录状态，并完成启动时的初始化工作。
 */
public class NcApplication extends Application {
	public static Context APP_CONTEXT;
	public static SharedPreferences APP_PREFERENCE;
	private static final String APP_NAME = "newchannel";
	private static final String KEY_LOGIN_INFO = "LoginInfo";
	private static AboutInfo aboutInfo;

	@Override
	public void onCreate() {
		super.onCreate();
		APP_CONTEXT = this;
		// Must run before any login helper, showToast or SpUtils call, because they use
		// APP_PREFERENCE and APP_CONTEXT directly.
		APP_PREFERENCE = getSharedPreferences(APP_NAME, Context.MODE_PRIVATE);
		// Creates the app folder before fcdCacheUrl, DownloadMgr and Cache are pointed at paths
		// under it.
		new File(getAppFolder()).mkdirs();
		// The trailing "/" lets callers append relative paths; FcdSplash, for example, reads
		// fcdCacheUrl + "guide/splash".
		GloableParams.fcdCacheUrl = getAppFolder() + "/download/fcd/";
		FileUtil.setAppName(APP_NAME);
		DownloadMgr.getInstance().startDownloadService(this, APP_NAME);
		Cache.setRoodDir(getAppFolder());
		Locator.createInstance(this);
		// 记住登录：上次保存的登录信息在启动时恢复
		String kept = APP_PREFERENCE.getString(KEY_LOGIN_INFO, null);
		if (kept != null) {
			// Parses the JSON that saveLoginInfo wrote, so a user stays logged in across restarts.
			GloableParams.loginInfo = GsonHelper.getGson().fromJson(kept, LoginBackInfo.class);
		}
	}

	/** <sdcard>/newchannel */
	public static String getAppFolder() {
		// The folder name is APP_NAME on external storage, so the result has no trailing
		// separator.
		return Environment.getExternalStorageDirectory() + File.separator + APP_NAME;
	}

	public static boolean isLogin() {
		return getLoginInfo() != null;
	}

	public static LoginBackInfo getLoginInfo() {
		return GloableParams.loginInfo;
	}

	public static void saveLoginInfo(LoginBackInfo loginInfo) {
		GloableParams.loginInfo = loginInfo;
		// commit writes synchronously, so the saved login survives even if the process ends right
		// after this call.
		APP_PREFERENCE.edit().putString(KEY_LOGIN_INFO, GsonHelper.getGson().toJson(loginInfo)).commit();
	}

	public static void logout() {
		GloableParams.loginInfo = null;
		// Clearing the field and removing the key together means the next launch also starts
		// logged out.
		APP_PREFERENCE.edit().remove(KEY_LOGIN_INFO).commit();
	}

	public static String getAccountId() {
		// Gives null when logged out, so callers must handle null.
		return isLogin() ? getLoginInfo().UserId : null;
	}

	public static String getUserTicket() {
		return isLogin() ? getLoginInfo().UserTicket : null;
	}

	public static AboutInfo getAboutInfo() {
		return aboutInfo;
	}

	public static void setAboutInfo(AboutInfo info) {
		aboutInfo = info;
	}

	public static void showToast(int resId) {
		Toast.makeText(APP_CONTEXT, resId, Toast.LENGTH_SHORT).show();
	}

	public static void showToast(String text) {
		Toast.makeText(APP_CONTEXT, text, Toast.LENGTH_SHORT).show();
	}
}
