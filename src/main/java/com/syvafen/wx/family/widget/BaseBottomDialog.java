/*
 * Base for dialogs that slide up from the bottom edge and span the screen width. The constructor
 * only stores the layout. onCreate, run by the first show, sets the layout, places and sizes the
 * window, then calls initView and bindListener in that order, so views exist before listeners are
 * attached.
 */
package com.syvafen.wx.family.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

import com.syvafen.wx.family.R;

/**
 * Full-width sheet at the bottom of the screen. The hooks run in onCreate (first show), after the
 * subclass constructor has set its fields.
 */
public abstract class BaseBottomDialog extends Dialog {
	private int layoutResId;

	public BaseBottomDialog(Context context, int layoutResId) {
		super(context, R.style.bottom_dialog_style);
		this.layoutResId = layoutResId;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(layoutResId);
		Window window = getWindow();
		window.setGravity(Gravity.BOTTOM);
		window.setWindowAnimations(R.style.AnimBottom);
		// Width fills the screen and height follows the content; this comes after setContentView
		// so the window is already in place.
		window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
		// A tap outside the sheet closes it.
		setCanceledOnTouchOutside(true);
		initView();
		bindListener();
	}

	public void showDialog() {
		show();
	}

	protected abstract void initView();

	protected abstract void bindListener();
}
