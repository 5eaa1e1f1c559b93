/*
 * Base for centered dialogs. The constructor stores the layout, and onCreate, run on the first
 * show, sets it and then calls initViews and bindLinsenter in that order.
 */
package com.syvafen.wx.family.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import com.syvafen.wx.family.R;

/**
 * Centered dialog on a layout. The hooks run in onCreate (first show), after the subclass
 * constructor has set its fields.
 */
public abstract class BaseDialog extends Dialog {
	private int layoutResId;

	public BaseDialog(Context context, int layoutResId) {
		super(context, R.style.base_dialog);
		this.layoutResId = layoutResId;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(layoutResId);
		initViews();
		bindLinsenter();
	}

	/**
	 * Later calls show the same dialog again without re-running the hooks, since a Dialog runs
	 * onCreate only once.
	 */
	public void showDialog() {
		show();
	}

	protected abstract void initViews();

	protected abstract void bindLinsenter();
}
