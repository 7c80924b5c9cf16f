/*
 * Drives the course area (ChooseCourseUnitActivity) and MainActivity's search tab through
 * Robolectric against the stub server. Tests go from hot classes, categories, course lists and
 * details to search, with its sorting, paging and filtering, and check the rendered rows as well
 * as the requests counted by server.requests. Some tests set server.once replies or
 * server.coursesLeftOut before acting, to shape the server's next answer. The saved city in
 * SpUtils chooses what the activity loads, so unit() sets it before building the activity. Each
 * step waits through idleUntil, rows() or filled() for the asynchronous answer before reading
 * views.
 */
package com.obvarel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.map.ItemizedOverlay;
import com.baidu.mapapi.map.MapView;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.obvarel.app.engine.CourseEngine;
import com.obvarel.app.engine.SearchEngine;
import com.obvarel.app.ui.BaseFragment;
import com.obvarel.app.ui.ChooseCourseUnitActivity;
import com.obvarel.app.ui.ClassInfoFragment;
import com.obvarel.app.ui.CourseInfoFragment;
import com.obvarel.app.ui.CourseListFragment;
import com.obvarel.app.ui.CourseSortFragment;
import com.obvarel.app.ui.HotClassFragment;
import com.obvarel.app.ui.LoginActivity;
import com.obvarel.app.ui.MainActivity;
import com.obvarel.app.ui.SearchCourseFragment;
import com.obvarel.app.ui.SearchResultFragment;
import com.obvarel.app.utils.DensityUtil;
import com.obvarel.app.utils.SpUtils;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowSensor;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import stubserver.StubServer;

/** Courses and search (C1-C8): ChooseCourseUnitActivity and MainActivity's search tab against the server stand-in. */
public class CoursesTest extends AppTestBase {
	/**
	 * Request paths are counted as "GET " plus this prefix plus a path, the keys of
	 * server.requests.
	 */
	private static final String API = "/server/server/";

	@Test
	public void c1_courseAreaTabs() throws Exception {
		// Every tab is tapped while a deeper page, a class or a course list, is open.
		ChooseCourseUnitActivity a = unit("1", "北京");
		// each tab tapped while a deeper page is open
		tapRow(filled(page(a, HotClassFragment.class), R.id.lv_hotclass), 0);
		classPage(a);
		courseList(a, 0);
		a.findViewById(R.id.ll_bottom_tab1).performClick();
		filled(page(a, HotClassFragment.class), R.id.lv_hotclass);
		a.findViewById(R.id.ll_bottom_tab2).performClick();
		assertEquals(Arrays.asList("雅思", "托福", "四六级"), texts(filled(page(a, CourseSortFragment.class), R.id.lv_course_sort), R.id.tv_course_category));
		a.findViewById(R.id.ll_bottom_tab3).performClick();
		// The cart tab needs a login and asks for it with request code 2; the orders tab asks with
		// code 3.
		assertLogin(a, 2);
		a.findViewById(R.id.ll_bottom_tab4).performClick();
		assertLogin(a, 3);
		// After the login prompts, the category page is still the one shown.
		assertTrue(current(a) instanceof CourseSortFragment);
		a.onBackPressed();
		Intent home = started(a).intent;
		assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
		// Leaving the course area reopens MainActivity with CLEAR_TOP, sets result code 300 and
		// finishes.
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
		assertEquals(300, shadowOf(a).getResultCode());
		assertTrue(a.isFinishing());
	}

	@Test
	public void c2_hotClassesOfTheCity() throws Exception {
		// only the name is kept: the cities are fetched, the name matched and its id saved
		ChooseCourseUnitActivity a = unit(null, "上海");
		ListView list = filled(page(a, HotClassFragment.class), R.id.lv_hotclass);
		// The id for 上海 is looked up among the fetched cities and saved as "2".
		assertEquals("2", SpUtils.getString("current_city_id", ""));
		assertEquals(Arrays.asList("雅思基础精讲班（周末班）", "雅思强化提高班（晚班）"), texts(list, R.id.tv_hotclass_name));
		tapRow(list, 1);
		assertEquals("雅思强化提高班（晚班）", text(classPage(a), R.id.tv_class_name));
		// The hot classes are requested exactly once, for city 2.
		assertEquals(1, server.requests("GET " + API + "class/rec/2").size());
	}

	@Test
	public void c3_categoriesOpenTheirCourseList() throws Exception {
		ChooseCourseUnitActivity a = unit("1", "北京");
		a.findViewById(R.id.ll_bottom_tab2).performClick();
		tapRow(filled(page(a, CourseSortFragment.class), R.id.lv_course_sort), 1);
		CourseListFragment f = page(a, CourseListFragment.class);
		// The category's base URL is handed to the list page as an argument.
		assertEquals("http://app.example/server/server/course/1/2/", f.getArguments().getString("URL"));
		ListView list = filled(f, R.id.xlv_course_list);
		assertEquals(Arrays.asList("托福基础班", "托福强化班", "托福雅思双证班"), texts(list, R.id.tv_course_name));
		// The first page is requested for city 1, category 2, with a page size of 5.
		assertEquals(1, server.requests("GET " + API + "course/1/2/1/0/5").size());
		// a page shorter than 5 is the last one: no load-more
		assertFalse(footer(list).hasOnClickListeners());
	}

	@Test
	public void c4_courseListSortsAndPages() throws Exception {
		ChooseCourseUnitActivity a = unit("1", "北京");
		Fragment f = courseList(a, 0);
		ListView list = filled(f, R.id.xlv_course_list);
		assertEquals(Arrays.asList("雅思听力突破班", "雅思全程保分班", "雅思冲刺7分班", "雅思基础精讲班", "雅思强化提高班"), texts(list, R.id.tv_course_name));
		// Row 3 is the course opened in c5, with two classes starting at 3980.00.
		assertEquals("共有2个班，适合于准备出国留学的学生", texts(list, R.id.tv_course_description).get(3));
		assertEquals("￥3980.00元起", texts(list, R.id.tv_course_price).get(3));
		// A sort reloads the list, so rows(list, 5) waits for the new first page.
		view(f, R.id.rl_time_sort).performClick();
		assertEquals(Arrays.asList("雅思VIP一对一", "雅思周末精品班", "雅思口语专项班", "雅思暑期集训营", "雅思写作专项班"), texts(rows(list, 5), R.id.tv_course_name));
		view(f, R.id.rl_price_sort).performClick();
		assertEquals(Arrays.asList("￥2680.00元起", "￥2980.00元起", "￥3280.00元起", "￥3980.00元起", "￥4280.00元起"), texts(rows(list, 5), R.id.tv_course_price));
		// A second tap on the price sort reverses the order.
		view(f, R.id.rl_price_sort).performClick();
		assertEquals(Arrays.asList("雅思VIP一对一", "雅思全程保分班", "雅思暑期集训营", "雅思冲刺7分班", "雅思强化提高班"), texts(rows(list, 5), R.id.tv_course_name));
		// scrolled down, the next page keeps the position
		list.setSelection(4);
		idle();
		footer(list).performClick();
		assertEquals(Arrays.asList("￥4280.00元起", "￥3980.00元起", "￥3280.00元起", "￥2980.00元起", "￥2680.00元起"),
				texts(rows(list, 10), R.id.tv_course_price).subList(5, 10));
		idle();
		// The first visible row is still 4 after the append.
		assertEquals(4, list.getFirstVisiblePosition());
		// The paging segment of the path goes from 5 to 10 as each page of 5 is taken.
		assertEquals(1, server.requests("GET " + API + "course/1/1/4/5/5").size());
		footer(list).performClick();
		idleUntil("the end toast", () -> "没有更多的数据了！".equals(lastToast()));
		assertEquals(1, server.requests("GET " + API + "course/1/1/4/10/5").size());
		// The empty third page adds nothing, so the count stays 10.
		assertEquals(10, wrapped(list).getCount());
		// seven courses: the short second page turns load-more off, a sort turns it on again
		server.coursesLeftOut = 3;
		view(f, R.id.rl_time_sort).performClick();
		footer(rows(list, 5)).performClick();
		// The second page, 2 rows and shorter than 5, removes the load-more click listener.
		assertFalse(footer(rows(list, 7)).hasOnClickListeners());
		view(f, R.id.rl_time_sort).performClick();
		// A new sort restores load-more for the fresh first page.
		assertTrue(footer(rows(list, 5)).hasOnClickListeners());
	}

	@Test
	public void c5_courseDetailWithItsClasses() throws Exception {
		ChooseCourseUnitActivity a = unit("1", "北京");
		tapRow(filled(courseList(a, 0), R.id.xlv_course_list), 3);
		CourseInfoFragment f = page(a, CourseInfoFragment.class);
		ListView classes = filled(f, R.id.lv_class_list);
		assertEquals("雅思基础精讲班", text(f, R.id.tv_course_name));
		// The description uses the lowest class price, 3980.00.
		assertEquals("共有2个班，价格低至3980.00元起.", text(f, R.id.tv_course_description));
		assertEquals(Arrays.asList("适合人群：准备出国留学的学生", "课程内容：听说读写基础精讲", "备注：赠送全套教材"), properties(view(f, R.id.ll_content)));
		assertEquals(Arrays.asList("班级名称：雅思基础精讲班（周末班）", "班级名称：雅思基础精讲班（暑期班）"), texts(classes, R.id.tv_class_name));
		assertEquals("时间：2014-07-14 至 2014-08-08", texts(classes, R.id.tv_class_time).get(1));
		assertEquals("￥4180.00", texts(classes, R.id.tv_class_price).get(1));
		// the intro opens to 250dp and closes to 70dp
		view(f, R.id.rl_isshow_intro).performClick();
		// The intro height is set in pixels converted from 250dp with DensityUtil.
		assertEquals(DensityUtil.dip2px(a, 250), view(f, R.id.sv_content).getLayoutParams().height);
		view(f, R.id.iv_show_class_description).performClick();
		assertEquals(DensityUtil.dip2px(a, 70), view(f, R.id.sv_content).getLayoutParams().height);
		// apply and add to cart ask for login first
		wrapped(classes).getView(0, null, classes).findViewById(R.id.btn_courseinfo_apply).performClick();
		// Apply asks for login with code 5, add-to-cart with code 4; the same codes come from the
		// class page in c6.
		assertLogin(a, 5);
		wrapped(classes).getView(0, null, classes).findViewById(R.id.btn_courseinfo_add_shopcart).performClick();
		assertLogin(a, 4);
	}

	@Test
	public void c5_courseAnswerWithoutCourses() throws Exception {
		// a valid answer with an empty list is "no data" (6), as an empty body is
		server.once.put("GET " + API + "course/1", server.ok(new ArrayList<Object>()));
		// reply runs the engine with a handler and returns its message; what 6 means no data.
		assertEquals(6, reply(h -> new CourseEngine(app).getCourseInfo(h, "1")).what);
	}

	@Test
	public void c6_classDetailMapCallShare() throws Exception {
		ChooseCourseUnitActivity a = unit("1", "北京");
		ListView hot = filled(page(a, HotClassFragment.class), R.id.lv_hotclass);
		assertEquals(4, wrapped(hot).getCount());
		tapRow(hot, 0);
		ClassInfoFragment f = classPage(a);
		assertEquals("班号：BJYS1011", text(f, R.id.tv_class_code));
		assertEquals("￥3980.00", text(f, R.id.tv_class_price));
		// A class with a schedule shows its dates, time and hours on three lines separated by
		// \r\n.
		assertEquals("2014-07-05 至 2014-08-31\r\n周末 09:00-12:00\r\n共60学时，20课次", text(f, R.id.tv_class_start_time));
		assertEquals("北京市海淀区中关村大街10号新航道学校", text(f, R.id.tv_class_address));
		// the data's own 备注 property gives way to the class's Remark, shown last
		assertEquals(Arrays.asList("授课老师：李老师", "班型：小班（15人）", "备注：请携带身份证报到"), properties(view(f, R.id.ll_class_info)));
		view(f, R.id.ll_class_map).performClick();
		MapView map = view(f, R.id.clss_info_map);
		assertEquals(View.VISIBLE, map.getVisibility());
		assertEquals(View.GONE, view(f, R.id.ll_class_info).getVisibility());
		// One overlay holds the class's position marker.
		assertEquals(1, map.getOverlays().size());
		GeoPoint p = ((ItemizedOverlay<?>) map.getOverlays().get(0)).getItem(0).getPoint();
		// The coordinates become microdegrees: the decimal times 1E6, cut to an int.
		assertEquals((int) (new BigDecimal("39.9837").doubleValue() * 1E6), p.getLatitudeE6());
		assertEquals((int) (new BigDecimal("116.3106").doubleValue() * 1E6), p.getLongitudeE6());
		// The map is centred on the marker at zoom 16.
		assertEquals(p, map.getController().getCenter());
		assertEquals(16, map.getController().getZoom());
		view(f, R.id.btn_free_call).performClick();
		Intent dial = started(a).intent;
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		// The call button opens the dialer with the class phone, not a direct call.
		assertEquals("tel:010-62681011", dial.getDataString());
		view(f, R.id.btn_share).performClick();
		// The share text joins the class name, address and phone.
		assertEquals("雅思基础精讲班（周末班），上课地址：北京市海淀区中关村大街10号新航道学校，联系电话：010-62681011；", shared());
		view(f, R.id.btn_class_info_apply).performClick();
		assertLogin(a, 5);
		view(f, R.id.btn_class_info_joincart).performClick();
		assertLogin(a, 4);
		// a class without coordinates: its times are only the dates, and the map has nothing to show
		a.onBackPressed();
		// The fourth hot class has no coordinates.
		tapRow(filled(page(a, HotClassFragment.class), R.id.lv_hotclass), 3);
		f = classPage(a);
		assertEquals("没有该班级位置信息！", lastToast());
		assertEquals("2014-08-16 至 2014-10-16", text(f, R.id.tv_class_start_time));
		// Without coordinates, the map gets no overlay and a toast says so.
		assertEquals(0, ((MapView) view(f, R.id.clss_info_map)).getOverlays().size());
	}

	@Test
	public void c7_searchPageHotKeysAndKeyword() throws Exception {
		SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		// The accelerometer is registered before the activity is built, so the search page can
		// listen to it.
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).addSensor(accelerometer);
		MainActivity a = searchTab();
		Fragment f = page(a, SearchCourseFragment.class);
		EditText key = view(f, R.id.et_search_key);
		// A key of only spaces counts as empty and doesn't leave the search page.
		key.setText("  ");
		enter(key);
		assertEquals("关键字不可以为空哦~~", lastToast());
		assertTrue(current(a) instanceof SearchCourseFragment);
		key.setText("托福");
		enter(key);
		ListView list = filled(page(a, SearchResultFragment.class), R.id.xlv_search_result);
		assertEquals(Arrays.asList("托福基础班", "托福强化班", "托福雅思双证班"), texts(list, R.id.tv_course_name));
		a.onBackPressed();
		f = page(a, SearchCourseFragment.class);
		view(f, R.id.iv_shake).performClick();
		List<TextView> tags = tags(f, 1);
		// Each hot-key request fills all 20 tag slots.
		assertEquals(20, tags.size());
		TextView cut = null;
		for (TextView tag : tags) {
			String t = tag.getText().toString();
			// A tag shows at most 5 characters; a longer key shows its first 5 plus "...", 8 in
			// all.
			assertTrue(t, t.length() <= 5 || t.length() == 8 && t.endsWith("..."));
			// The last cut tag found is used below.
			cut = t.endsWith("...") ? tag : cut;
		}
		// a shortened tag searches its whole key
		String prefix = cut.getText().toString().substring(0, 5);
		cut.performClick();
		SearchResultFragment result = page(a, SearchResultFragment.class);
		String searched = result.getArguments().getString("content");
		// The search uses the whole key: it starts with the 5 shown characters, is longer than 5
		// and has no "...".
		assertTrue(searched, searched.startsWith(prefix) && searched.length() > 5 && !searched.endsWith("..."));
		// shaking the phone fetches hot keys as well
		a.onBackPressed();
		f = page(a, SearchCourseFragment.class);
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] { 0, 0, 9.8f }).build());
		// The jump from the first reading to the second counts as a shake and makes the second
		// hot-key request.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] { 20, 10, 9.8f }).build());
		assertEquals(20, tags(f, 2).size());
	}

	@Test
	public void c7_emptyHotKeysAnswer() throws Exception {
		// an empty body is no hot keys: the server error (8) the search page shows
		server.once.put("GET " + API + "search/shake", new StubServer.Reply(200, "application/json; charset=utf-8", new byte[0]));
		assertEquals(8, reply(h -> new SearchEngine(app).getHotKeys(h)).what);
	}

	@Test
	public void c8_searchResultsSortPageFilterOpen() throws Exception {
		MainActivity a = searchTab();
		EditText key = view(page(a, SearchCourseFragment.class), R.id.et_search_key);
		key.setText("雅思");
		enter(key);
		Fragment f = page(a, SearchResultFragment.class);
		ListView list = filled(f, R.id.xlv_search_result);
		// The first search page holds 10 rows.
		assertEquals(10, wrapped(list).getCount());
		assertEquals("雅思听力突破班", texts(list, R.id.tv_course_name).get(0));
		// Search rows keep the description's trailing \r\n, unlike the course list in c4.
		assertEquals("共有2个班，适合于准备出国留学的学生\r\n", texts(list, R.id.tv_course_description).get(2));
		view(f, R.id.rl_time_sort).performClick();
		idleUntil("time descending", () -> "雅思VIP一对一".equals(texts(list, R.id.tv_course_name).get(0)));
		assertEquals(Arrays.asList("雅思VIP一对一", "雅思周末精品班", "托福雅思双证班"), texts(list, R.id.tv_course_name).subList(0, 3));
		view(f, R.id.rl_price_sort).performClick();
		// Search prices have one decimal place, unlike the "2680.00" of the course list.
		idleUntil("price ascending", () -> "￥2680.0元起".equals(texts(list, R.id.tv_course_price).get(0)));
		List<String> ascending = texts(list, R.id.tv_course_name);
		// The 10 ascending names are distinct, and they serve below as the reference first page.
		assertEquals(10, new HashSet<String>(ascending).size());
		view(f, R.id.rl_price_sort).performClick();
		idleUntil("price descending", () -> "￥16800.0元起".equals(texts(list, R.id.tv_course_price).get(0)));
		list.setSelection(4);
		idle();
		footer(list).performClick();
		// Load-more adds one row, the 11th, with the lowest price.
		assertEquals("￥2680.0元起", texts(rows(list, 11), R.id.tv_course_price).get(10));
		idle();
		assertEquals(4, list.getFirstVisiblePosition());
		List<String> prices = texts(list, R.id.tv_course_price);
		for (int i = 1; i < prices.size(); i++) {
			// Each price must be strictly below the one before it, so a repeated price fails too.
			assertTrue(prices.toString(), price(prices.get(i - 1)) > price(prices.get(i)));
		}
		// The 1-row page ends paging.
		assertFalse(footer(list).hasOnClickListeners());
		// a sort and a refresh after "load more" start again from the first page
		view(f, R.id.rl_price_sort).performClick();
		// A sort after load-more reloads from the first page, so the count leaves 11.
		idleUntil("price ascending again", () -> wrapped(list).getCount() != 11);
		assertEquals(ascending, texts(list, R.id.tv_course_name));
		footer(list).performClick();
		rows(list, 11);
		// the list's pull refresh is off here; the refresh is the list listener's call
		((SearchResultFragment) f).onRefresh();
		idleUntil("refreshed", () -> wrapped(list).getCount() != 11);
		assertEquals(ascending, texts(list, R.id.tv_course_name));
		// the filter narrows the same keyword to a category
		view(f, R.id.btn_city).performClick();
		tapRow(filled(page(a, CourseSortFragment.class), R.id.lv_course_sort), 1);
		f = page(a, SearchResultFragment.class);
		assertEquals("2", f.getArguments().getString("courseCategoryId"));
		ListView narrowed = filled(f, R.id.xlv_search_result);
		assertEquals(Arrays.asList("托福雅思双证班"), texts(narrowed, R.id.tv_course_name));
		// a row opens its course from the search result itself
		tapRow(narrowed, 0);
		CourseInfoFragment course = page(a, CourseInfoFragment.class);
		assertEquals("托福雅思双证班", text(course, R.id.tv_course_name));
		assertEquals("共有1个班，价格低至9800.00元起.", text(course, R.id.tv_course_description));
		// This course's own remark label contains a tab, which is shown as it is.
		assertEquals(Arrays.asList("适合人群：计划赴美留学的学生", "课程内容：托福雅思同步备考", "备\t注：两门考试各一次模考"), properties(view(course, R.id.ll_content)));
		assertEquals(Arrays.asList("班级名称：托福雅思双证班（全程班）"), texts(filled(course, R.id.lv_class_list), R.id.tv_class_name));
		// a query naming one class opens that class (here from the course area's search icon)
		ChooseCourseUnitActivity unit = unit("1", "北京");
		view(page(unit, HotClassFragment.class), R.id.iv_hot_search).performClick();
		key = view(page(unit, SearchCourseFragment.class), R.id.et_search_key);
		// A key that names one class code, in lower case, opens that class directly instead of a
		// result list.
		key.setText("bjtf2031");
		enter(key);
		assertEquals("托福雅思双证班（全程班）", text(classPage(unit), R.id.tv_class_name));
	}

	@Test
	public void classUnknownToTheServer() throws Exception {
		// the server's error is only logged; the page stays empty and its buttons say so
		ChooseCourseUnitActivity a = unit("1", "北京");
		// Logging in first lets apply reach its class-data check instead of the login prompt seen
		// in c6.
		login();
		ClassInfoFragment f = new ClassInfoFragment();
		Bundle args = new Bundle();
		args.putString("classId", "9999");
		f.setArguments(args);
		// The class page is shown directly, with an id the server doesn't know.
		a.getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, f).commit();
		idleUntil("the class request", () -> server.requests("GET " + API + "class/9999").size() == 1);
		// idle() lets the failed answer be handled before the empty name is checked.
		idle();
		assertEquals("", text(f, R.id.tv_class_name));
		view(f, R.id.btn_free_call).performClick();
		assertEquals("没有班级信息！", lastToast());
		view(f, R.id.btn_class_info_apply).performClick();
		// Apply without class data shows a toast and starts nothing.
		assertEquals("班级信息还没有取到", lastToast());
	}

	@Test
	public void noCitySaved() throws Exception {
		// no city matches the empty city button: no hot classes and no categories are asked for
		int hot = server.requests("GET " + API + "class/rec/").size();
		int categories = server.requests("GET " + API + "search/filter/").size();
		// An empty city name makes unit() skip waiting for hot classes.
		ChooseCourseUnitActivity a = unit(null, "");
		page(a, HotClassFragment.class);
		idleUntil("the cities", () -> GloableParams.cityInfo != null);
		a.findViewById(R.id.ll_bottom_tab2).performClick();
		Fragment sort = page(a, CourseSortFragment.class);
		idle();
		// With no city, the category list never gets an adapter.
		assertNull(((ListView) view(sort, R.id.lv_course_sort)).getAdapter());
		a.findViewById(R.id.ll_bottom_tab1).performClick();
		view(page(a, HotClassFragment.class), R.id.iv_hot_search).performClick();
		// No hot-class or category request was made in this test.
		assertEquals(hot, server.requests("GET " + API + "class/rec/").size());
		assertEquals(categories, server.requests("GET " + API + "search/filter/").size());
		// search then covers every city
		EditText key = view(page(a, SearchCourseFragment.class), R.id.et_search_key);
		key.setText("雅思基础精讲班");
		enter(key);
		// A search without a city returns matching classes from every city, here 3.
		assertEquals(3, wrapped(filled(page(a, SearchResultFragment.class), R.id.xlv_search_result)).getCount());
	}

	// ---- helpers

	private ChooseCourseUnitActivity unit(String cityId, String cityName) throws Exception {
		// A null id leaves whatever city id is already saved, so the app must derive it from the
		// name, as in c2.
		if (cityId != null) {
			SpUtils.putString("current_city_id", cityId);
		}
		SpUtils.putString("current_city_name", cityName);
		ChooseCourseUnitActivity a = Robolectric.buildActivity(ChooseCourseUnitActivity.class).setup().get();
		// With an empty name there are no hot classes to wait for.
		if (!cityName.isEmpty()) {
			// as a user does, wait for the city's hot classes before going on
			filled(page(a, HotClassFragment.class), R.id.lv_hotclass);
		}
		return a;
	}

	private MainActivity searchTab() throws Exception {
		SpUtils.putString("current_city_id", "1");
		SpUtils.putString("current_city_name", "北京");
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The search tab is tapped only after the cities have loaded.
		idleUntil("the cities", () -> GloableParams.cityInfo != null);
		a.findViewById(R.id.ll_bottom_tab4).performClick();
		return a;
	}

	/** The course list of the city's category row (C3's path). */
	private Fragment courseList(FragmentActivity a, int category) throws Exception {
		a.findViewById(R.id.ll_bottom_tab2).performClick();
		// category is a row index in the city's category list, not a category id.
		tapRow(filled(page(a, CourseSortFragment.class), R.id.lv_course_sort), category);
		return page(a, CourseListFragment.class);
	}

	private ClassInfoFragment classPage(FragmentActivity a) throws Exception {
		final ClassInfoFragment f = page(a, ClassInfoFragment.class);
		idleUntil("the class", () -> text(f, R.id.tv_class_name).length() > 0);
		return f;
	}

	/** The list once it shows n rows. */
	private static ListView rows(final ListView list, final int n) throws Exception {
		// The adapter may not be set yet, so null is checked before counting.
		idleUntil(n + " rows", () -> wrapped(list) != null && wrapped(list).getCount() == n);
		return list;
	}

	private static List<String> texts(ListView list, int id) {
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < wrapped(list).getCount(); i++) {
			// Each row view is built from the adapter returned by wrapped, at index i.
			texts.add(((TextView) wrapped(list).getView(i, null, list).findViewById(id)).getText().toString());
		}
		return texts;
	}

	/** "name value" of the item_class_properties rows. */
	private static List<String> properties(ViewGroup rows) {
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < rows.getChildCount(); i++) {
			View row = rows.getChildAt(i);
			// The label and value are joined with nothing between them, e.g. "班型：" and "小班（15人）".
			texts.add(((TextView) row.findViewById(R.id.name)).getText() + "" + ((TextView) row.findViewById(R.id.value)).getText());
		}
		return texts;
	}

	private static void tapRow(ListView list, int index) {
		// Positions in the list include header views, so the index is shifted past them.
		int p = index + list.getHeaderViewsCount();
		list.performItemClick(list.getAdapter().getView(p, null, list), p, list.getAdapter().getItemId(p));
	}

	private static View footer(ListView list) {
		ListAdapter a = list.getAdapter();
		// The last position of the list's own adapter is the footer; it has a click listener only
		// while more pages can load.
		return a.getView(a.getCount() - 1, null, list);
	}

	private static List<TextView> tags(final Fragment f, final int shakes) throws Exception {
		// Waits until shakes hot-key requests were made and the shake background has gone, meaning
		// the tags are laid out.
		idleUntil("hot keys", () -> server.requests("GET " + API + "search/shake").size() == shakes
				&& ((View) view(f, R.id.ll_yao_bg)).getVisibility() == View.GONE);
		List<TextView> tags = new ArrayList<TextView>();
		for (int i = 0; i < 20; i++) {
			// The slots are R.id.tv_school_1 to tv_school_20, looked up by reflection; only
			// visible ones are returned.
			TextView tag = view(f, R.id.class.getField("tv_school_" + (i + 1)).getInt(null));
			if (tag.getVisibility() == View.VISIBLE) {
				tags.add(tag);
			}
		}
		return tags;
	}

	private static void enter(EditText key) {
		// Only a key-down Enter is sent; it is enough to start the search.
		key.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		idle();
	}

	private static double price(String text) {
		// Strips the currency sign and the 元起 suffix, e.g. "￥2680.0元起" to 2680.0.
		return Double.parseDouble(text.replace("￥", "").replace("元起", ""));
	}

	private static IntentForResult started(final Activity a) throws Exception {
		final IntentForResult[] found = new IntentForResult[1];
		// getNextStartedActivityForResult takes the intent from the queue, so each call checks a
		// new start.
		idleUntil("an activity started by " + a.getClass().getSimpleName(), () -> (found[0] = shadowOf(a).getNextStartedActivityForResult()) != null);
		return found[0];
	}

	/** LoginActivity was started for the request code (a fragment's code is in the low 16 bits). */
	private static void assertLogin(Activity a, int requestCode) throws Exception {
		IntentForResult login = started(a);
		assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
		// A fragment's request code arrives with its fragment index in the high bits, e.g. 0x10005
		// & 0xffff = 5.
		assertEquals(requestCode, login.requestCode & 0xffff);
	}

	/** The text the last share handed to the share service. */
	private static String shared() throws Exception {
		// The share controller is a static field of BaseFragment, read by reflection.
		Field f = BaseFragment.class.getDeclaredField("mController");
		f.setAccessible(true);
		final String[] content = new String[1];
		((UMSocialService) f.get(null)).registerListener(new SocializeListeners.SnsPostListener() {
			public void onStart() {
			}

			public void onComplete(SHARE_MEDIA platform, int stCode, SocializeEntity entity) {
				// The posted entity's shareContent is the text that was shared.
				content[0] = entity.shareContent;
			}
		});
		// The share completes asynchronously, so the test waits for the listener.
		idleUntil("the share", () -> content[0] != null);
		return content[0];
	}
}
