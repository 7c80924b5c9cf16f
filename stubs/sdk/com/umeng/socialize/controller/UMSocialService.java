/*
 * Stand-in for the Umeng social SDK's share and sign-in service. Sharing: openShare keeps the
 * content and, on the main looper, reports onStart and onComplete(first configured platform,
 * 200, entity) to the listeners registered by then. Sign-in (a third-party sign-in service, not
 * rebuilt): doOauthVerify refuses, answering a Bundle without "uid", unless a test's own call to
 * grant() has given a uid and the platform's user info.
 */
package com.umeng.socialize.controller;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.listener.SocializeListeners;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UMSocialService {
	private static String grantedUid;
	private static Map<String, Object> grantedInfo;

	private final SocializeConfig config = new SocializeConfig();
	private final List<SocializeListeners.SnsPostListener> postListeners = new ArrayList<SocializeListeners.SnsPostListener>();
	private String shareContent;

	/** Only tests call this: the next sign-ins succeed with this uid and user info (null revokes). */
	public static void grant(String uid, Map<String, Object> info) {
		grantedUid = uid;
		grantedInfo = info;
	}

	public void setShareContent(String content) {
		shareContent = content;
	}

	public SocializeConfig getConfig() {
		return config;
	}

	public void registerListener(SocializeListeners.SnsPostListener listener) {
		postListeners.add(listener);
	}

	public void openShare(Activity activity, boolean forceLogin) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				SHARE_MEDIA platform = config.platforms.length > 0 ? config.platforms[0] : null;
				SocializeEntity entity = new SocializeEntity(shareContent);
				for (SocializeListeners.SnsPostListener l : new ArrayList<SocializeListeners.SnsPostListener>(postListeners)) {
					l.onStart();
					l.onComplete(platform, 200, entity);
				}
			}
		});
	}

	public void doOauthVerify(Context context, SHARE_MEDIA platform, SocializeListeners.UMAuthListener listener) {
		listener.onStart(platform);
		Bundle value = new Bundle();
		if (grantedUid != null) {
			value.putString("uid", grantedUid);
		}
		listener.onComplete(value, platform);
	}

	public void getPlatformInfo(Context context, SHARE_MEDIA platform, SocializeListeners.UMDataListener listener) {
		listener.onStart();
		if (grantedUid == null || grantedInfo == null) {
			listener.onComplete(-1, null);
			return;
		}
		Map<String, Object> info = new HashMap<String, Object>(grantedInfo);
		info.put("uid", grantedUid);
		listener.onComplete(200, info);
	}
}
