/*
 * Shows the spoken-course episodes for one of two categories (rankBy 1 or 2) and drives each
 * episode's download or playback. EpisodeEngine posts the JSON list to handler, which parses it
 * and passes it to setEpisodeData. setEpisodeData marks each episode from its local zip file and
 * any existing DownloadMgr record, and attaches downHandler to that record. Download messages go
 * to refreshDownloadState, which updates the matching item and then either redraws the whole list
 * or patches only the visible row's percent text. Row and icon taps set curItemIndex and then call
 * startSpokenPlay, which plays, pauses, resumes or queues a download depending on the item's
 * state.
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

public class SpokenMainFragment extends BaseFragment implements View.OnClickListener{
	private ListView xls;
	private EpisodeListAdapter adapter;
	/**
	 * Reloaded from DaoTool in setEpisodeData and refreshData; getView reads it, so it must be set
	 * before any row is drawn.
	 */
	private List<String> hasViewedList; //记录已经观看过的课时列表
	private ImageView tv_spoken_life,tv_spoken_work;
	/**
	 * rankBy is the category sent to EpisodeEngine; curItemIndex is the adapter index
	 * startSpokenPlay acts on; updateVideoPostion caches the row last matched to a download id so
	 * refreshDownloadState can skip its search.
	 */
	private int rankBy,curItemIndex,updateVideoPostion;
	/**
	 * Lock guarding the row lookup in refreshDownloadState; it is created in initContentViews.
	 */
	private Object refreshObject;
	/**
	 * Receives the episode-list result from EpisodeEngine on the main thread; only message code 43
	 * is handled.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 43:
				// Only a positive arg2 is parsed; a non-positive arg2 or any parse exception shows
				// the same failure toast and leaves the list as it was.
				if (msg.arg2 > 0) {
					try {
						// The anonymous TypeToken subclass keeps the nested generic type, so Gson
						// builds EpisodeInfo objects rather than plain maps.
						Type type = new TypeToken<ResponseInfo<List<EpisodeInfo>>>() { }.getType();
						ResponseInfo<List<EpisodeInfo>> data = GsonHelper
								.getGson().fromJson(msg.obj.toString(), type);
						setEpisodeData(data.Data);
					} catch (Exception e) {
						Log.d("zhao111","Exception:"+e.getLocalizedMessage());
						NcApplication.showToast(R.string.prompt_data_fail);
					} 
				} else {
					NcApplication.showToast(R.string.prompt_data_fail);
				}
				break;
			default:
				break;
			}
		}
	};
	/**
	 * Every DownloadStatus code listed here goes to refreshDownloadState, which copies msg.what
	 * into the item's state; any other code is ignored.
	 */
	private Handler downHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// 下载管理器发来的状态消息
			switch (msg.what) {
			case DownloadStatus.unknown:
				refreshDownloadState(msg);
				break;
			case DownloadStatus.waiting:
			case DownloadStatus.paused:
				refreshDownloadState(msg);
				break;
			case DownloadStatus.downloading:
				refreshDownloadState(msg);
				break;
			case DownloadStatus.finished:
				refreshDownloadState(msg);
				break;
			default:
				break;
			}
		}
	};
	/**
	 * Sets up the shared header, inflates the list and buttons, creates the lock, and then
	 * requests category 1.
	 */
	@Override
	public void initContentViews(ViewGroup container) {
		iv_base_back.setImageResource(R.drawable.back_claret);
		setTitleBg(R.drawable.head_bg_yellow);
		setTitle(R.drawable.spoken_title);
		btn_city.setText("");
		btn_city.setBackgroundResource(R.drawable.alldown);
		btn_city.setVisibility(View.VISIBLE);
		View view = View.inflate(getActivity(), R.layout.fragment_spoken_main, container);
		xls=(ListView) view.findViewById(R.id.xlv_ti_main);
		tv_spoken_life=(ImageView) view.findViewById(R.id.tv_spoken_life);
		tv_spoken_work = (ImageView) view.findViewById(R.id.tv_spoken_work);
		// The adapter starts with a null list; getData creates an empty one on first use.
		adapter = new EpisodeListAdapter(getActivity().getLayoutInflater(), null);
		xls.setAdapter(adapter);
		setListenner();	
		rankBy=1;
		refreshObject = new Object();
		new EpisodeEngine(getActivity()).setProgressPrompt("正在加载...").getEpisodeList(handler, rankBy);
	}
	public void findView() {
	}
	private void setListenner() {
		btn_city.setOnClickListener(this);
		tv_spoken_life.setOnClickListener(this);
		tv_spoken_work.setOnClickListener(this);
		xls.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				// Header views are subtracted so the index maps onto adapter data; a tap on a
				// header gives a negative index and is ignored.
				curItemIndex = position - xls.getHeaderViewsCount();
				if (curItemIndex >= 0) {
					startSpokenPlay();
				}
			}
		});
	}
	/**
	 * Replaces the adapter contents only when data is non-empty; a null or empty response keeps
	 * the old rows. An episode with its zip present gets state 4. Otherwise its DownloadMgr entry
	 * is looked up by the download URL built from ContentId; if one exists, downHandler is
	 * reattached and the state becomes 1, and if none exists the state becomes 0.
	 */
	private void setEpisodeData(List<EpisodeInfo> data) {
		hasViewedList = DaoTool.getViewedEpisodes();
		// Stays true only when every episode's zip exists, and then the download-all button is
		// hidden; with empty data it also stays true, so the button is hidden.
		boolean allHasDownload=true;
		if (data != null && data.size() > 0) {
			adapter.getData().clear();
			for (int i = 0; i < data.size(); i++) {
				EpisodeInfo ei = data.get(i);
				if(VideoUtils.existEpiFile(ei.getZipFile())){
					ei.state = 4;
				}else{ 
					allHasDownload=false;
					String url="http://app.example/server/server//content/spoken/download/"+ei.ContentId;
					DownloadInfo dinfo = DownloadMgr.getInstance().getDownload(url);
					if (dinfo != null) {
						ei.downloadid = dinfo.downloadId;
						dinfo.addListener(getActivity(), downHandler);
						ei.state = 1;
					} else {
						ei.state = 0;
					}
				}
				adapter.getData().add(ei);
			}
			adapter.notifyDataSetChanged();
		}
		btn_city.setVisibility(allHasDownload?View.GONE:View.VISIBLE);
	}
	private void refreshDownloadState(Message msg) {
		try {
			// arg1 carries the download id and arg2 the percent.
			int downloadId = msg.arg1;
			int percent = msg.arg2;
			EpisodeInfo vi = null;
			// Tries the cached position first; if that row is missing or holds another id, the
			// list is scanned and the first match is cached. For example, with ids [7, 9] and the
			// cache at 0, a message for 9 scans, stops at 1 and stores 1.
			synchronized (refreshObject) {
				if (adapter.getItem(updateVideoPostion) == null
						|| adapter.getItem(updateVideoPostion).downloadid != downloadId) {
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
				vi.state = msg.what;
				// Non-progress states redraw the whole list; progress updates touch only the
				// visible row, so the list is not rebound on every percent.
				if (msg.what != DownloadStatus.downloading) {
					adapter.notifyDataSetChanged();
				} else {
					vi.percent = percent;
					// The row's ListView position includes the headers, and it is patched only if
					// it lies between the first and last visible positions. Example: row 5, one
					// header, first visible 3 gives child index 5+1-3 = 3.
					if (updateVideoPostion+ xls.getHeaderViewsCount() >= xls.getFirstVisiblePosition()
							&& updateVideoPostion + xls.getHeaderViewsCount() <= xls.getLastVisiblePosition()) {
						View view = xls.getChildAt(updateVideoPostion+ xls.getHeaderViewsCount()
								- xls.getFirstVisiblePosition());
						if (view != null && view.getTag() != null) {
							SpokenMainFragment.Holder holder = (SpokenMainFragment.Holder) view.getTag();
							if (holder.tv_vstatus != null) {
								// A row last drawn in another state has its percent text hidden,
								// so the first progress update swaps the icon and shows the text.
								if (holder.tv_vstatus.getVisibility() == View.GONE) {
									holder.iv_vstatus.setImageResource(R.drawable.circle_buffer);
									holder.tv_vstatus.setVisibility(View.VISIBLE);
								}
								holder.tv_vstatus.setText(String.valueOf(vi.percent));
							}
						}
					}
				}
			}
		} catch (Exception e) {
		}
	}
	/**
	 * 开始口语视频服务
	 */
	private void startSpokenPlay() {
		// Acts on curItemIndex, which the click handlers set, and stamps the current category on
		// the episode before any save or launch.
		final EpisodeInfo ei = adapter.getData().get(curItemIndex);
		ei.rankby = rankBy;
		// Without a local zip: an existing download in state 2 is paused, and one in state 1 or 3
		// is resumed after the network prompt. Any other state, or no DownloadMgr record, queues a
		// new download. With the zip present, the episode opens in SpokenEpisodeActivity.
		if (!VideoUtils.existEpiFile(ei.getZipFile())) {
			DownloadInfo dinfo = DownloadMgr.getInstance().getDownload(ei.downloadid);
			if (dinfo != null) {
				if (ei.state == 2) {
					DownloadMgr.getInstance().pauseDownload(ei.downloadid);
					// The state is changed locally at once, so the next tap takes the resume
					// branch.
					ei.state = 1;
					return;
				} else if (ei.state == 1|| ei.state == 3) {
					//如果是非Wifi网络，提示是否用流量观看
					NetUtil.isContinueUse(getActivity(), new NetUtil.CallBack() {
						@Override
						public void isContinue(Boolean b) {
							if(b){
								DownloadMgr.getInstance().resumeDownload(ei.downloadid);
								// Resume and the state change happen only when the prompt callback
								// passes true.
								ei.state = 2;
							}
						}
					});
					return;
				}
			}
			//如果是非Wifi网络，提示是否用流量观看
			NetUtil.isContinueUse(getActivity(), new NetUtil.CallBack() {
				@Override
				public void isContinue(Boolean b) {
					if(b){
						String url ="http://app.example/server/server//content/spoken/download/"+ ei.ContentId;
						// The returned id is stored on the episode and saved, so later status
						// messages can be matched in refreshDownloadState; a failed save is only
						// logged.
						int downloadId = DownloadMgr.getInstance().addDownload(url,getActivity(),VideoUtils.getEpiRootPath(),ei.getZipFile(),
								downHandler);
						try {
							ei.downloadid = downloadId;
							Dao<EpisodeInfo, Integer> dao = DataHelper.getInstance().getTDao(EpisodeInfo.class);
							dao.createOrUpdate(ei);
						} catch (SQLException e) {
							Log.d("zhao111","dao:"+ e.getLocalizedMessage());
							e.printStackTrace();
						}
					}
				}
			});
		}else{
			Intent intent = new Intent(getActivity(), SpokenEpisodeActivity.class);
			intent.putExtra(SpokenEpisodeActivity.EPISODE_INFO, ei);
			getActivity().startActivity(intent);
		}
	}	
	/**
	 * Row view cache kept in the view tag; refreshDownloadState reads the same tag to patch
	 * progress without rebinding.
	 */
	class Holder {
		public TextView tv_vtitle;
		public ImageView iv_vstatus;
		public TextView tv_vstatus;
	}
	//下载全部课时到本地
	private void requestDownloadAll() {
		// Queues every episode that has no local zip, stamping rankby, the new download id and the
		// current time in milliseconds as downloadorder. Item states are not changed here, so
		// icons update only as status messages arrive.
		Dao<EpisodeInfo, Integer> dao = DataHelper.getInstance().getTDao(EpisodeInfo.class);
		for (int i = 0; i < adapter.getData().size(); i++) {
			EpisodeInfo ei = adapter.getData().get(i);
			if(!VideoUtils.existEpiFile(ei.getZipFile())){
				String url ="http://app.example/server/server//content/spoken/download/"+ ei.ContentId;
				int downloadId = DownloadMgr.getInstance().addDownload(url,getActivity(),VideoUtils.getEpiRootPath(),ei.getZipFile(),
						downHandler);
				try {
					ei.rankby=rankBy;
					ei.downloadid = downloadId;
					ei.downloadorder = System.currentTimeMillis();
					dao.createOrUpdate(ei);
				} catch (SQLException e) {
					Log.d("zhao111","dao:"+ e.getLocalizedMessage());
					e.printStackTrace();
				}
			}
		}
	}
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.btn_city:
			// Download-all runs, and the button is hidden, only after NetUtil's callback passes
			// true.
			NetUtil.isContinueUse(getActivity(), new NetUtil.CallBack() {
				@Override
				public void isContinue(Boolean b) {
					if(b){
						requestDownloadAll();
						btn_city.setVisibility(View.GONE);
					}
				}
			});
			break;
		case R.id.tv_spoken_life:
			tv_spoken_life.setImageResource(R.drawable.dailylife_s);
			tv_spoken_work.setImageResource(R.drawable.work_u);
			// Switching category clears the rows at once, so the old category's rows do not stay
			// on screen while the new request loads.
			rankBy=1;
			adapter.getData().clear();
			adapter.notifyDataSetChanged();
			new EpisodeEngine(getActivity()).setProgressPrompt("获取数据...").getEpisodeList(handler, rankBy);
			break;
		case R.id.tv_spoken_work:
			tv_spoken_life.setImageResource(R.drawable.dailylife_u);
			tv_spoken_work.setImageResource(R.drawable.work_s);
			rankBy=2;
			adapter.getData().clear();
			adapter.notifyDataSetChanged();
			new EpisodeEngine(getActivity()).setProgressPrompt("获取数据...").getEpisodeList(handler, rankBy);
			break;
		}
	}
	/**
	 * Holds the episode list shared with setEpisodeData, startSpokenPlay and refreshDownloadState,
	 * and binds each row to a status icon and title.
	 */
	class EpisodeListAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private List<EpisodeInfo> data;
		public EpisodeListAdapter(LayoutInflater inflater, List<EpisodeInfo> data) {
			this.inflater = inflater;
			this.data = data;
		}
		public List<EpisodeInfo> getData() {
			if (data == null) {
				data = new ArrayList<EpisodeInfo>();
			}
			return data;
		}
		@Override
		public int getCount() {
			return getData().size();
		}

		@Override
		public EpisodeInfo getItem(int position) {
			// Returns null for an out-of-range position instead of throwing; refreshDownloadState
			// relies on this when the cached position is stale.
			return (data == null || data.size() <= position|| position < 0) ? null : getData().get(position);
		}

		@Override
		public long getItemId(final int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			EpisodeInfo vi = getItem(position);
			SpokenMainFragment.Holder holder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_spoken_episode, null);
				holder = new SpokenMainFragment.Holder();
				holder.tv_vtitle = (TextView) convertView.findViewById(R.id.tv_episode_title);
				holder.iv_vstatus = (ImageView) convertView.findViewById(R.id.iv_download_state);
				holder.tv_vstatus = (TextView) convertView.findViewById(R.id.tv_download_state);
				convertView.setTag(holder);
			} else {
				holder = (SpokenMainFragment.Holder) convertView.getTag();
			}
			// State 4 shows the play icon, 2 shows the buffer icon with the percent, 1 or 3 shows
			// the pause icon, and anything else shows the download icon.
			if (vi.state == 4) {
				holder.iv_vstatus.setImageResource(R.drawable.circle_play);
				holder.tv_vstatus.setVisibility(View.GONE);
			} else if (vi.state == 2) {
				holder.iv_vstatus.setImageResource(R.drawable.circle_buffer);
				holder.tv_vstatus.setVisibility(View.VISIBLE);
				holder.tv_vstatus.setText(String.valueOf(vi.percent));
			} else if (vi.state == 1|| vi.state == 3) {
				holder.iv_vstatus.setImageResource(R.drawable.circle_pause);
				holder.tv_vstatus.setVisibility(View.GONE);
			} else {
				holder.iv_vstatus.setImageResource(R.drawable.circle_download);
				holder.tv_vstatus.setVisibility(View.GONE);
			}
			// Titles of episodes whose ContentId is in the viewed list are drawn in the gold
			// color; others are drawn in dark gray.
			holder.tv_vtitle.setTextColor(hasViewedList.contains(vi.ContentId)?0xffd4a503:0xff333333);
			holder.tv_vtitle.setText("Episode "
					+ (vi.Title == null ? "" : vi.Title) + "."
					+ (vi.TitleName == null ? "" : vi.TitleName));
			// The listener is reset on every bind, so a recycled view acts on its current
			// position; position is already an adapter index, so no header offset applies.
			if (holder != null && holder.iv_vstatus != null) {
				holder.iv_vstatus
						.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View arg0) {
								curItemIndex = position;
								startSpokenPlay();
							}
						});
			}
			return convertView;
		}
	}
	/**
	 * Reloads the viewed episodes and redraws, so title colors follow recent viewing.
	 */
	@Override
	public void refreshData() {
		hasViewedList = DaoTool.getViewedEpisodes();
		adapter.notifyDataSetChanged();
	}
}
