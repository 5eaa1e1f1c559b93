/*
 * Covers the share sheet on the notice and homework detail screens, and a chat video that must
 * download before it plays. share() opens the sheet from the title button and returns the Intent
 * that the chosen entry started. The video test connects NotificationService, uploads a file pair
 * to StubServer and has a teacher message arrive. It then holds the download queue with a blocking
 * task, so the preview can be seen before its file exists. Teardown disconnects and resets the
 * server for the next test.
 */
package com.syvafen.wx.family.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.syvafen.wx.family.R;
import com.syvafen.wx.family.TestUtil;
import com.syvafen.wx.family.WXApplication;
import com.syvafen.wx.family.logic.global.HttpAddressProperties;
import com.syvafen.wx.family.logic.model.MessageItem;
import com.syvafen.wx.family.mina.service.NotificationService;
import com.syvafen.wx.family.service.database.ChatMessageDBHelper;
import com.syvafen.wx.family.service.download.DownloadItem;
import com.syvafen.wx.family.service.download.FileDownloadManager;
import com.syvafen.wx.family.ui.message.ChatMessageActivity;
import com.syvafen.wx.family.ui.message.WorkActivity;
import com.syvafen.wx.family.ui.video.FFmpegPreviewActivity;

import java.io.File;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.util.concurrent.Semaphore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import stubserver.StubServer;

/** Sharing a notice or homework from its detail, and a teacher's chat video downloaded then played. */
@RunWith(RobolectricTestRunner.class)
public class ShareAndVideoTest {

	@After
	public void reset() {
		WXApplication.getInstance().disconnect();
		StubServer.reset();
	}

	/** Picks an entry of the detail screen's share sheet; returns what it started. */
	private static Intent share(Activity detail, int entry) {
		// The callers first await this button, since it shows only once the detail has loaded.
		detail.findViewById(R.id.common_title_right).performClick();
		ShadowDialog.getLatestDialog().findViewById(entry).performClick();
		// getNextStartedActivity gives null when the entry started nothing, as with copy.
		return shadowOf(detail).getNextStartedActivity();
	}

	private static String path(JsonArray list, int i) {
		return list.get(i).getAsJsonObject().get("resourcePath").getAsString();
	}

	@Test
	public void shareNoticeAndHomework() throws Exception {
		// There is no @Before here, so the test resets and logs in itself.
		StubServer.reset();
		TestUtil.login("13800000002", "123456");
		Activity list = NoticeTest.list("schoolMsg");
		TestUtil.await(() -> NoticeTest.count(list) == 3);
		NoticeTest.lv(list).performItemClick(null, NoticeTest.lv(list).getHeaderViewsCount(), 0);
		Activity d = TestUtil.start(TestUtil.nextStarted(list));
		TestUtil.await(d.findViewById(R.id.common_title_right)::isShown);
		String url = "http://api.school.example/pc_secureproxy/resource/page/notice_detail.html?noticeId=n3";
		// The SMS body is the notice title followed directly by the page URL, with no separator.
		assertEquals("家长会通知" + url, share(d, R.id.share_dialog_sms).getStringExtra("sms_body"));
		share(d, R.id.share_dialog_copy);
		assertEquals(url, ((ClipboardManager) d.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText());
		assertEquals("复制成功", ShadowToast.getTextOfLatestToast());
		Intent wx = share(d, R.id.share_dialog_wx);
		assertEquals("wx", wx.getStringExtra("type"));
		assertEquals(url, wx.getStringExtra("url"));

		// Published through call() so the isShare field can be set; together with the starting
		// homework the list then holds 3 rows.
		StubServer.call("publish", "cmd", "homeworkMsg", "title", "手抄报", "content", "<p>做一份手抄报</p>", "isShare", "1");
		Activity work = Robolectric.buildActivity(WorkActivity.class).setup().get();
		TestUtil.await(() -> NoticeTest.count(work) == 3);
		NoticeTest.lv(work).performItemClick(null, NoticeTest.lv(work).getHeaderViewsCount(), 0);
		Activity w = TestUtil.start(TestUtil.nextStarted(work));
		TestUtil.await(w.findViewById(R.id.common_title_right)::isShown);
		Intent qq = share(w, R.id.share_dialog_qq);
		// The shared URL is actually fetched and must serve the homework content.
		assertTrue(new String(new URL(qq.getStringExtra("url")).openStream().readAllBytes(), "UTF-8").contains("做一份手抄报"));
		TestUtil.start(qq);
		assertEquals("分享失败", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void chatVideoIsDownloadedThenPlayed() throws Exception {
		TestUtil.login("13800000002", "123456");
		Robolectric.buildService(NotificationService.class).create();
		// Waits for the connection and a first heartbeat, so the message sent later can arrive.
		TestUtil.await(() -> WXApplication.getInstance().isConnected() && WXApplication.getInstance().lastHeartBeat != 0);
		// the teacher's client uploads the video and its thumbnail, then sends the message
		URLConnection c = new URL("http://" + HttpAddressProperties.UPLOAD_FILE_URL).openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "multipart/form-data; boundary=B");
		String part = "--B\r\nContent-Disposition: form-data; name=\"f\"; filename=\"";
		c.getOutputStream().write((part + "v.mp4\"\r\n\r\nVIDEO\r\n" + part + "v.jpg\"\r\n\r\nJPG\r\n--B--\r\n").getBytes());
		JsonArray up = JsonParser.parseString(new String(c.getInputStream().readAllBytes(), "UTF-8")).getAsJsonObject().getAsJsonArray("resourceList");
		Activity chat = TestUtil.start(new Intent(RuntimeEnvironment.getApplication(), ChatMessageActivity.class)
				.putExtra("userId", "2001").putExtra("studentId", ""));
		StubServer.call("teacherSays", "teacherId", "2001", "userId", "3002", "studentId", "503", "messageBodyType", "3",
				"text", path(up, 0), "thumbnailRemotePath", path(up, 1));
		ListView lv = (ListView) chat.findViewById(R.id.message_chat_listview);
		// A message has arrived once the adapter holds more than its header and footer views.
		TestUtil.await(() -> lv.getAdapter().getCount() > lv.getHeaderViewsCount() + lv.getFooterViewsCount());
		lv.getAdapter().getView(lv.getHeaderViewsCount(), null, lv).findViewById(R.id.message_chat_list_item_other_video_layout).performClick();
		Intent preview = TestUtil.nextStarted(chat);
		// The message id is kept to look up the local path that the download stores.
		String msgId = ((MessageItem) preview.getSerializableExtra("item")).messageId;
		// a task ahead in the download queue holds it until the screen was seen without the file
		Semaphore gate = new Semaphore(0);
		DownloadItem hold = new DownloadItem();
		hold.downloadServer = hold.filePath = "/tmp/msg2-hold";
		hold.handler = new Handler(Looper.getMainLooper()) {
			@Override
			public boolean sendMessageAtTime(Message m, long at) {
				gate.acquireUninterruptibly();
				return true;
			}
		};
		FileDownloadManager.getInstance().addDownloadTask(hold, 1);
		FFmpegPreviewActivity p = (FFmpegPreviewActivity) TestUtil.start(preview);
		View texture = p.findViewById(R.id.video_preview_textureview);
		assertTrue(p.findViewById(R.id.preview_video_download_view).isShown());
		// Until release the preview shows only the download view.
		assertFalse(texture.isShown()); // no surface (no playback) before the file is there
		gate.release();
		TestUtil.await(texture::isShown);
		String local = new ChatMessageDBHelper(p, "3002").getMessageByMsgId(msgId).msgLocalPath;
		// The saved file holds the uploaded video part's bytes; a 9000 ms duration is then
		// registered for it and shows as 00:09.
		assertEquals("VIDEO", new String(Files.readAllBytes(new File(local).toPath())));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(local), new ShadowMediaPlayer.MediaInfo(9000, 0));
		p.onSurfaceTextureAvailable(new SurfaceTexture(0), 4, 3);
		TextView time = (TextView) p.findViewById(R.id.preview_time_text);
		TestUtil.await(() -> "00:09".equals(time.getText().toString()));
	}
}
