/*
 * Fills GlobalVariable with the screen width, density, app version code and a device identifier.
 * initClient works from any Context at startup, and getDisplay refreshes the screen values from an
 * activity's window.
 */
package com.syvafen.wx.family.logic.initialize;

import android.app.Activity;
import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import com.syvafen.wx.family.logic.global.GlobalVariable;

/**
 * 客户端初始化：屏幕、版本号、设备标识
 */
public class InitManager implements IInitManager {
	private static final InitManager instance = new InitManager();

	public static InitManager getInstance() {
		return instance;
	}

	@Override
	public void initClient(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		GlobalVariable.screenWidth = dm.widthPixels;
		GlobalVariable.density = dm.density;
		try {
			// On failure versionCode keeps its previous value, which is 0 if it was never set.
			GlobalVariable.versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (Exception e) {
		}
		String imei = null;
		try {
			imei = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
		} catch (Exception e) {
			// API 29 起无权限读取 IMEI
		}
		// Without a readable device id the Secure ANDROID_ID is used, and an empty string if that
		// is null too.
		if (imei == null) {
			imei = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		}
		GlobalVariable.IMEI = imei == null ? "" : imei;
	}

	/** 从窗口的显示取屏幕宽度和密度 */
	public void getDisplay(Activity activity) {
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		GlobalVariable.screenWidth = dm.widthPixels;
		GlobalVariable.density = dm.density;
	}
}
