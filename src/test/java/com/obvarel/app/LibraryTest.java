/*
 * Exercises the shared library's network and file helpers, the app's cached GET and the list
 * screen against the server the tests share. Each network test builds a client, sends a request,
 * idles the main looper until a handler has recorded a status, and then compares the body, the
 * order of entries in seen, or the server's request count for the route taken before the call.
 * Answering and Watching are registered by class name and share the static seen list with Got.
 * dropProviders clears the client's static plugin list and seen after each test, so the next test
 * starts with no providers. The cached-GET tests go through cachedGet, which calls the app's own
 * NetClient with a cache strategy and amount.
 */
package com.obvarel.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.common.CommonUtils.FileUtil;
import com.common.CommonUtils.MLog;
import com.common.network.File2AsyncHttpResponseHandler;
import com.common.network.NetClient;
import com.common.network.NetworkContentProvider;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.BinaryHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.obvarel.app.db.CityInfo;
import com.obvarel.app.db.ResponseInfo;
import com.obvarel.app.net.CacheStrategy.CacheStrategyMethod;
import com.obvarel.app.net.CommonErrorException;
import com.obvarel.app.net.ExtAsyncHttpResponseHandler;
import com.obvarel.app.net.ServerException;
import com.obvarel.app.ui.TestXListActivity;
import com.obvarel.app.ui.XListView;

import org.apache.http.Header;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import stubserver.LibApi;
import stubserver.StubServer;

/** L1 com.common.network.NetClient, L2 the cached GET of net.NetClient, L3 TestXListActivity. */
public class LibraryTest extends AppTestBase {
	/**
	 * Base of every API URL used here. The server records requests under the URL path, so a get of
	 * "region" is counted under GET /server/server/region.
	 */
	static final String API = "http://api.campus.example/server/server/";
	/**
	 * The picture fetched by get4Pic and download. The tests compare the bytes received with
	 * StubServer.picture("titlepage/1.jpg", 64, 64).
	 */
	static final String PIC = "http://images.example/server/titlepage/1.jpg";
	/** What the caller's handlers and the providers saw, in order. */
	static final List<String> seen = new ArrayList<String>();

	/** Answers the about-us GET itself. */
	public static class Answering implements NetworkContentProvider {
		public String preprocess(String url) {
			// A non-null return answers the request without sending it: l1_netClient expects
			// status 0 with this text as the body. Any other URL gets null here.
			return url.endsWith("aboutus") ? "本地的关于我们" : null;
		}

		public String postprocess(String... strings) {
			return null;
		}
	}

	/** Sees every answer after the caller. */
	public static class Watching implements NetworkContentProvider {
		public String preprocess(String url) {
			return null;
		}

		public String postprocess(String... strings) {
			// strings[0] is read as the URL and strings[1] as the body. The entry joins them with
			// single spaces, which is the exact form l1_netClient compares against.
			seen.add("provider " + strings[0] + " " + strings[1]);
			return null;
		}
	}

	/** The caller's handler: keeps the status and body and notes itself in seen. */
	static class Got extends AsyncHttpResponseHandler {
		/**
		 * Null until a callback runs, and idleUntil waits on exactly that. It stays null when no
		 * answer reaches the handler, as the cancel and offline checks expect.
		 */
		Integer status;
		byte[] body;
		boolean failed;

		public void onSuccess(int statusCode, Header[] headers, byte[] content) {
			status = statusCode;
			body = content;
			// Decodes with the platform default charset, so the assertions that rebuild this entry
			// decode the same way.
			seen.add("caller " + new String(content));
		}

		public void onFailure(int statusCode, Header[] headers, byte[] content, Throwable error) {
			// Only this callback sets failed. In netClientErrorsOfflineAndCancel a server error
			// arrives here with status 0.
			status = statusCode;
			failed = true;
		}
	}

	@After
	public void dropProviders() throws Exception {
		// Clears the static plugin list by reflection. The list lives on the class rather than on
		// a client instance, so without this a provider registered in one test would still be
		// there in the next.
		setStatic(NetClient.class, "plugins", null);
		seen.clear();
	}

	@Test
	public void l1_netClient() throws Exception {
		NetClient client = new NetClient(app);
		// registerPlugin takes a class name and returns true for a provider.
		// netClientErrorsOfflineAndCancel shows it returns false for a class that is not one.
		// Answering is registered before Watching.
		assertTrue(client.registerPlugin(Answering.class.getName()));
		assertTrue(client.registerPlugin(Watching.class.getName()));

		// a provider answers first: status 0 and no request
		int about = server.requests("GET /server/server/application/aboutus").size();
		// The request count taken just before is compared afterwards to show that the request
		// never reached the server.
		Got got = new Got();
		client.get(API + "application/aboutus", null, got);
		// No idling happens between the get and these checks, so the provider's answer reaches the
		// handler during the get call itself, with status 0.
		assertEquals(0, (int) got.status);
		assertEquals("本地的关于我们", new String(got.body));
		assertEquals(about, server.requests("GET /server/server/application/aboutus").size());

		// the server answers; the provider sees URL and body after the caller
		seen.clear();
		final Got cities = new Got();
		client.get(API + "region", null, cities);
		// The server's reply comes back asynchronously, so the test idles the main looper until
		// the handler has set a status.
		idleUntil("region", () -> cities.status != null);
		String body = new String(cities.body, "UTF-8");
		assertTrue(body, body.contains("北京"));
		// Index 0 is the caller's entry and index 1 the provider's, so postprocess runs after the
		// caller's onSuccess. Clearing seen just before keeps entries from the about-us call from
		// shifting these indexes.
		assertEquals("caller " + new String(cities.body), seen.get(0));
		assertEquals("provider " + API + "region " + new String(cities.body), seen.get(1));

		// get4Pic: the picture's bytes
		byte[] picture = StubServer.picture("titlepage/1.jpg", 64, 64);
		// A one-element array lets the anonymous handler pass the bytes out, since a captured
		// local must be effectively final.
		final byte[][] pic = new byte[1][];
		client.get4Pic(PIC, null, new BinaryHttpResponseHandler() {
			public void onSuccess(int statusCode, Header[] headers, byte[] data) {
				pic[0] = data;
			}

			public void onFailure(int statusCode, Header[] headers, byte[] data, Throwable error) {
				// A failure throws instead of leaving pic[0] null.
				throw new AssertionError("picture failed", error);
			}
		});
		idleUntil("picture", () -> pic[0] != null);
		assertArrayEquals(picture, pic[0]);

		// download writes the file, then appends to it when asked
		File file = new File(app.getCacheDir(), "1.jpg");
		// The first download (append false) must leave exactly one copy. The second (append true)
		// must add a copy after it: for a picture of n bytes the file grows to 2n, and the bytes
		// from n on equal the picture.
		download(client, file, false);
		assertArrayEquals(picture, Files.readAllBytes(file.toPath()));
		download(client, file, true);
		byte[] twice = Files.readAllBytes(file.toPath());
		assertEquals(2 * picture.length, twice.length);
		assertArrayEquals(picture, Arrays.copyOfRange(twice, picture.length, twice.length));

		// post sends the map as form fields, postNeedAuth its params; providers see the answer
		Map<String, String> fields = new LinkedHashMap<String, String>();
		// LinkedHashMap keeps the field order. The check below uses Map equality, so the last
		// recorded form must hold the same two fields.
		fields.put("Name", "张三");
		fields.put("Age", "20");
		final Got posted = new Got();
		client.post(API + "lib/form", fields, posted);
		idleUntil("post", () -> posted.status != null);
		assertEquals(200, (int) posted.status);
		List<Map<String, String>> forms = LibApi.forms();
		assertEquals(fields, forms.get(forms.size() - 1));
		// The reply's Data value is checked against the number of forms recorded so far; for
		// example, it must be 3 when this is the third form.
		assertTrue(new String(posted.body).contains("\"Data\":" + forms.size()));
		// The provider's entry is the last in seen, so Watching also sees answers to posts.
		assertEquals("provider " + API + "lib/form " + new String(posted.body), seen.get(seen.size() - 1));

		final Got authPosted = new Got();
		// The value contains a space and an ampersand. The recorded form must hold it whole, so
		// the ampersand must not split it into a second field.
		client.postNeedAuth(API + "lib/form", new RequestParams("Content", "你好 & 再见"), authPosted);
		idleUntil("postNeedAuth", () -> authPosted.status != null);
		assertEquals(200, (int) authPosted.status);
		forms = LibApi.forms();
		assertEquals("{Content=你好 & 再见}", forms.get(forms.size() - 1).toString());
	}

	/**
	 * Starts a download of PIC into file, appending when asked, and idles until the success
	 * callback sets done. The failure callback throws.
	 */
	private void download(NetClient client, File file, boolean append) throws Exception {
		final boolean[] done = new boolean[1];
		client.download(PIC, null, null, new File2AsyncHttpResponseHandler(file, append) {
			public void onSuccess(int statusCode, Header[] headers, File f) {
				done[0] = true;
			}

			public void onFailure(int statusCode, Header[] headers, Throwable throwable, File f) {
				throw new AssertionError("download failed", throwable);
			}
		});
		idleUntil("download", () -> done[0]);
	}

	/**
	 * Runs File2AsyncHttpResponseHandler's own callbacks: success through super.onSuccess from a
	 * subclass, then failure through a handler with no overrides, where the toast is the only sign
	 * that it ran.
	 */
	@Test
	public void l1_downloadToTheHandlersOwnCallbacks() throws Exception {
		NetClient client = new NetClient(app);
		File file = new File(app.getCacheDir(), "1.jpg");
		// a success handed on to the handler's own callback, as a subclass that calls it does
		final boolean[] done = new boolean[1];
		client.download(PIC, null, null, new File2AsyncHttpResponseHandler(file, false) {
			public void onSuccess(int statusCode, Header[] headers, File f) {
				// Calling super runs the base handler's success code, which must complete before
				// done is set.
				super.onSuccess(statusCode, headers, f);
				done[0] = true;
			}
		});
		idleUntil("download", () -> done[0]);
		// a failure handed on to a plain handler, right after the toast
		client.download(PIC.replace("1.jpg", "9.jpg"), null, null, new File2AsyncHttpResponseHandler(file, false));
		// The renamed picture path takes the failure path, and only the toast text shows that it
		// ran.
		idleUntil("failure", () -> "服务器异常".equals(lastToast()));
	}

	/**
	 * Reads the first 262144 bytes (256 KiB) of a video through ReadStreamContent, and reads the
	 * same range again with readAllBytes on a second connection. A reader that stopped at the
	 * first short read would return less than the second read.
	 */
	@Test
	public void readStreamContentReadsToTheEnd() throws Exception {
		// a network answer that has only begun to arrive when the reading starts
		String video = "http://api.campus.example/server/60s/video/video_1.mp4";
		URLConnection con = new URL(video).openConnection();
		con.setRequestProperty("Range", "bytes=0-262143");
		String read = FileUtil.ReadStreamContent(con.getInputStream());
		URLConnection again = new URL(video).openConnection();
		again.setRequestProperty("Range", "bytes=0-262143");
		// Both sides decode with the platform default charset, so any difference in bytes shows up
		// as a difference in the strings.
		assertEquals(new String(again.getInputStream().readAllBytes()), read);
	}

	/** The media store's two picture tables, one picture each; keeps the cursors it gives out. */
	public static class Media extends ContentProvider {
		/**
		 * Static so that the test can reach the cursors the provider built. It is cleared at the
		 * start of the test because it lasts as long as the class.
		 */
		static final List<Cursor> cursors = new ArrayList<Cursor>();

		public boolean onCreate() {
			return true;
		}

		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// The cursor uses whatever projection the caller asked for. The row holds four values,
			// so the projection must have four columns, and the test expects the second to hold
			// the file path.
			MatrixCursor c = new MatrixCursor(projection);
			// The first path segment names the table, which gives /sdcard/DCIM/external.jpg and
			// /sdcard/DCIM/internal.jpg for the two picture tables.
			c.addRow(new Object[] { 1, "/sdcard/DCIM/" + uri.getPathSegments().get(0) + ".jpg", "DCIM", 0 });
			cursors.add(c);
			return c;
		}

		public String getType(Uri uri) {
			return null;
		}

		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void browsedPicturesCloseTheirCursors() throws Exception {
		Media.cursors.clear();
		// Registers Media under the media store's authority, so getBrowsedFiles' queries on
		// MediaStore URIs reach it.
		Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
		assertEquals(Arrays.asList("/sdcard/DCIM/external.jpg", "/sdcard/DCIM/internal.jpg"),
				FileUtil.getInstance().getBrowsedFiles(app));
		// Exactly two queries, one per table, and getBrowsedFiles must close both cursors.
		assertEquals(2, Media.cursors.size());
		assertTrue(Media.cursors.get(0).isClosed());
		assertTrue(Media.cursors.get(1).isClosed());
	}

	@Test
	public void foldersAndLogWithoutSdcard() throws Exception {
		// the sdcard is not mounted when the library's folders are first asked for
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		// Resetting the singleton and the log stream forces both to be built again while the card
		// is unmounted. Otherwise instances from an earlier test would keep their old paths.
		setStatic(FileUtil.class, "instance", null);
		setStatic(MLog.class, "stream", null);
		// With no card mounted, the folder path is null.
		assertNull(FileUtil.getInstance().getDirPath(FileUtil.USER_PIC_DIR));
		// The only check is that logging without a card does not throw.
		MLog.d("LibraryTest", "没有存储卡");
	}

	@Test
	public void netClientErrorsOfflineAndCancel() throws Exception {
		NetClient client = new NetClient(app);
		// A class that is not a provider is refused with false.
		assertFalse(client.registerPlugin(String.class.getName()));

		// a server error: toast, and the caller gets status 0
		final Got missing = new Got();
		// A post to lib/nothing is expected to fail: the caller's onFailure runs with status 0,
		// and the error toast shows.
		client.post(API + "lib/nothing", new LinkedHashMap<String, String>(), missing);
		idleUntil("error", () -> missing.status != null);
		assertTrue(missing.failed);
		assertEquals(0, (int) missing.status);
		assertEquals("服务器异常", lastToast());

		// cancel: the stand-in answers under its own lock, so holding it keeps the answer back
		// until the request is cancelled; then no answer reaches the caller
		final Got cancelled = new Got();
		int before = server.requests("GET /server/server/region").size();
		synchronized (server) {
			client.get(API + "region", null, cancelled);
			// Waits up to ten seconds for the server to record the request, so that cancel runs
			// while the reply is held back. The one-second sleep gives the cancel time to act
			// before the lock is released.
			long end = System.currentTimeMillis() + 10000;
			while (server.requests("GET /server/server/region").size() == before && System.currentTimeMillis() < end) {
				Thread.sleep(10);
			}
			client.cancel();
			Thread.sleep(1000);
		}
		// Runs the main looper in ten 100 ms steps with short real sleeps between them, so a
		// callback posted late from a worker thread would have the chance to run before the test
		// asserts that none did.
		for (int i = 0; i < 10; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(50);
		}
		assertNull(cancelled.status);

		// offline: nothing is sent and the caller hears nothing
		offline();
		// Counted after going offline, so any post that still went out would raise the count.
		int posts = server.requests("POST /server/server/lib/form").size();
		Got offline = new Got();
		client.post(API + "lib/form", new LinkedHashMap<String, String>(), offline);
		client.get(API + "region", null, offline);
		idle();
		assertEquals("没有可用的网络！", lastToast());
		assertNull(offline.status);
		assertEquals(posts, server.requests("POST /server/server/lib/form").size());
	}

	private void offline() {
		// Clears both the active network and the Wi-Fi entry in the shadow, so a check of either
		// one finds no network.
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
	}

	/** The typed get's handler: keeps the status and the parsed answer or the error. */
	static class Cities extends ExtAsyncHttpResponseHandler {
		/**
		 * Null until a callback runs, which is the condition cachedGet waits on.
		 */
		Integer status;
		ResponseInfo<List<CityInfo>> data;
		Throwable error;

		/**
		 * The raw ResponseInfo is assigned to the typed field, hence the suppressed unchecked
		 * warning.
		 */
		@SuppressWarnings("unchecked")
		public void onSuccess(int statusCode, Header[] headers, ResponseInfo info) {
			status = statusCode;
			data = info;
		}

		public void onFailure(int statusCode, Header[] headers, byte[] b, Throwable e) {
			status = statusCode;
			error = e;
		}
	}

	private Cities cachedGet(String path, CacheStrategyMethod method, int amount) throws Exception {
		return cachedGet(path, null, method, amount);
	}

	/**
	 * Builds a new app NetClient for every call, so an answer served from the cache on a later
	 * call must be kept outside the client instance. The TypeToken gives the type the body parses
	 * into: a ResponseInfo holding a list of CityInfo.
	 */
	private Cities cachedGet(String path, RequestParams params, CacheStrategyMethod method, int amount) throws Exception {
		final Cities got = new Cities();
		new com.obvarel.app.net.NetClient(app).get(API + path, params, false,
				new TypeToken<ResponseInfo<List<CityInfo>>>() {}.getType(), method, amount, got);
		idleUntil(path, () -> got.status != null);
		return got;
	}

	@Test
	public void l2_cachedGet() throws Exception {
		int before = server.requests("GET /server/server/region").size();
		// Minute with 5 keeps an entry fresh for five minutes, which the next call relies on.
		Cities first = cachedGet("region", CacheStrategyMethod.Minute, 5);
		assertEquals(200, (int) first.status);
		assertEquals(before + 1, server.requests("GET /server/server/region").size());

		// within the five minutes: answered from the cache (status 0), no request
		Cities second = cachedGet("region", CacheStrategyMethod.Minute, 5);
		// Status 0 marks an answer served from the cache. The count staying at before + 1 shows
		// that no request went out.
		assertEquals(0, (int) second.status);
		assertEquals(first.data.Data.size(), second.data.Data.size());
		assertEquals(first.data.Data.get(0).CityName, second.data.Data.get(0).CityName);
		assertEquals(before + 1, server.requests("GET /server/server/region").size());

		// once the entry is older than the strategy's time (the cache reads the real clock): a request again
		Thread.sleep(300);
		// Millisecond with 200 makes the entry, now 300 ms old, stale because 300 is more than
		// 200. The client asks the server again, and the count becomes before + 2.
		Cities third = cachedGet("region", CacheStrategyMethod.Millisecond, 200);
		assertEquals(200, (int) third.status);
		assertEquals(before + 2, server.requests("GET /server/server/region").size());
	}

	@Test
	public void l2_cachedGetKeysByParams() throws Exception {
		// With Hour and 1, page 2 would be served from the page 1 entry if the cache key ignored
		// the params. Status 200 shows that it was fetched instead.
		cachedGet("region", new RequestParams("page", "1"), CacheStrategyMethod.Hour, 1);
		// other params ask the server, not the first params' kept answer
		assertEquals(200, (int) cachedGet("region", new RequestParams("page", "2"), CacheStrategyMethod.Hour, 1).status);
	}

	@Test
	public void l2_bodyThatDoesNotParseFails() throws Exception {
		// once replaces the next region reply with an HTML body. With the Never strategy nothing
		// is read from the cache, and the unparsable body must arrive as a ServerException.
		server.once.put("GET /server/server/region", new StubServer.Reply(200, "text/html", "<html>网关超时</html>".getBytes("UTF-8")));
		assertTrue(cachedGet("region", CacheStrategyMethod.Never, 0).error instanceof ServerException);
	}

	@Test
	public void l2_requestsShareOnePool() throws Exception {
		// Snapshot of live threads before the five gets, so only threads started during them are
		// counted.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		for (int i = 0; i < 5; i++) {
			cachedGet("region", CacheStrategyMethod.Never, 0);
		}
		List<Thread> added = new ArrayList<Thread>(Thread.getAllStackTraces().keySet());
		added.removeAll(before);
		// Keeps only threads with the default executor name prefix. Five gets sharing one pool
		// leave at most three such threads, while a new pool per request would add one thread for
		// each of the five.
		added.removeIf(t -> !t.getName().startsWith("pool-"));
		assertTrue(added.toString(), added.size() <= 3);
	}

	@Test
	public void cachedGetKeepsOnlySuccessAndAnswersOffline() throws Exception {
		// an error answer is not kept: the next get asks again and fails again
		int before = server.requests("GET /server/server/user/").size();
		// The user/ route fails with code 40100 as a CommonErrorException. Because failures are
		// not kept, the second call asks the server again and the count rises by two.
		assertEquals("40100", ((CommonErrorException) cachedGet("user/", CacheStrategyMethod.Hour, 1).error).getCode());
		assertEquals("40100", ((CommonErrorException) cachedGet("user/", CacheStrategyMethod.Hour, 1).error).getCode());
		assertEquals(before + 2, server.requests("GET /server/server/user/").size());

		// a fresh entry answers even offline
		cachedGet("region", CacheStrategyMethod.Hour, 1);
		// Going offline only after a fresh entry has been stored. The next get must answer from
		// that entry with status 0.
		offline();
		Cities cached = cachedGet("region", CacheStrategyMethod.Hour, 1);
		assertEquals(0, (int) cached.status);
		assertEquals("北京", cached.data.Data.get(0).CityName);
	}

	@Test
	public void l3_testXListActivity() throws Exception {
		// getActivityInfo throws if the activity is not declared, so the test fails here before
		// building it.
		app.getPackageManager().getActivityInfo(new ComponentName(app, TestXListActivity.class), 0);
		TestXListActivity activity = Robolectric.buildActivity(TestXListActivity.class).setup().get();
		XListView list = (XListView) activity.findViewById(R.id.xlv_ti_main);
		assertEquals(0, rows(list));

		// pull down past the header's height and let go: refresh lists ten rows
		long t = SystemClock.uptimeMillis();
		// Presses at y 10, moves in 50 px steps to 400, and releases at 400: a pull of 390 px,
		// which the test takes to exceed the header's height. The event times grow with y, so each
		// event comes after the last.
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 10, 0));
		for (int y = 50; y <= 400; y += 50) {
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 50, y, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, 50, 400, 0));
		idle();
		assertEquals(10, rows(list));
		// Header views come first in the adapter, so position getHeaderViewsCount() is the first
		// data row.
		View row = list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
		assertEquals("Episode 0", ((TextView) row.findViewById(R.id.tv_episode_title)).getText().toString());
		assertEquals(R.drawable.circle_download, shadowOf(((ImageView) row.findViewById(R.id.iv_download_state)).getDrawable()).getCreatedFromResId());

		// tapping the footer loads ten more
		list.getAdapter().getView(list.getCount() - 1, null, list).performClick();
		// The footer is the last adapter position. Idling lets the load it started finish before
		// the rows are counted.
		idle();
		assertEquals(20, rows(list));

		// a category button swaps the pictures and empties the list
		ImageView life = (ImageView) activity.findViewById(R.id.tv_spoken_life);
		ImageView work = (ImageView) activity.findViewById(R.id.tv_spoken_work);
		// Tapping work selects it: work shows its selected picture, life its unselected one, and
		// the rows are cleared.
		work.performClick();
		assertEquals(0, rows(list));
		assertEquals(R.drawable.work_s, shadowOf(work.getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.dailylife_u, shadowOf(life.getDrawable()).getCreatedFromResId());
		// load more on the emptied list, then the other button empties it again
		list.getAdapter().getView(list.getCount() - 1, null, list).performClick();
		// Ten rows are counted with no idling, so this load completes within the click.
		assertEquals(10, rows(list));
		life.performClick();
		assertEquals(0, rows(list));
		assertEquals(R.drawable.dailylife_s, shadowOf(life.getDrawable()).getCreatedFromResId());
	}

	private static int rows(XListView list) {
		// Data rows only. For example, with one header, one footer and an adapter count of 12,
		// this gives 12 - 1 - 1 = 10.
		return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}
}
