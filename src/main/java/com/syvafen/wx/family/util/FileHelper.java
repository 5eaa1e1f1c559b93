/*
 * Holds the app's fixed storage root and creates the standard subfolders beneath it.
 */
package com.syvafen.wx.family.util;

/**
 * 应用在外部存储上的目录
 */
public class FileHelper {
	public static final String ROOT = "/mnt/sdcard/WXFamily/";
	/**
	 * Each entry is appended directly to ROOT, so it must end with a slash.
	 */
	private static final String[] DIRS = { "Image/", "Audio/", "Video/", "Html/", "DownLoad/" };

	/** 创建应用的全部目录 */
	public static void makeDir() {
		for (String dir : DIRS) {
			makeDir(ROOT + dir);
		}
	}

	public static void makeDir(String path) {
		Util.makeDirs(path);
	}
}
