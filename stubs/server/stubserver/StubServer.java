/*
 * A stand-in for the school's server, for the tests and the start command (the real one cannot be
 * had here). Port 80: the HTTP API (POST /pc_secureproxy/service/action by cmd; parent/login,
 * logout, studentSelect, getVerifyCode, passwordReset), the multipart uploads
 * (/resource_server/uploadfile/*), stored files (/files/...) and the help, shared-notice, apply and
 * invite pages; port 443: the same with TLS (the re-login URL); port 20009: the push socket (Push).
 * All share one in-memory store (Store) seeded from stubs/server/seed.json; stubs/hosts points the
 * app's hosts at this machine. Success answers resultCode "1000"; a refusal another code with
 * resultDesc ("1002": no session); uploads answer "200" ("303": the JSESSIONID sent is stale).
 *
 * Seed accounts (phone / password; login checks the MD5 hex of the password):
 *   13800000001 / 123456  陈志强, userId 3001: two children in 三年级(2)班, 501 陈晓雨 and 502 陈晓阳
 *   13800000002 / 123456  刘芳, userId 3002: main parent of 503 周子涵 (same class)
 *   13800000003 / 123456  周建国, userId 3003: 503's grandfather, not the main parent
 *   13800000004 / 000004  孙丽, userId 3004: isActive "0" (initial password: the phone's last six digits,
 *                         so login opens the password change first); mother of 504 孙可欣, class 102
 *                         三年级(3)班, group 9102 (no teachers); a passwordReset makes her active
 * Teachers 2001 王静 (班主任), 2002 李明 (数学), 2003 张敏 (英语), plain names (the app adds 老师); school 1,
 * class 101, group 9101.
 * Login makes the first child current; parent/studentSelect changes it.
 *
 * For tests: StubServer.ensureStarted(), then the static methods below: publish (a notice or
 * homework, pushed as biz lines and listed by getNoticeHistoryList), teacherSays / groupSays (im /
 * img lines), chatStatus, release (a new version for clientUpdate), verifyCode, state (a part of
 * the store as JSON), reset (reload the seed), dropConnections. They work from any class loader (a
 * loader that did not start the server goes through POST http://papi.school-app.example/stub/<op>,
 * the same path the start command uses). If another JVM on this machine already serves port 80,
 * ensureStarted uses that one.
 */
package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public final class StubServer {
	private static final String STARTED = "stubserver.started";
	private static final String SEED = System.getProperty("stubserver.seed", "stubs/server/seed.json");
	private static StubServer running;

	private volatile Store store;
	private final Push push = new Push(this);

	/** Starts the HTTP, HTTPS and push ports once per JVM. */
	public static void ensureStarted() {
		synchronized (System.class) {
			if (System.getProperty(STARTED) != null) {
				return;
			}
			try {
				StubServer s = new StubServer();
				s.store = Store.load(SEED, 0);
				s.store.push = s.push;
				InetAddress lo = InetAddress.getLoopbackAddress();
				HttpServer http;
				try {
					http = HttpServer.create(new InetSocketAddress(lo, 80), 50);
				} catch (BindException e) {
					// Another JVM on this machine runs the stand-in: use that one (through /stub/).
					System.err.println("stubserver: port 80 in use, using the stand-in already running");
					System.setProperty(STARTED, "elsewhere");
					return;
				}
				http.createContext("/", s::serve);
				http.setExecutor(Executors.newCachedThreadPool(StubServer::thread));
				http.start();
				String ks = System.getProperty("stubserver.keystore", "target/stub-tls.p12");
				if (Files.exists(Paths.get(ks))) {
					HttpsServer https = HttpsServer.create(new InetSocketAddress(lo, 443), 50);
					https.setHttpsConfigurator(new HttpsConfigurator(tls(ks)));
					https.createContext("/", s::serve);
					https.setExecutor(Executors.newCachedThreadPool(StubServer::thread));
					https.start();
				} else {
					System.err.println("stubserver: no keystore " + ks + ", port 443 not served");
				}
				ServerSocket ss = new ServerSocket();
				ss.setReuseAddress(true);
				ss.bind(new InetSocketAddress(lo, 20009));
				s.push.start(ss);
				running = s;
				System.setProperty(STARTED, "true");
			} catch (Exception e) {
				throw new IllegalStateException("stubserver: cannot start", e);
			}
		}
	}

	public static void main(String[] args) throws InterruptedException {
		ensureStarted();
		if (running == null) {
			System.out.println("stubserver: another JVM serves port 80 already");
			return;
		}
		System.out.println("stubserver: HTTP 80, HTTPS 443, push 20009; seed " + SEED);
		Thread.currentThread().join();
	}

	// ---- entries for tests (what the school or a teacher does), as key/value pairs

	/** Any control op with key/value pairs; returns the JSON reply. */
	public static JsonObject call(String op, String... kv) {
		ensureStarted();
		Map<String, String> p = new HashMap<>();
		for (int i = 0; i + 1 < kv.length; i += 2) {
			p.put(kv[i], kv[i + 1]);
		}
		if (running != null) {
			return running.control(op, p);
		}
		try {
			StringBuilder body = new StringBuilder();
			for (Map.Entry<String, String> e : p.entrySet()) {
				body.append(body.length() == 0 ? "" : "&").append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(e.getValue(), "UTF-8"));
			}
			HttpURLConnection c = (HttpURLConnection) new URL("http://papi.school-app.example/stub/" + op).openConnection();
			c.setDoOutput(true);
			c.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
			try (InputStream in = c.getInputStream()) {
				return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Publishes a notice (cmd classMsg, schoolMsg, classPersonalMsg, pregistMsg, sysMsg) or homework (homeworkMsg) to the seeded class; returns its noticeId. */
	public static String publish(String cmd, String title, String content) {
		return call("publish", "cmd", cmd, "title", title, "content", content).get("noticeId").getAsString();
	}

	/** Teacher teacherId writes text to parent userId about child studentId (an im line). */
	public static void teacherSays(String teacherId, String userId, String studentId, String text) {
		call("teacherSays", "teacherId", teacherId, "userId", userId, "studentId", studentId, "text", text);
	}

	/** Teacher teacherId writes text to the class group groupId (img lines). */
	public static void groupSays(String teacherId, String groupId, String text) {
		call("teacherSays", "teacherId", teacherId, "groupId", groupId, "text", text);
	}

	/** Sets a group's chat status ("0" blocked, "1" open) and tells its members (chatStatus line). */
	public static void chatStatus(String groupId, String chatStatus) {
		call("chatStatus", "groupId", groupId, "chatStatus", chatStatus);
	}

	/** Makes clientUpdate offer this version (type "1" = forced). */
	public static void release(String versionCode, String versionName, String type) {
		call("release", "versionCode", versionCode, "versionName", versionName, "type", type);
	}

	/** The code that parent/getVerifyCode last made for this phone, or null. */
	public static String verifyCode(String phone) {
		JsonElement e = call("verifyCode", "phone", phone).get("code");
		return e == null || e.isJsonNull() ? null : e.getAsString();
	}

	/** A part of the store as JSON (parents, relations, contacts, feedback, replies, chat, deliveries, notices, ...). */
	public static JsonElement state(String part) {
		return call("state", "part", part).get(part);
	}

	/** Reloads the seed (sessions stay valid). */
	public static void reset() {
		call("reset");
	}

	/** Closes every push connection, as a dropped network would. */
	public static void dropConnections() {
		call("drop");
	}

	Store store() {
		return store;
	}

	private JsonObject control(String op, Map<String, String> p) {
		Store s = store;
		switch (op) {
		case "publish":
			return s.publish(p);
		case "teacherSays":
			return s.teacherSays(p);
		case "chatStatus":
			return s.chatStatus(p);
		case "release": {
			Store.Version v = new Store.Version();
			v.versionCode = p.getOrDefault("versionCode", "2");
			v.versionName = p.getOrDefault("versionName", "2.0");
			v.type = p.getOrDefault("type", "0");
			v.description = p.getOrDefault("description", "新版本 " + v.versionName);
			s.setVersion(v, s.files.get(Store.path(s.version.apkUrl)));
			return Store.ok("ok");
		}
		case "verifyCode": {
			return Store.ok("ok", "code", s.verifyCode(p.getOrDefault("phone", "")));
		}
		case "state": {
			JsonObject o = Store.ok("ok");
			synchronized (s) {
				o.add(p.get("part"), new Gson().toJsonTree(s).getAsJsonObject().get(p.get("part")));
			}
			return o;
		}
		case "reset":
			try {
				Store n = Store.load(SEED, s.seq + 1000);
				n.push = push;
				n.sessions = s.sessions;
				n.files.putAll(s.files);
				store = n;
				return Store.ok("ok");
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		case "drop":
			push.dropAll();
			return Store.ok("ok");
		default:
			return Store.fail("1001", "unknown op " + op);
		}
	}

	// ---- HTTP

	private void serve(HttpExchange x) throws IOException {
		try {
			String path = x.getRequestURI().getPath();
			byte[] body = x.getRequestBody().readAllBytes();
			String type = String.valueOf(x.getRequestHeaders().getFirst("Content-Type"));
			Map<String, String> p = new HashMap<>();
			form(x.getRequestURI().getRawQuery(), p);
			Map<String, byte[]> files = new LinkedHashMap<>();
			if (type.startsWith("multipart/")) {
				multipart(body, type, p, files);
			} else {
				form(new String(body, StandardCharsets.UTF_8), p);
			}
			Store s = store;
			Store.Session session = session(x, s);
			if (path.startsWith("/stub/")) {
				json(x, control(path.substring(6), p));
			} else if (path.startsWith("/pc_secureproxy/service/") || path.startsWith("/pc_secureproxy/parent/")) {
				json(x, api(x, s, session, path, p));
			} else if (path.startsWith("/resource_server/uploadfile/")) {
				json(x, upload(x, s, session, path, p, files));
			} else if (path.startsWith("/files/") && s.files.containsKey(path)) {
				send(x, 200, URLConnection.guessContentTypeFromName(path), s.files.get(path));
			} else {
				String html = Pages.page(s, path, p, session);
				if (html == null) {
					send(x, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
				} else {
					send(x, 200, "text/html;charset=UTF-8", html.getBytes(StandardCharsets.UTF_8));
				}
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			json(x, Store.fail("9999", "服务器错误: " + e));
		} finally {
			x.close();
		}
	}

	private static JsonObject api(HttpExchange x, Store s, Store.Session session, String path, Map<String, String> p) {
		synchronized (s) {
			Api api = new Api(s);
			switch (path.substring(path.lastIndexOf('/') + 1)) {
			case "action":
				return api.action(session, p);
			case "login":
				Store.Session n = new Store.Session();
				JsonObject o = api.login(p, n);
				if ("1000".equals(o.get("resultCode").getAsString())) {
					n.id = UUID.randomUUID().toString().replace("-", "");
					s.sessions.put(n.id, n);
					x.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + n.id + "; Path=/");
				}
				return o;
			case "logout":
				if (session != null) {
					s.sessions.remove(session.id);
				}
				return Store.ok("已退出");
			case "studentSelect":
				return api.studentSelect(session, p.getOrDefault("studentId", ""));
			case "getVerifyCode":
				return api.getVerifyCode(p.getOrDefault("phone", ""));
			case "passwordReset":
				return api.passwordReset(p);
			default:
				return Store.fail("1001", "不支持的请求: " + path);
			}
		}
	}

	/**
	 * The upload paths: stores the first file part and answers UploadFileResp's fields ("200";
	 * "303" when the JSESSIONID sent is no longer a session). The portrait paths also set the
	 * parent's or the current child's portrait.
	 */
	private JsonObject upload(HttpExchange x, Store s, Store.Session session, String path, Map<String, String> p, Map<String, byte[]> files) {
		String cookie = String.valueOf(x.getRequestHeaders().getFirst("Cookie"));
		if (session == null && cookie.contains("JSESSIONID=")) {
			return Store.fail("303", "登录已过期");
		}
		if (files.isEmpty()) {
			return Store.fail("500", "没有文件");
		}
		synchronized (s) {
			JsonArray list = new JsonArray();
			for (Map.Entry<String, byte[]> f : files.entrySet()) {
				String file = "/files/up/" + s.next("r") + "-" + f.getKey().substring(f.getKey().indexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
				s.files.put(file, f.getValue());
				list.add(Store.obj("resourcePath", Store.FILES + file, "resourceId", file.substring(10, file.indexOf('-'))));
			}
			// the first file is the one the apply and portrait uploads send
			String id = list.get(0).getAsJsonObject().get("resourceId").getAsString();
			String url = list.get(0).getAsJsonObject().get("resourcePath").getAsString();
			String file = Store.path(url);
			String name = files.keySet().iterator().next();
			if (session != null && path.endsWith("uploadParentPortrait")) {
				s.parent(session.userId).parentPath = url;
			} else if (session != null && session.studentId != null && path.endsWith("uploadStudentPortrait")) {
				s.student(session.studentId).portraitPath = url;
			}
			String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
			return Store.obj("resultCode", "200", "resultDesc", "上传成功", "registResourceId", id, "registResourcePath", file,
					"registResourcePathAll", url, "msgId", p.getOrDefault("msgId", ""), "resourceList", list,
					"fileType", ext.matches("jpe?g|png|gif|bmp|webp") ? "4" : ext.matches("amr|mp3|aac|m4a|wav") ? "2" : ext.matches("mp4|3gp") ? "3" : "0");
		}
	}

	private static Store.Session session(HttpExchange x, Store s) {
		Matcher m = Pattern.compile("JSESSIONID=([^;\\s]+)").matcher(String.valueOf(x.getRequestHeaders().getFirst("Cookie")));
		synchronized (s) {
			return m.find() ? s.sessions.get(m.group(1)) : null;
		}
	}

	private static void form(String text, Map<String, String> p) {
		if (text == null || text.isEmpty()) {
			return;
		}
		for (String kv : text.split("&")) {
			int i = kv.indexOf('=');
			if (i > 0) {
				p.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
			}
		}
	}

	/** multipart/form-data: text parts into p, file parts into files by file name. */
	private static void multipart(byte[] body, String type, Map<String, String> p, Map<String, byte[]> files) {
		byte[] delim = ("--" + type.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1")).getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, delim, 0);
		while (pos >= 0 && pos + delim.length + 2 <= body.length && body[pos + delim.length] != '-') {
			int start = pos + delim.length + 2;
			int next = indexOf(body, delim, start);
			int end = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			if (next < 0 || end < 0) {
				return;
			}
			String headers = new String(body, start, end - start, StandardCharsets.UTF_8);
			byte[] data = Arrays.copyOfRange(body, end + 4, next - 2);
			Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
			Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
			if (file.find()) {
				files.put(files.size() + "/" + (file.group(1).isEmpty() ? "file" : file.group(1)), data);
			} else if (name.find()) {
				p.put(name.group(1), new String(data, StandardCharsets.UTF_8));
			}
			pos = next;
		}
	}

	private static int indexOf(byte[] hay, byte[] needle, int from) {
		outer: for (int i = from; i <= hay.length - needle.length; i++) {
			for (int j = 0; j < needle.length; j++) {
				if (hay[i + j] != needle[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	private static void json(HttpExchange x, JsonObject o) throws IOException {
		send(x, 200, "application/json;charset=UTF-8", o.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange x, int code, String type, byte[] data) throws IOException {
		x.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
		x.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
		try (OutputStream out = x.getResponseBody()) {
			out.write(data);
		}
	}

	private static SSLContext tls(String keystore) throws Exception {
		char[] pass = System.getProperty("stubserver.keystorePassword", "stubpass").toCharArray();
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(keystore)) {
			ks.load(in, pass);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
		kmf.init(ks, pass);
		SSLContext c = SSLContext.getInstance("TLS", "SunJSSE");
		c.init(kmf.getKeyManagers(), null, null);
		return c;
	}

	static Thread thread(Runnable r) {
		Thread t = new Thread(r, "stubserver");
		t.setDaemon(true);
		return t;
	}

	static void daemon(Runnable r) {
		thread(r).start();
	}
}
