/*
 * The backend stand-in's spoken English (口语): the episodes of a category (1 daily life, 2 work),
 * the user's favourites, flower and share counts, and each episode's zip, made from the data:
 * episode.xml (its texts, HTML in CDATA), 1.png and 2.png (the dialogue pictures), 1.mp3 and
 * 2.mp3 (the two tracks, as long as the data's Audio1/Audio2 seconds; the bytes need not decode).
 */
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

class SpokenApi {
	/** The texts of episode.xml, in the order the episode shows them. */
	private static final String[] TEXTS = { "culture", "scene1", "dialogue1", "translation1", "review1", "scene2",
			"dialogue2", "translation2", "review2" };
	/** Bytes of the generated tracks per second of audio. */
	private static final int MP3_BYTES_PER_SECOND = 1000;

	private final StubServer s;
	/** Flowers, shares and downloads added to the data's counts, by episode id. */
	private final Map<String, int[]> counts = new HashMap<String, int[]>();
	/** The favourite episode ids of each account (by account id). */
	private final Map<Integer, Set<String>> favourites = new HashMap<Integer, Set<String>>();
	private final Map<String, byte[]> zips = new HashMap<String, byte[]>();

	SpokenApi(final StubServer s) {
		this.s = s;
		s.api("GET", "content/spoken/(\\d+)", r -> s.ok(list(r.intGroup(1), null)));
		s.api("GET", "content/spoken/collected/(\\d+)", s.user((r, a) -> s.ok(list(r.intGroup(1), favourites(a)))));
		s.api("POST", "content/spoken/collected/(add|remove)/(\\w+)", s.user(this::collect));
		s.api("POST", "content/spoken/flower/add/(\\w+)", s.user((r, a) -> add(r.group(1), 0, "FlowerNumber")));
		s.api("POST", "content/spoken/sharetimes/add/(\\w+)", r -> add(r.group(1), 1, "ShareTimes"));
		s.api("GET", "content/spoken/download/(\\w+)", this::download);
	}

	private JsonObject episode(String id) {
		for (JsonElement e : s.data.getAsJsonArray("spoken")) {
			if (e.getAsJsonObject().get("ContentId").getAsString().equals(id)) {
				return e.getAsJsonObject();
			}
		}
		return null;
	}

	private int[] counts(String id) {
		int[] c = counts.get(id);
		if (c == null) {
			c = new int[3];
			counts.put(id, c);
		}
		return c;
	}

	private Set<String> favourites(StubServer.Account a) {
		Set<String> f = favourites.get(a.id);
		if (f == null) {
			f = new LinkedHashSet<String>();
			favourites.put(a.id, f);
		}
		return f;
	}

	private int collected(JsonObject e) {
		String id = e.get("ContentId").getAsString();
		int n = e.get("CollectedTimes").getAsInt();
		for (Set<String> f : favourites.values()) {
			if (f.contains(id)) {
				n++;
			}
		}
		return n;
	}

	/** [EpisodeInfo] of a category, only the given ids when ids is not null. */
	private List<Map<String, Object>> list(int rank, Set<String> ids) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (JsonElement el : s.data.getAsJsonArray("spoken")) {
			JsonObject e = el.getAsJsonObject();
			String id = e.get("ContentId").getAsString();
			if (e.get("Rank").getAsInt() != rank || (ids != null && !ids.contains(id))) {
				continue;
			}
			int[] c = counts(id);
			Map<String, Object> info = new LinkedHashMap<String, Object>();
			info.put("ContentId", id);
			info.put("Title", e.get("Title").getAsString());
			info.put("TitleName", e.get("TitleName").getAsString());
			info.put("PublishDate", e.get("PublishDate").getAsString());
			info.put("ViewTimes", e.get("ViewTimes").getAsString());
			info.put("DownloadTimes", String.valueOf(e.get("DownloadTimes").getAsInt() + c[2]));
			info.put("FlowerNumber", String.valueOf(e.get("FlowerNumber").getAsInt() + c[0]));
			info.put("ShareTimes", String.valueOf(e.get("ShareTimes").getAsInt() + c[1]));
			info.put("CollectedTimes", String.valueOf(collected(e)));
			list.add(info);
		}
		return list;
	}

	private StubServer.Reply collect(StubServer.Request r, StubServer.Account a) {
		JsonObject e = episode(r.group(2));
		if (e == null) {
			return s.error("40401", "该课程不存在！");
		}
		if ("add".equals(r.group(1))) {
			favourites(a).add(r.group(2));
		} else {
			favourites(a).remove(r.group(2));
		}
		return s.ok(collected(e));
	}

	/** Adds one to a counter and answers the new count. */
	private StubServer.Reply add(String id, int counter, String field) {
		JsonObject e = episode(id);
		if (e == null) {
			return s.error("40401", "该课程不存在！");
		}
		return s.ok(e.get(field).getAsInt() + ++counts(id)[counter]);
	}

	private StubServer.Reply download(StubServer.Request r) throws Exception {
		String id = r.group(1);
		JsonObject e = episode(id);
		if (e == null) {
			return null;
		}
		String range = r.header("Range");
		if (range == null || range.startsWith("bytes=0-")) {
			counts(id)[2]++;
		}
		byte[] zip = zips.get(id);
		if (zip == null) {
			zip = zip(e);
			zips.put(id, zip);
		}
		return StubServer.file(zip, "application/zip");
	}

	private static byte[] zip(JsonObject e) throws Exception {
		String id = e.get("ContentId").getAsString();
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<episode>\n");
		for (String t : TEXTS) {
			xml.append('<').append(t).append("><![CDATA[").append(e.get(t).getAsString()).append("]]></").append(t).append(">\n");
		}
		xml.append("</episode>\n");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(out);
		entry(zip, "episode.xml", xml.toString().getBytes(StandardCharsets.UTF_8));
		entry(zip, "1.png", StubServer.picture("spoken/" + id + "/1.png", 320, 200));
		entry(zip, "2.png", StubServer.picture("spoken/" + id + "/2.png", 320, 200));
		entry(zip, "1.mp3", track(id + "/1", e.get("Audio1").getAsInt()));
		entry(zip, "2.mp3", track(id + "/2", e.get("Audio2").getAsInt()));
		zip.close();
		return out.toByteArray();
	}

	private static void entry(ZipOutputStream zip, String name, byte[] bytes) throws Exception {
		zip.putNextEntry(new ZipEntry(name));
		zip.write(bytes);
		zip.closeEntry();
	}

	/** An ID3-tagged track of the given length: its size follows the seconds, its bytes the name. */
	private static byte[] track(String name, int seconds) {
		byte[] b = new byte[seconds * MP3_BYTES_PER_SECOND];
		new Random(name.hashCode()).nextBytes(b);
		b[0] = 'I';
		b[1] = 'D';
		b[2] = '3';
		return b;
	}
}
