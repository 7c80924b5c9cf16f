/*
 * Drives MainActivity through its bottom tabs and the home page's shortcuts. Each page is checked
 * by a view id that only it holds, and each shortcut by the class name of the next started intent.
 * Tabs 2 and 3 start the login screen first; the test logs in and feeds the login result back
 * before their pages appear. Each test sets main before tap and nextStartedFor use it.
 */
package com.obvarel.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.obvarel.app.ui.CampusQueryFragment;
import com.obvarel.app.ui.ChooseCourseUnitActivity;
import com.obvarel.app.ui.Eng60sActivity;
import com.obvarel.app.ui.EnglishFcdActivity;
import com.obvarel.app.ui.FcdSplash;
import com.obvarel.app.ui.LoginActivity;
import com.obvarel.app.ui.MainActivity;
import com.obvarel.app.ui.SpokenActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowProcess;

/** S2 and S3: MainActivity's tabs and the home page's shortcuts. */
public class MainTest extends AppTestBase {

	private MainActivity main;

	/**
	 * Clicks a view and returns the class name of the activity that main started next.
	 */
	private String tap(int id) throws Exception {
		main.findViewById(id).performClick();
		return nextStarted(main).getComponent().getClassName();
	}

	@Test
	public void s2_tabsLoginFirstAndBackTwiceExits() throws Exception {
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
		assertNotNull("home", main.findViewById(R.id.iv_to_choose_course));
		main.findViewById(R.id.ll_bottom_tab4).performClick();
		idle();
		assertNotNull("search", main.findViewById(R.id.et_search_key));
		main.findViewById(R.id.ll_bottom_tab5).performClick();
		idle();
		assertNotNull("more", main.findViewById(R.id.btn_login_logout));

		Intent login = nextStartedFor(R.id.ll_bottom_tab2);
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		assertNull("我的 waits for the login", main.findViewById(R.id.my_username));
		login();
		// The login result goes back with code 200, and the tab's page only shows after this
		// result and an idle.
		shadowOf(main).receiveResult(login, 200, null);
		idle();
		assertNotNull("我的", main.findViewById(R.id.my_username));
		// a tab tapped while a deeper page is open
		main.findViewById(R.id.rl_my_course).performClick();
		idle();
		assertNotNull("我的课程", main.findViewById(R.id.lv_my_course_list));
		main.findViewById(R.id.ll_bottom_tab1).performClick();
		idle();
		assertNotNull("home", main.findViewById(R.id.iv_to_choose_course));

		// Clearing the login info makes the next tab ask for a login again.
		GloableParams.loginInfo = null;
		login = nextStartedFor(R.id.ll_bottom_tab3);
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		login();
		shadowOf(main).receiveResult(login, 200, null);
		idle();
		assertNotNull("购物车", main.findViewById(R.id.lv_goods_list));

		main.findViewById(R.id.ll_bottom_tab1).performClick();
		idle();
		// The first back press only shows the toast and leaves the process alive. The second
		// exits, which the shadow records as the process killed.
		main.onBackPressed();
		idle();
		assertEquals("再按一次返回键要退出了哦~！", lastToast());
		assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()));
		main.onBackPressed();
		idle();
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}

	private Intent nextStartedFor(int tab) throws Exception {
		main.findViewById(tab).performClick();
		return nextStarted(main);
	}

	@Test
	public void s3_homeShortcutsStartTheirScreens() throws Exception {
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
		assertEquals(ChooseCourseUnitActivity.class.getName(), tap(R.id.iv_to_choose_course));
		assertEquals(CampusQueryFragment.class.getName(), tap(R.id.iv_to_campus_search));
		assertEquals(SpokenActivity.class.getName(), tap(R.id.iv_to_spoken_coming));
		assertEquals(Eng60sActivity.class.getName(), tap(R.id.iv_to_sixty_english));
		// The first tap starts the splash and the second starts the episode screen, so the first
		// visit must be remembered between taps.
		assertEquals("first visit", FcdSplash.class.getName(), tap(R.id.iv_to_english_fcd));
		assertEquals(EnglishFcdActivity.class.getName(), tap(R.id.iv_to_english_fcd));
	}
}
