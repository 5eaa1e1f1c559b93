/*
 * Turns a millisecond timestamp held as text into a date string in the caller's pattern.
 */
package com.syvafen.wx.family.util;

import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateTools {

	/** 毫秒串按 pattern 格式化；空或非数字返回 "" */
	public static String parseTimeMillis2Str(String millis, String pattern) {
		if (TextUtils.isEmpty(millis)) {
			return "";
		}
		try {
			// Trims first, so surrounding spaces are not read as non-digits; the Chinese locale
			// fixes month and day names.
			return new SimpleDateFormat(pattern, Locale.CHINA).format(new Date(Long.parseLong(millis.trim())));
		} catch (NumberFormatException e) {
			return "";
		}
	}
}
