/*
 * Static helpers used across the app for strings, phone numbers, numbers, files, bitmaps and the
 * app's own process state; they share no state with each other.
 */
package com.syvafen.wx.family.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.os.Environment;
import android.text.Html;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.List;
import java.util.regex.Pattern;

/**
 * 通用工具方法
 */
public class Util {

	/** null 转为空串 */
	public static String checkNull(String str) {
		return str == null ? "" : str;
	}

	/** 日志标签：类的简单名 */
	public static String makeLogTag(Class<?> cls) {
		return cls.getSimpleName();
	}

	/** 手机号中间四位以 * 遮盖，如 138****5678；不足 11 位原样返回 */
	public static String dealPhoneNumber(String phone) {
		if (phone == null || phone.length() < 11) {
			return checkNull(phone);
		}
		// Keeps the first three characters and everything from index 7 on, so 13812345678 becomes
		// 138****5678; longer input keeps its whole tail.
		return phone.substring(0, 3) + "****" + phone.substring(7);
	}

	/** 是否 11 位手机号 */
	public static boolean isPhoneNumber(String phone) {
		// Requires a leading 1 and exactly ten more digits, eleven in all.
		return phone != null && Pattern.matches("^1\\d{10}$", phone);
	}

	/** 分数保留两位小数；非数字原样返回 */
	public static String getTwoFloatStr(String value) {
		if (TextUtils.isEmpty(value)) {
			return "";
		}
		try {
			// Rounds half up to two places: 3.456 gives 3.46 and 2 gives 2.00; toPlainString never
			// uses exponent notation.
			return new BigDecimal(value.trim()).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString();
		} catch (NumberFormatException e) {
			return value;
		}
	}

	/** 当前应用的 versionName，取不到时为 null */
	public static String getApkVersionName(Context context) {
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return info.versionName;
		} catch (Exception e) {
			return null;
		}
	}

	/** html 转纯文本，null 转空串 */
	public static String fromHtml(String html) {
		if (TextUtils.isEmpty(html)) {
			return "";
		}
		// Tags are dropped and entities decoded; the string form keeps no styling.
		return Html.fromHtml(html).toString();
	}

	/** 写入文件（覆盖） */
	public static void saveFile(File file, byte[] data) {
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			out.write(data);
		} catch (IOException e) {
			LogX.getInstance().e("Util", e.getMessage());
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/** 创建目录并返回 */
	public static File makeDirs(String path) {
		File dir = new File(path);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir;
	}

	/** 本应用不在前台时为 true */
	public static boolean isBackground(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
		// A null process list is treated as background.
		if (processes == null) {
			return true;
		}
		for (ActivityManager.RunningAppProcessInfo info : processes) {
			if (info.processName.equals(context.getPackageName())) {
				// Only the process named like the package counts, and only IMPORTANCE_FOREGROUND
				// counts as foreground, so any other importance returns true.
				return info.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
			}
		}
		// No matching process also means background.
		return true;
	}

	/** preTime - time（毫秒串），空或非数字按 0 计 */
	public static long timeDifference(String preTime, String time) {
		// "5000" and "2000" give 3000; "abc" and "2000" give -2000.
		return toLong(preTime) - toLong(time);
	}

	private static long toLong(String value) {
		try {
			return TextUtils.isEmpty(value) ? 0 : Long.parseLong(value.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** 是否有外部存储 */
	public static boolean isHasSDcard() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public static int dpToPixel(Context context, int dp) {
		// Adds 0.5 before the cast to round to the nearest pixel: 3 dp at density 1.5 gives 4.5 +
		// 0.5 = 5.
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	/** 位图转 PNG 字节 */
	public static byte[] bmpToByteArray(Bitmap bmp, boolean needRecycle) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// PNG is lossless, so the quality value 100 has no effect.
		bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		// With needRecycle true the pixels are freed after compressing, and the caller must not
		// draw bmp again.
		if (needRecycle) {
			bmp.recycle();
		}
		return out.toByteArray();
	}
}
