package com.syvafen.wx.family.server;

import static org.junit.Assert.assertTrue;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TlsProbeTest {
	@Test
	public void https() throws Exception {
		stubserver.StubServer.ensureStarted();
		System.out.println("PROVIDERS " + java.util.Arrays.toString(java.security.Security.getProviders()));
		for (String url : new String[] {"https://api.example/pc_secureproxy/parent/login", "http://papi.school-app.example/pc_secureproxy/parent/login"}) {
			CloseableHttpClient client = HttpClients.custom().useSystemProperties().disableCookieManagement().build();
			HttpPost post = new HttpPost(url);
			post.setEntity(new StringEntity("phone=13800000001&password=e10adc3949ba59abbe56e057f20f883e", ContentType.APPLICATION_FORM_URLENCODED));
			try (CloseableHttpResponse r = client.execute(post)) {
				String body = EntityUtils.toString(r.getEntity(), "UTF-8");
				System.out.println("BODY1 " + body.substring(0, 60) + " " + r.getFirstHeader("Set-Cookie"));
				assertTrue(body.contains("1000"));
			}
		}
		HttpPost post2 = new HttpPost("https://api.example/pc_secureproxy/parent/login");
		post2.setEntity(new StringEntity("phone=13800000001&password=x", ContentType.APPLICATION_FORM_URLENCODED));
		String b2 = EntityUtils.toString(new DefaultHttpClient().execute(post2).getEntity(), "UTF-8");
		System.out.println("BODY2 " + b2);
		assertTrue(b2.contains("1001"));
	}
}
