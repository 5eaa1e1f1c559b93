/*
 * A timer task that, on each run, asks the given manager to send its offline message while
 * MinaManager.offlineId is set.
 */
package com.syvafen.wx.family.mina.task;

import com.syvafen.wx.family.mina.MinaManager;

import java.util.TimerTask;

public class OfflineTimerTask extends TimerTask {
	private MinaManager manager;

	public OfflineTimerTask(MinaManager manager) {
		this.manager = manager;
	}

	@Override
	public void run() {
		if (MinaManager.offlineId != null) {
			manager.sendOfflineMessage();
		}
	}
}
