package com.syvafen.wx.family.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import stubserver.StubServer;

/**
 * The notice list's load-more (NotificationListActivity) pages by the last row's sendtime and
 * msgid: pages must join without gaps or repeats, newest first, also where sendtimes are equal.
 */
public class NoticePagingTest {
	private String cookie;

	@After
	public void restoreSeed() {
		StubServer.reset();
	}

	@Test
	public void olderPagesFollowTheCursorWithoutGapsOrRepeats() throws Exception {
		StubServer.ensureStarted();
		for (int i = 0; i < 20; i++) {
			// 503's own notices; pairs share a sendtime, so the msgid must break the tie
			StubServer.call("publish", "cmd", "classPersonalMsg", "studentId", "503", "title", "t" + i, "sendtime", String.valueOf(1800000000000L + i / 2));
		}
		post("parent/login", "phone", "13800000002", "password", "e10adc3949ba59abbe56e057f20f883e");
		List<String> seen = new ArrayList<>();
		long last = Long.MAX_VALUE;
		String sendtime = null, msgid = null;
		for (int page = 0; page < 5; page++) {
			JsonObject r = sendtime == null
					? post("service/action", "cmd", "getNoticeHistoryList", "reorder", "0", "type", "1", "row", "15", "page", "0")
					: post("service/action", "cmd", "getNoticeHistoryList", "reorder", "1", "sendtime", sendtime, "msgid", msgid, "type", "1", "row", "15", "page", "0");
			if (r.getAsJsonArray("historyNoticeList").size() == 0) {
				break;
			}
			for (JsonElement e : r.getAsJsonArray("historyNoticeList")) {
				JsonObject rec = e.getAsJsonObject();
				sendtime = rec.get("sendtime").getAsString();
				msgid = rec.get("msgid").getAsString();
				assertTrue(Long.parseLong(sendtime) <= last);
				last = Long.parseLong(sendtime);
				assertTrue("repeated " + msgid, !seen.contains(msgid));
				seen.add(msgid);
			}
		}
		// the 20 published plus the seed's school and class notices of 503 (n1, n2, n3)
		assertEquals(23, seen.size());
	}

	private JsonObject post(String path, String... kv) throws Exception {
		StringBuilder body = new StringBuilder();
		for (int i = 0; i < kv.length; i += 2) {
			body.append(i == 0 ? "" : "&").append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
		}
		HttpURLConnection c = (HttpURLConnection) new URL("http://papi.school-app.example/pc_secureproxy/" + path).openConnection();
		c.setDoOutput(true);
		if (cookie != null) {
			c.setRequestProperty("Cookie", cookie);
		}
		c.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
		try (InputStream in = c.getInputStream()) {
			if (c.getHeaderField("Set-Cookie") != null) {
				cookie = c.getHeaderField("Set-Cookie").split(";")[0];
			}
			JsonObject o = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
			assertEquals(o.toString(), "1000", o.get("resultCode").getAsString());
			return o;
		}
	}
}
