/* The backend stand-in's start-up answers: cities, the English FCD title pages and the about info. */
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class StartApi {
	StartApi(final StubServer s) {
		s.api("GET", "region", r -> s.ok(cities(s)));
		s.api("GET", "application/titlepage", r -> s.ok(s.data.getAsJsonArray("titlepages")));
		for (JsonElement e : s.data.getAsJsonArray("titlepages")) {
			s.picture(e.getAsJsonObject().get("ImgURL").getAsString());
		}
		s.api("GET", "application/aboutus", r -> s.ok(s.data.getAsJsonObject("about")));
	}

	/** [CityInfo]: the id and name of every city of the data. */
	static List<Map<String, Object>> cities(StubServer s) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (JsonElement e : s.data.getAsJsonArray("cities")) {
			JsonObject c = e.getAsJsonObject();
			Map<String, Object> city = new LinkedHashMap<String, Object>();
			city.put("CityId", c.get("CityId").getAsInt());
			city.put("CityName", c.get("CityName").getAsString());
			list.add(city);
		}
		return list;
	}
}
