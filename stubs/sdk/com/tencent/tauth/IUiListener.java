// Stand-in for the QQ SDK, which cannot be had here: only the classes and members the app calls.
package com.tencent.tauth;

public interface IUiListener {
	void onComplete(Object response);

	void onError(UiError e);

	void onCancel();
}
