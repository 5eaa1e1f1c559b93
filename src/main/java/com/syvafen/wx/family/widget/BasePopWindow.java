/*
 * Base for pop-up windows around a layout that is inflated once, without a parent, in the
 * constructor. The layout is wrapped in a PopupWindow only when initPopupWindow runs; until then
 * popupWindow is null and dismissWindow does nothing.
 */
package com.syvafen.wx.family.widget;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.syvafen.wx.family.R;

/**
 * Pop-up around an inflated layout. Subclasses call initPopupWindow, initViews and bindLisener
 * themselves, once their own fields are set.
 */
public abstract class BasePopWindow {
	protected Context mContext;
	protected View view;
	protected PopupWindow popupWindow;

	public BasePopWindow(Context context, int layoutId) {
		mContext = context;
		view = LayoutInflater.from(context).inflate(layoutId, null);
	}

	public void initPopupWindow() {
		popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// Focusable, with outside touches enabled and a transparent background set, so that a
		// touch outside the window or the back key dismisses it.
		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(true);
		popupWindow.setBackgroundDrawable(new ColorDrawable(0));
		popupWindow.setAnimationStyle(R.style.popWindowAnimBottom);
	}

	public void dismissWindow() {
		// Does nothing when the window was never created or is already hidden.
		if (popupWindow != null && popupWindow.isShowing()) {
			popupWindow.dismiss();
		}
	}

	public abstract void initViews();

	public abstract void bindLisener();
}
