/*
 * Plain holder for one upload's settings. Callers set its public fields directly, and uploadTask
 * holds an UploadFileTask.
 */
package com.syvafen.wx.family.service.upload;

import android.os.Handler;

import java.util.Map;

/**
 * 一次上传：文件、附加参数、上传地址，以及接收结果的 handler
 */
public class UploadItem {
	public Handler handler;
	public String[] filePath;
	public Map<String, String> params;
	/** 报名资料上传（应答为 registResource*） */
	public boolean applyUpload;
	/** 完整地址 */
	public String uploadServer;
	/** 聊天消息 id，随请求发送并由应答带回 */
	public String msgId;
	public UploadFileTask uploadTask;
}
