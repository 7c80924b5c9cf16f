/*
 * Shows toasts and simple alert dialogs with fixed Chinese texts.
 */
package com.obvarel.app.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.Toast;

import com.obvarel.app.NcApplication;

/**
 * 提示信息管理
 */
public class PromptManager {
	public static void showToast(Context context, int resId) {
		// A null context falls back to the application context, so a toast can be shown without an
		// activity.
		Toast.makeText(context != null ? context : NcApplication.APP_CONTEXT, resId, Toast.LENGTH_SHORT).show();
	}

	public static void showToast(Context context, String msg) {
		Toast.makeText(context != null ? context : NcApplication.APP_CONTEXT, msg, Toast.LENGTH_SHORT).show();
	}

	public static void showToastTest(Context context, String msg) {
		// Shows the same short toast as showToast.
		showToast(context, msg);
	}

	public static void showNoNetWork(Context context) {
		showToast(context, "没有可用的网络！");
	}

	/**
	 * There is no APP_CONTEXT fallback here; an AlertDialog needs an activity context to show.
	 */
	public static void showErrorDialog(Context context, String msg) {
		new AlertDialog.Builder(context).setTitle("提示").setMessage(msg)
				.setPositiveButton("确定", null).show();
	}
}
