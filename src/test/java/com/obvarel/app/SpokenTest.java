/*
 * Runs the spoken English screens end to end. open builds SpokenActivity and waits for its episode
 * list. row, text and image read the list's views after a short idle. download taps a row's icon
 * and waits for the zip and the play icon. study opens the episode screen from the intent that a
 * row's click started. An episode id such as 101 maps to episode_101.zip under
 * VideoUtils.getEpiRootPath(), and server request counts are compared before and after. The
 * controller field holds the current SpokenActivity so that study can pause and stop it and a test
 * can restart it. tracks registers the lengths of an episode's two tracks and collects every
 * MediaPlayer created after it is called.
 */
package com.obvarel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.common.downloadmgr.DownloadMgr;
import com.common.downloadmgr.content.DownloadInfo;
import com.obvarel.app.db.EpisodeInfo;
import com.obvarel.app.engine.EpisodeEngine;
import com.obvarel.app.ui.LoginActivity;
import com.obvarel.app.ui.SpokenActivity;
import com.obvarel.app.ui.SpokenEpisodeActivity;
import com.obvarel.app.utils.VideoUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipFile;

/** Spoken English (口语): SpokenActivity, its fragments, SpokenEpisodeActivity, the download service and the server. */
public class SpokenTest extends AppTestBase {
	/**
	 * Prefix of the download key. The test looks a download up by this prefix plus the episode id,
	 * double slash included.
	 */
	private static final String ZIP_URL = "http://app.example/server/server//content/spoken/download/";
	private ActivityController<SpokenActivity> controller;

	@Test
	public void k1_episodeLists() throws Exception {
		SpokenActivity act = open();
		ListView list = list(act);
		assertEquals(3, list.getAdapter().getCount());
		assertEquals("Episode 1.At the Coffee Shop", text(row(list, 0), R.id.tv_episode_title));
		assertEquals("Episode 3.Seeing a Doctor", text(row(list, 2), R.id.tv_episode_title));
		assertEquals(R.drawable.circle_download, image(row(list, 0), R.id.iv_download_state));
		assertEquals(View.VISIBLE, act.findViewById(R.id.btn_city).getVisibility());

		download(list, 0, "101");
		study(act, list, 0).finish();
		// Restarting and resuming rebuilds the list, so the studied mark can show.
		controller.restart().resume();
		idle();
		// Studied episode 101's title turns 0xffd4a503, while unstudied row 1 keeps 0xff333333.
		assertEquals(0xffd4a503, color(row(list, 0)));
		assertEquals(0xff333333, color(row(list, 1)));

		act.findViewById(R.id.tv_spoken_work).performClick();
		// The work category loads asynchronously, so the test waits for its two rows.
		idleUntil("work list", () -> list.getAdapter().getCount() == 2);
		assertEquals("Episode 1.The Job Interview", text(row(list, 0), R.id.tv_episode_title));
		assertEquals("Episode 2.A Business Call", text(row(list, 1), R.id.tv_episode_title));
	}

	@Test
	public void k2_downloadPauseResumeAndAll() throws Exception {
		SpokenActivity act = open();
		ListView list = list(act);
		String path = "GET /server/server/content/spoken/download/101";
		int requests = server.requests(path).size();
		row(list, 0).findViewById(R.id.iv_download_state).performClick();
		DownloadInfo info = DownloadMgr.getInstance().getDownload(ZIP_URL + "101");
		// The listener added here holds the download thread at its first progress report, so the
		// progress stays visible and can be paused.
		info.addListener(act, new HoldAtFirstProgress(info));
		idleUntil("progress", () -> row(list, 0).findViewById(R.id.tv_download_state).getVisibility() == View.VISIBLE);
		assertEquals(R.drawable.circle_buffer, image(row(list, 0), R.id.iv_download_state));
		// The percentage shown is below 100 because the thread is held at its first report.
		assertTrue(Integer.parseInt(text(row(list, 0), R.id.tv_download_state)) < 100);

		// A second tap pauses the download: the zip does not exist yet, only a .partial file with
		// some bytes.
		row(list, 0).findViewById(R.id.iv_download_state).performClick();
		idleUntil("paused", () -> image(row(list, 0), R.id.iv_download_state) == R.drawable.circle_pause);
		assertFalse(zip("101").exists());
		File partial = new File(zip("101").getPath() + ".partial");
		assertTrue(partial.length() > 0);

		// A third tap resumes. The request count rises by two in all: one for the first try and
		// one for the resume.
		row(list, 0).findViewById(R.id.iv_download_state).performClick();
		idleUntil("downloaded", () -> zip("101").exists() && image(row(list, 0), R.id.iv_download_state) == R.drawable.circle_play);
		assertEquals(requests + 2, server.requests(path).size());
		ZipFile zip = new ZipFile(zip("101"));
		// The finished archive holds five entries.
		assertEquals(5, zip.size());
		zip.close();

		View all = act.findViewById(R.id.btn_city);
		// Download all hides its button at once and fetches 102 and 103.
		all.performClick();
		assertEquals(View.GONE, all.getVisibility());
		idleUntil("all downloaded", () -> zip("102").exists() && zip("103").exists());
		idle();
		assertEquals(R.drawable.circle_play, image(row(list, 2), R.id.iv_download_state));
		// the button shows only while a category has an episode to download
		act.findViewById(R.id.tv_spoken_work).performClick();
		idleUntil("work list", () -> list.getAdapter().getCount() == 2);
		// The work list still has episodes to download, so the button shows. Back on life, where
		// all three are downloaded, it hides again.
		assertEquals(View.VISIBLE, all.getVisibility());
		act.findViewById(R.id.tv_spoken_life).performClick();
		idleUntil("life list", () -> list.getAdapter().getCount() == 3);
		assertEquals(View.GONE, all.getVisibility());
	}

	@Test
	public void k3_favouritesNeedLogin() throws Exception {
		SpokenActivity act = open();
		act.findViewById(R.id.ll_bottom_tab3).performClick();
		assertEquals(LoginActivity.class.getName(), nextStarted(act).getComponent().getClassName());

		login();
		// collect calls the engine directly, so each favourite is added for whichever user is
		// logged in at the time. The second login's user then adds 102 and the work episode 201.
		collect(act, "101");
		// a second user: only their own favourites are listed
		login();
		collect(act, "102");
		collect(act, "201");
		ListView list = list(act);
		act.findViewById(R.id.ll_bottom_tab3).performClick();
		ListView favourites = replaced(act, list);
		// Only the second user's life favourite, 102, is listed, not the first user's 101.
		assertEquals(1, favourites.getAdapter().getCount());
		assertEquals("2 Asking for Directions", text(row(favourites, 0), R.id.tv_episode_title));
		// The tab icon switches to its selected picture.
		assertEquals(R.drawable.stars_spoken, image(act.findViewById(R.id.ll_bottom_tab3), R.id.iv_tab_icon3));
		download(favourites, 0, "102");

		act.findViewById(R.id.tv_spoken_work).performClick();
		// Switching category on the favourites tab lists the work favourite 201.
		idleUntil("work favourites", () -> favourites.getAdapter().getCount() == 1
				&& "1 The Job Interview".equals(text(row(favourites, 0), R.id.tv_episode_title)));
	}

	@Test
	public void k4_downloadsTab() throws Exception {
		SpokenActivity act = open();
		ListView list = list(act);
		// Life episode 102 and work episode 201 end up downloaded.
		download(list, 1, "102");
		act.findViewById(R.id.tv_spoken_work).performClick();
		idleUntil("work list", () -> list.getAdapter().getCount() == 2);
		download(list, 0, "201");

		act.findViewById(R.id.ll_bottom_tab2).performClick();
		ListView downloads = replaced(act, list);
		// The downloads tab lists only the current category's downloaded episodes.
		assertEquals(1, downloads.getAdapter().getCount());
		assertEquals("2 Asking for Directions", text(row(downloads, 0), R.id.tv_episode_title));
		assertEquals(R.drawable.circle_play, image(row(downloads, 0), R.id.iv_download_state));
		act.findViewById(R.id.tv_spoken_work).performClick();
		idle();
		assertEquals(1, downloads.getAdapter().getCount());
		assertEquals("1 The Job Interview", text(row(downloads, 0), R.id.tv_episode_title));

		downloads.performItemClick(row(downloads, 0), 0, 0);
		Intent study = nextStarted(act);
		assertEquals(SpokenEpisodeActivity.class.getName(), study.getComponent().getClassName());
	}

	@Test
	public void k5_studyEpisode() throws Exception {
		SpokenActivity act = open();
		ListView list = list(act);
		download(list, 0, "101");
		String dir = VideoUtils.getEpiRootPath() + "101";
		// Track lengths of 12000 ms and 10000 ms, registered before the screen opens so that its
		// players use them.
		List<MediaPlayer> players = tracks(dir, 12000, 10000);
		SpokenEpisodeActivity ep = study(act, list, 0);

		assertEquals("At the Coffee Shop", ((TextView) ep.findViewById(R.id.tv_episode_title)).getText().toString());
		ViewPager pager = (ViewPager) ep.findViewById(R.id.ll_spinners);
		// Seven pages: the culture page, then a scene, a dialogue and a review for each of the two
		// parts.
		assertEquals(7, pager.getAdapter().getCount());
		assertEquals(View.VISIBLE, ep.findViewById(R.id.iv_spot_7).getVisibility());
		String[] subtitles = { "Culture :", "Scene 1:", "Dialogue 1:", "Review 1:", "Scene 2:", "Dialogue 2:", "Review 2:" };
		int[] spots = { R.id.iv_spot_1, R.id.iv_spot_2, R.id.iv_spot_3, R.id.iv_spot_4, R.id.iv_spot_5, R.id.iv_spot_6, R.id.iv_spot_7 };
		// Walks from the last page back to the first. Each step checks the current spot and the
		// next one, with (i + 1) % 7 wrapping from 6 to 0.
		for (int i = subtitles.length - 1; i >= 0; i--) {
			pager.setCurrentItem(i);
			idle();
			assertEquals(subtitles[i], ((TextView) ep.findViewById(R.id.tv_sub_title)).getText().toString());
			assertEquals(R.drawable.dot_current, image(ep, spots[i]));
			assertEquals(R.drawable.dot_normal, image(ep, spots[(i + 1) % spots.length]));
			// The sound and translation buttons show only on the dialogue pages, 2 and 5.
			boolean dialogue = i == 2 || i == 5;
			assertEquals(dialogue ? View.VISIBLE : View.GONE, ep.findViewById(R.id.iv_episode_sound).getVisibility());
			assertEquals(dialogue ? View.VISIBLE : View.GONE, ep.findViewById(R.id.iv_episode_trans).getVisibility());
		}
		assertTrue(page(pager, 0).contains("In American coffee shops"));

		pager.setCurrentItem(2);
		idle();
		String html = page(pager, 2);
		// A dialogue page starts with the episode's picture from its own folder.
		assertTrue(html.startsWith("<img width=100% src=file://" + dir + "/1.png />"));
		assertTrue(new File(dir, "1.png").isFile());

		// a segment link: the part of track 1 from its start to its end
		Matcher link = Pattern.compile("href='([^']+)'>Anna").matcher(html);
		assertTrue(link.find());
		// The link target gives the start and end in seconds, 3 and 6.5, within track 1.
		assertEquals("3 6.5", link.group(1));
		WebView web = web(pager, 2);
		// Passing the link to the page's WebViewClient acts as a tap on it.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link.group(1));
		idle();
		MediaPlayer player = players.get(0);
		assertEquals(DataSource.toDataSource(dir + "/1.mp3"), shadowOf(player).getDataSource());
		assertTrue(player.isPlaying());
		// Playback begins at 3 s, that is 3000 ms.
		assertEquals(3000, player.getCurrentPosition());
		idleUntil("segment end", () -> !player.isPlaying());
		// Stops at or just after 6500 ms, the segment's end, and before 7000.
		assertTrue(shadowOf(player).getCurrentPositionRaw() >= 6500 && shadowOf(player).getCurrentPositionRaw() < 7000);

		// the whole track: play, pause, play on
		View sound = ep.findViewById(R.id.iv_episode_sound);
		sound.performClick();
		assertTrue(player.isPlaying());
		// The whole-track button plays from 0, not from where the segment stopped.
		assertEquals(0, player.getCurrentPosition());
		assertEquals(R.drawable.episode_sound_pause, image(ep, R.id.iv_episode_sound));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		sound.performClick();
		assertFalse(player.isPlaying());
		assertEquals(R.drawable.episode_sound, image(ep, R.id.iv_episode_sound));
		int paused = player.getCurrentPosition();
		// After 1500 ms of looper time the pause position is at least 1500. The 1000 ms idled
		// while paused must not move it, so play resumes from exactly that position.
		assertTrue(paused >= 1500);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		sound.performClick();
		assertTrue(player.isPlaying());
		assertEquals(paused, player.getCurrentPosition());
		assertEquals(R.drawable.episode_sound_pause, image(ep, R.id.iv_episode_sound));

		// the translation shows below the dialogue and hides again
		ep.findViewById(R.id.iv_episode_trans).performClick();
		// The translation adds an anchor before its lines and ends with a script that jumps to
		// that anchor.
		assertTrue(page(pager, 2).contains("<a name=GOTO001 id=GOTO001></a><p>店员：早上好！"));
		assertTrue(page(pager, 2).endsWith("<script>window.location.hash='GOTO001';</script>"));
		ep.findViewById(R.id.iv_episode_trans).performClick();
		assertFalse(page(pager, 2).contains("店员"));
	}

	@Test
	public void k5_playAllAgainAfterItEnds() throws Exception {
		SpokenActivity act = open();
		ListView list = list(act);
		download(list, 0, "101");
		List<MediaPlayer> players = tracks(VideoUtils.getEpiRootPath() + "101", 12000, 10000);
		SpokenEpisodeActivity ep = study(act, list, 0);
		((ViewPager) ep.findViewById(R.id.ll_spinners)).setCurrentItem(2);
		idle();
		View sound = ep.findViewById(R.id.iv_episode_sound);
		sound.performClick();
		// 13000 ms is longer than the 12000 ms track, so playback has ended.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(13000));
		assertFalse(players.get(0).isPlaying());
		assertEquals(R.drawable.episode_sound, image(ep, R.id.iv_episode_sound));
		sound.performClick();
		assertTrue(players.get(0).isPlaying());
		// Playing again after the end starts over from 0.
		assertEquals(0, players.get(0).getCurrentPosition());
	}

	@Test
	public void k6_flowerFavouriteShare() throws Exception {
		SpokenActivity act = open();
		ListView list = list(act);
		download(list, 0, "101");
		SpokenEpisodeActivity ep = study(act, list, 0);
		ep.findViewById(R.id.iv_flower).performClick();
		// Both the flower and the favourite ask for a login first.
		assertEquals(LoginActivity.class.getName(), nextStarted(ep).getComponent().getClassName());
		ep.findViewById(R.id.iv_favorate).performClick();
		assertEquals(LoginActivity.class.getName(), nextStarted(ep).getComponent().getClassName());

		login();
		int flowers = Integer.parseInt(flowers(ep));
		ep.findViewById(R.id.iv_flower).performClick();
		// The flower count, read from the activity's episode info, rises by one.
		idleUntil("flower counted", () -> String.valueOf(flowers + 1).equals(flowers(ep)));

		ep.findViewById(R.id.iv_favorate).performClick();
		idleUntil("collected", () -> "已收藏.".equals(lastToast()));

		int shares = server.requests("POST /server/server/content/spoken/sharetimes/add/101").size();
		ep.findViewById(R.id.iv_share).performClick();
		idleUntil("shared", () -> "已分享.".equals(lastToast()));
		assertEquals(shares + 1, server.requests("POST /server/server/content/spoken/sharetimes/add/101").size());
	}

	@Test
	public void k5_episodeWithoutCulture() throws Exception {
		SpokenActivity act = open();
		ListView list = list(act);
		act.findViewById(R.id.tv_spoken_work).performClick();
		idleUntil("work list", () -> list.getAdapter().getCount() == 2);
		download(list, 1, "202");
		String dir = VideoUtils.getEpiRootPath() + "202";
		// Work episode 202 has two 9000 ms tracks.
		List<MediaPlayer> players = tracks(dir, 9000, 9000);
		SpokenEpisodeActivity ep = study(act, list, 1);

		ViewPager pager = (ViewPager) ep.findViewById(R.id.ll_spinners);
		// Six pages with no culture page, so the seventh spot hides and page 0 holds the scene.
		assertEquals(6, pager.getAdapter().getCount());
		assertEquals(View.GONE, ep.findViewById(R.id.iv_spot_7).getVisibility());
		assertTrue(page(pager, 0).contains("Susan calls a supplier"));
		pager.setCurrentItem(1);
		idle();
		assertEquals("Dialogue 1:", ((TextView) ep.findViewById(R.id.tv_sub_title)).getText().toString());
		assertEquals(View.VISIBLE, ep.findViewById(R.id.iv_episode_sound).getVisibility());

		// the second dialogue plays from the second track; a missing track is told
		pager.setCurrentItem(4);
		idle();
		assertEquals("Dialogue 2:", ((TextView) ep.findViewById(R.id.tv_sub_title)).getText().toString());
		WebView web = web(pager, 4);
		// On the second dialogue page the link plays track 2 from 4 s.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "4 9");
		idle();
		assertEquals(DataSource.toDataSource(dir + "/2.mp3"), shadowOf(players.get(0)).getDataSource());
		assertEquals(4000, players.get(0).getCurrentPosition());
		// Deleting track 2 makes the next link show the toast checked below.
		assertTrue(new File(dir, "2.mp3").delete());
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "0 4");
		assertEquals("音频文件没有找到.", lastToast());
	}

	/**
	 * A second listener of a download that holds the download thread at its first progress report
	 * until the download is paused, so that the screen can show the progress and the user pause it
	 * before the few kilobytes are through.
	 */
	private static class HoldAtFirstProgress extends Handler {
		private final DownloadInfo info;
		/**
		 * Set at the first hold, so later progress reports pass straight through.
		 */
		private boolean held;

		HoldAtFirstProgress(DownloadInfo info) {
			super(Looper.getMainLooper());
			this.info = info;
		}

		@Override
		public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
			// Holds only once and only off the main thread. The main looper keeps running, so the
			// pause tap can set info.cancel.
			if (msg.what == 2 && !held && Looper.myLooper() != Looper.getMainLooper()) {
				held = true;
				// Gives up after 20 s, so a failing test does not hang.
				long end = System.currentTimeMillis() + 20000;
				while (!info.cancel && System.currentTimeMillis() < end) {
					try {
						Thread.sleep(5);
					} catch (InterruptedException e) {
						return false;
					}
				}
			}
			// Returning true without queuing the message means this handler's handleMessage never
			// runs.
			return true;
		}
	}

	private SpokenActivity open() throws Exception {
		controller = Robolectric.buildActivity(SpokenActivity.class).setup();
		SpokenActivity act = controller.get();
		idleUntil("episode list", () -> list(act).getAdapter().getCount() > 0);
		return act;
	}

	private static ListView list(Activity a) {
		return (ListView) a.findViewById(R.id.xlv_ti_main);
	}

	/** The list of the fragment that replaced the one with the old list, once it has rows. */
	private static ListView replaced(Activity a, ListView old) throws Exception {
		// Waits for a list other than the old one that has rows, because the tab replaces the
		// fragment and with it the list view.
		idleUntil("the new list", () -> list(a) != null && list(a) != old && list(a).getAdapter().getCount() > 0);
		idle();
		return list(a);
	}

	private static View row(ListView list, int i) {
		// A short idle lets the list lay out its children. getChildAt counts from the first
		// visible position, so the adapter position i is shifted by it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		return list.getChildAt(i - list.getFirstVisiblePosition());
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static int color(View row) {
		return ((TextView) row.findViewById(R.id.tv_episode_title)).getCurrentTextColor();
	}

	private static int image(View v, int id) {
		// Robolectric records the resource a drawable was made from, which identifies the picture
		// shown.
		return shadowOf(((ImageView) v.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private static int image(Activity a, int id) {
		return image(a.getWindow().getDecorView(), id);
	}

	private static File zip(String id) {
		return new File(VideoUtils.getEpiRootPath() + "episode_" + id + ".zip");
	}

	/** Taps a row's download icon and waits until the episode is downloaded. */
	private static void download(ListView list, int i, String id) throws Exception {
		row(list, i).findViewById(R.id.iv_download_state).performClick();
		idleUntil("episode " + id + " downloaded",
				() -> zip(id).exists() && image(row(list, i), R.id.iv_download_state) == R.drawable.circle_play);
	}

	/** Taps a downloaded row and opens the episode screen it starts, with its pages. */
	private SpokenEpisodeActivity study(Activity act, ListView list, int i) throws Exception {
		// The row click only records the intent. The episode screen is built from it by hand,
		// after SpokenActivity is paused and stopped as a real start would do.
		list.performItemClick(row(list, i), i, i);
		Intent intent = nextStarted(act);
		controller.pause().stop();
		SpokenEpisodeActivity ep = Robolectric.buildActivity(SpokenEpisodeActivity.class, intent).setup().get();
		idleUntil("episode pages", () -> ep.findViewById(R.id.ll_spinners) != null);
		idle();
		return ep;
	}

	/** The host's part: describes an episode's two tracks to MediaPlayer and returns the players made. */
	private static List<MediaPlayer> tracks(String dir, int ms1, int ms2) {
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(dir + "/1.mp3"), new ShadowMediaPlayer.MediaInfo(ms1, 0));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(dir + "/2.mp3"), new ShadowMediaPlayer.MediaInfo(ms2, 0));
		List<MediaPlayer> players = new ArrayList<MediaPlayer>();
		// Every player created after this point is added to the returned list.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		return players;
	}

	private static WebView web(ViewPager pager, int page) {
		// Reaches the page's fragment through the adapter's getItem, then finds the web view
		// inside its view.
		return (WebView) ((FragmentPagerAdapter) pager.getAdapter()).getItem(page).getView().findViewById(R.id.webview);
	}

	private static String page(ViewPager pager, int page) {
		// The page's HTML as last loaded with a base URL.
		return shadowOf(web(pager, page)).getLastLoadDataWithBaseURL().data;
	}

	/** Adds an episode to the logged-in user's favourites with the app's engine, as the episode screen does. */
	private static void collect(Activity act, String id) throws Exception {
		final Message[] got = new Message[1];
		new EpisodeEngine(act).updateEpisodeFavorit(new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message msg) {
				// Message.obtain(msg) copies the message, since the looper recycles the original
				// after handleMessage returns.
				got[0] = Message.obtain(msg);
			}
		}, id, 45);
		idleUntil("collected " + id, () -> got[0] != null);
		// The engine's reply must carry arg2 equal to 1.
		assertEquals(1, got[0].arg2);
	}

	private static String flowers(SpokenEpisodeActivity ep) throws Exception {
		// Reads the private epiInfo field by reflection to get the flower count that the screen
		// holds.
		Field f = SpokenEpisodeActivity.class.getDeclaredField("epiInfo");
		f.setAccessible(true);
		return ((EpisodeInfo) f.get(ep)).FlowerNumber;
	}
}
