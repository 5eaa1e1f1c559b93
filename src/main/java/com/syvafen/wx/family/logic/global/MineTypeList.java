/*
 * A fixed lookup table from lowercase, dotted file extensions to MIME types, with one two-element
 * row per extension.
 */
package com.syvafen.wx.family.logic.global;

/**
 * 扩展名（小写，带点）与 MIME 类型对照表
 */
public class MineTypeList {
	public static final String[][] MIMETABLE = {
		{ ".3gp", "video/3gpp" }, { ".apk", "application/vnd.android.package-archive" },
		{ ".amr", "audio/amr" }, { ".avi", "video/x-msvideo" }, { ".bmp", "image/bmp" },
		{ ".doc", "application/msword" },
		{ ".docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document" },
		{ ".xls", "application/vnd.ms-excel" },
		{ ".xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet" },
		{ ".ppt", "application/vnd.ms-powerpoint" },
		{ ".pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation" },
		{ ".gif", "image/gif" }, { ".htm", "text/html" }, { ".html", "text/html" },
		{ ".jpeg", "image/jpeg" }, { ".jpg", "image/jpeg" }, { ".png", "image/png" },
		{ ".m4a", "audio/mp4a-latm" }, { ".mp3", "audio/x-mpeg" }, { ".mp4", "video/mp4" },
		{ ".pdf", "application/pdf" }, { ".rar", "application/x-rar-compressed" },
		{ ".txt", "text/plain" }, { ".wav", "audio/x-wav" }, { ".zip", "application/zip" },
		{ "", "*/*" }
	};
}
