package com.tencent.tauth;

/**
 * Stand-in for the QQ SDK error of the same name (the real SDK cannot be had here).
 */
public class UiError {
	public int errorCode;
	public String errorMessage;

	public UiError(int errorCode, String errorMessage) {
		this.errorCode = errorCode;
		this.errorMessage = errorMessage;
	}
}
