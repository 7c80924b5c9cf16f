package com.obvarel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alipay.android.app.sdk.AliPay;
import com.common.CommonUtils.FileUtil;
import com.common.CommonUtils.MLog;
import com.common.downloadmgr.DownloadMgr;
import com.loopj.android.http.AsyncHttpClient;
import com.obvarel.app.db.DataHelper;
import com.obvarel.app.db.LoginBackInfo;
import com.obvarel.app.engine.UserEngine;
import com.obvarel.app.utils.AAHelper;
import com.umeng.socialize.controller.UMSocialService;
import com.zalroro.common.cache.Cache;
import com.zalroro.common.locator.Locator;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.InterruptedIOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

import stubserver.StubServer;

/**
 * The shared base of the app's tests: the server stand-in runs once per JVM, the app (started as
 * Robolectric starts it, with the real download service handed to bindService by
 * TestNcApplication) is on a connected Wi-Fi network, and idleUntil waits for the app in a bounded
 * loop that runs the paused main looper and lets its clock move on.
 */
@RunWith(AppTestRunner.class)
public abstract class AppTestBase {
	protected static StubServer server;
	private static int emails;
	protected NcApplication app;

	@Before
	public void startHost() throws Exception {
		server = StubServer.start();
		// loopj 1.4.6 shares one HttpContext among a client's requests. With httpclient 4.5, a request
		// of a burst (the campus map geocodes its cities at once) can read another's released
		// connection from it and fail with InterruptedIOException after the server has answered,
		// which loopj does not retry. The host lets loopj retry it, so no test rests on that race.
		AsyncHttpClient.allowRetryExceptionClass(InterruptedIOException.class);
		app = (NcApplication) RuntimeEnvironment.getApplication();
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		shadowOf(cm).setActiveNetworkInfo(wifi);
		idle();
	}

	@After
	public void resetStatics() throws Exception {
		GloableParams.isTip = true;
		GloableParams.isCheckWifi = true;
		GloableParams.cityInfo = null;
		GloableParams.loginInfo = null;
		setStatic(DownloadMgr.class, "_instance", null);
		setStatic(Locator.class, "_instance", null);
		setStatic(Cache.class, "_instance", null);
		setStatic(DataHelper.class, "ormDataHelper", null);
		setStatic(FileUtil.class, "instance", null);
		setStatic(MLog.class, "stream", null);
		setStatic(NcApplication.class, "aboutInfo", null);
		server.down = false;
		server.once.clear();
		server.coursesLeftOut = 0;
		UMSocialService.grant(null, null);
		AliPay.setAnswer(null);
		System.clearProperty("location.city");
		System.clearProperty("location.latitude");
		System.clearProperty("location.longitude");
	}

	protected static void setStatic(Class<?> c, String name, Object value) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	/** Runs what the main looper has due now. */
	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper, its clock moving on in steps, until the condition holds (at most 20 s of real time). */
	protected static void idleUntil(String what, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!Boolean.TRUE.equals(condition.call())) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(5);
		}
	}

	/** Waits for the next activity the given one starts and returns its intent. */
	protected static Intent nextStarted(final Activity activity) throws Exception {
		final Intent[] found = new Intent[1];
		idleUntil("an activity started by " + activity.getClass().getSimpleName(), () -> {
			found[0] = shadowOf(activity).getNextStartedActivity();
			return found[0] != null;
		});
		return found[0];
	}

	/** A fresh email address, unique in this JVM. */
	protected static String uniqueEmail() {
		return "user" + (++emails) + "x" + System.nanoTime() + "@test.com";
	}

	/** The message an engine's call sends to the main-looper handler it is given. */
	protected static Message reply(Consumer<Handler> call) throws Exception {
		final Message[] got = new Message[1];
		call.accept(new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message msg) {
				got[0] = Message.obtain(msg);
			}
		});
		idleUntil("the engine's message", () -> got[0] != null);
		return got[0];
	}

	/** Registers an account with the server and logs it in through the app's UserEngine, as LoginFragment does. */
	protected LoginBackInfo login(String email, String password) throws Exception {
		final Message[] got = new Message[1];
		Handler handler = new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message msg) {
				got[0] = Message.obtain(msg);
			}
		};
		String userKey = AAHelper.CalculateUserKey(email, password);
		new UserEngine(app).regist(handler, email, "测试用户", userKey);
		idleUntil("register", () -> got[0] != null);
		got[0] = null;
		String nonce = UUID.randomUUID().toString();
		new UserEngine(app).login(handler, email, nonce, AAHelper.CalculatePKey(userKey, nonce));
		idleUntil("login", () -> got[0] != null);
		assertEquals(14, got[0].what);
		GloableParams.loginInfo = (LoginBackInfo) got[0].obj;
		return GloableParams.loginInfo;
	}

	protected LoginBackInfo login() throws Exception {
		return login(uniqueEmail(), "secret1");
	}

	protected static String lastToast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** The fragment shown in an activity's fragment_container. */
	protected static Fragment current(FragmentActivity a) {
		return a.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
	}

	/** Waits until the fragment_container shows a page of the type, with its view. */
	@SuppressWarnings("unchecked")
	protected static <T extends Fragment> T page(final FragmentActivity a, final Class<T> type) throws Exception {
		idleUntil(type.getSimpleName(), () -> type.isInstance(current(a)) && current(a).getView() != null);
		return (T) current(a);
	}

	@SuppressWarnings("unchecked")
	protected static <V extends View> V view(Fragment f, int id) {
		return (V) f.getView().findViewById(id);
	}

	protected static String text(Fragment f, int id) {
		return ((TextView) view(f, id)).getText().toString();
	}

	protected static ListAdapter wrapped(ListView list) {
		ListAdapter a = list.getAdapter();
		return a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : a;
	}

	/** The list once it shows rows. */
	protected static ListView filled(Fragment f, int id) throws Exception {
		final ListView list = view(f, id);
		idleUntil("rows of " + f.getClass().getSimpleName(), () -> wrapped(list) != null && wrapped(list).getCount() > 0);
		return list;
	}
}
