/*
 * Shows one spoken-English episode as a swipeable set of pages and plays the clips of audio behind
 * them. onCreate marks the EpisodeInfo from the Intent as viewed in the database. Each onStart,
 * until loading succeeds, unpacks the episode zip, parses episode.xml and builds the pager. The
 * playback fields (isPlayAll, isPlaying, endPos, palyallPausePosition) are shared by onClick,
 * onClickHref, playMp3, stopMp3 and the polling handler, which ends a clip once the player passes
 * endPos. Flower, favourite and share actions go through EpisodeEngine, whose replies come back to
 * the same handler as message codes.
 */
package com.obvarel.app.ui;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.common.CommonUtils.StringUtils;
import com.google.gson.reflect.TypeToken;
import com.j256.ormlite.dao.Dao;
import com.obvarel.app.GloableParams;
import com.obvarel.app.NcApplication;
import com.obvarel.app.R;
import com.obvarel.app.db.DataHelper;
import com.obvarel.app.db.EpisodeContent;
import com.obvarel.app.db.EpisodeInfo;
import com.obvarel.app.db.ResponseInfo;
import com.obvarel.app.db.THandler;
import com.obvarel.app.engine.EpisodeEngine;
import com.obvarel.app.utils.VideoUtils;
import com.obvarel.app.utils.ZipTools;
import com.obvarel.app.utils.json.GsonHelper;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.RequestType;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.sql.SQLException;
import java.util.ArrayList;

public class SpokenEpisodeActivity extends FragmentActivity implements View.OnClickListener , SpokenEpiPage.CallParentListener{

	/**
	 * Intent extra key under which callers pass the Parcelable EpisodeInfo read in onCreate.
	 */
	public static String EPISODE_INFO = "SpokenEpisodeActivity.EPISODE_INFO";
	private ViewPager viewPager;
	private FragPagerAdapter adapter;
	private MediaPlayer mPlayer;
	private String episodeDir;
	private EpisodeInfo epiInfo;
	private EpisodeContent epiContent;

	private ImageView ivBack;
	private TextView tvEpiTitle;
	private TextView tvSubTitle;
	
	private ImageView ivSound;
	private ImageView ivTrans;
	
	private RelativeLayout rlcontainer;
	private ImageView ivSpot1;
	private ImageView ivSpot2;
	private ImageView ivSpot3;
	private ImageView ivSpot4;
	private ImageView ivSpot5;
	private ImageView ivSpot6;
	private ImageView ivSpot7;
	private ImageView iv_video_share;
	private ImageView iv_video_flower;
	private ImageView iv_video_favorate;
	
	private int currentPageIndex;
	private boolean isLoadSuccess;
	private boolean isPlaying;
	/**
	 * Player position in milliseconds at which the polling handler stops a clip; when it is 0 or
	 * less, the poll never stops playback and only completion or an error does.
	 */
	private int endPos;

	
	private boolean isPlayAll;
	/**
	 * Position saved when play-all is paused or interrupted, used as the start for the next
	 * play-all; updateCurrentSpot and a finished play-all set it back to 0.
	 */
	private int palyallPausePosition;

	private static final int MSG_PLAY_MP3 = 1;
	/**
	 * Every branch reads the activity through get() and skips its work when that is null, so a
	 * late message after the activity is gone does nothing.
	 */
	private THandler<SpokenEpisodeActivity> handler = new THandler<SpokenEpisodeActivity>(this) {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_PLAY_MP3:
				if(get() != null && get().mPlayer != null){
					// Polls every 100 ms while a clip plays; e.g. playMp3(3000, 7500) starts at 3
					// s and is stopped at the first poll where the position is at least 7500, so
					// it may run up to about 100 ms past the end.
					if(get().isPlaying && get().mPlayer.isPlaying() 
							&& get().endPos > 0 
							&& get().mPlayer.getCurrentPosition() >= get().endPos){
						get().stopMp3();
					}else{
						sendEmptyMessageDelayed(MSG_PLAY_MP3, 100);
					}
				}				
				break;
			//获取鲜花回调
			case 47:
				// arg2 greater than 0 is taken as success here and in the other reply codes;
				// otherwise the reply is ignored without a message.
				if (msg.arg2 > 0) {
					if (get() != null) {
						try {
							Type type = new TypeToken<ResponseInfo<String>>() {
							}.getType();
							// The reply text in msg.obj is parsed as a ResponseInfo whose Data
							// string becomes the episode's flower count; a parse failure is only
							// logged.
							ResponseInfo<String> data = GsonHelper.getGson().fromJson(msg.obj.toString(), type);
							get().epiInfo.FlowerNumber = data.Data;
						} catch (Exception e) {
							Log.d("devlog", "Exception:"+e.getLocalizedMessage());
						}
					}
				}
				break;
			//收藏回调
			case 45:
				 if (msg.arg2 > 0) {
					 NcApplication.showToast("已收藏.");
				 }
				break;
			//取消收藏回调
			case 46:
				 if (msg.arg2 > 0) {
					 NcApplication.showToast("已取消收藏.");
				 }
				break;
			//分享回调
			case 48:
				if (msg.arg2 > 0) {
					NcApplication.showToast("已分享.");
				}
			 break;

			}
		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_episode);
		findViews();
		bindListener();

		// epiInfo stays null when the extra is missing; onStart then loads nothing and the share,
		// flower and favourite buttons do nothing.
		epiInfo = getIntent().getParcelableExtra(EPISODE_INFO);
		if (epiInfo != null) {
			tvEpiTitle.setText(epiInfo.TitleName);
			// Writes the viewed flag only the first time, so later opens skip the database write;
			// a failed write is logged and the screen still opens.
			if(epiInfo.hasviewed != 1){
				epiInfo.hasviewed = 1;
				try {
					Dao<EpisodeInfo, Integer> dao = DataHelper.getInstance().getTDao(EpisodeInfo.class);
					dao.createOrUpdate(epiInfo);
				} catch (SQLException e) {
					Log.d("devlog", "dao:"+e.getLocalizedMessage());
					e.printStackTrace();
				}
			}
		}
		currentPageIndex = 0;
		isLoadSuccess = false;
		updateCurrentSpot(currentPageIndex);
		ivSound.setVisibility(View.GONE);
		ivTrans.setVisibility(View.GONE);
		tvSubTitle.setText("Culture :");
	}

	@Override
	public void onStart() {
		super.onStart();
		// isLoadSuccess is set only at the end of addPages, so a failed unzip or parse is retried
		// on the next onStart, while a success is not rebuilt.
		if (!isLoadSuccess) {
			if (epiInfo == null) {
				return;
			}
			// Posted to the handler rather than run inline, so the unzip and parse run after
			// onStart returns.
			handler.post(new Runnable() {
				public void run() {
					episodeDir = VideoUtils.getEpiRootPath() + epiInfo.ContentId;
					//第一步解压zip
					File rootDest = new File(episodeDir);
					// A plain file with the directory's name would block mkdirs, so it is removed
					// first.
					if(rootDest.exists() && rootDest.isFile()){
						rootDest.delete();
					}
					if (!rootDest.exists()) {
						rootDest.mkdirs();
					}
					// The zip is unpacked only when the directory has fewer than four entries, so
					// a folder already unpacked is reused.
					if(rootDest.list() == null || rootDest.list().length < 4){
						String zipPath = VideoUtils.getEpiRootPath() + epiInfo.getZipFile();
						try {
							ZipTools.upZipFile(zipPath, episodeDir);
						} catch (Exception e1) {
							Log.d("devlog", ("upZipFile:"+e1.getLocalizedMessage()));
							e1.printStackTrace();
						}
					}
					
					//第二步读取XML
					epiContent = ZipTools.getEpisodeFromXML(episodeDir + "/episode.xml");
					if (epiContent != null) {
						addPages();
					}
				}
			});
		}
	}

	@Override
	public void onDestroy() {
		// stopMp3 before release also clears any pending poll message, so the handler never
		// touches a released player.
		if(mPlayer != null){
			stopMp3();
			mPlayer.release();			
		}
		super.onDestroy();
	}

	private void findViews() {
		ivBack = (ImageView) findViewById(R.id.iv_back);
		tvEpiTitle = (TextView) findViewById(R.id.tv_episode_title);
		tvSubTitle = (TextView) findViewById(R.id.tv_sub_title);
		ivSound = (ImageView) findViewById(R.id.iv_episode_sound);
		ivTrans = (ImageView) findViewById(R.id.iv_episode_trans);
		rlcontainer = (RelativeLayout) findViewById(R.id.fragment_container);
		ivSpot1 = (ImageView) findViewById(R.id.iv_spot_1);
		ivSpot2 = (ImageView) findViewById(R.id.iv_spot_2);
		ivSpot3 = (ImageView) findViewById(R.id.iv_spot_3);
		ivSpot4 = (ImageView) findViewById(R.id.iv_spot_4);
		ivSpot5 = (ImageView) findViewById(R.id.iv_spot_5);
		ivSpot6 = (ImageView) findViewById(R.id.iv_spot_6);
		ivSpot7 = (ImageView) findViewById(R.id.iv_spot_7);
		iv_video_share = (ImageView) findViewById(R.id.iv_share);
		iv_video_flower = (ImageView) findViewById(R.id.iv_flower);
		iv_video_favorate = (ImageView) findViewById(R.id.iv_favorate);
	}

	private void bindListener() {
		ivBack.setOnClickListener(this);
		ivSound.setOnClickListener(this);
		ivTrans.setOnClickListener(this);
		iv_video_share.setOnClickListener(this);
		iv_video_flower.setOnClickListener(this);
		iv_video_favorate.setOnClickListener(this);
	}

	@Override
	public void onClickHref(int pageIndex, int start, int end) {
		if(isPlayAll){
			isPlayAll = false;
			palyallPausePosition = mPlayer.getCurrentPosition();
			stopMp3();
		}
		ivSound.setImageResource(R.drawable.episode_sound);
		playMp3(start, end);
	}

	/**
	 * The strings are re-encoded with the platform default charset and decoded as UTF-8; null
	 * picUri or trans leave their keys unset, while text must be non-null or getBytes throws.
	 */
	private SpokenEpiPage bundleArgs(SpokenEpiPage sep, int pageIndex,String picUri, String text, String trans) {
		Bundle args = new Bundle();
		try {
			args.putInt(SpokenEpiPage.ARG_INDEX, pageIndex);
			if(picUri != null){
				args.putString(SpokenEpiPage.ARG_PICURI, new String(picUri.getBytes(),"utf-8"));
			}
			args.putString(SpokenEpiPage.ARG_RICHTEXT, new String(text.getBytes(),"utf-8"));			
			if(trans != null){
				args.putString(SpokenEpiPage.ARG_RICHTRANS, new String(trans.getBytes(),"utf-8"));
			}
		} catch (UnsupportedEncodingException e) {
			Log.d("devlog", "new String:"+e.getLocalizedMessage());
		}
		sep.setArguments(args);
		return sep;
	}
	/**
	 * Besides answering, this sets the subtitle. Without a culture page the pager starts at Scene
	 * 1, so one is added to the position: position 1 then maps to index 2, Dialogue 1, the same as
	 * with a culture page.
	 */
	private boolean isDialogPage(int position){
		int index = position + (ivSpot7.getVisibility() == View.GONE?1:0);
		switch (index){
		case 0: tvSubTitle.setText("Culture :"); break;
		case 1: tvSubTitle.setText("Scene 1:"); break;
		case 2: tvSubTitle.setText("Dialogue 1:"); break;
		case 3: tvSubTitle.setText("Review 1:"); break;
		case 4: tvSubTitle.setText("Scene 2:"); break;
		case 5: tvSubTitle.setText("Dialogue 2:"); break;
		case 6: tvSubTitle.setText("Review 2:"); break;
		default: tvSubTitle.setText("Culture :"); break;
		}
		return index == 2 || index == 5;
	}
	/**
	 * Pages are built in a fixed order: an optional culture page, then scene, dialogue with
	 * picture 1.png and translation, and review, twice. That gives six or seven pages.
	 */
	private void addPages() {
		viewPager = new ViewPager(this);
		viewPager.setId(R.id.ll_spinners);
		rlcontainer.addView(viewPager);

		adapter = new FragPagerAdapter(getSupportFragmentManager());
		ArrayList<SpokenEpiPage> data = new ArrayList<SpokenEpiPage>();
		if(!StringUtils.isNullOrEmpty(epiContent.culture)){
			data.add(bundleArgs(new SpokenEpiPage(), 0, null, epiContent.culture, null));
			// ivSpot7 visibility doubles as the flag that a culture page exists; isDialogPage
			// reads it to shift positions.
			ivSpot7.setVisibility(View.VISIBLE);
		}else{
			ivSpot7.setVisibility(View.GONE);
		}
		
		String picUri = episodeDir;
		data.add(bundleArgs(new SpokenEpiPage(), 1, null, epiContent.scene1, null));
		data.add(bundleArgs(new SpokenEpiPage(), 2, picUri+"/1.png", epiContent.dialogue1, epiContent.translation1));
		data.add(bundleArgs(new SpokenEpiPage(), 3, null, epiContent.review1, null));
		data.add(bundleArgs(new SpokenEpiPage(), 4, null, epiContent.scene2, null));
		data.add(bundleArgs(new SpokenEpiPage(), 5, picUri+"/2.png", epiContent.dialogue2, epiContent.translation2));
		data.add(bundleArgs(new SpokenEpiPage(), 6, null, epiContent.review2, null));
		adapter.setFragmentPages(data);
		viewPager.setAdapter(adapter);
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			public void onPageSelected(int position) {
				updateCurrentSpot(position);
				// Turning the page ends any clip, and the sound and translation buttons appear
				// only on the two dialogue pages.
				stopMp3();
				if(isDialogPage(position)){
					ivSound.setVisibility(View.VISIBLE);
					ivTrans.setVisibility(View.VISIBLE);
				}else{
					ivSound.setVisibility(View.GONE);
					ivTrans.setVisibility(View.GONE);
				}
			}
			public void onPageScrolled(int position, float positionOffset,int positionOffsetPixels) {
			}
			public void onPageScrollStateChanged(int state) {
			}
		});
		isLoadSuccess = true;
	}

	/**
	 * Safe to call repeatedly; it does nothing before the first playMp3 creates the player.
	 */
	private void stopMp3() {
		if(mPlayer != null){
			isPlaying = false;
			// A play-all that ends (completion, its end, an error) leaves the player stopped, so
			// the next press starts it again from the beginning.
			if (isPlayAll) {
				isPlayAll = false;
				palyallPausePosition = 0;
			}
			mPlayer.stop();
			handler.removeMessages(MSG_PLAY_MP3);
			ivSound.setImageResource(R.drawable.episode_sound);
		}
	}

	private void playMp3(int start, int end) {
		if(mPlayer == null){
			mPlayer = new MediaPlayer();
			mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener(){
				@Override
				public void onPrepared(MediaPlayer mp) {
					// Play-all passes end -1, so once the player is prepared endPos becomes the
					// clip's duration and play-all runs to the end.
					if(endPos < 0){
						endPos = mp.getDuration();
					}
				}});
			
			mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
				@Override
				public void onCompletion(MediaPlayer arg0) {
					stopMp3();
				}});
			mPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
				@Override
				public boolean onInfo(MediaPlayer mp, int what, int extra) {
					Log.d("devlog", "onInfo:"+what+","+extra);
					return false;
				}
			});
			mPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					// The player is reset after an error so the next playMp3 can set a data source
					// again.
					mp.reset();
					stopMp3();
					return false;
				}
			});
		}
		try {
			// Chooses the clip by raw pager position: positions 0 to 3 use 1.mp3 and positions 4
			// and up use 2.mp3.
			String name = currentPageIndex > 3? "/2.mp3" : "/1.mp3";
			String mp3Uri = episodeDir + name;
			File mp3file = new File(mp3Uri);
			if(mp3file.exists() && mp3file.isFile()){
				// Reset is needed before each setDataSource because the player is reused across
				// clips; endPos is set before prepare so the prepared callback can replace a
				// negative value.
				mPlayer.reset();
				endPos = end;
				mPlayer.setDataSource(mp3Uri);
				mPlayer.prepare();
				mPlayer.seekTo(start);
				isPlaying = true;
				mPlayer.start();
				// Starts the polling loop that checks endPos; stopMp3 removes it again.
				handler.sendEmptyMessageDelayed(MSG_PLAY_MP3, 100);				
			}else{
				NcApplication.showToast("音频文件没有找到.");
			}
		} catch (Exception e) {
			Log.d("devlog", "Exception:"+e.getLocalizedMessage());
		}
	}

	private void updateCurrentSpot(int cDot) {
		// Moving to another page drops any paused play-all, so the next sound press starts
		// play-all from position 0.
		palyallPausePosition = 0;
		isPlayAll = false;
		currentPageIndex = cDot;
		ivSpot1.setImageResource(cDot == 0 ? R.drawable.dot_current : R.drawable.dot_normal);
		ivSpot2.setImageResource(cDot == 1 ? R.drawable.dot_current : R.drawable.dot_normal);
		ivSpot3.setImageResource(cDot == 2 ? R.drawable.dot_current : R.drawable.dot_normal);
		ivSpot4.setImageResource(cDot == 3 ? R.drawable.dot_current : R.drawable.dot_normal);
		ivSpot5.setImageResource(cDot == 4 ? R.drawable.dot_current : R.drawable.dot_normal);
		ivSpot6.setImageResource(cDot == 5 ? R.drawable.dot_current : R.drawable.dot_normal);
		ivSpot7.setImageResource(cDot == 6 ? R.drawable.dot_current : R.drawable.dot_normal);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			finish();
			break;
		case R.id.iv_episode_sound:
			// The sound button toggles between three states: start play-all from the saved
			// position, pause it and save the position, or resume by seeking back to that
			// position.
			if(isPlayAll){
				if(isPlaying){
					isPlaying = false;
					//保存暂停时间点
					palyallPausePosition = mPlayer.getCurrentPosition();
					handler.removeMessages(MSG_PLAY_MP3);
					mPlayer.pause();
					ivSound.setImageResource(R.drawable.episode_sound);
				}else{
					isPlaying = true;
					//从暂停的时间点开始播放
					mPlayer.seekTo(palyallPausePosition);
					handler.sendEmptyMessageDelayed(MSG_PLAY_MP3, 100);	
					mPlayer.start();
					ivSound.setImageResource(R.drawable.episode_sound_pause);
				}
			}else{
				isPlayAll = true;
				playMp3(palyallPausePosition, -1);
				ivSound.setImageResource(R.drawable.episode_sound_pause);
			}

			break;
		case R.id.iv_episode_trans:
			// Asks the fragment for the current pager position to show its translation.
			adapter.getItem(currentPageIndex).showTrans();
			break;

		//分享
		case R.id.iv_share:
			if (epiInfo != null) {
				// Without about info a fixed message is shared; otherwise the share_spoken_format
				// resource is filled with the title, the share description and the two store URLs.
				if(NcApplication.getAboutInfo() == null){
					useUmeng("口语来了精彩课程："+epiInfo.Title+"，尽在示例课堂！");
				}else{
					useUmeng(String.format(getResources().getString(R.string.share_spoken_format), 
							epiInfo.Title, NcApplication.getAboutInfo().ShareDescribe, 
							NcApplication.getAboutInfo().AndroidURL, NcApplication.getAboutInfo().IOSURL));
				}
			}
			break;
		// 鲜花...
		case R.id.iv_flower:
			if(GloableParams.loginInfo == null){
				startActivity(new Intent(this, LoginActivity.class));
			}else{
				if (epiInfo != null) {
					new EpisodeEngine(this).updateEpisodeFlower(handler,epiInfo.ContentId);
				}
			}
			
			break;
		// 收藏.
		case R.id.iv_favorate:
			if(GloableParams.loginInfo == null){
				startActivity(new Intent(this, LoginActivity.class));
			}else{
				if (epiInfo != null) {
					// Code 45 is passed to the engine with the request; the handler's case 45
					// shows the reply as a toast.
					new EpisodeEngine(SpokenEpisodeActivity.this).updateEpisodeFavorit(handler,epiInfo.ContentId, 45);
				}
			}
			
			break;

		default:
			break;
		}
	}
	
	protected void useUmeng(String content){
		UMSocialService mController = UMServiceFactory.getUMSocialService("com.umeng.share", RequestType.SOCIAL);
		mController.setShareContent(content);
		
		// Offers only these three platforms, with SMS and mail turned off.
		SHARE_MEDIA[] platforms = new SHARE_MEDIA[]
		{SHARE_MEDIA.SINA, SHARE_MEDIA.TENCENT, SHARE_MEDIA.RENREN};				
		mController.getConfig().setPlatforms(platforms);//设置支持的平台
		mController.getConfig().setShareSms(false);//关闭短信分享
		mController.getConfig().setShareMail(false);//关闭邮件分享
		
		mController.registerListener(new SocializeListeners.SnsPostListener() {  
            @Override  
            public void onStart() {  
            	Log.d("devlog", "onStart:");  
            }  
            @Override  
            public void onComplete(SHARE_MEDIA platform, int stCode, SocializeEntity entity) { 
            	Log.d("devlog", "onComplete:"+platform+stCode+entity);
				if(epiInfo != null){
					new EpisodeEngine(SpokenEpisodeActivity.this).updateEpisodeShare(handler,epiInfo.ContentId);
				}
            }  
        });
		mController.openShare(this, false);
	}

	class FragPagerAdapter extends FragmentPagerAdapter {
		private ArrayList<SpokenEpiPage> data;

		public FragPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		public void setFragmentPages(ArrayList<SpokenEpiPage> data) {
			this.data = data;
		}

		@Override
		public SpokenEpiPage getItem(int pos) {
			// Returns null for a position past the list or before setFragmentPages, and getCount
			// returns 0 in that case, so the pager shows no pages.
			if (data == null || data.size() <= pos) {
				return null;
			}
			return data.get(pos);
		}

		@Override
		public int getCount() {
			return data == null ? 0 : data.size();
		}

	}
}
