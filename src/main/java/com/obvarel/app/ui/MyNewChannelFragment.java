/*
 * Builds the personal account tab. After inflating the layout, it asks UserEngine for the user's
 * profile and exam notices and shows how much space downloaded content takes. Both replies arrive
 * on the shared handler, which stores them in userInfo and noticeList and then shows the username,
 * the formatted balance and one combined notice text. Clicks open the course, order and
 * income/expense fragments, start the offline viewer, or switch to the fifth bottom tab. After
 * confirmation, a click can also wipe the download folder and four database tables, then refresh
 * the size label.
 */
package com.obvarel.app.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.obvarel.app.R;
import com.obvarel.app.content.Notice;
import com.obvarel.app.db.DataHelper;
import com.obvarel.app.db.EpisodeInfo;
import com.obvarel.app.db.FcdTopicInfo;
import com.obvarel.app.db.User;
import com.obvarel.app.db.VideoInfo;
import com.obvarel.app.db.VideoSeekInfo;
import com.obvarel.app.engine.UserEngine;
import com.obvarel.app.net.CommonErrorException;
import com.obvarel.app.utils.LogUtil;
import com.obvarel.app.utils.PromptManager;
import com.obvarel.app.utils.ZipTools;

import java.io.File;
import java.sql.SQLException;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class MyNewChannelFragment extends BaseFragment {
	private TextView tv_exam_notice;//考试通知
	private TextView tv_mync_mem;
	private View view;
	private RelativeLayout rl_my_course;// 我的课程
	private RelativeLayout rl_offline_view;// 离线观看
	private TextView tv_onekey_clear;// 一键清除
	private RelativeLayout rl_my_order;// 我的订单
	private RelativeLayout rl_buy_info;// 收支明细
	private RelativeLayout rl_more;// 更多
	private TextView my_username;//用户名
	private RelativeLayout rl_exam_notice;
	private ImageButton ib_close_notice;
	private TextView tv_account_balance;//账户余额
	/**
	 * Case 21 ignores a null User and leaves the previous name and balance on screen; case 24
	 * passes on a list that may be null, because fillNotice handles that.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 7:// 错误异常
				if (msg != null) {
					CommonErrorException exception = (CommonErrorException) msg.obj;
					if (exception != null) {
						LogUtil.info(getClass(), exception.getDesString());
					}
				}
				break;
			case 8:// 连接服务器失败
				if (msg != null) {
					PromptManager.showToast(getActivity(),
							R.string.server_exeception);
				}
				break;
		    case 21:// 我的新航道个人信息的返回	
		    	userInfo=(User) msg.obj;
		    	if(userInfo != null){
		    		fillData();
		    	}
				break;
		    case 24:// 考试通知返回
		    	noticeList=(List<Notice>) msg.obj;
		    	fillNotice();
		}}};
	private User userInfo;
	private List<Notice> noticeList;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void initContentViews(ViewGroup view_content) {
		setTitleBg(R.drawable.top_bg);
		setTitle(R.drawable.mync_title);
		iv_base_back.setVisibility(View.GONE);
		view = View.inflate(getActivity(), R.layout.fragment_mync,
				view_content);
		findView();
		setListener();
		getData();
	}

	/**
	 * Each notice adds one sentence with its name, days left and end time, followed by a run of
	 * spaces as a separator; two notices give two sentences in one text.
	 */
	protected void fillNotice() {
		if(noticeList == null || noticeList.size()==0){
			tv_exam_notice.setText("暂无考试通知！");
		}else{
			StringBuilder sb = new StringBuilder();
			for (Notice notice : noticeList) {
				sb.append("距离"+notice.Name+"考试还有"+notice.Days+"天,考试将于"+notice.EndTime+"结束，请留意！               ");
			}
			tv_exam_notice.setText(sb.toString());
		}
	}

	private void getData() {
		// The requests are posted instead of run directly, so they start after the current message
		// finishes; isAdded covers the case where the fragment has been detached by then. Two
		// separate UserEngine instances send the profile request and the notice request.
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (!isAdded()) return;
				new UserEngine(getActivity()).setProgressPrompt("正在加载...").getUserInfo(handler);
				new UserEngine(getActivity()).setProgressPrompt("正在加载...").getUserNotice(handler);
			}});
		// The size is computed at once on the calling thread and does not wait for the posted
		// requests.
		setFreeSize();
	}

	/**
	 *  显示下载内容占用的空间
	 */
	private void setFreeSize() {
		// getMem returns null when measuring fails, and the label then falls back to the zero
		// text.
		String size = getMem();
		tv_mync_mem.setText(size!=null? "我的新航道："+size:"我的新航道：0.00B");
	}
	
	/**
	 * 获取下载目录占用的空间
	 * @return
	 */
	private String getMem(){
		String size = null;
		// The one-key clear deletes this same path, so the two paths must stay in sync.
		File download = new File(Environment.getExternalStorageDirectory()
				+ "/newchannel/download");
		// Any exception from measuring or formatting is printed and leaves size null.
		try {
			long fileSize = ZipTools.getFileSize(download);
			size = ZipTools.FormetFileSize(fileSize);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		return size;
	}
	private void fillData(){
		// A blank balance or the literal string "null" is replaced by "0" before parsing, so
		// Double.valueOf gets a number.
		if(StringUtils.isBlank(userInfo.AccountBalance) || "null".equals(userInfo.AccountBalance)){
			userInfo.AccountBalance="0";
		}
		my_username.setText(userInfo.Alias);
		// Rounds to two decimals; for example, "12.5" becomes "12.50" and "0" becomes "0.00".
		String balance=String.format("%.2f", Double.valueOf(userInfo.AccountBalance));
		tv_account_balance.setText("余额:"+balance+"元");
	}
	private void setListener() {
		rl_my_course.setOnClickListener(this);
		rl_offline_view.setOnClickListener(this);
		tv_onekey_clear.setOnClickListener(this);
		rl_my_order.setOnClickListener(this);
		rl_buy_info.setOnClickListener(this);
		rl_more.setOnClickListener(this);
		ib_close_notice.setOnClickListener(this);
	}

	private void findView() {
		rl_my_course = (RelativeLayout) view.findViewById(R.id.rl_my_course);
		rl_offline_view = (RelativeLayout) view
				.findViewById(R.id.rl_offline_view);
		tv_onekey_clear = (TextView) view.findViewById(R.id.tv_onekey_clear);
		rl_my_order = (RelativeLayout) view.findViewById(R.id.rl_my_order);
		rl_buy_info = (RelativeLayout) view.findViewById(R.id.rl_buy_info);
		rl_more = (RelativeLayout) view.findViewById(R.id.rl_more);
		my_username = (TextView) view.findViewById(R.id.my_username);
		rl_exam_notice = (RelativeLayout) view.findViewById(R.id.rl_exam_notice);
		ib_close_notice = (ImageButton) view.findViewById(R.id.ib_close_notice);
		tv_account_balance = (TextView)view.findViewById(R.id.tv_account_balance);
		tv_exam_notice = (TextView)view.findViewById(R.id.tv_exam_notice);
		tv_mync_mem = (TextView) view.findViewById(R.id.tv_mync_mem);
	}

	@Override
	public void onClick(View v) {
		BaseFragment fragment;
		switch (v.getId()) {
		case R.id.ib_close_notice:
			// INVISIBLE hides the notice but keeps its space in the layout; nothing in this class
			// shows it again.
			rl_exam_notice.setVisibility(View.INVISIBLE);
			break;
		case R.id.rl_my_course:// 我的课程
			fragment = new MyCourseFragment();
			changeFragment(fragment, R.id.fragment_container, true);
			break;
		case R.id.rl_offline_view:// 离线观看
			Intent intent = new Intent(getActivity(), Eng60sActivity.class);
			intent.putExtra("TAB_INDEX", 1);
			getActivity().startActivity(intent);
			break;
		case R.id.tv_onekey_clear:// 一键清除
			new AlertDialog.Builder(getActivity()).setTitle("提示")
			.setMessage("您确定要清除所有下载内容？")
			.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The delete runs on the UI thread before the dialog closes, the tables of the
					// downloaded content with it. The size label is recomputed right after.
					ZipTools.deleteDirFile(Environment
							.getExternalStorageDirectory()
							+ "/newchannel/download");
					delDbInfo();
					setFreeSize();
					dialog.dismiss();
				}
			}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			}).show();
			break;
		case R.id.rl_my_order:// 我的订单
			MyOrderFragment mfragment = new MyOrderFragment();
			changeFragment(mfragment, R.id.fragment_container, true);
			break;
		case R.id.rl_buy_info:// 收支明细
			InOutInfoFragment ifragment = new InOutInfoFragment();
			changeFragment(ifragment, R.id.fragment_container, true);
			break;
		// Simulating a click on the activity's tab view reuses whatever handler that tab has,
		// instead of swapping fragments here.
		case R.id.rl_more:// 切换到底部第五个标签
			((LinearLayout) getActivity().findViewById(R.id.ll_bottom_tab5)).performClick();
			break;

		default:
			break;
		}
		// Called after every branch so BaseFragment's click handling also sees each view.
		super.onClick(v);
	}
	
	/**
	 * 清除fcdtopic epiode videoinfo videoseekinfo表数据
	 * 
	 */
	protected void delDbInfo() {
		// Each DAO comes from its own DataHelper instance.
		Dao<FcdTopicInfo, Integer> topicDao = new DataHelper(getActivity())
				.getTDao(FcdTopicInfo.class);
		Dao<EpisodeInfo, Integer> episodeDao = new DataHelper(getActivity())
				.getTDao(EpisodeInfo.class);
		Dao<VideoInfo, Integer> videoDao = new DataHelper(getActivity())
				.getTDao(VideoInfo.class);
		Dao<VideoSeekInfo, Integer> videoSeekDao = new DataHelper(getActivity())
				.getTDao(VideoSeekInfo.class);
		// A delete builder with no where clause removes every row of its table. All four deletes
		// run in one try, so an SQLException leaves the remaining tables uncleared.
		try {
			topicDao.deleteBuilder().delete();
			episodeDao.deleteBuilder().delete();
			videoDao.deleteBuilder().delete();
			videoSeekDao.deleteBuilder().delete();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
}
