/*
 * Builds the about screen inside the base fragment's content area: it shows the installed
 * package's version name, then shows a logo. When the network is available, MediaEngine fetches
 * the logo and reports back to this fragment's handler; offline, the logo comes from the cached
 * file or, failing that, a bundled drawable. The handler is a field initializer, so it exists
 * before initContentViews posts to it.
 */
package com.obvarel.app.ui;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvarel.app.R;
import com.obvarel.app.engine.MediaEngine;
import com.obvarel.app.utils.NetUtil;
import com.obvarel.app.utils.VideoUtils;

import java.io.File;

public class AboutUsFragment extends BaseFragment {
	private View view;
	private TextView tv_version;
	private ImageView iv_logo;

	@Override
	public void initContentViews(ViewGroup parent) {
		// Inflating with a parent attaches the layout to the base content area, so findView can
		// find the children through view.
		view = View.inflate(getActivity(), R.layout.fragment_about_us, parent);

		setTitle(R.drawable.title_aboutus);
		setTitleBg(R.drawable.top_bg);

		findView();
		// 设置版本号
		PackageManager manager= getActivity().getPackageManager();

		try {
		    PackageInfo info = manager.getPackageInfo(getActivity().getPackageName(), 0);
		    String version = info.versionName;
			tv_version.setText(version);

		} catch (PackageManager.NameNotFoundException e) {
		}

		// 缓存大学城LOGO
		if (NetUtil.checkNetWork(getActivity())) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					MediaEngine media = new MediaEngine(getActivity());
					media.getLogo(handler, "http://media.example/server/images/logo.png");
				}
			});
		} else {
			// 在此处显示手机文件中已缓存的LOGO
			if (new File(VideoUtils.getAppLogoFile()).exists()) {
				iv_logo.setBackgroundDrawable(new BitmapDrawable(BitmapFactory.decodeFile(VideoUtils.getAppLogoFile())));
			} else {
				iv_logo.setBackgroundResource(R.drawable.logo0001);
			}
		}
	}

	private void findView() {
		iv_logo = (ImageView) view.findViewById(R.id.iv_logo);
		tv_version = (TextView) view.findViewById(R.id.tv_version);
	}

	/**
	 * Message 41 is the logo result. Only a positive arg2 reloads the logo from the cache file;
	 * otherwise the current background stays.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			if (this != null) {
				switch (msg.what) {
				case 41: // 获取大学城logo
					if (msg.arg2 > 0) {
						iv_logo.setBackgroundDrawable(new BitmapDrawable(BitmapFactory.decodeFile(VideoUtils.getAppLogoFile())));
					}
					break;
				}
			}
		}
	};
}
