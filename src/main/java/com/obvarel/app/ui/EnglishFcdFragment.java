/*
 * Shows a paged, sortable list of topics fetched through EnglishFcdEngine and runs each topic's
 * zip download through DownloadMgr. List replies and download events both arrive on one Handler.
 * It merges pages into list, rebuilds the adapter, and patches the status icon of the visible row
 * a download event belongs to. A topic's Status drives what a tap does: 1 starts a download, 2
 * pauses it, 3 resumes it and 4 opens the unpacked files. Finished topics are saved through the
 * ORMLite DAO and unzipped into the cache's topicList folder, where EnglishFcdShowFragment reads
 * them.
 */
package com.obvarel.app.ui;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.common.downloadmgr.DownloadMgr;
import com.common.downloadmgr.content.DownloadInfo;
import com.common.downloadmgr.content.DownloadStatus;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.obvarel.app.GloableParams;
import com.obvarel.app.R;
import com.obvarel.app.adapter.FcdTopicListAdapter;
import com.obvarel.app.db.DataHelper;
import com.obvarel.app.db.FcdTopicInfo;
import com.obvarel.app.engine.EnglishFcdEngine;
import com.obvarel.app.net.CommonErrorException;
import com.obvarel.app.utils.LogUtil;
import com.obvarel.app.utils.NetUtil;
import com.obvarel.app.utils.PromptManager;
import com.obvarel.app.utils.ZipTools;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class EnglishFcdFragment extends BaseFragment implements XListView.IXListViewListener 
{
	/**
	 * Rows per request; a reply of exactly this many rows is taken to mean another page may exist.
	 */
	private static final int pageSize = 10;
	
	/**
	 * Static, so the chosen sort outlives this fragment and is reused when it comes back from the
	 * back stack, while currentPage is reset to 1.
	 */
	private static String rankBy = "1";
	
	private View view;
	private ImageView iv_fcd_new;
	private ImageView iv_fcd_flower;
	private ImageView iv_fcd_download;
	private View ll_bottom;
	/**
	 * Page last requested; onLoadMore raises it before the reply arrives and loadFailed lowers it
	 * again so a failed page is asked for once more.
	 */
	private int currentPage = 1;
	private XListView lv_fcd_topic;
	/**
	 * Replaced by the reply on page 1 and appended to on later pages; updateView reads it by row
	 * position minus one.
	 */
	private List<FcdTopicInfo> list = new ArrayList<FcdTopicInfo>();
	private List<FcdTopicInfo> temp;
	
	private FcdTopicListAdapter adapter;
	
	/**
	 * Snapshot of the manager's downloads handed to each new adapter; addDownload refreshes it
	 * after enqueuing.
	 */
	private DownloadInfo[] allDownloads;
	
	/**
	 * Set by the item click for status 4 just before toShow, and read by checkedTopic, which
	 * cannot run before them.
	 */
	private File filePdf;
	private File fileMp3;
	
	private File fileZip;
	
	@Override
	public void onDestroyView() 
	{
		// Detaches download listeners registered with this activity before the view goes, so later
		// download messages do not reach this fragment's handler.
		DownloadMgr.getInstance().removeLinsteners(getActivity());
		super.onDestroyView();
	}

    @Override
    public void initContentViews(ViewGroup container) 
    {
    	setTitle(R.drawable.efcd_title); // 设置标题
    	setTitleBg(R.drawable.efcd_title_bg); // 设置标题背景
    	
    	initView();
    	
    	// The title bar's left button becomes a lamp icon that opens the guide; the bottom tab bar
    	// hidden by the guide is shown again.
    	btn_city.setText("");
    	btn_city.setBackgroundResource(R.drawable.lamp);
    	btn_city.setVisibility(LinearLayout.VISIBLE);
    	ll_bottom = (LinearLayout)getActivity().findViewById(R.id.ll_bottom);
    	ll_bottom.setVisibility(LinearLayout.VISIBLE);

        //给上下文的contentView根节瑞添加子布局
        view = View.inflate(getActivity(), R.layout.fragment_efcd_main, container);
        findView();
        setListener();
        
        currentPage = 1; // 从回退栈回来时列表重新从第一页取
        // Uses the literal 1 rather than the field, matching the reset just above.
        initData(handler, rankBy, 1, pageSize);
    }
   
    
    private void initView()
	{
		TextView tv_tab_name2 = (TextView)getActivity().findViewById(R.id.tv_tab_name2);
		TextView tv_tab_name3 = (TextView)getActivity().findViewById(R.id.tv_tab_name3);
		ImageView iv_tab_icon2 = (ImageView)getActivity().findViewById(R.id.iv_tab_icon2);
		ImageView iv_tab_icon3 = (ImageView)getActivity().findViewById(R.id.iv_tab_icon3);
		tv_tab_name2.setTextColor(Color.BLACK);
		tv_tab_name3.setTextColor(Color.BLACK);
		iv_tab_icon2.setImageResource(R.drawable.download_uncheck_efcd);
		iv_tab_icon3.setImageResource(R.drawable.stars_normal);
	}


	/**
	 * Insert-or-update keyed on the topic's id, so saving the same topic again overwrites its
	 * status and DownloadId; a SQL failure only shows a toast.
	 */
	protected void save2DB(FcdTopicInfo info) 
	{
		Dao<FcdTopicInfo, Integer> dao = new DataHelper(getActivity()).getTDao(FcdTopicInfo.class);
		try 
		{
			dao.createOrUpdate(info);
		} catch (SQLException e)
		{
			PromptManager.showToast(getActivity(), "存入数据库失败！");
			e.printStackTrace();
		}
		LogUtil.info(EnglishFcdFragment.class, "存入数据库成功！");
		
	}


	/** 下载完成、却不在所示列表里的话题：下载地址以话题号结尾，开始下载时它的记录已存入数据库 */
	static FcdTopicInfo finishedTopic(Context context, int downloadId) 
	{
		String url = DownloadMgr.getInstance().getDownload(downloadId).url;
		RuntimeExceptionDao<FcdTopicInfo, Integer> dao = new DataHelper(context).getRuntimeExceptionDao(FcdTopicInfo.class);
		// The text after the last slash is read as the topic id, for example a URL ending in "/57"
		// looks up record 57; a non-numeric ending throws NumberFormatException.
		FcdTopicInfo info = dao.queryForId(Integer.valueOf(url.substring(url.lastIndexOf('/') + 1)));
		info.Status = 4;
		info.isFinished = true;
		return info;
	}

	/** 页面离开时从所有下载上摘下它的监听（removeLinsteners 会摘下这个界面上所有页面的） */
	static void removeListener(Context context, Handler handler) 
	{
		DownloadInfo[] downloads = DownloadMgr.getInstance().getAllDownloads();
		// The null check covers a manager with no downloads list.
		for (int i = 0; downloads != null && i < downloads.length; i++) 
		{
			downloads[i].removeListener(context, handler);
		}
	}

	protected void doUnZip(int ContentId) 
	{
		// Archive name is fcd_ plus the content id, extracted in place into the same topicList
		// folder; any failure is printed and swallowed, so the caller carries on.
		String filePath = GloableParams.fcdCacheUrl+"topicList/"+"fcd_"+ContentId+".zip";;
		try 
		{
			ZipTools.unZipFile(filePath, GloableParams.fcdCacheUrl+"topicList");
		} catch (Exception e) 
		{
			e.printStackTrace();
		}
	}

	
	protected void fillData() 
	{
		allDownloads = DownloadMgr.getInstance().getAllDownloads();
		// A new adapter is built on every successful page, carrying the current download snapshot
		// and the shared handler so rows can follow their downloads.
		adapter = new FcdTopicListAdapter(getActivity(), list, allDownloads, handler);
		lv_fcd_topic.setAdapter(adapter);
		
	}
	
	private void initData(Handler handler, String rankBy, int currentPage, int pageSize)
	{
		new EnglishFcdEngine(getActivity()).setProgressPrompt("正在加载...")
											.getFcdList(handler, rankBy, ""+currentPage, ""+pageSize);
	}

	
	private void setListener()
	{
		iv_fcd_new.setOnClickListener(this);
		iv_fcd_flower.setOnClickListener(this);
		iv_fcd_download.setOnClickListener(this);
		btn_city.setOnClickListener(this);
		lv_fcd_topic.setOnItemClickListener(new EnglishFcdItemListener());
	}


	private void findView() 
	{
		iv_fcd_new = (ImageView)view.findViewById(R.id.iv_fcd_new);
		iv_fcd_flower = (ImageView)view.findViewById(R.id.iv_fcd_flower);
		iv_fcd_download = (ImageView)view.findViewById(R.id.iv_fcd_download);
		lv_fcd_topic = (XListView)view.findViewById(R.id.lv_fcd_topic); 
		// This fragment receives onRefresh and onLoadMore from the list.
		lv_fcd_topic.setXListViewListener(this); // 注册上拉下刷监听器
		lv_fcd_topic.setPullLoadEnable(true); // 设置允许加载操作
		lv_fcd_topic.setPullRefreshEnable(true); // 设置允许刷新操作
	}
	

	@Override
	public void onClick(View v) 
	{
		switch (v.getId()) 
		{
		case R.id.btn_city: // 进入英语乐园引导界面
			
			EnglishFcdGuideFragment guideFragment = new EnglishFcdGuideFragment();
			changeFragment(guideFragment, R.id.fragment_container, true);
			break;
			
		case R.id.iv_fcd_new: // 最新
			
			// Resets all three sort icons before the chosen one is highlighted; each sort restarts
			// from page 1.
			initStatus();
			iv_fcd_new.setImageResource(R.drawable.last_check_efcd);
			rankBy = "1";
			currentPage = 1;
			initData(handler, rankBy, currentPage, pageSize);
			break;
			
		case R.id.iv_fcd_flower: // 人气
			
			initStatus();
			iv_fcd_flower.setImageResource(R.drawable.flower_check_efcd);
			rankBy = "2";
			currentPage = 1;
			initData(handler, rankBy, currentPage, pageSize);
			break;
			
		case R.id.iv_fcd_download: // 下载
			
			initStatus();
			iv_fcd_download.setImageResource(R.drawable.down_check_efcd);
			rankBy = "4";
			currentPage = 1;
			initData(handler, rankBy, currentPage, pageSize);
			break;

		default:
			break;
		}
		// Passes the click on so the base class can handle its own views.
		super.onClick(v);
	}
	
	private void initStatus()
	{
		iv_fcd_new.setImageResource(R.drawable.last_uncheck_fcd);
		iv_fcd_flower.setImageResource(R.drawable.order_flower_u);
		iv_fcd_download.setImageResource(R.drawable.down_icon_efdc);
	}

	private Handler handler = new Handler() 
	{

		// Kept across messages; after the finished loop it holds either the matching row or the
		// last row checked, which is why the check below compares its DownloadId again.
		private FcdTopicInfo info;

		@Override
		public void handleMessage(Message msg) 
		{
			
			switch (msg.what) 
			{
			case DownloadStatus.finished: // 下载成功
				
				// Rows are matched by DownloadId; updateView gets i + 1 because it converts
				// list-view positions back to list indexes by subtracting one.
				for (int i = 0; i < adapter.getCount(); i++) 
				{
					info = (FcdTopicInfo) adapter.getItem(i);
					if (info.DownloadId == msg.arg1) 
					{
						info.Status = 4;
						info.isFinished = true;
						updateView(i + 1);
						break;
					} 
				}
				// Covers an empty adapter and a download whose topic is no longer listed, for
				// example after switching sort.
				if (info == null || info.DownloadId != msg.arg1) // 列表中没有这个下载（如已换了排序）：取它存下的记录
				{
					info = finishedTopic(getActivity(), msg.arg1);
				}
				// The finished record is saved before unzipping so the stored Status becomes 4
				// even if extraction fails.
				save2DB(info);
				doUnZip(info.ContentId);
				LogUtil.info(EnglishFcdFragment.class, "download success!!!");
				break;

			case DownloadStatus.unknown: // 下载失败
				
				for (int i = 0; i < adapter.getCount(); i++) 
				{
					FcdTopicInfo info = (FcdTopicInfo) adapter.getItem(i);
					if (info.DownloadId == msg.arg1) 
					{
						info.Status = 1;
						info.isFinished = false;
						// A failed download is cancelled in the manager and the row goes back to
						// status 1, so the next tap starts a fresh download.
						DownloadMgr.getInstance().cancelDownload(msg.arg1);
						updateView(i + 1);
						break;
					}
				}
				LogUtil.info(EnglishFcdFragment.class, "download failure!!");
				break;

			case DownloadStatus.downloading: // 正在下载
				
				int currentProgress = msg.arg2;
				for (int i = 0; i < adapter.getCount(); i++) 
				{
					FcdTopicInfo info = (FcdTopicInfo) adapter.getItem(i);
					if (info.DownloadId == msg.arg1)
					{
						info.Status = 2;
						info.isFinished = false;
						info.Progress = currentProgress;
						updateView(i + 1);
						break;
					}
				}
				break;
				
			case 8: // 服务异常

				if (msg != null) 
				{
					PromptManager.showToast(getActivity(), R.string.server_exeception);
				}
				loadFailed();
				break;

			case 7: // 请求失败

				if (msg != null) 
				{
					CommonErrorException e = (CommonErrorException) msg.obj;
					if (e != null) 
					{
						LogUtil.info(getClass(), e.getDesString());
					}
				}
				loadFailed();
				break;

			case 30: // 获取列表数据成功
				
				
				LogUtil.info(EnglishFcdFragment.class, "success");
				lv_fcd_topic.setPullRefreshEnable(true);// 启动刷新功能
				// Page 1 replaces list outright; later pages append. Load-more is re-enabled only
				// when a full page came back, so 7 rows out of 10 leaves it off after a refresh.
				temp = (List<FcdTopicInfo>) msg.obj;
				if (currentPage == 1) 
				{
					list = temp;
				} else 
				{
					list.addAll(temp);
				}
				if (temp.size() == pageSize) // 计算可加载数
				{
					lv_fcd_topic.setPullLoadEnable(true);
				}
				fillData();

				lv_fcd_topic.stopRefresh();// 刷新停止
				lv_fcd_topic.stopLoadMore(); // 加载停止
				break;
			default:
				break;
			}
		}
	};
	@Override
	public void onRefresh() 
	{
		currentPage = 1;
		// Load-more stays off during a refresh until a full first page arrives.
		lv_fcd_topic.setPullLoadEnable(false);
		new EnglishFcdEngine(getActivity()).getFcdList(handler, rankBy, ""+currentPage,""+pageSize); // 刷新
	}

	@Override
	public void onLoadMore() 
	{
		currentPage++;
		// Refresh is blocked while a further page loads, so both never run at once; the reply or
		// loadFailed turns it back on.
		lv_fcd_topic.setPullRefreshEnable(false);
		new EnglishFcdEngine(getActivity()).getFcdList(handler, rankBy, ""+currentPage,""+pageSize); // 加载更多
	}
	
	/** 列表请求失败：没取到的页下次再取，恢复刷新，收起加载提示 */
	private void loadFailed() 
	{
		// Page 1 is never lowered, so a failed first load retries page 1.
		if (currentPage > 1) 
		{
			currentPage--;
		}
		lv_fcd_topic.setPullRefreshEnable(true);
		lv_fcd_topic.stopRefresh();
		lv_fcd_topic.stopLoadMore();
	}
	
	/**
	 * index is a list-view position; only rows on screen have child views. Example: index 5 with
	 * first visible position 3 gives child 2. Rows above the screen give a negative offset, and
	 * rows below give a null child; both are skipped, and getView redraws them from the model
	 * later.
	 */
	private void updateView(int index) 
	{
		int visiblePos = lv_fcd_topic.getFirstVisiblePosition();
		int offset = index - visiblePos;
		if (offset < 0)
		{
			return;
		}
		View view = lv_fcd_topic.getChildAt(offset);
		FcdTopicInfo fcdTopicInfo = list.get(index - 1);
		if (view != null)
		{
			FcdTopicListAdapter.ViewHolder holder = (FcdTopicListAdapter.ViewHolder) view.getTag();
			if (holder != null)
			{
				switch (fcdTopicInfo.Status) 
				{
				case 1:
					holder.tv_fcdtopic_status.setText("");
					holder.tv_fcdtopic_status.setBackgroundResource(R.drawable.fcd_download);
					break;
				case 3:
					holder.tv_fcdtopic_status.setText("");
					holder.tv_fcdtopic_status.setBackgroundResource(R.drawable.fcd_pause);
					break;
				case 0:
					holder.tv_fcdtopic_status.setText("");
					holder.tv_fcdtopic_status.setBackgroundResource(R.drawable.fcd_download);
					PromptManager.showToast(getActivity(),"下载失败！");
					break;
				case 4:
					holder.tv_fcdtopic_status.setText("");
					holder.tv_fcdtopic_status.setBackgroundResource(R.drawable.fcd_play);
					break;
				case 2:
					holder.tv_fcdtopic_status.setBackgroundResource(R.drawable.fcd_progress);
					holder.tv_fcdtopic_status.setText(fcdTopicInfo.Progress + "");
					break;
				default:
					break;
				}
			}
		}
	}
	
	private void addDownload(int position, FcdTopicInfo topicInfo, String url)
	 {
		// The row shows status 3 before the manager starts; its first progress message turns it to
		// 2.
		topicInfo.Status = 3;
		updateView(position);
		int downloadId = DownloadMgr.getInstance().addDownload(url, getActivity(),GloableParams.fcdCacheUrl +"/topicList","fcd_"+topicInfo.ContentId+".zip", handler);// 任务Id
		topicInfo.DownloadId = downloadId;
		allDownloads = DownloadMgr.getInstance().getAllDownloads();
		// The DownloadId is saved so finishedTopic can later find this record from the download's
		// URL.
		save2DB(topicInfo);
	}
	
	private void toShow(FcdTopicInfo topicInfo, int position, String url)
	{
		// 1 means both unpacked files exist, 0 means only the archive is there, and -1 means
		// nothing is there.
		switch (checkedTopic(topicInfo))
		{
		case 1: // 解压好的文件都存在，则播放
			show(topicInfo);
			break;
		case 0: // 只存在zip文件，提示重新下载
			PromptManager.showToast(getActivity(), "下载失败！请重新下载！");
			topicInfo.Status = 1;
			topicInfo.isFinished = false;
			updateView(position);
			break;
		case -1: // 什么文件都不存在则下载
			// The download starts only when the callback reports true.
			NetUtil.isContinueUse(getActivity(), new NetUtil.CallBack() 
			{

				@Override
				public void isContinue(Boolean isDownload) 
				{
					if (isDownload) 
					{
						addDownload(position, topicInfo, url);
					}
				}
			});
			break;
		}
		
	}
	
	private void show(FcdTopicInfo topicInfo)
	{
		EnglishFcdShowFragment englishFcdShowFragment = new EnglishFcdShowFragment();
		Bundle bundle = new Bundle();
		// The show fragment receives the content id as a string under the key contentId.
		bundle.putString("contentId", topicInfo.ContentId+"");
		englishFcdShowFragment.setArguments(bundle);
		changeFragment(englishFcdShowFragment, R.id.fragment_container, true);
	}
	
	class EnglishFcdItemListener implements AdapterView.OnItemClickListener
	{

		@Override
		public void onItemClick(AdapterView<?> parent, View view, final int position, long id) 
		{
			FcdTopicInfo topicInfo = (FcdTopicInfo) parent.getItemAtPosition(position);
			// The download URL ends with the content id; finishedTopic relies on this to find the
			// topic again.
			final String url = "http://downloads.example/server/server/content/dao/download/" + topicInfo.ContentId;
			switch (topicInfo.Status) 
			{
			case 1:
				NetUtil.isContinueUse(getActivity(), new NetUtil.CallBack() {
					
					@Override
					public void isContinue(Boolean isDownload) {
						if (isDownload) 
						{
							addDownload(position, topicInfo, url);
						}
					}
				});
				break;
			case 2:

				// If the manager still knows this URL the download is paused and marked 3;
				// otherwise the row falls back to 1 so the next tap re-adds it.
				DownloadInfo downloadInfo = DownloadMgr.getInstance().getDownload(url);
				if (downloadInfo != null) 
				{
					topicInfo.Status = 3;
					DownloadMgr.getInstance().pauseDownload(downloadInfo.downloadId);
				} else 
				{
					topicInfo.Status = 1;
				}
				updateView(position);
				topicInfo.isFinished = false;
				save2DB(topicInfo);
				break;
			case 3:
				
				NetUtil.isContinueUse(getActivity(), new NetUtil.CallBack()
				{
					
					@Override
					public void isContinue(Boolean isDownload) {
						if (isDownload && DownloadMgr.getInstance().getDownload(url) == null) // 下载管理器已不知道这个下载：重新加入
						{
							addDownload(position, topicInfo, url);
						} else if (isDownload)
						{
							topicInfo.Status = 2;
							updateView(position);
							// Looked up again by URL, which the branch above has just checked is
							// known to the manager.
							DownloadMgr.getInstance().resumeDownload(DownloadMgr.getInstance().getDownload(url).downloadId);
						}
					}
				});
				break;
			case 4:
				
				int contentId = topicInfo.ContentId;
				String fileZipDir = GloableParams.fcdCacheUrl +"/topicList/fcd_"+ contentId +".zip";
				// Unpacked names follow the content id, for example id 57 gives 57pdf.pdf,
				// 57mp3.mp3 and fcd_57.zip in topicList.
				String filePdfDir = GloableParams.fcdCacheUrl +"/topicList/"+ contentId +"pdf.pdf";
				String fileMp3Dir = GloableParams.fcdCacheUrl +"/topicList/"+ contentId +"mp3.mp3";
				filePdf = new File(filePdfDir);
				fileMp3 = new File(fileMp3Dir);
				fileZip = new File(fileZipDir);
				topicInfo.Status = 4;
				toShow(topicInfo, position, url);
				break;
			}
		}
		
	}
	
	
	/**
	 * Checks the three files last set by the item click, not the topic passed in; the unpacked
	 * pair takes precedence over the archive.
	 */
	public int checkedTopic(FcdTopicInfo topicInfo)
	{
		if (filePdf.exists() && fileMp3.exists())
		{
			return 1;
		} else if (fileZip.exists()) 
		{
			return 0;
		}
		return -1;
	}
}
