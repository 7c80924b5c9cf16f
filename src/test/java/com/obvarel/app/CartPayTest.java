/*
 * Drives the cart, order form, payment, payment result, my-orders and my-courses pages through
 * Robolectric against the stub server. Each test logs in, opens a course area in 北京 and then
 * clicks through real views, waiting with idleUntil for each asynchronous answer. It checks the
 * outcome both on screen and in the server's state, read back over HTTP by data() or directly
 * through server and OrderApi. The helpers build on each other: order() calls addToCart(), then
 * checkoutAll(), which uses cart() and check(), and then fills the form that orderForm() waited
 * for. A page must be awaited this way before its views are read, or they still hold their empty
 * state.
 */
package com.obvarel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.alipay.android.app.sdk.AliPay;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.obvarel.app.db.AuthInfo;
import com.obvarel.app.db.LoginBackInfo;
import com.obvarel.app.engine.ShopCartEngine;
import com.obvarel.app.ui.ChooseCourseUnitActivity;
import com.obvarel.app.ui.ClassInfoFragment;
import com.obvarel.app.ui.CourseInfoFragment;
import com.obvarel.app.ui.CourseListFragment;
import com.obvarel.app.ui.CourseSortFragment;
import com.obvarel.app.ui.HotClassFragment;
import com.obvarel.app.ui.MainActivity;
import com.obvarel.app.ui.MyCourseFragment;
import com.obvarel.app.ui.MyNewChannelFragment;
import com.obvarel.app.ui.MyOrderFragment;
import com.obvarel.app.ui.OrderFragment;
import com.obvarel.app.ui.PayFragment;
import com.obvarel.app.ui.PayResultFragment;
import com.obvarel.app.ui.ShoppingCarFragment;
import com.obvarel.app.utils.SpUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubserver.OrderApi;

/** Cart, order form, payment, payment result, my orders and my courses (P1-P7) against the server stand-in. */
public class CartPayTest extends AppTestBase {
	/**
	 * Prefix shared by the app's request paths; "GET " or "POST " plus this prefix plus a path
	 * forms the keys that server.requests counts.
	 */
	private static final String API = "/server/server/";

	@Test
	public void p1_addToCartFromClassAndCourseDetail() throws Exception {
		// The returned user's UserId selects the cart read back at the end.
		LoginBackInfo me = login();
		ChooseCourseUnitActivity a = unit();
		// The first hot class is 1011, which becomes the first cart entry asserted below.
		tapRow(filled(page(a, HotClassFragment.class), R.id.lv_hotclass), 0);
		final ClassInfoFragment c = page(a, ClassInfoFragment.class);
		// The add-to-cart button needs the class data, so the test waits until its name is shown.
		idleUntil("the class", () -> text(c, R.id.tv_class_name).length() > 0);
		view(c, R.id.btn_class_info_joincart).performClick();
		// toast() resets the toast log, so the second identical toast below must be a new one.
		toast("加入购物车成功！");
		a.onBackPressed();
		filled(page(a, HotClassFragment.class), R.id.lv_hotclass);
		a.findViewById(R.id.ll_bottom_tab2).performClick();
		tapRow(filled(page(a, CourseSortFragment.class), R.id.lv_course_sort), 0);
		// Row 3 of the first category's list is the course whose classes include 1012.
		tapRow(filled(page(a, CourseListFragment.class), R.id.xlv_course_list), 3);
		ListView classes = filled(page(a, CourseInfoFragment.class), R.id.lv_class_list);
		// Row 1 of that course's classes is class 1012.
		wrapped(classes).getView(1, null, classes).findViewById(R.id.btn_courseinfo_add_shopcart).performClick();
		toast("加入购物车成功！");
		// Cart entries come back in the order they were added: the hot class first, the
		// course-detail class second.
		assertEquals(Arrays.asList("1011", "1012"), field(data("cart/" + me.UserId), "ItemId"));
	}

	@Test
	public void p2_cartByCitySelectDeleteCheckout() throws Exception {
		LoginBackInfo me = login();
		// Classes 1011 and 1012 are in 北京 and 4011 is in 上海, which gives two city groups in the
		// list.
		addToCart("1011", "4011", "1012");
		ChooseCourseUnitActivity a = unit();
		final ShoppingCarFragment f = cart(a);
		ListView list = view(f, R.id.lv_goods_list);
		// City rows (item id -1) sit before their classes, so the positions are 0 city, 1 and 2
		// classes, 3 city, 4 class.
		assertEquals(Arrays.asList("北京", "班号：BJYS1011", "班号：BJYS1012", "上海", "班号：SHYS4011"), rows(list));
		// Checking out with nothing selected only shows a toast.
		view(f, R.id.tv_balance).performClick();
		assertEquals("请选择报名班级", lastToast());
		ImageView checked = check(list, 1);
		assertEquals(R.drawable.check_pay, shadowOf(checked.getDrawable()).getCreatedFromResId());
		check(list, 2);
		// The two 北京 classes add up to 3980.00 + 4180.00 = 8160.00.
		assertEquals("合计：8160.00元", text(f, R.id.tv_total_price));
		check(list, 4);
		// Adding class 4011 raises the total by 4080.00, to 12240.00.
		assertEquals("合计：12240.00元", text(f, R.id.tv_total_price));
		view(f, R.id.tv_balance).performClick();
		// Classes from two cities can't be ordered together, so the checkout is refused.
		assertEquals("亲~~您选择了不在同一城市的班级了哦！！", lastToast());
		// deleting the Shanghai class asks first, removes it on the server and drops its city
		row(list, 4).findViewById(R.id.tv_shop_del).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确定删除此班级吗？", shadowOf(confirm).getTitle().toString());
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The deletion answers asynchronously; the total dropping back by 4080.00 shows that the
		// row has gone.
		idleUntil("the total", () -> "合计：8160.00元".equals(text(f, R.id.tv_total_price)));
		assertEquals(Arrays.asList("1011", "1012"), field(data("cart/" + me.UserId), "ItemId"));
		assertEquals(Arrays.asList("北京", "班号：BJYS1011", "班号：BJYS1012"), rows(list));
		view(f, R.id.tv_balance).performClick();
		// Only the two checked 北京 classes reach the order form.
		ViewGroup ordered = view(orderForm(a), R.id.ll_class_list);
		assertEquals(2, ordered.getChildCount());
		// an empty cart shows its panel
		login();
		// The new login's cart is opened in a freshly built course area.
		ShoppingCarFragment empty = cart(unit());
		assertEquals(View.VISIBLE, view(empty, R.id.rl_shopcart_null).getVisibility());
		assertEquals(View.GONE, view(empty, R.id.rl_shopcart_not_null).getVisibility());
	}

	@Test
	public void p3_orderFormNewThenSavedStudent() throws Exception {
		LoginBackInfo me = login();
		addToCart("1011");
		ChooseCourseUnitActivity a = unit();
		OrderFragment o = checkoutAll(a);
		// The first order has no saved student, so the saved-student panel stays hidden.
		assertEquals(View.GONE, view(o, R.id.ll_older_student_info).getVisibility());
		View item = ((ViewGroup) view(o, R.id.ll_class_list)).getChildAt(0);
		assertEquals("班级名称：雅思基础精讲班（周末班）", ((TextView) item.findViewById(R.id.order_class_classname)).getText().toString());
		assertEquals("班号：BJYS1011", ((TextView) item.findViewById(R.id.order_class_classno)).getText().toString());
		assertEquals("3980.00元", ((TextView) item.findViewById(R.id.order_class_classfee)).getText().toString());
		// A one-character name fails the 2 to 16 character rule before the phone is checked.
		fill(o, "newer", "张", "13800138000");
		assertEquals("姓名必须为2~16个字符", lastToast());
		// A ten-digit phone is rejected.
		fill(o, "newer", "张三", "1380013800");
		assertEquals("必须填写正确真实的手机号！", lastToast());
		// Ticking the invoice box lets the invoice title travel with the order.
		view(o, R.id.iv_order_check).performClick();
		((EditText) view(o, R.id.et_billhead_info)).setText("某某公司");
		fill(o, "newer", "张三", "13800138000");
		// A valid form creates the order and opens the pay page, whose arguments carry the new
		// order's id.
		long first = page(a, PayFragment.class).getArguments().getLong("OrderId");
		JsonObject order = data("order/" + first).getAsJsonObject();
		assertEquals("张三", order.get("StudentName").getAsString());
		assertEquals("某某公司", order.get("InvoiceTitle").getAsString());
		// Status 0 is the state that an unpaid order keeps in p4.
		assertEquals(0, order.get("Status").getAsInt());
		// Submitting a new student also saves it to the user's student list.
		assertEquals(Arrays.asList("张三"), field(data("user/" + me.UserId + "/students"), "Name"));
		// the ordered class has left the cart
		assertEquals(View.VISIBLE, view(cart(a), R.id.rl_shopcart_null).getVisibility());
		// the next order offers the saved student
		addToCart("1012");
		// With a saved student, the form opens its saved panel instead of the new-student fields.
		o = checkoutAll(a);
		assertEquals(View.VISIBLE, view(o, R.id.ll_older).getVisibility());
		assertEquals(View.GONE, view(o, R.id.ll_newer).getVisibility());
		view(o, R.id.ll_older_select).performClick();
		// Picking the first saved student fills the name and sex from the saved record.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals("张三", text(o, R.id.tv_older_info));
		assertTrue(((RadioButton) view(o, R.id.rb_older_male)).isChecked());
		// A three-digit phone is rejected for a saved student too.
		fill(o, "older", "张三", "139");
		assertEquals("必须填写正确真实的手机号！", lastToast());
		fill(o, "older", "张三", "13900139000");
		long second = page(a, PayFragment.class).getArguments().getLong("OrderId");
		assertEquals("13900139000", data("order/" + second).getAsJsonObject().get("StudentPhone").getAsString());
		// The new phone replaces the saved student's phone; the list still holds one student.
		assertEquals(Arrays.asList("13900139000"), field(data("user/" + me.UserId + "/students"), "Phone"));
		// a saved student without a sex: both buttons are cleared
		OrderApi.students(server, me.Email).get(0).remove("Sex");
		addToCart("1011");
		o = checkoutAll(a);
		assertFalse(((RadioButton) view(o, R.id.rb_older_male)).isChecked());
		assertFalse(((RadioButton) view(o, R.id.rb_older_female)).isChecked());
	}

	@Test
	public void p4_payFromBalanceOrAlipay() throws Exception {
		LoginBackInfo me = login();
		ChooseCourseUnitActivity a = unit();
		PayFragment p = order(a, "1011");
		// A new user's balance is 0.00, shown once the balance request answers.
		idleUntil("the balance", () -> "余额支付(可用余额：0.00元)".equals(text(p, R.id.tv_pay_in_balance)));
		assertEquals("3980.00元", text(p, R.id.tv_pay_fee));
		view(p, R.id.btn_pay).performClick();
		// Paying 3980.00 from a 0.00 balance is refused.
		toast("余额不足");
		OrderApi.credit(server, me.Email, new BigDecimal("5000"));
		view(p, R.id.btn_pay).performClick();
		page(a, PayResultFragment.class);
		// After a 5000 credit, paying 3980.00 from the balance leaves 5000 - 3980 = 1020.
		assertEquals(0, new BigDecimal("1020").compareTo(server.account(me.Email).balance));
		assertEquals("3980.00", server.account(me.Email).journal.get(0).get("Amount"));
		// The balance payment is written as the first journal entry, with type 1.
		assertEquals(1, server.account(me.Email).journal.get(0).get("Type"));
		// Alipay answers unpaid: its message is shown and the order stays unpaid; UnionPay is not offered
		PayFragment p2 = order(a, "1012");
		view(p2, R.id.iv_check_union).performClick();
		assertEquals("暂不支持银联卡支付！", lastToast());
		view(p2, R.id.iv_check_alipay).performClick();
		// The Alipay option shows the checked drawable once it is selected.
		assertEquals(R.drawable.check_pay, shadowOf(((ImageView) view(p2, R.id.iv_check_alipay)).getDrawable()).getCreatedFromResId());
		view(p2, R.id.btn_pay).performClick();
		// Without an answer set through AliPay.setAnswer, the Alipay call ends as a cancel, and
		// its message is shown.
		toast("用户中途取消支付！");
		long id = p2.getArguments().getLong("OrderId");
		assertEquals(0, data("order/" + id).getAsJsonObject().get("Status").getAsInt());
		// A cancelled payment is never reported to the server's pay-status endpoint.
		assertEquals(0, server.requests("POST " + API + "order/paystatus/").size());
		assertTrue(current(a) instanceof PayFragment);
	}

	@Test
	public void p5_payResultThenMyCourses() throws Exception {
		LoginBackInfo me = login();
		// A 10000 credit covers both classes, 8160.00 in total.
		OrderApi.credit(server, me.Email, new BigDecimal("10000"));
		ChooseCourseUnitActivity a = unit();
		PayFragment p = order(a, "1011", "1012");
		long id = p.getArguments().getLong("OrderId");
		view(p, R.id.btn_pay).performClick();
		final PayResultFragment r = page(a, PayResultFragment.class);
		idleUntil("the order", () -> text(r, R.id.tv_order_id).length() > 0);
		// The result page shows the server's OrderCode, not the numeric id passed in the
		// arguments.
		assertEquals(data("order/" + id).getAsJsonObject().get("OrderCode").getAsString(), text(r, R.id.tv_order_id));
		// The price here has one decimal place, unlike the "3980.00元" format of the order and pay
		// pages.
		assertEquals("8160.0元", text(r, R.id.tv_order_price));
		assertEquals("余额支付", text(r, R.id.tv_order_way));
		assertEquals("张三", text(r, R.id.tv_applyer_name));
		assertEquals("13800138000", text(r, R.id.tv_applyer_number));
		ViewGroup classes = view(r, R.id.ll_class_list);
		assertEquals(2, classes.getChildCount());
		View first = classes.getChildAt(0);
		// The class name is cut after its first 10 characters and marked with "...", so the full
		// 12-character name does not appear.
		assertEquals("雅思基础精讲班（周末...", ((TextView) first.findViewById(R.id.tv_result_classname)).getText().toString());
		assertEquals("班号：BJYS1011", ((TextView) first.findViewById(R.id.tv_result_classcode)).getText().toString());
		assertEquals("授课老师:李老师班型:小班（15人）备注:以班级备注为准", ((TextView) first.findViewById(R.id.tv_class_intro)).getText().toString());
		view(r, R.id.tv_my_course).performClick();
		Intent mine = nextStarted(a);
		assertEquals(MainActivity.class.getName(), mine.getComponent().getClassName());
		// Going to my courses starts MainActivity, sets result code 300 and finishes the course
		// area.
		assertEquals(300, shadowOf(a).getResultCode());
		assertTrue(a.isFinishing());
		// MainActivity built from the started intent opens on the course list, which holds both
		// paid classes.
		MainActivity m = Robolectric.buildActivity(MainActivity.class, mine).setup().get();
		assertEquals(2, wrapped(filled(page(m, MyCourseFragment.class), R.id.lv_my_course_list)).getCount());
	}

	@Test
	public void p6_myOrdersTabsExpandPay() throws Exception {
		LoginBackInfo me = login();
		// 5000 covers 1011 (3980.00) but leaves 1012 (4180.00) unpaid, so both order states exist.
		OrderApi.credit(server, me.Email, new BigDecimal("5000"));
		ChooseCourseUnitActivity a = unit();
		PayFragment paid = order(a, "1011");
		view(paid, R.id.btn_pay).performClick();
		page(a, PayResultFragment.class);
		// The second order stops at its pay page, so it stays unpaid.
		long unpaid = order(a, "1012").getArguments().getLong("OrderId");
		a.findViewById(R.id.ll_bottom_tab4).performClick();
		MyOrderFragment f = page(a, MyOrderFragment.class);
		ListView list = filled(f, R.id.lv_order_list);
		// The all-orders tab lists both orders.
		assertEquals(Arrays.asList("学员：张三", "学员：张三"), texts(list, R.id.tv_myorder_stu_name));
		view(f, R.id.rl_finish_bills).performClick();
		// The finished tab keeps only the paid order, with its way of payment.
		assertEquals(Arrays.asList("余额支付"), texts(list, R.id.tv_pay_type));
		assertEquals(Arrays.asList("￥3980.00"), texts(list, R.id.tv_myorder_price));
		view(f, R.id.rl_nofinish_bill).performClick();
		assertEquals(Arrays.asList("￥4180.00"), texts(list, R.id.tv_myorder_price));
		// Only an unfinished order offers the to-pay link.
		assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.tv_myorder_to_pay).getVisibility());
		view(f, R.id.rl_all_bill).performClick();
		assertEquals(2, wrapped(list).getCount());
		// a row expands its classes; a class opens its detail
		View row = row(list, 1);
		row.findViewById(R.id.ll_order_info).performClick();
		assertEquals(View.VISIBLE, row.findViewById(R.id.ll_show_class_list).getVisibility());
		// Expanding a row flips its arrow to the up drawable.
		assertEquals(R.drawable.arrow_up_black, shadowOf(((ImageView) row.findViewById(R.id.iv_show_class)).getDrawable()).getCreatedFromResId());
		ViewGroup classes = (ViewGroup) row.findViewById(R.id.ll_class_list);
		assertEquals("班号：BJYS1012", ((TextView) classes.getChildAt(0).findViewById(R.id.tv_class_code)).getText().toString());
		classes.getChildAt(0).performClick();
		// A class in an expanded order opens its detail by class id.
		assertEquals("1012", page(a, ClassInfoFragment.class).getArguments().getString("classId"));
		a.onBackPressed();
		// 去支付 opens the pay page with the order's price
		f = page(a, MyOrderFragment.class);
		list = filled(f, R.id.lv_order_list);
		view(f, R.id.rl_nofinish_bill).performClick();
		row(list, 0).findViewById(R.id.tv_myorder_to_pay).performClick();
		PayFragment p = page(a, PayFragment.class);
		// The to-pay link reopens payment for the existing order, not a new one.
		assertEquals(unpaid, p.getArguments().getLong("OrderId"));
		assertEquals("4180.00元", text(p, R.id.tv_pay_fee));
	}

	@Test
	public void p7_myCoursesOfPaidOrders() throws Exception {
		login();
		MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
		m.findViewById(R.id.ll_bottom_tab2).performClick();
		view(page(m, MyNewChannelFragment.class), R.id.rl_my_course).performClick();
		final MyCourseFragment empty = page(m, MyCourseFragment.class);
		// With no orders, the empty panel replaces the list.
		idleUntil("the empty panel", () -> view(empty, R.id.rl_mycourse_null).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, view(empty, R.id.lv_my_course_list).getVisibility());
		// a paid and an unpaid order: only the paid one's class is a course
		LoginBackInfo me = login();
		OrderApi.credit(server, me.Email, new BigDecimal("5000"));
		ChooseCourseUnitActivity a = unit();
		view(order(a, "1011"), R.id.btn_pay).performClick();
		page(a, PayResultFragment.class);
		order(a, "1012");
		m = Robolectric.buildActivity(MainActivity.class).setup().get();
		m.findViewById(R.id.ll_bottom_tab2).performClick();
		view(page(m, MyNewChannelFragment.class), R.id.rl_my_course).performClick();
		ListView list = filled(page(m, MyCourseFragment.class), R.id.lv_my_course_list);
		// The unpaid 1012 order adds no course; only 1011 is listed.
		assertEquals(Arrays.asList("雅思基础精讲班（周末班）"), texts(list, R.id.tv_class_name));
		assertEquals(Arrays.asList("时间：2014-07-05 - 2014-08-31"), texts(list, R.id.tv_class_time));
		// The course price is shown without decimals, unlike the "3980.00" formats of the cart and
		// order pages.
		assertEquals(Arrays.asList("价格：3980元"), texts(list, R.id.tv_class_price));
		tapRow(list, 0);
		assertEquals("1011", page(m, ClassInfoFragment.class).getArguments().getString("classId"));
	}

	@Test
	public void alipayPaidIsReportedAndProcessing() throws Exception {
		// a paid answer of the Alipay stand-in: the app reports it, the order is processing, not yet a course
		LoginBackInfo me = login();
		ChooseCourseUnitActivity a = unit();
		PayFragment p = order(a, "1011");
		long id = p.getArguments().getLong("OrderId");
		// Status 9000 makes the Alipay call end as paid.
		AliPay.setAnswer("resultStatus={9000};memo={};result={}");
		// This is the second Alipay option, not the iv_check_alipay of p4.
		view(p, R.id.iv_check_alipay_2).performClick();
		view(p, R.id.btn_pay).performClick();
		final PayResultFragment r = page(a, PayResultFragment.class);
		assertEquals("支付成功！", lastToast());
		// The app reports the payment; the order then moves to status 3.
		idleUntil("the report", () -> data("order/" + id).getAsJsonObject().get("Status").getAsInt() == 3);
		idleUntil("the order", () -> text(r, R.id.tv_order_way).length() > 0);
		assertEquals("支付宝支付", text(r, R.id.tv_order_way));
		// A status-3 order gives no course yet.
		assertEquals(0, data("user/" + me.UserId + "/course").getAsJsonArray().size());
		a.findViewById(R.id.ll_bottom_tab4).performClick();
		MyOrderFragment f = page(a, MyOrderFragment.class);
		ListView list = filled(f, R.id.lv_order_list);
		view(f, R.id.rl_nofinish_bill).performClick();
		// The processing order stays under the unfinished tab, labelled as processing.
		assertEquals(Arrays.asList("处理中..."), texts(list, R.id.tv_pay_type));
		view(f, R.id.rl_finish_bills).performClick();
		// Nothing counts as finished yet.
		assertEquals(0, wrapped(list).getCount());
	}

	// ---- helpers

	/** The course area of 北京 once its hot classes are shown. */
	private ChooseCourseUnitActivity unit() throws Exception {
		// City id and name are saved before the activity starts, so it opens on 北京 (id 1).
		SpUtils.putString("current_city_id", "1");
		SpUtils.putString("current_city_name", "北京");
		ChooseCourseUnitActivity a = Robolectric.buildActivity(ChooseCourseUnitActivity.class).setup().get();
		// Returns only after the hot list is filled, so later taps find rows.
		filled(page(a, HotClassFragment.class), R.id.lv_hotclass);
		return a;
	}

	/** Puts classes into the logged-in user's cart through the app's cart engine. */
	private void addToCart(String... classIds) throws Exception {
		final List<Integer> got = new ArrayList<Integer>();
		// The handler runs on the main looper and records each answer's what code for the wait
		// below.
		Handler handler = new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message msg) {
				got.add(msg.what);
			}
		};
		for (String id : classIds) {
			new ShopCartEngine(app).joinShopCart(handler, id);
			// Waiting for each answer before sending the next keeps the cart in the order of
			// classIds.
			idleUntil("the cart answer", () -> got.size() == 1);
			// 17 is the only answer accepted as an added class; any other code fails here.
			assertEquals(Arrays.asList(17), got);
			// Clearing lets the next class be checked against the same single-answer rule.
			got.clear();
		}
	}

	/** The cart tab once its panel shows. */
	private static ShoppingCarFragment cart(final ChooseCourseUnitActivity a) throws Exception {
		// The fragment shown before the tap is kept, so an older cart page already on screen isn't
		// mistaken for the new one.
		final Fragment before = current(a);
		a.findViewById(R.id.ll_bottom_tab3).performClick();
		idleUntil("a new cart page", () -> current(a) != before);
		final ShoppingCarFragment f = page(a, ShoppingCarFragment.class);
		// Waits until either the empty panel or the filled panel shows, meaning the cart answer
		// has arrived.
		idleUntil("the cart", () -> view(f, R.id.rl_shopcart_null).getVisibility() == View.VISIBLE
				|| view(f, R.id.rl_shopcart_not_null).getVisibility() == View.VISIBLE);
		return f;
	}

	/** Selects every class of the cart and checks out. */
	private static OrderFragment checkoutAll(ChooseCourseUnitActivity a) throws Exception {
		ShoppingCarFragment f = cart(a);
		ListView list = view(f, R.id.lv_goods_list);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// City header rows have item id -1 and no checkbox, so they are skipped.
			if (list.getAdapter().getItemId(i) != -1) {
				check(list, i);
			}
		}
		view(f, R.id.tv_balance).performClick();
		return orderForm(a);
	}

	/** The order form once the saved students have come (one of the two panels opens). */
	private static OrderFragment orderForm(FragmentActivity a) throws Exception {
		final OrderFragment o = page(a, OrderFragment.class);
		idleUntil("the students", () -> view(o, R.id.ll_newer).getVisibility() == View.VISIBLE
				|| view(o, R.id.ll_older).getVisibility() == View.VISIBLE);
		return o;
	}

	/** Orders the classes through the cart and the order form (new student 张三 or the saved one); the pay page. */
	private PayFragment order(ChooseCourseUnitActivity a, String... classIds) throws Exception {
		addToCart(classIds);
		OrderFragment o = checkoutAll(a);
		// The new-student fields show only when no student is saved; otherwise the saved student
		// is submitted as offered.
		if (view(o, R.id.ll_newer).getVisibility() == View.VISIBLE) {
			fill(o, "newer", "张三", "13800138000");
		} else {
			view(o, R.id.btn_order).performClick();
		}
		return page(a, PayFragment.class);
	}

	/** Fills name and phone of the new ("newer") or saved ("older") student and submits. */
	private static void fill(OrderFragment o, String who, String name, String phone) throws Exception {
		((EditText) view(o, R.id.class.getField("et_" + who + "_name").getInt(null))).setText(name);
		((EditText) view(o, R.id.class.getField("et_" + who + "_phone").getInt(null))).setText(phone);
		view(o, R.id.btn_order).performClick();
		// idle() lets the validation toast or the order request finish before the caller checks
		// it.
		idle();
	}

	private static ImageView check(ListView list, int index) {
		ImageView icon = (ImageView) row(list, index).findViewById(R.id.iv_shopcart_checked);
		icon.performClick();
		// idle() lets the selection update the total before the caller reads it.
		idle();
		return icon;
	}

	/** City names and class codes of the cart rows. */
	private static List<String> rows(ListView list) {
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = row(list, i);
			// An item id of -1 marks a city header row, which shows a city name instead of a class
			// code.
			TextView t = (TextView) row.findViewById(list.getAdapter().getItemId(i) == -1 ? R.id.tv_city_name : R.id.tv_shop_classcode);
			texts.add(t.getText().toString());
		}
		return texts;
	}

	/** Data of the stand-in's answer to a GET as the logged-in user. */
	private static JsonElement data(String path) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://app.school.example" + API + path).openConnection();
		// The request carries the logged-in user's AUTH header, so user paths such as "cart/" +
		// UserId answer for that user.
		c.setRequestProperty("AUTH", AuthInfo.getAuthInfo());
		InputStream in = c.getInputStream();
		try {
			// Only the answer's "Data" member is returned, e.g. the array of cart entries for
			// "cart/…".
			return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject().get("Data");
		} finally {
			in.close();
		}
	}

	private static List<String> field(JsonElement list, String name) {
		List<String> values = new ArrayList<String>();
		for (JsonElement e : (JsonArray) list) {
			// Each element must be an object holding name; its value is read as a string.
			values.add(e.getAsJsonObject().get(name).getAsString());
		}
		return values;
	}

	private static void toast(final String text) throws Exception {
		idleUntil(text, () -> text.equals(lastToast()));
		// Clearing the toast log stops a later wait for the same text from passing on this toast.
		ShadowToast.reset();
	}

	private static View row(ListView list, int index) {
		// Builds the row view at index; the index counts positions of the adapter returned by
		// wrapped, not the list's header positions.
		return wrapped(list).getView(index, null, list);
	}

	private static List<String> texts(ListView list, int id) {
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < wrapped(list).getCount(); i++) {
			texts.add(((TextView) row(list, i).findViewById(id)).getText().toString());
		}
		return texts;
	}

	private static void tapRow(ListView list, int index) {
		// The list's positions include its header views, so the index is shifted past them; with
		// one header, row 0 is position 1.
		int p = index + list.getHeaderViewsCount();
		list.performItemClick(list.getAdapter().getView(p, null, list), p, list.getAdapter().getItemId(p));
	}
}
