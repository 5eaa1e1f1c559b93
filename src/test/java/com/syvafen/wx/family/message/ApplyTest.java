/*
 * Drives the registration screen ApplyWebViewActivty under Robolectric. It covers the URL the
 * screen loads, the JS interface's image viewer and how the WebViewClient routes app, own-site and
 * foreign links. It also covers a photo upload that passes through a picker dialog,
 * CompressPhotoActivity, an upload and a javascript callback. Every step is fed by hand, with
 * intents taken from TestUtil.nextStarted and results delivered with receiveResult.
 */
package com.syvafen.wx.family.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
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
import org.robolectric.android.controller.ActivityController;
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
		// The first loaded URL must carry the user id and the current JSESSIONID, and no
		// "phone=null" from a missing phone.
		String url = shadowOf(web).getLastLoadedUrl();
		assertTrue(url, url.contains("userId=3002") && url.contains("sessionId="
				+ WXApplication.getInstance().cookieContiner.get("JSESSIONID")));
		assertFalse(url, url.contains("phone=null"));

		// JS.showImage skips non-http images before the tapped one only
		((ApplyWebViewActivty.WebviewUtil) shadowOf(web).getJavascriptInterface("JS"))
				.showImage("2", new String[] { "http://a.example/1.png", "data:x", "http://a.example/3.png", "" });
		// With index 2 tapped, only "data:x" before it is skipped, so the viewer opens at 1; the
		// empty entry after the tap does not shift it.
		Intent images = TestUtil.nextStarted(a);
		assertEquals(ImagesActivity.class.getName(), images.getComponent().getClassName());
		assertEquals(1, images.getIntExtra("index", -1));

		WebViewClient client = shadowOf(web).getWebViewClient();
		// An app upload link opens the photo dialog, and choosing local starts the gallery.
		client.shouldOverrideUrlLoading(web, "http://app/uploadimg?proId=1&schoolId=1&userId=3002");
		ShadowDialog.getLatestDialog().findViewById(R.id.photo_choose_local).performClick();
		Intent pick = TestUtil.nextStarted(a);
		// A real 40x30 PNG is needed because the compress screen rewrites it and picPath must
		// point to a non-empty file.
		File png = File.createTempFile("photo", ".png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// The gallery URI comes back as the "uri" extra of the CompressPhotoActivity intent.
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
		Intent compress = TestUtil.nextStarted(a);
		assertEquals(Uri.fromFile(png).toString(), compress.getStringExtra("uri"));
		CompressPhotoActivity c = (CompressPhotoActivity) TestUtil.start(compress);
		c.findViewById(R.id.common_title_right).performClick();
		Intent result = shadowOf(c).getResultIntent();
		assertTrue(new File(result.getStringExtra("picPath")).length() > 0);
		shadowOf(a).receiveResult(compress, Activity.RESULT_OK, result);
		// After the upload the page is called back through a javascript:androidInteractive( URL;
		// for this upload kind its argument is a "/files/up/ path.
		TestUtil.await(() -> String.valueOf(shadowOf(web).getLastLoadedUrl()).startsWith("javascript:androidInteractive("));
		assertTrue(shadowOf(web).getLastLoadedUrl(), shadowOf(web).getLastLoadedUrl().contains("\"/files/up/"));

		// A fresh screen checks that the app's end link finishes the activity.
		ApplyWebViewActivty other = Robolectric.buildActivity(ApplyWebViewActivty.class).setup().get();
		WebView otherWeb = (WebView) other.findViewById(R.id.apply_webview);
		shadowOf(otherWeb).getWebViewClient().shouldOverrideUrlLoading(otherWeb, "http://app/end");
		assertTrue(other.isFinishing());
		// With the session cookie replaced, replaying the same compress result makes the upload
		// fail as expired, so the screen opens LoginActivity and shows the re-login toast.
		WXApplication.getInstance().cookieContiner.put("JSESSIONID", "expired");
		shadowOf(a).receiveResult(compress, Activity.RESULT_OK, result);
		Intent login = TestUtil.nextStarted(a);
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		assertEquals("长时间未登录，请重新登录", ShadowToast.getTextOfLatestToast());

	}

	@Test
	public void otherSitesOpenOutsideAndAPhotoOutlivesTheScreen() throws Exception {
		TestUtil.login("13800000002", "123456");
		ActivityController<ApplyWebViewActivty> first = Robolectric.buildActivity(ApplyWebViewActivty.class).setup();
		ApplyWebViewActivty a = first.get();
		WebView web = (WebView) a.findViewById(R.id.apply_webview);
		WebViewClient client = shadowOf(web).getWebViewClient();
		String own = "http://portal.example/pc_secureproxy/regist_resource/mobile/ph_my_register.html?flagApp=1";
		// A registration-site link loads inside the WebView. A foreign link goes out as an
		// ACTION_VIEW intent, and the WebView keeps its last URL.
		client.shouldOverrideUrlLoading(web, own);
		assertEquals(own, shadowOf(web).getLastLoadedUrl());
		client.shouldOverrideUrlLoading(web, "http://www.example.org/news.html");
		Intent browser = TestUtil.nextStarted(a);
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://www.example.org/news.html", browser.getDataString());
		assertEquals(own, shadowOf(web).getLastLoadedUrl());

		// the picker is in front when the system ends the screen: a new one takes its result
		client.shouldOverrideUrlLoading(web, "http://app/uploadportrait?schoolId=1");
		ShadowDialog.getLatestDialog().findViewById(R.id.photo_choose_local).performClick();
		Intent pick = TestUtil.nextStarted(a);
		Bundle saved = new Bundle();
		// Pausing, saving state, stopping and destroying the screen mirrors the system ending it
		// while the picker is in front. The new screen is built from that bundle and receives the
		// pick result.
		first.pause().saveInstanceState(saved).stop().destroy();
		ApplyWebViewActivty b = Robolectric.buildActivity(ApplyWebViewActivty.class).setup(saved).get();
		WebView bWeb = (WebView) b.findViewById(R.id.apply_webview);
		File png = File.createTempFile("photo", ".png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		shadowOf(b).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
		Intent compress = TestUtil.nextStarted(b);
		CompressPhotoActivity c = (CompressPhotoActivity) TestUtil.start(compress);
		c.findViewById(R.id.common_title_right).performClick();
		shadowOf(b).receiveResult(compress, Activity.RESULT_OK, shadowOf(c).getResultIntent());
		// still a portrait: the page gets its full URL
		TestUtil.await(() -> String.valueOf(shadowOf(bWeb).getLastLoadedUrl()).startsWith("javascript:androidInteractive(\"http://"));
	}
}
