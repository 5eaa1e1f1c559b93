package com.syvafen.wx.family.chat;

import com.syvafen.wx.family.TestUtil;
import com.syvafen.wx.family.WXApplication;
import com.syvafen.wx.family.logic.model.ChildrenItem;
import com.syvafen.wx.family.logic.model.UserItem;
import com.syvafen.wx.family.mina.service.NotificationService;
import com.syvafen.wx.family.service.database.ChildrenDBHelper;
import com.syvafen.wx.family.util.SharedPreferencesUtil;
import java.util.ArrayList;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TmpChatDebugTest {
	@Test
	public void debug() {
		stubserver.StubServer.ensureStarted();
		android.content.Context ctx = RuntimeEnvironment.getApplication();
		UserItem u = new UserItem();
		u.userId = "3002";
		u.isWXUser = "1";
		WXApplication.getInstance().loginUserItem = u;
		SharedPreferencesUtil.saveSharedPreferences(ctx, "children", "503");
		ChildrenItem c = new ChildrenItem();
		c.studentId = "503"; c.groupId = "9101"; c.classinfoId = "101"; c.schoolId = "1"; c.classinfoName = "三年级(2)班"; c.studentName = "周子涵";
		ArrayList<ChildrenItem> l = new ArrayList<>(); l.add(c);
		new ChildrenDBHelper(ctx, "3002").insertList(l);
		NotificationService service = Robolectric.buildService(NotificationService.class).create().get();
		TestUtil.await(() -> WXApplication.getInstance().isConnected() && WXApplication.getInstance().lastHeartBeat != 0);
		WXApplication.getInstance().lastHeartBeat = 0;
		service.getMinaManager().sendHeartBeat();
		TestUtil.await(() -> WXApplication.getInstance().lastHeartBeat != 0);
		stubserver.StubServer.publish("schoolMsg", "T1", "<p>hello</p>");
		TestUtil.await(() -> new com.syvafen.wx.family.service.database.NotificationMsgDBHelper(ctx, "3002").querryAllLatestMsgAndUnReadCount().size() > 0);
		System.out.println("LATEST " + new com.google.gson.Gson().toJson(new com.syvafen.wx.family.service.database.NotificationMsgDBHelper(ctx, "3002").querryAllLatestMsgAndUnReadCount()));
		android.content.Intent in = new android.content.Intent(ctx, com.syvafen.wx.family.ui.message.ChatMessageActivity.class).putExtra("userId", "2001").putExtra("studentId", "");
		com.syvafen.wx.family.ui.message.ChatMessageActivity chat = Robolectric.buildActivity(com.syvafen.wx.family.ui.message.ChatMessageActivity.class, in).setup().get();
		((android.widget.EditText) chat.findViewById(com.syvafen.wx.family.R.id.message_chat_edit)).setText("老师好[f101]");
		chat.findViewById(com.syvafen.wx.family.R.id.message_chat_send).performClick();
		android.widget.ListView lv = (android.widget.ListView) chat.findViewById(com.syvafen.wx.family.R.id.message_chat_listview);
		android.widget.ListAdapter ad = ((android.widget.HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter();
		TestUtil.await(() -> "1".equals(((com.syvafen.wx.family.logic.model.MessageItem) ad.getItem(ad.getCount() - 1)).status));
		System.out.println("CHAT " + stubserver.StubServer.state("chat"));
		stubserver.StubServer.teacherSays("2001", "3002", "503", "家长好");
		TestUtil.await(() -> ad.getCount() == 2);
		System.out.println("SESSIONS " + new com.google.gson.Gson().toJson(new com.syvafen.wx.family.service.database.SessionMessageDBHelper(ctx, "3002").queryAllMsg()));
		stubserver.StubServer.groupSays("2001", "9101", "大家好");
		TestUtil.await(() -> new com.syvafen.wx.family.service.database.SessionMessageDBHelper(ctx, "3002").queryAllMsg().size() == 2);
		System.out.println("SESSIONS2 " + new com.google.gson.Gson().toJson(new com.syvafen.wx.family.service.database.SessionMessageDBHelper(ctx, "3002").queryAllMsg()));
		java.io.File picture = new java.io.File(chat.getCacheDir(), "p.jpg");
		try (java.io.OutputStream out = new java.io.FileOutputStream(picture)) { out.write(new byte[] { 1, 2, 3 }); } catch (Exception e) { throw new RuntimeException(e); }
		chat.findViewById(com.syvafen.wx.family.R.id.message_chat_type_picture).performClick();
		org.robolectric.shadows.ShadowActivity shadow = org.robolectric.Shadows.shadowOf(chat);
		shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, android.app.Activity.RESULT_OK, new android.content.Intent().setData(android.net.Uri.parse("content://media/external/images/media/1")));
		android.content.Intent compress = shadow.getNextStartedActivityForResult().intent;
		System.out.println("COMPRESS " + compress);
		shadow.receiveResult(compress, android.app.Activity.RESULT_OK, new android.content.Intent().putExtra("picPath", picture.getPath()));
		com.syvafen.wx.family.logic.model.MessageItem image = (com.syvafen.wx.family.logic.model.MessageItem) ad.getItem(ad.getCount() - 1);
		TestUtil.await(() -> "1".equals(image.status));
		System.out.println("IMAGE " + image.text);
		com.syvafen.wx.family.ui.message.ChatMessageActivity group = Robolectric.buildActivity(com.syvafen.wx.family.ui.message.ChatMessageActivity.class, new android.content.Intent(ctx, com.syvafen.wx.family.ui.message.ChatMessageActivity.class).putExtra("group", "group")).setup().get();
		android.widget.EditText edit = (android.widget.EditText) group.findViewById(com.syvafen.wx.family.R.id.message_chat_edit);
		System.out.println("GROUPITEMS " + ((android.widget.HeaderViewListAdapter) ((android.widget.ListView) group.findViewById(com.syvafen.wx.family.R.id.message_chat_listview)).getAdapter()).getWrappedAdapter().getCount() + " enabled " + edit.isEnabled());
		stubserver.StubServer.chatStatus("9101", "0");
		TestUtil.await(() -> !edit.isEnabled());
		android.app.ActivityManager.RunningAppProcessInfo info = new android.app.ActivityManager.RunningAppProcessInfo(ctx.getPackageName(), android.os.Process.myPid(), null);
		info.importance = android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND;
		org.robolectric.Shadows.shadowOf((android.app.ActivityManager) ctx.getSystemService(android.content.Context.ACTIVITY_SERVICE)).setProcesses(java.util.Collections.singletonList(info));
		stubserver.StubServer.publish("homeworkMsg", "背古诗", "<p>背诵静夜思</p>");
		android.app.NotificationManager nm = (android.app.NotificationManager) ctx.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
		TestUtil.await(() -> org.robolectric.Shadows.shadowOf(nm).getNotification(-4) != null);
		android.content.Intent tap = org.robolectric.Shadows.shadowOf(org.robolectric.Shadows.shadowOf(nm).getNotification(-4).contentIntent).getSavedIntent();
		System.out.println("TAP " + tap + " " + tap.getExtras());
		stubserver.StubServer.teacherSays("2002", "3002", "503", "数学作业");
		TestUtil.await(() -> org.robolectric.Shadows.shadowOf(nm).getNotification(2002) != null);
		try (java.net.Socket other = new java.net.Socket("push.school-app.example", 20009)) {
			other.getOutputStream().write("{\"funcid\":\"login\",\"from\":\"3002\",\"sendtime\":\"1\"}\n".getBytes(java.nio.charset.StandardCharsets.UTF_8));
			android.content.Intent[] kick = new android.content.Intent[1];
			TestUtil.await(() -> { android.content.Intent n = org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity(); if (n != null && n.getBooleanExtra("kickout", false)) kick[0] = n; return kick[0] != null; });
			System.out.println("KICK " + kick[0].getExtras() + " connected " + WXApplication.getInstance().isConnected());
		} catch (java.io.IOException e) { throw new RuntimeException(e); }
		WXApplication.getInstance().reconnect();
		TestUtil.await(() -> WXApplication.getInstance().isConnected() && WXApplication.getInstance().lastHeartBeat != 0);
		stubserver.StubServer.chatStatus("9101", "1");
		stubserver.StubServer.dropConnections();
		TestUtil.await(() -> !WXApplication.getInstance().isConnected());
		long t = System.currentTimeMillis();
		TestUtil.await(() -> WXApplication.getInstance().isConnected() && WXApplication.getInstance().lastHeartBeat != 0);
		System.out.println("RECONNECT " + (System.currentTimeMillis() - t));
		WXApplication.getInstance().disconnect();
	}
}
