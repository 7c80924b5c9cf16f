/* The backend stand-in's accounts: register, log in (email or third party) and the user's own data. */
package stubserver;

import com.obvarel.app.utils.AAHelper;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

class UserApi {
	private final StubServer s;

	UserApi(final StubServer s) {
		this.s = s;
		s.api("POST", "user/register", this::register);
		s.api("POST", "user/login", this::login);
		s.api("GET", "user/?", r -> {
			StubServer.Account a = r.user();
			return a == null ? s.needLogin() : s.ok(user(a));
		});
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
