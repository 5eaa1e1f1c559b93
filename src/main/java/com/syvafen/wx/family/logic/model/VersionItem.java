/*
 * Update information exposed only through getters; the class has no setters for its version code,
 * package URL, name, description and upgrade type.
 */
package com.syvafen.wx.family.logic.model;

import java.io.Serializable;

/**
 * 客户端升级信息（clientUpdate）
 */
public class VersionItem implements Serializable {
	private static final long serialVersionUID = 1L;

	/** 数字串 */
	private String versionCode;
	private String apkUrl;
	private String versionName;
	private String description;
	/** "1" 为强制升级 */
	private String type;

	public String getVersionCode() {
		return versionCode;
	}

	public String getApkUrl() {
		return apkUrl;
	}

	public String getVersionName() {
		return versionName;
	}

	public String getDescription() {
		return description;
	}

	public String getType() {
		return type;
	}
}
