/*
 * Process-wide singleton that turns upload items into UploadFileTask objects and hands them to a
 * TaskQueue built with MAXCOUNT of 3. addUploadTask copies the item's server, file path, message
 * id, handler, apply-upload flag and post parameters into the task, and links the task back to the
 * item.
 */
package com.syvafen.wx.family.service.upload;

import android.content.Context;

import com.syvafen.wx.family.service.threadpool.TaskQueue;

import java.util.Map;

/**
 * 队列管理器
 */
public final class FileUploadManager {

	/**
	 * Latest item passed to addUploadTask; each call overwrites it, and clearItem sets it to null.
	 */
	private UploadItem item;
	private static FileUploadManager instance;
	private TaskQueue requestQueue;
	private static final int MAXCOUNT = 3; 


	private FileUploadManager(Context mContext){
		requestQueue = new TaskQueue(MAXCOUNT);
		
	}

	/**
	 * 获得FileUploadManager的单例对象
	 * @param context 全局的Context
	 * @return FileUploadManager
	 */
	public synchronized static FileUploadManager getInstance(Context context) {
		// The first caller's Context creates the instance; later contexts are ignored.
		if (instance == null) {
			instance = new FileUploadManager(context);
		}
		return instance;
	}


	/**
	 * 添加上传任务
	 * @param item 上传项
	 */
	public void addUploadTask(UploadItem item){
		if (null == item) {
			return;
		}
		UploadFileTask fileTask = new UploadFileTask(item, item.uploadServer, 
				item.filePath, item.msgId);
		item.uploadTask = fileTask;
		fileTask.handler = item.handler;
		this.item = item;
		if(item.applyUpload){
			fileTask.setApplyUpload();
		}
		if(item.params != null){
			for (Map.Entry<String, String> entry : item.params.entrySet()) {
				if (entry != null) {
					fileTask.addPostParams(entry.getKey(), entry.getValue());
				}
			}
		}
		addRequest(fileTask);
	}
	
	public UploadItem getItem(){
		return item;
	}
	
	public void clearItem(){
		item = null;
	}
	
	private void addRequest(UploadFileTask req){
		if (null != requestQueue) {
			requestQueue.addTask(req);
		}
	}


}
