// Stand-in for the QQ SDK, which cannot be had here: only the classes and members the app calls.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

/**
 * QQ cannot be reached on this machine, so every share fails at once through the listener's
 * onError.
 */
public class Tencent {

	public static Tencent createInstance(String appId, Context context) {
		// Ignores both arguments, which the QQ SDK keeps.
		return new Tencent();
	}

	public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
		listener.onError(new UiError(-1, "QQ is not available"));
	}
}
