/*
 * Shows one English topic: its cached PDF is paged in a MuPDF ReaderView, the title-bar button
 * plays its cached MP3, and a bottom bar sends share, flower and favorite actions to the server
 * through EnglishFcdEngine. The topic id comes from the fragment arguments. getData must run
 * before openFile because it builds both file paths from that id. Engine results come back as
 * message codes to the shared handler, which turns them into toasts or log lines. The MediaPlayer
 * is created on first use, paused and resumed with onStop/onStart, and released with the MuPDF
 * core in onDestroyView.
 */
package com.obvarel.app.ui;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.artifex.mupdf.MuPDFCore;
import com.artifex.mupdf.MuPDFPageAdapter;
import com.artifex.mupdf.OutlineActivityData;
import com.artifex.mupdf.PageView;
import com.artifex.mupdf.ReaderView;
import com.j256.ormlite.dao.Dao;
import com.obvarel.app.GloableParams;
import com.obvarel.app.NcApplication;
import com.obvarel.app.R;
import com.obvarel.app.db.AboutInfo;
import com.obvarel.app.db.DataHelper;
import com.obvarel.app.db.FcdTopicInfo;
import com.obvarel.app.engine.EnglishFcdEngine;
import com.obvarel.app.net.CommonErrorException;
import com.obvarel.app.utils.LogUtil;
import com.obvarel.app.utils.PromptManager;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.listener.SocializeListeners;

import java.sql.SQLException;
import java.util.List;

/**
 * 英语非常道详情页
 * 
 */
public class EnglishFcdShowFragment extends BaseFragment {

	private View view;
	private ReaderView mDocView;
	private MuPDFCore core;
	private MediaPlayer player;
	private ImageView iv_share, iv_flower, iv_favorate;
	private String contentId, fcdName, pdfDir, mp3Dir;
	/**
	 * Set in onStop from the player's state just before pausing, so onStart resumes only audio
	 * that was actually playing.
	 */
	private boolean wasPlaying;
	private Intent intent;
	/**
	 * Splits the width into fifths with integer math: at width 1080, a tap at x < 216 goes back a
	 * page and a tap at x > 864 (1080*4/5) goes forward.
	 */
	private final int TAP_PAGE_MARGIN = 5;

	
	@Override
	public void initContentViews(ViewGroup parent) {
		setTitle(R.drawable.efcd_title);
		setTitleBg(R.drawable.efcd_show_title_bg);
		btn_city.setText("");
		btn_city.setBackgroundResource(R.drawable.voice);
		btn_city.setVisibility(View.VISIBLE);
		getActivity().findViewById(R.id.ll_bottom).setVisibility(View.GONE);

		// Sets pdfDir, so it must come first; with pdfDir still null, openFile would throw on
		// lastIndexOf.
		getData();
		core = openFile(pdfDir);

		mDocView = new ReaderView(getActivity()) {

			@Override
			public boolean onSingleTapUp(MotionEvent event) {
				// Taps near the left or right edge turn the page
				if (event.getX() < super.getWidth() / TAP_PAGE_MARGIN) {
					super.moveToPrevious();
				} else if (event.getX() > super.getWidth() * (TAP_PAGE_MARGIN - 1) / TAP_PAGE_MARGIN) {
					super.moveToNext();
				}
				// The tap is always passed on to ReaderView, including after an edge tap has
				// already turned the page.
				return super.onSingleTapUp(event);
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2,
					float distanceX, float distanceY) {
				return super.onScroll(e1, e2, distanceX, distanceY);
			}

			// Each view given to these callbacks is cast to PageView, so the adapter must supply
			// only PageView instances.
			@Override
			protected void onSettle(View v) {
				((PageView) v).addHq();
			}

			@Override
			protected void onUnsettle(View v) {
				((PageView) v).removeHq();
			}

		};

		// If the PDF failed to open, the reader is never attached and only a toast is shown; the
		// share bar below is still inflated.
		if (core != null) {
			mDocView.setAdapter(new MuPDFPageAdapter(getActivity(), core));
			parent.addView(mDocView);
		} else {
			PromptManager.showToast(getActivity(), "PDF文件打开失败！");
		}

		// With a non-null root, View.inflate attaches the layout to parent and returns parent, so
		// findView searches the whole container.
		view = View.inflate(getActivity(), R.layout.item_shared_model, parent);
		findView();
		setListener();
	}

	private void findView() {
		iv_share = (ImageView) view.findViewById(R.id.iv_share);
		iv_flower = (ImageView) view.findViewById(R.id.iv_flower);
		iv_favorate = (ImageView) view.findViewById(R.id.iv_favorate);
	}

	private void getData() {
		Bundle bundle = getArguments();
		// Expects arguments carrying "contentId"; without a bundle this line throws.
		contentId = bundle.getString("contentId");
		fcdName = getByDb(contentId);

		// Opening the page both reports a view to the server and marks the topic as viewed in the
		// local database.
		new EnglishFcdEngine(getActivity()).addViewCount(handler, contentId);
		saveDbStatus(contentId);

		// For contentId "12" this gives fcdCacheUrl + "/topicList/12pdf.pdf", and mp3Dir ends in
		// "/topicList/12mp3.mp3".
		pdfDir = GloableParams.fcdCacheUrl + "/topicList/" + contentId + "pdf"
				+ ".pdf";
		mp3Dir = GloableParams.fcdCacheUrl + "/topicList/" + contentId + "mp3"
				+ ".mp3";
	}

	private String getByDb(String contentId2) {
		String title = "";
		Dao<FcdTopicInfo, Integer> tDao = new DataHelper(getActivity())
				.getTDao(FcdTopicInfo.class);
		try {
			List<FcdTopicInfo> list = tDao.queryForEq("ContentId",
					contentId2);
			// Expects at least one stored row for the id; only SQLException is caught, and in that
			// case the title stays "".
			title = list.get(0).Title;
		} catch (SQLException e) {
			e.printStackTrace();
		}

		return title;
	}

	private void saveDbStatus(String contentId2) {
		Dao<FcdTopicInfo, Integer> tDao = new DataHelper(getActivity())
				.getTDao(FcdTopicInfo.class);
		try {
			List<FcdTopicInfo> list = tDao.queryForEq("ContentId", contentId2);
			FcdTopicInfo fcdTopicInfo = list.get(0);
			fcdTopicInfo.isViewed = true;
			tDao.update(fcdTopicInfo);

			Log.v("devtag", "status update!");
		} catch (SQLException e) {
			e.printStackTrace();
		}

	}

	private void setListener() {
		btn_city.setOnClickListener(this);
		iv_share.setOnClickListener(this);
		iv_flower.setOnClickListener(this);
		iv_favorate.setOnClickListener(this);
	}

	private MuPDFCore openFile(String path) {
		int lastSlashPos = path.lastIndexOf('/');
		String file_name = new String(
				lastSlashPos == -1 ? path : path.substring(lastSlashPos + 1));
		System.out.println("Trying to open " + path);
		MuPDFCore core;
		try {
			// Any exception from opening makes this return null, which initContentViews checks
			// before attaching the reader.
			core = new MuPDFCore(path);
			// New file: drop the old outline data
			OutlineActivityData.set(null);
		} catch (Exception e) {
			System.out.println(e);
			return null;
		}
		return core;
	}

	public void onClick(View v) {

		switch (v.getId()) {

		case R.id.btn_city:
			// The player is created on the first tap and prepared synchronously from the local
			// file; on failure it is released and nulled, so the next tap tries again.
			if (player == null) {
				player = new MediaPlayer();
				try {
					player.setDataSource(mp3Dir);
					player.prepare();
				} catch (Exception e) {
					e.printStackTrace();
					player.release();
					player = null;
					PromptManager.showToast(getActivity(), "音频文件打开失败！");
					break;
				}
				player.start();
				btn_city.setBackgroundResource(R.drawable.stop);
			} else {
				// Later taps toggle pause and resume, switching the button image between the voice
				// and stop drawables.
				if (player.isPlaying()) {
					player.pause();
					btn_city.setBackgroundResource(R.drawable.voice);
				} else {
					player.start();
					btn_city.setBackgroundResource(R.drawable.stop);
				}
			}
			break;

		case R.id.iv_share:
			final AboutInfo aboutInfo = NcApplication.getAboutInfo();
			if (null == aboutInfo) {
				// Without cached AboutInfo the share text uses fixed wording; otherwise it adds
				// the share description and both store links.
				useUmeng("英语非常道精彩话题：" + fcdName + "，尽在示例学堂！");
			} else {
				useUmeng("英语非常道精彩话题：" + fcdName + "，尽在" + aboutInfo.ShareDescribe
						+ "；Android App：" + aboutInfo.AndroidURL + "；IOS App："
						+ aboutInfo.IOSURL);
			}
			
			/*** 增加监听回调 **/
			mController.registerListener(new SocializeListeners.SnsPostListener() {

				@Override
				public void onStart() {
				}

				@Override
				public void onComplete(SHARE_MEDIA platform, int stCode,
						SocializeEntity entity) {
					// After a completed share, the share count is sent to the server; success
					// comes back as code 38.
					new EnglishFcdEngine(getActivity()).
					setProgressPrompt("正在处理...").
					addSharedCount(handler, contentId);
					LogUtil.info(EnglishFcdShowFragment.class, "分享成功回调......");
				}
			});

			break;
		case R.id.iv_flower:

			// Flowers and favorites need a login; otherwise LoginActivity opens and nothing is
			// sent.
			if (!NcApplication.isLogin()) {
				intent = new Intent(getActivity(), LoginActivity.class);
				startActivity(intent);
				break;
			}

			new EnglishFcdEngine(getActivity()).
			setProgressPrompt("正在处理...").
			addFlower(handler, contentId);
			break;
		case R.id.iv_favorate:

			if (!NcApplication.isLogin()) {
				intent = new Intent(getActivity(), LoginActivity.class);
				startActivity(intent);
				break;
			}

			new EnglishFcdEngine(getActivity()).
			setProgressPrompt("正在处理...").
			addCollected(handler, contentId);
			break;
		}
	}

	/**
	 * Playback follows visibility: an existing player is paused on stop and started again on
	 * start if it was playing (wasPlaying).
	 */
	@Override
	public void onStart() {
		if (player != null && wasPlaying) {
			player.start();
		}
		super.onStart();
	}

	@Override
	public void onStop() {
		if (player != null) {
			// Read before pause() because isPlaying() is false afterwards.
			wasPlaying = player.isPlaying();
			player.pause();
		}
		super.onStop();
	};

	@Override
	public void onDestroyView() {
		if (player != null) {
			player.release();
		}
		// Nulled even when it was already null, so a later tap builds a fresh player instead of
		// using a released one.
		player = null;
		if (core != null) {
			core.onDestroy();
		}
		super.onDestroyView();
	}

	private Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			// Codes 33, 34 and 38 confirm flower, favorite and share; 7 logs the error description
			// carried in msg.obj; 8 shows the generic server-error toast.
			switch (msg.what) {
			case 33:
				PromptManager.showToast(getActivity(), "添加鲜花成功！");
				break;
			case 34:
				PromptManager.showToast(getActivity(), "添加收藏成功！");
				break;
			
			case 38:
				PromptManager.showToast(getActivity(), "分享成功！");
				break;
			case 7:
				if (msg != null) {
					CommonErrorException exception = (CommonErrorException) msg.obj;
					if (exception != null) {
						LogUtil.info(getClass(), exception.getDesString());
					}
				}
				break;
			case 8:
				if (msg != null) {
					PromptManager.showToast(getActivity(),
							R.string.server_exeception);
				}
				break;
			}
		}

	};

 }
