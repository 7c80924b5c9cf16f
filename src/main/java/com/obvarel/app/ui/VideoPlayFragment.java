/*
 * Plays one video passed in the launching Intent, shows its counts and description in a list
 * header, and pages through its comments below. Playback starts on the first tap of a play
 * control: a local file plays directly, online mode streams once NetUtil's callback approves, and
 * otherwise the file is downloaded and played when downHandler reports it finished. Network
 * replies come back to handler as messages keyed by what (53 to 59), acted on only when arg2 > 0,
 * while a 500 ms MSG_PLAY_TICK loop refreshes the seek bar and time labels. The playback position
 * lives in seekPosition, is saved per ContentId in a VideoSeekInfo row on destroy, and is read
 * back in onCreate to resume.
 */
package com.obvarel.app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.common.downloadmgr.DownloadMgr;
import com.common.downloadmgr.content.DownloadInfo;
import com.common.downloadmgr.content.DownloadStatus;
import com.example.playersdk.CCPlayer;
import com.google.gson.reflect.TypeToken;
import com.j256.ormlite.dao.Dao;
import com.loopj.android.http.BinaryHttpResponseHandler;
import com.obvarel.app.GloableParams;
import com.obvarel.app.NcApplication;
import com.obvarel.app.R;
import com.obvarel.app.db.DataHelper;
import com.obvarel.app.db.ResponseInfo;
import com.obvarel.app.db.VideoComment;
import com.obvarel.app.db.VideoInfo;
import com.obvarel.app.db.VideoSeekInfo;
import com.obvarel.app.engine.VideoInfoEngine;
import com.obvarel.app.net.NetClient;
import com.obvarel.app.utils.NetUtil;
import com.obvarel.app.utils.VideoUtils;
import com.obvarel.app.utils.json.GsonHelper;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.RequestType;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;

import java.lang.reflect.Type;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.Header;

/**
 * Every clickable view is routed through onClick by its id, and the comment list's pull-to-refresh
 * and load-more gestures arrive through onRefresh and onLoadMore.
 */
public class VideoPlayFragment extends Activity implements View.OnClickListener, XListView.IXListViewListener  {

	/**
	 * Shares handler with the request codes 53 to 59, so it must keep a value distinct from them.
	 */
	private static final int MSG_PLAY_TICK = 1;
	
	private RelativeLayout rlTop;
	private VideoInfo video;
	private VideoSeekInfo videoseek;
	private RelativeLayout rlFlowCtrl;
	private TextView videoMarker;
	private CCPlayer videoView;
	private ImageView iv_play;
	
	private ImageView mc_play;
	private ImageView mc_screen;
	private TextView mc_position;
	private TextView mc_duration;
	private SeekBar mc_seekbar;
	private ProgressBar pb_waiting;
	private TextView tv_waiting;
    
	/**
	 * Set once a video path has been given to the player and started; postOnStartRunnable checks
	 * it to decide whether to seek or report a first play.
	 */
	private boolean canPlay;
	
	private View lstHeader;
	private XListView xls;
	private CommentListAdapter adapter;
    /**
     * Next comment page to request; reset to 1 by onRefresh and advanced by setCommentData after
     * each non-empty page.
     */
    private int reqPage;
	
	private TextView tv_num_watch;
	private TextView tv_num_download;
	private TextView tv_num_flower;
	private TextView tv_video_desc;
	private TextView tv_video_comment;
		
	private RelativeLayout rl_write_comment;
	private EditText etComment;
	private Button btnComment;
	private ImageView iv_video_share;
	private ImageView iv_video_flower;
	private ImageView iv_video_favorate;
	private ImageView back;
	
	/**
	 * Set by the completion listener so the next tick stores 0 as the resume position instead of
	 * the end.
	 */
	private boolean completedPlay;
	/**
	 * While true the tick loop stops rescheduling itself and shows the controls; set on pause and
	 * on completion, cleared on resume and after a download finishes.
	 */
	private boolean quitPlay;
	private boolean screenFull;
	/**
	 * Online or offline, taken from the Intent with offline as default; picks which VideoSeekInfo
	 * field holds the resume position.
	 */
	private int playMothed;
	/**
	 * Ticks since the controls were last shown; at 500 ms per tick, the eighth tick (about 4 s)
	 * hides them.
	 */
	private int showControllerTick;
	/**
	 * Position in milliseconds, as returned by the player.
	 */
	private int seekPosition;
	/**
	 * True until the first tap on a play control starts loading; the next tap then toggles pause
	 * instead.
	 */
	private boolean isLaunchFirst;
	
   /**
    * Created with the activity, so it runs on that thread's looper and its cases may touch views
    * directly.
    */
   private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case MSG_PLAY_TICK:
					refreshShowTimes();
					break;
				case 55://评论列表
					if (msg.arg2 > 0) {
						Type type = new TypeToken<ResponseInfo<List<VideoComment>>>() {}.getType(); 
						// The reply text is parsed as a ResponseInfo wrapping the comment list,
						// whose Data goes to setCommentData.
						ResponseInfo<List<VideoComment>> data = GsonHelper.getGson().fromJson(msg.obj.toString(), type);
						setCommentData(data.Data);
					} else {
						NcApplication.showToast(R.string.prompt_data_fail);
					}
					
					break;
				case 56://发表评论
					if (msg.arg2 > 0) {
						// Reloads page 1 so the new comment appears, then clears both the header
						// prompt and the editor.
						onRefresh();
						tv_video_comment.setText("");
						etComment.setText("");
						showIMM(false);
						NcApplication.showToast("已评论.");
					}
					break;
				case 57://鲜花
					if (msg.arg2 > 0) {
						Type type = new TypeToken<ResponseInfo<Integer>>() {}.getType(); 
						ResponseInfo<Integer> data = GsonHelper.getGson().fromJson(msg.obj.toString(), type);
						// The server replies with the new flower count, which replaces the local
						// one before the header is redrawn.
						video.FlowerNumber = data.Data;
						initViewValues();
						NcApplication.showToast("已添加.");
					}
					break;
				case 53://收藏
					if (msg.arg2 > 0) {
						NcApplication.showToast("已收藏.");
					}
					break;
				case 54://取消收藏
					if (msg.arg2 > 0) {
						NcApplication.showToast("已取消收藏.");
					}
					break;
				case 58:
					if (msg.arg2 > 0) {
						Log.d("VideoPlay", "MSG_REQUEST_VIDEO_VIEW_ADD.");
					}
					break;
				case 59://播放次数
					if (msg.arg2 > 0) {
						Type type = new TypeToken<ResponseInfo<Integer>>() {}.getType(); 
						ResponseInfo<Integer> data = GsonHelper.getGson().fromJson(msg.obj.toString(), type);
						// Same pattern as the flower reply, with the play count.
						video.PlayTimes = data.Data;
						initViewValues();
					}
					break;
				default:
					Log.d("VideoPlay", "msg:" + msg.toString());
			}
		}
   };
   
	/**
	 * Gets status messages from the download registered for this video; refreshDownloadState
	 * treats every status other than downloading and finished as failure, so unknown shows the
	 * failure toast.
	 */
	private Handler downHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch(msg.what) {
				case DownloadStatus.finished:
				case DownloadStatus.unknown:
				case DownloadStatus.downloading:
					refreshDownloadState(msg);
					
					break;
				default:
					break;
			}
		};
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_eng60s_play);
		
		// Must run before bindListener, which attaches listeners to the views found here.
		findViews();
		bindListener();
		
		rl_write_comment.setVisibility(View.GONE);
		
		iv_play.setImageResource(R.drawable.play_btn);
		//初始化评论
		 adapter = new CommentListAdapter(getLayoutInflater(), null);
		 xls.setPullRefreshEnable(true);
		 // Stays off until a full page of 10 comments arrives.
		 xls.setPullLoadEnable(false);
		 xls.setAdapter(adapter);
		//data
		video = getIntent().getParcelableExtra("VideoUtils.VideoInfo");
		playMothed = getIntent().getIntExtra("VideoUtils.PlayMethod", VideoUtils.CONST_PLAYMETHOD_OFFLINE);
		reqPage = 1;
		if (video != null) {
			// The first comment page is requested here; the reply reaches handler case 55 later.
			new VideoInfoEngine(this).getVideoComment(handler, video.ContentId, reqPage);
			
			initViewValues();
		}
		try {
			Dao<VideoSeekInfo, Integer> dao = DataHelper.getInstance().getTDao(VideoSeekInfo.class);
			// queryForFirst yields null when no row exists for this content yet.
			videoseek = dao.queryBuilder().where().eq("ContentId", video.ContentId).queryForFirst();
			if (videoseek != null) {
				// Online and offline positions are stored apart, so only the one matching the
				// current play method is used.
				seekPosition = (playMothed == VideoUtils.CONST_PLAYMETHOD_ONLINE) ? videoseek.SeekOnline : videoseek.SeekOffline;
			} else {
				videoseek = new VideoSeekInfo();
				videoseek.ContentId = video.ContentId;
			}
			// The row is written only when the viewed flag changes, which also creates it for new
			// content.
			if (videoseek.hasviewed != 1) {
				videoseek.hasviewed = 1;
				dao.createOrUpdate(videoseek);
			}
		} catch (SQLException e) {
		}
		
		new VideoInfoEngine(this).updateVideoViewed(handler, video.ContentId);
		
		isLaunchFirst = true;
			// If a download for this video is already running, the spinner is shown and
			// isLaunchFirst is cleared so a tap cannot start a second load; progress then arrives
			// through downHandler.
			DownloadInfo dinfo = DownloadMgr.getInstance().getDownload(video.downloadid);
			if (dinfo != null) {
				dinfo.addListener(this, downHandler);
				if (dinfo.status == DownloadStatus.downloading) {
					pb_waiting.setVisibility(View.VISIBLE);
					tv_waiting.setVisibility(View.VISIBLE);
					iv_play.setImageResource(0);
					isLaunchFirst = false;
				}
			}
		// Also resets showControllerTick to 0.
		showController();
	}
	
	/**
	 * Runs after the first tap and chooses the source: local file, online stream, or a download
	 * whose completion later starts playback in refreshDownloadState.
	 */
	private void postOnStartRunnable() {
		try {
			// The local file is tried before playMothed is looked at, so a downloaded copy is
			// played even in online mode.
			if (VideoUtils.exist60sFile(video.getVideoName())) {
				String file = VideoUtils.get60sRootPath() + video.getVideoName();
				videoView.setVideoPath(file);
				videoView.start();
				canPlay = true;
			} else {
				if (playMothed == VideoUtils.CONST_PLAYMETHOD_ONLINE) {
					//由 NetUtil 确认是否继续在线播放
					NetUtil.isContinueUse(this, new NetUtil.CallBack() {
						
						@Override
						public void isContinue(Boolean b) {
							// Online streaming starts only when NetUtil's callback passes true.
							// Otherwise the screen goes back to how it was before the tap.
							if (b) {
								videoView.setCCVideoPath("CC_USER_ID_PLACEHOLDER", video.Streaming);
								videoView.start();
								canPlay = true;
							} else {
								isLaunchFirst = true;
								pb_waiting.setVisibility(View.GONE);
								iv_play.setImageResource(R.drawable.play_btn);
							}
						}
					});
				} else {
					// Offline with no file: the spinner stays up while the file is downloaded.
					pb_waiting.setVisibility(View.VISIBLE);
					tv_waiting.setVisibility(View.VISIBLE);
					DownloadInfo dinfo = DownloadMgr.getInstance().getDownload(video.downloadid);
					if (dinfo != null) {
						dinfo.addListener(this, downHandler);
						// An existing download record is resumed with this activity's listener
						// attached again.
						DownloadMgr.getInstance().resumeDownload(video.downloadid);
					} else {
						// A new download is saved under the 60s root path with the video's name;
						// its id and a millisecond timestamp are stored on the video row so
						// onCreate can find the download next time.
						int downloadId = DownloadMgr.getInstance().addDownload(video.getVideoUrl(), this, VideoUtils.get60sRootPath(), 
								video.getVideoName(), downHandler);
						try {
							video.downloadid = downloadId;
							video.downloadorder = System.currentTimeMillis();
							Dao<VideoInfo, Integer> dao = DataHelper.getInstance().getTDao(VideoInfo.class);
							dao.createOrUpdate(video);
							new VideoInfoEngine(this).updateVideoDownload(handler, video.ContentId);
						} catch (SQLException e) {
							Log.d("VideoPlay", "dao:" + e.getLocalizedMessage());
							e.printStackTrace();
						}
					}
					// Playback waits for the finished status in refreshDownloadState.
					canPlay = false;
				}
				
				
			}
			if (canPlay) {
				// A saved position resumes playback there; only a start from 0 reports a play to
				// the server.
				if (seekPosition > 0) {
					videoView.seekTo(seekPosition);
				} else {
					new VideoInfoEngine(this).updateVideoPlayed(handler, video.ContentId);
				}
			}
		} catch (Exception e) {
			// Any failure while choosing the source is only logged, leaving the spinner as it is.
			Log.d("VideoPlay", "postOnStartRunnable:" + e.getLocalizedMessage());
		}
	}

	/**
	 * Stops the tick loop, detaches this activity from all download listeners and saves
	 * seekPosition into the field for the current play method, creating the row if onCreate never
	 * obtained one.
	 */
	@Override
	public void onDestroy() {
		handler.removeMessages(MSG_PLAY_TICK);
		DownloadMgr.getInstance().removeLinsteners(this);
		try {
			Dao<VideoSeekInfo, Integer> dao = DataHelper.getInstance().getTDao(VideoSeekInfo.class);
			if (videoseek == null) {
				videoseek = new VideoSeekInfo();
				videoseek.ContentId = video.ContentId;
			}
			if (playMothed == VideoUtils.CONST_PLAYMETHOD_ONLINE) {
				videoseek.SeekOnline = seekPosition;
			} else {
				videoseek.SeekOffline = seekPosition;
			}
			dao.createOrUpdate(videoseek);
		} catch (SQLException e) {
		}
		super.onDestroy();
	}

	/**
	 * Counts, description and the comment prompt belong to the list header, so they are looked up
	 * in lstHeader rather than the activity layout.
	 */
	private void findViews() {
		rlTop = (RelativeLayout) findViewById(R.id.rl_top);
		videoView = (CCPlayer) findViewById(R.id.vv_media);
		videoMarker = (TextView) findViewById(R.id.tv_media);
		back = (ImageView) findViewById(R.id.iv_back);
		iv_play = (ImageView) findViewById(R.id.iv_play_big);
		
		rlFlowCtrl = (RelativeLayout) findViewById(R.id.rl_flow_ctrl);
		mc_play = (ImageView) findViewById(R.id.iv_ctrl);
		mc_screen = (ImageView) findViewById(R.id.iv_screen);
		mc_position = (TextView) findViewById(R.id.tv_position);
		mc_duration = (TextView) findViewById(R.id.tv_duration);
		mc_seekbar = (SeekBar) findViewById(R.id.sb_position);
		pb_waiting = (ProgressBar) findViewById(R.id.pb_waiting);
		tv_waiting = (TextView) findViewById(R.id.tv_waiting);
		xls = (XListView) findViewById(R.id.xlv_ti_main);
		LayoutInflater inflater=(LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
        lstHeader = inflater.inflate(R.layout.video_comlist_header, null);
        xls.addHeaderView(lstHeader);
		tv_num_watch = (TextView) lstHeader.findViewById(R.id.tv_num_watch);
        tv_num_download = (TextView) lstHeader.findViewById(R.id.tv_num_download);
        tv_num_flower = (TextView) lstHeader.findViewById(R.id.tv_num_flower);
        tv_video_desc = (TextView) lstHeader.findViewById(R.id.tv_video_desc);
        tv_video_comment = (TextView) lstHeader.findViewById(R.id.tv_kkcomment);
        
		iv_video_share = (ImageView) findViewById(R.id.iv_share);
		iv_video_flower = (ImageView) findViewById(R.id.iv_flower);
		iv_video_favorate = (ImageView) findViewById(R.id.iv_favorate);
		
		rl_write_comment = (RelativeLayout) findViewById(R.id.rl_media_comment);
		etComment = (EditText) findViewById(R.id.et_media_comment);
		btnComment = (Button) findViewById(R.id.btn_media_comment);
	}
	
	/**
	 * Called again after each count update from the server to redraw the header.
	 */
	private void initViewValues() {
		videoMarker.setText(video.Title);
		tv_num_watch.setText(String.valueOf(video.PlayTimes));
		// The download-count view is filled from TimesViewed.
		tv_num_download.setText(String.valueOf(video.TimesViewed));
		tv_num_flower.setText(String.valueOf(video.FlowerNumber));
		tv_video_desc.setText(video.Description);
	}

	private void bindListener() {
		back.setOnClickListener(this);
		iv_play.setOnClickListener(this);
		mc_play.setOnClickListener(this);
		mc_screen.setOnClickListener(this);

		iv_video_share.setOnClickListener(this);
		tv_video_comment.setOnClickListener(this);		
		iv_video_flower.setOnClickListener(this);
		iv_video_favorate.setOnClickListener(this);
		tv_video_desc.setOnClickListener(this);
		rl_write_comment.setOnClickListener(this);
		btnComment.setOnClickListener(this);
		videoView.setOnClickListener(this);
		xls.setXListViewListener(this);
		
		
		// Progress is in seconds, since refreshShowTimes sets the max to duration / 1000.
		mc_seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar arg0) {
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar arg0) {
			}
			
			@Override
			public void onProgressChanged(SeekBar arg0, int arg1, boolean arg2) {
				// Only user drags seek; the setProgress calls from refreshShowTimes pass false and
				// do not loop back into a seek.
				if (arg2) {
					videoView.seekTo(arg1 * 1000);
				}
			}
		});
		
		// Hides the spinner and starts the tick loop, unless playback was paused in the meantime.
		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			
			@Override
			public void onPrepared(MediaPlayer arg0) {
				pb_waiting.setVisibility(View.GONE);
				completedPlay = false;
				if (!quitPlay) {
					handler.sendEmptyMessageDelayed(MSG_PLAY_TICK, 500);
				}
			}
		});
		
	    videoView.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
	         @Override
	         public void onSeekComplete(MediaPlayer mp) {
	        	 if (quitPlay) {
	 				iv_play.setImageResource(R.drawable.play_btn);
	 				mc_play.setImageResource(R.drawable.play_btn);
	 				videoView.pause();
	 				handler.removeMessages(MSG_PLAY_TICK);
	        	 }
	         }
	     });
	    
	    videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
	        // The tick already scheduled then sees both flags: it stores 0 as the resume position,
	        // shows the controls and stops rescheduling.
	        public void onCompletion(MediaPlayer mp) {
	            quitPlay = true;
	            completedPlay = true;
	        }
	     });
	}
	
	/**
	 * Page size is 10: exactly 10 results enable load-more, fewer mark the last page, and an empty
	 * or null page leaves the list and reqPage unchanged. Example: page 1 returns 10, so the list
	 * is replaced, reqPage becomes 2 and load-more turns on; page 2 returns 4, which is appended,
	 * reqPage becomes 3 and load-more turns off.
	 */
	private void setCommentData(List<VideoComment> data) {
		xls.stopLoadMore();
		xls.stopRefresh();
		xls.setPullLoadEnable(false);
		if (data != null && data.size() > 0) {
			if (reqPage == 1) {
				adapter.getData().clear();
			}
        	adapter.getData().addAll(data);
        	adapter.notifyDataSetChanged();
        	reqPage++;
        	if (data.size() == 10) {
        		xls.setPullLoadEnable(true);
        	}
		}
	}
	
	
	
	/**
	 * Example: duration 95000 ms and position 61500 ms give a bar max of 95, progress 61, and
	 * labels "1:1" and "1:35".
	 */
	private void refreshShowTimes() {
		if (videoView != null) {
			int duration = videoView.getDuration();
			int position = videoView.getCurrentPosition();
			// A zero position, as before the player has started, does not overwrite the saved
			// resume point.
			if (position > 0) {
				seekPosition = completedPlay ? 0 : position;
			}
			mc_seekbar.setMax(duration / 1000);
			mc_seekbar.setProgress(position / 1000);
			mc_position.setText(getTimeStringFromSecond(position / 1000));
			mc_duration.setText(getTimeStringFromSecond(duration / 1000));
			showControllerTick++;
			if (!quitPlay) {
				handler.sendEmptyMessageDelayed(MSG_PLAY_TICK, 500);
				// The controls hide only while playing; a paused or finished tick shows them
				// instead.
				if (showControllerTick > 7) {
					hideController();
				}
			} else {
				showController();
			}
		}
	}
	
	private String getTimeStringFromSecond(int second) {
		// Seconds are not zero-padded, so 65 becomes "1:5".
		return String.format(Locale.CHINA, "%d:%d", second/60, second%60);
	}
	
	private void hideController() {
		videoMarker.setVisibility(View.GONE);
		rlFlowCtrl.setVisibility(View.GONE);
	}
	
	private void showController() {
		showControllerTick = 0;
		videoMarker.setVisibility(View.VISIBLE);
		rlFlowCtrl.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Percent only moves forward and stays below 100: with video.percent at 40, a report of 35 is
	 * ignored and 55 is shown.
	 */
	private void refreshDownloadState(Message msg) {
		if (msg.what == DownloadStatus.downloading) {
			//update percent
			int percent = msg.arg2;
			if (percent >= 0 && percent < 100 && video.percent < percent) {
				video.percent = percent;
				tv_waiting.setText(String.valueOf(percent));
			}
		} else if (msg.what == DownloadStatus.finished) {
			//download succeed, play the downloaded file if it exists.
			NcApplication.showToast("下载完成");
			// Playback starts only if the downloaded file is really there; quitPlay is cleared so
			// the new tick loop keeps running.
			if (VideoUtils.exist60sFile(video.getVideoName())) {
				pb_waiting.setVisibility(View.GONE);
				tv_waiting.setVisibility(View.GONE);
				String file = VideoUtils.get60sRootPath() + video.getVideoName();
				videoView.setVideoPath(file);
				quitPlay = false;
				videoView.start();
				handler.sendEmptyMessageDelayed(MSG_PLAY_TICK, 500);
				canPlay = true;
			}
		} else {
			//download failed.
			NcApplication.showToast("下载失败");
		}
	}
	
	

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.iv_back:
				finish();
				break;
			case R.id.iv_share://分享
				if (video != null) {
					// The trimmed text is written back into video.Description, so later shares
					// reuse the shortened form.
					if (video.Description == null) {
						video.Description = "";
					} else if (video.Description.length() > 30) {
						video.Description = video.Description.substring(0, 30) + "...";
					}
					// The format takes five values; when no about info is loaded, the last three
					// become empty strings.
					useUmeng(String.format(getResources().getString(R.string.share_60s_format),
							video.Title,
							video.Description,
	            			(NcApplication.getAboutInfo() == null? "" : NcApplication.getAboutInfo().ShareDescribe),
	            			(NcApplication.getAboutInfo() == null? "" : NcApplication.getAboutInfo().AndroidURL),
	            			(NcApplication.getAboutInfo() == null? "" : NcApplication.getAboutInfo().IOSURL)));
				}
				break;
			case R.id.iv_flower://鲜花
				if (video != null) {
					// Flowers and favorites need a login; without one the login screen opens
					// instead.
					if (GloableParams.loginInfo == null) {
						startActivity(new Intent(this, LoginActivity.class));
					} else {
						new VideoInfoEngine(this).updateVideoFlower(handler, video.ContentId);
					}
				}
				break;
			case R.id.iv_favorate://收藏
				if (video != null) {
					if (GloableParams.loginInfo == null) {
						startActivity(new Intent(this, LoginActivity.class));
					} else {
						// The 53 passed here comes back as the message code handled by case 53.
						new VideoInfoEngine(this).updateVideoFavorit(handler, video.ContentId, 53);
					}
				}
				break;
			case R.id.iv_play_big:
			case R.id.iv_ctrl:
				// The first tap shows the spinner and defers postOnStartRunnable to a later pass
				// of the main loop through iv_play's queue.
				if (isLaunchFirst) {
					isLaunchFirst = false;
					iv_play.setImageResource(0);
					pb_waiting.setVisibility(View.VISIBLE);
					iv_play.post(new Runnable() {
						public void run() {
					    	postOnStartRunnable();
					    };
					});
				} else {
					// Taps are ignored while the spinner is visible, that is while loading or
					// downloading.
					if (pb_waiting.getVisibility() == View.GONE) {
						if (videoView.canPause() && videoView.isPlaying()) {
							iv_play.setImageResource(R.drawable.play_btn);
							mc_play.setImageResource(R.drawable.play_btn);
							videoView.pause();
							handler.removeMessages(MSG_PLAY_TICK);
							showController();
							quitPlay = true;
					} else {
						quitPlay = false;
						videoView.start();
						// Pending ticks are removed before a new one is sent, so only one tick
						// chain runs.
						handler.removeMessages(MSG_PLAY_TICK);
						handler.sendEmptyMessageDelayed(MSG_PLAY_TICK, 500);
						iv_play.setImageResource(0);
						mc_play.setImageResource(R.drawable.video_stop);
						}
					}
					
				}
		        break;
			case R.id.iv_screen:
				// Full screen also unlocks rotation; leaving it locks portrait again.
				screenFull = !screenFull;
				updateVideoWindow();
				if (screenFull) {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
				} else {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				}
				break;
			case R.id.rl_media_comment:
				// Tapping the editor overlay closes it and copies any draft into the header prompt
				// so it is kept.
				if (rl_write_comment.getVisibility() == View.VISIBLE) {
					rl_write_comment.setVisibility(View.GONE);
					if (etComment.getText().length() > 0) {
						tv_video_comment.setText(etComment.getText());
					}
				}
				showIMM(false);
				break;
			case R.id.btn_media_comment:
				sendComment();
				break;
			case R.id.tv_video_desc:
				// Toggles the description between 3 lines with an ellipsis and up to 10 lines in
				// full.
				if (tv_video_desc.getEllipsize() == null) {
					tv_video_desc.setMaxLines(3);
					tv_video_desc.setEllipsize(TextUtils.TruncateAt.END);
				} else {
					tv_video_desc.setMaxLines(10);
					tv_video_desc.setEllipsize(null);
				}
				break;
			case R.id.tv_kkcomment:
				if (GloableParams.loginInfo == null) {
					startActivity(new Intent(this, LoginActivity.class));
				} else {
					rl_write_comment.setVisibility(View.VISIBLE);
					// An empty editor is filled from the header prompt, which holds the last
					// draft.
					if (etComment.getText().length() == 0) {
						etComment.setText(tv_video_comment.getText());
					}
					etComment.requestFocus();
					showIMM(true);
				}
				break;
		}
	}

	/**
	 * Outside full screen the video area is two thirds of the display width in height: a width of
	 * 1080 gives 720.
	 */
	private void updateVideoWindow() {
		ViewGroup.LayoutParams params = rlTop.getLayoutParams();
		params.width = ViewGroup.LayoutParams.MATCH_PARENT;
		if (screenFull) {
			params.height = ViewGroup.LayoutParams.MATCH_PARENT;
		} else {
			params.height = getWindowManager().getDefaultDisplay().getWidth() * 2 / 3;
		}
		rlTop.setLayoutParams(params);
	}
	
	/**
	 * Offers three social platforms with SMS and mail off; a completed share is reported to the
	 * server.
	 */
	protected void useUmeng(String content) {
		UMSocialService mController = UMServiceFactory.getUMSocialService("com.umeng.share", RequestType.SOCIAL);
		mController.setShareContent(content);
		// 设置开放的平台
		mController.getConfig().setPlatforms(SHARE_MEDIA.SINA, SHARE_MEDIA.TENCENT, SHARE_MEDIA.RENREN);
		
		// SMS短信平台
		mController.getConfig().setShareSms(false);
		// 设置邮件开关
		mController.getConfig().setShareMail(false);
		mController.registerListener(new SocializeListeners.SnsPostListener() {
			
			@Override
			public void onStart() {
				Log.d("VideoPlay", "onStart:");
			}
			
			@Override
			public void onComplete(SHARE_MEDIA arg0, int arg1, SocializeEntity arg2) {
				Log.d("VideoPlay", "onComplete:" + arg0 + arg1 + arg2);
				new VideoInfoEngine(VideoPlayFragment.this).updateVideoShared(handler, video.ContentId);
			}
				
		});
			
		mController.openShare(this, false);
	}

	@Override
	public void onBackPressed() {
		// Back first closes an open comment editor, keeping its draft, and leaves the screen only
		// when the editor is hidden.
		if (rl_write_comment.getVisibility() == View.VISIBLE) {
			rl_write_comment.setVisibility(View.GONE);
			if (etComment.getText().length() > 0) {
				tv_video_comment.setText(etComment.getText());
			}
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Trimmed text must be 1 to 150 characters; the header prompt gets the text before the request
	 * is sent.
	 */
	private void sendComment() {
		if (GloableParams.loginInfo == null) {
			//用户没有登录，请求登录
			startActivity(new Intent(this, LoginActivity.class));
		} else {
            //判断输入内容是否为空并且长度是否大于150
			if(etComment.getText().toString().trim().length()<=0){
				NcApplication.showToast("评论内容不能为空.");
            }else if(etComment.getText().toString().trim().length()>150){
				NcApplication.showToast("评论内容不能超过150个字.");
            }else{
        		// Gson turns the content into a quoted, escaped JSON string, while ContentId and
        		// UserId go in unquoted.
        		tv_video_comment.setText(etComment.getText().toString());
    			// 评论内容以 JSON 字符串形式转义后写入
    			String jsonComment = String.format("{\"ContentId\":%s,\"UserId\":%s,\"Content\":%s}", 
    					video.ContentId, NcApplication.getLoginInfo().UserId,
    					GsonHelper.getGson().toJson(etComment.getText().toString()));
    				new VideoInfoEngine(this).addVideoComment(handler, video.ContentId, jsonComment);
                //隐藏评论输入框
    			rl_write_comment.setVisibility(View.GONE);
            }
			
		}
	}
	
	@Override
	public void onRefresh() {
		// Replies for page 1 replace the list in setCommentData instead of appending.
		reqPage = 1;
		if (video != null) {
			new VideoInfoEngine(this).getVideoComment(handler, video.ContentId, reqPage);
		}
	}

	@Override
	public void onLoadMore() {
		if (video != null) {
			// reqPage already holds the next page, since setCommentData advanced it.
			new VideoInfoEngine(this).getVideoComment(handler, video.ContentId, reqPage);
		}
	}
	
	/**
	 * Uses the editor's window token to hide, so the keyboard closes even after the editor itself
	 * is hidden.
	 */
	private void showIMM(boolean show){
		InputMethodManager imm = (InputMethodManager)getApplicationContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (show) {
			imm.showSoftInput(etComment,InputMethodManager.SHOW_IMPLICIT);
		} else {
			imm.hideSoftInputFromWindow(etComment.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
		}
	}
	

	
	class CommentListAdapter extends BaseAdapter{
		private LayoutInflater inflater;
		private List<VideoComment> data; 
		
		public CommentListAdapter(LayoutInflater inflater, List<VideoComment> data) {
			this.inflater = inflater;
			this.data = data;
		}

		/**
		 * Creates the list on first use, so callers never get null.
		 */
		public List<VideoComment> getData() {
			if (data == null) {
				data = new ArrayList<VideoComment>();
			}
			return data;
		}

		@Override
		public int getCount() {
			return getData().size();
		}

		@Override
		public VideoComment getItem(int position) {
			// Positions past the end give null instead of throwing.
			return (data == null || data.size() <= position)? null : getData().get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reused rows keep their Holder in the view tag, so child views are looked up only
			// when a row is inflated.
			Holder holder =null;
			if(convertView==null){
				holder = new Holder();
				convertView = inflater.inflate(R.layout.item_media_comment, null);
				holder.iv_userhead = (ImageView) convertView.findViewById(R.id.iv_userhead);
				holder.tv_vusername = (TextView) convertView.findViewById(R.id.tv_username);
				holder.tv_vcommentdate = (TextView) convertView.findViewById(R.id.tv_comment_date);
	            holder.tv_vcomment = (TextView) convertView.findViewById(R.id.tv_comment);
	            convertView.setTag(holder);
			}else{
				holder = (Holder) convertView.getTag();
			}
			VideoComment vc = getItem(position);
			// The photo is fetched off the main thread; a row bound to another comment meanwhile
			// keeps its own.
			final ImageView head = holder.iv_userhead;
			final String photo = vc.Photo;
			head.setTag(photo);
            try {
                new NetClient(VideoPlayFragment.this).get4Pic(photo, null, new BinaryHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                        if (photo.equals(head.getTag())) {
                            head.setImageBitmap(BitmapFactory.decodeByteArray(bytes, 0, bytes.length));
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable error) {
                    }
                });
            } catch (Exception e) {
            }       
            holder.tv_vusername.setText(vc.Alias);
            holder.tv_vcommentdate.setText(transTime(vc.CommentTime));
            holder.tv_vcomment.setText(vc.Content);
			return convertView;
		}
		
		/**
		 * Keeps at most the first 15 characters, so a 19-character timestamp loses its last 4;
		 * null passes through.
		 */
		private String transTime(String sdate) {
			return (sdate == null || sdate.length() <= 15)? sdate : sdate.substring(0, 15);
		}
		

	}
	
	/**
	 * Caches one comment row's views; stored as the row's tag by getView.
	 */
	class Holder {
		public ImageView iv_userhead;
		public TextView tv_vusername;
		public TextView tv_vcommentdate;
		public TextView tv_vcomment;
	}
	
	
}
