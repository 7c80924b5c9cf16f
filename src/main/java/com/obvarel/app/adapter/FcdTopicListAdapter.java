/*
 * Shows topics as coloured tiles with a status icon for each topic's downloadable content. getView
 * hides all three tile views and shows one, chosen by position modulo three. It then settles the
 * icon in stages: a matching zip in the local cache plus a finished database record marks the
 * topic as playable, the item's Status picks the icon, and an unfinished database record turns it
 * to pause. It writes Status, isFinished and DownloadId back into the shared list items. It also
 * attaches the constructor's Handler to matching downloads through the DownloadMgr singleton.
 */
package com.obvarel.app.adapter;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.common.downloadmgr.DownloadMgr;
import com.common.downloadmgr.content.DownloadInfo;
import com.j256.ormlite.dao.Dao;
import com.obvarel.app.GloableParams;
import com.obvarel.app.R;
import com.obvarel.app.db.DataHelper;
import com.obvarel.app.db.FcdTopicInfo;

import java.io.File;
import java.sql.SQLException;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class FcdTopicListAdapter extends BaseAdapter {
	
	private Context context;
	private List<FcdTopicInfo> list;
	/**
	 * Eight backgrounds, cycled by position modulo their count, independently of which of the
	 * three tiles is shown.
	 */
	private int[] resBg = {R.drawable.item_bg1,
						   R.drawable.item_bg2,
			  			   R.drawable.item_bg3,
						   R.drawable.item_bg4,
						   R.drawable.item_bg5,
						   R.drawable.item_bg6,
						   R.drawable.item_bg7,
						   R.drawable.item_bg8,};
	/**
	 * Downloads known when the adapter was built; only their urls are read, to find which topics
	 * have a download.
	 */
	private DownloadInfo[] allDownloads;
	private Handler handler;
	/**
	 * Cache directory path, set in getView before checkFcdLocal reads it, so checkFcdLocal depends
	 * on a row having been bound first.
	 */
	private String loacalCache;

	public FcdTopicListAdapter(
			Context context, 
			List<FcdTopicInfo> list, 
			DownloadInfo[] infos,
			Handler handler) {
		
		this.context = context;
		this.list = list;
		this.allDownloads = infos;
		this.handler = handler;
	}
	
	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		//图片
		int resIndex = position % 3;
		// e.g. position 4 gives resIndex 1 (the right tile) and indexPos 4 (item_bg5); position 10
		// gives the right tile again with item_bg3.
		int indexPos = position % resBg.length;
		
		ViewHolder holder = null;
		if (convertView != null && convertView instanceof RelativeLayout) {
			holder = (ViewHolder) convertView.getTag();
		} else {
			holder = new ViewHolder();
			convertView = View.inflate(context, R.layout.item_fcd_topic, null);
			holder.tv_fcdtopic_left = (TextView) convertView.findViewById(R.id.tv_fcdtopic_left);
			holder.tv_fcdtopic_center = (TextView) convertView.findViewById(R.id.tv_fcdtopic_center);
			holder.tv_fcdtopic_right = (TextView) convertView.findViewById(R.id.tv_fcdtopic_right);
			holder.tv_fcdtopic_status = (TextView) convertView.findViewById(R.id.tv_fcdtopic_status);
			convertView.setTag(holder);
		}
		
		//读取该item状态, 初始化 未读文字为白色, 已读为绿色
		Boolean isViewed = checkIsViewed(list.get(position).ContentId);
		// initStatus must run before the tile switch because it hides all three tiles, and a
		// recycled row may still show a different one.
		initStatus(holder, isViewed);
		
		//通过求于的 0,1,2, 来控制背景显示
		switch (resIndex) {
		case 0:
			holder.tv_fcdtopic_center.setVisibility(View.VISIBLE);
			holder.tv_fcdtopic_center.setBackgroundResource(resBg[indexPos]);
			holder.tv_fcdtopic_center.setText(list.get(position).Title);
			break;
		case 1:
			holder.tv_fcdtopic_right.setVisibility(View.VISIBLE);
			holder.tv_fcdtopic_right.setBackgroundResource(resBg[indexPos]);
			holder.tv_fcdtopic_right.setText(list.get(position).Title);
			break;
		case 2:
			holder.tv_fcdtopic_left.setVisibility(View.VISIBLE);
			holder.tv_fcdtopic_left.setBackgroundResource(resBg[indexPos]);
			holder.tv_fcdtopic_left.setText(list.get(position).Title);
			break;
		}
		
		//检查一下本地是否已经存在该文件, 存在状态为 播放
		String downloadUrl = "http://downloads.example/server/server/content/dao/download/" + list.get(position).ContentId;
		loacalCache = GloableParams.fcdCacheUrl + "topicList";
		// The directory is scanned for a file named fcd_ plus the ContentId plus .zip. The file
		// alone is not enough: the database record must also be finished before the row shows play
		// and the item gets Status 4.
		if (checkFcdLocal()) {
			File file = new File(loacalCache);
			File[] fileLs = file.listFiles();
			for (File fileItem : fileLs) {
				if (fileItem.isFile()) {
					String fileName = fileItem.getName();
					if (StringUtils.isNotBlank(fileName)
							&& fileName.equals("fcd_" + list.get(position).ContentId + ".zip")) {
						if (checkDbIsFinished(list.get(position).ContentId)) {
							holder.tv_fcdtopic_status.setText("");
							holder.tv_fcdtopic_status.setBackgroundResource(R.drawable.fcd_play);
							list.get(position).Status = 4;
							list.get(position).isFinished = true;
						}
						
					}
				}
			}
		}
		
		//防止view重用带来的显示问题
		switch (list.get(position).Status) {
		case 1:	//下载
			holder.tv_fcdtopic_status.setText("");
			holder.tv_fcdtopic_status.setBackgroundResource(R.drawable.fcd_download);
			break;
		case 2:	//进度条
			holder.tv_fcdtopic_status.setBackgroundResource(R.drawable.fcd_progress);
			break;
		case 3:	//暂停
			holder.tv_fcdtopic_status.setText("");
			holder.tv_fcdtopic_status.setBackgroundResource(R.drawable.fcd_pause);
			break;
		case 4:	//播放
			holder.tv_fcdtopic_status.setText("");
			holder.tv_fcdtopic_status.setBackgroundResource(R.drawable.fcd_play);
			break;
		}
		
		// An unfinished database record overrides whatever icon Status selected above with pause.
		if (this.checkDb(list.get(position)) != null) {
			FcdTopicInfo allinfo = this.checkDb(list.get(position));
			if (!allinfo.isFinished) {
				//如果不是下载完成，就是暂停
				holder.tv_fcdtopic_status.setBackgroundResource(R.drawable.fcd_pause);
			}
		}
		
		//downloadInfo
		if (allDownloads != null && allDownloads.length > 0) {
			for(int nIndex = 0;nIndex<allDownloads.length;nIndex++){
				String url = "http://downloads.example/server/server/content/dao/download/" + list.get(position).ContentId;
				if(allDownloads[nIndex].url.equals(url)){
					DownloadInfo downloadInfo = DownloadMgr.getInstance().getDownload(url);
					if(downloadInfo != null){
						list.get(position).DownloadId = downloadInfo.downloadId;
						if (downloadInfo != null) {
							downloadInfo.addListener(context, handler);
						}
					}
				}
			}
		}
		
		return convertView;
	}
	
	/**
	 * 判断是否被查看过
	 * @param contentId
	 * @return true, 查看; 
	 * @return false, 未查看;
	 */
	private boolean checkIsViewed(int contentId) {
		// Each call builds a new DataHelper and returns true only when the first row with this
		// ContentId is marked viewed; a query error is printed and counts as not viewed.
		Dao<FcdTopicInfo, Integer> fcdTopicDao = new DataHelper(context).getTDao(FcdTopicInfo.class);
		List<FcdTopicInfo> list = null;
		try {
			list = fcdTopicDao.queryForEq("ContentId", contentId);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		if (list != null && list.size() > 0 && list.get(0).isViewed) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * 在什么情况下是播放
	 * @param contentId
	 * @return true, 下载完成; 
	 * @return false, 未下载完成;
	 */
	private boolean checkDbIsFinished(int contentId) {
		// Same lookup as checkIsViewed but reads isFinished; no record or a query error counts as
		// not finished.
		Dao<FcdTopicInfo, Integer> fcdTopicDao = new DataHelper(context).getTDao(FcdTopicInfo.class);
		List<FcdTopicInfo> list = null;
		try {
			list = fcdTopicDao.queryForEq("ContentId", contentId);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		if (list != null && list.size() > 0 && list.get(0).isFinished) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * 查看数据库中是否有下载记录 
	 * @return
	 */
	private FcdTopicInfo checkDb(FcdTopicInfo info) {
		// Returns the first stored record for the topic's ContentId, or null when there is none or
		// the query fails.
		Dao<FcdTopicInfo, Integer> fcdTopicDao = new DataHelper(context).getTDao(FcdTopicInfo.class);
		List<FcdTopicInfo> fcdList = null;
		try {
			fcdList = fcdTopicDao.queryForEq("ContentId", info.ContentId);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		if (null == fcdList || fcdList.size() <= 0) {
			return null;
		} else {
			return fcdList.get(0);
		}
	}
	
	/**
	 * 查询本地是否存在缓存文件
	 * 返回true: 有缓存; 
	 * false: 无缓存要去下载
	 * @return
	 */
	private boolean checkFcdLocal() {
		// A missing directory is created and reported as empty; an existing one counts as cached
		// when it holds any entry, file or subdirectory.
		boolean checkValue = false;
		File file = new File(loacalCache);
		if (!file.exists()) {
			file.mkdirs();
		} else {
			File[] files = file.listFiles();
			if (files.length != 0) {
				checkValue = true;
			}
		}
		
		return checkValue;
	}
	
	/**
	 * 状态判断, 初始化三个帖子为 已读未读状态显示颜色
	 * @param holder
	 */
	private void initStatus(ViewHolder holder, Boolean isViewed) {
		
		// The Boolean is unboxed here; getView passes checkIsViewed's boolean result, so it always
		// has a value.
		if (isViewed) {
			holder.tv_fcdtopic_left.setTextColor(0xff00ff0c);
			holder.tv_fcdtopic_center.setTextColor(0xff00ff0c);
			holder.tv_fcdtopic_right.setTextColor(0xff00ff0c);
		} else {
			holder.tv_fcdtopic_left.setTextColor(0xffffffff);
			holder.tv_fcdtopic_center.setTextColor(0xffffffff);
			holder.tv_fcdtopic_right.setTextColor(0xffffffff);
		}
		
		// All three tiles are hidden, so getView can then show only the one for this position.
		holder.tv_fcdtopic_left.setVisibility(View.GONE);
		holder.tv_fcdtopic_center.setVisibility(View.GONE);
		holder.tv_fcdtopic_right.setVisibility(View.GONE);
	}
	
	public class ViewHolder {
		
		public TextView tv_fcdtopic_left;
		public TextView tv_fcdtopic_center;
		public TextView tv_fcdtopic_right;
		public TextView tv_fcdtopic_status;
		
	}
}
