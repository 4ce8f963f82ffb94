package stubserver;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the Quavobex backend, which can't be had: a small in-memory server written from
 * what QuavobexNao sends and what QuavobexService reads (shared/notes/server.md). Accounts,
 * guides, schedules, orders, payments, reviews, files and the rest are kept in memory; the
 * dictionaries, area tree, ads, app version, prices, free-time rules and config come from
 * /stubserver/data.json. Objects are JSONObjects keyed by the client models' serialized names;
 * keys starting with "_" are private and never sent.
 */
public class QuavobexServer {

	private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
	private static final DateTimeFormatter MINUTE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
	private static final SecureRandom RANDOM = new SecureRandom();

	private static HttpServer server;
	/** The port of a server that another copy of this class started, else 0. */
	private static int port;
	private static JSONObject data;
	private static int nextId = 1;
	private static int nextFile = 1;

	private static final Map<String, JSONObject> users = new LinkedHashMap<String, JSONObject>();
	private static final Map<String, String> sessions = new HashMap<String, String>();
	private static final Map<String, String[]> validCodes = new HashMap<String, String[]>();
	private static final List<JSONObject> orders = new ArrayList<JSONObject>();
	private static final List<JSONObject> processes = new ArrayList<JSONObject>();
	private static final List<JSONObject> reviews = new ArrayList<JSONObject>();
	private static final List<JSONObject> albums = new ArrayList<JSONObject>();
	private static final List<JSONObject> attaches = new ArrayList<JSONObject>();
	private static final List<JSONObject> articles = new ArrayList<JSONObject>();
	private static final List<JSONObject> identities = new ArrayList<JSONObject>();
	private static final List<JSONObject> bankCards = new ArrayList<JSONObject>();
	private static final List<JSONObject> cards = new ArrayList<JSONObject>();
	private static final List<JSONObject> moneys = new ArrayList<JSONObject>();
	private static final List<JSONObject> messages = new ArrayList<JSONObject>();
	private static final List<JSONObject> feedbacks = new ArrayList<JSONObject>();
	private static final Map<String, Set<String>> blockedDays = new HashMap<String, Set<String>>();
	private static final Map<String, Integer> locDateIds = new HashMap<String, Integer>();
	private static final Map<String, byte[]> files = new HashMap<String, byte[]>();
	private static final Map<String, String> fileTypes = new HashMap<String, String>();
	private static final Map<String, Integer> downloads = new HashMap<String, Integer>();
	private static final Map<String, double[]> locations = new HashMap<String, double[]>();
	private static final Map<String, byte[]> logs = new LinkedHashMap<String, byte[]>();
	private static JSONArray areaTree;
	private static final Map<String, JSONArray> dictionaries = new HashMap<String, JSONArray>();
	private static JSONObject appVersion;

	/** A refused request: status and message go back to the client. */
	private static class Refused extends RuntimeException {
		final int status;

		Refused(int status, String message) {
			super(message);
			this.status = status;
		}
	}

	public static void main(String[] args) throws Exception {
		start();
		Thread.currentThread().join();
	}

	/** Starts the server once per JVM on the port of PREFIXURL. */
	public static synchronized void start() {
		if (server != null || port != 0) {
			return;
		}
		int port;
		try {
			Properties props = new Properties();
			InputStream in = QuavobexServer.class.getResourceAsStream("/assets/config.properties");
			props.load(in);
			in.close();
			port = URI.create(props.getProperty("PREFIXURL")).getPort();
			load();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		try {
			HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
			s.createContext("/", QuavobexServer::handle);
			s.setExecutor(Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r, "stubserver");
				t.setDaemon(true);
				return t;
			}));
			s.start();
			server = s;
			System.out.println("[stubserver] listening on 127.0.0.1:" + port);
		} catch (BindException e) {
			if (!ours(port)) {
				throw new IllegalStateException("port " + port + " is taken", e);
			}
			QuavobexServer.port = port;
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static boolean ours(int port) {
		try {
			HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port
					+ "/quavobex/index/call_center.do").openConnection();
			c.setConnectTimeout(2000);
			c.setReadTimeout(2000);
			return "stubserver".equals(c.getHeaderField("X-Server"));
		} catch (IOException e) {
			return false;
		}
	}

	// ---------------------------------------------------------------- test helpers
	// When another copy of this class (another class loader or process) holds the port, the
	// helpers ask it through /stubserver/<helper>.

	/** The last SMS/e-mail code sent to the account (phone number or e-mail), or null. */
	public static synchronized String lastValidCode(String account) {
		if (port != 0) {
			return control("lastValidCode", "account", account).optString("code", null);
		}
		String[] code = validCodes.get(account);
		return code == null ? null : code[0];
	}

	/** Sets the app version record that getAppVersion.do returns (the app is versionCode 1). */
	public static synchronized void setAppVersion(int versionCode, String versionName, String remark, String url) {
		if (port != 0) {
			control("setAppVersion", "versionCode", String.valueOf(versionCode), "versionName", versionName,
					"remark", remark, "url", url);
			return;
		}
		appVersion = new JSONObject();
		try {
			appVersion.put("versionCode", versionCode).put("versionName", versionName).put("remark", remark)
					.put("url", url).put("version_code", versionCode).put("version_name", versionName);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Puts back the app version record of the data file. */
	public static synchronized void resetAppVersion() {
		JSONObject v = data.optJSONObject("appVersion");
		setAppVersion(v.optInt("versionCode"), v.optString("versionName"), v.optString("remark"), v.optString("url"));
	}

	/** Stores a file as the upload does and returns its attachCode. */
	public static synchronized String putFile(String filename, byte[] content) {
		if (port != 0) {
			return control("putFile", "filename", filename, "data", Base64.getEncoder().encodeToString(content))
					.optString("code");
		}
		return storeFile(filename, null, content);
	}

	/** The last location ({latitude, longitude}) uploaded by the user, or null. */
	public static synchronized double[] lastLocation(String userCode) {
		if (port != 0) {
			JSONObject r = control("lastLocation", "userCode", userCode);
			return r.has("latitude") ? new double[] { r.optDouble("latitude"), r.optDouble("longitude") } : null;
		}
		return locations.get(userCode);
	}

	/** Adds a message of type "User" or "Sys" to the user, as the server's own moves do. */
	public static synchronized void putMessage(String userCode, String type, String content) {
		if (port != 0) {
			control("putMessage", "userCode", userCode, "type", type, "content", content);
			return;
		}
		try {
			message(userCode, type, "", content);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/** How many times downloadfile.do has served the file. */
	public static synchronized int downloads(String attachCode) {
		if (port != 0) {
			return control("downloads", "attachCode", attachCode).optInt("count");
		}
		Integer n = downloads.get(attachCode);
		return n == null ? 0 : n;
	}

	/** The log files that arrived at /client/putlog.do, by file name, in arrival order. */
	public static synchronized Map<String, byte[]> uploadedLogs() {
		Map<String, byte[]> copy = new LinkedHashMap<String, byte[]>();
		if (port != 0) {
			JSONArray a = control("uploadedLogs").optJSONArray("logs");
			for (int i = 0; i < a.length(); i++) {
				JSONObject o = a.optJSONObject(i);
				copy.put(o.optString("name"), Base64.getDecoder().decode(o.optString("data")));
			}
			return copy;
		}
		copy.putAll(logs);
		return copy;
	}

	private static JSONObject control(String helper, String... params) {
		try {
			StringBuilder form = new StringBuilder();
			for (int i = 0; i < params.length; i += 2) {
				form.append(i == 0 ? "" : "&").append(params[i]).append('=')
						.append(URLEncoder.encode(params[i + 1] == null ? "" : params[i + 1], "UTF-8"));
			}
			HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/stubserver/" + helper)
					.openConnection();
			c.setDoOutput(true);
			c.getOutputStream().write(form.toString().getBytes(StandardCharsets.UTF_8));
			return new JSONObject(new String(Http.readAll(c.getInputStream()), StandardCharsets.UTF_8));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static JSONObject controlReply(String helper, Map<String, String> p) throws JSONException {
		JSONObject r = new JSONObject();
		switch (helper) {
		case "lastValidCode":
			return r.putOpt("code", lastValidCode(p.get("account")));
		case "setAppVersion":
			setAppVersion(Integer.parseInt(p.get("versionCode")), p.get("versionName"), p.get("remark"), p.get("url"));
			return r;
		case "putFile":
			return r.put("code", putFile(p.get("filename"), Base64.getDecoder().decode(p.get("data"))));
		case "lastLocation":
			double[] l = lastLocation(p.get("userCode"));
			return l == null ? r : r.put("latitude", l[0]).put("longitude", l[1]);
		case "putMessage":
			putMessage(p.get("userCode"), p.get("type"), p.get("content"));
			return r;
		case "downloads":
			return r.put("count", downloads(p.get("attachCode")));
		case "uploadedLogs":
			JSONArray a = new JSONArray();
			for (Map.Entry<String, byte[]> e : uploadedLogs().entrySet()) {
				a.put(new JSONObject().put("name", e.getKey()).put("data", Base64.getEncoder().encodeToString(e.getValue())));
			}
			return r.put("logs", a);
		default:
			return null;
		}
	}

	// ---------------------------------------------------------------- data file

	private static void load() throws Exception {
		InputStream in = QuavobexServer.class.getResourceAsStream("/stubserver/data.json");
		data = new JSONObject(new String(Http.readAll(in), StandardCharsets.UTF_8));
		in.close();
		JSONObject dicts = data.getJSONObject("dictionaries");
		for (Iterator<String> it = dicts.keys(); it.hasNext();) {
			String name = it.next();
			JSONObject d = dicts.getJSONObject(name);
			String root = d.getString("root");
			JSONArray items = d.getJSONArray("items");
			JSONArray nodes = new JSONArray();
			for (int i = 0; i < items.length(); i++) {
				String code = root + String.format("%03d", i + 1);
				nodes.put(new JSONObject().put("SEQ", Integer.parseInt(code)).put("SEQ_CODE", code)
						.put("PARENT_SEQ_CODE", root).put("NODE_NAME", items.getString(i)).put("TREE_TYPE", 9)
						.put("NODE_DEEP", 2).put("NODE_ORDER", i + 1).put("CHILDREN_NUMBER", 0)
						.put("IS_OPEN", true).put("HAS_CHILD", false));
			}
			dictionaries.put(name, nodes);
		}
		areaTree = areaNodes(data.getJSONArray("areas"), "", 1);
		JSONObject images = data.getJSONObject("images");
		for (Iterator<String> it = images.keys(); it.hasNext();) {
			String code = it.next();
			BufferedImage img = new BufferedImage(160, 80, BufferedImage.TYPE_INT_RGB);
			java.awt.Graphics g = img.getGraphics();
			g.setColor(Color.decode(images.getString(code)));
			g.fillRect(0, 0, 160, 80);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(img, "png", out);
			files.put(code, out.toByteArray());
			fileTypes.put(code, "image/png");
		}
		resetAppVersion();
	}

	private static JSONArray areaNodes(JSONArray src, String parent, int deep) throws JSONException {
		JSONArray nodes = new JSONArray();
		for (int i = 0; i < src.length(); i++) {
			Object o = src.get(i);
			String name = o instanceof JSONObject ? ((JSONObject) o).getString("name") : o.toString();
			String code = parent + String.format("%03d", i + 1);
			JSONObject node = new JSONObject().put("SEQ", 1000000000 + Long.parseLong(code) % 1000000000)
					.put("SEQ_CODE", code).put("NODE_NAME", name).put("NODE_DEEP", deep)
					.put("PARENT_SEQ_CODE", parent.isEmpty() ? "-1" : parent).put("TREE_TYPE", 101);
			JSONArray children = o instanceof JSONObject ? ((JSONObject) o).optJSONArray("children") : null;
			node.put("CHILDREN_NUMBER", children == null ? 0 : children.length());
			if (children != null) {
				node.put("children", areaNodes(children, code, deep + 1));
			}
			nodes.put(node);
		}
		return nodes;
	}

	private static void flatAreas(JSONArray nodes, List<JSONObject> out) {
		for (int i = 0; i < nodes.length(); i++) {
			JSONObject n = nodes.optJSONObject(i);
			out.add(n);
			if (n.has("children")) {
				flatAreas(n.optJSONArray("children"), out);
			}
		}
	}

	private static JSONObject area(String code) {
		List<JSONObject> all = new ArrayList<JSONObject>();
		flatAreas(areaTree, all);
		for (JSONObject n : all) {
			if (n.optString("SEQ_CODE").equals(code)) {
				return n;
			}
		}
		return null;
	}

	// ---------------------------------------------------------------- transport

	private static void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			byte[] body = Http.readAll(ex.getRequestBody());
			if (path.equals("/client/putlog.do")) {
				int n = 0;
				synchronized (QuavobexServer.class) {
					for (Http.Part part : Http.multipart(body, ex.getRequestHeaders().getFirst("Content-Type"))) {
						logs.put(part.filename != null ? part.filename : part.name, part.data);
						n++;
					}
				}
				sendJson(ex, envelope(0, "", new JSONObject().put("count", n)), false);
				return;
			}
			if (path.startsWith("/stubserver/")) {
				JSONObject r = controlReply(path.substring(12), Http.form(new String(body, StandardCharsets.UTF_8)));
				if (r == null) {
					send(ex, 404, "text/plain", new byte[0]);
				} else {
					sendJson(ex, r, false);
				}
				return;
			}
			if (!path.startsWith("/quavobex/")) {
				send(ex, 404, "text/plain", new byte[0]);
				return;
			}
			path = path.substring("/quavobex/".length());
			if (path.startsWith("index/")) {
				String html;
				synchronized (QuavobexServer.class) {
					html = page(path, Http.form(ex.getRequestURI().getRawQuery()));
				}
				if (html == null) {
					send(ex, 404, "text/plain", new byte[0]);
				} else {
					send(ex, 200, "text/html;charset=UTF-8", html.getBytes(StandardCharsets.UTF_8));
				}
				return;
			}
			if (path.equals("otherApi/downloadfile.do")) {
				String code = Http.form(ex.getRequestURI().getRawQuery()).get("attachCode");
				byte[] file;
				String type;
				synchronized (QuavobexServer.class) {
					file = code == null ? null : files.get(code);
					type = code == null ? null : fileTypes.get(code);
					if (file != null) {
						downloads.merge(code, 1, Integer::sum);
					}
				}
				if (file == null) {
					send(ex, 404, "text/plain", new byte[0]);
				} else {
					send(ex, 200, type, file);
				}
				return;
			}
			if (path.equals("otherApi/uploadfile.do")) {
				String code = null;
				synchronized (QuavobexServer.class) {
					List<Http.Part> parts = Http.multipart(body, ex.getRequestHeaders().getFirst("Content-Type"));
					for (Http.Part part : parts) {
						if (code == null && (part.filename != null || parts.size() == 1)) {
							code = storeFile(part.filename, part.contentType, part.data);
						}
					}
				}
				JSONObject reply = code == null ? envelope(1, "没有收到文件", null) : envelope(0, "", null)
						.put("attach_code", code)
						.put("fileContent", new JSONObject().put("fileContent", new JSONObject().put("attach_code", code)));
				sendJson(ex, reply, false);
				return;
			}
			Map<String, String> p = Http.form(ex.getRequestURI().getRawQuery());
			p.putAll(Http.form(new String(body, StandardCharsets.UTF_8)));
			JSONObject reply;
			synchronized (QuavobexServer.class) {
				try {
					reply = api(path, p, ex);
				} catch (Refused r) {
					reply = envelope(r.status, r.getMessage(), null);
					if (path.equals("otherApi/getSchList.do") || path.equals("otherApi/getAdInfoList.do")) {
						reply.put("result", new JSONArray());
					}
				}
			}
			if (reply == null) {
				send(ex, 404, "text/plain", new byte[0]);
			} else {
				sendJson(ex, reply, path.equals("otherApi/getAreaList.do"));
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	private static void sendJson(HttpExchange ex, JSONObject reply, boolean md5) throws IOException {
		byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
		if (md5) {
			ex.getResponseHeaders().add("response_json_md5", md5(bytes));
		}
		send(ex, 200, "application/json;charset=UTF-8", bytes);
	}

	private static void send(HttpExchange ex, int code, String type, byte[] bytes) throws IOException {
		ex.getResponseHeaders().add("Content-Type", type);
		ex.getResponseHeaders().add("X-Server", "stubserver");
		ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
		OutputStream out = ex.getResponseBody();
		out.write(bytes);
		out.close();
	}

	private static JSONObject envelope(int status, String message, Object result) throws JSONException {
		JSONObject o = new JSONObject().put("status", status).put("message", message == null ? "" : message);
		if (result != null) {
			o.put("result", result);
		}
		return o;
	}

	private static JSONObject ok(Object result) throws JSONException {
		return envelope(0, "", result);
	}

	private static Refused refuse(String message) {
		return new Refused(1, message);
	}

	private static String md5(byte[] bytes) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static String storeFile(String filename, String contentType, byte[] content) {
		String code = String.format("F%06d%04d", nextFile++, RANDOM.nextInt(10000));
		files.put(code, content);
		fileTypes.put(code, fileType(filename, contentType, content));
		return code;
	}

	private static String fileType(String filename, String contentType, byte[] b) {
		String name = filename == null ? "" : filename.toLowerCase();
		if (name.endsWith(".png")) return "image/png";
		if (name.endsWith(".jpg") || name.endsWith(".jpeg")) return "image/jpeg";
		if (name.endsWith(".gif")) return "image/gif";
		if (name.endsWith(".mp3")) return "audio/mpeg";
		if (name.endsWith(".amr")) return "audio/amr";
		if (name.endsWith(".apk")) return "application/vnd.android.package-archive";
		if (b.length > 3 && (b[0] & 0xff) == 0x89 && b[1] == 'P') return "image/png";
		if (b.length > 2 && (b[0] & 0xff) == 0xff && (b[1] & 0xff) == 0xd8) return "image/jpeg";
		if (b.length > 2 && b[0] == 'I' && b[1] == 'D' && b[2] == '3') return "audio/mpeg";
		if (contentType != null && !contentType.isEmpty() && !contentType.equals("application/octet-stream")) {
			return contentType;
		}
		return "application/octet-stream";
	}

	private static String page(String path, Map<String, String> q) {
		String title;
		String text;
		if (path.equals("index/service_info.do")) {
			title = "服务协议";
			text = data.optString("serviceInfo");
		} else if (path.equals("index/call_center.do")) {
			title = "客服中心";
			text = data.optString("callCenter");
		} else if (path.equals("index/fee_info.do")) {
			title = "费用说明";
			JSONObject guide = users.get(q.get("user_code"));
			StringBuilder sb = new StringBuilder(data.optString("feeInfo"));
			if (guide != null && isGuide(guide)) {
				sb.append("<p>").append(escape(guide.optString("nickname"))).append(": ")
						.append(guide.optInt("hour_price")).append(" 元/小时</p>");
			}
			text = sb.toString();
		} else {
			return null;
		}
		return "<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><title>" + title + "</title></head><body><h3>"
				+ title + "</h3>" + text + "</body></html>";
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	// ---------------------------------------------------------------- helpers

	private static String now() {
		return LocalDateTime.now().format(TIME);
	}

	private static int id() {
		return nextId++;
	}

	private static String req(Map<String, String> p, String name, String message) {
		String v = p.get(name);
		if (v == null || v.trim().isEmpty() || v.equals("null")) {
			throw refuse(message);
		}
		return v.trim();
	}

	private static String opt(Map<String, String> p, String name) {
		String v = p.get(name);
		return v == null || v.equals("null") ? "" : v.trim();
	}

	private static int intp(Map<String, String> p, String name, int def) {
		try {
			return Integer.parseInt(opt(p, name));
		} catch (NumberFormatException e) {
			return def;
		}
	}

	private static int reqInt(Map<String, String> p, String name, String message) {
		try {
			return Integer.parseInt(req(p, name, message));
		} catch (NumberFormatException e) {
			throw refuse(message);
		}
	}

	/** A copy without the private "_" keys. */
	private static JSONObject pub(JSONObject o) throws JSONException {
		JSONObject c = new JSONObject();
		for (Iterator<String> it = o.keys(); it.hasNext();) {
			String k = it.next();
			if (!k.startsWith("_")) {
				c.put(k, o.get(k));
			}
		}
		return c;
	}

	private static JSONArray array(List<JSONObject> rows) throws JSONException {
		JSONArray a = new JSONArray();
		for (JSONObject o : rows) {
			a.put(pub(o));
		}
		return a;
	}

	private static List<JSONObject> idDesc(List<JSONObject> rows) {
		List<JSONObject> l = new ArrayList<JSONObject>(rows);
		l.sort(Comparator.comparingInt((JSONObject o) -> o.optInt("id")).reversed());
		return l;
	}

	private static List<JSONObject> where(List<JSONObject> rows, String key, String value) {
		List<JSONObject> l = new ArrayList<JSONObject>();
		for (JSONObject o : rows) {
			if (o.optString(key).equals(value)) {
				l.add(o);
			}
		}
		return l;
	}

	private static JSONObject byId(List<JSONObject> rows, String idText, String message) {
		try {
			int id = Integer.parseInt(idText.trim());
			for (JSONObject o : rows) {
				if (o.optInt("id") == id) {
					return o;
				}
			}
		} catch (NumberFormatException e) {
			// falls through
		}
		throw refuse(message);
	}

	/** Paged reply per server.md §3.7: gopage is the 1-based page served. */
	private static JSONObject page(List<JSONObject> rows, Map<String, String> p) throws JSONException {
		int size = intp(p, "pagesize", 10);
		if (size <= 0) {
			size = 10;
		}
		int go = Math.min(Math.max(intp(p, "gopage", 1), 1), 100000);
		List<JSONObject> slice = new ArrayList<JSONObject>();
		for (int i = (go - 1) * size; i < Math.min(rows.size(), go * size); i++) {
			slice.add(rows.get(i));
		}
		JSONObject sp = new JSONObject().put("currentPage", go).put("pageSize", size).put("totalRows", rows.size())
				.put("totalPage", (rows.size() + size - 1) / size).put("currentpage", go).put("pagesize", size)
				.put("rownum", rows.size());
		return new JSONObject().put("list", array(slice)).put("splitPageJSON", sp);
	}

	private static boolean isGuide(JSONObject u) {
		return "guide".equals(u.optString("_role"));
	}

	private static boolean isTourist(JSONObject u) {
		return "custom".equals(u.optString("_role"));
	}

	private static JSONObject findUser(String role, String account) {
		for (JSONObject u : users.values()) {
			if (u.optString("_role").equals(role) && (account.equals(u.optString("mobilephone"))
					|| account.equals(u.optString("email")))) {
				return u;
			}
		}
		return null;
	}

	private static JSONObject sessionUser(HttpExchange ex) {
		String token = sessionToken(ex);
		return token == null ? null : users.get(sessions.get(token));
	}

	private static String sessionToken(HttpExchange ex) {
		List<String> cookies = ex.getRequestHeaders().get("Cookie");
		if (cookies == null) {
			return null;
		}
		for (String header : cookies) {
			for (String c : header.split(";")) {
				c = c.trim();
				if (c.startsWith("JSESSIONID=")) {
					String token = c.substring("JSESSIONID=".length());
					if (sessions.containsKey(token)) {
						return token;
					}
				}
			}
		}
		return null;
	}

	private static String name(JSONObject u) {
		String n = u.optString("nickname");
		if (n.isEmpty()) {
			n = u.optString("truename");
		}
		return n.isEmpty() ? u.optString("mobilephone") : n;
	}

	private static void message(String toMan, String type, String title, String content) throws JSONException {
		messages.add(new JSONObject().put("id", id()).put("to_man", toMan).put("msg_title", title)
				.put("content", content).put("msg_time", now()).put("_type", type));
	}

	private static void checkDict(String dict, String code) {
		if (code.isEmpty()) {
			return;
		}
		JSONArray nodes = dictionaries.get(dict);
		for (int i = 0; i < nodes.length(); i++) {
			if (nodes.optJSONObject(i).optString("SEQ_CODE").equals(code)) {
				return;
			}
		}
		throw refuse("无效的选项：" + code);
	}

	private static void checkFile(String code) {
		if (!files.containsKey(code)) {
			throw refuse("文件不存在，请重新上传");
		}
	}

	private static List<String> picAddrs(Map<String, String> p) {
		List<Integer> idx = new ArrayList<Integer>();
		for (String k : p.keySet()) {
			if (k.startsWith("pic_addr_") && !opt(p, k).isEmpty()) {
				try {
					idx.add(Integer.parseInt(k.substring(9)));
				} catch (NumberFormatException e) {
					// not an attachment
				}
			}
		}
		Collections.sort(idx);
		List<String> codes = new ArrayList<String>();
		for (int i : idx) {
			String code = opt(p, "pic_addr_" + i);
			checkFile(code);
			codes.add(code);
		}
		return codes;
	}

	// ---------------------------------------------------------------- API

	private static JSONObject api(String path, Map<String, String> p, HttpExchange ex) throws Exception {
		int slash = path.indexOf('/');
		String group = slash < 0 ? "" : path.substring(0, slash);
		JSONObject me = sessionUser(ex);
		if ((!group.equals("otherApi") || path.equals("otherApi/payOrderTip.do")) && me == null) {
			return envelope(1000, "未登录或登录已失效，请重新登录", null);
		}
		if (group.equals("customApi") && !isTourist(me)) {
			throw refuse("该功能仅限游客使用");
		}
		if (group.equals("guideApi") && !isGuide(me) && !path.equals("guideApi/uploadLocation.do")) {
			throw refuse("该功能仅限导游使用");
		}
		switch (path) {
		// ---- accounts
		case "otherApi/sendValidCode.do":
			return sendValidCode(p);
		case "otherApi/custom_register.do":
		case "otherApi/guide_register.do":
			return register(path.startsWith("otherApi/custom") ? "custom" : "guide", p);
		case "otherApi/login.do": {
			String role = req(p, "user_type", "用户类型错误");
			String account = req(p, "j_username", "请输入手机号");
			JSONObject u = findUser(role, account);
			if (u == null || !u.optString("_password").equals(opt(p, "j_password"))) {
				throw refuse("用户名或密码错误");
			}
			if (u.optInt("is_lock") == 1 || u.optInt("is_delete") == 1) {
				throw refuse("该账号已被锁定");
			}
			String token = String.format("%032X", new java.math.BigInteger(128, RANDOM));
			sessions.put(token, u.getString("user_code"));
			ex.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + token + "; Path=/");
			return ok(new JSONObject().put("user_code", u.getString("user_code")).put("cookie", "JSESSIONID=" + token));
		}
		case "commonApi/logout.do":
			sessions.remove(sessionToken(ex));
			return ok(null);
		case "commonApi/modifyPwd.do":
			if (!me.optString("_password").equals(opt(p, "old_password"))) {
				throw refuse("原密码错误");
			}
			me.put("_password", req(p, "new_password", "请输入新密码"));
			return ok(null);
		case "otherApi/resetPwd.do": {
			String account = req(p, "mobilephone", "请输入手机号");
			checkCode(account, "2", opt(p, "valid_code"));
			JSONObject u = findUser(req(p, "user_type", "用户类型错误"), account);
			if (u == null) {
				throw refuse("该账号未注册");
			}
			u.put("_password", req(p, "new_password", "请输入新密码"));
			validCodes.get(account)[3] = "used";
			return ok(null);
		}
		case "customApi/getUserInfo.do":
		case "guideApi/getUserInfo.do":
			if (isTourist(me)) {
				me.put("free_time", freeMinutes(me));
			}
			return ok(pub(me));
		case "customApi/editUserInfo.do":
		case "guideApi/editUserInfo.do":
			return editUserInfo(me, p);
		// ---- dictionaries, config, files
		case "otherApi/getAreaList.do": {
			String deep = opt(p, "node_deep");
			if (deep.isEmpty()) {
				return ok(areaTree);
			}
			List<JSONObject> all = new ArrayList<JSONObject>();
			flatAreas(areaTree, all);
			List<JSONObject> level = new ArrayList<JSONObject>();
			for (JSONObject n : all) {
				if (String.valueOf(n.optInt("NODE_DEEP")).equals(deep)) {
					level.add(new JSONObject().put("SEQ_CODE", n.getString("SEQ_CODE"))
							.put("NODE_NAME", n.getString("NODE_NAME")).put("NODE_DEEP", n.getInt("NODE_DEEP")));
				}
			}
			level.sort(Comparator.comparing((JSONObject n) -> sortKey(n.optString("NODE_NAME")))
					.thenComparing(n -> n.optString("NODE_NAME")));
			return ok(new JSONArray(level));
		}
		case "otherApi/getConfig.do":
			return ok(data.getJSONObject("config"));
		case "otherApi/getAppVersion.do":
			return ok(appVersion);
		case "otherApi/getAdInfoList.do": {
			int type = data.getJSONObject("adTypes").optInt(opt(p, "ad_type"), -1);
			if (type < 0) {
				throw refuse("广告类型错误");
			}
			List<JSONObject> ads = new ArrayList<JSONObject>();
			JSONArray all = data.getJSONArray("ads");
			for (int i = 0; i < all.length(); i++) {
				if (all.getJSONObject(i).optInt("type_id") == type) {
					ads.add(all.getJSONObject(i));
				}
			}
			ads.sort(Comparator.comparingInt((JSONObject a) -> a.optInt("ad_order")));
			return ok(array(ads));
		}
		case "otherApi/feedbackAdd.do":
			feedbacks.add(new JSONObject().put("id", id()).put("content", req(p, "content", "请输入反馈内容"))
					.put("user_code", me == null ? "" : me.optString("user_code")).put("create_time", now()));
			return ok(null);
		case "messageApi/getUserMessage.do":
		case "messageApi/getSysMessage.do": {
			String type = path.contains("getUser") ? "User" : "Sys";
			List<JSONObject> mine = new ArrayList<JSONObject>();
			for (JSONObject m : where(messages, "to_man", me.getString("user_code"))) {
				if (m.optString("_type").equals(type)) {
					mine.add(m);
				}
			}
			return ok(page(idDesc(mine), p));
		}
		// ---- identity, attachments, bank cards
		case "identifyApi/getIdentifyInfo.do": {
			int type = reqInt(p, "i_type", "认证类型错误");
			List<JSONObject> mine = idDesc(where(identities, "user_code", me.getString("user_code")));
			for (JSONObject r : mine) {
				if (r.optInt("i_type") == type) {
					return ok(pub(r));
				}
			}
			return ok(new JSONObject());
		}
		case "identifyApi/updateIdentifyInfo.do":
			return updateIdentifyInfo(me, p);
		case "otherApi/getGuideAttach.do":
		case "otherApi/getCustomAttach.do": {
			List<JSONObject> rows = where(attaches, "user_code", opt(p, "user_code"));
			if (!opt(p, "attach_type").isEmpty()) {
				rows = where(rows, "attach_type", opt(p, "attach_type"));
			}
			return ok(array(idDesc(where(rows, "_group", path.contains("Guide") ? "guide" : "custom"))));
		}
		case "guideApi/uploadGuideAttach.do":
		case "customApi/uploadCustomAttach.do": {
			String code = req(p, "attach_code", "请先上传文件");
			checkFile(code);
			attaches.add(new JSONObject().put("id", id()).put("user_code", me.getString("user_code"))
					.put("attach_code", code).put("attach_type", reqInt(p, "attach_type", "附件类型错误"))
					.put("create_time", now()).put("_group", isGuide(me) ? "guide" : "custom"));
			return ok(null);
		}
		case "guideApi/delGuideAttach.do":
		case "customApi/delCustomAttach.do": {
			JSONObject a = byId(attaches, opt(p, "attach_id"), "附件不存在");
			if (!a.optString("user_code").equals(me.getString("user_code"))) {
				throw refuse("附件不存在");
			}
			attaches.remove(a);
			return ok(null);
		}
		case "guideApi/getBankCard.do":
			return ok(array(idDesc(where(bankCards, "user_code", me.getString("user_code")))));
		case "guideApi/addBankCard.do":
		case "guideApi/editBankCard.do": {
			JSONObject card;
			if (path.contains("add")) {
				card = new JSONObject().put("id", id()).put("user_code", me.getString("user_code"));
			} else {
				card = byId(bankCards, opt(p, "id"), "银行卡不存在");
				if (!card.optString("user_code").equals(me.getString("user_code"))) {
					throw refuse("银行卡不存在");
				}
			}
			String number = req(p, "card_code", "请输入卡号").replace(" ", "");
			if (!number.matches("\\d{12,19}")) {
				throw refuse("卡号格式不正确");
			}
			card.put("user_name", req(p, "user_name", "请输入开户人姓名"))
					.put("bank_name", req(p, "bank_name", "请输入开户银行")).put("card_code", number);
			if (path.contains("add")) {
				bankCards.add(card);
			}
			return ok(null);
		}
		// ---- guides
		case "otherApi/getRecommendGuideList.do": {
			List<JSONObject> list = new ArrayList<JSONObject>();
			for (JSONObject g : visibleGuides()) {
				if (g.optInt("is_recommend") == 1) {
					list.add(g);
				}
			}
			return ok(page(sortGuides(list, opt(p, "orderBy")), p));
		}
		case "otherApi/getGuideList.do":
			return ok(page(sortGuides(searchGuides(p), opt(p, "orderBy")), p));
		case "otherApi/getGuideInfo.do": {
			JSONObject g = guide(opt(p, "user_code"));
			g.put("browse_count", g.optLong("browse_count") + 1);
			return ok(pub(g));
		}
		case "otherApi/getGuideDesc.do": {
			JSONObject g = guide(opt(p, "user_code"));
			return ok(new JSONObject().put("user_code", g.getString("user_code"))
					.put("desc_content", g.optString("desc_content")));
		}
		case "guideApi/editGuideDesc.do":
			me.put("desc_content", opt(p, "desc_content"));
			return ok(null);
		case "guideApi/getServiceContent.do":
			return ok(new JSONObject().put("user_code", me.getString("user_code")).put("area", me.optString("area"))
					.put("service_tags", me.optString("service_tags")).put("hour_price", me.optDouble("hour_price"))
					.put("std_detail_code", me.optString("std_detail_code"))
					.put("desc_content", me.optString("desc_content")));
		case "otherApi/getGuideAlbum.do": {
			JSONObject g = guide(opt(p, "user_code"));
			return ok(page(idDesc(where(albums, "guide_code", g.getString("user_code"))), p).getJSONArray("list"));
		}
		case "guideApi/uploadPhoto.do": {
			String code = req(p, "p_addr_code", "请先上传照片");
			checkFile(code);
			albums.add(new JSONObject().put("id", id()).put("p_name", opt(p, "p_name")).put("p_addr_code", code)
					.put("p_desc", opt(p, "p_desc")).put("appr_result", 1).put("create_man", me.getString("user_code"))
					.put("create_time", now()).put("guide_code", me.getString("user_code")));
			return ok(null);
		}
		case "guideApi/delPhoto.do": {
			List<JSONObject> del = new ArrayList<JSONObject>();
			for (String id : req(p, "photo_id", "请选择要删除的照片").split(",")) {
				JSONObject a = byId(albums, id, "照片不存在");
				if (!a.optString("guide_code").equals(me.getString("user_code"))) {
					throw refuse("照片不存在");
				}
				del.add(a);
			}
			albums.removeAll(del);
			return ok(null);
		}
		case "guideApi/addArticle.do":
		case "customApi/addArticle.do": {
			int artId = id();
			JSONArray pics = new JSONArray();
			int order = 0;
			for (String code : picAddrs(p)) {
				pics.put(new JSONObject().put("id", id()).put("pic_addr", code).put("art_id", artId)
						.put("pic_order", ++order).put("pic_type", 0));
			}
			articles.add(new JSONObject().put("id", artId).put("user_code", me.getString("user_code"))
					.put("title", req(p, "title", "请输入标题")).put("content", req(p, "content", "请输入内容"))
					.put("create_time", now()).put("read_count", 0).put("list_attach", pics));
			return ok(null);
		}
		case "customApi/getCustomArticleList.do": {
			List<JSONObject> rows = new ArrayList<JSONObject>();
			String title = opt(p, "title");
			String start = opt(p, "start_time");
			String end = opt(p, "end_time");
			for (JSONObject a : where(articles, "user_code", me.getString("user_code"))) {
				String day = a.optString("create_time").substring(0, 10);
				if (a.optString("title").contains(title) && (start.isEmpty() || day.compareTo(start) >= 0)
						&& (end.isEmpty() || day.compareTo(end.substring(0, Math.min(10, end.length()))) <= 0)) {
					rows.add(a);
				}
			}
			return ok(page(idDesc(rows), p));
		}
		case "customApi/delArticle.do": {
			JSONObject a = byId(articles, opt(p, "id"), "游记不存在");
			if (!a.optString("user_code").equals(me.getString("user_code"))) {
				throw refuse("游记不存在");
			}
			articles.remove(a);
			return ok(null);
		}
		case "guideApi/uploadLocation.do": {
			double lat;
			double lon;
			try {
				lat = Double.parseDouble(req(p, "latitude", "位置无效"));
				lon = Double.parseDouble(req(p, "longitude", "位置无效"));
			} catch (NumberFormatException e) {
				throw refuse("位置无效");
			}
			if (Math.abs(lat) > 90 || Math.abs(lon) > 180) {
				throw refuse("位置无效");
			}
			locations.put(me.getString("user_code"), new double[] { lat, lon });
			return ok(null);
		}
		// ---- schedule
		case "otherApi/getSchList.do":
			return getSchList(p);
		case "schApi/updateSch.do":
			return updateSch(me, p);
		// ---- orders
		case "orderApi/getOrderMoney.do":
			return ok(quote(me, p).get(0));
		case "orderApi/createOrder.do":
			return createOrder(me, p);
		case "orderApi/getOrderList.do": {
			String key = isTourist(me) ? "visitor_code" : "guide_code";
			String status = opt(p, "order_status");
			List<JSONObject> rows = new ArrayList<JSONObject>();
			for (JSONObject o : where(orders, key, me.getString("user_code"))) {
				if ((status.isEmpty() || ("," + status + ",").contains("," + o.optInt("order_status") + ","))
						&& (!opt(p, "is_need_review").equals("1") || o.optInt("review_count") == 0)) {
					rows.add(o);
				}
			}
			return ok(page(idDesc(rows), p));
		}
		case "orderApi/getOrderInfo.do":
			return ok(pub(myOrder(me, opt(p, "id"))));
		case "orderApi/getOrderServiceProcess.do": {
			JSONObject o = myOrder(me, opt(p, "order_id"));
			return ok(array(idDesc(where(processes, "order_id", String.valueOf(o.getInt("id"))))));
		}
		case "orderApi/acceptOrder.do":
			return move(me, p, "guide", 2, 3, "导游已接单", null);
		case "orderApi/rejectOrder.do":
			return move(me, p, "guide", 2, -1, "导游已拒绝接单", opt(p, "reason"));
		case "orderApi/cancelOrder.do":
			return move(me, p, "custom", 2, -1, "游客已取消订单", opt(p, "reason"));
		case "orderApi/startService.do":
			return move(me, p, "guide", 3, 4, "服务已开始", null);
		case "orderApi/terminateService.do":
			return move(me, p, "custom", 4, -1, "游客已终止服务", opt(p, "reason"));
		case "orderApi/endService.do":
			return move(me, p, "custom", 4, 999, "服务已结束", null);
		case "orderApi/alarmAccept.do": {
			JSONObject o = myOrder(me, opt(p, "order_id"));
			if (!isTourist(me) || o.optInt("order_status") != 2) {
				throw refuse("当前订单状态不能提醒接单");
			}
			message(o.getString("guide_code"), "User", "提醒接单", "游客提醒您接单：订单 " + o.getString("order_code"));
			return ok(null);
		}
		case "orderApi/alarmPay.do": {
			JSONObject o = myOrder(me, opt(p, "order_id"));
			if (!isGuide(me) || o.optInt("order_status") != 1) {
				throw refuse("当前订单状态不能提醒支付");
			}
			message(o.getString("visitor_code"), "User", "提醒支付", "导游提醒您支付：订单 " + o.getString("order_code"));
			return ok(null);
		}
		case "otherApi/payReturn.do":
			return payReturn(me, p);
		case "otherApi/payOrderTip.do":
			return payOrderTip(me, p);
		// ---- reviews
		case "reviewApi/addReview.do":
			return addReview(me, p);
		case "otherApi/getReviewList.do": {
			String user = opt(p, "user_code");
			String type = opt(p, "review_type");
			List<JSONObject> rows = new ArrayList<JSONObject>();
			for (JSONObject r : reviews) {
				if ((type.isEmpty() || r.optString("review_type").equals(type))
						&& (r.optString("to_man").equals(user) || r.optString("from_man").equals(user))) {
					rows.add(r);
				}
			}
			return ok(page(idDesc(rows), p));
		}
		// ---- tourist wallet, guide income
		case "customApi/myFreeTime.do":
			return ok(new JSONObject().put("user_code", me.getString("user_code")).put("free_time", freeMinutes(me)));
		case "customApi/myFreeTimeDetail.do": {
			List<JSONObject> rows = where(cards, "user_code", me.getString("user_code"));
			if (!opt(p, "coupon_code").isEmpty()) {
				rows = where(rows, "coupon_code", opt(p, "coupon_code"));
			}
			return ok(page(idDesc(rows), p));
		}
		case "guideApi/myMoney.do": {
			double get = 0;
			double wait = 0;
			for (JSONObject m : moneyRows(me, p)) {
				if (m.optInt("pay_state") == 1) {
					get += m.optDouble("money_amount");
				} else {
					wait += m.optDouble("money_amount");
				}
			}
			return ok(new JSONObject().put("money_user_code", me.getString("user_code"))
					.put("user_code", me.getString("user_code")).put("truename", me.optString("truename"))
					.put("amount", get + wait).put("get_amount", get).put("wait_amount", wait)
					.put("start_time", opt(p, "start_time")).put("end_time", opt(p, "end_time")));
		}
		case "guideApi/myMoneyDetail.do":
			return ok(page(idDesc(moneyRows(me, p)), p));
		default:
			if (path.startsWith("otherApi/get") && path.endsWith(".do")) {
				JSONArray nodes = dictionaries.get(path.substring(12, path.length() - 3));
				if (nodes != null) {
					String parent = opt(p, "area_code");
					List<JSONObject> list = new ArrayList<JSONObject>();
					for (int i = 0; i < nodes.length(); i++) {
						if (parent.isEmpty() || nodes.getJSONObject(i).optString("PARENT_SEQ_CODE").equals(parent)) {
							list.add(nodes.getJSONObject(i));
						}
					}
					return ok(new JSONArray(list));
				}
			}
			return null;
		}
	}

	private static String sortKey(String name) {
		char c = name.isEmpty() ? '#' : Character.toUpperCase(name.charAt(0));
		return c >= 'A' && c <= 'Z' ? String.valueOf(c) : "~";
	}

	// ---------------------------------------------------------------- accounts

	private static JSONObject sendValidCode(Map<String, String> p) throws JSONException {
		String receiver = req(p, "receiver", "请输入手机号或邮箱");
		String type = req(p, "code_type", "验证码类型错误");
		String way = opt(p, "contact_way");
		if (way.equals("1") ? !receiver.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") : !receiver.matches("\\d{5,15}")) {
			throw refuse(way.equals("1") ? "邮箱格式不正确" : "手机号格式不正确");
		}
		String expected = md5((receiver + "TOKEN_SALT_PLACEHOLDER").getBytes(StandardCharsets.UTF_8));
		String token = opt(p, "token").toLowerCase();
		if (!token.equals(expected) && !token.equals(expected.replaceFirst("^0+", ""))) {
			throw refuse("非法请求");
		}
		if (type.equals("2") && findUser("custom", receiver) == null && findUser("guide", receiver) == null) {
			throw refuse("该账号未注册");
		}
		if (!type.equals("2") && !type.equals("3")) {
			throw refuse("验证码类型错误");
		}
		String code = String.format("%06d", RANDOM.nextInt(1000000));
		validCodes.put(receiver, new String[] { code, type, String.valueOf(System.currentTimeMillis()), "" });
		System.out.println("[stubserver] " + (way.equals("1") ? "e-mail" : "SMS") + " to " + receiver + ": 验证码 " + code);
		return ok(null);
	}

	private static void checkCode(String receiver, String type, String code) {
		String[] v = validCodes.get(receiver);
		if (v == null || !v[1].equals(type) || !v[3].isEmpty() || !v[0].equals(code)) {
			throw refuse("验证码错误");
		}
		if (System.currentTimeMillis() - Long.parseLong(v[2]) > 10 * 60 * 1000L) {
			throw refuse("验证码已过期，请重新获取");
		}
	}

	private static JSONObject register(String role, Map<String, String> p) throws JSONException {
		String phone = req(p, "mobilephone", "请输入手机号");
		String password = req(p, "password", "请输入密码");
		if (findUser(role, phone) != null) {
			throw refuse("该手机号已注册");
		}
		checkCode(phone, "3", opt(p, "valid_code"));
		validCodes.get(phone)[3] = "used";
		int n = 1;
		for (JSONObject u : users.values()) {
			if (u.optString("_role").equals(role)) {
				n++;
			}
		}
		String code = String.format("%s%04d", role.equals("guide") ? "G" : "T", n);
		JSONObject u = new JSONObject().put("user_code", code).put("username", phone).put("mobilephone", phone)
				.put("nickname", "").put("sex", 0).put("is_delete", 0).put("is_lock", 0).put("is_identity", 0)
				.put("_role", role).put("_password", password).put("_country_code", opt(p, "country_code"));
		if (role.equals("guide")) {
			JSONObject prices = data.getJSONObject("prices");
			String level = prices.getString("defaultLevel");
			u.put("std_detail_code", level).put("hour_price", prices.getJSONObject("levels").getDouble(level))
					.put("is_recommend", prices.optInt("recommendNewGuides")).put("order_count", 0)
					.put("review_score", 0).put("browse_count", 0).put("has_car", false).put("service_tags", "")
					.put("area", "").put("desc_content", "");
		} else {
			JSONObject rules = data.getJSONObject("freeTime");
			JSONArray gifts = rules.getJSONArray("registerCards");
			for (int i = 0; i < gifts.length(); i++) {
				JSONObject g = gifts.getJSONObject(i);
				addCard(code, g.getInt("time_val"), LocalDate.now().plusDays(g.getInt("valid_days")).toString(),
						"注册赠送");
			}
			u.put("free_time", 0);
		}
		users.put(code, u);
		if (role.equals("custom")) {
			u.put("free_time", freeMinutes(u));
		}
		message(code, "Sys", "欢迎", data.optString("welcomeMessage"));
		return ok(null);
	}

	private static JSONObject editUserInfo(JSONObject me, Map<String, String> p) throws JSONException {
		String[][] dicts = { { "first_lang", "Language" }, { "second_lang", "Language" }, { "u_degree", "Edu" },
				{ "u_profession", "Profession" }, { "u_identity", "Identify" } };
		for (String[] d : dicts) {
			if (p.get(d[0]) != null) {
				checkDict(d[1], opt(p, d[0]));
			}
		}
		if (p.get("service_tags") != null) {
			for (String tag : opt(p, "service_tags").split(",")) {
				checkDict("ServiceTags", tag.trim());
			}
		}
		for (String k : new String[] { "country", "province", "city" }) {
			if (!opt(p, k).isEmpty() && area(opt(p, k)) == null) {
				throw refuse("无效的地区：" + opt(p, k));
			}
		}
		if (!opt(p, "head_img").isEmpty()) {
			checkFile(opt(p, "head_img"));
		}
		if (!opt(p, "mobilephone").isEmpty() && !opt(p, "mobilephone").equals(me.optString("mobilephone"))) {
			throw refuse("手机号不能修改");
		}
		if (!opt(p, "email").isEmpty() && !opt(p, "email").contains("@")) {
			throw refuse("邮箱格式不正确");
		}
		String sex = opt(p, "sex");
		if (!sex.isEmpty() && !sex.matches("[012]")) {
			throw refuse("性别无效");
		}
		String birthday = opt(p, "birthday");
		if (!birthday.isEmpty()) {
			try {
				birthday = LocalDate.parse(birthday.length() > 10 ? birthday.substring(0, 10) : birthday) + " 00:00:00";
			} catch (Exception e) {
				throw refuse("生日格式不正确");
			}
		}
		List<String> keys = new ArrayList<String>(java.util.Arrays.asList("truename", "nickname", "head_img",
				"first_lang", "second_lang", "u_degree", "u_profession", "country", "province", "city", "email",
				"wx_code", "paper_code"));
		if (isGuide(me)) {
			keys.addAll(java.util.Arrays.asList("u_identity", "area", "service_tags"));
		}
		for (String k : keys) {
			if (p.get(k) != null && !p.get(k).equals("null")) {
				me.put(k, opt(p, k));
			}
		}
		if (!sex.isEmpty()) {
			me.put("sex", Integer.parseInt(sex));
		}
		if (p.get("birthday") != null && !p.get("birthday").equals("null")) {
			me.put("birthday", birthday);
		}
		return ok(null);
	}

	private static JSONObject updateIdentifyInfo(JSONObject me, Map<String, String> p) throws JSONException {
		int type = reqInt(p, "i_type", "认证类型错误");
		if (type != 1 && type != 2) {
			throw refuse("认证类型错误");
		}
		int recordId = id();
		JSONArray pics = new JSONArray();
		List<String> codes = picAddrs(p);
		List<Integer> idx = new ArrayList<Integer>();
		for (String k : p.keySet()) {
			if (k.startsWith("pic_addr_") && !opt(p, k).isEmpty()) {
				idx.add(Integer.parseInt(k.substring(9)));
			}
		}
		Collections.sort(idx);
		for (int i = 0; i < idx.size(); i++) {
			int n = idx.get(i);
			pics.put(new JSONObject().put("id", id()).put("record_id", String.valueOf(recordId))
					.put("attach_name", opt(p, "attach_name_" + n)).put("pic_addr", codes.get(i))
					.put("pic_type", intp(p, "pic_type_" + n, 0)).put("pic_order", intp(p, "pic_order_" + n, 0)));
		}
		if (type == 1 && pics.length() < 3) {
			throw refuse("请上传手持证件照及证件正反面照片");
		}
		if (pics.length() == 0) {
			throw refuse("请上传证件照片");
		}
		boolean change = false;
		for (JSONObject r : where(identities, "user_code", me.getString("user_code"))) {
			change |= r.optInt("i_type") == type && (r.optInt("appr_result") == 1 || r.optInt("appr_result") == 5);
		}
		JSONObject record = new JSONObject().put("id", recordId).put("i_type", type)
				.put("user_code", me.getString("user_code")).put("remark", "").put("appr_remark", "")
				.put("create_time", now()).put("list_attach", pics).put("appr_result", change ? 4 : 0);
		if (data.getJSONObject("identity").optBoolean("autoApprove")) {
			record.put("appr_result", change ? 5 : 1).put("appr_man", "system").put("appr_time", now());
			if (type == 1) {
				me.put("is_identity", 1);
			}
		}
		identities.add(record);
		return ok(null);
	}

	// ---------------------------------------------------------------- guides

	private static JSONObject guide(String code) {
		JSONObject g = users.get(code);
		if (g == null || !isGuide(g) || g.optInt("is_delete") == 1) {
			throw refuse("导游不存在");
		}
		return g;
	}

	private static List<JSONObject> visibleGuides() {
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (JSONObject u : users.values()) {
			if (isGuide(u) && u.optInt("is_delete") == 0 && u.optInt("is_lock") == 0 && u.optInt("is_identity") == 1) {
				list.add(u);
			}
		}
		return list;
	}

	private static List<JSONObject> sortGuides(List<JSONObject> list, String orderBy) {
		Comparator<JSONObject> byCode = Comparator.comparing((JSONObject g) -> g.optString("user_code"));
		String[] words = orderBy.trim().toLowerCase().split("\\s+");
		if (words.length >= 3 && words[0].equals("order") && words[1].equals("by")) {
			String key = words[2];
			if (!java.util.Arrays.asList("review_score", "order_count", "hour_price", "browse_count", "user_code")
					.contains(key)) {
				throw refuse("不支持的排序");
			}
			Comparator<JSONObject> c = key.equals("user_code") ? byCode
					: Comparator.comparingDouble((JSONObject g) -> g.optDouble(key, 0));
			if (words.length > 3 && words[3].equals("desc")) {
				c = c.reversed();
			}
			list.sort(c.thenComparing(byCode));
		} else {
			list.sort(byCode);
		}
		return list;
	}

	private static List<JSONObject> searchGuides(Map<String, String> p) {
		List<JSONObject> list = new ArrayList<JSONObject>();
		String keyWord = opt(p, "key_word");
		String startAge = opt(p, "start_age");
		String endAge = opt(p, "end_age");
		for (JSONObject g : visibleGuides()) {
			if (!opt(p, "city").isEmpty() && !g.optString("city").startsWith(opt(p, "city"))) continue;
			if (!opt(p, "service_tags").isEmpty() && !g.optString("service_tags").contains(opt(p, "service_tags"))) continue;
			if (!opt(p, "area").isEmpty() && !g.optString("area").contains(opt(p, "area"))) continue;
			boolean ok = true;
			for (String k : new String[] { "u_identity", "first_lang", "second_lang", "u_degree", "u_profession", "sex" }) {
				ok &= opt(p, k).isEmpty() || g.optString(k).equals(opt(p, k));
			}
			if (!ok) continue;
			String year = g.optString("birthday").length() >= 4 ? g.optString("birthday").substring(0, 4) : "";
			if ((!startAge.isEmpty() || !endAge.isEmpty()) && year.isEmpty()) continue;
			if (!startAge.isEmpty() && year.compareTo(startAge) < 0) continue;
			if (!endAge.isEmpty() && year.compareTo(endAge) > 0) continue;
			if (!keyWord.isEmpty()) {
				StringBuilder text = new StringBuilder();
				for (String k : new String[] { "nickname", "truename", "area", "introduce", "desc_content" }) {
					text.append(g.optString(k)).append(' ');
				}
				for (String tag : g.optString("service_tags").split(",")) {
					text.append(dictName("ServiceTags", tag.trim())).append(' ');
				}
				String city = g.optString("city");
				for (int len = 3; len <= city.length(); len += 3) {
					JSONObject a = area(city.substring(0, len));
					text.append(a == null ? "" : a.optString("NODE_NAME")).append(' ');
				}
				if (!text.toString().contains(keyWord)) continue;
			}
			list.add(g);
		}
		return list;
	}

	private static String dictName(String dict, String code) {
		JSONArray nodes = dictionaries.get(dict);
		for (int i = 0; i < nodes.length(); i++) {
			if (nodes.optJSONObject(i).optString("SEQ_CODE").equals(code)) {
				return nodes.optJSONObject(i).optString("NODE_NAME");
			}
		}
		return "";
	}

	// ---------------------------------------------------------------- schedule

	/** 0 open, 1 blocked by the guide, 2 sold to an order that is not cancelled. */
	private static int dayStatus(String guide, String day) {
		for (JSONObject o : where(orders, "guide_code", guide)) {
			if (o.optInt("order_status") != -1 && o.optString("_day").equals(day)) {
				return 2;
			}
		}
		Set<String> blocked = blockedDays.get(guide);
		return blocked != null && blocked.contains(day) ? 1 : 0;
	}

	private static JSONObject getSchList(Map<String, String> p) throws JSONException {
		JSONObject g = guide(opt(p, "guide_code"));
		YearMonth month;
		try {
			month = YearMonth.of(Integer.parseInt(opt(p, "year")), Integer.parseInt(opt(p, "month")));
		} catch (Exception e) {
			throw refuse("日期无效");
		}
		JSONArray days = new JSONArray();
		for (int d = 1; d <= month.lengthOfMonth(); d++) {
			String day = month.atDay(d).toString();
			String key = g.getString("user_code") + "|" + day;
			Integer id = locDateIds.get(key);
			if (id == null) {
				id = id();
				locDateIds.put(key, id);
			}
			days.put(new JSONObject().put("id", id).put("user_code", g.getString("user_code"))
					.put("sch_date", day + " 00:00:00").put("date_status", dayStatus(g.getString("user_code"), day)));
		}
		return ok(days);
	}

	private static JSONObject updateSch(JSONObject me, Map<String, String> p) throws JSONException {
		if (!isGuide(me) || !opt(p, "guide_code").equals(me.getString("user_code"))) {
			throw refuse("只能修改自己的日程");
		}
		String[] dates = req(p, "date_str", "请选择日期").split(",");
		String[] states = req(p, "date_status", "请选择状态").split(",");
		if (dates.length != states.length) {
			throw refuse("日期与状态数量不一致");
		}
		List<String[]> changes = new ArrayList<String[]>();
		for (int i = 0; i < dates.length; i++) {
			LocalDate day;
			try {
				day = LocalDate.parse(dates[i].trim());
			} catch (Exception e) {
				throw refuse("日期无效：" + dates[i]);
			}
			String state = states[i].trim();
			if (!state.equals("0") && !state.equals("1")) {
				throw refuse("状态无效：" + state);
			}
			if (day.isBefore(LocalDate.now())) {
				throw refuse("不能修改过去的日期：" + day);
			}
			if (dayStatus(me.getString("user_code"), day.toString()) == 2) {
				throw refuse("该日期已售出，不能修改：" + day);
			}
			changes.add(new String[] { day.toString(), state });
		}
		Set<String> blocked = blockedDays.computeIfAbsent(me.getString("user_code"), k -> new HashSet<String>());
		for (String[] c : changes) {
			if (c[1].equals("1")) {
				blocked.add(c[0]);
			} else {
				blocked.remove(c[0]);
			}
		}
		return ok(null);
	}

	// ---------------------------------------------------------------- orders

	private static long freeMinutes(JSONObject tourist) {
		long total = 0;
		String today = LocalDate.now().toString();
		for (JSONObject c : where(cards, "user_code", tourist.optString("user_code"))) {
			if (c.optInt("is_used") == 0 && c.optString("disableDate").compareTo(today) >= 0) {
				total += c.optInt("time_val");
			}
		}
		return total;
	}

	private static void addCard(String userCode, int minutes, String disableDate, String by) throws JSONException {
		int id = id();
		cards.add(new JSONObject().put("id", id).put("user_code", userCode)
				.put("coupon_code", String.format("C%08d", id)).put("cost_time", 0).put("is_used", 0)
				.put("disableDate", disableDate).put("time_type", 1).put("time_val", minutes).put("createMan", by)
				.put("create_time", now()));
	}

	/** Checks a booking and prices it: returns {quote, day, start, end}. */
	private static List<Object> quote(JSONObject me, Map<String, String> p) throws JSONException {
		if (!isTourist(me)) {
			throw refuse("只有游客可以预订");
		}
		JSONObject g = guide(opt(p, "guide_code"));
		if (g.optInt("is_identity") != 1 || g.optInt("is_lock") == 1) {
			throw refuse("该导游暂不接单");
		}
		LocalDateTime start;
		LocalDateTime end;
		try {
			start = LocalDateTime.parse(req(p, "start_time", "请选择开始时间").substring(0, 16), MINUTE);
			end = LocalDateTime.parse(req(p, "end_time", "请选择结束时间").substring(0, 16), MINUTE);
		} catch (Refused e) {
			throw e;
		} catch (Exception e) {
			throw refuse("时间格式不正确");
		}
		if (!end.isAfter(start)) {
			throw refuse("结束时间必须晚于开始时间");
		}
		if (!start.toLocalDate().equals(end.toLocalDate())) {
			throw refuse("只能预订同一天内的服务");
		}
		if (start.toLocalDate().isBefore(LocalDate.now())) {
			throw refuse("不能预订过去的日期");
		}
		String day = start.toLocalDate().toString();
		int status = dayStatus(g.getString("user_code"), day);
		if (status != 0) {
			throw refuse(status == 2 ? "该日期已被预订" : "导游该日期不接单");
		}
		long minutes = java.time.Duration.between(start, end).toMinutes();
		int hours = (int) ((minutes + 59) / 60);
		double price = g.optDouble("hour_price", 0);
		int free = (int) Math.min(hours, freeMinutes(me) / 60);
		int pay = (int) Math.round((hours - free) * price);
		JSONObject q = new JSONObject().put("guide_code", g.getString("user_code"))
				.put("visitor_code", me.getString("user_code")).put("hour_num", hours).put("free_hour", free)
				.put("hour_money", price).put("pay_count", pay).put("amount", hours * price)
				.put("discount_amount", String.format("%.2f", free * price)).put("paid_amount", String.format("%.2f", (double) pay))
				.put("start_time", start.format(MINUTE)).put("end_time", end.format(MINUTE));
		List<Object> r = new ArrayList<Object>();
		r.add(q);
		r.add(day);
		r.add(start);
		r.add(end);
		r.add(g);
		return r;
	}

	private static JSONObject createOrder(JSONObject me, Map<String, String> p) throws JSONException {
		List<Object> q = quote(me, p);
		JSONObject quote = (JSONObject) q.get(0);
		JSONObject g = (JSONObject) q.get(4);
		int man = intp(p, "man_num", 1);
		int child = intp(p, "child_num", 0);
		if (man < 1 || child < 0) {
			throw refuse("人数不正确");
		}
		int id = id();
		// take the free hours out of the tourist's cards, oldest expiry first
		int need = quote.getInt("free_hour") * 60;
		List<JSONObject> mine = where(cards, "user_code", me.getString("user_code"));
		mine.sort(Comparator.comparing((JSONObject c) -> c.optString("disableDate")));
		String today = LocalDate.now().toString();
		for (JSONObject c : mine) {
			if (need > 0 && c.optInt("is_used") == 0 && c.optString("disableDate").compareTo(today) >= 0) {
				int val = c.optInt("time_val");
				c.put("is_used", 1).put("cost_time", Math.min(val, need));
				if (val > need) {
					addCard(me.getString("user_code"), val - need, c.optString("disableDate"), "余额");
				}
				need -= Math.min(val, need);
			}
		}
		me.put("free_time", freeMinutes(me));
		JSONObject detail = new JSONObject().put("id", id()).put("order_id", id)
				.put("buy_price", quote.getDouble("hour_money"))
				.put("book_start_time", ((LocalDateTime) q.get(2)).format(TIME))
				.put("book_end_time", ((LocalDateTime) q.get(3)).format(TIME));
		JSONObject o = new JSONObject().put("id", id)
				.put("order_code", "O" + LocalDate.now().toString().replace("-", "") + String.format("%05d", id))
				.put("order_status", 1).put("create_time", System.currentTimeMillis())
				.put("visitor_code", me.getString("user_code")).put("guide_code", g.getString("user_code"))
				.put("pay_way", intp(p, "pay_way", 1)).put("amount", quote.getDouble("amount"))
				.put("paid_amount", quote.getString("paid_amount")).put("discount_amount", quote.getString("discount_amount"))
				.put("hour_num", quote.getInt("hour_num")).put("free_hour", quote.getInt("free_hour"))
				.put("hour_money", quote.getDouble("hour_money")).put("pay_count", quote.getInt("pay_count"))
				.put("guide_nickname", name(g)).put("custom_nickname", name(me))
				.put("guide_head_img", g.optString("head_img")).put("custom_head_img", me.optString("head_img"))
				.put("guide_mobilephone", g.optString("mobilephone")).put("custom_mobilephone", me.optString("mobilephone"))
				.put("std_detail_code", g.optString("std_detail_code")).put("man_num", man).put("child_num", child)
				.put("travel_desc", opt(p, "travel_desc")).put("review_count", 0)
				.put("order_detail", new JSONArray().put(detail)).put("_day", q.get(1))
				.put("_free_minutes", quote.getInt("free_hour") * 60).put("_tips", 0);
		orders.add(o);
		process(o, "订单已提交，等待支付");
		message(g.getString("user_code"), "User", "新订单", "您有一个新订单 " + o.getString("order_code") + "，等待游客支付");
		return ok(new JSONObject().put("order_info", pub(o)));
	}

	private static void process(JSONObject order, String remark) throws JSONException {
		processes.add(new JSONObject().put("id", id()).put("order_id", order.getInt("id")).put("remark", remark)
				.put("create_time", now()));
	}

	private static JSONObject myOrder(JSONObject me, String id) {
		JSONObject o = byId(orders, id, "订单不存在");
		String code = me == null ? null : me.optString("user_code");
		if (code != null && !code.equals(o.optString("visitor_code")) && !code.equals(o.optString("guide_code"))) {
			throw refuse("订单不存在");
		}
		return o;
	}

	private static JSONObject move(JSONObject me, Map<String, String> p, String role, int from, int to, String remark,
			String reason) throws JSONException {
		JSONObject o = myOrder(me, opt(p, "order_id"));
		if (!me.optString("_role").equals(role)) {
			throw refuse("无权操作该订单");
		}
		if (o.optInt("order_status") != from) {
			throw refuse("订单当前状态不允许该操作");
		}
		if (reason != null && reason.isEmpty()) {
			throw refuse("请选择原因");
		}
		o.put("order_status", to);
		process(o, reason == null ? remark : remark + "：" + reason);
		String other = role.equals("guide") ? o.getString("visitor_code") : o.getString("guide_code");
		message(other, "User", "订单" + o.getString("order_code"), remark);
		if (to == -1) {
			// refund: the free time comes back, the paid amount is returned (recorded in the progress)
			int minutes = o.optInt("_free_minutes");
			if (minutes > 0) {
				addCard(o.getString("visitor_code"), minutes, LocalDate.now().plusDays(30).toString(), "退还");
				users.get(o.getString("visitor_code")).put("free_time", freeMinutes(users.get(o.getString("visitor_code"))));
			}
			if (from >= 2) {
				process(o, "已退款 ¥" + o.optString("paid_amount"));
			}
		}
		if (to == 999) {
			JSONObject g = users.get(o.getString("guide_code"));
			g.put("order_count", g.optLong("order_count") + 1);
			money(o, 1, o.optDouble("amount"));
		}
		return ok(null);
	}

	private static void money(JSONObject o, int type, double amount) throws JSONException {
		JSONObject g = users.get(o.getString("guide_code"));
		JSONObject t = users.get(o.getString("visitor_code"));
		int id = id();
		moneys.add(new JSONObject().put("id", id).put("user_code", g.getString("user_code")).put("order_id", o.getInt("id"))
				.put("order_code", o.getString("order_code")).put("money_id", id).put("money_type", type)
				.put("money_amount", amount).put("paper_amount", amount).put("money_time", now())
				.put("truename", g.optString("truename")).put("pay_type", o.optInt("pay_way", 1)).put("pay_state", 0)
				.put("v_truename", name(t)).put("v_user_code", t.getString("user_code"))
				.put("order_status", o.optInt("order_status"))
				.put("order_create_time", LocalDateTime.ofInstant(java.time.Instant.ofEpochMilli(o.optLong("create_time")),
						java.time.ZoneId.systemDefault()).format(TIME)));
	}

	private static List<JSONObject> moneyRows(JSONObject me, Map<String, String> p) {
		String start = opt(p, "start_time");
		String end = opt(p, "end_time");
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (JSONObject m : where(moneys, "user_code", me.optString("user_code"))) {
			String day = m.optString("money_time").substring(0, 10);
			if ((start.isEmpty() || day.compareTo(start.substring(0, Math.min(10, start.length()))) >= 0)
					&& (end.isEmpty() || day.compareTo(end.substring(0, Math.min(10, end.length()))) <= 0)) {
				rows.add(m);
			}
		}
		return rows;
	}

	private static String payFailure(String resultStatus) {
		switch (resultStatus) {
		case "6001":
			return "支付已取消";
		case "8000":
			return "支付结果确认中，请稍后查看订单";
		case "6002":
			return "网络连接出错，支付失败";
		default:
			return "支付失败";
		}
	}

	private static JSONObject payReturn(JSONObject me, Map<String, String> p) throws JSONException {
		JSONObject o = myOrder(me, req(p, "order_id", "订单不存在"));
		if (me != null && !me.optString("user_code").equals(o.optString("visitor_code"))) {
			throw refuse("无权操作该订单");
		}
		if (o.optInt("order_status") != 1) {
			throw refuse("订单当前状态不允许支付");
		}
		if (!opt(p, "resultStatus").equals("9000")) {
			throw refuse(payFailure(opt(p, "resultStatus")));
		}
		o.put("order_status", 2).put("pay_way", intp(p, "pay_way", o.optInt("pay_way", 1)))
				.put("_pay_time", now()).put("_pay_result", opt(p, "result"))
				.put("_paid", Double.parseDouble(o.getString("paid_amount")));
		process(o, "支付成功 ¥" + o.getString("paid_amount") + "，等待导游接单");
		message(o.getString("guide_code"), "User", "订单" + o.getString("order_code"), "游客已支付，请及时接单");
		return ok(null);
	}

	private static JSONObject payOrderTip(JSONObject me, Map<String, String> p) throws JSONException {
		JSONObject o = myOrder(me, req(p, "order_id", "订单不存在"));
		if (!isTourist(me)) {
			throw refuse("无权操作该订单");
		}
		if (o.optInt("order_status") != 999) {
			throw refuse("服务结束后才能打赏小费");
		}
		double tip;
		try {
			tip = Double.parseDouble(req(p, "tip", "请选择小费金额"));
		} catch (NumberFormatException e) {
			throw refuse("小费金额无效");
		}
		if (tip <= 0) {
			throw refuse("小费金额无效");
		}
		if (!opt(p, "resultStatus").equals("9000")) {
			throw refuse(payFailure(opt(p, "resultStatus")));
		}
		o.put("_tips", o.optDouble("_tips") + tip);
		money(o, 2, tip);
		process(o, "游客打赏小费 ¥" + String.format("%.2f", tip));
		message(o.getString("guide_code"), "User", "小费", "游客给您打赏了小费 ¥" + String.format("%.2f", tip));
		return ok(null);
	}

	private static JSONObject addReview(JSONObject me, Map<String, String> p) throws JSONException {
		JSONObject o = myOrder(me, req(p, "order_id", "订单不存在"));
		if (o.optInt("order_status") != 999) {
			throw refuse("服务结束后才能评价");
		}
		String type = isTourist(me) ? "2" : "1";
		String other = isTourist(me) ? o.getString("guide_code") : o.getString("visitor_code");
		if (!opt(p, "review_type").isEmpty() && !opt(p, "review_type").equals(type)) {
			throw refuse("评价类型错误");
		}
		if (!opt(p, "to_man").isEmpty() && !opt(p, "to_man").equals(other)) {
			throw refuse("评价对象错误");
		}
		int score = reqInt(p, "score", "请打分");
		if (score < 0 || score > 5) {
			throw refuse("评分无效");
		}
		for (JSONObject r : where(reviews, "order_id", String.valueOf(o.getInt("id")))) {
			if (r.optString("from_man").equals(me.getString("user_code"))) {
				throw refuse("该订单已评价");
			}
		}
		int id = id();
		JSONArray pics = new JSONArray();
		int order = 0;
		for (String code : picAddrs(p)) {
			pics.put(new JSONObject().put("id", id()).put("pic_addr", code).put("review_id", id)
					.put("pic_order", ++order).put("pic_type", 0));
		}
		reviews.add(new JSONObject().put("id", id).put("order_id", o.getInt("id")).put("to_man", other)
				.put("from_man", me.getString("user_code")).put("from_man_nickname", name(me))
				.put("to_man_nickname", name(users.get(other)))
				.put("content", opt(p, "content")).put("score", score).put("review_type", Integer.parseInt(type))
				.put("create_time", now()).put("list_attach", pics));
		if (isTourist(me)) {
			o.put("review_count", o.optInt("review_count") + 1);
			JSONObject g = users.get(other);
			double sum = 0;
			int n = 0;
			for (JSONObject r : where(reviews, "to_man", other)) {
				if (r.optInt("review_type") == 2) {
					sum += r.optInt("score");
					n++;
				}
			}
			g.put("review_score", Math.round(sum / n * 10) / 10.0);
		}
		return ok(null);
	}
}
