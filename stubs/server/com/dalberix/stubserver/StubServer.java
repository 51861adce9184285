/*
 * Stand-in for the app's servers (the account, records, alarm and firmware hosts, and Twitter's
 * sign-in), which cannot be had here. It answers every call the app makes, over http on port 80
 * and https on port 443, whatever host name was asked for (the hosts file beside it maps them all
 * to this machine). It keeps accounts, avatars, records, goals, alarms, statistics and firmware
 * files per user in memory, with the files in a folder, and answers only from what it holds.
 * Run alone: java -cp target/test-classes com.dalberix.stubserver.StubServer (as root).
 */
package com.dalberix.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer implements HttpHandler {
	public static final String AVATAR_HOST = "http://api.fitband.example";
	private static final String[] USER_FIELDS = { "nick_name", "birthday", "gender", "weight", "height", "unit" };
	private static StubServer running;

	/** One account. */
	public static class Account {
		public final long id;
		public final String email;
		public String password;
		public final Map<String, String> fields = new HashMap<String, String>();
		public final Map<String, String> sns = new HashMap<String, String>();
		public String icon = "";
		public final List<JSONObject> records = new ArrayList<JSONObject>();
		public final Map<String, String> goals = new HashMap<String, String>();
		public final Map<String, String> statistics = new HashMap<String, String>();
		public JSONArray alarms = new JSONArray();

		Account(long id, String email, String password) {
			this.id = id;
			this.email = email;
			this.password = password;
			for (String f : USER_FIELDS) {
				fields.put(f, "");
			}
		}
	}

	/** A firmware file offered for a hardware revision. */
	public static class Firmware {
		public final String fileName;
		public final String buildDate;
		public final byte[] data;

		Firmware(String fileName, String buildDate, byte[] data) {
			this.fileName = fileName;
			this.buildDate = buildDate;
			this.data = data;
		}
	}

	/** The paths of the calls answered, oldest first. */
	public final List<String> calls = new ArrayList<String>();
	private final Map<Long, Account> accounts = new LinkedHashMap<Long, Account>();
	private final Map<String, Firmware> firmware = new HashMap<String, Firmware>();
	private final Map<String, String> twitterTokens = new HashMap<String, String>();
	private long nextId = 10001;
	private long twitterUserId;
	private String twitterScreenName;
	private final File folder;
	private HttpServer http;
	private HttpsServer https;

	public StubServer(File folder) {
		this.folder = folder;
	}

	/** The one server of this JVM, started on ports 80 and 443 at the first call. */
	public static synchronized StubServer get() throws Exception {
		if (running == null) {
			StubServer server = new StubServer(Files.createTempDirectory("stubserver").toFile());
			server.start(80, 443);
			running = server;
		}
		return running;
	}

	public static void main(String[] args) throws Exception {
		StubServer server = get();
		if (args.length >= 2) {
			server.setTwitterAccount(Long.parseLong(args[0]), args[1]);
		}
		System.out.println("Stand-in server on http://127.0.0.1:80 and https://127.0.0.1:443");
	}

	public void start(int httpPort, int httpsPort) throws Exception {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
		http.createContext("/", this);
		http.setExecutor(Executors.newCachedThreadPool());
		http.start();
		https = HttpsServer.create(new InetSocketAddress("127.0.0.1", httpsPort), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
		https.createContext("/", this);
		https.setExecutor(Executors.newCachedThreadPool());
		https.start();
	}

	private static SSLContext sslContext() throws Exception {
		char[] password = "changeit".toCharArray();
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		File file = new File(System.getProperty("stubserver.keystore", "stubs/server/keystore.p12"));
		InputStream in = new FileInputStream(file);
		keyStore.load(in, password);
		in.close();
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, password);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), null, null);
		return context;
	}

	/** Forgets every account, file and token. */
	public synchronized void reset() {
		calls.clear();
		accounts.clear();
		firmware.clear();
		twitterTokens.clear();
		twitterUserId = 0;
		twitterScreenName = null;
	}

	public synchronized Account addAccount(String email, String password, String nickname) {
		Account account = new Account(nextId++, email, password);
		account.fields.put("nick_name", nickname);
		accounts.put(account.id, account);
		return account;
	}

	public synchronized Account account(String email) {
		for (Account a : accounts.values()) {
			if (a.email.equalsIgnoreCase(email)) {
				return a;
			}
		}
		return null;
	}

	/** The user that Twitter's sign-in signs in. */
	public synchronized void setTwitterAccount(long userId, String screenName) {
		twitterUserId = userId;
		twitterScreenName = screenName;
	}

	public synchronized void addFirmware(String revision, String fileName, String buildDate, byte[] data) {
		firmware.put(revision, new Firmware(fileName, buildDate, data));
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		try {
			byte[] body = readAll(exchange.getRequestBody());
			String path = URLDecoder.decode(exchange.getRequestURI().getRawPath(), "UTF-8");
			String query = exchange.getRequestURI().getRawQuery();
			if (path.startsWith("/oauth/")) {
				twitter(exchange, path, body, query);
			} else if (path.startsWith("/avatar/") || path.startsWith("/firmware/")) {
				file(exchange, path);
			} else {
				String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
				Map<String, String> params = new HashMap<String, String>();
				Map<String, byte[]> files = new HashMap<String, byte[]>();
				if (contentType != null && contentType.startsWith("multipart/form-data")) {
					parseMultipart(body, contentType.substring(contentType.indexOf("boundary=") + 9), params, files);
				} else {
					params = parseForm(new String(body, StandardCharsets.UTF_8));
				}
				JSONObject answer;
				synchronized (this) {
					calls.add(path);
					answer = api(path, params, files);
				}
				send(exchange, 200, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
			}
		} catch (Exception e) {
			send(exchange, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
		}
	}

	private JSONObject api(String path, Map<String, String> p, Map<String, byte[]> files) throws Exception {
		if (path.equals("/user/login")) {
			Account a = account(p.get("user_mail"));
			if (a == null) {
				return error(201, "unexist User");
			}
			if (!a.password.equals(p.get("password"))) {
				return error(202, "wrong password");
			}
			return ok(userJson(a));
		} else if (path.equals("/user/register/base")) {
			String email = p.get("user_mail");
			if (email == null || email.length() == 0) {
				return error(204, "mail cannot be none");
			}
			if (account(email) != null) {
				return error(203, "Email address has been used");
			}
			Account a = addAccount(email, p.get("password"), value(p, "nick_name"));
			if (p.get("sns_type") != null && p.get("sns_id") != null) {
				a.sns.put(p.get("sns_type"), p.get("sns_id"));
			}
			return ok(userJson(a));
		} else if (path.equals("/check/authorized")) {
			for (Map.Entry<String, String> e : p.entrySet()) {
				for (Account a : accounts.values()) {
					if (e.getValue().equals(a.sns.get(e.getKey()))) {
						return ok(userJson(a).put("authorized", "yes"));
					}
				}
			}
			return ok(new JSONObject().put("authorized", "no"));
		} else if (path.equals("/help/appversion")) {
			return ok(appVersion(p));
		} else if (path.equals("/user/findpassword")) {
			return account(p.get("user_mail")) == null ? error(201, "unexist User") : ok("A new password was sent to " + p.get("user_mail"));
		}
		Account a = user(p);
		if (a == null) {
			return error(206, "missing user id");
		}
		if (path.equals("/user/update")) {
			for (String f : USER_FIELDS) {
				String v = p.get(f);
				if (v != null && v.length() > 0) {
					a.fields.put(f, v);
				}
			}
			return ok(userJson(a));
		} else if (path.equals("/user/updateicon")) {
			byte[] image = files.get("user_icon");
			if (image == null) {
				return error(270, "fail upload image");
			}
			String name = a.id + "-" + UUID.randomUUID() + ".jpg";
			Files.write(new File(folder, name).toPath(), image);
			a.icon = AVATAR_HOST + "/avatar/" + name;
			return ok(new JSONObject().put("user_icon", a.icon).toString());
		} else if (path.equals("/v2/user/goals")) {
			a.goals.putAll(p);
			return ok("");
		} else if (path.equals("/v2/user/userStatistic")) {
			a.statistics.putAll(p);
			return ok("");
		} else if (path.equals("/clock/sync")) {
			a.alarms = new JSONArray(value(p, "data").length() == 0 ? "[]" : p.get("data"));
			return ok("");
		} else if (path.equals("/v2/sport/daySport")) {
			List<JSONObject> day = records(a, p);
			if (day.isEmpty()) {
				return ok("");
			}
			long steps = 0;
			long calories = 0;
			for (JSONObject r : day) {
				calories += r.getLong("calories");
				if (!"Sleep".equals(r.getString("motion_type"))) {
					steps += r.getLong("steps");
				}
			}
			return ok(new JSONObject().put("stepsTotal", steps).put("caloriesTotal", calories));
		} else if (path.equals("/sport/sync")) {
			return ok(new JSONArray(records(a, p)));
		} else if (path.equals("/sport/upload")) {
			JSONArray raw = new JSONArray(value(p, "rawdata").length() == 0 ? "[]" : p.get("rawdata"));
			int added = 0;
			for (int i = 0; i < raw.length(); i++) {
				JSONObject r = raw.getJSONObject(i);
				if (!holds(a, r)) {
					a.records.add(r);
					added++;
				}
			}
			return ok(new JSONObject().put("count", added).toString());
		}
		return error(404, "unknown call " + path);
	}

	private Account user(Map<String, String> p) {
		try {
			return accounts.get(Long.parseLong(value(p, "user_id")));
		} catch (NumberFormatException e) {
			return null;
		}
	}

	private static boolean holds(Account a, JSONObject r) throws JSONException {
		for (JSONObject h : a.records) {
			if (h.getString("motion_type").equals(r.getString("motion_type")) && h.getLong("timestamp") == r.getLong("timestamp")
					&& h.getLong("steps") == r.getLong("steps")) {
				return true;
			}
		}
		return false;
	}

	private static List<JSONObject> records(Account a, Map<String, String> p) throws JSONException {
		long start = Long.parseLong(value(p, "stime"));
		long end = Long.parseLong(value(p, "etime"));
		List<JSONObject> out = new ArrayList<JSONObject>();
		for (JSONObject r : a.records) {
			long t = r.getLong("timestamp");
			if (t >= start && t <= end) {
				out.add(r);
			}
		}
		return out;
	}

	private JSONObject appVersion(Map<String, String> p) throws Exception {
		Firmware f = firmware.get(value(p, "hardwareRevision"));
		if (f == null || f.buildDate.compareTo(value(p, "firmwareBuildDate")) <= 0) {
			return new JSONObject().put("isUpdate", 0);
		}
		MessageDigest md5 = MessageDigest.getInstance("MD5");
		StringBuilder hex = new StringBuilder();
		for (byte b : md5.digest(f.data)) {
			hex.append(String.format("%02x", b & 0xff));
		}
		return new JSONObject().put("isUpdate", 1).put("fileName", f.fileName)
				.put("harewareRevision", value(p, "hardwareRevision")).put("md5", hex.toString());
	}

	private static JSONObject userJson(Account a) throws JSONException {
		JSONObject json = new JSONObject().put("user_id", String.valueOf(a.id)).put("user_icon", a.icon);
		for (String f : USER_FIELDS) {
			if (!f.equals("unit")) {
				json.put(f, a.fields.get(f));
			}
		}
		return json;
	}

	private void file(HttpExchange exchange, String path) throws IOException {
		byte[] data = null;
		synchronized (this) {
			if (path.startsWith("/avatar/")) {
				File f = new File(folder, new File(path).getName());
				data = f.isFile() ? Files.readAllBytes(f.toPath()) : null;
			} else {
				String[] parts = path.split("/");
				Firmware f = parts.length == 4 ? firmware.get(parts[2]) : null;
				data = f != null && f.fileName.equals(parts[3]) ? f.data : null;
			}
		}
		if (data == null) {
			send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
		} else {
			send(exchange, 200, "application/octet-stream", data);
		}
	}

	/** Twitter's OAuth 1.0a sign-in: any consumer key; the signed-in user is setTwitterAccount's. */
	private void twitter(HttpExchange exchange, String path, byte[] body, String query) throws IOException {
		// No consumer key, signature, timestamp or nonce is checked; Twitter answers 401 to a
		// request whose OAuth signature does not verify.
		String header = exchange.getRequestHeaders().getFirst("Authorization");
		Map<String, String> oauth = parseOAuthHeader(header);
		oauth.putAll(parseForm(new String(body, StandardCharsets.UTF_8)));
		oauth.putAll(parseForm(query == null ? "" : query));
		String answer;
		synchronized (this) {
			if (path.equals("/oauth/request_token")) {
				String token = "rt-" + UUID.randomUUID();
				twitterTokens.put(token, value(oauth, "oauth_callback"));
				answer = "oauth_token=" + token + "&oauth_token_secret=" + UUID.randomUUID() + "&oauth_callback_confirmed=true";
			} else if (path.equals("/oauth/authorize") || path.equals("/oauth/authenticate")) {
				String token = value(oauth, "oauth_token");
				String callback = twitterTokens.get(token);
				if (callback == null || twitterScreenName == null) {
					send(exchange, 401, "text/plain", "not signed in".getBytes(StandardCharsets.UTF_8));
					return;
				}
				// Redirects at once, where Twitter first shows the user its sign-in and
				// authorisation page.
				String verifier = "v-" + UUID.randomUUID();
				twitterTokens.put(verifier, token);
				exchange.getResponseHeaders().set("Location", callback + (callback.contains("?") ? "&" : "?")
						+ "oauth_token=" + enc(token) + "&oauth_verifier=" + enc(verifier));
				send(exchange, 302, "text/plain", new byte[0]);
				return;
			} else if (path.equals("/oauth/access_token") && oauth.get("oauth_token") != null
					&& oauth.get("oauth_token").equals(twitterTokens.remove(value(oauth, "oauth_verifier")))) {
				answer = "oauth_token=" + twitterUserId + "-" + UUID.randomUUID() + "&oauth_token_secret=" + UUID.randomUUID()
						+ "&user_id=" + twitterUserId + "&screen_name=" + enc(twitterScreenName);
			} else {
				send(exchange, 401, "text/plain", "bad request".getBytes(StandardCharsets.UTF_8));
				return;
			}
		}
		send(exchange, 200, "text/plain; charset=utf-8", answer.getBytes(StandardCharsets.UTF_8));
	}

	private static Map<String, String> parseOAuthHeader(String header) throws IOException {
		Map<String, String> map = new HashMap<String, String>();
		if (header != null && header.startsWith("OAuth ")) {
			for (String part : header.substring(6).split(",")) {
				String[] kv = part.trim().split("=", 2);
				if (kv.length == 2) {
					map.put(kv[0], URLDecoder.decode(kv[1].replace("\"", ""), "UTF-8"));
				}
			}
		}
		return map;
	}

	private static JSONObject ok(Object result) throws JSONException {
		return new JSONObject().put("errorCode", 0).put("result", result).put("errorMessage", "");
	}

	private static JSONObject error(int code, String message) throws JSONException {
		return new JSONObject().put("errorCode", code).put("result", "").put("errorMessage", message);
	}

	private static String value(Map<String, String> p, String key) {
		String v = p.get(key);
		return v == null ? "" : v;
	}

	private static String enc(String s) throws IOException {
		return URLEncoder.encode(s, "UTF-8");
	}

	static Map<String, String> parseForm(String body) throws IOException {
		Map<String, String> map = new HashMap<String, String>();
		for (String pair : body.split("&")) {
			if (pair.length() == 0) {
				continue;
			}
			String[] kv = pair.split("=", 2);
			map.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
		}
		return map;
	}

	private static void parseMultipart(byte[] body, String boundary, Map<String, String> params, Map<String, byte[]> files) {
		String text = new String(body, StandardCharsets.ISO_8859_1);
		for (String part : text.split("--" + boundary)) {
			int split = part.indexOf("\r\n\r\n");
			if (split < 0) {
				continue;
			}
			String headers = part.substring(0, split);
			String content = part.substring(split + 4);
			if (content.endsWith("\r\n")) {
				content = content.substring(0, content.length() - 2);
			}
			int n = headers.indexOf("name=\"");
			if (n < 0) {
				continue;
			}
			String name = headers.substring(n + 6, headers.indexOf('"', n + 6));
			if (headers.contains("filename=\"")) {
				files.put(name, content.getBytes(StandardCharsets.ISO_8859_1));
			} else {
				params.put(name, new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
			}
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) > 0) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.getResponseHeaders().set("Cache-Control", "no-cache");
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
