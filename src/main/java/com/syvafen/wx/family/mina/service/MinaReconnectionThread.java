/*
 * Retries MinaManager.connect in a loop while it reports no connection and a connection is still
 * wanted. The pause before each attempt grows with the attempt count.
 */
package com.syvafen.wx.family.mina.service;

import com.syvafen.wx.family.mina.MinaManager;
import com.syvafen.wx.family.util.LogX;

/**
 * 重连机制
 * 
 */
public class MinaReconnectionThread extends Thread {

	private final MinaManager minaManager;
	private int waiting;

	private static final String LOGTAG = "===ReconnectionThread===";

	public MinaReconnectionThread(MinaManager minamanager) {
		this.minaManager = minamanager;
		this.waiting = 0;
	}

	@Override
	public void run() {
		try {
			while ((!minaManager.isConnected()) && minaManager.isNeedConnect()) {
				LogX.getInstance().d(LOGTAG,
						"Trying to reconnect in " + waiting() + " seconds" + "-----" + getId());
				// The counter rises after each attempt, so the first retry waits 10 seconds.
				Thread.sleep(waiting() * 1000l);
				minaManager.connect();
				waiting++;
			}
		} catch (InterruptedException e) {
			// An interrupt ends the loop; the posted task does nothing.
			minaManager.getHandler().post(new Runnable() {
				public void run() {
				}
			});
		}
	}


	
	
	/**
	 * Counter 0–7 gives 10 s, 8–13 gives 60 s, 14–20 gives 90 s, and above 20 gives 120 s. For
	 * example, waiting = 9 means a 60 s pause.
	 */
	private int waiting() {
		if (waiting > 20) {
			return 2 * 60;
		}
		if (waiting > 13) {
			return 90;
		}
		if (waiting > 7) {
			return 60;
		}
		return 10;
	}

	// 重连次数超过100时，将waiting重置为1
	public void resetWaiting() {
		// Only past 100 attempts does the counter restart, giving 10-second pauses again.
		if (this.waiting > 100)
			this.waiting = 1;
	}

	// 将waiting重置为1
	public void setWaiting0() {
		this.waiting = 1;
	}

}
