/*
 * Lists the user's favourite videos and lets each row be played or downloaded. On view creation
 * VideoInfoEngine is asked for the favourites, and its reply reaches handler as message 52.
 * setVideoData then parses the items and marks each one as already on disk (4), registered with
 * DownloadMgr (1) or absent (0). Row taps and status-icon taps both go through startMediaTask, and
 * the icon can also pause or resume a download. Progress from DownloadMgr arrives on downHandler,
 * and refreshDownloadState finds the item by download id and either redraws the list or updates
 * just the visible row's percentage.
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
import android.widget.ListView;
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

public class Eng60sFavoritFragment extends BaseFragment implements View.OnClickListener{

	private ListView xls;
	private VideoListAdapter adapter;
	
	/**
	 * Lock around the lookup of updateVideoPostion in refreshDownloadState; it is created in
	 * initContentViews.
	 */
	private Object refreshObject;
	
	/**
	 * Index of the item last matched to a download id, so repeated progress messages for the same
	 * download skip the linear scan.
	 */
	private int updateVideoPostion;	
	
	/**
	 * Content ids of viewed videos from DaoTool; setVideoData fills it before any rows exist, and
	 * getView uses it to colour titles.
	 */
	private List<Integer> hasViewedList;
	
	/**
	 * refreshDownloadState drops any download message that arrives while this is set.
	 */
	private boolean dataFilling;
	
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// arg2 > 0 is treated as success, and obj then holds the JSON of a ResponseInfo
			// wrapping the video list.
			case 52:
				if(msg.arg2 > 0){
					try{
						// The TypeToken keeps the full generic type so Gson builds VideoInfo
						// objects inside the nested list.
						Type type = new TypeToken<ResponseInfo<List<VideoInfo>>>() {
						}.getType();
						ResponseInfo<List<VideoInfo>> data = GsonHelper.getGson().fromJson(msg.obj.toString(), type);
						setVideoData(data.Data);
					}catch(Exception e){
						Log.d("zhao111", "Exception:"+e.getLocalizedMessage());
						NcApplication.showToast(R.string.prompt_data_fail);
					}
					
				}else{
					NcApplication.showToast(R.string.prompt_data_fail);
				}
				break;
			// Only redraws when arg2 > 0, so rows re-read their icons and state.
			case 41:
				if(msg.arg2 > 0){
					adapter.notifyDataSetChanged();
				}
				break;
			}
		}
	};
	
	@Override
	public void initContentViews(ViewGroup container) {
		super.setTitle(R.drawable.class_info_title);
		View v = View.inflate(getActivity(), R.layout.fragment_eng60s_favor, container);
		xls = (ListView) v.findViewById(R.id.xlv_ti_main);
		// Starts with null data; getData creates the list on first use.
		adapter = new VideoListAdapter(getActivity().getLayoutInflater(), null);
		xls.setAdapter(adapter);
		setListenner();
		setTitle(R.drawable.myfavor_title);
		
		refreshObject = new Object();
		
		new VideoInfoEngine(getActivity()).setProgressPrompt("正在加载...").getFavoritVideo(handler);
	}

	public void findView() {

	}

	private void setListenner() {
		xls.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// position counts header views, so subtract them to get the adapter index; taps on
				// a header give a negative index and are ignored.
				int curItemIndex = position - xls.getHeaderViewsCount();
				if(curItemIndex < 0)return;
				startMediaTask(curItemIndex,1);
			}
		});
		
		// Clears a recycled row's icon so it does not show the previous video's picture until
		// getView sets a new one.
		xls.setRecyclerListener(new AbsListView.RecyclerListener() {

			@Override
			public void onMovedToScrapHeap(View view) {				
				if(view != null && view.getTag() != null){
					Holder holder = (Holder)view.getTag();
					if(holder != null && holder.iv_vicon != null){
						holder.iv_vicon.setImageURI(null);
					}				
				}
			}
		});
	}	

	/**
	 * A null or empty list leaves the current rows untouched, though hasViewedList is still
	 * reloaded.
	 */
	private void setVideoData(List<VideoInfo> data) {
		hasViewedList = DaoTool.getViewedVideos();
		dataFilling = true;
		if (data != null && data.size() > 0) {
			adapter.getData().clear();
			for (int i = 0; i < data.size(); i++) {
				VideoInfo vi = data.get(i);	
				// 4: file already present, 1: download registered, 0: not downloaded
				if (VideoUtils.exist60sFile(vi.getVideoName())) {
					vi.state = 4;
				} else {										
					DownloadInfo dinfo = DownloadMgr.getInstance().getDownload(vi.getVideoUrl());
					if(dinfo != null){
						vi.downloadid = dinfo.downloadId;
						// Registering downHandler lets progress of a download queued earlier reach
						// this list; catchBackPressed removes these listeners by activity.
						dinfo.addListener(getActivity(), downHandler);
						vi.state = 1;
					}else{
						vi.state = 0;
					}
				}
				adapter.getData().add(vi);
			}
			adapter.notifyDataSetChanged();
		}
		dataFilling = false;
	}

	class Holder {
		public ImageView iv_vicon;
		public ImageView iv_vstatus;
		public TextView tv_vstatus;
		public TextView tv_vtitle;
		public TextView tv_vdate;
		public TextView tv_vtimes;
		public TextView tv_vdesc;
	}

	class VideoListAdapter extends BaseAdapter {
		private List<VideoInfo> data;
		private LayoutInflater inflater;

		public VideoListAdapter(LayoutInflater inflater, List<VideoInfo> data) {
			this.inflater = inflater;
			this.data = data;
		}

		public List<VideoInfo> getData() {
			if(data == null){
				data = new ArrayList<VideoInfo>();
			}
			return data;
		}

		public int getCount() {
			return getData().size();
		}

		/**
		 * Returns null instead of throwing for a position at or past the end; refreshDownloadState
		 * relies on this when updateVideoPostion is stale.
		 */
		public VideoInfo getItem(int position) {
			return data != null && data.size() > position ? getData().get(position)
					: null;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(final int position, View convertView, ViewGroup parent) {
			Holder holder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_favor_60s, null);
				holder = new Holder();
				holder.iv_vicon = (ImageView) convertView.findViewById(R.id.iv_video_icon);
				holder.iv_vstatus = (ImageView) convertView.findViewById(R.id.iv_video_status);
				holder.tv_vstatus = (TextView) convertView.findViewById(R.id.tv_video_status);
				holder.tv_vtitle = (TextView) convertView.findViewById(R.id.tv_video_title);
				holder.tv_vdate = (TextView) convertView.findViewById(R.id.tv_video_date);
				holder.tv_vtimes = (TextView) convertView.findViewById(R.id.tv_video_viewtimes);
				holder.tv_vdesc = (TextView) convertView.findViewById(R.id.tv_video_desc);
				// The Holder kept in the tag is also read by the recycler listener and by
				// refreshDownloadState.
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}	

			VideoInfo vi = getItem(position);
			try{
				// Local icon name is built from the content id and the icon's extension; for
				// content id 15 it is "video_15." followed by what StringUtils derives from Icon.
				String locPic = "video_" + vi.ContentId + "."
								+ StringUtils.getFileExtention(vi.Icon);
				if(VideoUtils.exist60sFile(locPic)){
					holder.iv_vicon.setImageURI(Uri.parse(VideoUtils.get60sRootPath()+locPic));
				}else{
					// When the icon is not stored yet, MediaEngine fetches it under that name with
					// handler as callback; the empty catch keeps an icon failure from stopping the
					// row.
					new MediaEngine(getActivity()).getPic(handler, vi.getVideoIcon(), locPic);
				}
			}catch(Exception e){}

			// state 2 shows the progress; 1 and 3 show the pause icon
			if (VideoUtils.exist60sFile(vi.getVideoName())) {
				// An existing file takes precedence over any state value, so a finished download
				// shows the play icon whatever state holds.
				holder.iv_vstatus.setBackgroundResource(R.drawable.rplay);
				holder.iv_vstatus.setImageResource(0);
				holder.tv_vstatus.setVisibility(View.GONE);
			} else if (vi.state == 2) {
				holder.iv_vstatus.setBackgroundResource(R.drawable.state_bg_1);
				holder.iv_vstatus.setImageResource(R.drawable.circle_buffer_w);
				holder.tv_vstatus.setVisibility(View.VISIBLE);
				holder.tv_vstatus.setText(String.valueOf(vi.percent));	
			} else if(vi.state == 1 || vi.state == 3){
				holder.iv_vstatus.setBackgroundResource(R.drawable.state_bg_1);
				holder.iv_vstatus.setImageResource(R.drawable.circle_pause_w);
				holder.tv_vstatus.setVisibility(View.GONE);
			}else {
				holder.iv_vstatus.setBackgroundResource(R.drawable.rplay2);
				holder.iv_vstatus.setImageResource(0);
				holder.tv_vstatus.setVisibility(View.GONE);
			}

			holder.tv_vtitle.setTextColor(hasViewedList.contains(vi.ContentId) ? 0xff5795e8 : 0xff1d1d1d);
			holder.tv_vtitle.setText(vi.Title == null ? "" : vi.Title);
			holder.tv_vdate.setText(vi.PublishedDate);
			holder.tv_vtimes.setText(String.valueOf(vi.TimesViewed));
			// Descriptions over 30 characters are cut to the first 30 plus "...", so a
			// 45-character text shows 33 characters.
			if (vi.Description != null && vi.Description.length() > 30) {
				holder.tv_vdesc.setText(vi.Description.substring(0, 30) + "...");
			} else {
				holder.tv_vdesc.setText(vi.Description);
			}
			
			// A new listener is set on every bind so it captures the row's current position.
			holder.iv_vstatus.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					VideoInfo vi = getItem(position);
					DownloadInfo dinfo = DownloadMgr.getInstance().getDownload(vi.downloadid);
					// If DownloadMgr knows no download for this id, a fresh one is started through
					// startMediaTask with from = 2.
					if(dinfo == null){
						startMediaTask(position,2);
					}else{
						if(vi.state==2){
							DownloadMgr.getInstance().pauseDownload(vi.downloadid);
							vi.state = 1;
						}else if(vi.state==1||vi.state==3){
							// state becomes 2 only if the user agrees in the callback, so the
							// redraw below may still show the pause icon.
							NetUtil.isContinueUse(getActivity(),new NetUtil.CallBack() {
								
								@Override
								public void isContinue(Boolean b) {
									if(b){
										DownloadMgr.getInstance().resumeDownload(vi.downloadid);
										vi.state = 2;
									}
								}
							});
							
						}else{
							startMediaTask(position,2);
						}
					}
					adapter.notifyDataSetChanged();
				}
			});	

			return convertView;
		}

	}
	
	/**
	 * The four listed statuses all go to refreshDownloadState; other codes are ignored.
	 */
	private Handler downHandler = new Handler(){
		public void handleMessage(Message msg) {
			switch(msg.what){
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
		 	}
		}
	};
	
	/**
	 * arg1 is the download id and arg2 the percent. A non-downloading status is stored and the
	 * whole list redrawn; a downloading status only updates the matching row if it is on screen.
	 * Any exception is swallowed.
	 */
	private void refreshDownloadState(Message msg){
		try{
		if(!dataFilling){
			int downloadId = msg.arg1;
	 		int percent = msg.arg2;
	 		VideoInfo vi = null;
	 		synchronized (refreshObject) {
	 			// Uses the cached index when it still points at this download id, otherwise scans
	 			// every item and caches the match.
	 			if(adapter.getItem(updateVideoPostion)==null||adapter.getItem(updateVideoPostion).downloadid != downloadId){
		 			for(int i=0;i<adapter.getCount();i++){
		 				if(adapter.getItem(i).downloadid == downloadId){
		 					updateVideoPostion = i;
		 					vi = adapter.getItem(i);
		 					break;
		 				}
		 			}
		 		}else{
		 			vi = adapter.getItem(updateVideoPostion);
		 		}
			}
	 		if(vi != null){
	 			// state takes the raw DownloadStatus code, which getView compares against 2, 1 and
	 			// 3.
	 			vi.state = msg.what;
	 			if(msg.what != DownloadStatus.downloading){
	 				adapter.notifyDataSetChanged();
	 			}else{
	 				vi.percent = percent;	 			
			 		// Adapter index plus header count gives the list position; with no headers,
			 		// first visible 3 and index 5, the row is child 2.
			 		if(updateVideoPostion+xls.getHeaderViewsCount()>= xls.getFirstVisiblePosition() && updateVideoPostion+xls.getHeaderViewsCount()<=xls.getLastVisiblePosition()){
			 			View view = xls.getChildAt(updateVideoPostion+xls.getHeaderViewsCount()-xls.getFirstVisiblePosition());
			 			if(view != null && view.getTag() != null){
							Holder holder = (Holder)view.getTag();
							if(holder.tv_vstatus != null){
								// Switches the row to the progress look only if it is still
								// showing another icon.
								if(holder.tv_vstatus.getVisibility()==View.GONE){
									holder.iv_vstatus.setBackgroundResource(R.drawable.state_bg_1);
									holder.iv_vstatus.setImageResource(R.drawable.circle_buffer_w);
									holder.tv_vstatus.setVisibility(View.VISIBLE);
								}
								holder.tv_vstatus.setText(String.valueOf(vi.percent));
							}	
			 			}else Log.d("zhao111", "AAA:view:"+(view==null)+((view!=null&&view.getTag()==null)));	
			 		}	 				
	 			}
	 		}

		}
		}catch(Exception e){}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		default:
			break;
		}
	}
	

	@Override
	public boolean catchBackPressed() {
		// Removes listeners registered for this activity so downHandler stops receiving updates,
		// then shows Eng60sMainFragment; true marks the back press as handled.
		DownloadMgr.getInstance().removeLinsteners(getActivity());
		changeFragment(new Eng60sMainFragment(), R.id.fragment_container, false);
		return true;
	}

	@Override
	public void refreshData() {
		hasViewedList = DaoTool.getViewedVideos();
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * from 1 (row tap) always plays. from 2 (status icon) plays when the play method is online or
	 * the file exists. Otherwise, after NetUtil confirmation, the video is queued into the 60s
	 * folder, its download id and queue time are saved, and the server is told through
	 * updateVideoDownload.
	 */
	private void startMediaTask(int curItemIndex,int from){
		int playMethod = VideoUtils.getCurrentPlayMethod();
		final VideoInfo vi = adapter.getItem(curItemIndex);			
		if(from == 1 || (playMethod == VideoUtils.CONST_PLAYMETHOD_ONLINE||VideoUtils.exist60sFile(vi.getVideoName()))){
			Intent intent = new Intent(getActivity(), VideoPlayFragment.class);
			intent.putExtra("VideoUtils.PlayMethod", playMethod);
			intent.putExtra("VideoUtils.VideoInfo", vi);
			getActivity().startActivity(intent);
		}else{
			NetUtil.isContinueUse(getActivity(),new NetUtil.CallBack() {
				
				@Override
				public void isContinue(Boolean b) {
					if(b){
						final int downloadId = DownloadMgr.getInstance().addDownload(vi.getVideoUrl(), getActivity(), VideoUtils.get60sRootPath(), vi.getVideoName(), downHandler);
						try {
							vi.downloadid = downloadId;
							// Current time marks when the video was queued for download.
							vi.downloadorder = System.currentTimeMillis();
							Dao<VideoInfo, Integer> dao = DataHelper.getInstance().getTDao(VideoInfo.class);
							// createOrUpdate inserts the row or updates the stored one with the
							// same id.
							dao.createOrUpdate(vi);
							new VideoInfoEngine(getActivity()).updateVideoDownload(handler, vi.ContentId);
						} catch (SQLException e) {
							Log.d("zhao111", "dao:"+e.getLocalizedMessage());
							e.printStackTrace();
						}
					}
				}
			});
		}
	}

}
