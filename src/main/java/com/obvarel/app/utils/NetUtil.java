/*
 * Reports whether Wi-Fi or mobile data is connected, using the system ConnectivityManager.
 * isContinueUse either answers its callback at once or, on a mobile-only connection while the
 * shared GloableParams.isCheckWifi flag is set, first asks the user through a dialog.
 */
package com.obvarel.app.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.View;

import com.obvarel.app.GloableParams;
import com.obvarel.app.ui.custom.CustomDialog;

public class NetUtil {
	public static interface CallBack {
		public void isContinue(Boolean bContinue);
	}

	private static Uri PREFERRED_APN_URI = Uri
			.parse("content://telephony/carriers/preferapn");

	/* 判断是否存在网络连接 */
	public static boolean checkNetWork(Context context) {
		/* 判断wifi是否已连接 */
		boolean wifiConnected = isWIFI(context);
		/* 判断移动网络是否已连接 */
		boolean mobileConnected = isMobile(context);
		if (wifiConnected || mobileConnected) {
			return true;
		} else {
			/* 没有网络 */
			return false;
		}

	}

	/**
	 * 判断wifi是否已连接
	 * 
	 * @param context
	 */
	public static boolean isWIFI(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connectivityManager
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		// A null NetworkInfo, as for an unsupported network type, counts as not connected.
		return info != null ? info.isConnected() : false;
	}

	/**
	 * 判断gprs是否已连接
	 * 
	 * @param context
	 */
	public static boolean isMobile(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connectivityManager
				.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		return info != null ? info.isConnected() : false;
	}
	/**
	 * 检测网络环境
	 * @param context
	 */
	public static void isContinueUse(final Context context,final CallBack  callBack) {
		// The dialog shows only when some network is up, the flag is set and Wi-Fi is off. With no
		// network at all, the else branch still reports true.
		if (checkNetWork(context) && GloableParams.isCheckWifi && !isWIFI(context)) {
			CustomDialog dlg = new CustomDialog(context, android.R.style.Theme_Translucent_NoTitleBar);
			dlg.setOnButtonClickListener(new CustomDialog.OnButtonClickListener() {
				public void onOk(CustomDialog dialog, View arg1) {
					// Both buttons clear the flag, so later calls skip the prompt and continue
					// straight away.
					GloableParams.isCheckWifi=false;
					callBack.isContinue(true);
					dialog.dismiss();
				}
				public void onCancel(CustomDialog dialog,View v) {
					GloableParams.isCheckWifi=false;
					callBack.isContinue(false);
					dialog.dismiss();
				}
			});
			dlg.show();
		}else{
			callBack.isContinue(true);
		}
	}
}
