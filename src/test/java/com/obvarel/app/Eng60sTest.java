/*
 * Robolectric tests that drive the 60-second video list (Eng60sActivity) and its player
 * (VideoPlayFragment) against the stub server inherited from AppTestBase, checking the rows shown,
 * the player state and the requests the server receives. openList sets the shared fields main and
 * list, and the row, item and click helpers read through them, so each test calls openList first.
 * A test re-finds list whenever a tab or the player puts a different ListView in front. Request
 * counts are read before an action and compared after it, because the server is shared and earlier
 * tests may already have sent the same requests.
 */
package com.obvarel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.common.downloadmgr.DownloadMgr;
import com.example.playersdk.CCPlayer;
import com.obvarel.app.db.LoginBackInfo;
import com.obvarel.app.db.VideoInfo;
import com.obvarel.app.ui.Eng60sActivity;
import com.obvarel.app.ui.LoginActivity;
import com.obvarel.app.ui.VideoPlayFragment;
import com.obvarel.app.utils.VideoUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.ArrayList;
import java.util.List;

import stubserver.VideoApi;

/** The 60-second English videos (jobs V1 to V9) through Eng60sActivity, its fragments and the player. */
public class Eng60sTest extends AppTestBase {
	/**
	 * Used only as an upper bound (1024 * 1024 = 1048576 bytes) to show that a paused partial file
	 * stopped short of this size.
	 */
	private static final int VIDEO_SIZE = 1024 * 1024;
	/**
	 * Controller of the list activity; openList and v6 replace it, and player() reads the next
	 * started intent from it.
	 */
	private ActivityController<Eng60sActivity> main;
	/**
	 * The ListView the helpers read. It is null until openList runs, and it is reassigned when a
	 * tab or the player shows another list.
	 */
	private ListView list;

	@Test
	public void v1_videoList() throws Exception {
		openList();
		// newest first, grouped by month: the first group is "最新", the next one its month
		assertEquals("[bar 最新, 1, 2, 3, bar 2014.05, 4, 5, 6]", shown());
		assertEquals(0xfff7941e, ((ColorDrawable) row(0).findViewById(R.id.rl_date_bar).getBackground()).getColor());
		assertEquals(0xff89d24c, ((ColorDrawable) row(4).findViewById(R.id.rl_date_bar).getBackground()).getColor());
		// the May bar collapses its rows; the next page's May row stays collapsed, April's rows show
		click(4);
		// A collapsed row is built without a title view, so findViewById returns null.
		assertNull(row(5).findViewById(R.id.tv_video_title));
		loadMore();
		// loadMore only taps the footer and the page arrives asynchronously, so the test waits for
		// the row count to grow.
		idleUntil("page 2", () -> items().size() > 8);
		assertEquals("[bar 最新, 1, 2, 3, bar 2014.05, 4, 5, 6, 7, bar 2014.04, 8, 9, 10, bar 2014.03, 11, 12]", shown());
		// Index 8 is video 7, a May row from page 2, so it stays collapsed; index 10 is video 8,
		// the first April row, so it is expanded.
		assertFalse(item(8).expending);
		assertTrue(item(10).expending);
		assertEquals(0xff3e8efb, ((ColorDrawable) row(9).findViewById(R.id.rl_date_bar).getBackground()).getColor());
		// Tapping the May bar again expands it, so index 8 now has a title.
		click(4);
		assertEquals("How to Say Sorry", text(row(1), R.id.tv_video_title));
		assertEquals("Making a Phone Call", text(row(8), R.id.tv_video_title));
		loadMore();
		idleUntil("page 3", () -> items().size() > 16);
		// Counting this request before the tap lets the wait end on a new request even when an
		// earlier run already made one.
		String page4 = "GET /server/server/content/60s/1/4/6";
		int asked = server.requests(page4).size();
		loadMore();
		idleUntil("page 4", () -> server.requests(page4).size() > asked);
		// One more idle lets the fourth page's rows bind before the total is checked.
		idle();
		assertEquals(19, items().size());

		// by flowers, then by views: pages of 10, the next page only after a full one
		main.get().findViewById(R.id.tv_video_flower).performClick();
		// The ranked lists have no date bars, so exact counts of 10 and then 14 show full pages of
		// 10 and a shorter second page.
		idleUntil("by flowers", () -> items().size() == 10);
		assertOrdered(true);
		loadMore();
		idleUntil("by flowers, page 2", () -> items().size() == 14);
		assertOrdered(true);
		main.get().findViewById(R.id.tv_video_watch).performClick();
		idleUntil("by views", () -> items().size() == 10);
		assertOrdered(false);

		// a video watched in the player shows the viewed colour when the list comes back
		click(2);
		Intent play = nextStarted(main.get());
		assertEquals(VideoPlayFragment.class.getName(), play.getComponent().getClassName());
		// The player is built from the started intent and taken through its lifecycle, which is
		// what marks the video as viewed.
		Robolectric.buildActivity(VideoPlayFragment.class, play).setup().pause().stop().destroy();
		// Restarting the list activity makes it bind its rows again, so the watched row picks up
		// its new colour.
		main.pause().stop().restart().resume();
		assertEquals(0xff5795e8, ((TextView) row(2).findViewById(R.id.tv_video_title)).getCurrentTextColor());
		assertEquals(0xff1d1d1d, ((TextView) row(3).findViewById(R.id.tv_video_title)).getCurrentTextColor());
	}

	@Test
	public void v1_rankedVideoWithoutDate() throws Exception {
		openList();
		// the server's record of the video with the most flowers has no published date
		String date = VideoApi.publishedDate(server, 5, null);
		try {
			main.get().findViewById(R.id.tv_video_flower).performClick();
			idleUntil("by flowers", () -> items().size() == 10);
			assertEquals(5, item(0).ContentId);
			// The rendered row shows an empty date instead of failing on the missing value.
			assertEquals("", text(list.getChildAt(1), R.id.tv_video_date));
		} finally {
			VideoApi.publishedDate(server, 5, date);
		}
	}

	@Test
	public void v2_thumbnailFetchedOnce() throws Exception {
		String icon = "GET /server/60s/icon/1.png";
		// Counted before opening so that the later check only concerns this test's fetches.
		int before = server.requests(icon).size();
		openList();
		// The thumbnail is cached under the 60s root folder as video_<id>.png.
		File cached = new File(VideoUtils.get60sRootPath() + "video_1.png");
		idleUntil("thumbnail file", cached::exists);
		idle();
		int fetched = server.requests(icon).size();
		assertTrue(fetched > before);
		// the list opened again reads the picture from its file
		openList();
		idle();
		assertTrue(((ImageView) row(1).findViewById(R.id.iv_video_icon)).getDrawable() != null);
		// An unchanged count proves that the second opening read the cached file and made no new
		// request.
		assertEquals(fetched, server.requests(icon).size());
	}

	@Test
	public void v3_playModeSwitch() throws Exception {
		openList();
		View mode = main.get().findViewById(R.id.btn_city);
		// Offline mode is the starting state.
		assertEquals(R.drawable.switcher_offline, shadowOf(mode.getBackground()).getCreatedFromResId());
		mode.performClick();
		// The switch stores the mode in the app preferences, and the row tap then passes it to the
		// player in the intent.
		assertEquals(VideoUtils.CONST_PLAYMETHOD_ONLINE, NcApplication.APP_PREFERENCE.getInt(VideoUtils.PLAY_METHOD, -1));
		assertEquals(R.drawable.switcher_online, shadowOf(mode.getBackground()).getCreatedFromResId());
		click(1);
		assertEquals(VideoUtils.CONST_PLAYMETHOD_ONLINE, nextStarted(main.get()).getIntExtra(VideoUtils.PLAY_METHOD, -1));
		// online, the status icon plays too instead of downloading
		tapStatus(2);
		assertEquals(VideoPlayFragment.class.getName(), nextStarted(main.get()).getComponent().getClassName());
		// In online mode no download is registered under the video's URL.
		assertNull(DownloadMgr.getInstance().getDownload(item(2).getVideoUrl()));
		mode.performClick();
		assertEquals(VideoUtils.CONST_PLAYMETHOD_OFFLINE, VideoUtils.getCurrentPlayMethod());
		click(1);
		assertEquals(VideoUtils.CONST_PLAYMETHOD_OFFLINE, nextStarted(main.get()).getIntExtra(VideoUtils.PLAY_METHOD, -1));
	}

	@Test
	public void v4_downloadPauseResume() throws Exception {
		openList();
		String counted = "POST /server/server/content/60s/downloadtimes/add/2";
		int posted = server.requests(counted).size();
		VideoInfo v = item(2);
		File file = new File(VideoUtils.get60sRootPath() + "video_2.mp4");
		// Bytes are written to a sibling file with ".partial" appended until the download
		// completes.
		File partial = new File(file + ".partial");
		// The first tap starts the download, the second pauses it and the third resumes it.
		tapStatus(2);
		idleUntil("progress", () -> v.state == 2);
		View status = row(2);
		assertEquals(R.drawable.circle_buffer_w, shadowOf(((ImageView) status.findViewById(R.id.iv_video_status)).getDrawable()).getCreatedFromResId());
		assertEquals(String.valueOf(v.percent), text(status, R.id.tv_video_status));
		tapStatus(2);
		idleUntil("paused", () -> v.state == 3);
		// The condition holds once the partial file has the same length before and after a 100 ms
		// sleep, so the checks below see a file that is no longer being written.
		idleUntil("download stopped", () -> {
			long n = partial.length();
			Thread.sleep(100);
			return n == partial.length();
		});
		assertTrue(partial.length() > 0 && partial.length() < VIDEO_SIZE);
		assertFalse(file.exists());
		assertEquals(R.drawable.circle_pause_w, shadowOf(((ImageView) row(2).findViewById(R.id.iv_video_status)).getDrawable()).getCreatedFromResId());
		tapStatus(2);
		idleUntil("downloaded", () -> v.state == 4);
		// The finished file must match the bytes streamed directly from the video URL.
		assertTrue(Arrays.equals(readAll(new URL(v.getVideoUrl()).openStream()), Files.readAllBytes(file.toPath())));
		assertEquals(R.drawable.rplay, shadowOf(row(2).findViewById(R.id.iv_video_status).getBackground()).getCreatedFromResId());
		// One count POST for the whole download, even though it was paused and resumed.
		assertEquals(posted + 1, server.requests(counted).size());
	}

	@Test
	public void v5_favourites() throws Exception {
		openList();
		// Without a login, the favourites tab opens LoginActivity.
		main.get().findViewById(R.id.ll_bottom_tab3).performClick();
		assertEquals(LoginActivity.class.getName(), nextStarted(main.get()).getComponent().getClassName());
		login();
		// Videos are favourited in the order 3 then 1, and the tab lists them in that order as
		// "[3, 1]".
		for (int i : new int[] { 3, 1 }) {
			ActivityController<VideoPlayFragment> p = player(i);
			// Clearing old toasts keeps lastToast from matching the previous loop's message.
			ShadowToast.reset();
			p.get().findViewById(R.id.iv_favorate).performClick();
			idleUntil("favourite kept", () -> "已收藏.".equals(lastToast()));
			p.pause().stop().destroy();
		}
		main.get().findViewById(R.id.ll_bottom_tab3).performClick();
		idle();
		// The tab puts a different list in front, so the field is looked up again.
		list = (ListView) main.get().findViewById(R.id.xlv_ti_main);
		idleUntil("favourites", () -> data().getCount() == 2);
		assertEquals("[3, 1]", ids());
		assertEquals("Small Talk About Weather", text(row(0), R.id.tv_video_title));
	}

	@Test
	public void v6_downloadsTab() throws Exception {
		openList();
		tapStatus(1);
		idleUntil("video 1 downloaded", () -> VideoUtils.exist60sFile("video_1.mp4"));
		// Video 2 starts downloading and is not finished when the tab opens, so only video 1
		// counts as downloaded.
		tapStatus(2);
		main.get().findViewById(R.id.ll_bottom_tab2).performClick();
		idle();
		list = (ListView) main.get().findViewById(R.id.xlv_ti_main);
		assertEquals("[1]", ids());
		assertEquals(R.drawable.rplay, shadowOf(row(0).findViewById(R.id.iv_video_status).getBackground()).getCreatedFromResId());
		tapStatus(0);
		assertEquals(VideoPlayFragment.class.getName(), nextStarted(main.get()).getComponent().getClassName());
		ImageView downloading = (ImageView) main.get().findViewById(R.id.iv_downloading);
		// The downloading toggle switches the tab to in-progress downloads, where video 2 shows
		// the paused icon.
		downloading.performClick();
		assertEquals(R.drawable.downloading_s, shadowOf(downloading.getDrawable()).getCreatedFromResId());
		assertEquals("[2]", ids());
		assertEquals(R.drawable.circle_pause_w, shadowOf(((ImageView) row(0).findViewById(R.id.iv_video_status)).getDrawable()).getCreatedFromResId());
		// opened on the downloads tab (TAB_INDEX 1), as "my offline videos" opens it
		main = Robolectric.buildActivity(Eng60sActivity.class, new Intent().putExtra("TAB_INDEX", 1)).setup();
		list = (ListView) main.get().findViewById(R.id.xlv_ti_main);
		assertEquals("[1]", ids());
	}

	@Test
	public void v7_player() throws Exception {
		openList();
		String played = "POST /server/server/content/60s/playtimes/add/2";
		int plays = server.requests(played).size();
		// offline and not downloaded yet: the player downloads the video, then plays its file
		ActivityController<VideoPlayFragment> p = player(2);
		VideoPlayFragment a = p.get();
		CCPlayer view = (CCPlayer) a.findViewById(R.id.vv_media);
		a.findViewById(R.id.iv_play_big).performClick();
		idleUntil("downloaded and playing", () -> shadowOf(view).getVideoPath() != null);
		String file = VideoUtils.get60sRootPath() + "video_2.mp4";
		assertEquals(file, shadowOf(view).getVideoPath());
		assertEquals("下载完成", lastToast());
		// The player is only reported prepared here, after the download has finished and the file
		// path has been set.
		prepared(view, file);
		assertEquals(View.GONE, a.findViewById(R.id.pb_waiting).getVisibility());
		SeekBar bar = (SeekBar) a.findViewById(R.id.sb_position);
		// The bar counts seconds: 60000 ms of media gives a maximum of 60.
		idleUntil("seek bar in seconds", () -> bar.getMax() == 60);
		// pause, seek, resume
		a.findViewById(R.id.iv_ctrl).performClick();
		assertFalse(view.isPlaying());
		assertEquals(R.drawable.play_btn, shadowOf(((ImageView) a.findViewById(R.id.iv_play_big)).getDrawable()).getCreatedFromResId());
		drag(bar, 0.5f);
		// Dragging to half of the bar gives progress 30, so the position is 30 * 1000 = 30000 ms.
		int pos = view.getCurrentPosition();
		assertTrue(pos > 0);
		assertEquals(bar.getProgress() * 1000, pos);
		a.findViewById(R.id.iv_ctrl).performClick();
		assertTrue(view.isPlaying());
		// Minutes and seconds are shown without zero padding, so 30000 ms is shown as "0:30".
		String shown = (pos / 1000 / 60) + ":" + (pos / 1000 % 60);
		View shownAt = a.findViewById(R.id.tv_position);
		idleUntil("position shown", () -> shown.equals(((TextView) shownAt).getText().toString()));
		// full screen and back
		View top = a.findViewById(R.id.rl_top);
		a.findViewById(R.id.iv_screen).performClick();
		assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, top.getLayoutParams().height);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, a.getRequestedOrientation());
		a.findViewById(R.id.iv_screen).performClick();
		// Back in portrait, the top area is two thirds of the screen width tall, for example 480 *
		// 2 / 3 = 320.
		assertEquals(a.getWindowManager().getDefaultDisplay().getWidth() * 2 / 3, top.getLayoutParams().height);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, a.getRequestedOrientation());
		p.pause().stop().destroy();
		// played again from its file, at the kept position, and not counted as a new play
		VideoPlayFragment replay = player(2).get();
		replay.findViewById(R.id.iv_play_big).performClick();
		idle();
		CCPlayer again = (CCPlayer) replay.findViewById(R.id.vv_media);
		assertEquals(file, shadowOf(again).getVideoPath());
		assertEquals(pos, again.getCurrentPosition());
		assertEquals(plays, server.requests(played).size());

		// online: the stream of the video's CC id, and the play count rises
		main.get().findViewById(R.id.btn_city).performClick();
		VideoInfo v = item(3);
		// After this play the header should show the play count one higher than the list's value.
		String count = String.valueOf(v.PlayTimes + 1);
		VideoPlayFragment online = player(3).get();
		online.findViewById(R.id.iv_play_big).performClick();
		idle();
		// The stream URI is CCPlayer.STREAM_URL followed by the video's Streaming id.
		assertEquals(CCPlayer.STREAM_URL + v.Streaming, shadowOf((CCPlayer) online.findViewById(R.id.vv_media)).getVideoURIString());
		View header = header(online);
		idleUntil("play counted", () -> count.equals(text(header, R.id.tv_num_watch)));
	}

	@Test
	public void v7_declinedOnlinePlayCanStartLater() throws Exception {
		openList();
		main.get().findViewById(R.id.btn_city).performClick();
		// on a phone network the player asks before streaming
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Wi-Fi is removed and a connected mobile network is set, so the player asks before
		// streaming.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
		VideoPlayFragment a = player(3).get();
		CCPlayer view = (CCPlayer) a.findViewById(R.id.vv_media);
		a.findViewById(R.id.iv_play_big).performClick();
		idle();
		// Cancelling the dialog leaves the player without a URI.
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_cancel).performClick();
		assertNull(shadowOf(view).getVideoURIString());
		// The test expects the second tap to stream without another answer to a dialog.
		a.findViewById(R.id.iv_play_big).performClick();
		idle();
		assertEquals(CCPlayer.STREAM_URL + item(3).Streaming, shadowOf(view).getVideoURIString());
	}

	@Test
	public void v8_comments() throws Exception {
		openList();
		VideoPlayFragment a = player(6).get();
		// The comments are in the player's own XListView, which list now points to.
		list = (ListView) a.findViewById(R.id.xlv_ti_main);
		idleUntil("comments", () -> data().getCount() == 10);
		assertEquals("晓晓", text(row(0), R.id.tv_username));
		assertEquals("2014-06-23 09:1", text(row(0), R.id.tv_comment_date));
		loadMore();
		idleUntil("second page", () -> data().getCount() > 10);
		// The comment link is in the player's list header.
		View say = header(a).findViewById(R.id.tv_kkcomment);
		say.performClick();
		assertEquals(LoginActivity.class.getName(), nextStarted(a).getComponent().getClassName());
		login();
		say.performClick();
		assertEquals(View.VISIBLE, a.findViewById(R.id.rl_media_comment).getVisibility());
		EditText edit = (EditText) a.findViewById(R.id.et_media_comment);
		View send = a.findViewById(R.id.btn_media_comment);
		// Row 6 of the newest list is video 5, because rows 0 and 4 are date bars, so the comment
		// request goes to id 5.
		String added = "POST /server/server/comment/60s/5/add";
		int posted = server.requests(added).size();
		// Blank text and 151 characters are both refused with a toast, and neither reaches the
		// server.
		edit.setText("   ");
		send.performClick();
		assertEquals("评论内容不能为空.", lastToast());
		String mine = "好".repeat(150);
		edit.setText(mine + "!");
		send.performClick();
		assertEquals("评论内容不能超过150个字.", lastToast());
		assertEquals(posted, server.requests(added).size());
		edit.setText(mine);
		send.performClick();
		// The new comment is listed at the top, as row 0.
		idleUntil("comment listed", () -> mine.equals(text(row(0), R.id.tv_comment)));
		assertEquals("测试用户", text(row(0), R.id.tv_username));
		assertEquals("已评论.", lastToast());
		assertEquals(View.GONE, a.findViewById(R.id.rl_media_comment).getVisibility());
		// After a successful send the input area is hidden and its text cleared.
		assertEquals("", edit.getText().toString());
	}

	@Test
	public void v8_commentPhotoLoadsAfterItsRow() throws Exception {
		openList();
		VideoPlayFragment a = player(6).get();
		list = (ListView) a.findViewById(R.id.xlv_ti_main);
		idleUntil("comments", () -> data().getCount() == 10);
		// binding a row does not wait on the network for its photo
		ImageView photo = (ImageView) row(0).findViewById(R.id.iv_userhead);
		// Right after binding, the photo is still empty; it arrives later without blocking the
		// row.
		assertNull(photo.getDrawable());
		idleUntil("photo", () -> photo.getDrawable() instanceof BitmapDrawable);
	}

	@Test
	public void v9_flowerFavouriteShare() throws Exception {
		openList();
		// Video 3's flower count from the list plus one is expected in the header once a flower is
		// added.
		String flowers = String.valueOf(item(3).FlowerNumber + 1);
		VideoPlayFragment a = player(3).get();
		a.findViewById(R.id.iv_flower).performClick();
		assertEquals(LoginActivity.class.getName(), nextStarted(a).getComponent().getClassName());
		login();
		a.findViewById(R.id.iv_flower).performClick();
		idleUntil("flower", () -> "已添加.".equals(lastToast()));
		assertEquals(flowers, text(header(a), R.id.tv_num_flower));
		a.findViewById(R.id.iv_favorate).performClick();
		idleUntil("favourite", () -> "已收藏.".equals(lastToast()));
		String shared = "POST /server/server/content/60s/sharetimes/add/3";
		int shares = server.requests(shared).size();
		a.findViewById(R.id.iv_share).performClick();
		// Sharing is counted with one POST to the server.
		idleUntil("share counted", () -> server.requests(shared).size() == shares + 1);
	}

	@Test
	public void v5_keptLoginUnknownToServer() throws Exception {
		// The stored login has a ticket the server does not accept, so opening favourites ends
		// with the data-fail prompt.
		LoginBackInfo kept = new LoginBackInfo();
		kept.Email = uniqueEmail();
		kept.UserTicket = "expired";
		kept.UserId = "0";
		GloableParams.loginInfo = kept;
		openList();
		main.get().findViewById(R.id.ll_bottom_tab3).performClick();
		idleUntil("refused", () -> app.getString(R.string.prompt_data_fail).equals(lastToast()));
	}

	@Test
	public void v7_finishedVideoStartsAgain() throws Exception {
		openList();
		main.get().findViewById(R.id.btn_city).performClick();
		// Row 5 is video 4, so the count request path uses id 4.
		String played = "POST /server/server/content/60s/playtimes/add/4";
		int plays = server.requests(played).size();
		ActivityController<VideoPlayFragment> p = player(5);
		p.get().findViewById(R.id.iv_play_big).performClick();
		idle();
		CCPlayer view = (CCPlayer) p.get().findViewById(R.id.vv_media);
		MediaPlayer mp = prepared(view, shadowOf(view).getVideoURIString());
		SeekBar bar = (SeekBar) p.get().findViewById(R.id.sb_position);
		idleUntil("seek bar in seconds", () -> bar.getMax() == 60);
		drag(bar, 0.5f);
		// One second of main-looper time passes before and after completion, so the player's timed
		// updates can run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		shadowOf(view).getOnCompletionListener().onCompletion(mp);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// a seek after the end leaves the player paused once the media player reports it done
		drag(bar, 0.25f);
		// The view's position after the drag is passed to the MediaPlayer handed to onPrepared, so
		// the app's side sees the seek.
		mp.seekTo(view.getCurrentPosition());
		idle();
		assertFalse(view.isPlaying());
		p.pause().stop().destroy();
		// the next time it starts from the beginning, a new play
		VideoPlayFragment again = player(5).get();
		again.findViewById(R.id.iv_play_big).performClick();
		// Plus two: the first play and this new one from the start are both counted.
		idleUntil("a second play", () -> server.requests(played).size() == plays + 2);
		assertEquals(0, ((CCPlayer) again.findViewById(R.id.vv_media)).getCurrentPosition());
	}

	/** Starts the 60s screen and waits for the newest videos. */
	private void openList() throws Exception {
		main = Robolectric.buildActivity(Eng60sActivity.class).setup();
		list = (ListView) main.get().findViewById(R.id.xlv_ti_main);
		// The list loads asynchronously; the wait ends once the adapter holds any rows.
		idleUntil("newest videos", () -> !items().isEmpty());
	}

	/** Taps a row to start the player and builds the player's activity. */
	private ActivityController<VideoPlayFragment> player(int i) throws Exception {
		click(i);
		// The player's intent is the one started from the list activity by the tap.
		return Robolectric.buildActivity(VideoPlayFragment.class, nextStarted(main.get())).setup();
	}

	/** The player's list header (after XListView's own). */
	private static View header(VideoPlayFragment a) {
		ListView comments = (ListView) a.findViewById(R.id.xlv_ti_main);
		// Position 1 is the app's own header; a null convertView builds a fresh view from the
		// adapter.
		return comments.getAdapter().getView(1, null, comments);
	}

	/**
	 * The host's part for the player: Robolectric's VideoView has no MediaPlayer, so the test
	 * describes the source the app set to a MediaPlayer, prepares it and reports it prepared.
	 */
	private static MediaPlayer prepared(CCPlayer view, String source) throws Exception {
		// The source is registered with 60000 ms of media so that prepare() succeeds and reports
		// that duration.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), new ShadowMediaPlayer.MediaInfo(60000, 0));
		MediaPlayer mp = new MediaPlayer();
		mp.setDataSource(source);
		mp.prepare();
		// The view's duration is copied from the MediaPlayer, so the app reads the same 60000 ms
		// from the view.
		shadowOf(view).setDuration(mp.getDuration());
		// Calling the app's own prepared listener is what starts its playback and the seek bar.
		shadowOf(view).getOnPreparedListener().onPrepared(mp);
		return mp;
	}

	/** A finger put down and lifted at that fraction of the seek bar. */
	private static void drag(SeekBar bar, float fraction) {
		// x is the left padding plus the track width times the fraction; for example, padding 0,
		// width 200 and 0.5 give 100.
		float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * fraction;
		long t = SystemClock.uptimeMillis();
		// Down and up at the same spot and time, at half the bar's height, amount to a tap that
		// sets the progress.
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
	}

	private void tapStatus(int i) {
		row(i).findViewById(R.id.iv_video_status).performClick();
		// Idling lets the click's posted work run before the test checks the result.
		idle();
	}

	private String ids() {
		List<Integer> ids = new ArrayList<Integer>();
		for (VideoInfo v : items()) {
			ids.add(v.ContentId);
		}
		return ids.toString();
	}

	private ListAdapter data() {
		ListAdapter a = list.getAdapter();
		// XListView wraps its data in a header adapter, so unwrapping it makes positions match
		// data indices.
		return a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : a;
	}

	private List<VideoInfo> items() {
		List<VideoInfo> found = new ArrayList<VideoInfo>();
		// data() is read again on every pass, so rows added while the loop runs are counted.
		for (int i = 0; i < data().getCount(); i++) {
			found.add((VideoInfo) data().getItem(i));
		}
		return found;
	}

	private VideoInfo item(int i) {
		return (VideoInfo) data().getItem(i);
	}

	/** The rows as the list holds them: date bars by their text, videos by their id. */
	private String shown() {
		List<String> s = new ArrayList<String>();
		for (int i = 0; i < data().getCount(); i++) {
			s.add(item(i).datebar ? "bar " + text(row(i), R.id.tv_date_bar) : String.valueOf(item(i).ContentId));
		}
		return s.toString();
	}

	private View row(int i) {
		// A fresh view is built with a null convertView, not the row currently on screen.
		return data().getView(i, null, list);
	}

	private void click(int i) {
		// The adapter position is offset by the header count so that the list's click listener
		// gets the same position a real tap would give.
		list.performItemClick(row(i), i + list.getHeaderViewsCount(), i);
		idle();
	}

	/** Taps the list's footer ("查看更多"). */
	private void loadMore() {
		// The last adapter position is the footer, whose content view handles the tap.
		list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).findViewById(R.id.xlistview_footer_content).performClick();
	}

	private void assertOrdered(boolean byFlowers) {
		List<VideoInfo> items = items();
		for (int i = 1; i < items.size(); i++) {
			VideoInfo a = items.get(i - 1), b = items.get(i);
			assertFalse(a.datebar || b.datebar);
			// Each row must be at least equal to the next one, with no date bars in between.
			assertTrue(byFlowers ? a.FlowerNumber >= b.FlowerNumber : a.TimesViewed >= b.TimesViewed);
		}
	}

	private static byte[] readAll(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		// Read until read() returns -1; then the stream is closed and the bytes returned.
		for (int n; (n = in.read(buf)) != -1;) {
			out.write(buf, 0, n);
		}
		in.close();
		return out.toByteArray();
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}
}
