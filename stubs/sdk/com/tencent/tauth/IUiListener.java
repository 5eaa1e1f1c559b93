package com.tencent.tauth;

/**
 * Stand-in for the QQ SDK interface of the same name (the real SDK cannot be had here).
 */
public interface IUiListener {
	void onComplete(Object response);

	void onError(UiError e);

	void onCancel();
}
