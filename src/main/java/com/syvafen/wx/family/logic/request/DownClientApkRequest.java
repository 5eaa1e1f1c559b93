/*
 * Downloads the update package over HTTP into a file on the caller's thread and reports through a
 * Handler. connetionProcess fetches downloadUrl and streams the body to disk through
 * HttpRequestUtil.saveEntity, which sends progress messages. It then hands back an install Intent.
 * Network failures become handler messages, and other exceptions reach the caller.
 */
package com.syvafen.wx.family.logic.request;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;

import com.syvafen.wx.family.util.FileHelper;
import com.syvafen.wx.family.util.HttpRequestUtil;
import com.syvafen.wx.family.widget.NetHandler;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.CloseableHttpClient;

import java.io.File;
import java.io.IOException;
import java.net.SocketTimeoutException;

/**
 * 下载新版本安装包（在调用者的线程里运行）。发给 handler：1001 进度（arg1 为百分比）、
 * 1000 完成（obj 为安装 Intent）、2000 超时、500 网络错误、-1 服务器拒绝。
 */
public class DownClientApkRequest {
	public static final int UPDATE_PROGRESSBAR = 1001;

	private final Context context;
	private final Handler handler;
	private final String downloadUrl;
	private final String versionName;

	public DownClientApkRequest(Context context, Handler handler, String downloadUrl, String versionName) {
		this.context = context;
		this.handler = handler;
		this.downloadUrl = downloadUrl;
		this.versionName = versionName;
	}

	public void connetionProcess() throws Exception {
		// The file goes under FileHelper.ROOT in DownLoad/; a versionName of "2.1" gives
		// WXFamily_2.1.apk.
		File apk = new File(FileHelper.ROOT + "DownLoad/", "WXFamily_" + versionName + ".apk");
		apk.getParentFile().mkdirs();
		CloseableHttpClient client = HttpRequestUtil.createClient();
		try {
			HttpResponse response = client.execute(new HttpGet(downloadUrl));
			HttpEntity entity = response.getEntity();
			// A non-200 status or a response without a body sends -1 and nothing is downloaded.
			if (response.getStatusLine().getStatusCode() != 200 || entity == null) {
				handler.sendEmptyMessage(-1);
				return;
			}
			HttpRequestUtil.saveEntity(entity, apk, handler, UPDATE_PROGRESSBAR);
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
			// NEW_TASK lets a non-activity context start the installer.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			handler.sendMessage(handler.obtainMessage(NetHandler.WHAT_RESPONSE, intent));
		} catch (ConnectTimeoutException | SocketTimeoutException e) {
			handler.sendEmptyMessage(NetHandler.WHAT_TIMEOUT);
		} catch (IOException e) {
			handler.sendEmptyMessage(NetHandler.WHAT_NETWORK_ERROR);
		} finally {
			// The client is closed on every path, including exceptions that propagate to the
			// caller.
			client.close();
		}
	}
}
