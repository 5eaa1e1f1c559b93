/*
 * Keeps the app's push connection running. The service creates one MinaManager and exposes it
 * through the IRemoteService binder, which is also registered with WXApplication. It connects
 * whenever a user id is stored, both at creation and on every start request. START_STICKY asks the
 * system to recreate the service after it is killed, and a repeating wake-up alarm starts
 * HeartBeatService.
 */
package com.syvafen.wx.family.mina.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;

import com.syvafen.wx.family.WXApplication;
import com.syvafen.wx.family.mina.MinaManager;
import com.syvafen.wx.family.util.LoginUtil;

/**
 * 推送服务: owns the MinaManager, answers the bind action
 * com.syvafen.wx.family.mina.notification.service and starts HeartBeatService by alarm.
 */
public class NotificationService extends Service {

	/**
	 * 3 * 60 * 1000 = 180000 ms, used both as the delay before the first heartbeat and as the
	 * repeat interval.
	 */
	private static final long HEARTBEAT_ALARM = 3 * 60 * 1000;

	private MinaManager minaManager;

	/**
	 * Every binder method forwards straight to minaManager, so the binder only works once onCreate
	 * has set that field.
	 */
	private final IRemoteService.Stub binder = new IRemoteService.Stub() {
		public void connect() {
			minaManager.connect();
		}

		public void disconnect() {
			minaManager.disconnect();
		}

		public void reconnect() {
			minaManager.reconnect();
		}

		public boolean isConnected() {
			return minaManager.isConnected();
		}

		public void setNeedConnect(boolean need) {
			minaManager.setNeedConnect(need);
		}

		public void sendOfflineMessage() {
			minaManager.sendOfflineMessage();
		}

		public void sendMessage(String json) {
			minaManager.sendMessage(json);
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		// This must come before the binder is registered or returned, since every binder method
		// dereferences minaManager.
		minaManager = new MinaManager(this);
		WXApplication.getInstance().setIRemoteService(binder);
		connectIfLoggedIn();
		AlarmManager alarm = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		PendingIntent heartBeat = PendingIntent.getService(this, 0, new Intent(this, HeartBeatService.class), 0);
		// RTC_WAKEUP wakes the device for each start, and the first one fires three minutes after
		// creation.
		alarm.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + HEARTBEAT_ALARM, HEARTBEAT_ALARM,
				heartBeat);
	}

	/**
	 * Connects only when LoginUtil holds a non-empty user id, and calls setNeedConnect(true)
	 * before connect.
	 */
	private void connectIfLoggedIn() {
		if (!TextUtils.isEmpty(LoginUtil.getUserId(this))) {
			minaManager.setNeedConnect(true);
			minaManager.connect();
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		connectIfLoggedIn();
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	/** The push connection this service owns. */
	public MinaManager getMinaManager() {
		return minaManager;
	}
}
