package com.syvafen.wx.family.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.syvafen.wx.family.R;
import com.syvafen.wx.family.TestUtil;
import com.syvafen.wx.family.WXApplication;
import com.syvafen.wx.family.ui.message.ApplyWebViewActivty;
import com.syvafen.wx.family.ui.photo.CompressPhotoActivity;
import com.syvafen.wx.family.ui.photo.ImagesActivity;
import com.syvafen.wx.family.ui.pc.LoginActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import stubserver.StubServer;

/** The registration page: its session URL, JS bridge, app links and photo upload. */
@RunWith(RobolectricTestRunner.class)
public class ApplyTest {

	@After
	public void reset() {
		StubServer.reset();
	}

	@Test
	public void applyPageUploadsPhotosAndSendsExpiredSessionsToLogin() throws Exception {
		TestUtil.login("13800000002", "123456");
		ApplyWebViewActivty a = Robolectric.buildActivity(ApplyWebViewActivty.class).setup().get();
		WebView web = (WebView) a.findViewById(R.id.apply_webview);
		String url = shadowOf(web).getLastLoadedUrl();
		assertTrue(url, url.contains("userId=3002") && url.contains("sessionId="
				+ WXApplication.getInstance().cookieContiner.get("JSESSIONID")));
		assertFalse(url, url.contains("phone=null"));

		// JS.showImage skips non-http images before the tapped one only
		((ApplyWebViewActivty.WebviewUtil) shadowOf(web).getJavascriptInterface("JS"))
				.showImage("2", new String[] { "http://a.example/1.png", "data:x", "http://a.example/3.png", "" });
		Intent images = TestUtil.nextStarted(a);
		assertEquals(ImagesActivity.class.getName(), images.getComponent().getClassName());
		assertEquals(1, images.getIntExtra("index", -1));

		WebViewClient client = shadowOf(web).getWebViewClient();
		client.shouldOverrideUrlLoading(web, "http://app/uploadimg?proId=1&schoolId=1&userId=3002");
		ShadowDialog.getLatestDialog().findViewById(R.id.photo_choose_local).performClick();
		Intent pick = TestUtil.nextStarted(a);
		File png = File.createTempFile("photo", ".png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
		Intent compress = TestUtil.nextStarted(a);
		assertEquals(Uri.fromFile(png).toString(), compress.getStringExtra("uri"));
		CompressPhotoActivity c = (CompressPhotoActivity) TestUtil.start(compress);
		c.findViewById(R.id.common_title_right).performClick();
		Intent result = shadowOf(c).getResultIntent();
		assertTrue(new File(result.getStringExtra("picPath")).length() > 0);
		shadowOf(a).receiveResult(compress, Activity.RESULT_OK, result);
		TestUtil.await(() -> String.valueOf(shadowOf(web).getLastLoadedUrl()).startsWith("javascript:androidInteractive("));
		assertTrue(shadowOf(web).getLastLoadedUrl(), shadowOf(web).getLastLoadedUrl().contains("\"/files/up/"));

		ApplyWebViewActivty other = Robolectric.buildActivity(ApplyWebViewActivty.class).setup().get();
		WebView otherWeb = (WebView) other.findViewById(R.id.apply_webview);
		shadowOf(otherWeb).getWebViewClient().shouldOverrideUrlLoading(otherWeb, "http://app/end");
		assertTrue(other.isFinishing());
		WXApplication.getInstance().cookieContiner.put("JSESSIONID", "expired");
		shadowOf(a).receiveResult(compress, Activity.RESULT_OK, result);
		Intent login = TestUtil.nextStarted(a);
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		assertEquals("长时间未登录，请重新登录", ShadowToast.getTextOfLatestToast());

	}
}
