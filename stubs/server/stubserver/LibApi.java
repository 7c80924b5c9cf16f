/*
 * The backend stand-in's form POST for the library client com.common.network.NetClient: no
 * endpoint the app calls takes a form, so this route keeps the fields it receives for tests to read.
 */
package stubserver;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class LibApi {
	/** The fields of every form received, in order. */
	private static final List<Map<String, String>> forms = new ArrayList<Map<String, String>>();

	LibApi(final StubServer s) {
		s.api("POST", "lib/form", r -> {
			Map<String, String> fields = new LinkedHashMap<String, String>();
			for (String pair : r.body.split("&")) {
				int i = pair.indexOf('=');
				if (i > 0) {
					fields.put(URLDecoder.decode(pair.substring(0, i), "UTF-8"), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
				}
			}
			synchronized (forms) {
				forms.add(fields);
				return s.ok(forms.size());
			}
		});
	}

	/** The fields of the forms received so far. */
	public static List<Map<String, String>> forms() {
		synchronized (forms) {
			return new ArrayList<Map<String, String>>(forms);
		}
	}
}
