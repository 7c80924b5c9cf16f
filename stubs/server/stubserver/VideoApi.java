/*
 * The backend stand-in's 60-second English videos: lists, counters, favourites, comments, thumbnails, video files and streams.
 * A video whose data has no PublishedDate goes out without one; only a test takes a date away (publishedDate).
 */
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class VideoApi {
	/** Size of a generated video file (its bytes need not decode). */
	static final int VIDEO_SIZE = 1024 * 1024;
	/** Videos go out at about half a megabyte a second, as over a phone's network, so a download takes a while. */
	private static final int RATE = 512 * 1024;
	private static final String[] COUNTERS = { "flower", "playtimes", "timesviewed", "sharetimes", "downloadtimes" };

	private final StubServer s;
	private final List<JsonObject> videos = new ArrayList<JsonObject>();
	/** Counts by video id, in the order of COUNTERS. */
	private final Map<Integer, int[]> counts = new HashMap<Integer, int[]>();
	/** Favourite video ids by account id, in the order added. */
	private final Map<Integer, Set<Integer>> favourites = new HashMap<Integer, Set<Integer>>();
	/** Comments by video id, oldest first. */
	private final Map<Integer, List<Map<String, Object>>> comments = new HashMap<Integer, List<Map<String, Object>>>();
	private int nextCommentId = 1;

	VideoApi(final StubServer s) {
		this.s = s;
		for (JsonElement e : s.data.getAsJsonArray("videos60s")) {
			JsonObject v = e.getAsJsonObject();
			videos.add(v);
			counts.put(id(v), new int[] { v.get("FlowerNumber").getAsInt(), v.get("PlayTimes").getAsInt(),
					v.get("TimesViewed").getAsInt(), 0, 0 });
			s.picture(v.get("Icon").getAsString());
		}
		for (JsonElement e : s.data.getAsJsonArray("videoComments60s")) {
			JsonObject c = e.getAsJsonObject();
			addComment(c.get("ContentId").getAsInt(), c.get("UserId").getAsString(), c.get("Alias").getAsString(),
					c.get("CommentTime").getAsString(), c.get("Content").getAsString());
		}
		s.api("GET", "content/60s/([123])/(\\d+)/(\\d+)", r -> s.ok(page(ranked(r.intGroup(1)), r.intGroup(2), r.intGroup(3))));
		s.api("GET", "content/60s/collected", s.user((r, a) -> {
			List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
			for (int id : favouritesOf(a)) {
				list.add(info(video(id)));
			}
			return s.ok(list);
		}));
		s.api("POST", "content/60s/collected/(add|remove)/(\\d+)", s.user((r, a) -> {
			if (video(r.intGroup(2)) == null) {
				return s.error("40400", "视频不存在！");
			}
			if ("add".equals(r.group(1))) {
				favouritesOf(a).add(r.intGroup(2));
			} else {
				favouritesOf(a).remove(r.intGroup(2));
			}
			return s.ok(collectedCount(r.intGroup(2)));
		}));
		s.api("POST", "content/60s/(flower|playtimes|timesviewed|sharetimes|downloadtimes)/add/(\\d+)", r -> {
			if ("flower".equals(r.group(1)) && r.user() == null) {
				return s.needLogin();
			}
			int[] c = counts.get(r.intGroup(2));
			if (c == null) {
				return s.error("40400", "视频不存在！");
			}
			int i = Arrays.asList(COUNTERS).indexOf(r.group(1));
			return s.ok(++c[i]);
		});
		s.api("GET", "comment/60s/(\\d+)/(\\d+)/(\\d+)", r -> {
			List<Map<String, Object>> newest = new ArrayList<Map<String, Object>>(commentsOf(r.intGroup(1)));
			Collections.reverse(newest);
			return s.ok(page(newest, r.intGroup(2), r.intGroup(3)));
		});
		s.api("POST", "comment/60s/(\\d+)/add", s.user((r, a) -> {
			String content = r.field("Content");
			if (content == null || content.trim().isEmpty()) {
				return s.error("40001", "评论内容不能为空！");
			}
			if (content.trim().length() > 150) {
				return s.error("40002", "评论内容不能超过150个字！");
			}
			if (video(r.intGroup(1)) == null) {
				return s.error("40400", "视频不存在！");
			}
			String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date());
			return s.ok(addComment(r.intGroup(1), String.valueOf(a.id), a.alias, now, content.trim()));
		}));
		s.route("GET", "/server/(.+\\.mp4)", r -> {
			for (JsonObject v : videos) {
				if (v.get("VideoFile").getAsString().equals(r.group(1))) {
					return StubServer.file(videoBytes(v), "video/mp4", RATE);
				}
			}
			return null;
		});
		s.route("GET", "/stream/(.+)", r -> {
			for (JsonObject v : videos) {
				if (v.get("Streaming").getAsString().equals(r.group(1))) {
					return StubServer.file(videoBytes(v), "video/mp4", RATE);
				}
			}
			return null;
		});
	}

	/** Sets a video's published date in the data (null: none) and returns the one it had; only tests call this. */
	public static String publishedDate(StubServer server, int id, String date) {
		for (JsonElement e : server.data.getAsJsonArray("videos60s")) {
			JsonObject v = e.getAsJsonObject();
			if (id(v) == id) {
				JsonElement old = date == null ? v.remove("PublishedDate") : v.get("PublishedDate");
				if (date != null) {
					v.addProperty("PublishedDate", date);
				}
				return old == null ? null : old.getAsString();
			}
		}
		return null;
	}

	private static int id(JsonObject v) {
		return v.get("ContentId").getAsInt();
	}

	private JsonObject video(int id) {
		for (JsonObject v : videos) {
			if (id(v) == id) {
				return v;
			}
		}
		return null;
	}

	/** db/VideoInfo of a video with its current counts. */
	private Map<String, Object> info(JsonObject v) {
		int[] c = counts.get(id(v));
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("ContentId", id(v));
		m.put("Title", v.get("Title").getAsString());
		m.put("Description", v.get("Description").getAsString());
		m.put("PublishedDate", v.has("PublishedDate") ? v.get("PublishedDate").getAsString() : null);
		m.put("TimesViewed", c[2]);
		m.put("Icon", v.get("Icon").getAsString());
		m.put("VideoFile", v.get("VideoFile").getAsString());
		m.put("Streaming", v.get("Streaming").getAsString());
		m.put("PlayTimes", c[1]);
		m.put("FlowerNumber", c[0]);
		return m;
	}

	/** All videos: 1 newest first, 2 most flowers first, 3 most viewed first. */
	private List<Map<String, Object>> ranked(int rank) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (JsonObject v : videos) {
			list.add(info(v));
		}
		String key = rank == 1 ? "PublishedDate" : rank == 2 ? "FlowerNumber" : "TimesViewed";
		list.sort(Comparator.comparing((Map<String, Object> m) -> (Comparable) m.get(key)).reversed());
		return list;
	}

	/** Page (from 1) of the list. */
	private static <T> List<T> page(List<T> list, int page, int size) {
		return StubServer.page(list, (page - 1) * size, size);
	}

	private Set<Integer> favouritesOf(StubServer.Account a) {
		Set<Integer> set = favourites.get(a.id);
		if (set == null) {
			set = new LinkedHashSet<Integer>();
			favourites.put(a.id, set);
		}
		return set;
	}

	/** How many users keep the video among their favourites. */
	private int collectedCount(int id) {
		int n = 0;
		for (Set<Integer> set : favourites.values()) {
			n += set.contains(id) ? 1 : 0;
		}
		return n;
	}

	private List<Map<String, Object>> commentsOf(int id) {
		List<Map<String, Object>> list = comments.get(id);
		if (list == null) {
			list = new ArrayList<Map<String, Object>>();
			comments.put(id, list);
		}
		return list;
	}

	/** Keeps a db/VideoComment; the user's picture is a generated one. */
	private Map<String, Object> addComment(int id, String userId, String alias, String time, String content) {
		String photo = "avatar/" + userId + ".png";
		s.picture(photo);
		Map<String, Object> c = new LinkedHashMap<String, Object>();
		c.put("Alias", alias);
		c.put("CommentId", String.valueOf(nextCommentId++));
		c.put("CommentTime", time);
		c.put("Content", content);
		c.put("ContentId", String.valueOf(id));
		c.put("Photo", "http://images.example/server/" + photo);
		c.put("UserId", userId);
		commentsOf(id).add(c);
		return c;
	}

	/** The bytes of a video's file: an mp4 "ftyp" box, then a pattern of the video's id. */
	private static byte[] videoBytes(JsonObject v) {
		byte[] b = new byte[VIDEO_SIZE];
		byte[] head = "\0\0\0\u0018ftypmp42\0\0\0\0mp42isom".getBytes(StandardCharsets.ISO_8859_1);
		System.arraycopy(head, 0, b, 0, head.length);
		for (int i = head.length; i < b.length; i++) {
			b[i] = (byte) (i * 31 + id(v));
		}
		return b;
	}
}
