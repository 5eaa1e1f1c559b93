/*
 * Mutable holder whose public status field is read and written directly.
 */
package com.syvafen.wx.family.logic.model;

/** 下载安装项；status 9 为已安装 */
public class DownloadItem {
	public int status;
}
