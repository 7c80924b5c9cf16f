/* The backend stand-in's More tab answers: the recommended apps with their icons and the app's logo. */
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class MoreApi {
	static final String LOGO = "images/logo.png";

	MoreApi(final StubServer s) {
		s.api("GET", "application/rec", r -> s.ok(recApps(s, r.header("Host"))));
		for (JsonElement e : s.data.getAsJsonArray("recapps")) {
			s.picture(e.getAsJsonObject().get("ICON").getAsString());
		}
		s.picture(LOGO);
	}

	/** [RecApp] of the data, ICON made an absolute URL on the host that was asked. */
	static List<Map<String, Object>> recApps(StubServer s, String host) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (JsonElement e : s.data.getAsJsonArray("recapps")) {
			JsonObject a = e.getAsJsonObject();
			Map<String, Object> app = new LinkedHashMap<String, Object>();
			app.put("AppId", a.get("AppId").getAsString());
			app.put("AppName", a.get("AppName").getAsString());
			app.put("iosAppUrl", a.get("iosAppUrl").getAsString());
			app.put("androidAppUrl", a.get("androidAppUrl").getAsString());
			app.put("ICON", "http://" + host + "/server/" + a.get("ICON").getAsString());
			list.add(app);
		}
		return list;
	}
}
