/*
 * Sends form POSTs and GETs to the school server off the main thread and delivers the parsed reply
 * through a Handler. The send methods build the address with buildUrl. send attaches the current
 * Cookie header and starts a worker thread. execute runs the request on a fresh client, stores any
 * Set-Cookie values in WXApplication, then parses the body into the caller's CommonResp subclass.
 * That cookie store is shared state: every reply can change what the next request sends.
 */
package com.syvafen.wx.family.util;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.syvafen.wx.family.WXApplication;
import com.syvafen.wx.family.logic.global.HttpAddressProperties;
import com.syvafen.wx.family.logic.global.SecodeCookie;
import com.syvafen.wx.family.logic.model.response.CommonResp;
import com.syvafen.wx.family.logic.request.JsonUtils;
import com.syvafen.wx.family.widget.NetHandler;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;


/**
 * 与学校服务器的 HTTP 通信。请求在工作线程里发出，带上保存的 cookie，收到的 cookie 记入
 * WXApplication；应答按调用方的 Resp 类解析后发给 handler：what 1000（obj 为 Resp）、
 * 2000 超时、500 网络错误、9999 其他错误。
 */
public class HttpRequestUtil {
	private static final String TAG = "HttpRequestUtil";
	/**
	 * Milliseconds, used for connecting, for socket reads and for waiting on a pooled connection.
	 */
	private static final int TIMEOUT = 15000;

	/** 每个请求都带的参数：cmd（为空时不带） */
	public static Map<String, String> getCommonParams(String cmd) {
		// A new mutable map on each call, so callers can add their own fields.
		Map<String, String> params = new HashMap<String, String>();
		if (!TextUtils.isEmpty(cmd)) {
			params.put("cmd", cmd);
		}
		return params;
	}

	public static void sendHttpPostCommonRequest(Context context, String url, Map<String, String> params,
			Class<? extends CommonResp> cls, Handler handler) {
		// Relative addresses default to plain http here.
		sendHttpPostCommonRequest(context, url, params, cls, handler, false);
	}

	/**
	 * @param https 相对路径时用 https 和 BASE_HTTPS_URL
	 */
	public static void sendHttpPostCommonRequest(Context context, String url, Map<String, String> params,
			Class<? extends CommonResp> cls, Handler handler, boolean https) {
		HttpPost post = new HttpPost(buildUrl(url, https));
		// A null params map sends an empty form body.
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		if (params != null) {
			for (Map.Entry<String, String> entry : params.entrySet()) {
				pairs.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
			}
		}
		// Values are URL-encoded as UTF-8 so that Chinese text reaches the server intact.
		post.setEntity(new UrlEncodedFormEntity(pairs, StandardCharsets.UTF_8));
		send(post, cls, handler);
	}

	public static void sendHttpGetCommonRequest(Context context, String url, Class<? extends CommonResp> cls,
			Handler handler) {
		// GET always uses http for relative addresses.
		send(new HttpGet(buildUrl(url, false)), cls, handler);
	}

	/** "http" 开头的地址原样使用，否则接在域名和 PATH_PRE 后面 */
	static String buildUrl(String url, boolean https) {
		if (url.startsWith("http")) {
			return url;
		}
		return (https ? "https://" + HttpAddressProperties.BASE_HTTPS_URL : "http://" + HttpAddressProperties.BASE_HTTP_URL)
				+ HttpAddressProperties.PATH_PRE + url;
	}

	/** 在调用时取 cookie 快照（之后的登出清空 cookie 也不影响本请求），再交给工作线程 */
	private static void send(final HttpRequestBase request, final Class<? extends CommonResp> cls, final Handler handler) {
		// An empty result leaves out the header entirely instead of sending a blank Cookie.
		String cookie = cookieHeader();
		if (cookie.length() > 0) {
			request.setHeader("Cookie", cookie);
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				Object obj = null;
				int what;
				try {
					// Both timeout types are IOException subclasses, so they have to be caught
					// before IOException for the timeout code to be reported.
					obj = execute(request, cls);
					what = NetHandler.WHAT_RESPONSE;
				} catch (ConnectTimeoutException e) {
					what = NetHandler.WHAT_TIMEOUT;
				} catch (SocketTimeoutException e) {
					what = NetHandler.WHAT_TIMEOUT;
				} catch (IOException e) {
					what = NetHandler.WHAT_NETWORK_ERROR;
				} catch (Throwable e) {
					what = NetHandler.WHAT_OTHER_ERROR;
				}
				if (what != NetHandler.WHAT_RESPONSE) {
					LogX.getInstance().e(TAG, request.getURI() + " failed: " + what);
				}
				// With a null handler the request still runs, but nobody hears the outcome.
				if (handler != null) {
					// The message carries the outcome code as what and the response, or null, as
					// obj; handleMessage runs on the handler's own thread, not this worker.
					handler.sendMessage(handler.obtainMessage(what, obj));
				}
			}
		}).start();
	}

	private static CommonResp execute(HttpRequestBase request, Class<? extends CommonResp> cls) throws Exception {
		// A new client per request, closed in finally, so no connections are kept between calls.
		CloseableHttpClient client = createClient();
		try {
			HttpResponse response = client.execute(request);
			// Cookies are stored before the status check, so even an error reply can update the
			// session.
			saveCookies(response);
			// The whole body is read as a string, using UTF-8 when the reply names no charset.
			String body = EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
			// Any status of 300 or higher becomes an IOException and so is reported as a network
			// error.
			if (response.getStatusLine().getStatusCode() >= 300) {
				throw new IOException("HTTP " + response.getStatusLine().getStatusCode());
			}
			// Gson maps the body onto the caller's class, then JsonUtils checks the same body as a
			// raw JSONObject; a body that is not a JSON object fails here and is reported as an
			// other error.
			CommonResp resp = new Gson().fromJson(body, cls);
			JsonUtils.checkHasVerifyError(resp, new JSONObject(body));
			return resp;
		} finally {
			client.close();
		}
	}

	/** HttpClient 4.5 without its cookie handling (the Cookie header is set by hand). */
	public static CloseableHttpClient createClient() {
		RequestConfig config = RequestConfig.custom().setConnectTimeout(TIMEOUT).setSocketTimeout(TIMEOUT)
				.setConnectionRequestTimeout(TIMEOUT).build();
		// Cookie management is disabled, so the client neither stores nor sends cookies itself;
		// the header from cookieHeader is the only one sent.
		return HttpClients.custom().disableCookieManagement().setDefaultRequestConfig(config).build();
	}

	/** 把应答体写入 file（下载用）；百分比每变一次发给 handler（可为 null）：what 为 progressWhat，arg1 与 obj 为 0-100 */
	public static void saveEntity(HttpEntity entity, File file, Handler handler, int progressWhat) throws IOException {
		// getContentLength is negative when the length is unknown, and progress then stays at 0.
		long total = entity.getContentLength();
		long done = 0;
		int percent = -1;
		InputStream in = entity.getContent();
		OutputStream out = new FileOutputStream(file);
		try {
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
				done += n;
				// For 40000 of 160000 bytes this gives 40000 * 100 / 160000 = 25; done * 100 is a
				// long, so large files do not overflow.
				int p = total > 0 ? (int) (done * 100 / total) : 0;
				// A message goes out only when the integer percent changes; because percent starts
				// at -1 the first chunk always reports, and at most 101 messages are sent.
				if (p != percent && handler != null) {
					handler.sendMessage(handler.obtainMessage(progressWhat, p, 0, Integer.valueOf(p)));
				}
				percent = p;
			}
		} finally {
			// The streams are closed in finally, so a failed read or write does not leave the file
			// open.
			out.close();
			in.close();
		}
	}

	/** 保存的 cookie 组成的 Cookie 头（上传也用） */
	public static String cookieHeader() {
		StringBuilder sb = new StringBuilder();
		WXApplication app = WXApplication.getInstance();
		if (app != null) {
			// Stored name=value pairs are joined in the map's iteration order, followed by the two
			// SecodeCookie values when present; a=1 and b=2 give "a=1; b=2".
			for (Map.Entry<String, String> entry : app.cookieContiner.entrySet()) {
				append(sb, entry.getKey() + "=" + entry.getValue());
			}
		}
		append(sb, SecodeCookie.getSecodeCookie());
		append(sb, SecodeCookie.getSecureCookie());
		return sb.toString();
	}

	private static void append(StringBuilder sb, String cookie) {
		// Null or empty pieces are skipped, and "; " goes only between pieces, never at the start.
		if (!TextUtils.isEmpty(cookie)) {
			sb.append(sb.length() > 0 ? "; " : "").append(cookie);
		}
	}

	/** Set-Cookie 的 name=value 记入 cookieContiner 和 cookieList */
	private static void saveCookies(HttpResponse response) {
		WXApplication app = WXApplication.getInstance();
		// Without an application instance there is nowhere to store cookies, so they are dropped.
		if (app == null) {
			return;
		}
		for (Header header : response.getHeaders("Set-Cookie")) {
			String value = header.getValue();
			// Only the part before the first semicolon is kept, which drops attributes such as
			// Path or Expires; a header without a semicolon is kept whole.
			int end = value.indexOf(';');
			app.addCookie(end < 0 ? value : value.substring(0, end));
		}
	}
}
