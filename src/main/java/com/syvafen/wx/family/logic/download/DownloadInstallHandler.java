/*
 * Handles install-result messages through one shared Android Handler, created on the first
 * getInstance call and bound to that thread's Looper. A message with what 0 and a "packageName"
 * bundle string is logged, and a DownloadItem with status 9 is built; other codes go to the
 * default handling.
 */
package com.syvafen.wx.family.logic.download;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.syvafen.wx.family.logic.model.DownloadItem;
import com.syvafen.wx.family.util.LogX;

public class DownloadInstallHandler extends Handler{
	private static final String TAG = "===InstallHandler===";
	private static DownloadInstallHandler instance;
	public static DownloadInstallHandler getInstance(){
		if (instance == null) {
			instance = new DownloadInstallHandler();
		}
		return instance;
	}
	
	@Override
	public void handleMessage(Message msg) {
		Bundle bundle = msg.getData();
		switch (msg.what) {
		case 0:
			String packageName = bundle.getString("packageName");
			if (packageName != null) {
				LogX.getInstance().e(TAG, "install success, update data start PackageName" + packageName);
				DownloadTaskManager.getInstance();
				DownloadItem item = new DownloadItem();
				item.status = 9;
				LogX.getInstance().e(TAG, "=============install success, update data end PackageName======" + packageName);
			}else {
				// With no package name the method returns here, so super.handleMessage is not
				// reached.
				return;
			}
			break;
		}
		super.handleMessage(msg);
	}
}
