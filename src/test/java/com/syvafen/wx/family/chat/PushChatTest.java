/*
 * Drives the app's push connection and chat screens end to end under Robolectric against
 * StubServer. Each test logs in through TestUtil and starts NotificationService so the socket
 * connects. It then makes StubServer publish notices, teacher or group messages, chat-status
 * changes or a rival login, and polls UI or database state with TestUtil.await. The helpers read
 * chat and session rows from each ListView's wrapped adapter. tearDown disconnects and resets the
 * server, so every test begins with no live connection and fresh server state.
 */
package com.syvafen.wx.family.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Process;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.syvafen.wx.family.R;
import com.syvafen.wx.family.TestUtil;
import com.syvafen.wx.family.WXApplication;
import com.syvafen.wx.family.logic.model.MessageItem;
import com.syvafen.wx.family.logic.model.MsgContentItem;
import com.syvafen.wx.family.mina.service.NotificationService;
import com.syvafen.wx.family.mina.task.Queue;
import com.syvafen.wx.family.service.database.ChatMessageDBHelper;
import com.syvafen.wx.family.service.database.ContactsDBHelper;
import com.syvafen.wx.family.ui.message.ChatMessageActivity;
import com.syvafen.wx.family.ui.message.WorkActivity;
import com.syvafen.wx.family.ui.photo.CompressPhotoActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

/**
 * The push connection and chat against the stand-in, logged in as 刘芳 (userId 3002, child 503 in
 * class group 9101).
 */
@RunWith(RobolectricTestRunner.class)
public class PushChatTest {

	/**
	 * Kept from loginAndConnect so a test can reach its MinaManager and send a heartbeat by hand.
	 */
	private NotificationService service;

	/** Logs in, starts the push service as at boot, and waits for the server's login reply. */
	private Activity loginAndConnect() {
		Activity main = TestUtil.login("13800000002", "123456");
		// Creating the service starts the connection as at boot. The wait needs both a live
		// connection and a nonzero lastHeartBeat, so no test goes on before the server's login
		// reply has arrived.
		service = Robolectric.buildService(NotificationService.class).create().get();
		TestUtil.await(() -> WXApplication.getInstance().isConnected() && WXApplication.getInstance().lastHeartBeat != 0);
		return main;
	}

	/**
	 * Turns the caller's extras into an explicit intent for ChatMessageActivity and brings the
	 * screen up with setup(). The controller is returned so a test can later pause, stop and
	 * destroy the screen.
	 */
	private static ActivityController<ChatMessageActivity> openChat(Intent extras) {
		Intent intent = extras.setClass(RuntimeEnvironment.getApplication(), ChatMessageActivity.class);
		return Robolectric.buildActivity(ChatMessageActivity.class, intent).setup();
	}

	/**
	 * The lists are wrapped in HeaderViewListAdapter, so positions on the wrapped adapter count
	 * data rows only and never header views.
	 */
	private static ListAdapter items(Activity activity, int listId) {
		return ((HeaderViewListAdapter) ((ListView) activity.findViewById(listId)).getAdapter()).getWrappedAdapter();
	}

	/**
	 * Returns null while the list is empty, so a polling lambda can run before the first message
	 * arrives without failing on the index.
	 */
	private static MessageItem last(Activity chat) {
		ListAdapter a = items(chat, R.id.message_chat_listview);
		return a.getCount() == 0 ? null : (MessageItem) a.getItem(a.getCount() - 1);
	}

	/** Waits for a started activity that the test names, skipping the others the app started. */
	private static Intent awaitStarted(Predicate<Intent> wanted) {
		// A one-element array lets the lambda hand back the match, since locals captured by a
		// lambda must be effectively final.
		Intent[] found = new Intent[1];
		TestUtil.await(() -> {
			// Each poll consumes one started intent, and non-matching ones are dropped for good,
			// so a later call cannot see them.
			Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (next != null && wanted.test(next)) {
				found[0] = next;
			}
			return found[0] != null;
		});
		return found[0];
	}

	@After
	public void tearDown() {
		// Closing the client connection and resetting server state keep one test's session,
		// messages and flags from leaking into the next.
		WXApplication.getInstance().disconnect();
		StubServer.reset();
	}

	@Test
	public void connectsAnswersHeartbeatAndReconnects() {
		loginAndConnect();
		// Zeroing lastHeartBeat means the next wait can only succeed on a fresh reply to the
		// heartbeat sent by hand.
		WXApplication.getInstance().lastHeartBeat = 0;
		service.getMinaManager().sendHeartBeat();
		TestUtil.await(() -> WXApplication.getInstance().lastHeartBeat != 0);
		// After the server drops the socket, the test waits first for the client to notice the
		// disconnect and only then for it to be connected again.
		StubServer.dropConnections();
		TestUtil.await(() -> !WXApplication.getInstance().isConnected());
		// MinaReconnectionThread tries again after 10 s.
		TestUtil.await(() -> WXApplication.getInstance().isConnected() && WXApplication.getInstance().lastHeartBeat != 0);
	}

	@Test
	public void noticeUpdatesTabAndNotifiesInBackground() {
		Activity main = loginAndConnect();
		// The poll returns false until a header row's content text matches the notice and that
		// row's unread badge is shown.
		StubServer.publish("schoolMsg", "元旦放假", "<p>放假三天</p>");
		ViewGroup header = (ViewGroup) main.findViewById(R.id.message_fragment_header_listview);
		TestUtil.await(() -> {
			for (int i = 0; i < header.getChildCount(); i++) {
				TextView content = (TextView) header.getChildAt(i).findViewById(R.id.message_listview_item_content_textview);
				if ("元旦放假".equals(content.getText().toString())) {
					return header.getChildAt(i).findViewById(R.id.message_listview_item_unread_text).isShown();
				}
			}
			return false;
		});

		Context app = RuntimeEnvironment.getApplication();
		// Registers the app's own process with background importance, so the next push is handled
		// as if the app were not in front.
		ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo(app.getPackageName(),
				Process.myPid(), null);
		info.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND;
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(info));
		StubServer.publish("homeworkMsg", "背古诗", "<p>背诵静夜思</p>");
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Waits for a notification under id -4, then replays its content PendingIntent's saved
		// intent as a tap would, and expects WorkActivity among the started activities.
		TestUtil.await(() -> shadowOf(nm).getNotification(-4) != null);
		Notification n = shadowOf(nm).getNotification(-4);
		TestUtil.start(shadowOf(n.contentIntent).getSavedIntent());
		awaitStarted(i -> WorkActivity.class.getName().equals(i.getComponent().getClassName()));
	}

	/** An event, or destroy, that comes after the push queue's worker found it empty but before it waits. */
	@Test
	public void queueWakesForEventOrDestroyThatRacesItsIdleCheck() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Queue queue = new Queue(app), other = new Queue(app);
		Thread worker = new Thread(queue), otherWorker = new Thread(other);
		// The test holds the queue's monitor, so the worker blocks on entry to its synchronized
		// section. The event is put in that gap, and the broadcast only follows if the worker
		// handles an event added before it got the lock.
		synchronized (queue) {
			worker.start();
			TestUtil.await(() -> worker.getState() == Thread.State.BLOCKED); // on its way to wait
			queue.putEvent("{'funcid':'biz','msgid':'m1','sendtime':'1','content':\"{'cmd':'sysMsg'}\"}");
		}
		// A broadcast with this action shows the event was taken from the queue and handled.
		TestUtil.await(() -> shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "wx_family_notification_msg".equals(i.getAction())));
		queue.destroy();
		// Same race for destroy on a second queue. The 5 s join and the isAlive check fail if the
		// worker went on to wait after destroy had already been called.
		synchronized (other) {
			otherWorker.start();
			TestUtil.await(() -> otherWorker.getState() == Thread.State.BLOCKED);
			other.destroy();
		}
		otherWorker.join(5000);
		assertFalse(otherWorker.isAlive());
	}

	@Test
	public void chatWithTeacher() throws Exception {
		Activity main = loginAndConnect();
		// Opens a one-to-one chat with teacher 2001, with an empty studentId extra.
		ActivityController<ChatMessageActivity> controller = openChat(new Intent().putExtra("userId", "2001").putExtra("studentId", ""));
		ChatMessageActivity chat = controller.get();
		((EditText) chat.findViewById(R.id.message_chat_edit)).setText("王老师好[f101]");
		chat.findViewById(R.id.message_chat_send).performClick();
		// A sent row shows status "0" at once and must reach "1". The test polls the same
		// MessageItem the adapter holds, so it sees that field change in place.
		MessageItem sent = last(chat);
		assertEquals("0", sent.status);
		TestUtil.await(() -> "1".equals(sent.status));

		// A reply from teacher 2001 to user 3002 about child 503 must show up as the newest row of
		// the open chat.
		StubServer.teacherSays("2001", "3002", "503", "您好");
		TestUtil.await(() -> "您好".equals(last(chat).text));

		// A picture: gallery, compressed, uploaded, then sent with its URL.
		File picture = new File(chat.getCacheDir(), "p.jpg");
		// The file only has to exist with some content for the upload step.
		try (OutputStream out = new FileOutputStream(picture)) {
			out.write(new byte[] { 1, 2, 3 });
		}
		// Two activity results are chained. The gallery returns a content URI, which starts
		// CompressPhotoActivity. Its picPath result leads to the upload, after which the last row
		// reaches status "1" with an http URL as its text.
		chat.findViewById(R.id.message_chat_type_picture).performClick();
		ShadowActivity shadow = shadowOf(chat);
		shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/1")));
		Intent compress = shadow.getNextStartedActivityForResult().intent;
		assertEquals(CompressPhotoActivity.class.getName(), compress.getComponent().getClassName());
		shadow.receiveResult(compress, Activity.RESULT_OK, new Intent().putExtra("picPath", picture.getPath()));
		MessageItem image = last(chat);
		TestUtil.await(() -> "1".equals(image.status));
		assertTrue(image.text.startsWith("http://pic.school-app.example/"));
		// With the screen destroyed, the next reply can only appear in the main screen's session
		// list.
		controller.pause().stop().destroy();

		// With the chat closed the reply waits in the session list as unread.
		StubServer.teacherSays("2001", "3002", "503", "明天见");
		ListAdapter sessions = items(main, R.id.message_fragment_listview);
		// Session row 0 must carry the new text with unReadCount 1. Its inflated view must show
		// the teacher's display name.
		TestUtil.await(() -> sessions.getCount() > 0 && "明天见".equals(((MsgContentItem) sessions.getItem(0)).text));
		assertEquals(1, ((MsgContentItem) sessions.getItem(0)).unReadCount);
		View row = sessions.getView(0, null, (ListView) main.findViewById(R.id.message_fragment_listview));
		assertEquals("王静老师", ((TextView) row.findViewById(R.id.message_listview_item_title_textview)).getText().toString());
	}

	@Test
	public void unsentMessageFailsAndIsResent() {
		loginAndConnect();
		ChatMessageActivity chat = openChat(new Intent().putExtra("userId", "2001").putExtra("studentId", "")).get();
		// Disconnecting after the chat opens means the send has no connection and the message
		// stays pending.
		WXApplication.getInstance().disconnect();
		((EditText) chat.findViewById(R.id.message_chat_edit)).setText("在吗");
		chat.findViewById(R.id.message_chat_send).performClick();
		MessageItem sent = last(chat);
		// ChatTimerTask marks it failed 20 s after sending.
		long start = System.currentTimeMillis();
		// Waiting first for 10 s of wall time and then for status "2" spreads the 20 s failure
		// delay over two await calls.
		TestUtil.await(() -> System.currentTimeMillis() - start > 10000);
		TestUtil.await(() -> "2".equals(sent.status));
		ListView list = (ListView) chat.findViewById(R.id.message_chat_listview);
		// A fixed measure and layout make the ListView create row views, so the failed row's retry
		// layout can be found and reported as shown.
		list.measure(0, 0);
		list.layout(0, 0, 480, 2000);
		View retry = list.findViewById(R.id.message_chat_list_item_my_not_arrive_layout);
		assertTrue(retry.isShown());
		// Reconnect before tapping retry so the resend has a connection and can reach status "1".
		WXApplication.getInstance().reconnect();
		TestUtil.await(() -> WXApplication.getInstance().isConnected());
		retry.performClick();
		TestUtil.await(() -> "1".equals(sent.status));
	}

	@Test
	public void classGroupChatAndBlocked() {
		loginAndConnect();
		// The "group" extra opens the class group chat, whose edit box starts enabled.
		ChatMessageActivity chat = openChat(new Intent().putExtra("group", "group")).get();
		EditText edit = (EditText) chat.findViewById(R.id.message_chat_edit);
		assertTrue(edit.isEnabled());
		StubServer.groupSays("2001", "9101", "明天春游");
		TestUtil.await(() -> last(chat) != null && "明天春游".equals(last(chat).text));
		// A chat status of "0" for group 9101 must disable the edit box.
		StubServer.chatStatus("9101", "0");
		TestUtil.await(() -> !edit.isEnabled());
	}

	@Test
	public void unknownSenderIsNamedInEachOfItsGroupMessages() {
		loginAndConnect();
		// No contacts, as after a failed contact load: each message asks for the teacher's profile.
		ContactsDBHelper contacts = new ContactsDBHelper(RuntimeEnvironment.getApplication(), "3002");
		// Waiting for teacher 2001 to appear first puts the delete after the login's contact load
		// instead of racing it.
		TestUtil.await(() -> contacts.queryContactById("2001", "") != null);
		contacts.deleteContacts();
		StubServer.groupSays("2001", "9101", "明天春游");
		StubServer.groupSays("2001", "9101", "带好水壶");
		ChatMessageDBHelper db = new ChatMessageDBHelper(RuntimeEnvironment.getApplication(), "3002");
		// Both messages are stored unread for child 503 in group 9101 before the screen opens, so
		// the chat loads them from the database.
		TestUtil.await(() -> db.getUnReadCount("503", "9101") == 2);
		ChatMessageActivity chat = openChat(new Intent().putExtra("group", "group")).get();
		ListView list = (ListView) chat.findViewById(R.id.message_chat_listview);
		list.measure(0, 0);
		list.layout(0, 0, 480, 2000);
		ListAdapter a = items(chat, R.id.message_chat_listview);
		// Both rows must carry the resolved name, not only the first one.
		TestUtil.await(() -> a.getCount() == 2 && "王静".equals(((MessageItem) a.getItem(0)).userName)
				&& "王静".equals(((MessageItem) a.getItem(1)).userName));
	}

	@Test
	public void secondLoginKicksOut() throws Exception {
		loginAndConnect();
		// A second raw socket logs in as the same user with one newline-terminated JSON line. The
		// app must start an intent with kickout true and drop its connection, and starting that
		// intent must show a dialog.
		try (Socket other = new Socket("push.school-app.example", 20009)) {
			other.getOutputStream().write("{\"funcid\":\"login\",\"from\":\"3002\",\"sendtime\":\"1\"}\n".getBytes(StandardCharsets.UTF_8));
			Intent kick = awaitStarted(i -> i.getBooleanExtra("kickout", false));
			assertFalse(WXApplication.getInstance().isConnected());
			TestUtil.start(kick);
			Dialog dialog = ShadowDialog.getLatestDialog();
			assertTrue(dialog.isShowing());
		}
	}
}
