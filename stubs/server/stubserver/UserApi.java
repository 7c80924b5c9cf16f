/*
 * The backend stand-in's accounts: register, log in (email or third party), reset mail, feedback
 * and the user's own data (user, exam notices, income and expense journal).
 */
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.obvarel.app.utils.AAHelper;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class UserApi {
	/** Journal entries (db content/JournalInfo) of each account, written by balance payments. */
	private static int nextJournalId = 1;
	private final StubServer s;

	UserApi(final StubServer s) {
		this.s = s;
		s.api("POST", "user/register", this::register);
		s.api("POST", "user/login", this::login);
		s.api("GET", "user/?", s.user((r, a) -> s.ok(user(a))));
		s.api("POST", "user/resetloginpwd", r -> s.account(r.field("Email")) == null
				? s.error("40120", "该邮箱尚未注册！") : s.ok(null));
		s.api("POST", "user/feedback", s.user((r, a) -> {
			a.feedback.add(r.field("Content"));
			return s.ok(null);
		}));
		s.api("GET", "user/(\\d+)/notice", s.owner((r, a) -> s.ok(notices())));
		s.api("GET", "user/(\\d+)/journal", s.owner((r, a) -> s.ok(journalOf(a))));
	}

	/** [Notice]: the data's exams that have not ended, Days counted from today to EndTime. */
	private List<Map<String, Object>> notices() {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		LocalDate today = LocalDate.now();
		for (JsonElement e : s.data.getAsJsonArray("notices")) {
			JsonObject n = e.getAsJsonObject();
			String end = n.get("EndTime").getAsString();
			long days = ChronoUnit.DAYS.between(today, LocalDate.parse(end));
			if (days >= 0) {
				Map<String, Object> notice = new LinkedHashMap<String, Object>();
				notice.put("Name", n.get("Name").getAsString());
				notice.put("EndTime", end);
				notice.put("Days", days);
				list.add(notice);
			}
		}
		return list;
	}

	/** [JournalInfo] of an account, oldest first. */
	private static synchronized List<Map<String, Object>> journalOf(StubServer.Account a) {
		return new ArrayList<Map<String, Object>>(a.journal);
	}

	/**
	 * Writes a journal entry of an account: a balance payment of an order (type 1) calls this; no
	 * route refunds, so only tests write other types. Returns the entry.
	 */
	public static synchronized Map<String, Object> journal(StubServer.Account a, BigDecimal amount, int type,
			String description, String orderCode) {
		Map<String, Object> entry = new LinkedHashMap<String, Object>();
		entry.put("JournalId", nextJournalId++);
		entry.put("Amount", amount.toPlainString());
		entry.put("Description", description);
		entry.put("Type", type);
		entry.put("Time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
		entry.put("OrderCode", orderCode);
		a.journal.add(entry);
		return entry;
	}

	private StubServer.Reply register(StubServer.Request r) {
		String email = r.field("Email");
		String alias = r.field("Alias");
		String userKey = r.field("Userkey");
		if (email == null || email.isEmpty() || userKey == null || userKey.isEmpty()) {
			return s.error("40001", "注册信息不完整！");
		}
		if (s.account(email) != null) {
			return s.error("40002", "该邮箱已被注册！");
		}
		StubServer.Account a = s.newAccount(email);
		a.alias = alias;
		a.userKey = userKey;
		return s.ok(a.id);
	}

	private StubServer.Reply login(StubServer.Request r) {
		String comefrom = r.field("Comefrom");
		StubServer.Account a;
		if (comefrom != null) {
			// third-party login: the platform's uid names the account, made on first use
			String uid = r.field("uid");
			if (uid == null || uid.isEmpty()) {
				return s.error("40110", "第三方登录信息不完整！");
			}
			String email = uid + "@" + comefrom + ".thirdparty";
			a = s.account(email);
			if (a == null) {
				a = s.newAccount(email);
				a.uid = uid;
				a.comefrom = comefrom;
				a.alias = r.field("screen_name") != null ? r.field("screen_name") : uid;
			}
		} else {
			a = s.account(r.field("Email"));
			String nonce = r.field("Nonce");
			if (a == null || nonce == null || !AAHelper.CalculatePKey(a.userKey, nonce).equals(r.field("Pkey"))) {
				return s.error("40111", "用户名或密码错误！");
			}
		}
		a.ticket = UUID.randomUUID().toString();
		Map<String, Object> back = new LinkedHashMap<String, Object>();
		back.put("UserTicket", a.ticket);
		back.put("UserId", String.valueOf(a.id));
		back.put("Email", a.email);
		return s.ok(back);
	}

	/** db/User of an account. */
	static Map<String, Object> user(StubServer.Account a) {
		Map<String, Object> u = new LinkedHashMap<String, Object>();
		u.put("UserId", String.valueOf(a.id));
		u.put("Email", a.email);
		u.put("Alias", a.alias);
		u.put("Comefrom", a.comefrom);
		u.put("AccountBalance", a.balance.toPlainString());
		return u;
	}
}
