/*
 * The backend stand-in's cart, orders and payment: each account's cart (classes of the data's
 * "classes", their city from the class's course), its saved students, its orders (saved with their
 * student, their classes leaving the cart) and their payment: from the balance when it covers the
 * price (a journal entry is written), or an order string for Alipay or a TN for UnionPay that the
 * client later reports as paid. My courses are the classes of the paid orders. Only tests call
 * credit() and students().
 */
package stubserver;

import com.common.CommonUtils.AAHelper;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class OrderApi {
	/** Status of an order (MyOrderInfo.Status). */
	static final int UNPAID = 0, PAID = 1, PROCESSING = 3;
	private final StubServer s;
	/** Class ids in each account's cart, in the order they were added. */
	private final Map<Integer, List<Integer>> carts = new HashMap<Integer, List<Integer>>();
	/** StudentInfo of each account. */
	private final Map<Integer, List<Map<String, Object>>> students = new HashMap<Integer, List<Map<String, Object>>>();
	/** Orders of each account, oldest first. */
	private final Map<Integer, List<Order>> orders = new HashMap<Integer, List<Order>>();
	private long nextOrderId = 1;
	private long nextStudentId = 1;
	/** The OrderApi of the running stand-in, for students(). */
	private static OrderApi running;

	/** One order: its classes, price, student and payment. */
	static class Order {
		long id;
		String code;
		String time;
		int status = UNPAID;
		/** The way of payment last asked for: "0", "1" or "2"; "" before. */
		String payType = "";
		BigDecimal price;
		List<JsonObject> classes = new ArrayList<JsonObject>();
		Map<String, Object> student;
		String invoiceTitle;
	}

	OrderApi(final StubServer s) {
		this.s = s;
		running = this;
		s.api("GET", "cart/(\\d+)", s.owner((r, a) -> s.ok(cartItems(a))));
		s.api("POST", "cart/(\\d+)/add", s.owner((r, a) -> {
			JsonObject c = classById(r.field("ItemId"));
			if (c == null) {
				return s.error("40401", "没有该班级！");
			}
			List<Integer> cart = list(carts, a);
			if (!cart.contains(c.get("ClassId").getAsInt())) {
				cart.add(c.get("ClassId").getAsInt());
			}
			return s.ok(cart.size());
		}));
		s.api("POST", "cart/(\\d+)/remove", s.owner((r, a) -> {
			JsonObject c = classById(r.field("ItemId"));
			List<Integer> cart = list(carts, a);
			if (c == null || !cart.remove(Integer.valueOf(c.get("ClassId").getAsInt()))) {
				return s.error("40403", "购物车中没有该班级！");
			}
			return s.ok(cart.size());
		}));
		s.api("GET", "user/(\\d+)/students", s.owner((r, a) -> s.ok(list(students, a))));
		s.api("POST", "order", s.user(this::order));
		s.api("POST", "order/pay", s.user(this::pay));
		s.api("POST", "order/paystatus/(\\d+)", s.user((r, a) -> {
			Order o = find(a, Long.parseLong(r.group(1)));
			if (o == null) {
				return noOrder();
			}
			if (o.status == UNPAID) {
				o.status = PROCESSING;
			}
			return s.ok(o.status);
		}));
		s.api("GET", "order/(\\d+)", s.user((r, a) -> {
			Order o = find(a, Long.parseLong(r.group(1)));
			return o == null ? noOrder() : s.ok(orderInfo(o));
		}));
		s.api("GET", "user/(\\d+)/order", s.owner((r, a) -> {
			List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
			for (Order o : list(orders, a)) {
				list.add(orderInfo(o));
			}
			return s.ok(list);
		}));
		s.api("GET", "user/(\\d+)/course", s.owner((r, a) -> {
			List<JsonObject> list = new ArrayList<JsonObject>();
			List<Integer> seen = new ArrayList<Integer>();
			for (Order o : list(orders, a)) {
				for (JsonObject c : o.classes) {
					if (o.status == PAID && !seen.contains(c.get("ClassId").getAsInt())) {
						seen.add(c.get("ClassId").getAsInt());
						list.add(CourseApi.classInfo(c));
					}
				}
			}
			return s.ok(list);
		}));
	}

	/** Credits an account's balance; only tests call this (the app has no way to top up). */
	public static void credit(StubServer server, String email, BigDecimal amount) {
		synchronized (server) {
			StubServer.Account a = server.account(email);
			a.balance = a.balance.add(amount);
		}
	}

	/** The account's saved students themselves; only tests call this (to change one as the server's data may have it). */
	public static List<Map<String, Object>> students(StubServer server, String email) {
		synchronized (server) {
			return list(running.students, server.account(email));
		}
	}

	/** POST order (SubmitOrderInfo): saves the student and the order, takes its classes out of the cart. */
	private StubServer.Reply order(StubServer.Request r, StubServer.Account a) {
		JsonObject body = r.json();
		if (!String.valueOf(a.id).equals(text(body, "UserId"))) {
			return s.notOwn();
		}
		Order o = new Order();
		o.price = BigDecimal.ZERO;
		if (body.has("ClassesId")) {
			for (JsonElement e : body.getAsJsonArray("ClassesId")) {
				JsonObject c = classById(e.getAsString());
				if (c == null) {
					return s.error("40401", "没有该班级！");
				}
				o.classes.add(c);
				o.price = o.price.add(new BigDecimal(c.get("Price").getAsString()));
			}
		}
		o.price = o.price.setScale(2);
		if (o.classes.isEmpty()) {
			return s.error("40404", "没有选择班级！");
		}
		String name = text(body, "Name");
		String phone = text(body, "Phone");
		if (name == null || name.trim().isEmpty() || phone == null || phone.trim().isEmpty()) {
			return s.error("40405", "学员信息不完整！");
		}
		o.student = new LinkedHashMap<String, Object>(student(a, body));
		o.invoiceTitle = text(body, "InvoiceTitle");
		o.id = nextOrderId++;
		Date now = new Date();
		o.code = "NC" + new SimpleDateFormat("yyyyMMdd").format(now) + String.format("%06d", o.id);
		o.time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(now);
		list(orders, a).add(o);
		for (JsonObject c : o.classes) {
			list(carts, a).remove(Integer.valueOf(c.get("ClassId").getAsInt()));
		}
		return s.ok(o.id);
	}

	/** The saved student the order names by Id, updated from the order, or a new one. */
	private Map<String, Object> student(StubServer.Account a, JsonObject body) {
		Map<String, Object> st = null;
		String id = text(body, "Id");
		for (Map<String, Object> known : list(students, a)) {
			if (String.valueOf(known.get("Id")).equals(id)) {
				st = known;
			}
		}
		if (st == null) {
			st = new LinkedHashMap<String, Object>();
			st.put("Id", nextStudentId++);
			list(students, a).add(st);
		}
		for (String field : new String[] { "Name", "Sex", "IdCard", "Addres", "Email", "Phone" }) {
			String value = text(body, field);
			st.put(field, value == null ? "" : value);
		}
		return st;
	}

	/** POST order/pay {UserId,OrderId,PayType}. */
	private StubServer.Reply pay(StubServer.Request r, StubServer.Account a) throws Exception {
		if (!String.valueOf(a.id).equals(r.field("UserId"))) {
			return s.notOwn();
		}
		Order o = find(a, r.field("OrderId") == null ? 0 : Long.parseLong(r.field("OrderId")));
		if (o == null) {
			return noOrder();
		}
		if (o.status != UNPAID) {
			return s.error("40206", "该订单已支付！");
		}
		String type = r.field("PayType");
		if ("0".equals(type)) {
			if (a.balance.compareTo(o.price) < 0) {
				return s.error("40201", "余额不足");
			}
			a.balance = a.balance.subtract(o.price);
			o.status = PAID;
			o.payType = "0";
			UserApi.journal(a, o.price, 1, "余额支付：" + classNames(o), o.code);
			return s.ok(o.code);
		}
		if ("1".equals(type)) {
			o.payType = "1";
			String content = "out_trade_no=\"" + o.code + "\"&subject=\"" + classNames(o) + "\"&body=\"" + o.student.get("Name")
					+ "\"&total_fee=\"" + o.price + "\"&notify_url=\"http://pay.example/server/server/order/paystatus/"
					+ o.id + "\"";
			return s.ok(content + "&sign=\"" + AAHelper.getMD5(content) + "\"&sign_type=\"MD5\"");
		}
		if ("2".equals(type)) {
			o.payType = "2";
			return s.ok(new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + String.format("%07d", o.id));
		}
		return s.error("40207", "不支持的支付方式！");
	}

	/** ShopCartItem of each class in an account's cart. */
	private List<Map<String, Object>> cartItems(StubServer.Account a) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (Integer id : list(carts, a)) {
			JsonObject c = classById(String.valueOf(id));
			Map<String, Object> item = new LinkedHashMap<String, Object>();
			item.put("ItemId", String.valueOf(id));
			item.put("ItemName", c.get("ClassName").getAsString());
			item.put("ItemClassNumber", c.get("ClassCode").getAsString());
			item.put("ItemDescription", c.get("StartTime").getAsString() + " 至 " + c.get("EndTime").getAsString() + " "
					+ c.get("Address").getAsString());
			item.put("Price", c.get("Price").getAsString());
			item.put("CityId", cityOf(c));
			list.add(item);
		}
		return list;
	}

	/** MyOrderInfo / OrderDetail of an order. */
	private static Map<String, Object> orderInfo(Order o) {
		List<JsonObject> classes = new ArrayList<JsonObject>();
		for (JsonObject c : o.classes) {
			classes.add(CourseApi.classInfo(c));
		}
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("Status", o.status);
		m.put("Price", o.price.toPlainString());
		m.put("OrderCode", o.code);
		m.put("OrderTime", o.time);
		m.put("OrderId", String.valueOf(o.id));
		m.put("OrderInfo", classNames(o));
		m.put("PayType", o.payType);
		m.put("StudentName", o.student.get("Name"));
		m.put("StudentPhone", o.student.get("Phone"));
		m.put("InvoiceTitle", o.invoiceTitle == null ? "" : o.invoiceTitle);
		m.put("Property", classes);
		return m;
	}

	private static String classNames(Order o) {
		StringBuilder names = new StringBuilder();
		for (JsonObject c : o.classes) {
			names.append(names.length() > 0 ? "，" : "").append(c.get("ClassName").getAsString());
		}
		return names.toString();
	}

	private Order find(StubServer.Account a, long id) {
		for (Order o : list(orders, a)) {
			if (o.id == id) {
				return o;
			}
		}
		return null;
	}

	/** The data's class of that id (as text), or null. */
	private JsonObject classById(String id) {
		for (JsonElement e : s.data.getAsJsonArray("classes")) {
			if (e.getAsJsonObject().get("ClassId").getAsString().equals(id)) {
				return e.getAsJsonObject();
			}
		}
		return null;
	}

	/** The city id (as text) of a class's course. */
	private String cityOf(JsonObject c) {
		for (JsonElement e : s.data.getAsJsonArray("courses")) {
			if (e.getAsJsonObject().get("CourseId").getAsInt() == c.get("CourseId").getAsInt()) {
				return e.getAsJsonObject().get("CityId").getAsString();
			}
		}
		return "";
	}

	private static <T> List<T> list(Map<Integer, List<T>> byAccount, StubServer.Account a) {
		List<T> list = byAccount.get(a.id);
		if (list == null) {
			list = new ArrayList<T>();
			byAccount.put(a.id, list);
		}
		return list;
	}

	private static String text(JsonObject o, String name) {
		JsonElement e = o.get(name);
		return e == null || e.isJsonNull() ? null : e.getAsString();
	}

	private StubServer.Reply noOrder() {
		return s.error("40402", "没有该订单！");
	}
}
