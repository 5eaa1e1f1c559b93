/*
 * One shared logger that forwards to android.util.Log at info, debug and error levels.
 */
package com.syvafen.wx.family.util;

import android.util.Log;

/**
 * 日志输出；msg 为 null 时输出 "null"
 */
public class LogX {
	private static final LogX instance = new LogX();

	public static LogX getInstance() {
		return instance;
	}

	public void i(String tag, String msg) {
		// String.valueOf keeps a null message from reaching Log, which rejects null text.
		Log.i(tag, String.valueOf(msg));
	}

	public void d(String tag, String msg) {
		Log.d(tag, String.valueOf(msg));
	}

	public void e(String tag, String msg) {
		Log.e(tag, String.valueOf(msg));
	}
}
