/*
 * Shows a list of recommended apps loaded from the server and opens a tapped app's link.
 * initContentViews sets the title and background, inflates the layout, then finds the list, starts
 * the request and attaches the click listener, in that order. The reply comes back as a Message to
 * handler: code 16 builds a RecAppAdapter from the list it carries, code 7 only logs the error
 * text, and code 8 shows a toast.
 */
package com.obvarel.app.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.obvarel.app.R;
import com.obvarel.app.adapter.RecAppAdapter;
import com.obvarel.app.db.RecApp;
import com.obvarel.app.engine.RecAppEngine;
import com.obvarel.app.net.CommonErrorException;
import com.obvarel.app.utils.LogUtil;
import com.obvarel.app.utils.PromptManager;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * 推荐应用
 *
 */
public class RecommendAppFragment extends BaseFragment{

	private ListView lv_rec_app;

	private View view;
	
	private List<RecApp> recApps;

	@Override
	public void initContentViews(ViewGroup container) {
		//设置标题
		setTitle(R.drawable.rec_app_title);
		//修改头条颜色
		setTitleBg(R.drawable.top_bg);
		view = View.inflate(getActivity(), R.layout.fragment_recommend_app,
				container);
		// findView must run first, since setListener and the handler's success case both use
		// lv_rec_app.
		findView();
		fillData();
		setListener();
	}

	private void setListener() {
		lv_rec_app.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				RecApp recApp = (RecApp) parent.getItemAtPosition(position);
				// A null item or a blank URL takes the else branch and shows the same dialog as a
				// failed launch.
				if (recApp != null && StringUtils.isNotBlank(recApp.androidAppUrl)) {
					// The URL is handed to whatever app handles ACTION_VIEW for it, such as a
					// browser or store; with none, the error dialog shows.
					Uri uri = Uri.parse(recApp.androidAppUrl);
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					try {
						startActivity(intent);
					} catch (ActivityNotFoundException e) {
						PromptManager.showErrorDialog(getActivity(), "没有此应用的相关信息！");
					}
				}else{
					PromptManager.showErrorDialog(getActivity(), "没有此应用的相关信息！");
				}
			}
		});
	}

	private void fillData() {
		//获取服务器数据
		new RecAppEngine(getActivity()).setProgressPrompt("正在加载...").getRecAppList(handler);
	}

	private void findView() {
		lv_rec_app = (ListView) view.findViewById(R.id.lv_rec_app);
	}
	
	private Handler handler = new Handler(){
		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Failure writes the error's description to the log only; the user gets no message.
			case 7://失败
				if(msg != null){
					CommonErrorException e = (CommonErrorException) msg.obj;
					if(e != null){
						LogUtil.info(getClass(), e.getDesString());
					}
				}
				break;
			case 8://异常
				if(msg != null){
					PromptManager.showToast(getActivity(), R.string.server_exeception);
				}
				break;
			// Each success sets a new adapter over msg.obj, replacing any earlier list.
			case 16:
				/*
				 * 业务上返回结果成功
				 */
				recApps = (List<RecApp>) msg.obj;
				lv_rec_app.setAdapter(new RecAppAdapter(getActivity(), recApps));
				break;
			default:
				break;
			}
		};
	};

}
