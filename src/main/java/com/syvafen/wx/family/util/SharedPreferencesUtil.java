/*
 * Reads and writes string and boolean values in a single private preferences file. It also stores
 * a gesture password per signed-in user, under a key built from that user's id.
 * verifyGesturePassWord covers two cases: checking an entry against the saved password, and
 * checking that two entries match while a new one is set.
 */
package com.syvafen.wx.family.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 应用唯一的 SharedPreferences 文件
 */
public class SharedPreferencesUtil {
	private static final String NAME = "wx_family_sp";
	/** 手势密码按用户保存：此前缀 + userId */
	private static final String GESTURE_PWD_KEY = "sp_gesture_pwd_key";

	private static SharedPreferences sp(Context context) {
		return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
	}

	public static void saveSharedPreferences(Context context, String key, String value) {
		// commit writes synchronously and blocks until the value is on disk.
		sp(context).edit().putString(key, value).commit();
	}

	public static void saveSharedPreferences(Context context, String key, boolean value) {
		sp(context).edit().putBoolean(key, value).commit();
	}

	public static String getSharedPreferences(Context context, String key, String defValue) {
		return sp(context).getString(key, defValue);
	}

	public static boolean getSharedPreferences(Context context, String key, boolean defValue) {
		return sp(context).getBoolean(key, defValue);
	}

	/** 保存当前用户的手势密码（"" 为清除） */
	public static void saveGesturePassWord(Context context, String pwd) {
		// The key is the prefix followed by the current user id, so each user on the device keeps
		// a separate password.
		saveSharedPreferences(context, GESTURE_PWD_KEY + LoginUtil.getUserId(context), pwd);
	}

	/**
	 * newPwd 为 null：confirmPwd 与已保存的手势密码比较；否则比较两次输入。
	 */
	public static boolean verifyGesturePassWord(Context context, String newPwd, String confirmPwd) {
		// A null or empty confirmation never matches, which also stops an empty entry from
		// matching a cleared password.
		if (confirmPwd == null || confirmPwd.length() == 0) {
			return false;
		}
		if (newPwd == null) {
			// When no password is saved, the lookup yields the empty default, which a non-empty
			// entry cannot equal.
			return confirmPwd.equals(getSharedPreferences(context, GESTURE_PWD_KEY + LoginUtil.getUserId(context), ""));
		}
		return newPwd.equals(confirmPwd);
	}
}
