/*
 * Dispatches three kinds of broadcasts: socket events carrying a cmd and a SocketMsgItem, a
 * ring/vibrate request, and system events (boot, media mount, unlock, power change). Login and
 * heartbeat events store server-clock values in WXApplication, which HeartBeatService reads to
 * decide when to reconnect. Ack events confirm a pending IM message. The system events are used to
 * start NotificationService when it is not already running.
 */
package com.syvafen.wx.family.mina.listener;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.syvafen.wx.family.WXApplication;
import com.syvafen.wx.family.logic.model.SocketMsgItem;
import com.syvafen.wx.family.mina.service.NotificationService;
import com.syvafen.wx.family.service.database.ChatMessageDBHelper;
import com.syvafen.wx.family.util.LoginUtil;

import java.util.List;

/**
 * Socket活动接收
 * 
 */
public class ServiceReceiver extends BroadcastReceiver {


	public static final String COMMUNICATE_ACTION = "com.syvafen.wx.family.mina.receiver.communicate";
	public static final String RING_VIBRATE_ACTION = "com.syvafen.wx.family.mina.receiver.ring";

	@Override
	public void onReceive(Context context, Intent intent) {
		/********* Socket接收服务器方发送的信息 ********/
		if (COMMUNICATE_ACTION.equals(intent.getAction())) {
			String cmd = intent.getStringExtra("cmd");
			SocketMsgItem item = (SocketMsgItem) intent
					.getSerializableExtra("item");
			
			if ("login".equals(cmd)) {
				// Server clock minus local clock. For example, sendtime 100000 with local time
				// 99000 gives 1000, which HeartBeatService adds to local time to estimate server
				// time. A non-numeric sendtime throws here uncaught.
				WXApplication.getInstance().timeDifference = Long
						.parseLong(item.sendtime)
						- System.currentTimeMillis();
				WXApplication.getInstance().lastHeartBeat = Long
						.parseLong(item.sendtime);
			} else if ("ack".equals(cmd)) {
				
				// Only ids still awaiting confirmation are handled. Because the id is removed
				// after the first ack, duplicate acks are ignored.
				if(WXApplication.getInstance().getImMsgIds() == null || !WXApplication.getInstance().getImMsgIds().contains(item.msgid)){
					return;
				}
				ChatMessageDBHelper chatDbHelper = new ChatMessageDBHelper(context,
						LoginUtil.getUserId(context));
				// The server's send time is written to the stored message before the broadcast, so
				// listeners refreshing the message see the updated record.
				chatDbHelper.updateTime(item.msgid, item.sendtime);
				Intent intent2 = new Intent("wx_family_message_update_receiver");
				intent2.putExtra("msgId", item.msgid);//im消息，只判断status状态，则不传递time
				context.sendBroadcast(intent2);
				
				WXApplication.getInstance().getImMsgIds().remove(item.msgid);
			} else if ("heartbeart".equals(cmd)) {
				WXApplication.getInstance().lastHeartBeat = Long
						.parseLong(item.sendtime);
			} else if ("".equals(cmd)) {
				// 不做处理
			}
		} else if (RING_VIBRATE_ACTION.equals(intent.getAction())) {
			WXApplication.getInstance().ringAndVibrate();
		} else if ("android.intent.action.BOOT_COMPLETED"
				.equals(intent.getAction())
				|| Intent.ACTION_MEDIA_MOUNTED.equals(intent.getAction())
				|| Intent.ACTION_USER_PRESENT.equals(intent.getAction())
				|| Intent.ACTION_POWER_CONNECTED.equals(intent.getAction())
				|| Intent.ACTION_POWER_DISCONNECTED.equals(intent.getAction())) {
			/********** 开机启动服务 ********/
			ActivityManager myManager = (ActivityManager) context
					.getSystemService(Context.ACTIVITY_SERVICE);
			// The service is started only when the push service is not running yet.
			List<ActivityManager.RunningServiceInfo> runningService = myManager
					.getRunningServices(Integer.MAX_VALUE);
			boolean isStart = false;
			// Detects a running NotificationService by comparing class names against every running
			// service.
			for (int i = 0; i < runningService.size(); i++) {
				if (NotificationService.class.getName()
						.equals(runningService.get(i).service.getClassName())) {
					isStart = true;
					break;
				}
			}
			if (!isStart) {
				// Starts the service by action, with the package set to restrict the match to this
				// app.
				Intent service = new Intent();
				service.setAction("com.syvafen.wx.family.mina.notification.service");
				service.setPackage("com.syvafen.wx.family");
				context.startService(service);
			}
		}

	}
}
