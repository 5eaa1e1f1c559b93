/*
 * Checks the homework list, its grouping by day, paging and deletion, and the homework detail
 * against StubServer, reusing NoticeTest's row helpers. Each test resets StubServer and logs in
 * itself, and teardown resets again. The starting data holds 2 homework, so each count is that
 * plus what the test publishes; the list shows 15 rows a page, newest first.
 */
package com.syvafen.wx.family.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;

import com.syvafen.wx.family.R;
import com.syvafen.wx.family.TestUtil;
import com.syvafen.wx.family.WXApplication;
import com.syvafen.wx.family.ui.message.WorkActivity;
import com.syvafen.wx.family.ui.message.WorkDetailActivity;
import com.syvafen.wx.family.ui.message.view.WorkPagerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** Homework list grouped by day, and its detail. */
@RunWith(RobolectricTestRunner.class)
public class WorkTest {

	@After
	public void reset() {
		StubServer.reset();
	}

	@Test
	public void listGroupedByDayAndDetail() {
		StubServer.ensureStarted();
		StubServer.reset();
		TestUtil.login("13800000002", "123456");
		StubServer.publish("homeworkMsg", "英语作业", "<p>听写单词</p>");
		StubServer.publish("homeworkMsg", "美术作业", "<p>画一幅画</p>");
		WorkActivity a = Robolectric.buildActivity(WorkActivity.class).setup().get();
		// 2 published plus the 2 starting homework give 4 rows.
		TestUtil.await(() -> NoticeTest.count(a) == 4);
		ListAdapter rows = ((HeaderViewListAdapter) NoticeTest.lv(a).getAdapter()).getWrappedAdapter();
		// The date header shows on the first row of each day: the two new rows share a day, and
		// each older row begins its own.
		int[] header = { View.VISIBLE, View.GONE, View.VISIBLE, View.VISIBLE };
		for (int i = 0; i < 4; i++) {
			View row = rows.getView(i, null, NoticeTest.lv(a));
			assertEquals("row " + i, header[i], row.findViewById(R.id.work_list_item_date_view).getVisibility());
		}
		assertEquals("美术作业", NoticeTest.item(a, 0).notice.title);

		NoticeTest.lv(a).performItemClick(null, NoticeTest.lv(a).getHeaderViewsCount(), 0);
		Intent open = TestUtil.nextStarted(a);
		WorkDetailActivity d = (WorkDetailActivity) TestUtil.start(open);
		TestUtil.await(() -> NoticeTest.html(d).contains("美术作业"));
		assertTrue(NoticeTest.html(d).contains("画一幅画"));
		assertTrue(d.findViewById(R.id.work_reply_send).isShown());
	}

	@Test
	public void detailHandsSoundBackWhenHidden() throws Exception {
		StubServer.ensureStarted();
		StubServer.reset();
		TestUtil.login("13800000002", "123456");
		WorkActivity a = Robolectric.buildActivity(WorkActivity.class).setup().get();
		// Only the 2 starting homework are present, so the list is awaited at 2 before the first
		// row is opened.
		TestUtil.await(() -> NoticeTest.count(a) == 2);
		NoticeTest.lv(a).performItemClick(null, NoticeTest.lv(a).getHeaderViewsCount(), 0);
		NoticeTest.coverThenHide(TestUtil.nextStarted(a));
	}

	@Test
	public void detailPlaysTheVideoShowsNoScriptsAndOpensLinksOutside() {
		StubServer.ensureStarted();
		StubServer.reset();
		TestUtil.login("13800000002", "123456");
		String video = "http://pic.school-app.example/files/video/v1.mp4";
		// The content carries a video tag with a poster, a script and a link; the detail must drop
		// the script, start the video screen through the page's JS bridge, and hand the link to a
		// browser.
		StubServer.publish("homeworkMsg", "美术作业", "<p><video src=\"" + video + "\" image-src=\"http://pic.school-app.example/files/video/v1.jpg\"></video></p>"
				+ "<p>看完画一幅画</p><script src=\"http://count.example/c.js\"></script><p><a href=\"http://art.example/\">范画</a></p>");
		WorkActivity a = Robolectric.buildActivity(WorkActivity.class).setup().get();
		TestUtil.await(() -> NoticeTest.count(a) == 3);
		NoticeTest.lv(a).performItemClick(null, NoticeTest.lv(a).getHeaderViewsCount(), 0);
		WorkDetailActivity d = (WorkDetailActivity) TestUtil.start(TestUtil.nextStarted(a));
		TestUtil.await(() -> NoticeTest.html(d).contains("看完画一幅画"));
		assertFalse(NoticeTest.html(d), NoticeTest.html(d).contains("c.js"));
		WebView web = (WebView) d.findViewById(R.id.work_detail_webview);
		((WorkPagerView.WebviewUtil) shadowOf(web).getJavascriptInterface("JS")).playVideo();
		assertEquals(video, TestUtil.nextStarted(d).getStringExtra("path"));
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://art.example/");
		Intent browser = TestUtil.nextStarted(d);
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://art.example/", browser.getDataString());
	}

	/** Logs in as 13800000002 with 14 more homework (16 in all) and opens the list on its first 15 rows. */
	private static WorkActivity firstPageOfSixteen() {
		StubServer.ensureStarted();
		StubServer.reset();
		TestUtil.login("13800000002", "123456");
		// 14 published plus the 2 starting homework make 16, one more than a page, so the list
		// first shows 15.
		for (int i = 0; i < 14; i++) {
			StubServer.publish("homeworkMsg", "作业" + i, "<p>练习</p>");
		}
		WorkActivity a = Robolectric.buildActivity(WorkActivity.class).setup().get();
		TestUtil.await(() -> NoticeTest.count(a) == 15);
		return a;
	}

	@Test
	public void deleteAfterLoadMoreKeepsTheOtherLoadedRows() {
		WorkActivity a = firstPageOfSixteen();
		a.findViewById(R.id.xlistview_footer_content).performClick();
		TestUtil.await(() -> NoticeTest.count(a) == 16);
		ListAdapter rows = ((HeaderViewListAdapter) NoticeTest.lv(a).getAdapter()).getWrappedAdapter();
		// Deleting the newest row after load-more leaves 15 with both pages kept: the next newest
		// is first and the oldest starting homework is last.
		rows.getView(0, null, NoticeTest.lv(a)).findViewById(R.id.work_delele).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.apply_cancel_dialog_confirm).performClick();
		TestUtil.await(() -> NoticeTest.count(a) == 15);
		assertEquals("作业12", NoticeTest.item(a, 0).notice.title);
		assertEquals("语文作业", NoticeTest.item(a, 14).notice.title);
	}

	@Test
	public void pagingHoldsThroughFailedLoadMoreReloadAndRefresh() {
		WorkActivity a = firstPageOfSixteen();
		String session = WXApplication.getInstance().cookieContiner.remove("JSESSIONID");
		// With the session removed the load-more fails; once it is restored, a refresh must give
		// page 1 and the next load-more add the 16th row, so the failed call left paging
		// unchanged.
		a.findViewById(R.id.xlistview_footer_content).performClick();
		TestUtil.await(() -> "登录已过期，请重新登录".equals(ShadowToast.getTextOfLatestToast()));
		WXApplication.getInstance().cookieContiner.put("JSESSIONID", session);
		NoticeTest.refresh(a);
		assertEquals(15, NoticeTest.count(a));
		a.findViewById(R.id.xlistview_footer_content).performClick();
		TestUtil.await(() -> NoticeTest.count(a) == 16);
		// a new homework reloads both pages; a refresh shows page 1 once
		a.sendBroadcast(new Intent("wx_family_notification_msg"));
		// Idling the main looper runs the reload that the broadcast triggers; 16 rows means both
		// loaded pages came back, and a refresh then returns to 15.
		ShadowLooper.idleMainLooper();
		assertEquals(16, NoticeTest.count(a));
		NoticeTest.refresh(a);
		assertEquals(15, NoticeTest.count(a));
	}
}
