/*
 * Lists stored video records in two views, one for records whose video file already exists locally
 * and one for those that don't, and lets the user play, download, pause or resume each.
 * setVideoData queries the VideoInfo table, filters by curListType, attaches downHandler to
 * downloads the manager still knows, and refills the adapter. Download messages reach downHandler,
 * and refreshDownloadState maps each message's download id to a row. It updates that row's state
 * and percent, then either patches the visible row or redraws the list. Row taps and status-icon
 * taps both go through startMediaTask, which opens the player or, after confirmation, queues a
 * download and saves the record.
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
import com.j256.ormlite.dao.Dao;
import com.obvarel.app.R;
import com.obvarel.app.db.DaoTool;
import com.obvarel.app.db.DataHelper;
import com.obvarel.app.db.VideoInfo;
import com.obvarel.app.engine.MediaEngine;
import com.obvarel.app.engine.VideoInfoEngine;
import com.obvarel.app.utils.NetUtil;
import com.obvarel.app.utils.VideoUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * 我的课堂--看电影--下载管理
 */
public class Eng60sDownloadFragment extends BaseFragment implements View.OnClickListener{
	
	private ListView xls;
	private ImageView ivDownloaded,ivDownloading;

	/**
	 * Which list is shown: 4 for the downloaded list, 2 for files not yet on disk; setVideoData
	 * only checks whether it equals 4.
	 */
	private int curListType;
	private VideoListAdapter adapter;
	/**
	 * True while setVideoData rebuilds the adapter's list; refreshDownloadState returns at once
	 * while it is set, so no message is matched against a list being replaced.
	 */
	private boolean dataFilling;
	/**
	 * Content ids of viewed videos, used by getView to pick the title color; reloaded by
	 * setVideoData and refreshData.
	 */
	private List<Integer> hasViewedList;
	//在handler中可能会更新一个holder对象的数据，如果此刻正在刷新，则会发生异常
	private Object refreshObject;
	
	@Override
	public void initContentViews(ViewGroup v) {
		super.setTitle(R.drawable.class_info_title);
		View contentView = View.inflate(getActivity(), R.layout.fragment_eng60s_down, v);
		xls = (ListView) contentView.findViewById(R.id.xlv_ti_main);
		ivDownloaded = (ImageView)contentView.findViewById(R.id.iv_downloaded);
		ivDownloading = (ImageView)contentView.findViewById(R.id.iv_downloading);
		
		// The adapter starts with no list; its getData creates an empty one on first use, which
		// setVideoData then fills.
		adapter = new VideoListAdapter(getActivity().getLayoutInflater(),null);
		xls.setAdapter(adapter);
		
		setListenner();
		setTitle(R.drawable.download_title);
		// Start on the downloaded list; refreshObject must exist before any download message
		// reaches refreshDownloadState.
		curListType = 4;
		refreshObject = new Object();
		setVideoData();
	}

	public void findView() {}
	
	private void setListenner() {
		ivDownloaded.setOnClickListener(this);
		ivDownloading.setOnClickListener(this);
		xls.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> adapter, View view, int position,long id) {
				// Example: with one header, tapping position 3 gives index 2, and a tap on the
				// header gives -1 and is ignored.
				int curItemIndex = position - xls.getHeaderViewsCount(); // 实际在listview添加头部会影响数据定位
				if (curItemIndex >= 0) {
					// A from value of 1 makes startMediaTask open the player instead of starting a
					// download.
					startMediaTask(curItemIndex,1);
				}
			}
		});
		// Clearing the icon of a recycled row keeps its old image from showing where the row is
		// reused until getView sets a new one.
		xls.setRecyclerListener(new AbsListView.RecyclerListener(){
			@Override
			public void onMovedToScrapHeap(View view) {
				if(view!=null&&view.getTag()!=null) {
					Holder holder = (Holder) view.getTag();
					if(holder!=null&&holder.iv_vicon!=null)
						holder.iv_vicon.setImageURI(null);
				}
			}
        });
	}
	
	/**
	 * Adapter index of the row last matched to a download message, tried first so repeated
	 * messages for the same download skip the search.
	 */
	private int updateVideoPostion; //实时更新的position
	private void setVideoData() {
		dataFilling = true;
		hasViewedList = DaoTool.getViewedVideos();
    	List<VideoInfo> data = new ArrayList<VideoInfo>();
    	try {
    		Dao<VideoInfo,Integer> dao = DataHelper.getInstance().getTDao(VideoInfo.class);
    		// Newest first, since startMediaTask stamps downloadorder with the current time.
    		List<VideoInfo> alldata = dao.queryBuilder().orderBy("downloadorder",false).query();
    		// Downloaded list: keep records whose video file exists on disk and mark them state 4.
    		if(curListType==4) {
    			for(int i=0;i<alldata.size();i++){
					if(VideoUtils.exist60sFile(alldata.get(i).getVideoName())) {
						alldata.get(i).state = 4;
						data.add(alldata.get(i));
					}
				}
    		}else {
    			// Other list: keep records without a local file; those the download manager still
    			// knows by URL get downHandler as listener and state 1, the rest state 0.
    			for(int i=0;i<alldata.size();i++){
    				VideoInfo vi = alldata.get(i);
					if(!VideoUtils.exist60sFile(vi.getVideoName())) {
						DownloadInfo dinfo = DownloadMgr.getInstance().getDownload(vi.getVideoUrl());
						if(dinfo!=null) {
							dinfo.addListener(getActivity(), downHandler);
							vi.state = 1; //这里1，2都可以
						}else
							vi.state = 0; 
    					data.add(vi);
					}
				}
    		}
		} catch (SQLException e) {
			Log.d("appdebug", "dao:" + e.getLocalizedMessage());
			e.printStackTrace();
		}
    	// The adapter's list is cleared even when the query failed, so an error leaves the list
    	// empty.
    	adapter.getData().clear();
    	if(data !=null) 
    		adapter.getData().addAll(data);
    	adapter.notifyDataSetChanged();
    	dataFilling = false;
	}
	
	/**
	 * Receives download messages and is also passed to MediaEngine.getPic and VideoInfoEngine; all
	 * download states except code 41 go to refreshDownloadState.
	 */
	private Handler downHandler =new Handler(){
		@Override
        public void handleMessage(final Message msg) {
			switch (msg.what) {
			case DownloadStatus.unknown:
				refreshDownloadState(msg);
				break;
			case DownloadStatus.waiting:
			case DownloadStatus.paused:
				refreshDownloadState(msg);
				break;
			// Code 41 redraws the whole list only when arg2 is positive.
			case 41: //更新
        		if(msg.arg2>0) 
        			adapter.notifyDataSetChanged();
				break;
			case DownloadStatus.finished:
				refreshDownloadState(msg);
				break;
			case DownloadStatus.downloading://下载中  
	        	refreshDownloadState(msg); 
	        	break;
			}
		}
	};
	
	/**
	 * arg1 carries the download id and arg2 the percent.
	 */
	private void refreshDownloadState(Message msg) {
		try {
			if(dataFilling)
	        		return;
			
        	int downloadId = msg.arg1;
        	int percent = msg.arg2;
        	VideoInfo vi = null;
        	// The cached position is checked first; on a mismatch every row is scanned, and if no
        	// row has that download id vi stays null and the message is dropped.
        	synchronized (refreshObject) {
	        	if(adapter.getItem(updateVideoPostion)==null||adapter.getItem(updateVideoPostion).downloadid!=downloadId){
	        		for(int i=0;i<adapter.getCount();i++) {
	        			if(adapter.getItem(i).downloadid==downloadId) {
	        				updateVideoPostion=i;
	        				vi = adapter.getItem(i);
	        				break;
	        			}
	        		}
	        	}else
	        		vi = adapter.getItem(updateVideoPostion);
        	}
        	
        	if(vi==null) 
	        	return;
        	
			vi.state = msg.what;
			// Only the downloading state patches a single visible row in place; any other state
			// redraws the whole list through notifyDataSetChanged.
			if(msg.what==DownloadStatus.downloading) {
				vi.percent = percent;
				// Example: with one header, row 5 and visible positions 4 to 9, 5+1=6 is in range
				// and child 6-4=2 is updated; an off-screen row only stores the percent for
				// getView to show later.
				if(!(updateVideoPostion+xls.getHeaderViewsCount()>=xls.getFirstVisiblePosition()&&
						updateVideoPostion+xls.getHeaderViewsCount()<=xls.getLastVisiblePosition()))
					return;
				View view = xls.getChildAt(updateVideoPostion+xls.getHeaderViewsCount()-xls.getFirstVisiblePosition());
				if(view!=null&&view.getTag()!=null) {
					Holder holder = (Holder) view.getTag();
					if(holder!=null&&holder.tv_vstatus!=null) {
						// A row drawn before the download began has its percent text hidden, so
						// the buffer icon and text are switched on first.
						if(holder.tv_vstatus.getVisibility()==View.GONE) {
	        				holder.iv_vstatus.setBackgroundResource(R.drawable.state_bg_1);
	        				holder.iv_vstatus.setImageResource(R.drawable.circle_buffer_w);
	        				holder.tv_vstatus.setVisibility(View.VISIBLE);
	        			}
	        			holder.tv_vstatus.setText(String.valueOf(vi.percent));
					}
				}else 
					Log.d("appdebug", "AAA:view:"+(view==null)+(view==null||view.getTag()==null));
			}else
				adapter.notifyDataSetChanged();
		}catch(Exception e) {}
	}
	
	/**
	 * from is 1 for a row tap and 2 for the status icon. A row tap, the online play method or an
	 * existing local file opens the player with the play method and record as extras; otherwise
	 * NetUtil asks whether to continue, and only on yes is the download queued.
	 */
	private void startMediaTask(int curItemIndex,int from) {
		int playMethod = VideoUtils.getCurrentPlayMethod();
		final VideoInfo vi = adapter.getItem(curItemIndex);
		if(from==1||playMethod==VideoUtils.CONST_PLAYMETHOD_ONLINE||VideoUtils.exist60sFile(vi.getVideoName())) {
			Intent intent = new Intent(getActivity(),VideoPlayFragment.class);
        	intent.putExtra("VideoUtils.PlayMethod", playMethod);
			intent.putExtra("VideoUtils.VideoInfo", vi);
			getActivity().startActivity(intent);
		}else {
			NetUtil.isContinueUse(getActivity(), new NetUtil.CallBack(){
				@Override
				public void isContinue(Boolean b) {
					if(b) {
						int downloadId = DownloadMgr.getInstance().addDownload(vi.getVideoUrl(),getActivity(), VideoUtils.get60sRootPath(), vi.getVideoName(),downHandler);
								try {
									vi.downloadid = downloadId;
									// The current time puts this record first in setVideoData's
									// descending order; the record is saved with its new download
									// id before VideoInfoEngine is told.
									vi.downloadorder = System.currentTimeMillis();
									Dao<VideoInfo,Integer> dao = DataHelper.getInstance().getTDao(VideoInfo.class);
									dao.createOrUpdate(vi);
									new VideoInfoEngine(getActivity()).updateVideoDownload(downHandler, vi.ContentId);
								} catch (SQLException e) {
									Log.d("appdebug", "dao:" + e.getLocalizedMessage());
									e.printStackTrace();
								}
					}
				}
			});
		}
	}

	@Override
	public void onClick(View v) {
		// Each button marks itself selected by swapping both images, sets the list type and
		// reloads the data.
		switch (v.getId()) {
		case R.id.iv_downloaded:
			ivDownloaded.setImageResource(R.drawable.downloaded_s);
			ivDownloading.setImageResource(R.drawable.downloading_u);
			curListType = 4;
			setVideoData();
			break;
		case R.id.iv_downloading:
			ivDownloaded.setImageResource(R.drawable.downloaded_u);
			ivDownloading.setImageResource(R.drawable.downloading_s);
			curListType = 2;
			setVideoData();
			break;
		}
	}

	/**
	 * Holds the rows of the current list, whose contents setVideoData replaces.
	 */
	class VideoListAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private List<VideoInfo> data;
		
		public VideoListAdapter(LayoutInflater inflater,List<VideoInfo> data){
			this.inflater = inflater;
			this.data = data;
		}
		
		public List<VideoInfo> getData(){
			if(this.data ==null) 
				this.data = new ArrayList<VideoInfo>();
			return this.data;
		}
		
		@Override
		public int getCount() {
			return getData().size();
		}

		@Override
		public VideoInfo getItem(int position) {
			// Returns null past the end; example: with 3 rows, position 3 gives null.
			return data!=null&&data.size()>position?getData().get(position):null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// Rows are inflated once and reused; the Holder kept in the tag saves repeated
			// findViewById lookups.
			Holder holder = null;
			if(convertView==null) {
				convertView = inflater.inflate(R.layout.item_favor_60s, null);
				holder =new Holder();
				holder.iv_vicon = (ImageView)convertView.findViewById(R.id.iv_video_icon);
				holder.iv_vstatus = (ImageView)convertView.findViewById(R.id.iv_video_status);
				holder.tv_vstatus = (TextView)convertView.findViewById(R.id.tv_video_status);
				holder.tv_vtitle = (TextView)convertView.findViewById(R.id.tv_video_title);
				holder.tv_vdate = (TextView)convertView.findViewById(R.id.tv_video_date);
				holder.tv_vtimes = (TextView)convertView.findViewById(R.id.tv_video_viewtimes);
				holder.tv_vdesc = (TextView)convertView.findViewById(R.id.tv_video_desc);

				convertView.setTag(holder);
			}else
				holder = (Holder)convertView.getTag();
			
			VideoInfo vi = getItem(position);
			try {
				// The cached icon name is built from the content id and the icon's extension; if
				// that file is missing MediaEngine.getPic fetches it, and any failure is ignored
				// so the rest of the row still fills in.
				String locPic = "video_"+vi.ContentId + "." + StringUtils.getFileExtention(vi.Icon);
				if(VideoUtils.exist60sFile(locPic))
					holder.iv_vicon.setImageURI(Uri.parse(VideoUtils.get60sRootPath()+locPic));
				else
					new MediaEngine(getActivity()).getPic(downHandler,vi.getVideoIcon(),locPic);
			} catch (Exception e) {}
			//判断是否已经下载
			if(VideoUtils.exist60sFile(vi.getVideoName())) {
				// A file on disk wins over any state. Otherwise state 2 shows the buffer icon with
				// the percent, states 1 and 3 the pause icon, and any other state the second play
				// image.
				holder.iv_vstatus.setBackgroundResource(R.drawable.rplay);
				holder.iv_vstatus.setImageResource(0);
				holder.tv_vstatus.setVisibility(View.GONE);
			}else if(vi.state==2){
				holder.iv_vstatus.setBackgroundResource(R.drawable.state_bg_1);
				holder.iv_vstatus.setImageResource(R.drawable.circle_buffer_w);
				holder.tv_vstatus.setVisibility(View.VISIBLE);
				holder.tv_vstatus.setText(String.valueOf(vi.percent));
			}else if(vi.state==1||vi.state==3){
				holder.iv_vstatus.setBackgroundResource(R.drawable.state_bg_1);
				holder.iv_vstatus.setImageResource(R.drawable.circle_pause_w);
				holder.tv_vstatus.setVisibility(View.GONE);
			}else {
				holder.iv_vstatus.setBackgroundResource(R.drawable.rplay2);
				holder.iv_vstatus.setImageResource(0);
				holder.tv_vstatus.setVisibility(View.GONE);
			}
			// Viewed titles get one color and unviewed titles another.
			holder.tv_vtitle.setTextColor(hasViewedList.contains(vi.ContentId)?0xFF5795E8:0xFF1D1D1D);
			holder.tv_vtitle.setText(vi.Title==null?"":vi.Title);
			holder.tv_vdate.setText(vi.PublishedDate);
			holder.tv_vtimes.setText(String.valueOf(vi.TimesViewed));
			// Descriptions longer than 30 characters are cut; a 45-character one shows its first
			// 30 followed by "...".
			if(vi.Description!=null&&vi.Description.length()>30)
				holder.tv_vdesc.setText(vi.Description.substring(0, 30)+"...");
			else
				holder.tv_vdesc.setText(vi.Description);
			
			// A new listener is set on each bind so it uses this row's position. If the manager
			// knows no download for the id, or the state is not 1, 2 or 3, the tap goes to
			// startMediaTask. State 2 pauses and becomes 1, states 1 and 3 resume and become 2,
			// then the list redraws.
			holder.iv_vstatus.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					VideoInfo vi = getItem(position);
					DownloadInfo dinfo = DownloadMgr.getInstance().getDownload(vi.downloadid);
					if(dinfo==null) //已经删除了
						startMediaTask(position,2);
					else if(vi.state==2) {
						DownloadMgr.getInstance().pauseDownload(vi.downloadid);
						vi.state=1;
					}else if(vi.state==1||vi.state==3) {
						DownloadMgr.getInstance().resumeDownload(vi.downloadid);
						vi.state=2;
					}else
						startMediaTask(position,2);
					notifyDataSetChanged();
				}
			});
			return convertView;
		}
	}
	
	/**
	 * View references for one row, stored in the row view's tag by getView and read back by
	 * refreshDownloadState and the recycler listener.
	 */
	class Holder{
		public ImageView iv_vicon;//图标
		public ImageView iv_vstatus;//播放、暂停、下载 图标
		public TextView tv_vstatus;//下载的时候显示百分比
		public TextView tv_vtitle;//标题
		public TextView tv_vdate;//日期
		public TextView tv_vtimes;//次数
		public TextView tv_vdesc;//描述
	}
	
	/**
	 * Removes listeners registered under this activity with the download manager before switching
	 * to Eng60sMainFragment; returning true marks the back press as handled.
	 */
	@Override
	public boolean catchBackPressed() {
		DownloadMgr.getInstance().removeLinsteners(getActivity());
		changeFragment(new Eng60sMainFragment(), R.id.fragment_container, false);	
		return true;
	}

	@Override
	public void refreshData() {
		hasViewedList = DaoTool.getViewedVideos();
		adapter.notifyDataSetChanged();
	}
}
