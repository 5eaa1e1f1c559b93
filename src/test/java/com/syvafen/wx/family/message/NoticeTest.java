/*
 * Exercises the notice list, its paging and deletion, and the notice detail for one logged-in
 * parent against StubServer. The static helpers read rows through the HeaderViewListAdapter, build
 * local rows for NotificationMsgDBHelper, find a delivery in the server state and read a detail
 * page's HTML; ShareAndVideoTest and WorkTest reuse them. Every test runs after a reset and a
 * fresh login and resets again afterwards, so rows published or deleted in one test do not reach
 * the next. Server-backed lists load asynchronously and are awaited, while the system list reads
 * the local store and is checked at once.
 */
package com.syvafen.wx.family.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.syvafen.wx.family.R;
import com.syvafen.wx.family.TestUtil;
import com.syvafen.wx.family.WXApplication;
import com.syvafen.wx.family.logic.model.MsgContentItem;
import com.syvafen.wx.family.logic.model.MsgNoticeItem;
import com.syvafen.wx.family.service.database.NotificationMsgDBHelper;
import com.syvafen.wx.family.ui.message.NotificationDetailActivity;
import com.syvafen.wx.family.ui.message.NotificationListActivity;
import com.syvafen.wx.family.widget.swipe.SwipeRefreshListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubserver.StubServer;

/** Notice center, delete and detail, as parent 3002 (one child, 503) sees them. */
@RunWith(RobolectricTestRunner.class)
public class NoticeTest {

	/**
	 * Starts StubServer if needed and resets it before logging in, so the session belongs to the
	 * starting data.
	 */
	@Before
	public void login() {
		StubServer.ensureStarted();
		StubServer.reset();
		TestUtil.login("13800000002", "123456");
	}

	@After
	public void reset() {
		StubServer.reset();
	}

	/**
	 * The title extra picks the list: in these tests schoolMsg loads from the server and sysMsg
	 * from the local store.
	 */
	static NotificationListActivity list(String title) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), NotificationListActivity.class).putExtra("title", title);
		return Robolectric.buildActivity(NotificationListActivity.class, i).setup().get();
	}

	static ListView lv(android.app.Activity a) {
		return (ListView) a.findViewById(R.id.newmessage_listview);
	}

	/**
	 * The list wraps its adapter to add header and footer views; unwrapping counts only data rows,
	 * and item() indexes from the first data row.
	 */
	static int count(android.app.Activity a) {
		return ((HeaderViewListAdapter) lv(a).getAdapter()).getWrappedAdapter().getCount();
	}

	static MsgContentItem item(android.app.Activity a, int i) {
		return (MsgContentItem) ((HeaderViewListAdapter) lv(a).getAdapter()).getWrappedAdapter().getItem(i);
	}

	/**
	 * Builds a minimal local row whose sendtime defaults to "1"; the first test raises it for its
	 * cached row.
	 */
	static MsgContentItem local(String cmd, String title) {
		MsgContentItem m = new MsgContentItem();
		m.cmd = cmd;
		m.sendtime = "1";
		m.notice = new MsgNoticeItem();
		m.notice.title = title;
		return m;
	}

	/** The delivery of a notice to parent 3002, as the stand-in stores it. */
	static com.google.gson.JsonObject delivery(String noticeId) {
		// Scans every delivery for the notice and parent 3002 and returns null when none matches,
		// so a caller's get() then throws instead of passing.
		for (JsonElement e : StubServer.state("deliveries").getAsJsonArray()) {
			if (e.getAsJsonObject().get("noticeId").getAsString().equals(noticeId)
					&& e.getAsJsonObject().get("userId").getAsString().equals("3002")) {
				return e.getAsJsonObject();
			}
		}
		return null;
	}

	@Test
	public void noticeCenterShowsCacheThenServerPagesAndSysMsgFromStore() {
		// Adds 15 notices on top of the 3 in the starting data; newest ends as the id of the last
		// one published, whose row is first on screen.
		String newest = null;
		for (int i = 0; i < 15; i++) {
			newest = StubServer.publish("classMsg", "通知" + i, "<p>内容</p>");
		}
		NotificationMsgDBHelper db = new NotificationMsgDBHelper(RuntimeEnvironment.getApplication(), "3002");
		MsgContentItem cached = local("classMsg503", "缓存通知");
		cached.sendtime = "9999999999999";
		db.insert(cached);
		// the server refuses (no session): the cache stays on screen
		String session = WXApplication.getInstance().cookieContiner.remove("JSESSIONID");
		NotificationListActivity stale = list("schoolMsg");
		TestUtil.await(() -> "登录已过期，请重新登录".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("缓存通知", item(stale, 0).notice.title);
		WXApplication.getInstance().cookieContiner.put("JSESSIONID", session);
		NotificationListActivity a = list("schoolMsg");
		// A page holds 15 rows, newest first, so the first load shows only the published notices;
		// the footer click adds the last 3, leaving item 17 as the oldest.
		TestUtil.await(() -> count(a) == 15 && "通知14".equals(item(a, 0).notice.title));
		a.findViewById(R.id.xlistview_footer_content).performClick();
		TestUtil.await(() -> count(a) == 18);
		assertEquals("元旦放假通知", item(a, 17).notice.title);
		// a delete asks first, then keeps every other loaded row
		View row = ((HeaderViewListAdapter) lv(a).getAdapter()).getWrappedAdapter().getView(0, null, lv(a));
		row.findViewById(R.id.notification_item_delete).performClick();
		assertEquals(18, count(a));
		ShadowDialog.getLatestDialog().findViewById(R.id.apply_cancel_dialog_confirm).performClick();
		// 18 minus the deleted newest row leaves 17: the next notice moves to the top, the oldest
		// stays last, and the server marks the delivery deleted.
		TestUtil.await(() -> count(a) == 17);
		assertTrue(delivery(newest).get("deleted").getAsBoolean());
		assertEquals("通知13", item(a, 0).notice.title);
		assertEquals("元旦放假通知", item(a, 16).notice.title);

		NotificationListActivity sys = list("sysMsg");
		// With an empty store the system list shows no rows and its empty-state text; a list built
		// after the insert reads the new row.
		assertEquals(0, count(sys));
		TextView empty = (TextView) sys.findViewById(R.id.m00_txt_load_failed_next_operate);
		assertTrue(empty.isShown());
		assertEquals("哎呀!啥通知也没有...", empty.getText().toString());
		db.insert(local("sysMsg", "系统消息"));
		assertEquals("系统消息", item(list("sysMsg"), 0).notice.title);
	}

	/** Pulls the list to refresh and waits for the answer. */
	static void refresh(android.app.Activity a) {
		((SwipeRefreshListView.IXListViewListener) ReflectionHelpers.getField(lv(a), "mListener")).onRefresh();
		// onRefresh is called on the listener read from the private mListener field, as a pull
		// would; completion means no dialog is showing, so if none was ever shown this returns at
		// once.
		TestUtil.await(() -> ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void failedLoadMoreLeavesPagingAsItWas() {
		for (int i = 0; i < 15; i++) {
			StubServer.publish("classMsg", "通知" + i, "<p>内容</p>");
		}
		NotificationListActivity a = list("schoolMsg");
		TestUtil.await(() -> count(a) == 15 && "通知14".equals(item(a, 0).notice.title));
		// The session is dropped only after the first page has loaded, so only the load-more
		// fails.
		String session = WXApplication.getInstance().cookieContiner.remove("JSESSIONID");
		a.findViewById(R.id.xlistview_footer_content).performClick();
		TestUtil.await(() -> "登录已过期，请重新登录".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		WXApplication.getInstance().cookieContiner.put("JSESSIONID", session);
		// a refresh shows page 1 once, and the next load-more the page after it
		refresh(a);
		// 15 rows after the refresh and 18 after the next load-more show that the failed load-more
		// did not advance the page.
		assertEquals(15, count(a));
		a.findViewById(R.id.xlistview_footer_content).performClick();
		TestUtil.await(() -> count(a) == 18);
		assertEquals("元旦放假通知", item(a, 17).notice.title);
	}

	@Test
	public void sysMsgKeepsItsLoadedPagesUntilRefresh() {
		NotificationMsgDBHelper db = new NotificationMsgDBHelper(RuntimeEnvironment.getApplication(), "3002");
		for (int i = 0; i < 16; i++) {
			db.insert(local("sysMsg", "系统消息" + i));
		}
		NotificationListActivity a = list("sysMsg");
		// The system list reads the store synchronously, so the second page with its one row is
		// there without waiting.
		a.findViewById(R.id.xlistview_footer_content).performClick();
		assertEquals(16, count(a));
		// a new message reloads both pages; a refresh shows page 1 once
		a.sendBroadcast(new Intent("wx_family_notification_msg"));
		// Idling the main looper delivers the broadcast and runs the reload before the count is
		// checked; 16 means both loaded pages came back.
		ShadowLooper.idleMainLooper();
		assertEquals(16, count(a));
		refresh(a);
		assertEquals(15, count(a));
	}

	@Test
	public void detailMarksReadAndSendsReplies() throws Exception {
		NotificationListActivity a = list("schoolMsg");
		TestUtil.await(() -> count(a) == 3);
		assertEquals("0", item(a, 0).isRead);
		lv(a).performItemClick(null, lv(a).getHeaderViewsCount(), 0);
		Intent open = TestUtil.nextStarted(a);
		NotificationDetailActivity d = (NotificationDetailActivity) TestUtil.start(open);
		// Opening the notice marks the delivery read on the server and turns the list row to "1";
		// both are awaited together.
		TestUtil.await(() -> delivery("n3").get("read").getAsBoolean() && "1".equals(item(a, 0).isRead));
		// the page's style, scripts and pictures are in the app's own build
		java.util.regex.Matcher asset = java.util.regex.Pattern.compile("file:///android_asset/([^\"]+)").matcher(html(d));
		assertTrue(asset.find());
		do {
			d.getAssets().open(asset.group(1)).close();
		} while (asset.find());

		TextView edit = (TextView) d.findViewById(R.id.message_reply_edittext);
		// A String of 101 NUL characters, each replaced, gives 101 characters, one over the 100
		// limit, so the send is refused with a toast.
		edit.setText(new String(new char[101]).replace('\0', '字'));
		d.findViewById(R.id.message_reply_send).performClick();
		assertEquals("回复超过100个字符，请删减后再提交", ShadowToast.getTextOfLatestToast());
		edit.setText("");
		// With the box emptied the send goes through, and the test expects the stored replies to
		// contain 收到 afterwards.
		d.findViewById(R.id.message_reply_send).performClick();
		TestUtil.await(() -> StubServer.state("replies").toString().contains("收到"));

		NotificationDetailActivity again = (NotificationDetailActivity) TestUtil.start(open);
		TestUtil.await(() -> html(again).contains("收到"));
		assertFalse(html(again).contains("字字字"));
	}

	@Test
	public void detailHandsSoundBackWhenHidden() throws Exception {
		NotificationListActivity a = list("schoolMsg");
		TestUtil.await(() -> count(a) == 3);
		lv(a).performItemClick(null, lv(a).getHeaderViewsCount(), 0);
		coverThenHide(TestUtil.nextStarted(a));
	}

	/**
	 * Opens a detail screen, covers its proximity sensor (sound to the earpiece), hides the screen:
	 * sound is back on the speaker at the saved volume and the sensor is not heard until it shows
	 * again.
	 */
	static void coverThenHide(Intent open) throws ClassNotFoundException {
		// Registers a proximity sensor with range 5, so a reading of 0 lies below it, and sets
		// music volume 3 so the restore can be checked.
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
		shadowOf(proximity).setMaximumRange(5);
		shadowOf(sensors).addSensor(proximity);
		AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
		// The activity class comes from the Intent's component, so the same check serves both the
		// notice and the homework detail screens.
		ActivityController<? extends android.app.Activity> c = Robolectric.buildActivity(
				Class.forName(open.getComponent().getClassName()).asSubclass(android.app.Activity.class), open).setup();
		SensorEvent near = SensorEventBuilder.newBuilder(proximity, new float[] { 0 }).build();
		shadowOf(sensors).sendSensorEventToListeners(near);
		assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
		// Pausing must return the mode to normal at volume 3, and a near reading while paused must
		// not change it; after resume the sensor is heard again.
		c.pause();
		assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
		assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		shadowOf(sensors).sendSensorEventToListeners(near);
		assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
		c.resume();
		shadowOf(sensors).sendSensorEventToListeners(near);
		assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
	}

	@Test
	public void detailShowsContentWithoutScriptsAndOpensLinksOutside() {
		StubServer.publish("classMsg", "春游路线", "<p style=\"color:#333\">路线见地图</p>"
				+ "<script src=\"http://map.example/embed.js\"></script><p><a href=\"http://map.example/route.html\">路线</a></p>");
		NotificationListActivity a = list("schoolMsg");
		TestUtil.await(() -> count(a) == 4);
		lv(a).performItemClick(null, lv(a).getHeaderViewsCount(), 0);
		NotificationDetailActivity d = (NotificationDetailActivity) TestUtil.start(TestUtil.nextStarted(a));
		TestUtil.await(() -> html(d).contains("路线见地图"));
		assertTrue(html(d), html(d).contains("<p style=\"color:#333\">路线见地图</p>"));
		assertFalse(html(d), html(d).contains("embed.js"));
		android.webkit.WebView web = (android.webkit.WebView) d.findViewById(R.id.message_detail_webview);
		// Calling the client directly acts as tapping the link; the screen is expected to start a
		// view intent rather than load the page itself.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://map.example/route.html");
		Intent browser = TestUtil.nextStarted(d);
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://map.example/route.html", browser.getDataString());
		assertFalse("http://map.example/route.html".equals(shadowOf(web).getLastLoadedUrl()));
	}

	/** The HTML that the open page's web view shows. */
	static String html(android.app.Activity a) {
		// Tries the notice web view, then the homework one, and returns "" when neither exists or
		// nothing has been loaded yet, so await conditions keep polling.
		View w = a.findViewById(R.id.message_detail_webview);
		if (w == null) {
			w = a.findViewById(R.id.work_detail_webview);
		}
		if (w == null) {
			return "";
		}
		org.robolectric.shadows.ShadowWebView.LoadDataWithBaseURL data = shadowOf((android.webkit.WebView) w).getLastLoadDataWithBaseURL();
		return data == null ? "" : data.data;
	}
}
