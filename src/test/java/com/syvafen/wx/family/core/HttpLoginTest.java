/*
 * Drives HttpRequestUtil login and session cookies against StubServer. A wrong password fails with
 * no JSESSIONID stored, while the right one stores it. The cookie then survives being saved to
 * preferences and restored by rerunning the application's onCreate, and a later write fails once
 * cookieContiner is cleared. post turns the NetHandler callbacks into one string and blocks in
 * TestUtil.await until either callback fires.
 */
package com.syvafen.wx.family.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Message;

import com.google.gson.Gson;
import com.syvafen.wx.family.TestUtil;
import com.syvafen.wx.family.WXApplication;
import com.syvafen.wx.family.logic.model.response.CommonResp;
import com.syvafen.wx.family.logic.model.response.LoginResp;
import com.syvafen.wx.family.util.HttpRequestUtil;
import com.syvafen.wx.family.util.SecurityUtil;
import com.syvafen.wx.family.util.SharedPreferencesUtil;
import com.syvafen.wx.family.widget.NetHandler;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Login and a session write through HttpRequestUtil against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class HttpLoginTest {

	/** Sends the request and returns "success|msg" or "failed|code|msg"; the reply in last. */
	private String post(String url, Map<String, String> params, Class<? extends CommonResp> cls) {
		// Written from the handler's callback and polled by await, hence a one-element array.
		final String[] result = new String[1];
		HttpRequestUtil.sendHttpPostCommonRequest(WXApplication.getInstance(), url, params, cls, new NetHandler(false) {
			@Override
			public void onSuccess(String msg, Message m) {
				// Only the success branch keeps the parsed response, so last is stale after a
				// failure.
				last = m.obj;
				result[0] = "success|" + msg;
			}

			@Override
			public void onFailed(String code, String msg, Message m) {
				result[0] = "failed|" + code + "|" + msg;
			}
		});
		TestUtil.await(() -> result[0] != null);
		return result[0];
	}

	private Object last;

	private String login(String password) {
		Map<String, String> p = HttpRequestUtil.getCommonParams("");
		p.put("phone", "13800000001");
		// The password goes out as its SecurityUtil.MD5 digest, never in plain form.
		p.put("password", SecurityUtil.MD5(password));
		return post("parent/login", p, LoginResp.class);
	}

	private String feedback(String content) {
		Map<String, String> p = HttpRequestUtil.getCommonParams("feedback");
		p.put("content", content);
		return post("service/action", p, CommonResp.class);
	}

	@Test
	public void loginKeepsSessionForLaterWrites() {
		stubserver.StubServer.ensureStarted();
		WXApplication app = WXApplication.getInstance();
		assertEquals("failed|1001|用户名或密码错误", login("654321"));
		assertNull(app.cookieContiner.get("JSESSIONID"));

		assertEquals("success|登录成功", login("123456"));
		LoginResp resp = (LoginResp) last;
		assertEquals("3001", resp.userId);
		assertEquals(2, resp.children.size());
		assertFalse(app.cookieContiner.get("JSESSIONID").isEmpty());

		// the session survives a restart: cookies saved as the main screen saves them, then restored
		SharedPreferencesUtil.saveSharedPreferences(app, "sp_key_login_cookie", new Gson().toJson(app.cookieList));
		// Both in-memory cookie stores are emptied, so the following write can only succeed if
		// onCreate restores the session from the saved JSON.
		app.cookieContiner.clear();
		app.cookieList.clear();
		app.onCreate();

		// nanoTime makes the content unique, so the state check finds this run's feedback and not
		// an earlier one.
		String content = "core test " + System.nanoTime();
		assertEquals("success|反馈成功", feedback(content));
		assertTrue(stubserver.StubServer.state("feedback").toString().contains(content));

		// Clearing cookieContiner alone makes the write fail with 1002, even though cookieList
		// still holds the cookie.
		app.cookieContiner.clear();
		assertEquals("failed|1002|登录已过期，请重新登录", feedback("no session"));
	}
}
