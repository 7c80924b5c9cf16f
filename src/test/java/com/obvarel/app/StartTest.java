/*
 * Checks start-up from SplashActivity to MainActivity in five cases: a located city, no location
 * fix with the chooser either picked or cancelled, a city already saved, and server or network
 * failure. Each case builds the splash through Robolectric, idles it, and inspects the next
 * started intent, the toasts, the saved preferences and the requests the stub server recorded. The
 * location fix comes from the location.* system properties, which are set before launch.
 */
package com.obvarel.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.obvarel.app.ui.MainActivity;
import com.obvarel.app.ui.SplashActivity;
import com.obvarel.app.utils.SpUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

/** S1: start-up from SplashActivity to MainActivity's home page. */
public class StartTest extends AppTestBase {

	private SplashActivity splash;

	/**
	 * Keeps the splash for later checks and returns the intent it started, as taken by
	 * nextStarted.
	 */
	private Intent startSplash() throws Exception {
		splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		return nextStarted(splash);
	}

	@Test
	public void s1_locatedCityGoesHomeWithTitlePagesAndAbout() throws Exception {
		System.setProperty("location.city", "上海市");
		System.setProperty("location.latitude", "31.23");
		System.setProperty("location.longitude", "121.47");
		Intent home = startSplash();
		assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
		assertEquals("update", home.getStringExtra("TAG"));
		assertTrue(splash.isFinishing());
		assertEquals("您当前所在城市：上海市", lastToast());
		// The saved name drops the 市 that the fix reported; 上海 is saved with id 2.
		assertEquals("上海", SpUtils.getString("current_city_name", null));
		assertEquals("2", SpUtils.getString("current_city_id", null));
		assertEquals(5, GloableParams.cityInfo.size());
		assertEquals("新航道英语学习", NcApplication.getAboutInfo().ShareDescribe);
		final File guide = new File(GloableParams.fcdCacheUrl + "guide");
		// Waits until title page 1 has landed in guide/splash and the temp folder is gone; pages 2
		// and 3 stay in guide itself.
		idleUntil("title pages sorted", () -> new File(guide, "splash/1.jpg").exists() && !new File(guide, "temp").exists());
		assertTrue(new File(guide, "2.jpg").length() > 0);
		assertTrue(new File(guide, "3.jpg").length() > 0);
		assertFalse(new File(guide, "1.jpg").exists());
		assertTrue(GloableParams.isTip);
	}

	@Test
	public void s1_noFixOpensTheChooserAndItsChoiceIsSaved() throws Exception {
		splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		idleUntil("city chooser", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("定位失败，请手动设置城市", shadowOf(dialog).getTitle().toString());
		// Item 3 is the fourth city, 南京, which is saved with id 4.
		shadowOf(dialog).clickOnItem(3);
		assertEquals(MainActivity.class.getName(), nextStarted(splash).getComponent().getClassName());
		assertEquals("南京", SpUtils.getString("current_city_name", null));
		assertEquals("4", SpUtils.getString("current_city_id", null));
	}

	@Test
	public void s1_chooserCancelSavesBeijingAndGoesHomeOnce() throws Exception {
		splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		idleUntil("city chooser", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		nextStarted(splash);
		// Five idle seconds let any delayed second start be queued, so the next assertion catches
		// a double start.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5));
		assertNull("MainActivity started twice", shadowOf(splash).getNextStartedActivity());
		assertEquals("北京", SpUtils.getString("current_city_name", null));
		// Cancel saves 北京 by name only, with no id.
		assertNull(SpUtils.getString("current_city_id", null));
	}

	@Test
	public void s1_savedCityGoesStraightHome() throws Exception {
		SpUtils.putString("current_city_name", "广州");
		System.setProperty("location.city", "上海市");
		startSplash();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("广州", SpUtils.getString("current_city_name", null));
	}

	@Test
	public void s1_serverErrorAndNoNetworkStillLeadHome() throws Exception {
		// While down, the stub server fails every request; start-up must still start an activity
		// and toast the server error string.
		server.down = true;
		startSplash();
		assertEquals(app.getString(R.string.server_exeception), lastToast());
		server.down = false;
		// the about info fails while the cities come and no fix does: home opens, and the location
		// timeout opens no chooser on the finished splash
		server.once.put("GET /server/server/application/aboutus", new stubserver.StubServer.Reply(503, "text/plain", new byte[0]));
		startSplash();
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// Region requests are counted before the network is removed, so the last assertion proves
		// that an offline start sends none and falls back to 北京.
		int requests = server.requests("GET /server/server/region").size();
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		shadowOf(cm).clearAllNetworks();
		startSplash();
		assertEquals("北京", SpUtils.getString("current_city_name", null));
		assertEquals(requests, server.requests("GET /server/server/region").size());
	}
}
