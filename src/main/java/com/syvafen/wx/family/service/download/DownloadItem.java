/*
 * Holds one download request: URL, target path, result handler and the caller's object handed back
 * when it ends.
 */
package com.syvafen.wx.family.service.download;

import android.content.Context;
import android.os.Handler;

/**
 * 一次文件下载：地址、保存路径、接收进度和结果的 handler，以及完成时交回的对象
 */
public class DownloadItem {
	public Handler handler;
	/** 调用方的对象（ResourceItem、MessageItem），完成时作为 obj 交回 */
	public Object item;
	public String filePath;
	public Context context;
	/** 完整的下载地址 */
	public String downloadServer;
}
