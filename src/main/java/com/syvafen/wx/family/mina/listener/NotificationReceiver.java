/*
 * Turns a broadcast carrying a "cmd" extra and HTML content into a status-bar notification that
 * opens WXMainFragmentActivity with extras chosen per command. The command picks the notification
 * id and title: fixed negative ids for most kinds, or the sender's user id for imPerson. Sound and
 * vibration follow stored settings but are left out within 2 seconds of the previous notification,
 * using the lastTime field shared through WXApplication. lastTime is updated only when a
 * notification is actually posted.
 */
package com.syvafen.wx.family.mina.listener;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.syvafen.wx.family.R;
import com.syvafen.wx.family.WXApplication;
import com.syvafen.wx.family.ui.WXMainFragmentActivity;
import com.syvafen.wx.family.util.LogX;
import com.syvafen.wx.family.util.SharedPreferencesUtil;
import com.syvafen.wx.family.util.Util;

/**
 * 通知栏自定义广播接收器
 * 
 */
public final class NotificationReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			Intent mIntent = new Intent(context, WXMainFragmentActivity.class);
			mIntent.putExtra("noti", true);
			String cmd = intent.getStringExtra("cmd");
			String title = "";
			int icon = R.drawable.ic_launcher;
			String contentStr = intent.getStringExtra("notification_content");
			contentStr = Util.fromHtml(contentStr);

			// Id 0 means "post nothing". Unknown commands keep it, so they show no notification. A
			// fixed id makes a new message of the same kind replace the earlier one; school, class
			// and pregist messages all share -2.
			int noti_id = 0;
			if (!TextUtils.isEmpty(cmd)) {
				if ("homeworkMsg".equals(cmd)) { // 新作业
					noti_id = -4;
					title = "班作业";
					mIntent.putExtra("flag", "homeworkMsg");
					mIntent.putExtra("studentId",
							intent.getStringExtra("studentId"));
				} else if ("sysMsg".equals(cmd)) { // 问学助手
					noti_id = -1;
					title = "问学助手";
					mIntent.putExtra("flag", "sysMsg");
					mIntent.putExtra("title", "sysMsg");
				} else if ("schoolMsg".equals(cmd)
						|| "classMsg".equals(cmd)
						|| "classPersonalMsg".equals(cmd)) {
					noti_id = -2;
					title = "通知";
					mIntent.putExtra("title", "schoolMsg");
					mIntent.putExtra("studentId",
							intent.getStringExtra("studentId"));
				} else if ("imPerson".equals(cmd)) {
					try {
						// The user id doubles as the notification id, giving each chat partner its
						// own entry. If parsing fails the exception is swallowed and the id stays
						// 0, so nothing is posted.
						noti_id = Integer.parseInt(intent
								.getStringExtra("userId"));
						title = intent.getStringExtra("title");
						mIntent.putExtra("flag", "imPerson");
						mIntent.putExtra("userId",
								intent.getStringExtra("userId"));
						mIntent.putExtra("studentId",
								intent.getStringExtra("studentId"));// 学生Id
						mIntent.putExtra("toChildren", intent.getStringExtra("toChildren"));
					} catch (Exception e) {

					}
				} else if ("imGroup".equals(cmd)) { // 群消息
					noti_id = -5;
					title = intent.getStringExtra("title");
					mIntent.putExtra("flag", "imGroup");
					mIntent.putExtra("group", intent.getStringExtra("group"));
				} else if ("pregistMsg".equals(cmd)) { // pregist通知
					noti_id = -2;
					title = "通知";
					mIntent.putExtra("flag", "pregistMsg");
					mIntent.putExtra("title", "schoolMsg");
				}
				// A fresh request code keeps each PendingIntent separate. With
				// FLAG_UPDATE_CURRENT, a reused code for the same activity would overwrite the
				// extras of an earlier notification.
				int requestCode = (int) SystemClock.uptimeMillis();
				PendingIntent contentIntent = PendingIntent.getActivity(
						context, requestCode, mIntent,
						PendingIntent.FLAG_UPDATE_CURRENT);

				NotificationManager nm = (NotificationManager) context
						.getSystemService(Context.NOTIFICATION_SERVICE);

				NotificationCompat.Builder ncb = new NotificationCompat.Builder(
						context);
				ncb.setAutoCancel(true);
				ncb.setContentTitle(title);
				ncb.setContentText(contentStr);
				ncb.setContentIntent(contentIntent);
				ncb.setWhen(System.currentTimeMillis());

				int defaults = 0;
				defaults |= Notification.DEFAULT_LIGHTS;

				boolean isVoice = SharedPreferencesUtil.getSharedPreferences(
						context, "sp_key_system_set_voice", true);
				boolean isVibrate = SharedPreferencesUtil.getSharedPreferences(
						context, "sp_key_system_set_vibrate", false);

				if (isVoice) {
					// Rate limit. If the last notification was posted at 10,000 ms and this one
					// arrives at 11,500 ms, the gap is 1,500 ms, which is not over 2000, so only
					// lights are used.
					if (System.currentTimeMillis()
							- WXApplication.getInstance().lastTime > 2000) {
						defaults |= Notification.DEFAULT_SOUND;
					}
				}
				if (isVibrate) {
					if (System.currentTimeMillis()
							- WXApplication.getInstance().lastTime > 2000) {
						defaults |= Notification.DEFAULT_VIBRATE;
					}
				}

				ncb.setDefaults(defaults);
				ncb.setSmallIcon(icon);

				// imGroup gets id -5 but is never posted here. lastTime is only stamped on a real
				// post, so skipped messages don't mute the next sound.
				if (noti_id != 0 && !"imGroup".equals(cmd)) {
					WXApplication.getInstance().lastTime = System
							.currentTimeMillis();
					nm.notify(noti_id, ncb.build());
				}
			}
		} catch (Exception e) {
			// Any failure, such as a missing system service, is only logged and no notification
			// appears.
			LogX.getInstance().e(Util.makeLogTag(getClass()), e.toString());
		}

	}
}
