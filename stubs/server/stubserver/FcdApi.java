/*
 * The backend stand-in's English FCD (英语非常道) topics: the lists by newest, flowers and downloads,
 * the counters (flowers, collections, shares, views, downloads), each user's collection and the
 * topic zip ({id}pdf.pdf, a small PDF with the data's page count, and {id}mp3.mp3), sent at the
 * data's line speed so that a download takes a while, as it does over a real line.
 */
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

class FcdApi {
	/** The fields of db/FcdTopicInfo the app reads. */
	private static final String[] FIELDS = { "ContentId", "Title", "Mp3FileName", "PdfFileName", "PublishDate",
			"ViewTimes", "DownloadTimes", "FlowerNumber", "ShareTimes", "CollectedTimes" };
	private final StubServer s;
	private final int bytesPerSecond;
	/** The topics by id, their counters moving on from the data's. */
	private final Map<Integer, JsonObject> topics = new LinkedHashMap<Integer, JsonObject>();
	/** The ids each account collected, in order, by account id. */
	private final Map<Integer, Set<Integer>> collected = new HashMap<Integer, Set<Integer>>();

	FcdApi(final StubServer s) {
		this.s = s;
		JsonObject fcd = s.data.getAsJsonObject("fcd");
		bytesPerSecond = fcd.get("bytesPerSecond").getAsInt();
		for (JsonElement e : fcd.getAsJsonArray("topics")) {
			topics.put(e.getAsJsonObject().get("ContentId").getAsInt(), e.getAsJsonObject().deepCopy());
		}
		s.api("GET", "content/dao/(\\d+)/(\\d+)/(\\d+)", this::list);
		s.api("POST", "content/dao/(flower|collected|sharetimes|timesviewed)/add/(\\d+)", this::add);
		s.api("GET", "content/dao/collected", s.user((r, a) -> {
			List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
			for (int id : collectionOf(a)) {
				list.add(topic(topics.get(id)));
			}
			return s.ok(list);
		}));
		s.api("GET", "content/dao/download/(\\d+)", r -> {
			JsonObject t = topics.get(r.intGroup(1));
			if (t == null) {
				return null;
			}
			// a resumed download (a Range past the start) is the same download
			String range = r.header("Range");
			if (range == null || range.matches("bytes=0*-.*")) {
				count(t, "DownloadTimes");
			}
			return StubServer.file(zip(t), "application/zip", bytesPerSecond);
		});
	}

	/** rank 1 newest, 2 most flowers, 4 most downloads; page from 1. */
	private StubServer.Reply list(StubServer.Request r) {
		int rank = r.intGroup(1);
		int page = r.intGroup(2);
		int size = r.intGroup(3);
		Comparator<JsonObject> order;
		if (rank == 1) {
			order = Comparator.comparing((JsonObject t) -> t.get("PublishDate").getAsString()).reversed();
		} else if (rank == 2) {
			order = Comparator.comparingInt((JsonObject t) -> t.get("FlowerNumber").getAsInt()).reversed();
		} else if (rank == 4) {
			order = Comparator.comparingInt((JsonObject t) -> t.get("DownloadTimes").getAsInt()).reversed();
		} else {
			return s.error("40401", "排序方式不存在！");
		}
		if (page < 1 || size < 1) {
			return s.error("40402", "分页参数错误！");
		}
		List<JsonObject> sorted = new ArrayList<JsonObject>(topics.values());
		sorted.sort(order.thenComparing(Comparator.comparingInt((JsonObject t) -> t.get("ContentId").getAsInt()).reversed()));
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (JsonObject t : StubServer.page(sorted, (page - 1) * size, size)) {
			list.add(topic(t));
		}
		return s.ok(list);
	}

	/** Adds to a counter of the topic; a collection is the user's, once per topic. Data: the new count. */
	private StubServer.Reply add(StubServer.Request r) {
		JsonObject t = topics.get(r.intGroup(2));
		if (t == null) {
			return s.error("40403", "话题不存在！");
		}
		switch (r.group(1)) {
		case "flower":
			return s.ok(count(t, "FlowerNumber"));
		case "sharetimes":
			return s.ok(count(t, "ShareTimes"));
		case "timesviewed":
			return s.ok(count(t, "ViewTimes"));
		default:
			StubServer.Account a = r.user();
			if (a == null) {
				return s.needLogin();
			}
			if (collectionOf(a).add(r.intGroup(2))) {
				count(t, "CollectedTimes");
			}
			return s.ok(t.get("CollectedTimes").getAsInt());
		}
	}

	private Set<Integer> collectionOf(StubServer.Account a) {
		Set<Integer> ids = collected.get(a.id);
		if (ids == null) {
			ids = new LinkedHashSet<Integer>();
			collected.put(a.id, ids);
		}
		return ids;
	}

	private static int count(JsonObject t, String field) {
		int n = t.get(field).getAsInt() + 1;
		t.addProperty(field, n);
		return n;
	}

	/** db/FcdTopicInfo of a topic. */
	private static Map<String, Object> topic(JsonObject t) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		for (String f : FIELDS) {
			m.put(f, f.endsWith("Times") || f.equals("FlowerNumber") || f.equals("ContentId") ? (Object) t.get(f).getAsInt()
					: t.get(f).getAsString());
		}
		return m;
	}

	/** The topic zip: its PDF and its mp3 under the data's file names, the same bytes on every request. */
	static byte[] zip(JsonObject t) throws Exception {
		long time = new SimpleDateFormat("yyyy-MM-dd").parse(t.get("PublishDate").getAsString()).getTime();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(out);
		byte[][] files = { pdf(t.get("Title").getAsString(), t.get("Pages").getAsInt()),
				mp3(t.get("ContentId").getAsInt(), t.get("Mp3Bytes").getAsInt()) };
		String[] names = { t.get("PdfFileName").getAsString(), t.get("Mp3FileName").getAsString() };
		for (int i = 0; i < files.length; i++) {
			ZipEntry e = new ZipEntry(names[i]);
			e.setTime(time);
			zip.putNextEntry(e);
			zip.write(files[i]);
			zip.closeEntry();
		}
		zip.close();
		return out.toByteArray();
	}

	/** A PDF of the given number of pages, each naming its page. */
	static byte[] pdf(String title, int pages) {
		List<String> objects = new ArrayList<String>();
		StringBuilder kids = new StringBuilder();
		for (int i = 0; i < pages; i++) {
			kids.append(4 + 2 * i).append(" 0 R ");
		}
		objects.add("<< /Type /Catalog /Pages 2 0 R >>");
		objects.add("<< /Type /Pages /Kids [" + kids + "] /Count " + pages + " >>");
		objects.add("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>");
		for (int i = 0; i < pages; i++) {
			String text = "BT /F1 24 Tf 72 720 Td (" + title.replaceAll("[^ -~]|[()\\\\]", "") + " " + (i + 1) + "/" + pages + ") Tj ET";
			objects.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 3 0 R >> >> /Contents "
					+ (5 + 2 * i) + " 0 R >>");
			objects.add("<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream");
		}
		StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
		List<Integer> offsets = new ArrayList<Integer>();
		for (int i = 0; i < objects.size(); i++) {
			offsets.add(pdf.length());
			pdf.append(i + 1).append(" 0 obj\n").append(objects.get(i)).append("\nendobj\n");
		}
		int xref = pdf.length();
		pdf.append("xref\n0 ").append(objects.size() + 1).append("\n0000000000 65535 f \n");
		for (int off : offsets) {
			pdf.append(String.format("%010d 00000 n \n", off));
		}
		pdf.append("trailer\n<< /Size ").append(objects.size() + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
		return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
	}

	/** An mp3 of the given size: an empty ID3 tag, then bytes drawn from the topic id (they need not decode). */
	static byte[] mp3(int id, int size) {
		byte[] b = new byte[size];
		new Random(id).nextBytes(b);
		System.arraycopy(new byte[] { 'I', 'D', '3', 3, 0, 0, 0, 0, 0, 0 }, 0, b, 0, Math.min(10, size));
		return b;
	}
}
