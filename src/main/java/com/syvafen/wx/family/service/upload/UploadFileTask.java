/*
 * Sends one multipart POST of files and text fields, parses a 2xx reply with Gson and reports the
 * result to handler. TaskQueue calls runTask on a worker thread. onCancelTask runs on another
 * thread and aborts the stored request, and the interrupt flag then stops runTask from sending a
 * result. A shared Timer runs the TimerTask given to setTimeoutTask, and stopTimeoutTimer cancels
 * it.
 */
package com.syvafen.wx.family.service.upload;

import android.os.Handler;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.syvafen.wx.family.logic.model.response.UploadFileResp;
import com.syvafen.wx.family.logic.request.JsonUtils;
import com.syvafen.wx.family.service.threadpool.TaskObject;
import com.syvafen.wx.family.util.HttpRequestUtil;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 多文件上传任务（multipart POST，文件段名 file）。结果发给 handler：
 * 1008（obj 为 UploadFileResp，调用方看其 code）、500 服务器错误、502 网络错误、501 超时。
 */
public class UploadFileTask implements TaskObject {
	public static final int UPLOAD_RESULT = 1008;
	/** 超时（毫秒），含排队时间 */
	private static final long TIMEOUT = 60000;
	/**
	 * One timer thread serves all uploads, and because it is a daemon it does not keep the process
	 * alive.
	 */
	private static final Timer TIMER = new Timer("upload-timeout", true);

	public Handler handler;
	private final UploadItem item;
	private final String server;
	private final String[] filePaths;
	private final String msgId;
	private final Map<String, String> postParams = new LinkedHashMap<String, String>();
	private boolean applyUpload;
	private TimerTask timeoutTask;
	private volatile HttpPost request;

	public UploadFileTask(UploadItem item, String server, String[] filePaths, String msgId) {
		this.item = item;
		this.server = server;
		this.filePaths = filePaths;
		this.msgId = msgId;
	}

	public void setApplyUpload() {
		applyUpload = true;
	}

	public void addPostParams(String key, String value) {
		postParams.put(key, value);
	}

	@Override
	public void startTimeoutTimer() {
		if (timeoutTask != null) {
			// A TimerTask can be scheduled only once, so each task should be started only once.
			TIMER.schedule(timeoutTask, TIMEOUT);
		}
	}

	@Override
	public void stopTimeoutTimer() {
		if (timeoutTask != null) {
			timeoutTask.cancel();
		}
	}

	@Override
	public void setTimeoutTask(TimerTask timeoutTask) {
		this.timeoutTask = timeoutTask;
	}

	@Override
	public void onCancelTask() {
		// Copied to a local so the null check and the abort see the same request.
		HttpPost post = request;
		if (post != null) {
			post.abort();
		}
	}

	@Override
	public void runTask() throws InterruptedException {
		MultipartEntityBuilder builder = MultipartEntityBuilder.create().setCharset(StandardCharsets.UTF_8);
		if (filePaths != null) {
			for (String path : filePaths) {
				// Null or empty paths are skipped, so a null or all-empty array sends only the
				// text fields.
				if (!TextUtils.isEmpty(path)) {
					builder.addBinaryBody("file", new File(path));
				}
			}
		}
		ContentType text = ContentType.create("text/plain", StandardCharsets.UTF_8);
		for (Map.Entry<String, String> entry : postParams.entrySet()) {
			// A null value is sent as empty text rather than dropped.
			builder.addTextBody(entry.getKey(), entry.getValue() == null ? "" : entry.getValue(), text);
		}
		// msgId goes out only for ordinary uploads, not after setApplyUpload.
		if (!applyUpload && !TextUtils.isEmpty(msgId)) {
			builder.addTextBody("msgId", msgId, text);
		}
		HttpPost post = new HttpPost(server);
		String cookie = HttpRequestUtil.cookieHeader();
		if (cookie.length() > 0) {
			post.setHeader("Cookie", cookie);
		}
		post.setEntity(builder.build());
		// Published before execute so that onCancelTask can abort the request while execute
		// blocks.
		request = post;
		int what;
		Object obj = null;
		CloseableHttpClient client = HttpRequestUtil.createClient();
		try {
			HttpResponse response = client.execute(post);
			String body = EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
			// Any status of 300 or more is a server error, and its body is not parsed.
			if (response.getStatusLine().getStatusCode() >= 300) {
				what = IHttpListener.HTTP_SER_ERROR;
			} else {
				UploadFileResp resp = new Gson().fromJson(body, UploadFileResp.class);
				JsonUtils.checkHasVerifyError(resp, new JSONObject(body));
				obj = resp;
				what = UPLOAD_RESULT;
			}
		} catch (IOException e) {
			what = IHttpListener.HTTP_FAILED;
		} catch (Exception e) {
			what = IHttpListener.HTTP_SER_ERROR;
		} finally {
			try {
				client.close();
			} catch (IOException e) {
			}
		}
		// Thread.interrupted also clears the flag. After a cancel no result is sent, and TaskQueue
		// treats the task as not finished.
		if (Thread.interrupted()) {
			throw new InterruptedException();
		}
		send(what, obj);
	}

	@Override
	public void onTaskResponse(int nResponse) {
		// Any code other than RESPONSE_SUCCESS is reported as a timeout, with the UploadItem as
		// the message object.
		if (nResponse != RESPONSE_SUCCESS) {
			send(IHttpListener.HTTP_TIMEOUT, item);
		}
	}

	private void send(int what, Object obj) {
		if (handler != null) {
			handler.sendMessage(handler.obtainMessage(what, obj));
		}
	}
}
