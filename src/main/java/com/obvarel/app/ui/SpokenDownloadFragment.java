/*
 * Lists the episodes of the chosen course source (rankBy 1 or 2) whose zip file already exists on
 * disk, and lets the user play them or pause, resume or start their downloads. setEpisodeData
 * reads EpisodeInfo rows for rankBy, newest downloadorder first, keeps only those with an existing
 * file and marks them state 4; the two tab images switch rankBy and reload. Tapping a row or its
 * status icon sets curItemIndex and calls startSpokenPlay, which opens SpokenEpisodeActivity or
 * drives DownloadMgr. DownloadMgr progress arrives on downHandler, and refreshDownloadState finds
 * the row by downloadid and updates its state and percent.
 */
package com.obvarel.app.ui;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.common.downloadmgr.DownloadMgr;
import com.common.downloadmgr.content.DownloadInfo;
import com.common.downloadmgr.content.DownloadStatus;
import com.j256.ormlite.dao.Dao;
import com.obvarel.app.R;
import com.obvarel.app.db.DaoTool;
import com.obvarel.app.db.DataHelper;
import com.obvarel.app.db.EpisodeInfo;
import com.obvarel.app.utils.NetUtil;
import com.obvarel.app.utils.VideoUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class SpokenDownloadFragment extends BaseFragment implements View.OnClickListener{
	private List<String> hasViewedList;
	private ImageView tv_spoken_life,tv_spoken_work;
	private ListView xls;
	private EpisodeListAdapter adapter;
	//可用于更新的视频的位置
	private int updateVideoPostion;
	/**
	 * Lock held while refreshDownloadState reads and moves the cached row position
	 * updateVideoPostion.
	 */
	private Object refreshObject;
	/**
	 * 课程来源（1.生活口语  2. 职场英语）
	 */
	private int rankBy;
	/**
	 * Adapter index of the row last tapped, read by startSpokenPlay; row clicks subtract header
	 * views, while icon clicks pass the adapter position directly.
	 */
	private int curItemIndex;
	@Override
	public void initContentViews(ViewGroup container) {
		iv_base_back.setImageResource(R.drawable.back_claret);
		setTitleBg(R.drawable.head_bg_yellow);
		setTitle(R.drawable.title_download_episode);
		
		View view=View.inflate(getActivity(), R.layout.fragment_spoken_main, container);
		
		xls=(ListView)view.findViewById(R.id.xlv_ti_main);
		tv_spoken_life=(ImageView)view.findViewById(R.id.tv_spoken_life);
		tv_spoken_work=(ImageView)view.findViewById(R.id.tv_spoken_work);
		

		// The adapter starts with null data; getData creates the list on first use, so
		// setEpisodeData can clear and fill it.
		adapter = new EpisodeListAdapter(getActivity().getLayoutInflater(),
				null);
		xls.setAdapter(adapter);
		
		setListenner();
		
		// setEpisodeData filters on rankBy, so it must be set before the call below.
		rankBy=1;
		refreshObject = new Object();

		setEpisodeData();
	}
	
	public void findView() {
		
	}
	
	private void setListenner(){
		tv_spoken_life.setOnClickListener(this);
		tv_spoken_work.setOnClickListener(this);
		xls.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long id) {
				// ListView positions include header views; subtracting them gives the adapter
				// index, and clicks on headers give a negative index and are ignored.
				curItemIndex = position - xls.getHeaderViewsCount();
				if (curItemIndex >= 0) {
					startSpokenPlay();
				}
			}
		});
	}
	
	private void setEpisodeData() {
		List<EpisodeInfo> data=null;
		// order by downloadorder desc
		try {
			Dao<EpisodeInfo, Integer> dao = DataHelper.getInstance().getTDao(EpisodeInfo.class);
			// On SQLException data stays null, and the list below is simply emptied.
			data=dao.queryBuilder().orderBy("downloadorder", false).
					where().eq("rankby", rankBy).query();
		} catch (SQLException e) {
			Log.d("dao_debug", "dao:" + e.getLocalizedMessage());
			e.printStackTrace();
		}

		// Read before notifyDataSetChanged because getView uses it to colour viewed titles.
		hasViewedList = DaoTool.getViewedEpisodes();
		// The list is cleared in place, so the adapter keeps the same list object.
		adapter.getData().clear();
		if (data != null) {
			for (int i = 0; i < data.size(); i++) {
				EpisodeInfo ei = data.get(i);
				// 已存在，直接点播,简单判断文件存在
				if (VideoUtils.existEpiFile(ei.getZipFile())) {
					// Only episodes with an existing file are listed, each as state 4, which
					// getView draws with the play icon.
					ei.state = 4;
					adapter.getData().add(ei);
				}
			}
		}

		adapter.notifyDataSetChanged();
	}

	/**
	 * Receives DownloadMgr messages for downloads added in startSpokenPlay; each listed status
	 * goes to refreshDownloadState, and other codes are dropped.
	 */
	private Handler downHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DownloadStatus.unknown:
				refreshDownloadState(msg);
				break;
			case DownloadStatus.finished:// 下载完毕
				refreshDownloadState(msg);
				break;
			case DownloadStatus.downloading:// 下载中
				refreshDownloadState(msg);
				break;
			case DownloadStatus.waiting:// 暂停或出错
				refreshDownloadState(msg);
				break;
			case DownloadStatus.paused:// 暂停或出错
				refreshDownloadState(msg);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * 更新下载状态
	 * 
	 * @param msg
	 */
	private void refreshDownloadState(Message msg) {
		try {
			// arg1 carries the download id and arg2 the percent.
			int downloadId = msg.arg1;
			int percent = msg.arg2;
			EpisodeInfo vi = null;
			synchronized (refreshObject) {
				// The cached position is tried first, and the list is scanned only when it is out
				// of range or holds another download. Example: repeated ticks for the download at
				// row 3 reuse the cache until another download's message moves it.
				if ((adapter.getItem(updateVideoPostion) == null)
						|| (adapter.getItem(updateVideoPostion).downloadid != downloadId)) {
					for (int i = 0; i < adapter.getCount(); i++) {
						if (adapter.getItem(i).downloadid == downloadId) {
							updateVideoPostion = i;
							vi = adapter.getItem(i);
							break;
						}
					}
				} else {
					vi = adapter.getItem(updateVideoPostion);
				}
			}
			if (vi != null) {
				// state takes the DownloadStatus code from msg.what, which getView then compares
				// with its literal states.
				vi.state = msg.what;
				// 如果状态变化则更新UI
				if (msg.what != DownloadStatus.downloading) {
					// Any status other than downloading redraws the whole list.
					adapter.notifyDataSetChanged();
				} else {
					// Progress ticks update only the matching row view instead of redrawing the
					// list.
					vi.percent = percent;
					// Adapter position plus header count gives the ListView position, which must
					// be visible; subtracting the first visible position gives the child index.
					// Example: row 5, one header, first visible 4 gives child 2.
					if ((updateVideoPostion + xls.getHeaderViewsCount() >= xls.getFirstVisiblePosition())
							&& (updateVideoPostion + xls.getHeaderViewsCount() <= xls.getLastVisiblePosition())) {

						View view = xls.getChildAt(updateVideoPostion
								+ xls.getHeaderViewsCount()
								- xls.getFirstVisiblePosition());
						// Child views without a Holder tag are skipped.
						if (view != null && (view.getTag() != null)) {
							Holder holder = (Holder) view.getTag();
							if (holder.tv_vstatus != null) {
								if (holder.tv_vstatus.getVisibility() == View.GONE) {
									// 避免资源回收重显示为播放状态图片
									holder.iv_vstatus
											.setImageResource(R.drawable.circle_buffer);
									holder.tv_vstatus
											.setVisibility(View.VISIBLE);
								}
								holder.tv_vstatus.setText(String
										.valueOf(vi.percent));
							}
						}

					}
				}
			}
		} catch (Exception e) {
		}
	}

	private void startSpokenPlay() {
		// curItemIndex must be a valid index into the adapter data.
		final EpisodeInfo ei = adapter.getData().get(curItemIndex);
		// 已存在，直接点播,简单判断文件存在
		if (VideoUtils.existEpiFile(ei.getZipFile())) {
			// With the file present, the episode screen opens with the EpisodeInfo as an extra.
			Intent intent = new Intent(getActivity(),
					SpokenEpisodeActivity.class);
			intent.putExtra(SpokenEpisodeActivity.EPISODE_INFO, ei);
			getActivity().startActivity(intent);
		} else {
			// Otherwise an existing DownloadMgr entry decides: state 2 pauses, states 1 or 3
			// resume; any other state falls through to a fresh download.
			DownloadInfo dinfo = DownloadMgr.getInstance().getDownload(
					ei.downloadid);
			if (dinfo != null) {
				if (ei.state == 2) {
					// 点击后暂停
					DownloadMgr.getInstance().pauseDownload(ei.downloadid);
					ei.state = 1;
					return;
				} else if (ei.state == 1
						|| ei.state == 3) {

					// Resumes and sets state 2 only when the callback reports true.
					NetUtil.isContinueUse(getActivity(), new NetUtil.CallBack() {
						@Override
						public void isContinue(Boolean isOK) {
							if(isOK){
								DownloadMgr.getInstance().resumeDownload(
										ei.downloadid);
								ei.state = 2;
							}
						}
					});
					return;
				}
			}
			// After NetUtil.isContinueUse confirms, a new download is added under
			// VideoUtils.getEpiRootPath with the episode's zip name, reporting to downHandler.
			NetUtil.isContinueUse(getActivity(), new NetUtil.CallBack() {
				@Override
				public void isContinue(Boolean isOK) {
					if(!isOK)
						return;
					// 开始下载
					String downloadurl = "http://app.example/server/server//content/spoken/download/" + ei.ContentId;
					int downloadid = DownloadMgr.getInstance().addDownload(
							downloadurl, getActivity(),
							VideoUtils.getEpiRootPath(), ei.getZipFile(),
							downHandler);
					// 开始下载时即进行存储操作
					try {
						// The row is saved with the current rankBy and new downloadid as soon as
						// the download starts, so setEpisodeData can find it by rankby and
						// refreshDownloadState by downloadid.
						ei.rankby = rankBy;
						ei.downloadid = downloadid;
						Dao<EpisodeInfo, Integer> dao = DataHelper.getInstance()
								.getTDao(EpisodeInfo.class);
						dao.createOrUpdate(ei);
					} catch (SQLException e) {
						Log.d("dao_debug", "dao:" + e.getLocalizedMessage());
						e.printStackTrace();
					}
				}
			});
		}
	}
	
	class EpisodeListAdapter extends BaseAdapter {
		private List<EpisodeInfo> data;
		private LayoutInflater inflater;

		public EpisodeListAdapter(LayoutInflater layoutInflater,
				List<EpisodeInfo> data) {
			this.inflater = layoutInflater;
			this.data = data;
		}

		/**
		 * Creates the list on first use, so callers never get null.
		 */
		public List<EpisodeInfo> getData() {
			if (data == null)
				data = new ArrayList<EpisodeInfo>();
			return data;
		}

		@Override
		public int getCount() {
			return getData().size();
		}

		@Override
		public EpisodeInfo getItem(int position) {
			// Returns null for any position outside the data; refreshDownloadState relies on this
			// when the cached position is stale.
			return (data != null && data.size() > position && position >= 0) ? getData().get(position)
					: null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// Rows are recycled through the Holder tag, so each state branch below sets both the
			// icon and the percent text's visibility to clear values left by a previous row.
			final EpisodeInfo vi = getItem(position);
			Holder holder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_spoken_episode,
						null);
				holder = new Holder();
				holder.tv_vtitle = (TextView) convertView
						.findViewById(R.id.tv_episode_title);
				holder.iv_vstatus = (ImageView) convertView
						.findViewById(R.id.iv_download_state);
				holder.tv_vstatus = (TextView) convertView
						.findViewById(R.id.tv_download_state);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}
			// 更新下载显示状态
			if (vi.state == 4) {
				// 已下载
				holder.iv_vstatus.setImageResource(R.drawable.circle_play);
				holder.tv_vstatus.setVisibility(View.GONE);
			} else if (vi.state == 2) {
				// 正在下载
				holder.iv_vstatus.setImageResource(R.drawable.circle_buffer);
				holder.tv_vstatus.setVisibility(View.VISIBLE);
				holder.tv_vstatus.setText(String.valueOf(vi.percent));
			} else if (vi.state == 1
					|| vi.state == 3) {
				// 暂停
				holder.iv_vstatus.setImageResource(R.drawable.circle_pause);
				holder.tv_vstatus.setVisibility(View.GONE);
			} else {
				// 等待下载
				holder.iv_vstatus.setImageResource(R.drawable.circle_download);
				holder.tv_vstatus.setVisibility(View.GONE);
			}

			// Titles whose ContentId is in hasViewedList get a different colour from the rest.
			int titleColor = hasViewedList.contains(vi.ContentId) ? 0xFFFEF305
					: 0xFF333333;
			holder.tv_vtitle.setTextColor(titleColor);
			// A null Title or TitleName is replaced by an empty string.
			holder.tv_vtitle.setText((vi.Title == null ? "" : vi.Title) + " "
					+ (vi.TitleName == null ? "" : vi.TitleName));
			// The status icon uses the adapter position directly, so no header offset is needed.
			if (holder != null && holder.iv_vstatus != null)
				holder.iv_vstatus.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						curItemIndex = position;
						startSpokenPlay();
					}

				});
			return convertView;
		}
	}

	/**
	 * Caches a row's views on its tag; refreshDownloadState also reads it to update progress in
	 * place.
	 */
	class Holder {
		public ImageView iv_vstatus;
		public TextView tv_vtitle;
		public TextView tv_vstatus;
	}

	@Override
	public void onClick(View view) {
		// Each tab swaps both images to show its selection, sets rankBy and reloads the list.
		switch (view.getId()) {
		case R.id.tv_spoken_life:
			tv_spoken_life.setImageResource(R.drawable.dailylife_s);
			tv_spoken_work.setImageResource(R.drawable.work_u);
			rankBy = 1;
			setEpisodeData();
			break;
		case R.id.tv_spoken_work:
			tv_spoken_life.setImageResource(R.drawable.dailylife_u);
			tv_spoken_work.setImageResource(R.drawable.work_s);
			rankBy = 2;
			setEpisodeData();
			break;
		}
	}
	
	@Override
	public boolean catchBackPressed() {
		// Back goes to SpokenMainFragment and reports the press as handled.
		changeFragment(new SpokenMainFragment(), R.id.fragment_container,false);
		return true;
	}

	@Override
	public void refreshData() {
		setEpisodeData();
	}

}
