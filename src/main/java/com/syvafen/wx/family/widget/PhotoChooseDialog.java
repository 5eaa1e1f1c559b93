/*
 * Builds the photo_choose_dialog layout as a bottom dialog with no view setup of its own and hands
 * all three rows to the one listener given at construction.
 */
package com.syvafen.wx.family.widget;

import android.content.Context;
import android.view.View;

import com.syvafen.wx.family.R;

/**
 * Bottom sheet: camera, album or cancel. Every row goes to the caller's listener, which tells
 * them apart by id and dismisses the dialog.
 */
public class PhotoChooseDialog extends BaseBottomDialog {
	private View.OnClickListener listener;

	public PhotoChooseDialog(Context context, View.OnClickListener listener) {
		super(context, R.layout.photo_choose_dialog);
		this.listener = listener;
	}

	@Override
	protected void initView() {
	}

	@Override
	protected void bindListener() {
		// One listener object serves all rows, and nothing in this class dismisses, so the dialog
		// stays open unless that listener closes it.
		findViewById(R.id.photo_choose_camera).setOnClickListener(listener);
		findViewById(R.id.photo_choose_local).setOnClickListener(listener);
		findViewById(R.id.photo_choose_cancel).setOnClickListener(listener);
	}
}
