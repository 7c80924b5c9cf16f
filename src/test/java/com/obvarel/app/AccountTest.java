/*
 * Drives the login, registration, password-reset, third-party login and logout screens, and the
 * More and personal tabs, through Robolectric against the test server, checking toasts, activity
 * results, saved preferences and what the server recorded. The small helpers build an activity
 * through its whole lifecycle, click a view and run the main looper, or fill an EditText. Server
 * answers come back asynchronously, so tests that wait on them poll with idleUntil instead of
 * asserting right after a tap. account() and login() create server accounts through UserEngine
 * before a screen opens, so each test starts from a known account with a unique email. AppTestBase
 * clears static state such as GloableParams.loginInfo after each test.
 */
package com.obvarel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.common.downloadmgr.DownloadMgr;
import com.j256.ormlite.dao.Dao;
import com.obvarel.app.adapter.RecAppAdapter;
import com.obvarel.app.content.JournalInfo;
import com.obvarel.app.db.CityInfo;
import com.obvarel.app.db.DataHelper;
import com.obvarel.app.db.LoginBackInfo;
import com.obvarel.app.db.RecApp;
import com.obvarel.app.db.User;
import com.obvarel.app.db.VideoInfo;
import com.obvarel.app.engine.UserEngine;
import com.obvarel.app.ui.Eng60sActivity;
import com.obvarel.app.ui.LoginActivity;
import com.obvarel.app.ui.MainActivity;
import com.obvarel.app.ui.RegistActivity;
import com.obvarel.app.utils.SpUtils;
import com.obvarel.app.utils.VideoUtils;
import com.umeng.socialize.controller.UMSocialService;

import org.apache.commons.lang3.StringUtils;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import stubserver.StubServer;
import stubserver.UserApi;

/** Account and the More tab: jobs A1 to A12. */
public class AccountTest extends AppTestBase {

	/**
	 * setup() takes the activity through create, start and resume and makes it visible, so the
	 * returned screen has views ready to be tapped.
	 */
	private static LoginActivity loginScreen() {
		return Robolectric.buildActivity(LoginActivity.class).setup().get();
	}

	/** MainActivity with one of its bottom tabs tapped. */
	private static MainActivity mainTab(int tab) {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// tap runs the looper after clicking, so the chosen tab's page is in place when this
		// returns.
		tap(main, tab);
		return main;
	}

	private static void tap(Activity a, int id) {
		a.findViewById(id).performClick();
		// Runs only what the main looper has due now, which covers local checks and toasts;
		// anything that waits on the server needs idleUntil instead.
		idle();
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** An account the server knows, not logged in. */
	private String account() throws Exception {
		String email = uniqueEmail();
		login(email, "secret1");
		// login both registers and logs in. Clearing loginInfo afterwards keeps the account on the
		// server while the app sees nobody logged in, which is the state the login screen tests
		// need.
		GloableParams.loginInfo = null;
		return email;
	}

	@Test
	public void a1_login() throws Exception {
		String email = account();
		LoginActivity screen = loginScreen();
		// Tapping this view before logging in makes the login remembered. loginChecks skips it,
		// and afterwards finds nothing stored under LoginInfo.
		tap(screen, R.id.ll_remain_status);
		type(screen, R.id.et_login_email, email);
		type(screen, R.id.et_login_psw, "secret1");
		tap(screen, R.id.btn_login);
		// The login answer arrives asynchronously, so the test waits for the screen to finish
		// before it checks the result code and the toast.
		idleUntil("login", screen::isFinishing);
		assertEquals(200, shadowOf(screen).getResultCode());
		assertEquals("登录成功！", lastToast());
		final Message[] got = new Message[1];
		// Asks the server for the user with the ticket just saved. The handler copies the message
		// with Message.obtain because the looper recycles the original once handleMessage returns.
		new UserEngine(app).getUserInfo(new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message msg) {
				got[0] = Message.obtain(msg);
			}
		});
		idleUntil("the user by the new ticket", () -> got[0] != null);
		assertEquals(21, got[0].what);
		// The returned user's Email matching the account shows that the new ticket identifies this
		// login.
		assertEquals(email, ((User) got[0].obj).Email);
		// A fresh start of the app (a new NcApplication on the same storage, its own onCreate) has
		// the remembered login back.
		LoginBackInfo kept = GloableParams.loginInfo;
		// Only the remembered copy in storage should bring the login back, so the in-memory one is
		// cleared first.
		GloableParams.loginInfo = null;
		// Resets the DownloadMgr singleton so the fresh onCreate starts without the instance the
		// running app made.
		setStatic(DownloadMgr.class, "_instance", null);
		NcApplication fresh = new NcApplication();
		// Application.attach is not public, so ReflectionHelpers calls it to give the new object
		// the running app's base context, and with it the same storage.
		ReflectionHelpers.callInstanceMethod(Application.class, fresh, "attach",
				ClassParameter.from(Context.class, app.getBaseContext()));
		fresh.onCreate();
		// Compares tickets rather than objects, because the restored login is a separate instance.
		assertEquals(kept.UserTicket, NcApplication.getLoginInfo().UserTicket);
	}

	@Test
	public void a1_loginAnswerNotUnderstood() throws Exception {
		// neither a body that is no envelope nor an envelope whose Data is no login is a login: both are server errors
		server.once.put("POST /server/server/user/login", new StubServer.Reply(200, "text/html", "<html>网关超时</html>".getBytes("UTF-8")));
		assertEquals(8, reply(h -> new UserEngine(app).login(h, uniqueEmail(), "1", "2")).what);
		server.once.put("POST /server/server/user/login", server.ok(Arrays.asList("登录成功")));
		assertEquals(8, reply(h -> new UserEngine(app).login(h, uniqueEmail(), "1", "2")).what);
	}

	@Test
	public void loginChecks() throws Exception {
		String email = account();
		LoginActivity screen = loginScreen();
		// Empty fields are refused locally with a toast, before anything is sent.
		tap(screen, R.id.btn_login);
		assertEquals("用户名密码不能为空！", lastToast());
		type(screen, R.id.et_login_email, "a_b@test.com");
		type(screen, R.id.et_login_psw, "secret1");
		tap(screen, R.id.btn_login);
		assertEquals("不合法的邮箱地址！", lastToast());
		type(screen, R.id.et_login_email, email);
		type(screen, R.id.et_login_psw, "secret2");
		tap(screen, R.id.btn_login);
		// A wrong password does reach the server, so its toast comes later; the screen must stay
		// open and no login may be set.
		idleUntil("wrong password", () -> "用户名或密码错误！".equals(lastToast()));
		assertFalse(screen.isFinishing());
		assertNull(GloableParams.loginInfo);
		// Not remembered: logged in for this run, nothing kept.
		type(screen, R.id.et_login_psw, "secret1");
		tap(screen, R.id.btn_login);
		idleUntil("login", screen::isFinishing);
		assertEquals(email, GloableParams.loginInfo.Email);
		assertNull(NcApplication.APP_PREFERENCE.getString("LoginInfo", null));
	}

	@Test
	public void a2_register() throws Exception {
		LoginActivity login = loginScreen();
		// On the login screen, btn_city opens registration. nextStarted waits for the intent,
		// which is then used to build the RegistActivity.
		tap(login, R.id.btn_city);
		Intent started = nextStarted(login);
		assertEquals(RegistActivity.class.getName(), started.getComponent().getClassName());
		RegistActivity regist = Robolectric.buildActivity(RegistActivity.class, started).setup().get();
		String email = uniqueEmail();
		type(regist, R.id.et_regist_email, email);
		type(regist, R.id.et_regist_alias, "小航");
		type(regist, R.id.et_regist_psw, "abc_123");
		type(regist, R.id.et_regist_repsw, "abc_123");
		tap(regist, R.id.btn_regist);
		// Registration is followed by an automatic login, so two toasts appear: showedToast finds
		// the earlier one, and lastToast reads the later one.
		idleUntil("register, then login", regist::isFinishing);
		assertTrue(ShadowToast.showedToast("注册成功！"));
		assertEquals("登录成功！", lastToast());
		assertEquals("小航", server.account(email).alias);
		assertEquals(email, GloableParams.loginInfo.Email);
		// Back on the login screen, which ends as a login.
		shadowOf(login).receiveResult(started, 0, new Intent());
		assertTrue(login.isFinishing());
		assertEquals(200, shadowOf(login).getResultCode());
	}

	@Test
	public void registChecks() throws Exception {
		// taken is an existing account, so any case that passed every local check would reach the
		// server's duplicate-email check; each row below fails locally first.
		String taken = account();
		RegistActivity regist = Robolectric.buildActivity(RegistActivity.class).setup().get();
		// Each row holds email, alias, password, repeated password and the expected toast, and the
		// alias also serves as the assertion message. For example, 21 copies of 航 exceed the
		// 20-character alias limit, and abc12 is one character short of the 6-character minimum.
		String[][] cases = {
				{ taken, " ", "abc_123", "abc_123", "信息不可以为空！" },
				{ "a_b@test.com", "小航", "abc_123", "abc_123", "不合法的邮箱地址！" },
				{ taken, StringUtils.repeat("航", 21), "abc_123", "abc_123", "昵称长度必须为1~20位！" },
				{ taken, "小航", "abc12", "abc12", "密码长度必须为6~20位字母数字或下划线！" },
				{ taken, "小航", "abc-123", "abc-123", "密码长度必须为6~20位字母数字或下划线！" },
				{ taken, "小航", "abc_123", "abc_124", "两次密码不一致！" } };
		// The same activity is reused, so every case rewrites all four fields.
		for (String[] c : cases) {
			type(regist, R.id.et_regist_email, c[0]);
			type(regist, R.id.et_regist_alias, c[1]);
			type(regist, R.id.et_regist_psw, c[2]);
			type(regist, R.id.et_regist_repsw, c[3]);
			tap(regist, R.id.btn_regist);
			assertEquals(c[1], c[4], lastToast());
		}
		// After the loop, the fields hold the last row with the repeat corrected to abc_123. Every
		// local check then passes, and only the server can refuse the taken email.
		type(regist, R.id.et_regist_repsw, "abc_123");
		tap(regist, R.id.btn_regist);
		idleUntil("taken email", () -> "该邮箱已被注册！".equals(lastToast()));
		// A second tap within 3 s is refused before anything is sent.
		int sent = server.requests("POST /server/server/user/register").size();
		tap(regist, R.id.btn_regist);
		assertEquals("两次点击之间的间隔不能小于3秒！", lastToast());
		assertEquals(sent, server.requests("POST /server/server/user/register").size());
		assertFalse(regist.isFinishing());
	}

	@Test
	public void a3_forgottenPassword() throws Exception {
		String email = account();
		LoginActivity screen = loginScreen();
		// Counts earlier reset requests, so the final check sees exactly one new request.
		int sent = server.requests("POST /server/server/user/resetloginpwd").size();
		// The spaces around the address are trimmed before validation, so this request goes out.
		type(screen, R.id.et_login_email, " " + email + " ");
		tap(screen, R.id.tv_forget_psw);
		idleUntil("reset mail", () -> "邮件已发送，请登录您的邮箱查收邮件！".equals(lastToast()));
		type(screen, R.id.et_login_email, " ");
		tap(screen, R.id.tv_forget_psw);
		assertEquals("用户名不能为空！", lastToast());
		type(screen, R.id.et_login_email, "a_b@test.com");
		tap(screen, R.id.tv_forget_psw);
		assertEquals("用户名不是合法的邮箱地址！", lastToast());
		// Only the first of the three taps sent a request; the blank and the invalid address
		// stopped locally.
		assertEquals(sent + 1, server.requests("POST /server/server/user/resetloginpwd").size());
	}

	@Test
	public void a4_thirdPartyLogin() throws Exception {
		LoginActivity screen = loginScreen();
		tap(screen, R.id.iv_sina_weibo);
		// No grant has been registered yet, so authorization fails with this toast.
		assertEquals("授权失败", lastToast());
		// nanoTime keeps the uid unique, so the server creates a new third-party account each run.
		String uid = "weibo" + System.nanoTime();
		Map<String, Object> info = new HashMap<String, Object>();
		info.put("screen_name", "微博用户");
		UMSocialService.grant(uid, info);
		tap(screen, R.id.iv_sina_weibo);
		idleUntil("third-party login", screen::isFinishing);
		assertEquals(200, shadowOf(screen).getResultCode());
		StubServer.Account a = server.account(uid + "@2.thirdparty");
		assertEquals("2", a.comefrom);
		assertEquals("微博用户", a.alias);
		// The app keeps the server's numeric account id as a string in UserId.
		assertEquals(String.valueOf(a.id), GloableParams.loginInfo.UserId);
	}

	@Test
	public void a4_thirdPartyAnswerNotUnderstood() throws Exception {
		server.once.put("POST /server/server/user/login", server.ok(Arrays.asList("登录成功")));
		// An empty profile map is enough, because the canned reply decides the outcome.
		assertEquals(8, reply(h -> new UserEngine(app).thirdPartyLogin(h, new HashMap<String, Object>())).what);
	}

	@Test
	public void a5_logout() throws Exception {
		// saveLoginInfo stores the login as a remembered one, so logout must clear both the
		// in-memory login and the LoginInfo preference.
		NcApplication.saveLoginInfo(login());
		MainActivity main = mainTab(R.id.ll_bottom_tab5);
		Button button = (Button) main.findViewById(R.id.btn_login_logout);
		assertEquals("注销", button.getText().toString());
		button.performClick();
		assertEquals("注销成功！", lastToast());
		assertEquals("登录", button.getText().toString());
		assertNull(GloableParams.loginInfo);
		assertNull(NcApplication.APP_PREFERENCE.getString("LoginInfo", null));
		// After logout the same button reads 登录, and it now opens the login screen instead of
		// logging out.
		button.performClick();
		assertEquals(LoginActivity.class.getName(), nextStarted(main).getComponent().getClassName());
	}

	@Test
	public void a6_feedback() throws Exception {
		String email = uniqueEmail();
		login(email, "secret1");
		MainActivity main = mainTab(R.id.ll_bottom_tab5);
		tap(main, R.id.rl_feed_back);
		type(main, R.id.et_feedback_content, "希望增加雅思听力课程");
		// On the feedback page, btn_city is the send button.
		tap(main, R.id.btn_city);
		idleUntil("thanks", () -> "感谢您的反馈，我们会认真考虑您的建议！".equals(lastToast()));
		// Success clears the input, and the server lists the text under the account's feedback.
		assertEquals("", text(main, R.id.et_feedback_content));
		assertEquals(Arrays.asList("希望增加雅思听力课程"), server.account(email).feedback);
	}

	@Test
	public void feedbackChecks() throws Exception {
		MainActivity main = mainTab(R.id.ll_bottom_tab5);
		tap(main, R.id.rl_feed_back);
		// Without a login, opening feedback starts LoginActivity instead of showing the form.
		assertEquals(LoginActivity.class.getName(), nextStarted(main).getComponent().getClassName());
		// login() sets GloableParams.loginInfo directly, so the next tap opens the form without
		// restarting the activity.
		login();
		tap(main, R.id.rl_feed_back);
		int sent = server.requests("POST /server/server/user/feedback").size();
		type(main, R.id.et_feedback_content, "  ");
		tap(main, R.id.btn_city);
		assertEquals("反馈信息不可以为空，留点墨宝再发给我们吧~！", lastToast());
		// 267 Chinese characters are 801 bytes.
		type(main, R.id.et_feedback_content, StringUtils.repeat("好", 267));
		tap(main, R.id.btn_city);
		assertEquals("太长，内容太多吃不下了~", lastToast());
		// Neither the blank text nor the oversized text was sent.
		assertEquals(sent, server.requests("POST /server/server/user/feedback").size());
	}

	@Test
	public void a7_setCity() throws Exception {
		MainActivity main = mainTab(R.id.ll_bottom_tab5);
		tap(main, R.id.rl_set_city);
		// The city list hides the bottom tab bar; going back brings the bar and the More page
		// back.
		assertEquals(View.GONE, main.findViewById(R.id.ll_bottom).getVisibility());
		final ListView list = (ListView) main.findViewById(R.id.lv_citylist);
		// The adapter is set only once the cities arrive from the server.
		idleUntil("cities", () -> list.getAdapter() != null);
		assertEquals("上海", ((CityInfo) list.getItemAtPosition(1)).CityName);
		// Position 1 is 上海, and choosing it saves its id 2 and its name through SpUtils.
		list.performItemClick(null, 1, 1);
		assertEquals("当前城市修改为：上海", lastToast());
		assertEquals("2", SpUtils.getString("current_city_id", null));
		assertEquals("上海", SpUtils.getString("current_city_name", null));
		main.onBackPressed();
		idle();
		assertNotNull(main.findViewById(R.id.btn_login_logout));
		assertEquals(View.VISIBLE, main.findViewById(R.id.ll_bottom).getVisibility());
		tap(main, R.id.rl_set_city);
		// Opening set-city again reports the saved city instead of going straight to the list.
		assertEquals("当前城市：上海", lastToast());
	}

	@Test
	public void a8_recommendedApps() throws Exception {
		MainActivity main = mainTab(R.id.ll_bottom_tab5);
		tap(main, R.id.rl_recommend_app);
		final ListView list = (ListView) main.findViewById(R.id.lv_rec_app);
		idleUntil("apps", () -> list.getAdapter() != null);
		assertEquals(3, list.getCount());
		assertEquals("新航道英语", ((RecApp) list.getItemAtPosition(0)).AppName);
		// populateItems lays out the rows, so getChildAt(0) returns a real row view with its icon.
		shadowOf(list).populateItems();
		View row = list.getChildAt(0);
		final ImageView icon = (ImageView) row.findViewById(R.id.iv_rec_app_icon);
		// The test waits for the icon to become visible, which happens once its image has loaded
		// from the server.
		idleUntil("icon", () -> icon.getVisibility() == View.VISIBLE);
		assertTrue(icon.getDrawable() instanceof BitmapDrawable);
		assertFalse(server.requests("GET /server/images/rec/1.png").isEmpty());
		list.performItemClick(row, 0, 0);
		Intent view = nextStarted(main);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://downloads.example/apps/xhd-english.apk", view.getDataString());
		// a phone with no app for the URL: the error dialog
		shadowOf(app).checkActivities(true);
		list.performItemClick(row, 0, 0);
		assertEquals("没有此应用的相关信息！", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void recommendedAppChecks() throws Exception {
		MainActivity main = mainTab(R.id.ll_bottom_tab5);
		tap(main, R.id.rl_recommend_app);
		final ListView list = (ListView) main.findViewById(R.id.lv_rec_app);
		idleUntil("apps", () -> list.getAdapter() != null);
		// An app without an Android version: the error dialog.
		list.performItemClick(null, 2, 2);
		assertEquals("没有此应用的相关信息！", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// No intent was started for that row.
		assertNull(shadowOf(main).getNextStartedActivity());
		// An icon the server does not have: the fallback icon.
		RecApp app = new RecApp();
		app.AppName = "无图标";
		app.ICON = "http://app.school.example/server/images/rec/none.png";
		View row = new RecAppAdapter(main, Arrays.asList(app)).getView(0, null, list);
		final ImageView icon = (ImageView) row.findViewById(R.id.iv_rec_app_icon);
		idleUntil("fallback icon", () -> icon.getVisibility() == View.VISIBLE);
		// getCreatedFromResId shows that the image came from the ic_launcher resource, not from a
		// download.
		assertEquals(R.drawable.ic_launcher, shadowOf(icon.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void a9_aboutUs() throws Exception {
		File logo = new File(VideoUtils.getAppLogoFile());
		// Deleting the cached logo forces a download; the non-empty file at the end shows it was
		// written.
		logo.delete();
		MainActivity main = mainTab(R.id.ll_bottom_tab5);
		tap(main, R.id.rl_about_us);
		assertEquals("1.0", text(main, R.id.tv_version));
		final ImageView iv = (ImageView) main.findViewById(R.id.iv_logo);
		idleUntil("logo", () -> iv.getBackground() instanceof BitmapDrawable);
		assertTrue(logo.length() > 0);
	}

	@Test
	public void aboutUsOffline() throws Exception {
		MainActivity main = mainTab(R.id.ll_bottom_tab5);
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With both Wi-Fi and mobile info removed, the page shows the bundled logo0001 resource
		// and fetches nothing.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		File logo = new File(VideoUtils.getAppLogoFile());
		logo.delete();
		int fetched = server.requests("GET /server/images/logo.png").size();
		tap(main, R.id.rl_about_us);
		assertEquals(R.drawable.logo0001,
				shadowOf(main.findViewById(R.id.iv_logo).getBackground()).getCreatedFromResId());
		main.onBackPressed();
		idle();
		// With an 80×56 picture written into the logo file, the next visit shows a bitmap read
		// from disk, and the request count stays the same.
		Files.write(logo.toPath(), StubServer.picture("logo.png", 80, 56));
		tap(main, R.id.rl_about_us);
		assertTrue(main.findViewById(R.id.iv_logo).getBackground() instanceof BitmapDrawable);
		assertEquals(fetched, server.requests("GET /server/images/logo.png").size());
	}

	@Test
	public void a10_checkUpdate() throws Exception {
		MainActivity main = mainTab(R.id.ll_bottom_tab5);
		main.findViewById(R.id.rl_check_update).performClick();
		// The check shows a progress dialog at once; idle then delivers the answer, which closes
		// it.
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		idle();
		assertEquals("已经是最新版本！", lastToast());
		assertFalse(progress.isShowing());
		// the wait cancelled and the tab left before the answer comes: nothing is shown
		ShadowToast.reset();
		main.findViewById(R.id.rl_check_update).performClick();
		ShadowDialog.getLatestDialog().cancel();
		main.findViewById(R.id.ll_bottom_tab1).performClick();
		// executePendingTransactions makes the tab switch take effect before idle delivers the
		// answer.
		main.getSupportFragmentManager().executePendingTransactions();
		idle();
		assertNull(lastToast());
	}

	@Test
	public void a11_personalPage() throws Exception {
		String email = uniqueEmail();
		login(email, "secret1");
		// The balance is shown with two decimals, so 12.5 appears as 12.50.
		server.account(email).balance = new BigDecimal("12.5");
		File download = new File(Environment.getExternalStorageDirectory(), "newchannel/download");
		new File(download, "60s").mkdirs();
		// A 2048-byte file in the download folder is counted as 2.00KB; the one-key clear must
		// delete it.
		Files.write(new File(download, "60s/1.mp4").toPath(), new byte[2048]);
		Dao<VideoInfo, Integer> videos = DataHelper.getInstance().getTDao(VideoInfo.class);
		VideoInfo video = new VideoInfo();
		video.ContentId = 1;
		// A VideoInfo row with ContentId 1 must also be gone after the clear.
		videos.createOrUpdate(video);
		MainActivity main = mainTab(R.id.ll_bottom_tab2);
		idleUntil("user", () -> "测试用户".equals(text(main, R.id.my_username)));
		assertEquals("余额:12.50元", text(main, R.id.tv_account_balance));
		idleUntil("notices", () -> !text(main, R.id.tv_exam_notice).isEmpty());
		// The number of days is computed from today, so the expected notice matches on whatever
		// day the test runs.
		long days = ChronoUnit.DAYS.between(LocalDate.now(), LocalDate.of(2035, 6, 16));
		String notices = text(main, R.id.tv_exam_notice);
		assertTrue(notices, notices.startsWith("距离雅思考试还有" + days + "天,考试将于2035-06-16结束，请留意！"));
		assertTrue(notices, notices.contains("距离托福考试还有"));
		assertFalse(notices, notices.contains("托业"));
		assertEquals("我的新航道：2.00KB", text(main, R.id.tv_mync_mem));
		tap(main, R.id.tv_onekey_clear);
		// The clear runs only after its confirmation dialog's positive button is pressed.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("我的新航道：0B", text(main, R.id.tv_mync_mem));
		assertEquals(0, download.list().length);
		assertEquals(0, videos.countOf());
	}

	@Test
	public void personalPageLinks() throws Exception {
		login();
		MainActivity main = mainTab(R.id.ll_bottom_tab2);
		tap(main, R.id.ib_close_notice);
		// Closing the notice leaves its area INVISIBLE rather than GONE.
		assertEquals(View.INVISIBLE, main.findViewById(R.id.rl_exam_notice).getVisibility());
		tap(main, R.id.rl_offline_view);
		Intent offline = nextStarted(main);
		assertEquals(Eng60sActivity.class.getName(), offline.getComponent().getClassName());
		assertEquals(1, offline.getIntExtra("TAB_INDEX", 0));
		// rl_more switches to the More tab, where the logout button appears.
		tap(main, R.id.rl_more);
		assertNotNull(main.findViewById(R.id.btn_login_logout));
	}

	@Test
	public void a12_journal() throws Exception {
		String email = uniqueEmail();
		login(email, "secret1");
		StubServer.Account a = server.account(email);
		// Three journal entries: two of type 1 and one of type 2 for order NC0001.
		UserApi.journal(a, new BigDecimal("1200.00"), 1, "支付订单", "NC0001");
		UserApi.journal(a, new BigDecimal("80.50"), 1, "支付订单", "NC0002");
		UserApi.journal(a, new BigDecimal("1200.00"), 2, "订单退款", "NC0001");
		MainActivity main = mainTab(R.id.ll_bottom_tab2);
		tap(main, R.id.rl_buy_info);
		final ListView list = (ListView) main.findViewById(R.id.lv_order_list);
		idleUntil("journal", () -> list.getAdapter() != null);
		assertEquals(3, list.getCount());
		// getView builds the row without the list laying it out, so its fields can be read at
		// once.
		View row = list.getAdapter().getView(2, null, list);
		assertEquals("订单号：NC0001", ((TextView) row.findViewById(R.id.tv_inout_orderid)).getText().toString());
		assertEquals("￥1200.00", ((TextView) row.findViewById(R.id.tv_inout_orderprice)).getText().toString());
		assertEquals(View.VISIBLE, row.findViewById(R.id.tv_pay_status_return).getVisibility());
		// The filter taps refill the same list: finished bills keep the two type-1 entries,
		// unfinished keeps only the type-2 one, and all bills shows all three again.
		tap(main, R.id.rl_finish_bills);
		assertEquals(2, list.getCount());
		assertEquals("NC0002", ((JournalInfo) list.getItemAtPosition(1)).OrderCode);
		tap(main, R.id.rl_nofinish_bill);
		assertEquals(1, list.getCount());
		assertEquals(2, ((JournalInfo) list.getItemAtPosition(0)).Type);
		tap(main, R.id.rl_all_bill);
		assertEquals(3, list.getCount());
	}
}
