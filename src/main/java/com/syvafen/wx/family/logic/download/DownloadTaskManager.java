/*
 * Provides one shared DownloadTaskManager, created lazily on the first getInstance call.
 */
package com.syvafen.wx.family.logic.download;

/**
 * 下载任务管理器（单例）
 */
public class DownloadTaskManager {
	private static DownloadTaskManager instance;

	/**
	 * Synchronized so that concurrent first calls still create only one instance.
	 */
	public static synchronized DownloadTaskManager getInstance() {
		if (instance == null) {
			instance = new DownloadTaskManager();
		}
		return instance;
	}
}
