/*
 * Shows short videos fetched page by page from a server. In sort order 1 (newest) they are grouped
 * under collapsible month bars; in orders 2 and 3 they form a flat list. Server responses reach
 * handler as JSON and pass to setVideoData, which marks each item with a local download state.
 * Download status messages reach downHandler, and refreshDownloadState updates the matching row in
 * place. Tapping a row plays its video, and tapping its status icon starts, pauses or resumes a
 * download through DownloadMgr. Every request path shares reqPage, rankBy and the lastDateString,
 * lastExpending and lastGroupIndex grouping fields, so each new sort or refresh sets reqPage to 1
 * before it requests.
 */
package com.obvarel.app.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.common.CommonUtils.StringUtils;
import com.common.downloadmgr.DownloadMgr;
import com.common.downloadmgr.content.DownloadInfo;
import com.common.downloadmgr.content.DownloadStatus;
import com.google.gson.reflect.TypeToken;
import com.j256.ormlite.dao.Dao;
import com.obvarel.app.NcApplication;
import com.obvarel.app.R;
import com.obvarel.app.db.DaoTool;
import com.obvarel.app.db.DataHelper;
import com.obvarel.app.db.ResponseInfo;
import com.obvarel.app.db.VideoInfo;
import com.obvarel.app.engine.MediaEngine;
import com.obvarel.app.engine.VideoInfoEngine;
import com.obvarel.app.utils.NetUtil;
import com.obvarel.app.utils.VideoUtils;
import com.obvarel.app.utils.json.GsonHelper;

import java.lang.reflect.Type;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class Eng60sMainFragment extends BaseFragment implements
		View.OnClickListener, XListView.IXListViewListener {

	private XListView xls;
	private VideoListAdapter adapter;
	/**
	 * Next page to request. setVideoData raises it after each non-empty page, so a value of 1
	 * means the next response replaces the whole list.
	 */
	private int reqPage;
	/**
	 * Sort order sent with every request: 1 is newest with month grouping, and 2 and 3 are the
	 * flat orders chosen by tv_video_flower and tv_video_watch.
	 */
	private int rankBy;

	/**
	 * ContentIds that DaoTool reports as viewed. getView colours matching titles, and the list is
	 * reloaded on every fill and in refreshData.
	 */
	private List<Integer> hasViewedList;

	private ImageView tv_video_new;
	private ImageView tv_video_flower;
	private ImageView tv_video_watch;

	/**
	 * Adapter index of the row that received the last progress message. It is checked first, so
	 * repeated messages for one download skip the linear scan.
	 */
	private int updateVideoPostion;
	/**
	 * Lock for the lookup and update of updateVideoPostion in refreshDownloadState.
	 */
	private Object refreshObject;

	/**
	 * True while setVideoData rebuilds the list. refreshDownloadState drops messages then, so it
	 * never matches positions in a half-built list.
	 */
	private boolean dataFilling;

	/**
	 * Receives responses on the main thread. A what 41 message with a positive arg2 only triggers
	 * notifyDataSetChanged.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 51:

				// A what 51 message carries the JSON response in obj, and arg2 must be positive
				// for success. A parse failure is only logged, and the list is left as it was; a
				// failure while filling ends dataFilling, so download progress shows again.
				if (msg.arg2 > 0) {
					try {
						// The anonymous TypeToken subclass keeps the full generic type, so Gson
						// builds VideoInfo objects inside ResponseInfo instead of plain maps.
						Type type = new TypeToken<ResponseInfo<List<VideoInfo>>>() {
						}.getType();
						ResponseInfo<List<VideoInfo>> data = GsonHelper
								.getGson().fromJson(msg.obj.toString(),
										type);
						// A null or empty Data list only stops the pull indicators; the rows and
						// reqPage stay unchanged.
						setVideoData(data.Data);
					} catch (Exception e) {
						dataFilling = false;
						Log.d("devlog", "Exception:"
								+ e.getLocalizedMessage());
					}
				} else {
					NcApplication.showToast(R.string.prompt_data_fail);
				}

				break;
			case 41:
				if (msg.arg2 > 0) {
					adapter.notifyDataSetChanged();
				}
				break;

			}
		}

	};

	/**
	 * Registered with DownloadMgr for each tracked download. Per refreshDownloadState, msg.what is
	 * the DownloadStatus, arg1 the download id and arg2 the percent.
	 */
	private Handler downHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DownloadStatus.unknown:
				refreshDownloadState(msg);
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
			}
		};
	};

	/**
	 * Sets btn_city as an online/offline switch showing the stored play method, wires the
	 * listeners and requests the first page of newest videos.
	 */
	@Override
	public void initContentViews(ViewGroup viewgroup) {
		super.setTitle(R.drawable.class_info_title);
		View v = View.inflate(getActivity(), R.layout.fragment_eng60s_main,
				viewgroup);
		xls = (XListView) v.findViewById(R.id.xlv_ti_main);

		int playMethod = VideoUtils.getCurrentPlayMethod();
		if (playMethod == VideoUtils.CONST_PLAYMETHOD_OFFLINE)
			btn_city.setBackgroundResource(R.drawable.switcher_offline);
		else
			btn_city.setBackgroundResource(R.drawable.switcher_online);
		btn_city.setText("");
		btn_city.setVisibility(View.VISIBLE);

		tv_video_new = (ImageView) v.findViewById(R.id.tv_video_new);
		tv_video_flower = (ImageView) v.findViewById(R.id.tv_video_flower);
		tv_video_watch = (ImageView) v.findViewById(R.id.tv_video_watch);

		// The adapter starts without data; its getData creates the list on first use.
		adapter = new VideoListAdapter(getActivity().getLayoutInflater(), null);

		xls.setAdapter(adapter);

		setListenner();

		setTitle(R.drawable.study_english);

		// reqPage and rankBy are set before the request, so the response is treated as page 1 of
		// the grouped order.
		reqPage = 1;
		rankBy = 1;

		// Must exist before any download message arrives, because refreshDownloadState
		// synchronizes on it.
		this.refreshObject = new Object();

		new VideoInfoEngine(getActivity()).setProgressPrompt("正在加载...")
				.getVideoList(handler, rankBy, reqPage);
	}

	public void findView() {
	}

	private void setListenner() {
		btn_city.setOnClickListener(this);
		tv_video_new.setOnClickListener(this);
		tv_video_flower.setOnClickListener(this);
		tv_video_watch.setOnClickListener(this);

		xls.setXListViewListener(this);
		// Load-more starts off; setVideoData turns it on once it knows which order is loaded and
		// how large the page was.
		xls.setPullRefreshEnable(true);
		xls.setPullLoadEnable(false);

		xls.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position,
					long id) {

				// XListView positions count header views. With one header, position 1 maps to
				// adapter item 0, and a negative index means a header was tapped.
				int curItemIndex = position - xls.getHeaderViewsCount();
				if (curItemIndex >= 0) {
					// 播放视频
					if (rankBy == 1) {
						// In newest order, tapping a date bar toggles its group open or closed
						// instead of playing anything.
						VideoInfo vi = adapter.getItem(curItemIndex);
						// 日期分隔显示
						if (vi.datebar) {
							vi.expending = !vi.expending;

							// When the toggled bar is the latest group, its new state is stored so
							// that items from later pages that join this group take the same
							// state.
							if (vi.datestring.equals(lastDateString))
								lastExpending = vi.expending;

							// A group's items follow its bar without a gap, so the loop stops at
							// the next date bar. For example, tapping the bar at index 0 with bars
							// at 0 and 4 changes items 1 to 3 only.
							for (int i = curItemIndex + 1; i < adapter
									.getCount(); i++) {
								VideoInfo nextvi = adapter.getItem(i);
								if (nextvi.datebar)
									break;
								else {
									adapter.getItem(i).expending = vi.expending;
								}
							}
							adapter.notifyDataSetChanged();
							return;
						}
					}
					// from = 1 marks a row tap, which startMediaTask always turns into playback.
					startMediaTask(curItemIndex, 1);
				}

			}
		});

		// Clearing the icon when a row moves to the scrap heap stops a reused row from briefly
		// showing the previous video's icon.
		xls.setRecyclerListener(new AbsListView.RecyclerListener() {

			@Override
			public void onMovedToScrapHeap(View view) {
				if (view != null && view.getTag() != null) {
					Holder holder = (Holder) view.getTag();
					if (holder != null && holder.iv_vicon != null)
						holder.iv_vicon.setImageURI(null);
				}
			}
		});

	}

	/**
	 * Grouping state carried between pages: the month prefix of the last bar, that group's
	 * expansion state and its 1-based group number. The starting prefix never matches a real date,
	 * so the first item always opens a new bar.
	 */
	private String lastDateString = "NULL";
	private boolean lastExpending = true;
	private int lastGroupIndex = 0;

	/**
	 * Adds one page of results to the adapter, inserting date bars in newest order, and sets each
	 * item's download state from local files and DownloadMgr.
	 */
	private void setVideoData(List<VideoInfo> data) {
		hasViewedList = DaoTool.getViewedVideos();
		dataFilling = true;
		// In newest order load-more is on for any page size; in flat orders it stays off unless
		// the page holds exactly 10 items.
		xls.setPullLoadEnable(rankBy == 1);
		xls.stopLoadMore();
		xls.stopRefresh();

		if (data != null && data.size() > 0) {

			// Page 1 replaces the list and resets grouping, so its first item opens group 1.
			if (reqPage == 1) {
				adapter.getData().clear();
				lastExpending = true;
				lastDateString = "NULL";
				lastGroupIndex = 0;
			}

			if (rankBy == 1) {
				for (int i = 0; i < data.size(); i++) {
					VideoInfo vi = data.get(i);

					// substring(0, 7) keeps the year-month part of PublishedDate. Items of the
					// same month join the current bar; the first item of a new month adds a bar
					// whose group is one higher, for example 1, then 2, then 3.
					if (!vi.PublishedDate.startsWith(lastDateString)) {

						lastGroupIndex += 1;
						lastDateString = vi.PublishedDate.substring(0, 7);
						lastExpending = true;
						adapter.getData().add(
								new VideoInfo(lastDateString, lastGroupIndex));
					}
					// New items take their group's current expansion state, so items added to a
					// collapsed group stay hidden.
					vi.expending = lastExpending;
					vi.group = lastGroupIndex;
					// 文件已经下载过了
					if (VideoUtils.exist60sFile(vi.getVideoName())) {
						vi.state = 4;
					} else {
						DownloadInfo dinfo = DownloadMgr.getInstance()
								.getDownload(vi.getVideoUrl());
						if (dinfo != null) {
							vi.downloadid = dinfo.downloadId;
							// Attaching downHandler makes this download's later status messages
							// reach refreshDownloadState.
							dinfo.addListener(getActivity(), downHandler);
							vi.state = 1;
						} else {
							vi.state = 0;// 未下载之前
						}
					}
					adapter.getData().add(vi);
				}

			} else {

				for (int i = 0; i < data.size(); i++) {
					VideoInfo vi = data.get(i);

					// 文件已经下载过了
					if (VideoUtils.exist60sFile(vi.getVideoName())) {
						vi.state = 4;
					} else {
						DownloadInfo dinfo = DownloadMgr.getInstance()
								.getDownload(vi.getVideoUrl());
						if (dinfo != null) {
							vi.downloadid = dinfo.downloadId;
							dinfo.addListener(getActivity(), downHandler);
							vi.state = 1;
						} else {
							vi.state = 0;// 未下载之前
						}
					}
					adapter.getData().add(vi);
				}
				// Exactly 10 items turns load-more back on; any shorter page leaves it off, as set
				// above.
				if (data.size() == 10) {
					xls.setPullLoadEnable(true);
				}
			}
			adapter.notifyDataSetChanged();
			// reqPage rises only after a non-empty page, so an empty response asks for the same
			// page next time.
			reqPage += 1;

		}
		dataFilling = false;
	}

	/**
	 * 刷新下载状态
	 * 
	 * @param msg
	 */
	private void refreshDownloadState(Message msg) {
		try {
			// Messages during a fill are dropped; the notifyDataSetChanged at the end of
			// setVideoData redraws rows from each item's state.
			if (dataFilling)
				return;

			int downloadid = msg.arg1;
			int percent = msg.arg2;

			VideoInfo curVi = null;
			// Checks the cached index first, then scans every row for the download id. A match
			// found by the scan becomes the new cached index.
			synchronized (this.refreshObject) {
				if (adapter.getItem(updateVideoPostion) != null
						&& adapter.getItem(updateVideoPostion).downloadid == downloadid)
					curVi = adapter.getItem(updateVideoPostion);
				else {
					for (int i = 0; i < adapter.getCount(); i++) {

						if (adapter.getItem(i).downloadid == downloadid) {
							updateVideoPostion = i;
							curVi = adapter.getItem(i);
							break;
						}

					}
				}
			}

			if (curVi != null) {
				// The row's state becomes the DownloadStatus value itself, which getView reads on
				// the next redraw.
				curVi.state = msg.what;
				// Status changes redraw the whole list. Progress ticks touch only the visible row,
				// so every percent change avoids rebinding all rows.
				if (msg.what != DownloadStatus.downloading) {
					adapter.notifyDataSetChanged();
				} else {
					curVi.percent = percent;

					// Converts the adapter index to a ListView position, then to a child index.
					// For example, with one header, item 5 and first visible position 3, the child
					// index is 6 - 3 = 3.
					int lastShowIndex = updateVideoPostion
							+ xls.getHeaderViewsCount();
					if (lastShowIndex >= xls.getFirstVisiblePosition()
							&& lastShowIndex <= xls.getLastVisiblePosition()) {
						View view = xls.getChildAt(lastShowIndex
								- xls.getFirstVisiblePosition());

						if (view != null && view.getTag() != null) {
							Holder curHolder = (Holder) view.getTag();
							if (curHolder.tv_vstatus != null) {
								// A hidden percent label means the row was last drawn as paused or
								// not started, so the downloading look is set before the text.
								if (curHolder.tv_vstatus.getVisibility() == View.GONE) {
									curHolder.iv_vstatus
											.setBackgroundResource(R.drawable.state_bg_1);
									curHolder.iv_vstatus
											.setImageResource(R.drawable.circle_buffer_w);
									curHolder.tv_vstatus
											.setVisibility(View.VISIBLE);
								}

								curHolder.tv_vstatus
										.setText(String.valueOf(curVi.percent));
							}
						} else {
							Log.d("devlog", "AAA:view:" + (view == null)
									+ (view != null && view.getTag() == null));
						}
					}
				}
			}
		} catch (Exception e) {

		}
	}

	/**
	 * One holder per inflated row. layout_type (1 date bar, 2 grouped video, 3 flat video) tells
	 * getView whether a recycled view fits the current item.
	 */
	class Holder {

		public TextView tv_date_bar;
		public ImageView iv_date_bar;
		public ImageView iv_date_trigon;
		public RelativeLayout rl_date_bar;

		public ImageView iv_head_line;
		public ImageView iv_vicon;
		public TextView tv_vtitle;
		public TextView tv_vdate;
		public TextView tv_vtimes;
		public TextView tv_vdesc;

		public ImageView iv_vstatus;
		public TextView tv_vstatus;
		public int layout_type;// 1:date view ; 2:video view ; 3:ranked video view
	}

	/**
	 * 推荐列表适配器
	 * 
	 * 
	 */
	class VideoListAdapter extends BaseAdapter {

		private LayoutInflater inflater;
		/**
		 * Backing list. setVideoData and onClick change it directly through getData.
		 */
		private List<VideoInfo> data;

		public VideoListAdapter(LayoutInflater inflater, List<VideoInfo> data) {
			this.inflater = inflater;
			this.data = data;
		}

		/**
		 * Creates the list on first use, so callers can clear or add before any data exists.
		 */
		public List<VideoInfo> getData() {
			if (data == null)
				data = new ArrayList<VideoInfo>();
			return data;
		}

		@Override
		public int getCount() {
			return getData().size();
		}

		@Override
		public VideoInfo getItem(int position) {

			// Returns null for any index outside the list, and checks the field directly so it
			// never creates the list.
			return data == null || data.size() <= position || position < 0 ? null
					: getData().get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Binds a date bar, a grouped video row or a flat video row, then attaches a status-icon
		 * handler that starts, pauses or resumes the row's download.
		 */
		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			Holder holder = null;
			VideoInfo vi;
			// A recycled view whose holder type differs from the needed one (1 for a bar, 2 for a
			// video) is dropped and a new view is inflated.
			if (rankBy == 1) {
				vi = getItem(position);

				if (convertView != null && convertView.getTag() != null) {
					holder = (Holder) convertView.getTag();
					if (holder.layout_type != (vi.datebar ? 1 : 2))
						convertView = null;
				} else {
					convertView = null;
				}
				if (vi.datebar) {
					if (convertView == null) {

						convertView = inflater.inflate(
								R.layout.item_play_60s_group, null);
						holder = new Holder();
						holder.layout_type = 1;
						holder.rl_date_bar = (RelativeLayout) convertView
								.findViewById(R.id.rl_date_bar);
						holder.tv_date_bar = (TextView) convertView
								.findViewById(R.id.tv_date_bar);
						holder.iv_date_bar = (ImageView) convertView
								.findViewById(R.id.iv_date_bar);
						holder.iv_date_trigon = (ImageView) convertView
								.findViewById(R.id.iv_date_trigon);

						convertView.setTag(holder);
					}

				} else {
					if (convertView == null) {

						convertView = inflater
								.inflate(R.layout.item_play_60s, null);
						holder = new Holder();
						holder.layout_type = 2;

						holder.iv_head_line = (ImageView) convertView
								.findViewById(R.id.iv_head_line);
						holder.iv_vicon = (ImageView) convertView
								.findViewById(R.id.iv_video_icon);
						holder.iv_vstatus = (ImageView) convertView
								.findViewById(R.id.iv_video_status);
						holder.tv_vstatus = (TextView) convertView
								.findViewById(R.id.tv_video_status);
						holder.tv_vtitle = (TextView) convertView
								.findViewById(R.id.tv_video_title);
						holder.tv_vdate = (TextView) convertView
								.findViewById(R.id.tv_video_date);
						holder.tv_vtimes = (TextView) convertView
								.findViewById(R.id.tv_video_viewtimes);
						holder.tv_vdesc = (TextView) convertView
								.findViewById(R.id.tv_video_desc);

						convertView.setTag(holder);
					}
				}

				if (vi.datebar) {
					// 设置颜色
					if (vi.group % 3 == 2) {
						holder.rl_date_bar.setBackgroundColor(0xff89d24c);
						holder.iv_date_trigon
								.setBackgroundResource(R.drawable.date_bar_green);
					} else if (vi.group % 3 == 0) {
						holder.rl_date_bar.setBackgroundColor(0xff3e8efb);
						holder.iv_date_trigon
								.setBackgroundResource(R.drawable.date_bar_blue);
					} else {
						holder.rl_date_bar.setBackgroundColor(0xfff7941e);
						holder.iv_date_trigon
								.setBackgroundResource(R.drawable.date_bar_yellow);
					}

					// The first group gets a fixed label instead of its month; other bars show the
					// month with '-' replaced by '.'.
					holder.tv_date_bar.setText(vi.group == 1 ? "最新"
							: vi.datestring.replace("-", "."));
					holder.iv_date_bar
							.setImageResource(vi.expending ? R.drawable.item_open
									: R.drawable.item_close);

				} else {
					// A collapsed video row is returned as an empty View with no tag, so it shows
					// nothing and is never reused as a holder row.
					if (vi.expending) {

						try {
							// The local icon file is "video_" plus ContentId plus the extension of
							// the Icon URL. If it exists under the 60s root it is shown from disk;
							// otherwise MediaEngine fetches it under that name and reports back on
							// handler. Any exception leaves the current icon in place.
							String locPic = "video_"
									+ vi.ContentId
									+ "."
									+ StringUtils.getFileExtention(vi.Icon);
							if (VideoUtils.exist60sFile(locPic)) {
								holder.iv_vicon.setImageURI(Uri
										.parse(VideoUtils.get60sRootPath()
												+ locPic));
							} else {
								new MediaEngine(getActivity()).getPic(handler,
										vi.getVideoIcon(), locPic);
							}
						} catch (Exception ex) {

						}

						if (vi.group % 3 == 2) {
							holder.iv_head_line
									.setBackgroundResource(R.drawable.date_line_green);
							holder.iv_head_line
									.setImageResource(R.drawable.v_circle_green);
						} else if (vi.group % 3 == 0) {
							holder.iv_head_line
									.setBackgroundResource(R.drawable.date_line_blue);
							holder.iv_head_line
									.setImageResource(R.drawable.v_circle_blue);
						} else {
							holder.iv_head_line
									.setBackgroundResource(R.drawable.date_line_yellow);
							holder.iv_head_line
									.setImageResource(R.drawable.v_circle_yellow);
						}

						// Status icon order: a local file shows play; state 2 shows progress with
						// the percent; 1 or 3 shows pause; anything else shows the download play
						// icon.
						if (VideoUtils.exist60sFile(vi.getVideoName())) {
							holder.iv_vstatus
									.setBackgroundResource(R.drawable.rplay);
							holder.iv_vstatus.setImageResource(0);
							holder.tv_vstatus.setVisibility(View.GONE);
						} else if (vi.state == 2) {
							holder.iv_vstatus
									.setBackgroundResource(R.drawable.state_bg_1);
							holder.iv_vstatus
									.setImageResource(R.drawable.circle_buffer_w);
							holder.tv_vstatus.setVisibility(View.VISIBLE);
							holder.tv_vstatus.setText(String.valueOf(vi.percent));
						} else if (vi.state == 1
								|| vi.state == 3) {
							holder.iv_vstatus
									.setBackgroundResource(R.drawable.state_bg_1);
							holder.iv_vstatus
									.setImageResource(R.drawable.circle_pause_w);
							holder.tv_vstatus.setVisibility(View.GONE);
						} else {
							holder.iv_vstatus
									.setBackgroundResource(R.drawable.rplay2);
							holder.iv_vstatus.setImageResource(0);
							holder.tv_vstatus.setVisibility(View.GONE);
						}

						// Titles of viewed videos are drawn blue, all others dark.
						holder.tv_vtitle
								.setTextColor(hasViewedList
										.contains(vi.ContentId) ? 0xff5795e8
										: 0xff1d1d1d);
						holder.tv_vtitle.setText(vi.Title == null ? "" : vi.Title);
						// Only the date part is shown: '-' becomes '.' and the text is cut at the
						// first space.
						if (!StringUtils.isNullOrEmpty(vi.PublishedDate))
							holder.tv_vdate.setText(vi.PublishedDate.replace(
									"-", ".").split(" ")[0]);
						holder.tv_vtimes.setText(String.valueOf(vi.TimesViewed));
						// Descriptions longer than 20 characters are cut to 20 and followed by
						// "...".
						if (vi.Description != null
								&& vi.Description.length() > 20) {
							holder.tv_vdesc.setText(vi.Description.substring(
									0, 20) + "...");
						} else {
							holder.tv_vdesc.setText(vi.Description);
						}
					} else {
						convertView = new View(getActivity());
					}
				}
			} else {
				// Flat orders use only layout type 3, so bar rows and grouped rows are never
				// reused here.
				vi = getItem(position);

				if (convertView == null || convertView.getTag() == null
						|| ((Holder) convertView.getTag()).layout_type != 3) {
					convertView = inflater.inflate(R.layout.item_play_60s,
							null);
					holder = new Holder();
					holder.layout_type = 3;

					holder.iv_head_line = (ImageView) convertView
							.findViewById(R.id.iv_head_line);
					holder.iv_vicon = (ImageView) convertView
							.findViewById(R.id.iv_video_icon);
					holder.iv_vstatus = (ImageView) convertView
							.findViewById(R.id.iv_video_status);
					holder.tv_vstatus = (TextView) convertView
							.findViewById(R.id.tv_video_status);
					holder.tv_vtitle = (TextView) convertView
							.findViewById(R.id.tv_video_title);
					holder.tv_vdate = (TextView) convertView
							.findViewById(R.id.tv_video_date);
					holder.tv_vtimes = (TextView) convertView
							.findViewById(R.id.tv_video_viewtimes);
					holder.tv_vdesc = (TextView) convertView
							.findViewById(R.id.tv_video_desc);

					convertView.setTag(holder);

				} else {
					holder = (Holder) convertView.getTag();
				}

				try {
					String locPic = "video_" + vi.ContentId + "."
							+ StringUtils.getFileExtention(vi.Icon);
					if (VideoUtils.exist60sFile(locPic)) {
						holder.iv_vicon.setImageURI(Uri
								.parse(VideoUtils.get60sRootPath() + locPic));
					} else {
						new MediaEngine(getActivity()).getPic(handler,
								vi.getVideoIcon(), locPic);
					}
				} catch (Exception ex) {
				}

				// rankBy is 2 or 3 in this branch, so the timeline marker is always set: green for
				// 3, blue for 2.
				if (rankBy == 3) {
					holder.iv_head_line.setBackgroundResource(R.drawable.date_line_green);
					holder.iv_head_line
							.setImageResource(R.drawable.v_circle_green);
				} else if (rankBy == 2) {
					holder.iv_head_line.setBackgroundResource(R.drawable.date_line_blue);
					holder.iv_head_line.setImageResource(R.drawable.v_circle_blue);
				}

				if (VideoUtils.exist60sFile(vi.getVideoName())) {
					holder.iv_vstatus.setBackgroundResource(R.drawable.rplay);
					holder.iv_vstatus.setImageResource(0);
					holder.tv_vstatus.setVisibility(View.GONE);
				} else if (vi.state == 2) {
					holder.iv_vstatus
							.setBackgroundResource(R.drawable.state_bg_1);
					holder.iv_vstatus
							.setImageResource(R.drawable.circle_buffer_w);
					holder.tv_vstatus.setVisibility(View.VISIBLE);
					holder.tv_vstatus.setText(String.valueOf(vi.percent));
				} else if (vi.state == 1
						|| vi.state == 3) {
					holder.iv_vstatus
							.setBackgroundResource(R.drawable.state_bg_1);
					holder.iv_vstatus
							.setImageResource(R.drawable.circle_pause_w);
					holder.tv_vstatus.setVisibility(View.GONE);
				} else {
					holder.iv_vstatus.setBackgroundResource(R.drawable.rplay2);
					holder.iv_vstatus.setImageResource(0);
					holder.tv_vstatus.setVisibility(View.GONE);
				}

				holder.tv_vtitle
						.setTextColor(hasViewedList.contains(vi.ContentId) ? 0xff5795e8
								: 0xff1d1d1d);
				holder.tv_vtitle.setText(vi.Title == null ? "" : vi.Title);
				// Unlike grouped rows, the full PublishedDate is shown, with '-' replaced by '.'.
				holder.tv_vdate.setText(vi.PublishedDate == null ? "" : vi.PublishedDate.replace("-", "."));
				holder.tv_vtimes.setText(String.valueOf(vi.TimesViewed));
				if (vi.Description != null && vi.Description.length() > 20) {
					holder.tv_vdesc.setText(vi.Description.substring(0, 20)
							+ "...");
				} else {
					holder.tv_vdesc.setText(vi.Description);
				}

			}

			// The handler is attached again on every bind because it captures position. It decides
			// between start, pause and resume from the DownloadMgr record and vi.state.
			if (holder != null && holder.iv_vstatus != null) {
				holder.iv_vstatus.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View clickedView) {
						VideoInfo vi = getItem(position);

						DownloadInfo dinfo = DownloadMgr.getInstance()
								.getDownload(vi.downloadid);
						Log.d("devlog", "AAA:[startMediaTask]:" + position
								+ ", " + vi.Title);
						// With no DownloadMgr record, startMediaTask with from = 2 plays the video
						// or starts a download.
						if (dinfo == null) {
							startMediaTask(position, 2);
						} else if (vi.state == 2) {
							DownloadMgr.getInstance().pauseDownload(
									vi.downloadid);
							// The state changes locally at once so the icon flips immediately;
							// later downHandler messages overwrite it.
							vi.state = 1;
						} else if (vi.state == 1
								|| vi.state == 3) {
							DownloadMgr.getInstance().resumeDownload(
									vi.downloadid);
							vi.state = 2;
						} else {
							startMediaTask(position, 2);
						}
						adapter.notifyDataSetChanged();
					}
				});
			}

			return convertView;
		}
	}

	/**
	 * 播放视频或开始下载任务
	 * 
	 * @param position
	 * @param from
	 */
	private void startMediaTask(final int position, int from) {
		// Plays the item or, in offline mode for a file not yet stored, starts its download after
		// NetUtil confirms.
		int playMethod = VideoUtils.getCurrentPlayMethod();
		final VideoInfo vi = adapter.getItem(position);

		// A row tap always plays. A status-icon tap (from = 2) plays only in online mode or when
		// the file already exists locally.
		if (from == 1//点击列表项
				|| playMethod == VideoUtils.CONST_PLAYMETHOD_ONLINE//直接在线
				|| VideoUtils.exist60sFile(vi.getVideoName())//已经被下过
		) {
			Intent intent = new Intent(getActivity(), VideoPlayFragment.class);
			intent.putExtra("VideoUtils.PlayMethod", playMethod);
			intent.putExtra("VideoUtils.VideoInfo", vi);
			getActivity().startActivity(intent);
		} else {
			NetUtil.isContinueUse(getActivity(), new NetUtil.CallBack() {

				@Override
				public void isContinue(Boolean success) {
					// The download starts only if NetUtil's callback reports true; otherwise
					// nothing happens.
					if (success) {

						// addDownload registers downHandler, so progress reaches
						// refreshDownloadState. The item is then saved with its download id and a
						// start-time order, and the server is told through updateVideoDownload. A
						// database failure is only logged, and the download keeps running.
						int downloadid = DownloadMgr.getInstance()
								.addDownload(vi.getVideoUrl(),
										getActivity(),
										VideoUtils.get60sRootPath(),
										vi.getVideoName(), downHandler);
						try {
							// 保存下载记录
							vi.downloadid = downloadid;
							vi.downloadorder = System.currentTimeMillis();
							Dao<VideoInfo, Integer> dao = DataHelper
									.getInstance().getTDao(VideoInfo.class);
							dao.createOrUpdate(vi);
							new VideoInfoEngine(getActivity())
									.updateVideoDownload(handler, vi.ContentId);
						} catch (SQLException e) {
							Log.d("devlog", "dao:" + e.getLocalizedMessage());
							e.printStackTrace();
						}
					}
				}
			});
		}

	}

	@Override
	public void onClick(View v) {
		// btn_city switches the stored play method and its picture. Each sort button highlights
		// its own image, switches rankBy, resets reqPage, clears the list and requests page 1.
		switch (v.getId()) {
		case R.id.btn_city: {
			int playMethod = VideoUtils.getCurrentPlayMethod();
			if (playMethod == VideoUtils.CONST_PLAYMETHOD_OFFLINE) {
				playMethod = VideoUtils.CONST_PLAYMETHOD_ONLINE;
				btn_city.setBackgroundResource(R.drawable.switcher_online);
			} else {
				playMethod = VideoUtils.CONST_PLAYMETHOD_OFFLINE;
				btn_city.setBackgroundResource(R.drawable.switcher_offline);
			}

			VideoUtils.setCurrentPlayMethod(playMethod);
		}
			break;
		case R.id.tv_video_new: {
			tv_video_new.setImageResource(R.drawable.order_new);
			tv_video_flower.setImageResource(R.drawable.order_flower_u);
			tv_video_watch.setImageResource(R.drawable.order_play_u);

			rankBy = 1;
			reqPage = 1;
			// Clearing at once keeps rows from the old order off screen while waiting. reqPage 1
			// makes setVideoData reset grouping when the response arrives.
			adapter.getData().clear();
			adapter.notifyDataSetChanged();
			new VideoInfoEngine(getActivity()).setProgressPrompt("正在加载...")
					.getVideoList(handler, rankBy, reqPage);
		}
			break;
		case R.id.tv_video_flower: {
			tv_video_new.setImageResource(R.drawable.order_new_u);
			tv_video_flower.setImageResource(R.drawable.order_flower);
			tv_video_watch.setImageResource(R.drawable.order_play_u);

			rankBy = 2;
			reqPage = 1;
			adapter.getData().clear();
			adapter.notifyDataSetChanged();
			new VideoInfoEngine(getActivity()).setProgressPrompt("正在加载...")
					.getVideoList(handler, rankBy, reqPage);
		}
			break;
		case R.id.tv_video_watch: {
			tv_video_new.setImageResource(R.drawable.order_new_u);
			tv_video_flower.setImageResource(R.drawable.order_flower_u);
			tv_video_watch.setImageResource(R.drawable.order_play);

			rankBy = 3;
			reqPage = 1;
			adapter.getData().clear();
			adapter.notifyDataSetChanged();
			new VideoInfoEngine(getActivity()).setProgressPrompt("正在加载...")
					.getVideoList(handler, rankBy, reqPage);
		}
			break;

		default:
			break;
		}
	}

	@Override
	public boolean catchBackPressed() {
		// Detaches this activity's download listeners and returns false, leaving back handling to
		// the caller.
		DownloadMgr.getInstance().removeLinsteners(getActivity());
		return false;
	}

	@Override
	public void refreshData() {
		// Reloads the viewed ids so title colours follow new viewing records.
		hasViewedList = DaoTool.getViewedVideos();
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onRefresh() {
		// Setting page 1 makes the response replace the list. No progress prompt is set, because
		// the pull header shows the loading state.
		reqPage = 1;
		new VideoInfoEngine(getActivity()).getVideoList(handler, rankBy,
				reqPage);
	}

	@Override
	public void onLoadMore() {
		// reqPage is still 1 only when no page has been loaded since the last reset, so load-more
		// stops instead of asking for page 1 a second time.
		if (reqPage == 1) {
			xls.stopLoadMore();
			return;
		}
		new VideoInfoEngine(getActivity()).getVideoList(handler, rankBy,
				reqPage);
	}

}
