/*
 * Static values shared across the app; InitManager fills the screen, version and device fields.
 */
package com.syvafen.wx.family.logic.global;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.KeyEvent;

/**
 * 全局变量
 */
public class GlobalVariable {
	/** 屏幕宽度（像素），0 表示尚未初始化 */
	public static int screenWidth;
	/**
	 * Stays 1 until InitManager sets the real value.
	 */
	public static float density = 1;
	public static int versionCode;
	/** 设备标识，登录时作为 deviceId */
	public static String IMEI = "";
	/** 回到前台时是否需要手势解锁 */
	public static boolean GESTURE_SHOW;
	/** 手势解锁界面正在显示 */
	public static boolean GESTURE_PASSWORD_RUNNING;
	/** 当前显示的 Activity */
	public static Activity currentActivity;
	/** 下载对话框吞掉返回键和搜索键，强制升级不可取消 */
	public static DialogInterface.OnKeyListener onKeyListener = new DialogInterface.OnKeyListener() {
		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			// Returning true consumes the key so the dialog ignores it; all other keys fall
			// through.
			return keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_SEARCH;
		}
	};
}
