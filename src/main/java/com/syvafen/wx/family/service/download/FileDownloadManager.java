/*
 * Runs downloads one at a time on a single background thread and reports each outcome as exactly
 * one handler message. The item's own object is sent back as obj for every outcome, so the
 * receiver can match a result to its request.
 */
package com.syvafen.wx.family.service.download;

import android.os.Handler;

import com.syvafen.wx.family.util.HttpRequestUtil;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 后台逐个下载文件。发给 item.handler：203 进度（arg1 与 obj 为 0-100）、
 * 2008 完成（obj 为 item.item）、202 服务器拒绝、500 网络或文件错误。
 */
public class FileDownloadManager {
	public static final int DOWNLOAD_PROGRESS = 203;
	public static final int DOWNLOAD_SUCCESS = 2008;
	public static final int DOWNLOAD_FAILED = 202;
	public static final int DOWNLOAD_ERROR = 500;

	private static FileDownloadManager instance;
	/**
	 * There is one worker thread, so tasks run in submission order and a slow download delays the
	 * ones behind it.
	 */
	private final ExecutorService executor = Executors.newSingleThreadExecutor();

	public static synchronized FileDownloadManager getInstance() {
		if (instance == null) {
			instance = new FileDownloadManager();
		}
		return instance;
	}

	/**
	 * @param type 下载类型，现只有普通文件（1）
	 */
	public void addDownloadTask(final DownloadItem item, int type) {
		// The type argument is not read, so every task takes the same path.
		executor.execute(new Runnable() {
			@Override
			public void run() {
				send(item.handler, download(item), item.item);
			}
		});
	}

	private int download(DownloadItem item) {
		File file = new File(item.filePath);
		CloseableHttpClient client = HttpRequestUtil.createClient();
		try {
			HttpResponse response = client.execute(new HttpGet(item.downloadServer));
			HttpEntity entity = response.getEntity();
			// A non-200 status or a missing body gives 202 without creating the file.
			if (response.getStatusLine().getStatusCode() != 200 || entity == null) {
				return DOWNLOAD_FAILED;
			}
			if (file.getParentFile() != null) {
				file.getParentFile().mkdirs();
			}
			HttpRequestUtil.saveEntity(entity, file, item.handler, DOWNLOAD_PROGRESS);
			return DOWNLOAD_SUCCESS;
		} catch (IOException | IllegalArgumentException e) {
			file.delete();
			return DOWNLOAD_ERROR;
		} finally {
			try {
				// Close errors are ignored, because the result is already decided by this point.
				client.close();
			} catch (IOException e) {
			}
		}
	}

	private static void send(Handler handler, int what, Object obj) {
		// With no handler the result is dropped.
		if (handler != null) {
			handler.sendMessage(handler.obtainMessage(what, obj));
		}
	}
}
