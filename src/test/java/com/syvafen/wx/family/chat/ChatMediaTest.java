/*
 * Each test logs in, starts NotificationService and waits for a heartbeat so the push connection
 * is live, then has the server send messages and drives ChatMessageActivity. The Recorder shadow
 * replaces the microphone and fails on start while busy is set. The tests check the picture
 * viewer's list and index, the long-press menus, and voice from recording through upload to the
 * message sent to the teacher. tearDown disconnects, resets the server and clears busy, so the
 * tests stay independent.
 */
package com.syvafen.wx.family.chat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.syvafen.wx.family.R;
import com.syvafen.wx.family.TestUtil;
import com.syvafen.wx.family.WXApplication;
import com.syvafen.wx.family.logic.model.MessageItem;
import com.syvafen.wx.family.mina.service.NotificationService;
import com.syvafen.wx.family.service.database.ChatMessageDBHelper;
import com.syvafen.wx.family.ui.message.ChatMessageActivity;
import com.syvafen.wx.family.ui.photo.ImagesActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaRecorder;

import stubserver.StubServer;

/** Pictures and voice in chats of 刘芳 (userId 3002, child 503, group 9101). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ChatMediaTest.Recorder.class)
public class ChatMediaTest {
	/**
	 * Bytes that every recording writes; the voice test compares the uploaded file with them.
	 */
	private static final byte[] VOICE = { '#', '!', 'A', 'M', 'R' };

	/** The microphone: like a real one, it writes the file it was told to. */
	@Implements(MediaRecorder.class)
	public static class Recorder extends ShadowMediaRecorder {
		/**
		 * Static, so a test can set it before the app creates its recorder; tearDown clears it.
		 */
		static boolean busy;

		@Implementation
		protected void start() {
			if (busy) {
				// Makes start fail the way a microphone already in use does.
				throw new RuntimeException("start failed.");
			}
			super.start();
			// The file is written at start, at the path the app gave as output, so the app finds
			// data without any real audio.
			try (FileOutputStream out = new FileOutputStream(getOutputPath())) {
				out.write(VOICE);
			} catch (Exception e) {
				// A write failure fails the test rather than leaving an empty recording behind.
				throw new IllegalStateException(e);
			}
		}
	}

	@Before
	public void loginAndConnect() {
		TestUtil.login("13800000002", "123456");
		Robolectric.buildService(NotificationService.class).create();
		// A non-zero lastHeartBeat shows the push connection is up, so messages from the server
		// will arrive.
		TestUtil.await(() -> WXApplication.getInstance().lastHeartBeat != 0);
	}

	@After
	public void tearDown() {
		WXApplication.getInstance().disconnect();
		StubServer.reset();
		Recorder.busy = false;
	}

	private static ChatMessageActivity open(Intent extras) {
		return Robolectric.buildActivity(ChatMessageActivity.class, extras).setup().get();
	}

	private static ListView layout(ChatMessageActivity chat) {
		ListView list = (ListView) chat.findViewById(R.id.message_chat_listview);
		// The list is measured and laid out by hand, 480 by 6000 px, so that its rows exist as
		// children to click.
		list.measure(0, 0);
		list.layout(0, 0, 480, 6000);
		return list;
	}

	private static MessageItem item(ListView list, int position) {
		// Positions are in the chat's own adapter, unwrapped from the header wrapper, so header
		// rows are not counted.
		return (MessageItem) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getItem(position);
	}

	@Test
	public void tappedPictureOpensViewerAtItsIndex() {
		// One text first, then three pictures to the group and three to the person chat.
		StubServer.teacherSays("2001", "3002", "503", "看照片");
		for (int i = 1; i <= 3; i++) {
			String url = "http://pic.school-app.example/files/portrait/t200" + i + ".png";
			StubServer.call("teacherSays", "groupId", "9101", "messageBodyType", "4", "text", url);
			StubServer.call("teacherSays", "userId", "3002", "studentId", "503", "messageBodyType", "4", "text", url);
		}
		ChatMessageDBHelper db = new ChatMessageDBHelper(RuntimeEnvironment.getApplication(), "3002");
		// Seven unread: the text plus three group pictures and three person pictures, so all have
		// arrived before any chat opens.
		TestUtil.await(() -> db.getUnReadCount("503", "9101") == 7);
		// Person chat: a text, then three pictures; group: three pictures.
		tapMiddlePicture(open(new Intent().putExtra("userId", "2001").putExtra("studentId", "")), 1);
		// The group chat has only the pictures, so they start at position 0.
		tapMiddlePicture(open(new Intent().putExtra("group", "group")), 0);
	}

	private static void tapMiddlePicture(ChatMessageActivity chat, int first) {
		ListView list = layout(chat);
		ArrayList<String> pictures = new ArrayList<String>();
		// Waits until all three pictures are stored locally; String.valueOf turns a missing path
		// into "null", a file that does not exist, so the wait goes on.
		TestUtil.await(() -> {
			pictures.clear();
			for (int i = first; i < first + 3; i++) {
				pictures.add(String.valueOf(item(list, i).msgLocalPath));
			}
			return pictures.stream().allMatch(path -> new File(path).exists());
		});
		// Three distinct local paths, so each picture was stored on its own.
		assertEquals(3, new HashSet<String>(pictures).size());
		// Child index = header rows + adapter position - first visible position; first + 1 is the
		// middle picture.
		list.getChildAt(list.getHeaderViewsCount() + first + 1 - list.getFirstVisiblePosition())
				.findViewById(R.id.message_chat_list_item_other_image_layout).performClick();
		Intent viewer = shadowOf(chat).getNextStartedActivity();
		assertEquals(ImagesActivity.class.getName(), viewer.getComponent().getClassName());
		assertEquals(pictures, viewer.getStringArrayListExtra("imageUrlList"));
		// In both chats the middle of three pictures is index 1 of the viewer's list, although its
		// list position differs.
		assertEquals(1, viewer.getIntExtra("index", -1));
	}

	@Test
	public void longPressShowsCentredMenuAndOpensNothing() {
		StubServer.teacherSays("2001", "3002", "503", "看照片");
		StubServer.call("teacherSays", "userId", "3002", "studentId", "503", "messageBodyType", "4", "text",
				"http://pic.school-app.example/files/portrait/t2001.png");
		ChatMessageDBHelper db = new ChatMessageDBHelper(RuntimeEnvironment.getApplication(), "3002");
		// Two unread: the text and the picture.
		TestUtil.await(() -> db.getUnReadCount("503", "9101") == 2);
		ChatMessageActivity chat = open(new Intent().putExtra("userId", "2001").putExtra("studentId", ""));
		ListView list = layout(chat);
		TestUtil.await(() -> new File(String.valueOf(item(list, 1).msgLocalPath)).exists());
		// The row at position 0, the text message.
		View row = list.getChildAt(list.getHeaderViewsCount() - list.getFirstVisiblePosition());
		// A picture held down past the long-press time: the menu shows, and the release opens no viewer.
		View picture = list.getChildAt(list.getHeaderViewsCount() + 1 - list.getFirstVisiblePosition())
				.findViewById(R.id.message_chat_list_item_other_image_layout);
		picture.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		// Moves the main looper's clock past the long-press timeout, so the long-press callback
		// fires while the finger is still down.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 200));
		// The release comes later; since the long press was handled, it must not also count as a
		// click.
		picture.dispatchTouchEvent(MotionEvent.obtain(0, 1000, MotionEvent.ACTION_UP, 10, 10, 0));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
		// Drains every started intent; none may be the picture viewer.
		for (Intent next; (next = shadowOf(chat).getNextStartedActivity()) != null;) {
			assertNotEquals(ImagesActivity.class.getName(), next.getComponent().getClassName());
		}

		// A text's menu, with its copy entry, is centred over the bubble.
		View text = row.findViewById(R.id.message_chat_list_item_other_text_layout);
		text.performLongClick();
		View menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		menu.measure(0, 0);
		int[] at = new int[2];
		text.getLocationInWindow(at);
		WindowManager.LayoutParams p = (WindowManager.LayoutParams) menu.getRootView().getLayoutParams();
		// Expected x is the bubble's left in the window plus half the width difference; for
		// example, a bubble at 100 that is 200 wide with an 80-wide menu gives 100 + 60 = 160.
		assertEquals(at[0] + (text.getWidth() - menu.getMeasuredWidth()) / 2, p.x);
	}

	@Test
	public void voiceRecordedUploadedAndDelivered() throws Exception {
		// Recording needs mounted external storage.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ChatMessageActivity chat = open(new Intent().putExtra("userId", "2001").putExtra("studentId", ""));
		chat.findViewById(R.id.message_chat_picture).performClick();
		chat.findViewById(R.id.message_chat_type_audio).performClick();
		// The record button is reached through message_chat_picture and message_chat_type_audio;
		// the first tap on it starts recording and the next stops it.
		chat.findViewById(R.id.message_chat_audio_record_image).performClick();
		TextView seconds = (TextView) chat.findViewById(R.id.message_chat_audio_record_text);
		// Waits until the counter shows 1'' before the second tap stops the recording.
		TestUtil.await(() -> "1''".equals(seconds.getText().toString()));
		chat.findViewById(R.id.message_chat_audio_record_image).performClick();
		TestUtil.await(() -> chat.findViewById(R.id.message_chat_audio_send_view).isShown());
		chat.findViewById(R.id.message_chat_audio_send_confirm).performClick();
		// The sent voice is the first message of a chat with no history, so it is at position 0.
		MessageItem voice = item(layout(chat), 0);
		// Status "1" is awaited as the sent state; after it, the item's text holds the uploaded
		// URL.
		TestUtil.await(() -> "1".equals(voice.status));
		// Reading the URL returns exactly the bytes the Recorder wrote, so the upload carried the
		// file unchanged.
		assertArrayEquals(VOICE, new URL(voice.text).openStream().readAllBytes());

		// The teacher gets the URL and the duration.
		JsonObject line = StubServer.state("chat").getAsJsonArray().get(0).getAsJsonObject();
		assertEquals("2001", line.get("to").getAsString());
		JsonObject content = JsonParser.parseString(line.get("content").getAsString()).getAsJsonObject();
		// Both fields are compared as one string: the URL followed by the duration must match the
		// local item.
		assertEquals(voice.text + voice.duration, content.get("text").getAsString() + content.get("duration").getAsString());
	}

	@Test
	public void voiceRecordsAfterABusyMicrophone() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ChatMessageActivity chat = open(new Intent().putExtra("userId", "2001").putExtra("studentId", ""));
		chat.findViewById(R.id.message_chat_picture).performClick();
		chat.findViewById(R.id.message_chat_type_audio).performClick();
		View record = chat.findViewById(R.id.message_chat_audio_record_image);
		// This start throws; the next tap stops a recording that never began.
		Recorder.busy = true;
		record.performClick();
		record.performClick(); // stop: nothing was recorded
		Recorder.busy = false;
		// With the microphone free again, recording must work as usual after the failed start.
		record.performClick();
		TextView seconds = (TextView) chat.findViewById(R.id.message_chat_audio_record_text);
		TestUtil.await(() -> "1''".equals(seconds.getText().toString()));
		record.performClick();
		TestUtil.await(() -> chat.findViewById(R.id.message_chat_audio_send_view).isShown());
		// After stop the seconds no longer count.
		String shown = seconds.getText().toString();
		long stopped = System.currentTimeMillis();
		// Waits 1.5 s of wall time; a counter still running would have changed the text by then.
		TestUtil.await(() -> System.currentTimeMillis() - stopped > 1500);
		assertEquals(shown, seconds.getText().toString());
	}
}
