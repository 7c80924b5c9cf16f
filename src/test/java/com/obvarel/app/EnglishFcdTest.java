/*
 * Drives the English topic screens end to end under Robolectric: each test builds the real
 * activities, taps views or dispatches touch events, then waits on the main looper until a
 * condition on views, cache files or the server's request log holds. Server counters (downloads,
 * views, flowers, collections, shares) are read back through EnglishFcdEngine.getFcdList before
 * and after an action, so the checks compare changes rather than absolute values. The list helpers
 * map data row i to adapter position i + 1, because position 0 is the list's header, and find row
 * views relative to the first visible position. Topic files land in the topicList folder under
 * GloableParams.fcdCacheUrl: the partial file fcd_<id>.zip.partial, the zip fcd_<id>.zip, and the
 * extracted <id>pdf.pdf and <id>mp3.mp3. The list order lives in a static field, so it is reset
 * after every test.
 */
package com.obvarel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.artifex.mupdf.ReaderView;
import com.common.downloadmgr.DownloadMgr;
import com.common.downloadmgr.content.DownloadInfo;
import com.common.downloadmgr.content.DownloadStatus;
import com.common.downloadmgr.service.DownloadMgrService;
import com.common.downloadmgr.service.IDownloadMgrService;
import com.google.gson.reflect.TypeToken;
import com.obvarel.app.db.FcdSplashPics;
import com.obvarel.app.db.FcdTopicInfo;
import com.obvarel.app.db.ResponseInfo;
import com.obvarel.app.engine.AppInitEngine;
import com.obvarel.app.engine.EnglishFcdEngine;
import com.obvarel.app.engine.UserEngine;
import com.obvarel.app.ui.EnglishFcdActivity;
import com.obvarel.app.ui.EnglishFcdFragment;
import com.obvarel.app.ui.FcdSplash;
import com.obvarel.app.ui.LoginActivity;
import com.obvarel.app.ui.MainActivity;
import com.obvarel.app.ui.SplashActivity;
import com.obvarel.app.ui.XListView;
import com.obvarel.app.utils.json.GsonUtil;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubserver.StubServer;

/** English FCD (英语非常道): jobs F1 to F8 through EnglishFcdActivity, the download service and the server stand-in. */
public class EnglishFcdTest extends AppTestBase {
	private static final String ZIP_URL = "http://downloads.example/server/server/content/dao/download/";
	/**
	 * One picture URL handed straight to DownloadMgr by the download-manager tests, so they run
	 * without any topic list.
	 */
	private static final String PIC = "http://images.example/server/titlepage/1.jpg";

	/**
	 * Tests that click the flower or download order leave rankBy changed; without this reset the
	 * next test's first page would not come back as topics 13 down to 4.
	 */
	@After
	public void resetOrder() throws Exception {
		// the list's order is a static of EnglishFcdFragment
		setStatic(EnglishFcdFragment.class, "rankBy", "1");
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void f1_firstVisitShowsSplashThenTopics() throws Exception {
		// started as the start command starts the app: the title pages are downloaded at start-up
		System.setProperty("location.city", "上海市");
		SplashActivity start = Robolectric.buildActivity(SplashActivity.class).setup().get();
		Intent home = nextStarted(start);
		final File guide = new File(GloableParams.fcdCacheUrl + "guide");
		// Both conditions must hold: the first title page is in guide/splash and the temp folder
		// no longer exists.
		idleUntil("title pages sorted", () -> new File(guide, "splash/1.jpg").exists() && !new File(guide, "temp").exists());
		MainActivity main = Robolectric.buildActivity(MainActivity.class, home).setup().get();
		main.findViewById(R.id.iv_to_english_fcd).performClick();
		Intent first = nextStarted(main);
		// With the title pages present and no earlier visit, the topic button opens FcdSplash
		// rather than the list; the click at the end checks that a second visit goes straight to
		// the list.
		assertEquals("first visit", FcdSplash.class.getName(), first.getComponent().getClassName());
		FcdSplash splash = Robolectric.buildActivity(FcdSplash.class, first).setup().get();
		ImageView iv = (ImageView) ((ViewGroup) splash.findViewById(android.R.id.content)).getChildAt(0);
		// A width of 64 matches the downloaded title page, which f8 also checks in the guide.
		assertEquals(64, ((BitmapDrawable) iv.getDrawable()).getBitmap().getWidth());
		Intent next = nextStarted(splash);
		assertEquals(EnglishFcdActivity.class.getName(), next.getComponent().getClassName());
		// The splash finishes itself once it has started the list, so Back from the list does not
		// return to it.
		assertTrue(splash.isFinishing());
		XListView lv = topicList(Robolectric.buildActivity(EnglishFcdActivity.class, next).setup().get());
		assertEquals("Movies：电影英语", title(lv, 0));
		main.findViewById(R.id.iv_to_english_fcd).performClick();
		assertEquals(EnglishFcdActivity.class.getName(), nextStarted(main).getComponent().getClassName());
	}

	@Test
	public void f2_ordersRefreshAndLoadMore() throws Exception {
		EnglishFcdActivity act = Robolectric.buildActivity(EnglishFcdActivity.class).setup().get();
		XListView lv = topicList(act);
		// Page 1 holds ten topics, newest id first; the footer tap appends the last three, so
		// items() reaches 13.
		assertEquals(Arrays.asList(13, 12, 11, 10, 9, 8, 7, 6, 5, 4), ids(lv));
		footer(lv).performClick();
		idleUntil("page 2", () -> items(lv) == 13);
		assertEquals(Arrays.asList(3, 2, 1), ids(lv).subList(10, 13));
		// A pull to refresh drops the appended page, and the list falls back to ten rows.
		pullDown(lv);
		idleUntil("page 1 again", () -> items(lv) == 10);
		act.findViewById(R.id.iv_fcd_flower).performClick();
		idleUntil("by flowers", () -> ids(lv).get(0) == 5);
		// Each order button reloads page 1 in its own ranking; the waits key on the new first id,
		// because the row count stays at 10.
		assertEquals(Arrays.asList(5, 9, 2, 12, 7, 1, 11, 4, 13, 8), ids(lv));
		act.findViewById(R.id.iv_fcd_download).performClick();
		idleUntil("by downloads", () -> ids(lv).get(0) == 8);
		assertEquals(Arrays.asList(8, 3, 11, 6, 1, 13, 10, 2, 5, 12), ids(lv));
		// Load more keeps the current order, so page 2 by downloads continues with 4, 9, 7.
		footer(lv).performClick();
		idleUntil("downloads page 2", () -> items(lv) == 13);
		assertEquals(Arrays.asList(4, 9, 7), ids(lv).subList(10, 13));
	}

	@Test
	public void f2_failedLoadMoreAsksThatPageAgain() throws Exception {
		XListView lv = topicList(Robolectric.buildActivity(EnglishFcdActivity.class).setup().get());
		// With server.down set, the load-more request fails and the server error string appears as
		// the last toast.
		server.down = true;
		footer(lv).performClick();
		idleUntil("failure told", () -> app.getString(R.string.server_exeception).equals(lastToast()));
		server.down = false;
		// After the failure the footer's spinner is hidden and the header is still in place, so
		// the same footer tap can ask for page 2 again.
		assertEquals(View.INVISIBLE, footer(lv).findViewById(R.id.xlistview_footer_progressbar).getVisibility());
		assertEquals(View.VISIBLE, lv.getAdapter().getView(0, null, lv).findViewById(R.id.xlistview_header_content).getVisibility());
		footer(lv).performClick();
		idleUntil("page 2", () -> items(lv) == 13);
	}

	@Test
	public void f2_backFromGuideListsEachTopicOnce() throws Exception {
		EnglishFcdActivity act = Robolectric.buildActivity(EnglishFcdActivity.class).setup().get();
		XListView lv = topicList(act);
		footer(lv).performClick();
		idleUntil("page 2", () -> items(lv) == 13);
		// In the topic list btn_city opens the guide; tapping its first page returns, and the list
		// must show page 1 once, without the 13 rows loaded before.
		act.findViewById(R.id.btn_city).performClick();
		guide(act).getChildAt(0).performClick();
		XListView back = topicList(act);
		idleUntil("page 1", () -> items(back) == 10);
		assertEquals(Arrays.asList(13, 12, 11, 10, 9, 8, 7, 6, 5, 4), ids(back));
	}

	@Test
	public void f3_downloadPauseResumeUnzip() throws Exception {
		XListView lv = topicList(Robolectric.buildActivity(EnglishFcdActivity.class).setup().get());
		// Baselines are taken before the download so the final checks count only this test's
		// requests and counter change.
		int downloads = serverTopic(13).DownloadTimes;
		int requests = server.requests("GET /server/server/content/dao/download/13").size();
		File partial = new File(GloableParams.fcdCacheUrl + "/topicList/fcd_13.zip.partial");
		// The first tap starts the download; the status shows the pause icon until a progress
		// message swaps in the percent icon.
		tap(lv, 0);
		assertEquals(R.drawable.fcd_pause, icon(lv, 0));
		idleUntil("progress", () -> icon(lv, 0) == R.drawable.fcd_progress);
		assertTrue(Integer.parseInt(status(lv, 0).getText().toString()) < 100);
		// The second tap pauses, and the pause icon returns at once, but the download may still be
		// writing, hence waitStopped.
		tap(lv, 0);
		assertEquals(R.drawable.fcd_pause, icon(lv, 0));
		waitStopped(partial);
		if (icon(lv, 0) == R.drawable.fcd_progress) {
			// a progress message the download sent before it saw the pause shows the percent again;
			// the next tap pauses it for good
			tap(lv, 0);
		}
		assertEquals(R.drawable.fcd_pause, icon(lv, 0));
		// While paused there is no finished zip yet, only a non-empty partial file.
		assertFalse(new File(GloableParams.fcdCacheUrl + "topicList/fcd_13.zip").exists());
		assertTrue(partial.length() > 0);
		// The third tap resumes; the run ends with two GETs in total (start and resume) while the
		// server's download counter grows by only one.
		tap(lv, 0);
		idleUntil("finished", () -> icon(lv, 0) == R.drawable.fcd_play);
		// An mp3 of exactly 96000 bytes shows the zip arrived whole and was extracted.
		assertEquals(96000, new File(GloableParams.fcdCacheUrl + "topicList/13mp3.mp3").length());
		assertTrue(new File(GloableParams.fcdCacheUrl + "topicList/13pdf.pdf").exists());
		assertEquals(requests + 2, server.requests("GET /server/server/content/dao/download/13").size());
		assertEquals(downloads + 1, serverTopic(13).DownloadTimes);
	}

	@Test
	public void f3_idsOfEndedDownloadsAreGivenAgain() throws Exception {
		// each cancelled (or finished) task gives its id back, so downloads go on after 200 of them
		DownloadMgr mgr = DownloadMgr.getInstance();
		Handler h = new Handler(Looper.getMainLooper());
		// Each round adds a download and cancels it at once, using the id addDownload returned.
		for (int i = 0; i < 200; i++) {
			mgr.cancelDownload(mgr.addDownload(PIC, app, app.getCacheDir().getPath(), "1.jpg", h));
		}
		assertTrue(mgr.addDownload(PIC, app, app.getCacheDir().getPath(), "1.jpg", h) > 0);
	}

	@Test
	public void f3_unknownTotalStillDownloads() throws Exception {
		// a server that gives the total as "*": the download goes on with an unknown total
		final List<Integer> states = new ArrayList<Integer>();
		// Records each message's what code on the main looper, so the test can see which states
		// the download went through.
		Handler h = new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message msg) {
				states.add(msg.what);
			}
		};
		// totalUnknown is static on StubServer, so the finally block must clear it or later tests
		// would get the same replies.
		StubServer.totalUnknown = true;
		try {
			DownloadMgr.getInstance().addDownload(PIC, app, app.getCacheDir().getPath(), "1.jpg", h);
			idleUntil("finished", () -> states.contains(DownloadStatus.finished));
		} finally {
			StubServer.totalUnknown = false;
		}
		// Finishing is not enough: the download must also never have reported the unknown status
		// on the way.
		assertFalse(states.contains(DownloadStatus.unknown));
	}

	@Test
	public void f3_destroyedServiceStartsNoDownload() throws Exception {
		// the service goes while its check timer is pending: the task is paused and does not start
		ServiceController<DownloadMgrService> service = Robolectric.buildService(DownloadMgrService.class).create();
		DownloadInfo task = new DownloadInfo(PIC, new File(app.getCacheDir(), "1.jpg").getPath());
		// The download is added through the binder interface as a client would, and the task
		// object is kept so its status can be read after destroy.
		IDownloadMgrService.Stub.asInterface(service.get().onBind(null)).addDownload(PIC, task, 1);
		service.destroy();
		// Five seconds of looper time lets any delayed check that was pending at destroy run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals(DownloadStatus.paused, task.status);
		assertFalse(new File(task.filePartial).exists());
	}

	@Test
	public void f3_finishedInAnotherOrderIsUnzipped() throws Exception {
		EnglishFcdActivity act = Robolectric.buildActivity(EnglishFcdActivity.class).setup().get();
		XListView lv = topicList(act);
		// The tap starts topic 13; its status messages then arrive while another order is shown.
		tap(lv, 0);
		// by flowers the newest topic is not among the rows shown while it downloads
		act.findViewById(R.id.iv_fcd_flower).performClick();
		idleUntil("by flowers", () -> ids(lv).get(0) != 13);
		idleUntil("unzipped", () -> new File(GloableParams.fcdCacheUrl + "topicList/13mp3.mp3").length() == 96000);
		act.findViewById(R.id.iv_fcd_new).performClick();
		idleUntil("newest", () -> ids(lv).get(0) == 13);
		// Back in the newest order, the row must show the play icon for the topic finished while
		// it was off the list.
		assertEquals(R.drawable.fcd_play, icon(lv, 0));
	}

	@Test
	public void f4_readPdfPlayMp3MarkViewed() throws Exception {
		EnglishFcdActivity act = Robolectric.buildActivity(EnglishFcdActivity.class).setup().get();
		XListView lv = topicList(act);
		// Row 2 is topic 11 on page 1; its files must exist before a tap can open the reader.
		download(lv, 2);
		int views = serverTopic(11).ViewTimes;
		int posts = server.requests("POST /server/server/content/dao/timesviewed/add/11").size();
		// Registers a 60-second media entry with no preparation delay for the extracted mp3; the
		// shadow player plays only data sources it has been told about.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(GloableParams.fcdCacheUrl + "/topicList/11mp3.mp3"),
				new ShadowMediaPlayer.MediaInfo(60000, 0));
		tap(lv, 2);
		ReaderView reader = reader(act);
		assertEquals("1 / 5", page(reader));
		// Taps at 95%, 50% and 5% of the width: the right edge turns forward, the middle does
		// nothing, the left edge turns back.
		tapAt(reader, 0.95f);
		assertEquals("2 / 5", page(reader));
		tapAt(reader, 0.5f);
		assertEquals("2 / 5", page(reader));
		tapAt(reader, 0.05f);
		assertEquals("1 / 5", page(reader));
		// In the reader btn_city is the sound button; its background switches between stop and
		// voice as playback starts and stops.
		View sound = act.findViewById(R.id.btn_city);
		sound.performClick();
		assertEquals(R.drawable.stop, shadowOf(sound.getBackground()).getCreatedFromResId());
		assertTrue(player(act).isPlaying());
		sound.performClick();
		assertEquals(R.drawable.voice, shadowOf(sound.getBackground()).getCreatedFromResId());
		assertFalse(player(act).isPlaying());
		// Opening the topic posts one view to the server; the wait compares the request count with
		// the baseline, not with a fixed number.
		idleUntil("view posted", () -> server.requests("POST /server/server/content/dao/timesviewed/add/11").size() == posts + 1);
		assertEquals(views + 1, serverTopic(11).ViewTimes);
		act.onBackPressed();
		XListView back = topicList(act);
		// Back on the list, the viewed topic's title is drawn in 0xff00ff0c while the unviewed row
		// 1 stays white.
		assertEquals(0xff00ff0c, titleView(back, 2).getCurrentTextColor());
		assertEquals(0xffffffff, titleView(back, 1).getCurrentTextColor());
	}

	@Test
	public void f4_extractedFilesGoneAsksForNewDownload() throws Exception {
		XListView lv = topicList(Robolectric.buildActivity(EnglishFcdActivity.class).setup().get());
		download(lv, 3);
		int requests = server.requests("GET /server/server/content/dao/download/10").size();
		// With its pdf gone the topic cannot open; the tap shows the failure toast and resets the
		// row to the download icon.
		new File(GloableParams.fcdCacheUrl + "topicList/10pdf.pdf").delete();
		tap(lv, 3);
		assertEquals("下载失败！请重新下载！", lastToast());
		assertEquals(R.drawable.fcd_download, icon(lv, 3));
		download(lv, 3);
		// Downloading again costs exactly one more GET.
		assertEquals(requests + 1, server.requests("GET /server/server/content/dao/download/10").size());
	}

	@Test
	public void f4_unreadableFilesAreTold() throws Exception {
		EnglishFcdActivity act = Robolectric.buildActivity(EnglishFcdActivity.class).setup().get();
		XListView lv = topicList(act);
		download(lv, 1);
		// Overwrites the extracted pdf with plain text so opening it fails.
		Files.write(new File(GloableParams.fcdCacheUrl + "topicList/12pdf.pdf").toPath(), "not a PDF".getBytes());
		tap(lv, 1);
		idleUntil("told", () -> "PDF文件打开失败！".equals(lastToast()));
		// the host describes no media for the mp3: it does not decode
		View sound = act.findViewById(R.id.btn_city);
		sound.performClick();
		assertEquals("音频文件打开失败！", lastToast());
		// The sound button stays on voice because playback never began.
		assertEquals(R.drawable.voice, shadowOf(sound.getBackground()).getCreatedFromResId());
	}

	@Test
	public void f5_flowerCollectShareNeedLogin() throws Exception {
		EnglishFcdActivity act = Robolectric.buildActivity(EnglishFcdActivity.class).setup().get();
		XListView lv = topicList(act);
		download(lv, 1);
		tap(lv, 1);
		reader(act);
		// Flower posts are counted first to prove none are sent while logged out.
		int flowers = server.requests("POST /server/server/content/dao/flower").size();
		act.findViewById(R.id.iv_flower).performClick();
		assertEquals(LoginActivity.class.getName(), nextStarted(act).getComponent().getClassName());
		act.findViewById(R.id.iv_favorate).performClick();
		assertEquals(LoginActivity.class.getName(), nextStarted(act).getComponent().getClassName());
		assertEquals(flowers, server.requests("POST /server/server/content/dao/flower").size());
		// After login the same buttons, and share, each raise their server counter by one.
		login();
		FcdTopicInfo before = serverTopic(12);
		act.findViewById(R.id.iv_flower).performClick();
		idleUntil("flower toast", () -> "添加鲜花成功！".equals(lastToast()));
		act.findViewById(R.id.iv_favorate).performClick();
		idleUntil("collect toast", () -> "添加收藏成功！".equals(lastToast()));
		act.findViewById(R.id.iv_share).performClick();
		idleUntil("share toast", () -> "分享成功！".equals(lastToast()));
		FcdTopicInfo after = serverTopic(12);
		assertEquals(before.FlowerNumber + 1, after.FlowerNumber);
		assertEquals(before.CollectedTimes + 1, after.CollectedTimes);
		assertEquals(before.ShareTimes + 1, after.ShareTimes);
	}

	@Test
	public void f6_collectionListsDownloadsAndReads() throws Exception {
		EnglishFcdActivity act = Robolectric.buildActivity(EnglishFcdActivity.class).setup().get();
		topicList(act);
		act.findViewById(R.id.ll_bottom_tab3).performClick();
		assertEquals(LoginActivity.class.getName(), nextStarted(act).getComponent().getClassName());
		login();
		// A one-slot array lets the handler hand the reply back to the test.
		final Message[] got = new Message[1];
		Handler h = handler(got);
		for (String id : new String[] { "3", "7" }) {
			got[0] = null;
			// Topics 3 and 7 are collected straight through the engine; got is cleared first so
			// each wait needs a fresh reply with code 34.
			new EnglishFcdEngine(app).addCollected(h, id);
			idleUntil("collected " + id, () -> got[0] != null && got[0].what == 34);
		}
		// Opening the tab again after login lists the collection as 3 then 7.
		act.findViewById(R.id.ll_bottom_tab3).performClick();
		XListView lv = rows(act, R.id.lv_collected_list);
		assertEquals(Arrays.asList(3, 7), ids(lv));
		// Row 1 (topic 7) is downloaded from the collection tab; a second tap then opens the
		// reader.
		tap(lv, 1);
		idleUntil("downloaded and unzipped", () -> icon(lv, 1) == R.drawable.fcd_play
				&& new File(GloableParams.fcdCacheUrl + "topicList/7mp3.mp3").exists());
		tap(lv, 1);
		assertEquals("1 / 5", page(reader(act)));
	}

	@Test
	public void f6_emptyCollectionAnswer() throws Exception {
		// An empty 200 body is queued in server.once under the collected-list request;
		// getCollectedList must then answer with code 35 and no object.
		server.once.put("GET /server/server/content/dao/collected", new StubServer.Reply(200, "application/json; charset=utf-8", new byte[0]));
		Message got = reply(h -> new UserEngine(app).getCollectedList(h));
		assertEquals(35, got.what);
		assertNull(got.obj);
	}

	@Test
	public void f6_collectedTopicShowsProgress() throws Exception {
		EnglishFcdActivity act = Robolectric.buildActivity(EnglishFcdActivity.class).setup().get();
		topicList(act);
		login();
		final Message[] got = new Message[1];
		new EnglishFcdEngine(app).addCollected(handler(got), "13");
		idleUntil("collected", () -> got[0] != null && got[0].what == 34);
		act.findViewById(R.id.ll_bottom_tab3).performClick();
		XListView lv = rows(act, R.id.lv_collected_list);
		// Topic 13 from the collection tab shows progress while it downloads, and a second tap
		// pauses it.
		tap(lv, 0);
		idleUntil("progress", () -> icon(lv, 0) == R.drawable.fcd_progress);
		tap(lv, 0);
		assertEquals(R.drawable.fcd_pause, icon(lv, 0));
	}

	@Test
	public void f7_finishedAndUnfinishedTabsResume() throws Exception {
		EnglishFcdActivity act = Robolectric.buildActivity(EnglishFcdActivity.class).setup().get();
		XListView lv = topicList(act);
		// Topic 12 is finished and topic 13 is paused part-way, which gives one entry to each
		// downloads tab.
		download(lv, 1);
		tap(lv, 0);
		idleUntil("progress", () -> icon(lv, 0) == R.drawable.fcd_progress);
		tap(lv, 0);
		waitStopped(new File(GloableParams.fcdCacheUrl + "topicList/fcd_13.zip.partial"));
		act.findViewById(R.id.ll_bottom_tab2).performClick();
		XListView downloads = rows(act, R.id.lv_download_List);
		assertEquals(Arrays.asList(12), ids(downloads));
		act.findViewById(R.id.rl_download_unfinish).performClick();
		// After the tab switch the list shows only the paused topic.
		idle();
		assertEquals(Arrays.asList(13), ids(downloads));
		tap(downloads, 0);
		// Tapping the paused row resumes it; once done it leaves the unfinished list, and the
		// finished tab then lists both, newest first.
		idleUntil("resumed and finished", () -> items(downloads) == 0
				&& new File(GloableParams.fcdCacheUrl + "topicList/13mp3.mp3").length() == 96000);
		act.findViewById(R.id.rl_download_finished).performClick();
		idle();
		assertEquals(Arrays.asList(13, 12), ids(downloads));
	}

	@Test
	public void f7_finishedWhileOtherTabShown() throws Exception {
		EnglishFcdActivity act = Robolectric.buildActivity(EnglishFcdActivity.class).setup().get();
		pauseNewest(topicList(act));
		XListView downloads = unfinished(act);
		// The download resumes from the unfinished tab, then the finished tab is shown empty; it
		// must pick up topic 13 when the download completes.
		tap(downloads, 0);
		// the finished tab, empty, shows while the resumed download finishes
		act.findViewById(R.id.rl_download_finished).performClick();
		idleUntil("finished and listed", () -> items(downloads) == 1);
		assertEquals(Arrays.asList(13), ids(downloads));
	}

	@Test
	public void f7_progressOfRowBelowTheShown() throws Exception {
		EnglishFcdActivity act = Robolectric.buildActivity(EnglishFcdActivity.class).setup().get();
		XListView lv = topicList(act);
		// Scrolls each row into view before downloading it, because row() needs the row to be a
		// laid-out child.
		for (int i = 1; i <= 5; i++) {
			lv.setSelection(i);
			idle();
			download(lv, i);
		}
		act.findViewById(R.id.ll_bottom_tab2).performClick();
		XListView downloads = rows(act, R.id.lv_download_List);
		downloads.setSelection(4);
		idle();
		// Position 5 is data row 4 because of the header; its id is read before its files are
		// deleted.
		int id = ((FcdTopicInfo) downloads.getItemAtPosition(5)).ContentId;
		for (String f : new String[] { "fcd_" + id + ".zip", id + "pdf.pdf", id + "mp3.mp3" }) {
			new File(GloableParams.fcdCacheUrl + "topicList/" + f).delete();
		}
		// the last row downloads again while the list shows its first rows
		tap(downloads, 4);
		// The wait checks only the file, because the row's view may be reused for another position
		// by then.
		downloads.setSelection(0);
		idle();
		idleUntil("downloaded again", () -> new File(GloableParams.fcdCacheUrl + "topicList/" + id + "pdf.pdf").exists());
	}

	@Test
	public void f7_finishedAfterLeavingTheTab() throws Exception {
		EnglishFcdActivity act = Robolectric.buildActivity(EnglishFcdActivity.class).setup().get();
		// The resumed download must still finish after Back leaves the downloads tab, and the
		// topic list then shows it as playable.
		pauseNewest(topicList(act));
		tap(unfinished(act), 0);
		act.onBackPressed();
		XListView topics = topicList(act);
		idleUntil("finished", () -> icon(topics, 0) == R.drawable.fcd_play);
		assertTrue(new File(GloableParams.fcdCacheUrl + "topicList/13pdf.pdf").exists());
	}

	@Test
	public void f8_guideShowsStartUpPicturesAndReturns() throws Exception {
		EnglishFcdActivity act = Robolectric.buildActivity(EnglishFcdActivity.class).setup().get();
		topicList(act);
		act.findViewById(R.id.btn_city).performClick();
		ViewPager vp = guide(act);
		// With no title pages stored the guide has seven pages, with one dot for each.
		assertEquals(7, vp.getAdapter().getCount());
		assertEquals(7, ((ViewGroup) act.findViewById(R.id.ll_guide_dots)).getChildCount());
		vp.getChildAt(0).performClick();
		topicList(act);
		assertEquals(View.VISIBLE, act.findViewById(R.id.ll_bottom).getVisibility());
		// Once the title pages are stored, the guide shows two pages built from them; 64 is the
		// width of the downloaded picture.
		startUpPictures();
		act.findViewById(R.id.btn_city).performClick();
		vp = guide(act);
		assertEquals(2, vp.getAdapter().getCount());
		assertEquals(64, ((BitmapDrawable) vp.getChildAt(0).getBackground()).getBitmap().getWidth());
		vp.getChildAt(0).performClick();
		topicList(act);
	}

	/** Puts the title pages where SplashActivity leaves them: the first in guide/splash, the others in guide. */
	private void startUpPictures() throws Exception {
		final Message[] got = new Message[1];
		// Asks the server for the title-page list, then parses the raw JSON in got[0].obj as a
		// ResponseInfo of FcdSplashPics.
		new AppInitEngine(app).getFcdInitPics(handler(got));
		idleUntil("title pages", () -> got[0] != null);
		ResponseInfo<List<FcdSplashPics>> info = GsonUtil.fromJson(new TypeToken<ResponseInfo<List<FcdSplashPics>>>() {
		}.getType(), (String) got[0].obj);
		final List<Integer> done = new ArrayList<Integer>();
		// Records arg1 of every message with code 4; the wait ends when one such message has
		// arrived for each picture.
		Handler h = new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message msg) {
				if (msg.what == 4) {
					done.add(msg.arg1);
				}
			}
		};
		for (FcdSplashPics p : info.Data) {
			// Title page 1 goes to guide/splash and the others to guide, each saved as
			// <TitlePageId>.jpg, the layout f1 waits for.
			DownloadMgr.getInstance().addDownload("http://images.example/server/" + p.ImgURL, app,
					GloableParams.fcdCacheUrl + (p.TitlePageId == 1 ? "guide/splash" : "guide"), p.TitlePageId + ".jpg", h);
		}
		idleUntil("title pages downloaded", () -> done.size() == info.Data.size());
	}

	/**
	 * Message.obtain copies the message because the looper recycles the original once
	 * handleMessage returns; the copy keeps what and obj readable afterwards.
	 */
	private static Handler handler(final Message[] got) {
		return new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message msg) {
				got[0] = Message.obtain(msg);
			}
		};
	}

	/** The topic with its counters as the server lists it. */
	private FcdTopicInfo serverTopic(int id) throws Exception {
		// Lists the topics fresh on each call, so two calls give before and after values of the
		// same counters.
		final Message[] got = new Message[1];
		new EnglishFcdEngine(app).getFcdList(handler(got), "1", "1", "100");
		idleUntil("topics", () -> got[0] != null);
		// Scans the returned list for the id; a missing topic fails the test with an
		// AssertionError.
		for (Object o : (List<?>) got[0].obj) {
			if (((FcdTopicInfo) o).ContentId == id) {
				return (FcdTopicInfo) o;
			}
		}
		throw new AssertionError("no topic " + id);
	}

	private static XListView topicList(EnglishFcdActivity act) throws Exception {
		return rows(act, R.id.lv_fcd_topic);
	}

	/** The list with its rows laid out. */
	private static XListView rows(final EnglishFcdActivity act, final int id) throws Exception {
		// Waits until the view exists and has more than one child, so at least one row is laid out
		// besides the header.
		idleUntil("list", () -> act.findViewById(id) != null && ((XListView) act.findViewById(id)).getChildCount() > 1);
		return (XListView) act.findViewById(id);
	}

	private static int items(XListView lv) {
		ListAdapter a = lv.getAdapter();
		// Counts data rows only: for example an adapter count of 12 with one header and one footer
		// gives 10; a list with no adapter yet counts as 0.
		return a == null ? 0 : a.getCount() - lv.getHeaderViewsCount() - lv.getFooterViewsCount();
	}

	private static List<Integer> ids(XListView lv) {
		List<Integer> ids = new ArrayList<Integer>();
		for (int i = 0; i < items(lv); i++) {
			// Adapter position i + 1 holds data row i, because position 0 is the header.
			ids.add(((FcdTopicInfo) lv.getItemAtPosition(i + 1)).ContentId);
		}
		return ids;
	}

	private static View row(XListView lv, int i) {
		// The child index is the adapter position minus the first visible position: with position
		// 4 first, row 4 (position 5) is child 1; a row out of view gives null.
		return lv.getChildAt(i + 1 - lv.getFirstVisiblePosition());
	}

	private static void tap(XListView lv, int i) {
		// Passes both position and id as i + 1, so the click listener sees the same position as a
		// real tap on that row.
		lv.performItemClick(row(lv, i), i + 1, i + 1);
	}

	private static TextView status(XListView lv, int i) {
		return (TextView) row(lv, i).findViewById(R.id.tv_fcdtopic_status);
	}

	private static int icon(XListView lv, int i) {
		// The status view's background resource id tells the row's state: download, progress,
		// pause or play icon.
		return shadowOf(status(lv, i).getBackground()).getCreatedFromResId();
	}

	private static TextView titleView(XListView lv, int i) {
		// A row shows its title in one of three TextViews; the first visible one is taken, and a
		// row with none fails the test.
		for (int id : new int[] { R.id.tv_fcdtopic_left, R.id.tv_fcdtopic_center, R.id.tv_fcdtopic_right }) {
			if (row(lv, i).findViewById(id).getVisibility() == View.VISIBLE) {
				return (TextView) row(lv, i).findViewById(id);
			}
		}
		throw new AssertionError("no title in row " + i);
	}

	private static String title(XListView lv, int i) {
		return titleView(lv, i).getText().toString();
	}

	/** Downloads a row's topic from the list and waits for its files. */
	private static void download(XListView lv, int i) throws Exception {
		// The id is read first so the wait can check that topic's pdf by name.
		final int id = ((FcdTopicInfo) lv.getItemAtPosition(i + 1)).ContentId;
		tap(lv, i);
		// Both the play icon and the extracted pdf are required before the download counts as
		// done.
		idleUntil("topic " + id + " downloaded", () -> icon(lv, i) == R.drawable.fcd_play
				&& new File(GloableParams.fcdCacheUrl + "topicList/" + id + "pdf.pdf").exists());
	}

	/** Starts the newest topic's download from the list and pauses it. */
	private static void pauseNewest(XListView lv) throws Exception {
		tap(lv, 0);
		idleUntil("progress", () -> icon(lv, 0) == R.drawable.fcd_progress);
		tap(lv, 0);
		waitStopped(new File(GloableParams.fcdCacheUrl + "topicList/fcd_13.zip.partial"));
	}

	/** The downloads tab's unfinished topics. */
	private static XListView unfinished(EnglishFcdActivity act) throws Exception {
		act.findViewById(R.id.ll_bottom_tab2).performClick();
		// The tab's views appear only after the click is handled, so the unfinished button is
		// waited for before it is tapped.
		idleUntil("downloads tab", () -> act.findViewById(R.id.rl_download_unfinish) != null);
		act.findViewById(R.id.rl_download_unfinish).performClick();
		return rows(act, R.id.lv_download_List);
	}

	/** Waits until a paused download has stopped writing. */
	private static void waitStopped(final File partial) throws Exception {
		// Samples the partial file's length every 150 ms and stops once two samples match; the
		// first sample is compared with -1, so at least two are taken, and a missing file reads as
		// length 0.
		final long[] last = { -1 };
		idleUntil("the download to stop", () -> {
			long n = partial.length();
			boolean same = n == last[0];
			last[0] = n;
			Thread.sleep(150);
			return same;
		});
	}

	/** The footer of the list (its tap loads more). */
	private static View footer(XListView lv) {
		// The footer is the adapter's last position; for that position getView returns the footer
		// view itself, whose content area takes the click.
		View footer = lv.getAdapter().getView(lv.getAdapter().getCount() - 1, null, lv);
		return footer.findViewById(R.id.xlistview_footer_content);
	}

	/** Pulls the list down from its top and lets go. */
	private static void pullDown(XListView lv) {
		long t = SystemClock.uptimeMillis();
		// Down near the top at y 10, moves to y 150 and 300, and up at 300: a 290-pixel drag over
		// 150 ms.
		lv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 10, 0));
		lv.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 50, 150, 0));
		lv.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 50, 300, 0));
		lv.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 50, 300, 0));
	}

	private static ReaderView reader(final EnglishFcdActivity act) throws Exception {
		final ReaderView[] found = new ReaderView[1];
		// Waits for a ReaderView child of the content frame that has been laid out (width above
		// 0), because tapAt needs its width.
		idleUntil("the PDF", () -> {
			ViewGroup content = (ViewGroup) act.findViewById(R.id.rl_base_content);
			for (int i = 0; content != null && i < content.getChildCount(); i++) {
				if (content.getChildAt(i) instanceof ReaderView && content.getChildAt(i).getWidth() > 0) {
					found[0] = (ReaderView) content.getChildAt(i);
				}
			}
			return found[0] != null;
		});
		return found[0];
	}

	private static String page(ReaderView reader) {
		// The page label is the reader's first child, with text such as "1 / 5".
		return ((TextView) reader.getChildAt(0)).getText().toString();
	}

	/** A tap at a fraction of the reader's width (the left and right fifths turn the page). */
	private static void tapAt(ReaderView reader, float part) {
		// For example, part 0.95 on a 400-pixel-wide reader taps at x 380; y stays at 5.
		float x = reader.getWidth() * part;
		long t = SystemClock.uptimeMillis();
		reader.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 5, 0));
		// Down and up 20 ms apart at the same point read as a tap, not a drag.
		reader.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x, 5, 0));
	}

	/** The show page's MediaPlayer. */
	private static android.media.MediaPlayer player(EnglishFcdActivity act) throws Exception {
		// Reads the private player field of the fragment in fragment_container by reflection; it
		// throws if that fragment has no such field.
		Object show = act.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
		Field f = show.getClass().getDeclaredField("player");
		f.setAccessible(true);
		return (android.media.MediaPlayer) f.get(show);
	}

	private static ViewPager guide(final EnglishFcdActivity act) throws Exception {
		idleUntil("the guide", () -> act.findViewById(R.id.vp_guide) != null
				&& ((ViewPager) act.findViewById(R.id.vp_guide)).getChildCount() > 0);
		// While the guide shows, the bottom tab bar must be hidden.
		assertEquals(View.GONE, act.findViewById(R.id.ll_bottom).getVisibility());
		return (ViewPager) act.findViewById(R.id.vp_guide);
	}
}
