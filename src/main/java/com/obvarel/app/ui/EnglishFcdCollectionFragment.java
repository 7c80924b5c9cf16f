/*
 * Shows the user's collected topics in a list fetched through UserEngine, and lets each row
 * download, pause, resume or open its content zip. One Handler receives both the fetched list and
 * the DownloadMgr messages. Download messages are matched to rows by DownloadId, and only the
 * affected visible row is redrawn through updateView. On completion the topic is saved with
 * ORMLite and its archive is unzipped on a background thread. Each row's Status integer drives
 * both the click action and the icon shown, so every change to it is followed by updateView.
 */
package com.obvarel.app.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.common.downloadmgr.DownloadMgr;
import com.common.downloadmgr.content.DownloadInfo;
import com.common.downloadmgr.content.DownloadStatus;
import com.j256.ormlite.dao.Dao;
import com.obvarel.app.GloableParams;
import com.obvarel.app.R;
import com.obvarel.app.adapter.FcdTopicListAdapter;
import com.obvarel.app.db.DataHelper;
import com.obvarel.app.db.FcdTopicInfo;
import com.obvarel.app.engine.UserEngine;
import com.obvarel.app.net.CommonErrorException;
import com.obvarel.app.utils.LogUtil;
import com.obvarel.app.utils.NetUtil;
import com.obvarel.app.utils.PromptManager;
import com.obvarel.app.utils.ZipTools;

import java.io.File;
import java.sql.SQLException;
import java.util.List;

public class EnglishFcdCollectionFragment extends BaseFragment implements
		XListView.IXListViewListener {

	private XListView lv_collected_list;// 收藏列表
	private FcdTopicListAdapter adapter; // adapter
	private View view;
	protected List<FcdTopicInfo> list;
	private DownloadInfo[] allDownloads;
	public File filePdf;
	public File fileMp3;
	public File fileZip;

	/**
	 * Every download message carries the download id in arg1, so each branch scans the adapter for
	 * the matching row. It passes i + 1 to updateView, which turns it back into a list index.
	 */
	private Handler handler = new Handler() {
		// This field persists across messages, so after the finished branch's loop it may still
		// hold an unmatched row; the check below catches that case.
		private FcdTopicInfo info;

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DownloadStatus.unknown:// 失败
				for (int i = 0; i < adapter.getCount(); i++) {
					FcdTopicInfo info = (FcdTopicInfo) adapter.getItem(i);
					if (info.DownloadId == msg.arg1) {
						// A failed download goes back to status 1 and is cancelled in the manager,
						// so the next click starts a fresh addDownload.
						info.Status = 1;
						info.isFinished = false;
						DownloadMgr.getInstance().cancelDownload(msg.arg1);
						updateView(i + 1);
						break;
					}
				}
				LogUtil.info(EnglishFcdFragment.class, "download failure!!");
				break;
			case DownloadStatus.downloading:// 进度
				int currentProgress = msg.arg2;
				for (int i = 0; i < adapter.getCount(); i++) {
					FcdTopicInfo info = (FcdTopicInfo) adapter.getItem(i);
					if (info.DownloadId == msg.arg1) {
						// Only values from 0 to 99 that rise are drawn: with Progress at 40, a
						// late 35 is ignored and 55 is drawn. The finished message, not 100,
						// switches the row to play.
						if (currentProgress >= 0 && currentProgress < 100
								&& currentProgress > info.Progress) {
							info.Progress = currentProgress;
							updateView(i + 1);
						}
						break;
					}
				}
				break;
			case DownloadStatus.finished:// 完成下载
				for (int i = 0; i < adapter.getCount(); i++) {
					info = (FcdTopicInfo) adapter.getItem(i);
					if (info.DownloadId == msg.arg1) {
						info.Status = 4;
						info.isFinished = true;
						updateView(i + 1);
						break;
					}
				}
				// When no row owns the finished download, its topic is fetched through
				// EnglishFcdFragment so it can still be saved and unzipped.
				if (info == null || info.DownloadId != msg.arg1) { // 列表中没有这个下载：取它存下的记录
					info = EnglishFcdFragment.finishedTopic(getActivity(), msg.arg1);
				}
				save2DB(info);
				doUnZip(info.ContentId);
				LogUtil.info(EnglishFcdFragment.class, "download success!!!");
				break;
			case 8: // 请求失败
				if (msg != null) {
					PromptManager.showToast(getActivity(), "服务器出现问题，休息一会吧~~");
				}
				break;
			case 35: {
				// The collected list from getCollectedList arrives here; fillData rebuilds the
				// adapter around it.
				list = (List<FcdTopicInfo>) msg.obj;
				if (list != null) {
					fillData();
				}
			}
				break;
			case 7: {
				if (msg != null) {
					CommonErrorException err = (CommonErrorException) msg.obj;
					if (err != null) {
						LogUtil.info(getClass(), err.getDesString());
					}
				}
			}
				break;
			}
		}
	};

	@Override
	public void onDestroy() {
		// Unregistering before super.onDestroy stops later download messages from reaching this
		// handler.
		EnglishFcdFragment.removeListener(getActivity(), handler); // 离开后完成的下载不再回到这个页面
		super.onDestroy();
	}

	@Override
	public void initContentViews(ViewGroup parent) {
		setTitle(R.drawable.my_collected_title);
		setTitleBg(R.drawable.efcd_title_bg);
		view = View.inflate(getActivity(), R.layout.fragment_fcd_collected, parent);

		findView();
		setListener();
		initData();
	}

	protected void fillData() {
		adapter = new FcdTopicListAdapter(getActivity(), list, null, handler);
		lv_collected_list.setAdapter(adapter);
	}

	/** 初始化数据 **/
	private void initData() {
		new UserEngine(getActivity())
				.setProgressPrompt("正在获取信息...")
				.getCollectedList(handler);
	}

	private void setListener() {
		iv_base_back.setOnClickListener(this);
		lv_collected_list.setXListViewListener(this);
		lv_collected_list
				.setOnItemClickListener(new EnglishFcdItemListener());
	}

	private void findView() {
		lv_collected_list = (XListView) view.findViewById(R.id.lv_collected_list);
		// 设置不能刷新与加载
		lv_collected_list.setPullLoadEnable(false);
		lv_collected_list.setPullRefreshEnable(false);
	}

	@Override
	public void onRefresh() {
	}

	@Override
	public void onLoadMore() {
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_base_back:
			EnglishFcdFragment englishFcdFragment = new EnglishFcdFragment();
			changeFragment(englishFcdFragment, R.id.fragment_container, false);
			break;
		default:
			break;
		}
	}

	class EnglishFcdItemListener implements AdapterView.OnItemClickListener {

		private DownloadInfo[] allDownloads;

		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				final int position, long id) {
			// Status selects the action. Status 1 asks NetUtil whether to continue, then
			// downloads. Status 2 pauses. Status 3 resumes or restarts. Status 4 checks the files
			// and opens them.
			final FcdTopicInfo topicInfo = (FcdTopicInfo) parent
					.getItemAtPosition(position);
			final String url = "http://app.example/server/server/content/dao/download/"
					+ topicInfo.ContentId;
			switch (topicInfo.Status) {
			case 1:// 点击下载状态
				NetUtil.isContinueUse(getActivity(), new NetUtil.CallBack() {

					@Override
					public void isContinue(Boolean b) {
						if (b) {
							topicInfo.Progress = 0;
							topicInfo.Status = 3;
							updateView(position);
							addDownload(position, topicInfo, url);
						}
					}
				});
				break;
			case 2:// 点击进度条
				// If the manager has nothing for this url, there is nothing to pause, so the row
				// falls back to status 1. Either way isFinished is cleared and the state saved.
				DownloadInfo download = DownloadMgr.getInstance().getDownload(
						url);
				if (download != null) {
					DownloadMgr.getInstance().pauseDownload(
							download.downloadId);
					topicInfo.Status = 3;
				} else {
					topicInfo.Status = 1;
				}
				updateView(position);
				topicInfo.isFinished = false;
				save2DB(topicInfo);

				break;
			case 3:// 点击暂停
				NetUtil.isContinueUse(getActivity(), new NetUtil.CallBack() {

					@Override
					public void isContinue(Boolean b) {
						// If the manager no longer knows the url there is no id to resume, so the
						// download is added again.
						if (b && DownloadMgr.getInstance().getDownload(url) == null) {
							addDownload(position, topicInfo, url); // 下载管理器已不知道这个下载：重新加入
						} else if (b) {
							DownloadMgr.getInstance().resumeDownload(
									DownloadMgr.getInstance().getDownload(url).downloadId);
							topicInfo.Status = 2;
							updateView(position);
						}

					}
				});
				break;
			case 4:// 播放
				int contentId = topicInfo.ContentId;
				// These files must be set before toShow, because checkedTopic reads them. For
				// ContentId 12 they are /topicList/fcd_12.zip, /topicList/12pdf.pdf and
				// /topicList/12mp3.mp3 under fcdCacheUrl.
				String zipDir = GloableParams.fcdCacheUrl + "/topicList/fcd_"
						+ contentId + ".zip";
				String pdfDir = GloableParams.fcdCacheUrl + "/topicList/"
						+ contentId + "pdf.pdf";
				String mp3Dir = GloableParams.fcdCacheUrl + "/topicList/"
						+ contentId + "mp3.mp3";

				filePdf = new File(pdfDir);
				fileMp3 = new File(mp3Dir);
				fileZip = new File(zipDir);
				topicInfo.Status = 4;
				toShow(topicInfo, position, url);
				break;

			}
		}

		private void toShow(final FcdTopicInfo topicInfo, final int position,
				final String url) {
			// Result -1 means no files, so downloading restarts. Result 0 means the zip exists but
			// pdf or mp3 is missing, so the row resets to status 1. Result 1 opens the show
			// screen.
			switch (checkedTopic(topicInfo)) {
			case -1:

				addDownload(position, topicInfo, url);

				break;
			case 0:
				// 只有压缩包，pdf或mp3缺失
				PromptManager.showToast(getActivity(), "下载失败！请重新下载！");
				topicInfo.Status = 1;
				topicInfo.isFinished = false;
				updateView(position);

				break;
			case 1:
				// pdf和mp3都在
				show(topicInfo);
				break;
			}
		}

		private void show(FcdTopicInfo topicInfo) {

			EnglishFcdShowFragment englishFcdShowFragment = new EnglishFcdShowFragment();
			Bundle bundle = new Bundle();
			bundle.putString("contentId", topicInfo.ContentId + "");
			englishFcdShowFragment.setArguments(bundle);
			changeFragment(englishFcdShowFragment, R.id.fragment_container,
					true);

		}
	}

	/**
	 * p is the list index plus one. offset maps it into the visible window, and rows outside it
	 * are skipped because getChildAt returns null for them.
	 */
	private void updateView(int p) {
		int visiblePosition = lv_collected_list.getFirstVisiblePosition();
		int offset = p - visiblePosition;
		if (offset >= 0) {
			View view = lv_collected_list.getChildAt(offset);
			FcdTopicInfo topicInfo = list.get(p - 1);
			if (view != null) {
				FcdTopicListAdapter.ViewHolder holder = (FcdTopicListAdapter.ViewHolder) view
						.getTag();
				if (holder != null) {

					switch (topicInfo.Status) {
					case 0: // 下载失败
						holder.tv_fcdtopic_status.setText("");
						holder.tv_fcdtopic_status
								.setBackgroundResource(R.drawable.fcd_download);
						PromptManager.showToast(getActivity(), "下载失败！");
						break;
					case 1: // 点击重新下载
						holder.tv_fcdtopic_status.setText("");
						holder.tv_fcdtopic_status
								.setBackgroundResource(R.drawable.fcd_download);
						break;
					case 2: // 显示进度
						holder.tv_fcdtopic_status
								.setBackgroundResource(R.drawable.fcd_progress);
						holder.tv_fcdtopic_status.setText(topicInfo.Progress
								+ "");
						break;
					case 3: // 暂停
						holder.tv_fcdtopic_status.setText("");
						holder.tv_fcdtopic_status
								.setBackgroundResource(R.drawable.fcd_pause);
						break;
					case 4:// 播放
						holder.tv_fcdtopic_status.setText("");
						holder.tv_fcdtopic_status
								.setBackgroundResource(R.drawable.fcd_play);
						break;
					}
				}
			}
		}
	}

	protected void save2DB(FcdTopicInfo info) {
		Dao<FcdTopicInfo, Integer> dao = new DataHelper(getActivity())
				.getTDao(FcdTopicInfo.class);
		try {
			// createOrUpdate inserts the topic or updates the row with its id, so repeated saves
			// keep one record.
			dao.createOrUpdate(info);
		} catch (SQLException e) {

			PromptManager.showToast(getActivity(), "存入数据库失败！");
			e.printStackTrace();
		}
		LogUtil.info(EnglishFcdFragment.class, "存入数据库成功！");
	}

	protected void doUnZip(int contetntId) {
		final String filePath = GloableParams.fcdCacheUrl + "/topicList/" + "fcd_"
				+ contetntId + ".zip";
		// Unzipping runs on its own thread so the handler returns at once; exceptions are only
		// printed.
		new Thread() {
			@Override
			public void run() {
				try {
					ZipTools.unZipFile(filePath, GloableParams.fcdCacheUrl+"topicList");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();

	}

	// 当前fragment的回退按钮逻辑:回到EnglishFcdFragment
	@Override
	public boolean catchBackPressed() {

		EnglishFcdFragment classFragment = new EnglishFcdFragment();
		changeFragment(classFragment, R.id.fragment_container, false);
		return true;
	}

	/**
	 * Relies on the three files set by the play click. pdf plus mp3 wins over the zip, so an
	 * extracted topic returns 1 even without its zip.
	 */
	public int checkedTopic(FcdTopicInfo topicInfo) {
		if (filePdf.exists() && fileMp3.exists()) {
			return 1;
		} else if (fileZip.exists()) {
			return 0;
		}
		return -1;
	}

	private void addDownload(int p, final FcdTopicInfo topicInfo, String url) {
		// Status 2 is set before the redraw so the row shows progress at once.
		topicInfo.Status = 2;
		updateView(p);
		// The handler is passed in so this download's messages return to handleMessage. The
		// returned id is stored and saved because those messages identify the download only by it.
		int downloadId = DownloadMgr.getInstance().addDownload(
				url,
				getActivity(),
				GloableParams.fcdCacheUrl + "/" + "topicList",
				"fcd_" + topicInfo.ContentId + ".zip", handler);
		topicInfo.DownloadId = downloadId;
		allDownloads = DownloadMgr.getInstance().getAllDownloads();
		save2DB(topicInfo);

	}
}
