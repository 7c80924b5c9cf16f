/*
 * Shows the user's favourite episodes for one of two categories, chosen by rankBy, and lets each
 * row be played, downloaded, paused or resumed. A list request goes out through EpisodeEngine, and
 * its reply comes back to handler as JSON. setEpisodeData then gives each episode a state: the
 * local zip file, an existing DownloadMgr record, or neither. Row and icon clicks set curItemIndex
 * and call startSpokenPlay, which opens the player or drives the download. Download status
 * messages reach refreshDownloadState through downHandler and update that item's state and percent
 * on screen.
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
import com.google.gson.reflect.TypeToken;
import com.j256.ormlite.dao.Dao;
import com.obvarel.app.NcApplication;
import com.obvarel.app.R;
import com.obvarel.app.db.DaoTool;
import com.obvarel.app.db.DataHelper;
import com.obvarel.app.db.EpisodeInfo;
import com.obvarel.app.db.ResponseInfo;
import com.obvarel.app.engine.EpisodeEngine;
import com.obvarel.app.utils.NetUtil;
import com.obvarel.app.utils.VideoUtils;
import com.obvarel.app.utils.json.GsonHelper;

import java.lang.reflect.Type;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * 会说话栏目收藏界面（按职场和生活分类）。
 */
public class SpokenFavoritFragment extends BaseFragment implements View.OnClickListener {
	private ListView xls;
	private EpisodeListAdapter adapter;
	/**
	 * Content ids of viewed episodes, used only to colour titles; it is re-read on every data load
	 * and in refreshData.
	 */
	private List<String> hasViewedList;
	private ImageView tv_spoken_life, tv_spoken_work;
	/**
	 * 1 selects the life category and 2 the work category, as set in onClick; it is sent with each
	 * request and copied onto an episode before play.
	 */
	private int rankBy;
	/**
	 * Adapter index of the row last matched by a download message, kept so repeated progress for
	 * the same download skips the full scan.
	 */
	private int updateVideoPostion;
	/**
	 * Lock object held while refreshDownloadState finds the row and updates updateVideoPostion.
	 */
	private Object refreshObject;
	/**
	 * Data index, not list position, written by both click listeners just before startSpokenPlay
	 * reads it.
	 */
	private int curItemIndex;

	@Override
	public void initContentViews(ViewGroup container) {

		iv_base_back.setImageResource(R.drawable.back_claret);
		this.setTitleBg(R.drawable.head_bg_yellow);
		super.setTitle(R.drawable.title_favorit_episode);
		// Inflating with the container as parent attaches the layout, so root is the container and
		// the views below are found inside it.
		View root = View.inflate(getActivity(), R.layout.fragment_spoken_main, container);
		xls = (ListView) root.findViewById(R.id.xlv_ti_main);
		tv_spoken_life = (ImageView) root.findViewById(R.id.tv_spoken_life);
		tv_spoken_work = (ImageView) root.findViewById(R.id.tv_spoken_work);
		// The adapter starts with null data; getData creates the list on first use.
		adapter = new EpisodeListAdapter(getActivity().getLayoutInflater(), null);
		xls.setAdapter(adapter);
		setListenner();
		rankBy = 1;
		// Created before the first request, whose reply can register downHandler and so lead to
		// calls that lock on it.
		refreshObject = new Object();
		EpisodeEngine engine = new EpisodeEngine(getActivity());
		engine.setProgressPrompt("正在加载...").getFavoritEpisode(handler, rankBy);
	}

	public void findView() {
	}

	private void setListenner() {
		tv_spoken_life.setOnClickListener(this);
		tv_spoken_work.setOnClickListener(this);
		xls.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			// 重写OnItemClickListener来响应ListView中每个item的点击的动作
			public void onItemClick(AdapterView<?> parent, View view, int position, long l) {
				// 如果小于0，说明点击的是Header
				curItemIndex = position - xls.getHeaderViewsCount();
				if (curItemIndex >= 0) {
					startSpokenPlay();
				}
			}
		});
	}

	/**
	 * Rebuilds the adapter's rows from a loaded list. A null or empty list returns before
	 * clearing, so the current rows stay.
	 */
	private void setEpisodeData(List<EpisodeInfo> vlist) {
		hasViewedList = DaoTool.getViewedEpisodes();
		if (vlist == null || vlist.size() <= 0) {
			return;
		}
		adapter.getData().clear();
		for (int i = 0; i < vlist.size(); i++) {
			EpisodeInfo vi = vlist.get(i);
			// A local zip always wins and gives state 4 (play), even if a download record also
			// exists.
			if (VideoUtils.existEpiFile(vi.getZipFile())) {
				vi.state = 4;
			} else {
				String url = "http://app.spoken.example/server/server//content/spoken/download/" + vi.ContentId;
				// The download is looked up by the same URL that startSpokenPlay builds from
				// ContentId.
				DownloadInfo dinfo = DownloadMgr.getInstance().getDownload(url);
				if (dinfo != null) {
					vi.downloadid = dinfo.downloadId;
					// The handler is attached again on each load so progress of a running download
					// keeps reaching this screen.
					dinfo.addListener(getActivity(), downHandler);
					vi.state = 1;
				} else {
					vi.state = 0;
				}
			}
			adapter.getData().add(vi);
		}
		adapter.notifyDataSetChanged();
	}

	/**
	 * arg1 carries the download id and arg2 the percent, and the status code in what becomes the
	 * item's state.
	 */
	private void refreshDownloadState(Message msg) {
		try {
			int downloadId = msg.arg1;
			int percent = msg.arg2;
			EpisodeInfo item = null;
			synchronized (refreshObject) {
				// The cached index is checked first. getItem returns null out of range, so a stale
				// index after the list shrinks falls back to the scan.
				if (adapter.getItem(updateVideoPostion) == null || adapter.getItem(updateVideoPostion).downloadid != downloadId) {
					for (int i = 0; i < adapter.getCount(); i++) {
						if (adapter.getItem(i).downloadid == downloadId) {
							updateVideoPostion = i;
							item = adapter.getItem(i);
							break;
						}
					}
				} else {
					item = adapter.getItem(updateVideoPostion);
				}
			}
			// No row has this download id, for example after the category was switched, so the
			// message is dropped.
			if (item == null) {
				return;
			}
			item.state = msg.what;
			if (msg.what != DownloadStatus.downloading) {
				// Status changes redraw the whole list. Progress ticks update only the visible
				// row, so they do not rebind every row.
				adapter.notifyDataSetChanged();
			} else {
				item.percent = percent;
				if (updateVideoPostion + xls.getHeaderViewsCount() >= xls.getFirstVisiblePosition()
						&& updateVideoPostion + xls.getHeaderViewsCount() <= xls.getLastVisiblePosition()) {
					// The child index is relative to the first visible row. For index 5, one
					// header and first visible position 3, it is child 3.
					View view =
							xls.getChildAt(updateVideoPostion + xls.getHeaderViewsCount() - xls.getFirstVisiblePosition());
					if (view == null || view.getTag() == null) {
						return;
					}
					Holder holder = (Holder) view.getTag();
					if (holder.tv_vstatus != null) {
						// The row may still show a paused or download icon, so the first progress
						// tick switches it to the buffering look.
						if (holder.tv_vstatus.getVisibility() == View.GONE) {
							holder.iv_vstatus.setImageResource(R.drawable.circle_buffer);
							holder.tv_vstatus.setVisibility(View.VISIBLE);
						}
						holder.tv_vstatus.setText(String.valueOf(item.percent));
					}
				}
			}
		} catch (Exception e) {

		}
	}

	/**
	 * Handles a tap on the row at curItemIndex, which must be a valid index into the adapter data.
	 */
	private void startSpokenPlay() {
		final EpisodeInfo ei = adapter.getData().get(curItemIndex);
		ei.rankby = rankBy;
		if (!VideoUtils.existEpiFile(ei.getZipFile()))// 判断下视频文件是否都存在
		{
			DownloadInfo dinfo = DownloadMgr.getInstance().getDownload(ei.downloadid);
			if (dinfo != null) {
				// State 2 is the downloading look in getView. Tapping it pauses the download and
				// sets state 1 without redrawing.
				if (ei.state == 2) {
					DownloadMgr.getInstance().pauseDownload(ei.downloadid);
					ei.state = 1;
					return;
				} else if (ei.state == 1 || ei.state == 3) {
					// Resuming waits for NetUtil's callback and happens only when it answers true.
					NetUtil.isContinueUse(getActivity(), new NetUtil.CallBack() {
						@Override
						public void isContinue(Boolean isUse) {
							if (isUse) {
								DownloadMgr.getInstance().resumeDownload(ei.downloadid);
								ei.state = 2;
							}
						}
					});
					return;
				}
			}
			// Reached when no download record matches the stored id, or its state is not 1, 2 or
			// 3. A new download is started after confirmation.
			NetUtil.isContinueUse(getActivity(), new NetUtil.CallBack() {
				@Override
				public void isContinue(Boolean isUse) {
					if (isUse) {
						String url = "http://app.spoken.example/server/server//content/spoken/download/" + ei.ContentId;
						int downloadId =
								DownloadMgr.getInstance().addDownload(url, getActivity(), VideoUtils.getEpiRootPath(),
										ei.getZipFile(), downHandler);
						try {
							// The new id is saved on the episode and written through the DAO so a
							// later lookup by id can find this download.
							ei.downloadid = downloadId;
							Dao<EpisodeInfo, Integer> dao = DataHelper.getInstance().getTDao(EpisodeInfo.class);
							dao.createOrUpdate(ei);
						} catch (SQLException e) {
							Log.d("zhao111", "dao:" + e.getLocalizedMessage());
							e.printStackTrace();
						}
					}
				}
			});
		} else {
			// 文件已存在，直接播放
			Intent intent = new Intent(getActivity(), SpokenEpisodeActivity.class);
			// The episode goes into the intent with the rankby set above.
			intent.putExtra(SpokenEpisodeActivity.EPISODE_INFO, ei);
			getActivity().startActivity(intent);
		}
	}

	/**
	 * Row view cache stored as the row's tag. refreshDownloadState also reads it to patch a
	 * visible row.
	 */
	class Holder {
		public TextView tv_vtitle;
		public ImageView iv_vstatus;
		public TextView tv_vstatus;
	}

	class EpisodeListAdapter extends BaseAdapter {
		private List<EpisodeInfo> data;
		private LayoutInflater inflater;

		public EpisodeListAdapter(LayoutInflater inflater, List<EpisodeInfo> data) {
			this.inflater = inflater;
			this.data = data;
		}

		public List<EpisodeInfo> getData() {
			if (this.data == null) {
				this.data = new ArrayList<EpisodeInfo>();
			}
			return this.data;
		}

		@Override
		public int getCount() {
			return getData().size();
		}

		@Override
		public EpisodeInfo getItem(int position) {
			// Returns null rather than throwing for positions outside the data.
			return data != null && data.size() > position && position >= 0 ? getData().get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final EpisodeInfo vi = getItem(position);
			Holder holder = null;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_spoken_episode, null);
				holder = new Holder();
				holder.tv_vtitle = (TextView) convertView.findViewById(R.id.tv_episode_title);
				holder.iv_vstatus = (ImageView) convertView.findViewById(R.id.iv_download_state);
				holder.tv_vstatus = (TextView) convertView.findViewById(R.id.tv_download_state);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}

			// 4 shows play, 2 shows buffering with the percent, 1 or 3 show pause, and any other
			// state shows download.
			if (vi.state == 4) {
				holder.iv_vstatus.setImageResource(R.drawable.circle_play);
				holder.tv_vstatus.setVisibility(View.GONE);
			} else if (vi.state == 2) {
				holder.iv_vstatus.setImageResource(R.drawable.circle_buffer);
				holder.tv_vstatus.setVisibility(View.VISIBLE);
				holder.tv_vstatus.setText(String.valueOf(vi.percent));
			} else if (vi.state == 1 || vi.state == 3) {
				holder.iv_vstatus.setImageResource(R.drawable.circle_pause);
				holder.tv_vstatus.setVisibility(View.GONE);
			} else {
				holder.iv_vstatus.setImageResource(R.drawable.circle_download);
				holder.tv_vstatus.setVisibility(View.GONE);
			}

			// hasViewedList must be loaded before the first bind, which setEpisodeData does before
			// notifying.
			holder.tv_vtitle.setTextColor(hasViewedList.contains(vi.ContentId) ? 0xFFFEF305 : 0xFF333333);
			holder.tv_vtitle.setText(new StringBuilder()
					.append(vi.Title == null ? "" : vi.Title)
					.append(" ")
					.append(vi.TitleName == null ? "" : vi.TitleName)
					.toString());

			// The listener is bound again on each bind because recycled views would keep an old
			// position. The position is already a data index, so no header offset applies.
			if (holder != null && holder.iv_vstatus != null) {
				holder.iv_vstatus.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						curItemIndex = position;
						startSpokenPlay();
					}
				});
			}

			return convertView;
		}

	}

	/**
	 * Receives the favourites reply. Message 44 with arg2 above zero is parsed as a ResponseInfo
	 * wrapping the episode list. A failed parse or any other arg2 shows a failure toast.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 44: {
				if (msg.arg2 > 0) {
					try {
						Type t = new TypeToken<ResponseInfo<List<EpisodeInfo>>>() {
						}.getType();
						ResponseInfo<List<EpisodeInfo>> resp =
								GsonHelper.getGson().fromJson(msg.obj.toString(), t);
						setEpisodeData(resp.Data);
					} catch (Exception e) {
						Log.d("zhao111", "Exception:" + e.getLocalizedMessage());
						NcApplication.showToast(R.string.prompt_data_fail);
					}
				} else {
					NcApplication.showToast(R.string.prompt_data_fail);
				}
			}
				break;
			}
		};
	};


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_spoken_life:
			tv_spoken_life.setImageResource(R.drawable.dailylife_s);
			tv_spoken_work.setImageResource(R.drawable.work_u);
			rankBy = 1;
			adapter.getData().clear();
			adapter.notifyDataSetChanged();
			new EpisodeEngine(getActivity()).setProgressPrompt("获取数据...").getFavoritEpisode(handler, rankBy);
			break;
		case R.id.tv_spoken_work:
			tv_spoken_life.setImageResource(R.drawable.dailylife_u);
			tv_spoken_work.setImageResource(R.drawable.work_s);
			rankBy = 2;
			adapter.getData().clear();
			adapter.notifyDataSetChanged();
			new EpisodeEngine(getActivity()).setProgressPrompt("获取数据...").getFavoritEpisode(handler, rankBy);
			break;
		default:
			break;
		}
	}

	/**
	 * Passes each of the five download statuses to refreshDownloadState and ignores any other what
	 * value.
	 */
	private Handler downHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case DownloadStatus.unknown:
				refreshDownloadState(msg);
				break;
			case DownloadStatus.waiting:
				refreshDownloadState(msg);
				break;
			case DownloadStatus.downloading:
				refreshDownloadState(msg);
				break;
			case DownloadStatus.paused:
				refreshDownloadState(msg);
				break;
			case DownloadStatus.finished:
				refreshDownloadState(msg);
				break;
			}
		};
	};

	@Override
	public boolean catchBackPressed() {
		changeFragment(new SpokenMainFragment(), R.id.fragment_container, false);
		return true;
	}


	@Override
	public void refreshData() {
		hasViewedList = DaoTool.getViewedEpisodes();
		adapter.notifyDataSetChanged();
	}

}
