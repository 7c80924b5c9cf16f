/*
 * The backend stand-in's courses and search: hot classes, categories, course lists, course and
 * class details, keyword search and the hot keys, all computed from the data's "courseCategories",
 * "courses" (by city and category, with properties) and "classes" (of a course, with times,
 * address, phone and coordinates). A course's price, times and class count come from its classes.
 */
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class CourseApi {
	private final StubServer s;

	CourseApi(final StubServer s) {
		this.s = s;
		s.api("GET", "class/rec/(\\d+)", r -> {
			List<JsonObject> list = new ArrayList<JsonObject>();
			for (JsonObject c : classesOfCity(r.intGroup(1))) {
				if (c.get("Rec").getAsBoolean()) {
					list.add(classInfo(c));
				}
			}
			return s.ok(list);
		});
		s.api("GET", "class/(\\d+)", r -> {
			JsonObject c = find("classes", "ClassId", r.intGroup(1));
			return c == null ? s.error("40401", "没有该班级！") : s.ok(classInfo(c));
		});
		s.api("GET", "class/(\\d+)/(\\d+)/(\\d+)", r -> {
			List<JsonObject> list = new ArrayList<JsonObject>();
			for (JsonObject c : StubServer.page(classesOf(r.intGroup(1)), r.intGroup(2), r.intGroup(3) - r.intGroup(2))) {
				list.add(classInfo(c));
			}
			return s.ok(list);
		});
		s.api("GET", "search/filter/(\\d+)", r -> {
			List<JsonObject> list = new ArrayList<JsonObject>();
			for (JsonElement e : s.data.getAsJsonArray("courseCategories")) {
				int id = e.getAsJsonObject().get("CourseCategoryId").getAsInt();
				if (!courses(String.valueOf(r.intGroup(1)), String.valueOf(id), null).isEmpty()) {
					list.add(e.getAsJsonObject());
				}
			}
			return s.ok(list);
		});
		s.api("GET", "course/(\\d+)", r -> {
			JsonObject c = find("courses", "CourseId", r.intGroup(1));
			return c == null ? s.error("40402", "没有该课程！") : s.ok(Collections.singletonList(courseInfo(c)));
		});
		s.api("GET", "course/(\\d+)/(\\d+)/([1-4])/(\\d+)/(\\d+)", r -> {
			List<JsonObject> found = courses(r.group(1), r.group(2), null);
			found = found.subList(0, Math.max(0, found.size() - s.coursesLeftOut));
			sort(found, r.intGroup(3));
			List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
			for (JsonObject c : StubServer.page(found, r.intGroup(4), r.intGroup(5))) {
				list.add(courseInfo(c));
			}
			// past the last course the answer is an empty body, which the app reads as "no more data"
			return list.isEmpty() ? new StubServer.Reply(200, "application/json; charset=utf-8", new byte[0]) : s.ok(list);
		});
		s.api("POST", "search/(\\d+)/(\\d+)", this::search);
		s.api("GET", "search/shake", r -> {
			List<Map<String, Object>> keys = new ArrayList<Map<String, Object>>();
			for (JsonElement e : s.data.getAsJsonArray("hotKeys")) {
				Map<String, Object> key = new LinkedHashMap<String, Object>();
				key.put("SubSubCatNameName", e.getAsString());
				keys.add(key);
			}
			Collections.shuffle(keys);
			return s.ok(keys.subList(0, Math.min(20, keys.size())));
		});
	}

	/** {"Type":0,"Data":ClassInfo} when the query names one class, else {"Type":1,"Data":[SearchCourseResultInfo]}. */
	private StubServer.Reply search(StubServer.Request r) {
		String query = r.field("QueryString") == null ? "" : r.field("QueryString").trim();
		String cityId = r.field("CityId");
		String categoryId = r.field("CourseCategoryId");
		Map<String, Object> result = new LinkedHashMap<String, Object>();
		List<JsonObject> named = new ArrayList<JsonObject>();
		for (JsonObject course : courses(cityId, categoryId, null)) {
			for (JsonObject c : classesOf(course.get("CourseId").getAsInt())) {
				if (query.equalsIgnoreCase(c.get("ClassCode").getAsString()) || query.equals(c.get("ClassName").getAsString())) {
					named.add(c);
				}
			}
		}
		if (named.size() == 1) {
			result.put("Type", 0);
			result.put("Data", classInfo(named.get(0)));
			return s.ok(result);
		}
		List<JsonObject> found = courses(cityId, categoryId, query);
		sort(found, r.field("Rankby") == null ? 1 : Integer.parseInt(r.field("Rankby")));
		int size = r.intGroup(2);
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (JsonObject c : StubServer.page(found, (Math.max(r.intGroup(1), 1) - 1) * size, size)) {
			list.add(searchResult(c));
		}
		result.put("Type", 1);
		result.put("Data", list);
		return s.ok(result);
	}

	/** Courses of a city and a category (blank or null: any) whose name, category or properties contain the query (null: any). */
	private List<JsonObject> courses(String cityId, String categoryId, String query) {
		List<JsonObject> list = new ArrayList<JsonObject>();
		for (JsonElement e : s.data.getAsJsonArray("courses")) {
			JsonObject c = e.getAsJsonObject();
			if (!blank(cityId) && !cityId.trim().equals(c.get("CityId").getAsString())
					|| !blank(categoryId) && !categoryId.trim().equals(c.get("CourseCategoryId").getAsString())) {
				continue;
			}
			StringBuilder text = new StringBuilder(c.get("CourseName").getAsString());
			text.append('\n').append(find("courseCategories", "CourseCategoryId", c.get("CourseCategoryId").getAsInt())
					.get("CourseCategoryName").getAsString());
			for (JsonElement p : c.getAsJsonArray("Properties")) {
				text.append('\n').append(p.getAsJsonObject().get("value").getAsString());
			}
			if (query == null || text.toString().toLowerCase().contains(query.toLowerCase())) {
				list.add(c);
			}
		}
		return list;
	}

	/** 1/2 by start time ascending/descending, 3/4 by price; ties by id. */
	private void sort(List<JsonObject> courses, final int rank) {
		Collections.sort(courses, new Comparator<JsonObject>() {
			public int compare(JsonObject a, JsonObject b) {
				int d = rank <= 2 ? start(a).compareTo(start(b)) : price(a).compareTo(price(b));
				if (rank == 2 || rank == 4) {
					d = -d;
				}
				return d != 0 ? d : a.get("CourseId").getAsInt() - b.get("CourseId").getAsInt();
			}
		});
	}

	private List<JsonObject> classesOfCity(int cityId) {
		List<JsonObject> list = new ArrayList<JsonObject>();
		for (JsonObject course : courses(String.valueOf(cityId), null, null)) {
			list.addAll(classesOf(course.get("CourseId").getAsInt()));
		}
		return list;
	}

	/** The classes of a course by start time. */
	private List<JsonObject> classesOf(int courseId) {
		List<JsonObject> list = new ArrayList<JsonObject>();
		for (JsonElement e : s.data.getAsJsonArray("classes")) {
			if (e.getAsJsonObject().get("CourseId").getAsInt() == courseId) {
				list.add(e.getAsJsonObject());
			}
		}
		Collections.sort(list, new Comparator<JsonObject>() {
			public int compare(JsonObject a, JsonObject b) {
				return a.get("StartTime").getAsString().compareTo(b.get("StartTime").getAsString());
			}
		});
		return list;
	}

	private String start(JsonObject course) {
		List<JsonObject> classes = classesOf(course.get("CourseId").getAsInt());
		return classes.isEmpty() ? "" : classes.get(0).get("StartTime").getAsString();
	}

	private String end(JsonObject course) {
		String end = "";
		for (JsonObject c : classesOf(course.get("CourseId").getAsInt())) {
			end = c.get("EndTime").getAsString().compareTo(end) > 0 ? c.get("EndTime").getAsString() : end;
		}
		return end;
	}

	/** The lowest price of the course's classes. */
	private BigDecimal price(JsonObject course) {
		BigDecimal min = null;
		for (JsonObject c : classesOf(course.get("CourseId").getAsInt())) {
			BigDecimal p = new BigDecimal(c.get("Price").getAsString());
			min = min == null || p.compareTo(min) < 0 ? p : min;
		}
		return min == null ? BigDecimal.ZERO : min;
	}

	private String property(JsonObject course, String name) {
		for (JsonElement p : course.getAsJsonArray("Properties")) {
			if (name.equals(p.getAsJsonObject().get("name").getAsString())) {
				return p.getAsJsonObject().get("value").getAsString();
			}
		}
		return "";
	}

	/** db/CourseInfo. */
	private Map<String, Object> courseInfo(JsonObject c) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("CourseId", c.get("CourseId").getAsInt());
		m.put("ClassQuantity", classesOf(c.get("CourseId").getAsInt()).size());
		m.put("CourseName", c.get("CourseName").getAsString());
		m.put("Price", price(c).toPlainString());
		m.put("Properties", c.getAsJsonArray("Properties"));
		m.put("StartTime", start(c));
		m.put("EndTime", end(c));
		return m;
	}

	/** content/SearchCourseResultInfo with its classes as SearchResultClass. */
	private Map<String, Object> searchResult(JsonObject c) {
		List<Map<String, Object>> classes = new ArrayList<Map<String, Object>>();
		for (JsonObject k : classesOf(c.get("CourseId").getAsInt())) {
			Map<String, Object> m = new LinkedHashMap<String, Object>();
			m.put("ClassId", k.get("ClassId").getAsString());
			m.put("ClassName", k.get("ClassName").getAsString());
			m.put("ClassNumber", k.get("ClassCode").getAsString());
			m.put("ClassAddress", k.get("Address").getAsString());
			m.put("OpenDate", k.get("StartTime").getAsString());
			m.put("CloseDate", k.get("EndTime").getAsString());
			m.put("Fee", new BigDecimal(k.get("Price").getAsString()).doubleValue());
			classes.add(m);
		}
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("CourseId", c.get("CourseId").getAsString());
		m.put("CourseName", c.get("CourseName").getAsString());
		m.put("People", property(c, "适合人群"));
		m.put("CourseContent", property(c, "课程内容"));
		m.put("Remarks", property(c, "备注"));
		m.put("Price", price(c).doubleValue());
		m.put("ClassQuantity", classes.size());
		m.put("theClasses", classes);
		return m;
	}

	/** content/ClassInfo: the data's class without its course id and hot mark. */
	static JsonObject classInfo(JsonObject c) {
		JsonObject info = c.deepCopy();
		info.remove("CourseId");
		info.remove("Rec");
		return info;
	}

	private JsonObject find(String key, String idName, int id) {
		for (JsonElement e : s.data.getAsJsonArray(key)) {
			if (e.getAsJsonObject().get(idName).getAsInt() == id) {
				return e.getAsJsonObject();
			}
		}
		return null;
	}

	private static boolean blank(String text) {
		return text == null || text.trim().isEmpty();
	}
}
