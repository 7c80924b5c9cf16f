/* The backend stand-in's campus answers: the schools of a city, a random pick of them, and the map service's geocoder for the cities. */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class CampusApi {
	CampusApi(final StubServer s) {
		s.api("GET", "school/(\\d+)", r -> s.ok(schools(s, r.intGroup(1))));
		s.api("GET", "school/shake/(\\d+)", r -> {
			List<Map<String, Object>> list = schools(s, r.intGroup(1));
			Collections.shuffle(list);
			return s.ok(list.subList(0, Math.min(20, list.size())));
		});
		// the map service's geocoder (api.map.baidu.com), in its own format: no envelope
		s.route("GET", "/geocoder/v2/?", r -> geocode(s, r.query("address")));
	}

	/** [SchoolInfo]: the schools of the data in one city. */
	static List<Map<String, Object>> schools(StubServer s, int cityId) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (JsonElement e : s.data.getAsJsonArray("schools")) {
			JsonObject o = e.getAsJsonObject();
			if (o.get("CityId").getAsInt() == cityId) {
				Map<String, Object> school = new LinkedHashMap<String, Object>();
				for (String f : new String[] { "SchoolId", "SchoolName", "SchoolCoordinatel", "SchoolAddres", "SchoolPhoneNumber" }) {
					school.put(f, f.equals("SchoolId") ? (Object) o.get(f).getAsInt() : o.get(f).getAsString());
				}
				list.add(school);
			}
		}
		return list;
	}

	/** The coordinates of the city the address names, or the service's "no result" answer. */
	static StubServer.Reply geocode(StubServer s, String address) {
		JsonObject answer = new JsonObject();
		for (JsonElement e : s.data.getAsJsonArray("cities")) {
			JsonObject c = e.getAsJsonObject();
			if (c.get("CityName").getAsString().equals(address)) {
				JsonObject location = new JsonObject();
				location.add("lng", c.get("lng"));
				location.add("lat", c.get("lat"));
				JsonObject result = new JsonObject();
				result.add("location", location);
				answer.addProperty("status", 0);
				answer.add("result", result);
				return s.json(answer);
			}
		}
		answer.addProperty("status", 1);
		answer.addProperty("msg", "无相关结果");
		answer.add("results", new JsonArray());
		return s.json(answer);
	}
}
