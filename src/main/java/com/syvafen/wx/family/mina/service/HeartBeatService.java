/*
 * Keeps the device awake briefly and checks connection health each time the service is started.
 * With the screen off it takes a partial wake lock and schedules a stop after 15 seconds. A
 * broadcast of HEARTBEAT_RECEIVER_ACTION ends it earlier and sets isFinish so the timer task does
 * nothing. It triggers a reconnect when the last heartbeat, measured on the server clock, is over
 * 4 minutes old.
 */
package com.syvafen.wx.family.mina.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.os.PowerManager;

import com.syvafen.wx.family.WXApplication;

import java.util.TimerTask;

/**
 * Socket 心跳服务
 * 
 */
public class HeartBeatService extends Service {

	public static final String HEARTBEAT_RECEIVER_ACTION = "com.syvafen.wx.family.mima.heartbeat.action";
	private PowerManager mPowerManager;
	private PowerManager.WakeLock mWakeLock;
	private boolean isFinish = false;

	@Override
	public void onCreate() {
		super.onCreate();
		mPowerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		mWakeLock = mPowerManager.newWakeLock(
				PowerManager.PARTIAL_WAKE_LOCK, "MyWakeLock");

		IntentFilter filter = new IntentFilter(HEARTBEAT_RECEIVER_ACTION);
		registerReceiver(broadcastReceiver, filter);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * 开启计时15秒后直接结束此Service
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		try {
			// The isHeld check stops repeated starts from stacking timers. While the screen is on,
			// no lock is taken.
			if (!mPowerManager.isScreenOn() && mWakeLock != null
					&& !mWakeLock.isHeld()) {
				mWakeLock.acquire();
				isFinish = false;

				// 超过设定时间后且没有被服务所finish掉的话，则自动finish掉
				// 加个逻辑保证如果service发了广播表明可以自动死掉就不死了
				WXApplication.getInstance().getTimerInstance().schedule(new TimerTask() {

							@Override
							public void run() {
								if (!isFinish) {
									if (mWakeLock != null
											&& mWakeLock.isHeld()) {
										mWakeLock.release();
									}
									stopSelf();
								}
							}
						}, 1000 * 15);
			}

			// 0 means no login or heartbeat has been recorded yet. For example, local time
			// 1,000,000 plus offset 0 minus 700,000 gives 300,000 ms, which exceeds 240,000, so
			// reconnect runs.
			if (WXApplication.getInstance().lastHeartBeat != 0) {
				if (System.currentTimeMillis()
						+ WXApplication.getInstance().timeDifference
						- WXApplication.getInstance().lastHeartBeat > 4 * 60 * 1000) {
					WXApplication.getInstance().reconnect();
				}
			}
		} catch (Exception e) {

		}
		// Errors in the check are swallowed so the service still returns normally.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in onCreate.
		unregisterReceiver(broadcastReceiver);
		if (mWakeLock != null && mWakeLock.isHeld()) {
			mWakeLock.release();
		}
	}

	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			isFinish = true;
			if (mWakeLock != null && mWakeLock.isHeld()) {
				mWakeLock.release();
			}
			stopSelf();
		}
	};
}
