package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Request parsing for the Quavobex server stand-in: form and query parameters, multipart parts.
 */
class Http {

	/** One part of a multipart body. */
	static class Part {
		String name;
		String filename;
		String contentType;
		byte[] data;
	}

	private static final Pattern NAME = Pattern.compile("(?:^|[;\\s])name=\"([^\"]*)\"");
	private static final Pattern FILENAME = Pattern.compile("filename=\"([^\"]*)\"");

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) != -1) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}

	/**
	 * Parses "a=1&b&c=" into a map: a bare name means empty; for a repeated name the first
	 * non-empty value wins.
	 */
	static Map<String, String> form(String s) {
		Map<String, String> map = new LinkedHashMap<String, String>();
		if (s == null || s.isEmpty()) {
			return map;
		}
		for (String pair : s.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int eq = pair.indexOf('=');
			String name = decode(eq < 0 ? pair : pair.substring(0, eq));
			String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
			String old = map.get(name);
			if (old == null || old.isEmpty()) {
				map.put(name, value);
			}
		}
		return map;
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}

	static List<Part> multipart(byte[] body, String contentType) {
		List<Part> parts = new ArrayList<Part>();
		Matcher m = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType == null ? "" : contentType);
		if (!m.find()) {
			return parts;
		}
		byte[] delim = ("--" + m.group(1)).getBytes(StandardCharsets.ISO_8859_1);
		byte[] crlf2 = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, delim, 0);
		while (pos >= 0) {
			int start = pos + delim.length;
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
				break;
			}
			start += 2;
			int next = indexOf(body, delim, start);
			if (next < 0) {
				break;
			}
			int hdrEnd = indexOf(body, crlf2, start);
			if (hdrEnd >= 0 && hdrEnd < next) {
				String headers = new String(body, start, hdrEnd - start, StandardCharsets.UTF_8);
				Part part = new Part();
				Matcher n = NAME.matcher(headers);
				part.name = n.find() ? n.group(1) : "";
				Matcher f = FILENAME.matcher(headers);
				part.filename = f.find() ? f.group(1) : null;
				for (String line : headers.split("\r\n")) {
					if (line.toLowerCase().startsWith("content-type:")) {
						part.contentType = line.substring(13).trim();
					}
				}
				part.data = Arrays.copyOfRange(body, hdrEnd + 4, Math.max(hdrEnd + 4, next - 2));
				parts.add(part);
			}
			pos = next;
		}
		return parts;
	}

	private static int indexOf(byte[] a, byte[] b, int from) {
		outer: for (int i = from; i <= a.length - b.length; i++) {
			for (int j = 0; j < b.length; j++) {
				if (a[i + j] != b[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}
}
