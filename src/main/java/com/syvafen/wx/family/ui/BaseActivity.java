/*
 * Every screen registers with WXApplication when created, leaves when destroyed, and marks itself
 * current when resumed. Because sBackground is static, the flag one screen sets in onStop is
 * consumed by whichever screen resumes next, even a different one.
 */
package com.syvafen.wx.family.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.syvafen.wx.family.WXApplication;
import com.syvafen.wx.family.logic.global.GlobalVariable;
import com.syvafen.wx.family.logic.initialize.InitManager;
import com.syvafen.wx.family.ui.gesture.GestureUnlockActivity;
import com.syvafen.wx.family.util.LoginUtil;
import com.syvafen.wx.family.util.SharedPreferencesUtil;
import com.syvafen.wx.family.util.Util;

/**
 * Base of the app's screens. Subclasses set their own content view and call initViews and
 * bindListener themselves. The base registers the screen for WXApplication.finishActivity,
 * keeps GlobalVariable.currentActivity, and shows the gesture lock on return from the background.
 */
public abstract class BaseActivity extends FragmentActivity {
	protected Context mContext;

	protected ImageLoader imageLoader = ImageLoader.getInstance();

	/** Set when a screen stops with the app in the background; the next resumed screen locks. */
	private static boolean sBackground;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		mContext = this;
		super.onCreate(savedInstanceState);
		// Screen metrics are read once, by the first screen created while screenWidth is still 0.
		if (GlobalVariable.screenWidth == 0) {
			InitManager.getInstance().getDisplay(this);
		}
		WXApplication.getInstance().addActivity(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		GlobalVariable.currentActivity = this;
		if (!sBackground) {
			return;
		}
		// Cleared before the checks, so only the first screen resumed after a return can open the
		// lock, and a check that fails is not tried again later.
		sBackground = false;
		String uid = LoginUtil.getUserId(this);
		// The lock opens only when GESTURE_SHOW is set, no unlock screen is already running, a
		// user is logged in and that user's stored switch is "0". A missing value reads as "" and
		// does not lock.
		if (GlobalVariable.GESTURE_SHOW && !GlobalVariable.GESTURE_PASSWORD_RUNNING && !TextUtils.isEmpty(uid)
				&& "0".equals(SharedPreferencesUtil.getSharedPreferences(this, "sp_gesture_pwd_switch_key" + uid, ""))) {
			Intent intent = new Intent(this, GestureUnlockActivity.class);
			intent.putExtra(GestureUnlockActivity.INTENT_GESTURE_PWD_KEY, GestureUnlockActivity.GESTURE_PWD_TYPE_UNLOCK);
			startActivity(intent);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (Util.isBackground(this)) {
			sBackground = true;
			GlobalVariable.GESTURE_SHOW = true;
		}
	}

	@Override
	protected void onDestroy() {
		// Cleared only if this screen is still current, because the next screen may already have
		// set itself current in its own onResume.
		if (GlobalVariable.currentActivity == this) {
			GlobalVariable.currentActivity = null;
		}
		WXApplication.getInstance().removeActivity(this);
		super.onDestroy();
	}

	/** Short toast; may be called from any thread. Null or empty text shows nothing. */
	public void showToast(final String text) {
		if (TextUtils.isEmpty(text)) {
			return;
		}
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT).show();
			}
		});
	}

	public abstract void initViews();

	public abstract void bindListener();

	public abstract int getActivityLayout();
}
